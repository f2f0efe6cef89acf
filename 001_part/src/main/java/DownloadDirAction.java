import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;

/**
 * Select Download Directory dialog for downloader frame.
 * <br>
 * This provides a way to choose the directory for saving products
 */
class DownloadDirAction extends AbstractAction {

    private BulkDownloader bulkDownloader;
    private JTabbedPane tabbedPane;
    private JFileChooser fileChooser;

    /**
     * Constructor
     * <br>
     * Configure the file chooser
     *
     * @param bd handle to downloader
     */
    public DownloadDirAction(BulkDownloader bd) {
        super("Download Dir");
        bulkDownloader = bd;
        tabbedPane =
                (JTabbedPane) bd.getComponent("tabbedPane");
        fileChooser = new JFileChooser();
        fileChooser.setDialogTitle("Download Directory");
        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    }

    /**
     * File chooser action
     * <br>
     * Get user selection of download directory
     */
    public void actionPerformed(ActionEvent e) {
        String msg;
        int valid = fileChooser.showOpenDialog(tabbedPane);
        if (valid == JFileChooser.CANCEL_OPTION) return;
        if (valid == JFileChooser.ERROR_OPTION) return;
        // Read download directory
        File dir = fileChooser.getSelectedFile();
        String absolutePath = dir.getAbsolutePath();
        if (dir.exists()) {
            if (!dir.isDirectory()) {
                msg = "The file selected is not a directory\n" + "File: " +
                        absolutePath;
                JOptionPane.showMessageDialog(
                        BulkDownloader.getFrame(), msg,
                        "Directory Error", JOptionPane.ERROR_MESSAGE);
                return;
            }
        } else {
            // Cancel creating?
            msg = "Directory does not exist, create?\n" + "Directory: " +
                    absolutePath;
            if (JOptionPane.showConfirmDialog(BulkDownloader.getFrame(),
                    msg, "Create Directory",
                    JOptionPane.OK_CANCEL_OPTION)
                    == JOptionPane.CANCEL_OPTION) {
                return;
            } else if (!dir.mkdirs()) {
                msg = "Creation of Download Directory failed.\n" +
                        "Directory: " +
                        absolutePath;
                JOptionPane.showMessageDialog(BulkDownloader.getFrame(),
                        msg, "Directory Error", JOptionPane.ERROR_MESSAGE);
                return;
            }
        }

        // Update the download dir field
        JLabel jLabel = (JLabel) bulkDownloader.getComponent("dlDir");
        jLabel.setText(absolutePath);
    }

    /**
     * Access to current directory
     * <br>
     * Return function for getting directory
     *
     * @return current directory
     */
    public String getCurrentDirectory() {
        File file = fileChooser.getCurrentDirectory();
        return file.getAbsolutePath();
    }

}
