/*
 * Runs the Start Download command: it checks the Query List, counts rows whose column 4 is false,
 * and stops with a message if fields are missing or nothing remains. Otherwise it shows tab index
 * 1, asks whether to keep or change the directory in the "dlDir" label, and starts a
 * FileDownloader on a new thread.
 */
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;

/**
   Initiates the download of the queries in the Query List.
   This sets the control flow in motion for the file downloader.
*/
class StartDownloadAction extends AbstractAction
{
    private BulkDownloader bulkDownloader;
    private JTabbedPane tabbedPane;
    private JFileChooser fileChooser;
    private DownloadDirAction downloadDirAction;

    /**
       Creates BulkDownloader Action Listener.
       @param bulkDownloader The main application frame.
     */
    public StartDownloadAction(BulkDownloader bulkDownloader)
     {
         // set text for menu item
         super("Start Download");
         this.bulkDownloader = bulkDownloader;
         // The tab pane is looked up by name once, at construction, and cast to JTabbedPane.
         tabbedPane =
             (JTabbedPane)bulkDownloader.getComponent("tabbedPane");
         fileChooser = new JFileChooser();
         // Reused below when the user picks "Change" in the directory prompt.
         downloadDirAction = new DownloadDirAction(bulkDownloader);
     }


    /**
       Initiates download process
       @param event ActionEvent argument.
    */
    public void actionPerformed(ActionEvent event)
    {
        // Missing fields stop the action before any counting or prompting happens.
        if (!bulkDownloader.validQTable()) {
            String errMsg = "Some fields in Query List are missing.";
            JOptionPane.showMessageDialog(BulkDownloader.getFrame(),
                                          errMsg,
                                          "Field Error",
                                          JOptionPane.ERROR_MESSAGE);
            return;
        }
        // Download only queries whose Downloaded column
        // value is false
        MyTableModel qModel = bulkDownloader.getQModel();
        int rows = qModel.getRowCount();
        // count how many files to be downloaded
        int numDownloads = 0;
        for (int i = 0; i < rows; i++) {
            // Column 4 holds the Downloaded flag; with rows flagged true, false, false,
            // numDownloads becomes 2.
            Boolean downloaded = (Boolean)qModel.getValueAt(i, 4);
            if (downloaded == false)
                numDownloads++;
        }
        if (numDownloads == 0) {
            String errMsg = "All queries have been downloaded. Uncheck queries\n" +
                            "in the Query List to redownload!";
            JOptionPane.showMessageDialog(BulkDownloader.getFrame(),
                                          errMsg,
                                          "Download Complete",
                                          JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        // Switches to the second tab before the directory prompt appears.
        tabbedPane.setSelectedIndex(1);

        // download directory
        JLabel jLabel = (JLabel)bulkDownloader.
            getComponent("dlDir");
        String msg = "Use this download directory?\n" +
                     jLabel.getText() + "\n";
        Object[] options = {"Yes", "Change", "Cancel"};
        int answer = JOptionPane.
            showOptionDialog(BulkDownloader.getFrame(),
                             msg,
                             "Download Directory",
                             JOptionPane.OK_CANCEL_OPTION,
                             JOptionPane.QUESTION_MESSAGE,
                             null,
                             options,
                             options[0]);
        // With custom options the dialog returns the chosen index: "Yes" is 0 (YES_OPTION) and
        // proceeds, "Change" is 1 (NO_OPTION) and opens the directory action first, while "Cancel"
        // (2) or closing the dialog (-1) returns without downloading.
        if (answer == JOptionPane.NO_OPTION)
            downloadDirAction.actionPerformed(null);
        else if (answer != JOptionPane.YES_OPTION)
            return;

        // start download process
        Runnable runnable = new FileDownloader(bulkDownloader);
        // The download starts only after the directory step, so any change made there happens
        // first; it runs on its own thread rather than the caller's.
        Thread thread = new Thread(runnable);
        thread.start();
    }
}
