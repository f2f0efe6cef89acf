import java.awt.event.ActionEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;

/**
 * Save dialog for downloader frame.
 * <br>
 * This is activated by and provides a way to choose file for saving query information.
 */
class SaveQueriesAction extends AbstractAction {

    /**
     * Constructor
     * <br>
     * Configure the file chooser
     *
     * @param bd handle to downloader
     */
    public SaveQueriesAction(BulkDownloader bd) {
        super("Save File");
        bulkDownloader = bd;
        tabbedPane =
                (JTabbedPane) bd.getComponent("tabbedPane");
        qModel = bulkDownloader.getQModel();
        fileChooser = new JFileChooser();
        // Append version to file header
        version = version + "v1.2";
    }

    /**
     * File chooser action
     * <br>
     * Write table info to file
     */
    public void actionPerformed(ActionEvent e) {
        // Check Query table complete
        if (!bulkDownloader.validQTable()) {
            String errMsg = "Some fields in Query List are missing.";
            JOptionPane.showMessageDialog
                    (BulkDownloader.getFrame(), errMsg,
                            "Field Error", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // Get file to be saved
        int valid = fileChooser.showSaveDialog(tabbedPane);
        if (valid != JFileChooser.APPROVE_OPTION) return;

        File scriptFile = fileChooser.getSelectedFile();
        BufferedWriter writer = null;
        String line = null;

        try {
            // Save to file
            writer = new BufferedWriter(new FileWriter(scriptFile));

            // version
            line = version + "\n";
            writer.write(line);
            for (int i = 0; i < qModel.getRowCount(); i++) {

                // Download file queries
                line = "object=" + qModel.getValueAt(i, 1) + "&" +
                        "keywordQuery=OFSN+%3D+" +
                        qModel.getValueAt(i, 2) + "+AND+RT+%3D+" +
                        qModel.getValueAt(i, 3) + "\n";

                writer.write(line);
            }
        } catch (IOException ex) {
            String errMsg = "Error writing file: " + scriptFile + "\n" +
                    "Error " + ex;
            JOptionPane.showMessageDialog(BulkDownloader.getFrame(), errMsg,
                    "Write Error", JOptionPane.ERROR_MESSAGE);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception ignore) {
                }
            }
        }
    }

    // Local

    private BulkDownloader bulkDownloader;
    private JTabbedPane tabbedPane;
    private JFileChooser fileChooser;
    private MyTableModel qModel;
    private static String version = "BulkDownloader Query List ";

}
