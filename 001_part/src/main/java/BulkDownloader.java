/*
 * Builds a Swing window for listing download queries and watching their progress, and hooks into
 * the Mac OS X application menu. main creates the instance, whose constructor registers one
 * ActionManager per command name in the actions map. getContent then builds three tabs (an
 * editable query table, a panel of status labels and a run-log table) and records each widget that
 * other code needs in the components map under a string key. getMenuBar binds menu items to those
 * actions and hands some of them a delegate listener. Other code reads and updates the window
 * through getAction, getComponent, setLabelText, the two table models and the run state, and
 * getContent must run before getMenuBar because the menu bar writes into a label that getContent
 * creates.
 */
import com.apple.eawt.Application;
import com.apple.eawt.ApplicationEvent;
import com.apple.eawt.ApplicationListener;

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
import java.util.HashMap;
import java.util.Iterator;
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
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.border.TitledBorder;
import javax.swing.table.TableColumn;

/**
 * Auto-bulk downloader for batches of queries.
 */
public class BulkDownloader implements ApplicationListener {
    // Public attributes:
    
    // Main GUI window:
    public static final int WIDTH = 600;
    public static final int HEIGHT = 400;
    /**
     * Set once by main and returned by getFrame; it stays null until main has run.
     */
    public static JFrame frame;
    
    // Main content panel:
    private JPanel content;
    
    // Tabbed pane within content panel:
    private JTabbedPane tabbedPane;
    
    // Run states:
    public static final int STOP = 0;
    /**
     * The four state values double as indexes into runStateNames, so their numbers and that
     * array's order must stay in step; a value outside 0 to 3 makes setRunState throw.
     */
    public static final int SKIP = 1;
    public static final int PAUSE = 2;
    public static final int RUN = 3;
    
    // Run state names used by above constants:
    private static final String[] runStateNames =
        { "STOP", "SKIP", "PAUSE", "RUN" };
        
    // Current run state value:
    private int runState;
    
    // Download statistics:
    public static int totalProducts = 0;
    /**
     * Static counters shared by every instance; clearTabs sets both back to zero along with their
     * labels.
     */
    public static int totalBytes = 0;
    
    // Query table stuff:
    private MyTableModel qModel;
    /**
     * Column 1 and column 3 get combo-box editors in getContent, so the server and return-type
     * headings must stay at those positions.
     */
    private static final String[] qColNames =
        { "#", "Product Server", "Online File Specification Name",
        "Return Type", "Downloaded" };
    /**
     * One width per query column, in the same order as qColNames; getContent also sums them,
     * 20+140+520+90+60 = 830 pixels, for the preferred viewport width.
     */
    private static final int[] qColumnWidths =
        { 20, 140, 520, 90, 60 };
    /**
     * Resource names resolved relative to this class by getProperties; each line of such a
     * resource becomes one combo-box choice.
     */
    private static final String productServerProperties =
        "ProductServer.properties";
    private static final String returnTypeProperties =
        "ReturnType.properties";
    /**
     * Filled by getContent, from the resources or the defaults below; the validate methods read
     * these arrays, so calling them before getContent meets a null array.
     */
    private String[] validProductServers = null;
    private String[] validReturnTypes = null;
    /**
     * Used when getProperties returns null; a resource that exists but has no lines yields an
     * empty array instead, and then these are not used.
     */
    private static final String[] defaultProductServers = {
        "urn:eda:rmi:PDS.CN.Product",
        "urn:eda:rmi:PDS.Geo.Product",
        "urn:eda:rmi:PDS.Img.Product",
        "urn:eda:rmi:PDS.Atmos.Product",
        "urn:eda:rmi:PDS.USGS.Product",
        "urn:eda:rmi:PDS.NAIF.Product",
        "urn:eda:rmi:PDS.ASU.Product" };
    private static final String[] defaultReturnTypes = {
        "PDS_ZIP", "PDS_ZIPN", "PDS_ZIPD", "PDS_JPEG", "PDS_LABEL", "RAW" };
        
    // Download status stuff:
    private MyTableModel rModel;
    private static final String[] rColNames =
        { "#", "Server", "Product", "File", "Status",
        "Start Time", "End Time", "DL Time", "Size"};
    /**
     * Widths for the nine run-log columns; 30+50+100+150+200+125+125+75+75 = 930 pixels, the run
     * table's preferred viewport width.
     */
    private static final int[] rColumnWidths =
        { 30, 50, 100, 150, 200, 125, 125, 75, 75 };
    
    // Map of running components indexed by name:
    private Map components = new HashMap();
    
    // Names of components:
    public static final String TABBEDPANE = "tabbedPane";
    /**
     * Keys into the components map; getContent registers the tables, combo boxes and tabbed pane,
     * and makeJLabel registers the status labels. setLabelText works only with the label keys,
     * since it casts to JLabel.
     */
    public static final String QTABLE = "qTable";
    public static final String SERVERCOMBOBOX = "ServerComboBox";
    public static final String RTABLE = "rTable";
    public static final String RTCOMBOBOX = "rtComboBox";
    public static final String DLRUNSTATUS = "dlRunStatus";
    public static final String DLDIR = "dlDir";
    public static final String DLSTATUS = "dlStatus";
    public static final String DLSERVER = "dlServer";
    public static final String DLPRODUCT = "dlProduct";
    public static final String DLFILE = "dlFile";
    public static final String DLBYTES = "dlBytes";
    public static final String DLBYTERATE = "dlBytesRate";
    public static final String TOTALPRODUCTS = "totalProducts";
    public static final String TOTALBYTES = "totalBytes";
    
    // Map of actions:
    public Map actions = new HashMap();
    
    // Values for actions:
    public static final String NEW = "New";
    /**
     * Each action name is both the key in actions and the name given to its ActionManager in the
     * constructor; addMenuItem and enableActions look actions up by these strings, so an
     * unregistered name gives null and a NullPointerException.
     */
    public static final String OPENFILE = "Open File";
    public static final String SAVE = "Save File";
    public static final String EXIT = "Exit";
    public static final String ADD_ROW = "Add Row";
    public static final String DELETE_ROW = "Delete Row";
    public static final String START_DOWNLOAD = "Start Download";
    public static final String STOP_DOWNLOAD = "Stop Download";
    public static final String PAUSE_DOWNLOAD = "Pause Download";
    public static final String RESUME_DOWNLOAD = "Resume Download";
    public static final String SKIP_DOWNLOAD = "Skip Download";
    public static final String DOWNLOAD_DIR = "Download Dir";
    public static final String ABOUT = "About";
    
    // Program version & Data Version number:
    public static final String PROGRAM_VERSION = "v1.3";
    public static final String DATA_VERSION = "v1.2";
    
    /**
     * Main method, called by system to start program.
     * @param args [in] :: N/A
     */
    public static void main(String[] args) {
        // The instance is built first, so its actions exist and runState is STOP before the
        // content and menu are made.
        BulkDownloader bulkDownloader = new BulkDownloader();
        frame = new JFrame("Bulk Downloader");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        // getContent is called here, before getMenuBar on the next line, because getMenuBar writes
        // into the download directory label that getContent registers; with the order swapped,
        // that lookup would return null.
        frame.getContentPane().add(bulkDownloader.getContent(), BorderLayout.CENTER);
        frame.setJMenuBar(bulkDownloader.getMenuBar());
        
        // Screen location where window appears and size:
        frame.setLocation(200,200);
        frame.setSize(WIDTH, HEIGHT);
        // pack lays the window out at its components' preferred sizes, which include the 830 and
        // 930 pixel viewport widths set in getContent.
        frame.pack();
        
        // Add Mac OS X application listener:
        Application application = Application.getApplication();
        application.removePreferencesMenuItem();
        application.setEnabledAboutMenu(true);
        application.addApplicationListener(bulkDownloader);
        // Shown last, once the content, menu bar and listener are in place.
        frame.setVisible(true);
    }
    
    /**
     * Display custom About screen.
     * This method added to respond to Apple event.
     * @param event [in] :: N/A
     */
    public void handleAbout(ApplicationEvent event) {
        // Shows a modal information dialog with program and license text; setHandled(true) below
        // stops the system's default About box from also appearing.
        JOptionPane.showMessageDialog(null,
            "Bulk Downloader v1.3\n" +
            "Copyright \u00A9 2003-2005 Acme Research Foundation.\n" +
            "ALL RIGHTS RESERVED. U.S. Government Sponsorship acknowledged.\n" +
            "\n" +
            "THIS SOFTWARE AND ANY RELATED MATERIALS WERE CREATED BY THE ACME\n" +
            "RESEARCH FOUNDATION (ACME) UNDER A U.S. GOVERNMENT CONTRACT\n" +
            "WITH THE EXAMPLE FUNDING OFFICE (EFO). THE\n" +
            "SOFTWARE IS TECHNOLOGY AND SOFTWARE PUBLICLY AVAILABLE UNDER\n" +
            "U.S. EXPORT LAWS AND IS PROVIDED \u201CAS-IS\u201D TO THE RECIPIENT WITHOUT\n" +
            "WARRANTY OF ANY KIND, INCLUDING ANY WARRANTIES OF PERFORMANCE OR\n" +
            "MERCHANTABILITY OR FITNESS FOR A PARTICULAR USE OR PURPOSE (AS SET\n" +
            "FORTH IN UNITED STATES UCC\u00A72312-\u00A72313) OR FOR ANY PURPOSE WHATSOEVER,\n" +
            "FOR THE SOFTWARE AND RELATED MATERIALS, HOWEVER USED.\n" +
            "\n" +
            "IN NO EVENT SHALL ACME, ITS SAMPLE FIELD CENTER, OR EFO BE\n" +
            "LIABLE FOR ANY DAMAGES AND/OR COSTS, INCLUDING, BUT NOT LIMITED TO,\n" +
            "INCIDENTAL OR CONSEQUENTIAL DAMAGES OF ANY KIND, INCLUDING ECONOMIC\n" +
            "DAMAGE OR INJURY TO PROPERTY AND LOST PROFITS, REGARDLESS OF WHETHER\n" +
            "ACME, SFC, OR EFO BE ADVISED, HAVE REASON TO KNOW, OR, IN FACT,\n" +
            "SHALL KNOW OF THE POSSIBILITY. RECIPIENT BEARS ALL RISK RELATING TO\n" +
            "QUALITY AND PERFORMANCE OF THE SOFTWARE AND ANY RELATED MATERIALS, AND\n" +
            "AGREES TO INDEMNIFY ACME AND EFO FOR ALL THIRD-PARTY CLAIMS\n" +
            "RESULTING FROM THE ACTIONS OF RECIPIENT IN THE USE OF THE SOFTWARE.",
            "About the BulkDownloader", JOptionPane.INFORMATION_MESSAGE);
        event.setHandled(true);
    }
    /**
     * The listener interface requires these handlers; the empty ones do nothing and leave their
     * events unhandled.
     */
    public void handleOpenApplication(ApplicationEvent event) {

    }
    public void handleReOpenApplication(ApplicationEvent event) {

    }
    public void handlePreferences(ApplicationEvent event) {

    }
    public void handlePrintFile(ApplicationEvent event) {

    }
    public void handleQuit(ApplicationEvent event) {
        // Marking the quit event handled lets the quit go ahead.
        event.setHandled(true);
    }
    public void handleOpenFile(ApplicationEvent event) {
        // Reads the file the system asked to open through OpenFileAction.readFile, the same action
        // class the Open File menu item delegates to.
        OpenFileAction action = new OpenFileAction(this);
        File file = new File(event.getFilename());
        action.readFile(file);
        event.setHandled(true);
    }

    
    /**
     * Main GUI constructor.
     */
    public BulkDownloader() {
        // Registers one ActionManager per command name, each given this window; menu items and
        // enableActions later find them by name, so every name used elsewhere must be put here.
        actions.put(BulkDownloader.NEW,
            new ActionManager(BulkDownloader.NEW, this));
        actions.put(BulkDownloader.OPENFILE,
            new ActionManager(BulkDownloader.OPENFILE, this));
        actions.put(BulkDownloader.SAVE,
            new ActionManager(BulkDownloader.SAVE, this));
        actions.put(BulkDownloader.EXIT,
            new ActionManager(BulkDownloader.EXIT, this));
        actions.put(BulkDownloader.ADD_ROW,
            new ActionManager(BulkDownloader.ADD_ROW, this));
        actions.put(BulkDownloader.DELETE_ROW,
            new ActionManager(BulkDownloader.DELETE_ROW, this));
        actions.put(BulkDownloader.START_DOWNLOAD,
            new ActionManager(BulkDownloader.START_DOWNLOAD, this));
        actions.put(BulkDownloader.STOP_DOWNLOAD,
            new ActionManager(BulkDownloader.STOP_DOWNLOAD, this));
        actions.put(BulkDownloader.PAUSE_DOWNLOAD,
            new ActionManager(BulkDownloader.PAUSE_DOWNLOAD, this));
        actions.put(BulkDownloader.RESUME_DOWNLOAD,
            new ActionManager(BulkDownloader.RESUME_DOWNLOAD, this));
        actions.put(BulkDownloader.SKIP_DOWNLOAD,
            new ActionManager(BulkDownloader.SKIP_DOWNLOAD, this));
        actions.put(BulkDownloader.DOWNLOAD_DIR,
            new ActionManager(BulkDownloader.DOWNLOAD_DIR, this));
        actions.put(BulkDownloader.ABOUT,
            new ActionManager(BulkDownloader.ABOUT, this));
        // Every action starts enabled here, but addMenuItem then sets each menu-bound action's
        // flag from its own argument, so only About, bound to Help through setAction, keeps the
        // value set by this loop.
        Iterator i = actions.values().iterator();
        while (i.hasNext()) {
            ActionManager actionManager = (ActionManager) i.next();
            actionManager.setEnabled(true);
        }
        // Set before getContent, which uses it to choose the first run status text, STOP.
        runState = STOP;
    }

    /**
     * Returns GUI menu bar.
     * @return JMenuBar :: main menu bar
     */
    public JMenuBar getMenuBar() {
        // Creating main menu bar:
        JMenuBar menuBar = new JMenuBar();
        
        // Creating File menu:
        JMenu fileMenu = new JMenu("File");
        // The boolean sets the starting enabled state: New, Save, Delete Row and every download
        // command begin disabled, while Open File, Exit, Add Row and Download Dir begin enabled.
        // The third argument is the delegate handed to the action, null for several commands.
        addMenuItem(fileMenu, BulkDownloader.NEW, null, false, 
            "Clear query list");
        addMenuItem(fileMenu, BulkDownloader.OPENFILE, new OpenFileAction(this),
            true, "Read queries from a file");
        addMenuItem(fileMenu, BulkDownloader.SAVE, new SaveQueriesAction(this),
            false, "Save queries to a file");
        fileMenu.addSeparator();
        addMenuItem(fileMenu, BulkDownloader.EXIT, null,
            true, "Exit BulkDownloader");
        menuBar.add(fileMenu);
        
        // Creating Edit menu:
        JMenu editMenu = new JMenu("Edit");
        addMenuItem(editMenu, BulkDownloader.ADD_ROW, null,
            true, "Append blank row to query list");
        addMenuItem(editMenu, BulkDownloader.DELETE_ROW, 
            new DeleteRowAction(this), false,
            "Delete selected row from query list");
        menuBar.add(editMenu);
        
        // Creating Actions menu:
        JMenu actionsMenu = new JMenu("Actions");
        addMenuItem(actionsMenu, BulkDownloader.START_DOWNLOAD, 
            new StartDownloadAction(this), false, "Start downloading queries");
        addMenuItem(actionsMenu, BulkDownloader.STOP_DOWNLOAD, null, false,
            "Stop downloading queries");
        addMenuItem(actionsMenu, BulkDownloader.PAUSE_DOWNLOAD, null, false,
            "Pause downloading queries");
        addMenuItem(actionsMenu, BulkDownloader.RESUME_DOWNLOAD, null, false,
            "Resume downloading after pause");
        addMenuItem(actionsMenu, BulkDownloader.SKIP_DOWNLOAD, null, false,
            "Skip current download");                     
        menuBar.add(actionsMenu);
        
        // Creating Options menu:
        JMenu optionsMenu = new JMenu("Options");
        // Kept in a variable so its current directory can be shown at once in the download
        // directory label, which must already exist from getContent.
        DownloadDirAction downloadDirAction = new DownloadDirAction(this);
        addMenuItem(optionsMenu, BulkDownloader.DOWNLOAD_DIR, downloadDirAction,
            true, "Change download directory");
        String downloadDir = downloadDirAction.getCurrentDirectory();
        JLabel label = (JLabel)getComponent(BulkDownloader.DLDIR);
        label.setText(downloadDir);
        menuBar.add(optionsMenu);
        
        // Creating Help item bound to the About action:      
        JMenuItem helpMenu = new JMenuItem("Help");
        ActionManager aboutAction = getAction(BulkDownloader.ABOUT);
        helpMenu.setAction(aboutAction);
        menuBar.add(helpMenu);
        
        return menuBar;
    }
    
    /**
     * Returns main GUI content panel.
     * @return Component :: GUI content panel
     */
    public Component getContent() {
        // Create content panel:
        content = new JPanel();
        content.setLayout(new BorderLayout());
        
        // Create tabbed pane and add to content panel:
        tabbedPane = new JTabbedPane();
        // Each widget other code needs is registered in components under its key so it can be
        // found later by name.
        components.put(BulkDownloader.TABBEDPANE, tabbedPane);
        content.add(tabbedPane);
        
        // Create model, query table, & scroll pane with column headings:
        qModel = new MyTableModel(qColNames, 0);
        qModel.setEditable(true);
        TableSorter qSorter = new TableSorter(qModel);
        JTable qTable = new JTable(qSorter);
        qTable.setFont(new Font("Courier", Font.PLAIN, 12));
        qTable.getTableHeader().setToolTipText("Click heading to sort on column");
        // Sets one preferred width per column; more widths than columns would make getColumn
        // throw, so qColumnWidths and qColNames must have the same length.
        for (int i = 0; i < qColumnWidths.length; i++)
            qTable.getColumnModel().getColumn(i).setPreferredWidth(qColumnWidths[i]);
        qSorter.addMouseListenerToHeaderInTable(qTable);
        components.put(BulkDownloader.QTABLE, qTable);
        
        int qWidth = 0;
        for (int i = 0; i < qColumnWidths.length; i++)
            qWidth += qColumnWidths[i];
        // Preferred visible area of 830 by 70 pixels, the sum of the column widths and a short
        // height; the scroll pane handles anything larger.
        qTable.setPreferredScrollableViewportSize(new Dimension(qWidth, 70));
        JScrollPane qScrollPane = new JScrollPane(qTable);
                
        tabbedPane.addTab("Query List", qScrollPane);
               
        // Getting Product Server choices and adding to combo box:
        validProductServers = getProperties(productServerProperties);
        if (validProductServers == null)
            validProductServers = defaultProductServers;
        TableColumn serverColumn = qTable.getColumnModel().getColumn(1);
        JComboBox serverComboBox = new JComboBox(validProductServers);
        components.put(BulkDownloader.SERVERCOMBOBOX, serverComboBox);
        serverColumn.setCellEditor(new DefaultCellEditor(serverComboBox));
        
        // Getting valid Return Type choices and adding to combo box:
        validReturnTypes = getProperties(returnTypeProperties);
        if (validReturnTypes == null) {
            validReturnTypes = defaultReturnTypes;
        }
        // Same pattern for return types, whose combo box edits column 3.
        TableColumn rtColumn = qTable.getColumnModel().getColumn(3);
        JComboBox rtComboBox = new JComboBox(validReturnTypes);
        components.put(BulkDownloader.RTCOMBOBOX, rtComboBox);
        rtColumn.setCellEditor(new DefaultCellEditor(rtComboBox));
        
        // Creating download status tab:
        JPanel downloadPanel = new JPanel(new BorderLayout(0, 10));
        // The status tab stacks three titled panels in a border layout with 10 pixels between
        // them, and one GridBagLayout instance is the layout manager for all three.
        GridBagLayout layout = new GridBagLayout();
        JPanel topDownloadPanel = new JPanel(layout);
        JPanel middleDownloadPanel = new JPanel(layout);
        JPanel bottomDownloadPanel = new JPanel(layout);
        downloadPanel.add(topDownloadPanel, BorderLayout.NORTH);
        downloadPanel.add(middleDownloadPanel, BorderLayout.CENTER);
        downloadPanel.add(bottomDownloadPanel, BorderLayout.SOUTH);
        
        // Setting borders for download status tab:
        TitledBorder topBorder =
        	BorderFactory.createTitledBorder("Status");
        TitledBorder middleBorder =
        	BorderFactory.createTitledBorder("Current Download");
        TitledBorder bottomBorder =
        	BorderFactory.createTitledBorder("Completed Downloads");
        topDownloadPanel.setBorder(topBorder);
        middleDownloadPanel.setBorder(middleBorder);
        bottomDownloadPanel.setBorder(bottomBorder);
        
        // Creating and adding labels for download status tab:
        GridBagConstraints c = new GridBagConstraints (
        	0, 0, 1, 1, 0D, 0D, 0,
        	GridBagConstraints.NONE, new Insets (4, 10, 4, 10), 0, 0);
        // c starts at cell 0,0 with no weight, no fill and 4 by 10 pixel insets; GridBagLayout
        // copies the constraints on each add, so reusing c and changing gridy per row only affects
        // components added after the change. Caption labels in column 0 line up at their trailing
        // edge.
        c.anchor = GridBagConstraints.LINE_END;
        c.gridx = 0;
        c.gridy = 1;
        topDownloadPanel.add(new JLabel("Run Status:"), c);
        c.gridy = 2;
        topDownloadPanel.add(new JLabel("Download Directory:"), c);
        c.gridy = 1;
        middleDownloadPanel.add(new JLabel("Status:"), c);
        c.gridy = 2;
        middleDownloadPanel.add(new JLabel("Server:"), c);
        c.gridy = 3;
        middleDownloadPanel.add(new JLabel("Product:"), c);
        c.gridy = 4;
        middleDownloadPanel.add(new JLabel("File:"), c);
        c.gridy = 5;
        middleDownloadPanel.add(new JLabel("Bytes:"), c);
        c.gridy = 6;
        middleDownloadPanel.add(new JLabel("Bytes/Second:"), c);
        c.gridy = 7;
        bottomDownloadPanel.add(new JLabel("Total Products:"), c);
        c.gridy = 8;
        bottomDownloadPanel.add(new JLabel("Total Bytes:"), c);
        
        // Creating and adding text fields for download status tab:
        c.anchor = GridBagConstraints.LINE_START;
        // Value labels go in column 1, aligned at the leading edge; weightx 100 gives that column
        // the spare width, since column 0 has weight 0.
        c.weightx = 100;
        c.gridx = 1;
        c.gridy = 1;
        // The run status shows the name of runState, STOP when built after the constructor, and
        // setRunState keeps it current. The directory label starts blank and is filled by
        // getMenuBar.
        topDownloadPanel.add(makeJLabel(BulkDownloader.DLRUNSTATUS,
            BulkDownloader.runStateNames[runState]), c);
        c.gridy = 2;
        topDownloadPanel.add(makeJLabel(BulkDownloader.DLDIR, ""), c);
        c.gridy = 1;
        middleDownloadPanel.add(makeJLabel(BulkDownloader.DLSTATUS, ""), c);
        c.gridy = 2;
        middleDownloadPanel.add(makeJLabel(BulkDownloader.DLSERVER, ""), c);
        c.gridy = 3;
        middleDownloadPanel.add(makeJLabel(BulkDownloader.DLPRODUCT, ""), c);
        c.gridy = 4;
        middleDownloadPanel.add(makeJLabel(BulkDownloader.DLFILE, ""), c);
        c.gridy = 5;
        middleDownloadPanel.add(makeJLabel(BulkDownloader.DLBYTES, "0"), c);
        c.gridy = 6;
        middleDownloadPanel.add(makeJLabel(BulkDownloader.DLBYTERATE, "0"), c);
        c.gridy = 7;
        bottomDownloadPanel.add(makeJLabel(BulkDownloader.TOTALPRODUCTS, "0"), c);
        c.gridy = 8;
        bottomDownloadPanel.add(makeJLabel(BulkDownloader.TOTALBYTES, "0"), c);
        
        tabbedPane.addTab("Download Status", downloadPanel);
        
        // Create model, run table, & scroll pane with column headings:
        rModel = new MyTableModel( rColNames, 0 );
        TableSorter rSorter = new TableSorter(rModel);
        JTable rTable = new JTable(rSorter);
        rTable.setFont(new Font("Courier", Font.PLAIN, 12));
        rTable.getTableHeader().setToolTipText("Click to sort on column");
        
        for (int i = 0; i < rColumnWidths.length; i++) {
            TableColumn rTableColumn = rTable.getColumnModel().getColumn(i);
            // Install a cell renderer for each column:
            rTableColumn.setCellRenderer(
                new MyTableCellRenderer(rColNames[i]));
            rTableColumn.setPreferredWidth(rColumnWidths[i]);
        }
        // Clicking a run-log heading sorts through the TableSorter, as on the query table.
        rSorter.addMouseListenerToHeaderInTable(rTable);
        components.put(BulkDownloader.RTABLE, rTable);
        
        int rWidth = 0;
        for (int i = 0; i < rColumnWidths.length; i++)
            rWidth += rColumnWidths[i];
        // Preferred visible area of 930 by 70 pixels, the sum of the run-log widths and a short
        // height.
        rTable.setPreferredScrollableViewportSize(new Dimension(rWidth, 70));
        JScrollPane rScrollPane = new JScrollPane(rTable);
        
        tabbedPane.addTab("Run Log", rScrollPane);
        
        return content;
    }
    
    /**
     * Making JLabel for text field.
     * @param name [in] :: name stored in label
     * @param label [in] :: label text
     * @return JLabel :: label to display
     */
    public JLabel makeJLabel(String name, String label) {
        // A null text gives a label with no text. Either way the label is stored in components
        // under name, replacing any earlier component with that name, so later getComponent and
        // setLabelText calls reach it.
        JLabel jLabel;
        if (label == null) {
            jLabel = new JLabel();
        } else {
            jLabel = new JLabel(label);
        }
        components.put(name, jLabel);
        return jLabel;
    }
        
    /**
     * Creates a menu item and adds it to a menu.
     * @param menu [in] :: main menu
     * @param actionName [in] :: action name for menu item
     * @param delegate [in] :: delegate for action
     * @param enable [in] :: enable item if true
     * @param toolTip [in] :: tool tip text
     */
    public void addMenuItem(JMenu menu, String actionName, 
        ActionListener delegate, boolean enable, String toolTip) {
        // The action must already be registered by the constructor, or getAction returns null and
        // the calls below throw. The menu item takes its text and enabled state from the action,
        // so the setEnabled at the end also updates the item.
        ActionManager action = getAction(actionName);
        JMenuItem item = new JMenuItem(action);
        menu.add(item);
        item.setToolTipText(toolTip);
        action.setDelegate(delegate);
        action.setEnabled(enable);
    }
    
    /**
     * Checks for a valid product server.
     * @param productServer [in] :: name of product server
     * @return int :: index number in productServer array
     */
    public int validateProductServer(String productServer) {
        // Linear search by exact, case-sensitive match that returns the first matching index; with
        // the default list, "urn:eda:rmi:PDS.Geo.Product" gives 1, and any string not in the list,
        // null included, gives -1.
        for (int i = 0; i < validProductServers.length; i++) {
            if (validProductServers[i].equals(productServer)) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Checks for a valid return type.
     * @param returnType [in] :: name of return type
     * @return int :: index number in returnType array
     */
    public int validateReturnType(String returnType) {
        // Same search over return types; with the defaults, "PDS_JPEG" returns 3 and "pds_jpeg"
        // returns -1.
        for (int i = 0; i < validReturnTypes.length; i++) {
            if (validReturnTypes[i].equals(returnType)) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Enables & disables actions.
     * @param actionNames [in] :: array of actions to enable/disable
     * @param enable [in] :: enables actions if true
     */
    public void enableActions(String[] actionNames, boolean enable) {
        // Each name must be registered; an unknown name throws a NullPointerException part way
        // through, leaving the actions before it already changed.
        for (int i = 0; i < actionNames.length; i++) {
            ActionManager a = getAction(actionNames[i]);
            a.setEnabled(enable);
        }
    }
    
    /**
     * Checks if a query table is valid.
     * Checks for blank fields in table.
     * @return boolean :: true if table is valid
     */
    public boolean validQTable() {
        // Checks every row from column 1 on, skipping the row-number column 0. A cell fails only
        // when it holds an empty String; a null or non-String cell is not an instance of String
        // and so passes. An empty model returns true.
        int rows = qModel.getRowCount();
        int cols = qModel.getColumnCount();
        for (int i = 0; i < rows; i++) {
            for (int j = 1; j < cols; j++) {
                Object value = qModel.getValueAt(i, j);
                if (value instanceof String) {
                    if ((value == null) || (((String)value).length() == 0))
                        return false;
                }
            }
        }
        return true;
    }
    
    /**
     * Returns an array of Strings from a properties file.
     * @param propertiesFilename [in] :: name of properties file
     * @return String :: Strings contained in file
     */
    private String[] getProperties(String propertiesFilename) {
        List list = new ArrayList();
        try {
            // The resource is looked up relative to this class; if it is absent the stream is
            // null, building the reader throws, and the catch returns null so the caller uses its
            // defaults. Any read error does the same, and each line read, blank ones included,
            // becomes one entry in file order.
            BufferedReader br = new BufferedReader(new InputStreamReader(
                BulkDownloader.class.getResourceAsStream(propertiesFilename)));
            String line;
            while ((line = br.readLine()) != null) {
                list.add(line);
            }
        } catch (Exception e) {
            System.err.println("Error reading properties " + propertiesFilename +
                ", using defaults.");
            return null;
        }
        // A resource with no lines yields an empty array, not null, so the caller's defaults are
        // not used in that case.
        String[] properties = (String[]) list.toArray(new String[list.size()]);
        return properties;
    }
    
    /**
     * Sets text in Label.
     * @param name [in] :: name of Label
     * @param value [in] :: value to set Label to
     */
    public void setLabelText(String name, String value) {
        // The name must map to a JLabel; a missing name gives a NullPointerException and a
        // component of another type a ClassCastException.
        JLabel label = (JLabel)getComponent(name);
        label.setText(value);
    }
    
    /**
     * Gets an ActionManager object from a HashMap.
     * @param name [in] :: Action name
     * @return ActionManager :: ActionManager for name
     */
    public ActionManager getAction(String name) {
        return (ActionManager) actions.get(name);
    }
    
    /**
     * Gets a JComponent from a HashMap.
     * @param name [in] :: JComponent name
     * @return JComponent :: JComponent to return
     */
    public JComponent getComponent(String name) {
        // Returns null for an unregistered name; callers cast the result to the widget type they
        // expect.
        return (JComponent) components.get(name);
    }
    
    /**
     * The underlying query model, not the TableSorter that the table displays.
     */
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
     * state must be 0 to 3, since it indexes runStateNames; updating the label here keeps the run
     * status text in step with the stored value.
     */
    public void setRunState(int state) {
        runState = state;
        setLabelText(DLRUNSTATUS, BulkDownloader.runStateNames[runState]);
    }
    
    /**
     * Empties both tables, zeroes the shared totals, and blanks or zeroes every status label
     * except run status and download directory, which keep their values; resetRowNumber is called
     * on each model before its rows are removed.
     */
    public void clearTabs() {
        // Clear query tab:
        qModel.resetRowNumber();
        qModel.setRowCount(0);
        
        // Clear run tab:
        rModel.resetRowNumber();
        rModel.setRowCount(0);
        
        // Reset totals:
        totalProducts = 0;
        totalBytes = 0;
        
        // Reset download status:
        setLabelText(DLSTATUS, "");
        setLabelText(DLSERVER, "");
        setLabelText(DLPRODUCT, "");
        setLabelText(DLFILE, "");
        setLabelText(DLBYTES, "0");
        setLabelText(DLBYTERATE, "0");
        setLabelText(TOTALBYTES, "0");
        setLabelText(TOTALPRODUCTS, "0");
    }
}
