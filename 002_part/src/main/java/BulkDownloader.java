/*
 * Builds and holds the Swing window of a bulk download tool: a tabbed pane with an editable,
 * sortable query table, a panel of named status labels, and a run log table, plus a menu bar whose
 * items are ActionManager objects kept in the actions map. Other classes reach widgets and actions
 * through the components and actions maps, using the string keys declared here. They read or
 * change the run state through setRunState, which also updates the run status label. getContent
 * must run before getMenuBar and before the action classes are built, because those look up
 * components that getContent registers.
 */
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.border.TitledBorder;
import javax.swing.table.TableColumn;

public class BulkDownloader {
  public static final int       WIDTH                = 600;
  public static final int       HEIGHT               = 400;
  /**
   * Assigned only in main and returned by getFrame for use as the parent of dialogs, so it stays
   * null if this class is built without main.
   */
  public static JFrame          frame;
  private JPanel                content;
  private JTabbedPane           tabbedPane;
  // RunState
  public static final int       STOP                 = 0;
  public static final int       SKIP                 = 1;
  public static final int       PAUSE                = 2;
  public static final int       RUN                  = 3;
  /**
   * The four run-state constants double as indexes into this array, so their values 0 to 3 must
   * stay in the same order as these names.
   */
  private static final String[] runStateNames        = { "STOP", "SKIP", "PAUSE", "RUN" };
  /**
   * Starts at STOP in the constructor and is changed only through setRunState, which keeps the run
   * status label in step.
   */
  private int                   runState;
  // Counters
  public static int             totalProducts        = 0;
  /**
   * Public and static so other classes can update the totals without a reference to this object;
   * clearTabs sets both back to zero.
   */
  public static int             totalBytes           = 0;
  // Query List Tab
  private MyTableModel          qModel;
  /**
   * Column positions are relied on elsewhere: getContent puts combo editors on columns 1 and 3,
   * and DeleteRowAction reads columns 0 and 2, so reordering these names breaks both.
   */
  private static final String[] qColNames            = { "#", "Product Server", "Online File Specification Name", "Return Type", "Downloaded" };
  /**
   * Paired with qColNames by index; their sum, 20+140+520+90+60 = 830, becomes the query table's
   * preferred viewport width.
   */
  private static final int[]    qColumnWidths        = { 20, 140, 520, 90, 60 };
  // valid property values for product servers and return types
  private static final String   productServerProperties = "ProductServer.properties";
  private static final String   returnTypeProperties    = "ReturnType.properties";
  /**
   * Null until getContent fills them, so the validate methods must not be called before
   * getContent.
   */
  private String[]              validProductServers  = null;
  private String[]              validReturnTypes     = null;
  // default values can be replaced by the above property files
  private static final String[] defaultProductServers   = { "urn:eda:rmi:PDS.CN.Product",
                                                            "urn:eda:rmi:PDS.Geo.Product",
                                                            "urn:eda:rmi:PDS.Img.Product",
                                                            "urn:eda:rmi:PDS.Atmos.Product",
                                                            "urn:eda:rmi:PDS.USGS.Product",
                                                            "urn:eda:rmi:PDS.NAIF.Product",
                                                            "urn:eda:rmi:PDS.ASU.Product" };
  private static final String[] defaultReturnTypes      = { "PDS_ZIP", "PDS_ZIPN", "PDS_ZIPD",
                                                            "PDS_JPEG", "PDS_LABEL", "RAW" };
  // Run Log Tab for Results table
  private MyTableModel          rModel;
  private static final String[] rColNames            = { "#", "Server", "Product", "File", "Status", "Start Time", "End Time", "DL Time", "Size" };
  /**
   * Paired with rColNames by index; they sum to 930, the run log's preferred viewport width.
   */
  private static final int[]    rColumnWidths        = { 30, 50, 100, 150, 200, 125, 125, 75, 75 };
  // Components required by Actions and Listeners
  private Map                   components           = new HashMap();
  public static final String    TABBEDPANE           = "tabbedPane";
  public static final String    QTABLE               = "qTable";
  public static final String    SERVERCOMBOBOX       = "ServerComboBox";
  public static final String    RTABLE               = "rTable";
  public static final String    RTCOMBOBOX           = "rtComboBox";
  public static final String    DLRUNSTATUS          = "dlRunStatus";
  public static final String    DLDIR                = "dlDir";
  public static final String    DLSTATUS             = "dlStatus";
  public static final String    DLSERVER             = "dlServer";
  public static final String    DLPRODUCT            = "dlProduct";
  public static final String    DLFILE               = "dlFile";
  public static final String    DLBYTES              = "dlBytes";
  public static final String    DLBYTERATE           = "dlBytesRate";
  public static final String    TOTALPRODUCTS        = "totalProducts";
  public static final String    TOTALBYTES           = "totalBytes";
  // Actions required by Menu Bar
  public Map                    actions              = new HashMap();
  public static final String    NEW                  = "New";
  public static final String    OPENFILE             = "Open File";
  public static final String    SAVE                 = "Save File";
  public static final String    EXIT                 = "Exit";
  public static final String    ADD_ROW              = "Add Row";
  public static final String    DELETE_ROW           = "Delete Row";
  public static final String    START_DOWNLOAD       = "Start Download";
  public static final String    STOP_DOWNLOAD        = "Stop Download";
  public static final String    PAUSE_DOWNLOAD       = "Pause Download";
  public static final String    RESUME_DOWNLOAD      = "Resume Download";
  public static final String    SKIP_DOWNLOAD        = "Skip Download";
  public static final String    DOWNLOAD_DIR         = "Download Dir";
  public static final String    ABOUT                = "About";
  public static final String    PROGRAM_VERSION      = "v1.3";
  public static final String    DATA_VERSION         = "v1.2";
  
  /**
   * Content is built before the menu bar because getMenuBar and the action constructors look up
   * widgets that getContent registers. A first command-line argument is read as a query file
   * through OpenFileAction once the window is visible.
   */
  public static void main(String[] args) {
    BulkDownloader bulkDownloader = new BulkDownloader();
    frame = new JFrame("Bulk Downloader");
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    frame.getContentPane().add(bulkDownloader.getContent(), BorderLayout.CENTER);
    frame.setJMenuBar(bulkDownloader.getMenuBar());
    frame.setLocation(200, 200);
    frame.setSize(WIDTH, HEIGHT);
    frame.pack();
    frame.setVisible(true);
    // is there a file to read in?
    if (args.length > 0) {
      OpenFileAction open = new OpenFileAction(bulkDownloader);
      open.readFile(new File(args[0]));
    }
  } // main

  /**
   * Every action is enabled here, but addMenuItem then sets each item's own state, so only ABOUT,
   * which is wired to Help without addMenuItem, keeps this value.
   */
  public BulkDownloader() {
    // create the actions
    actions.put(NEW, new ActionManager(NEW, this));
    actions.put(OPENFILE, new ActionManager(OPENFILE, this));
    actions.put(SAVE, new ActionManager(SAVE, this));
    actions.put(EXIT, new ActionManager(EXIT, this));
    actions.put(ADD_ROW, new ActionManager(ADD_ROW, this));
    actions.put(DELETE_ROW, new ActionManager(DELETE_ROW, this));
    actions.put(START_DOWNLOAD, new ActionManager(START_DOWNLOAD, this));
    actions.put(STOP_DOWNLOAD, new ActionManager(STOP_DOWNLOAD, this));
    actions.put(PAUSE_DOWNLOAD, new ActionManager(PAUSE_DOWNLOAD, this));
    actions.put(RESUME_DOWNLOAD, new ActionManager(RESUME_DOWNLOAD, this));
    actions.put(SKIP_DOWNLOAD, new ActionManager(SKIP_DOWNLOAD, this));
    actions.put(DOWNLOAD_DIR, new ActionManager(DOWNLOAD_DIR, this));
    actions.put(ABOUT, new ActionManager(ABOUT, this));
    
    for (ActionManager action : (Collection<ActionManager>) actions.values()) {
      action.setEnabled(true);
    }
    runState = STOP;
  }

  /**
   * Items given a null listener get a null delegate on their ActionManager. Open File, Exit, Add
   * Row and Download Dir start enabled; all other items start disabled until other code enables
   * them.
   */
  public JMenuBar getMenuBar() {
    JMenuBar menuBar = new JMenuBar();
    // File menu
    JMenu fileMenu = new JMenu("File");
    addMenuItem(fileMenu, NEW, null, false, "Clear query list");
    addMenuItem(fileMenu, OPENFILE, new OpenFileAction(this), true, "Read queries from a file");
    addMenuItem(fileMenu, SAVE, new SaveQueriesAction(this), false, "Save queries to a file");
    fileMenu.addSeparator();
    addMenuItem(fileMenu, EXIT, null, true, "Exit BulkDownloader");
    menuBar.add(fileMenu);
    // Edit menu
    JMenu editMenu = new JMenu("Edit");
    addMenuItem(editMenu, ADD_ROW, null, true, "Append blank row to query list");
    addMenuItem(editMenu, DELETE_ROW, new DeleteRowAction(this), false,
                "Delete selected row from query list");
    menuBar.add(editMenu);
    // Actions menu
    JMenu actionsMenu = new JMenu("Actions");
    addMenuItem(actionsMenu, START_DOWNLOAD, new StartDownloadAction(this), false,
                "Start downloading queries");
    addMenuItem(actionsMenu, STOP_DOWNLOAD, null, false, "Stop downloading queries");
    addMenuItem(actionsMenu, PAUSE_DOWNLOAD, null, false, "Pause downloading queries");
    addMenuItem(actionsMenu, RESUME_DOWNLOAD, null, false, "Resume downloading after pause");
    addMenuItem(actionsMenu, SKIP_DOWNLOAD, null, false, "Skip current download");
    menuBar.add(actionsMenu);
    // Options menu
    JMenu optionsMenu = new JMenu("Options");
    DownloadDirAction dlDirAction = new DownloadDirAction(this);
    addMenuItem(optionsMenu, DOWNLOAD_DIR, dlDirAction, true, "Change download directory");
    // The chooser's starting directory is shown as the download directory until the user picks
    // another; the cast needs the DLDIR label that getContent creates.
    String curDir = dlDirAction.getCurrentDirectory();
    JLabel dlStatus = (JLabel) getComponent(DLDIR);
    dlStatus.setText(curDir);
    menuBar.add(optionsMenu);
    // Help/About menu
    JMenuItem helpMenu = new JMenuItem("Help");
    // The Help item reuses the ABOUT action directly, so its enabled state is the one set in the
    // constructor.
    helpMenu.setAction(getAction(ABOUT));
    menuBar.add(helpMenu);
    // Pinning the minimum and maximum size to the preferred size keeps this item, which sits
    // directly on the bar, at its natural width.
    helpMenu.setMinimumSize(helpMenu.getPreferredSize());
    helpMenu.setMaximumSize(helpMenu.getPreferredSize());
    return menuBar;
  } // JMenuBar getMenuBar()

  /**
   * Registers every widget the actions need, so it must run once before any getComponent lookup.
   * Tabs are added in the order Query List (index 0), Download Status, Run Log; DeleteRowAction
   * relies on index 0 being the query list.
   */
  public Component getContent() {
    // component which displays the menu and the JTabbedPane
    content = new JPanel();
    content.setLayout(new BorderLayout());
    // create the JTabbedPane
    tabbedPane = new JTabbedPane();
    components.put(TABBEDPANE, tabbedPane); // for JComponents required by Actions
    content.add(tabbedPane);
    // create Query List Tab, JTable and Table Model
    qModel = new MyTableModel(qColNames, 0);
    qModel.setEditable(true);
    // The JTable shows the sorter wrapping qModel, while the actions read and change qModel
    // itself.
    TableSorter sortableQModel = new TableSorter(qModel);
    JTable qTable = new JTable(sortableQModel);
    qTable.setFont(new Font("Courier", Font.PLAIN, 12));
    qTable.getTableHeader().setToolTipText("Click heading to sort on column");
    for (int i = 0; i < qColumnWidths.length; i++) {
      qTable.getColumnModel().getColumn(i).setPreferredWidth(qColumnWidths[i]);
    }
    sortableQModel.addMouseListenerToHeaderInTable(qTable);
    components.put(QTABLE, qTable); // for JComponents required by Actions
    int width = 0;
    for (int i = 0; i < qColumnWidths.length; i++) {
      width += qColumnWidths[i];
    }
    qTable.setPreferredScrollableViewportSize(new Dimension(width, 70));
    // Scroller for the JTable
    JScrollPane qTablePane = new JScrollPane(qTable);
    tabbedPane.addTab("Query List", qTablePane);
    // Retrieve valid values for Product Servers
    validProductServers = getProperties(productServerProperties);
    if (validProductServers == null) {
      validProductServers = defaultProductServers;
    }
    // make the Product Server column have a combo box
    TableColumn productServerColumn = qTable.getColumnModel().getColumn(1);
    JComboBox combo = new JComboBox(validProductServers);
    components.put(SERVERCOMBOBOX, combo);
    productServerColumn.setCellEditor(new DefaultCellEditor(combo));
    // Retrieve valid values for Return Types
    validReturnTypes = getProperties(returnTypeProperties);
    if (validReturnTypes == null) {
      validReturnTypes = defaultReturnTypes;
    }
    // make the Return Type column have a combo box
    TableColumn returnTypeColumn = qTable.getColumnModel().getColumn(3);
    combo = new JComboBox(validReturnTypes);
    components.put(RTCOMBOBOX, combo);
    returnTypeColumn.setCellEditor(new DefaultCellEditor(combo));
    // create Download Status Tab
    JPanel dlStatusTab = new JPanel(new BorderLayout(0, 10));
    // One GridBagLayout serves all three panels. The label column (gridx 0) is right-aligned; the
    // value column (gridx 1) is left-aligned and has the weightx, so it takes any spare width.
    GridBagLayout gridbag = new GridBagLayout();
    JPanel runStatus = new JPanel(gridbag);
    JPanel currentDownload = new JPanel(gridbag);
    JPanel completedDownloads = new JPanel(gridbag);
    dlStatusTab.add(runStatus, BorderLayout.NORTH);
    dlStatusTab.add(currentDownload, BorderLayout.CENTER);
    dlStatusTab.add(completedDownloads, BorderLayout.SOUTH);
    TitledBorder border = BorderFactory.createTitledBorder("Status");
    TitledBorder border2 = BorderFactory.createTitledBorder("Current Download");
    TitledBorder border3 = BorderFactory.createTitledBorder("Completed Downloads");
    runStatus.setBorder(border);
    currentDownload.setBorder(border2);
    completedDownloads.setBorder(border3);
    // Status Panels with labels and status
    GridBagConstraints c = new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                                                  0,
                                                  GridBagConstraints.NONE,
                                                  new Insets(4, 10, 4, 10), 0, 0);
    // The anchor given to the constructor above is replaced here before any component is added.
    c.anchor = GridBagConstraints.LINE_END;
    c.gridx = 0;
    c.gridy = 1;
    runStatus.add(new JLabel("Run Status:"), c);
    c.gridy = 2;
    runStatus.add(new JLabel("Download Directory:"), c);
    // gridy restarts for each panel; the values 7 and 8 in completedDownloads only fix the order
    // of its two rows.
    c.gridy = 1;
    currentDownload.add(new JLabel("Status:"), c);
    c.gridy = 2;
    currentDownload.add(new JLabel("Server:"), c);
    c.gridy = 3;
    currentDownload.add(new JLabel("Product:"), c);
    c.gridy = 4;
    currentDownload.add(new JLabel("File:"), c);
    c.gridy = 5;
    currentDownload.add(new JLabel("Bytes:"), c);
    c.gridy = 6;
    currentDownload.add(new JLabel("Bytes/Second:"), c);
    c.gridy = 7;
    completedDownloads.add(new JLabel("Total Products:"), c);
    c.gridy = 8;
    completedDownloads.add(new JLabel("Total Bytes:"), c);
    c.anchor = GridBagConstraints.LINE_START;
    c.weightx = 100.0;
    c.gridx = 1;
    c.gridy = 1;
    // Value labels go through makeJLabel so they are registered under the keys that setLabelText
    // and clearTabs use; the run status starts as "STOP" because the constructor set runState to
    // STOP.
    runStatus.add(makeJLabel(DLRUNSTATUS, runStateNames[runState]), c);
    c.gridy = 2;
    runStatus.add(makeJLabel(DLDIR, ""), c);
    c.gridy = 1;
    currentDownload.add(makeJLabel(DLSTATUS, ""), c);
    c.gridy = 2;
    currentDownload.add(makeJLabel(DLSERVER, ""), c);
    c.gridy = 3;
    currentDownload.add(makeJLabel(DLPRODUCT, ""), c);
    c.gridy = 4;
    currentDownload.add(makeJLabel(DLFILE, ""), c);
    c.gridy = 5;
    currentDownload.add(makeJLabel(DLBYTES, "0"), c);
    c.gridy = 6;
    currentDownload.add(makeJLabel(DLBYTERATE, "0"), c);
    c.gridy = 7;
    completedDownloads.add(makeJLabel(TOTALPRODUCTS, "0"), c);
    c.gridy = 8;
    completedDownloads.add(makeJLabel(TOTALBYTES, "0"), c);
    // Add the Download Tab to the JTabbedPane
    tabbedPane.addTab("Download Status", dlStatusTab);
    // create Results Tab, JTable and Table Model
    rModel = new MyTableModel(rColNames, 0);
    TableSorter sortableRModel = new TableSorter(rModel);
    JTable rTable = new JTable(sortableRModel);
    rTable.setFont(new Font("Courier", Font.PLAIN, 12));
    rTable.getTableHeader().setToolTipText("Click to sort on column");
    for (int i = 0; i < rColumnWidths.length; i++) {
      TableColumn col = rTable.getColumnModel().getColumn(i);
      // Each run log column gets its own renderer, built from that column's name.
      col.setCellRenderer(new MyTableCellRenderer(rColNames[i]));
      col.setPreferredWidth(rColumnWidths[i]);
    }
    sortableRModel.addMouseListenerToHeaderInTable(rTable);
    components.put(RTABLE, rTable);
    width = 0;
    for (int i = 0; i < rColumnWidths.length; i++) {
      width += rColumnWidths[i];
    }
    rTable.setPreferredScrollableViewportSize(new Dimension(width, 70));
    JScrollPane rTablePane = new JScrollPane(rTable);
    tabbedPane.addTab("Run Log", rTablePane);
    return content;
  } // public Component getContent() 

  /**
   * A null text gives an empty label. Reusing a name replaces the earlier map entry, so only the
   * last label made with a key can be found.
   */
  public JLabel makeJLabel(String name, String text) {
    JLabel label;
    if (text == null) {
      label = new JLabel();
    } else {
      label = new JLabel(text);
    }
    components.put(name, label);
    return label;
  } // public JLabel makeJLabel(String name, String text) 

  /**
   * itemName must be one of the keys put into actions in the constructor. The menu item wraps the
   * shared ActionManager, so enabling or disabling that action later also changes the item.
   */
  public void addMenuItem(JMenu menu, String itemName, ActionListener action,
                          boolean enabled, String toolTip) {
    ActionManager actionMgr = getAction(itemName);
    JMenuItem item = new JMenuItem(actionMgr);
    menu.add(item);
    item.setToolTipText(toolTip);
    actionMgr.setDelegate(action);
    actionMgr.setEnabled(enabled);
  } // public void addMenuItem(JMenu menu, String itemName, etc)

  /**
   * Exact, case-sensitive match by equals, returning the index or -1; a null argument gives -1.
   * With the default list, "urn:eda:rmi:PDS.Geo.Product" returns 1.
   */
  public int validateProductServer(String productServer) {
    // valid values come from ProductServer.properties or the defaults
    for (int i = 0; i < validProductServers.length; i++) {
      if (validProductServers[i].equals(productServer)) {
        return i;
      }
    }
    return -1;
  } // public int validateProductServer(String productServer) 

  /**
   * Works like validateProductServer; with the default list, "PDS_JPEG" returns 3 and an unknown
   * type returns -1.
   */
  public int validateReturnType(String returnType) {
    // valid values come from ReturnType.properties or the defaults
    for (int i = 0; i < validReturnTypes.length; i++) {
      if (validReturnTypes[i].equals(returnType)) {
        return i;
      }
    }
    return -1;
  } // public int validateReturnType(String returnType) 

  /**
   * Each entry must be a key in actions; the same flag is applied to every named action.
   */
  public void enableActions(String[] which, boolean onOff) {
    for (int i = 0; i < which.length; i++) {
      ActionManager action = getAction(which[i]);
      action.setEnabled(onOff);
    }
  } // public void enableActions(String[] which, boolean onOff)

  /**
   * Column 0, the row number, is skipped. Only cells that hold a String are checked, and the first
   * empty one returns false; cells of other types pass, and an empty table returns true.
   */
  public boolean validQTable() {
    // are all text cells after the row number filled in?
    int rows = qModel.getRowCount();
    int cols = qModel.getColumnCount();
    for (int r = 0; r < rows; r++) {
      for (int c = 1; c < cols; c++) {
        Object value = qModel.getValueAt(r, c);
        if (value instanceof String) {
          String string = (String) value;
          if (string == null || string.length() == 0) {
            return false;
          }
        }
      }
    }
    return true;
  } // public boolean validQTable()

  /**
   * A missing resource makes getResourceAsStream return null, so building the reader throws; that
   * is caught here and null is returned so the caller uses its defaults. Each line, blank ones
   * included, becomes one entry, and an empty file yields a zero-length array rather than null.
   */
  private String[] getProperties(String filename) {
    List strings = new ArrayList();
    try {
      BufferedReader properties = new BufferedReader(new InputStreamReader(BulkDownloader.class.getResourceAsStream(filename)));
      String line;
      while ((line = properties.readLine()) != null) {
        strings.add(line);
      }
    } catch (Exception e) {
      System.err.println("Error reading properties " + filename + ", using defaults.");
      return null;
    }
    return (String[]) strings.toArray(new String[strings.size()]);
  } // private String[] getProperties(String filename) 

  // convenience methods

  public void setLabelText(String itemName, String text) {
    // itemName must name a registered JLabel; for an unknown key the map returns null and the
    // setText call throws.
    JLabel label = (JLabel) getComponent(itemName);
    label.setText(text);
  }

  public ActionManager getAction(String name) {
    return (ActionManager) actions.get(name);
  }

  public JComponent getComponent(String name) {
    return (JComponent) components.get(name);
  }

  public MyTableModel getQModel() {
    return qModel;
  }

  public MyTableModel getRModel() {
    return rModel;
  }

  public int getRunState() {
    return runState;
  }

  public static JFrame getFrame() {
    return frame;
  }

  /**
   * state must be one of STOP, SKIP, PAUSE or RUN, because it indexes runStateNames for the label
   * text.
   */
  public void setRunState(int state) {
    runState = state;
    setLabelText("dlRunStatus", runStateNames[runState]);
  }

  /**
   * Empties both tables, restarts their row numbering, and zeroes the counters and the
   * current-download labels. The literal keys equal the DL and TOTAL constants. The run status and
   * download directory labels are left as they are.
   */
  public void clearTabs() {
    qModel.resetRowNumber();
    qModel.setRowCount(0);
    rModel.resetRowNumber();
    rModel.setRowCount(0);
    BulkDownloader.totalProducts = 0;
    BulkDownloader.totalBytes = 0;
    setLabelText("dlStatus", "");
    setLabelText("dlServer", "");
    setLabelText("dlProduct", "");
    setLabelText("dlFile", "");
    setLabelText("dlBytes", "0");
    setLabelText("dlBytesRate", "0");
    setLabelText("totalBytes", "0");
    setLabelText("totalProducts", "0");
  }

} // public class BulkDownloader
