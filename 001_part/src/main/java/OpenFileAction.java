/*
 * Lets the user pick a query list file and loads its entries into the downloader's query table.
 * The constructor takes the tab pane and table model from the downloader and refuses to continue
 * without a model. actionPerformed shows the first tab, opens a chooser and passes the approved
 * file to readFile. readFile checks the version line, parses each later line into server, product
 * file and return type, validates them through the downloader, and adds the lines that pass to the
 * shared model. It then enables the follow-on actions if the model holds any rows.
 */
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.MessageFormat;
import java.text.ParsePosition;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;

/**
 * Open dialog for downloader frame.
 * <br>
 * This is activated by and provides a way to choose file for reading in
 * query information.
 * <br>
 * After the version line, each line has the form
 * object=&lt;prodServer&gt;&amp;keywordQuery=OFSN+%3D+&lt;prodFile&gt;+AND+RT+%3D+&lt;returnType&gt;
 */
class OpenFileAction extends AbstractAction {

    /**
     * Constructor
     * <br>
     * Configure the file chooser
     *
     * @param bd handle to downloader
     */
    public OpenFileAction(BulkDownloader bd) {
        super("Open File");
        bulkDownloader = bd;
        tabbedPane =
                (JTabbedPane) bd.getComponent("tabbedPane");
        qModel = bulkDownloader.getQModel();
        // readFile adds rows and counts them through this model, so a missing model is rejected
        // here rather than failing later with a NullPointerException.
        if (qModel == null) {
            throw new IllegalStateException("bulkDownloader's qModel is null");
        }
        fileChooser = new JFileChooser();
    }

    /**
     * File chooser action
     * <br>
     * Switch to query tab and get user selection of script file
     */
    public void actionPerformed(ActionEvent e) {
        // Switch to table tab
        tabbedPane.setSelectedIndex(0);
        // Any result other than approval, such as cancel or a dialog error, returns without
        // reading anything.
        int valid = fileChooser.showOpenDialog(tabbedPane);
        if (valid != JFileChooser.APPROVE_OPTION) return;
        // Read from file
        File scriptFile = fileChooser.getSelectedFile();
        readFile(scriptFile);
    }

    /**
     * Read scriptFile and add to queries table
     * <br>
     *
     * @param file file to be read
     */
    public void readFile(File file) {

        // Read file and check contents
        Object[] objs = null;
        BufferedReader reader = null;
        String errMsg = null;
        String line = null;
        // Called before the file is opened, so it runs even when the file later turns out to be
        // unreadable.
        bulkDownloader.clearTabs();

        try {
            reader = new BufferedReader(new FileReader(file));

            // Read file and check contents
            int lineCnt = 0;
            while ((line = reader.readLine()) != null) {

                // Validate and skip first line
                if (++lineCnt == 1) {
                    // The first line must start with the version prefix and end with "v1.2", as in
                    // "BulkDownloader Query List v1.2". Either failure shows a dialog and breaks
                    // out of the loop, so no line of the file is added.
                    if (!line.trim().startsWith(version)) {
                        errMsg = "File: " + file + "\n" +
                                "Version missing in first line.\n" +
                                "Should be: " + version + "v1.2";
                        JOptionPane.showMessageDialog
                                (BulkDownloader.getFrame(), errMsg,
                                        "Version Missing Error", JOptionPane.ERROR_MESSAGE);
                        break;
                    } else if (!line.trim().endsWith("v1.2")) {
                        errMsg = "File: " + file + "\n" +
                                "Version line: " + line + "\n" +
                                "Should be: " + version + "v1.2";
                        JOptionPane.showMessageDialog
                                (BulkDownloader.getFrame(), errMsg,
                                        "Version Error", JOptionPane.ERROR_MESSAGE);
                        break;
                    }
                } else {

                    String productServer = null;
                    String productFile = null;
                    String returnType = null;
                    // Reset for every line, because the check before the row is added treats any
                    // non-null message as an error on the current line.
                    errMsg = null;

                    // Tokenize lines
                    objs = mf3FileArgs.parse(line, new ParsePosition(0));
                    if (objs == null) {
                        errMsg = "Format error in line: " + lineCnt + "\n" +
                                line + "\nFormat is: " +
                                "object=<prodServer>&keywordQuery=" +
                                "OFSN+%3D+<prodFile>+AND+RT+%3D+<returnType>";
                        JOptionPane.showMessageDialog
                                (BulkDownloader.getFrame(), errMsg,
                                        "Format Error", JOptionPane.ERROR_MESSAGE);
                        // Only this line is skipped, and reading continues with the next one.
                        continue;
                    }

                    // Validate token fields
                    productServer = (String) objs[0];
                    productFile = (String) objs[1];
                    returnType = (String) objs[2];
                    // A negative result counts as invalid. Both checks always run, so one line can
                    // raise two dialogs.
                    if (bulkDownloader.validateProductServer(productServer) < 0) {
                        errMsg = "Error in line: " + lineCnt + "\n" +
                                line +
                                "\nInvalid Product Server";
                        JOptionPane.showMessageDialog
                                (BulkDownloader.getFrame(), errMsg,
                                        "Server Error", JOptionPane.ERROR_MESSAGE);
                    }
                    if (bulkDownloader.validateReturnType(returnType) < 0) {
                        errMsg = "Error in line: " + lineCnt + "\n" +
                                line +
                                "\nInvalid Return Type";
                        JOptionPane.showMessageDialog
                                (BulkDownloader.getFrame(), errMsg,
                                        "Return Type Error", JOptionPane.ERROR_MESSAGE);
                    }
                    // Set by either failed check, this skips the row without stopping the file.
                    if (errMsg != null) continue;
                    // Add tokens to row
                    qModel.addQueryRow(productServer, productFile, returnType);
                }
            } // while
        } catch (IOException e) {
            errMsg = "Error reading file: " + file + "\n" +
                    "Error: " + e;
            JOptionPane.showMessageDialog(BulkDownloader.getFrame(), errMsg,
                    "Read Error", JOptionPane.ERROR_MESSAGE);
        } finally {
            // Runs whether reading succeeded or threw. A failure while closing is ignored, so it
            // cannot hide the earlier result.
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ignore) {
                }
            }
        }

        // Show rows and update enabled state
        if (qModel.getRowCount() > 0) {
            // Nothing is disabled when the count is zero, so the existing enabled state stays as
            // it was.
            bulkDownloader.enableActions(enableItems, true);
        }
    }

    // Local

    // Query parameters file format
    private static final MessageFormat mf3FileArgs = new MessageFormat("object={0}&keywordQuery=OFSN+%3D+{1}+AND+RT+%3D+{2}");
    private BulkDownloader bulkDownloader;
    private JTabbedPane tabbedPane;
    private JFileChooser fileChooser;
    private MyTableModel qModel;
    // Button items requiring updates
    private static final String enableItems[] = {
            "New",
            "Save File",
            "Start Download",
            "Delete Row",
    };

    /**
     * Prefix the version line must start with. The line must also end with "v1.2", and the error
     * dialogs show the prefix followed by "v1.2".
     */
    private String version = "BulkDownloader Query List ";

}
