/*
 * Lets the user choose, or create, the download directory and shows the chosen path in the DLDIR
 * status label. One chooser is kept, so each dialog opens where the last one left off.
 * getCurrentDirectory supplies the initial label text when the menu is built.
 */
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;

class DownloadDirAction extends AbstractAction {
  private BulkDownloader bulkDownloader;
  private JTabbedPane    tabbedPane;
  private JFileChooser fileChooser;

  public DownloadDirAction(BulkDownloader bulkDownloader) {
    super(BulkDownloader.DOWNLOAD_DIR);
    this.bulkDownloader = bulkDownloader;
    // The tabbed pane is the chooser's parent; it must already be registered by
    // BulkDownloader.getContent.
    tabbedPane = (JTabbedPane) bulkDownloader.getComponent(BulkDownloader.TABBEDPANE);
    fileChooser = new JFileChooser();
    fileChooser.setDialogTitle("Download Directory");
    // Limits selection to directories, though a typed name may still point to a file or to
    // nothing, which the checks below handle.
    fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
  }

  public void actionPerformed(ActionEvent e) {
    int returnValue = fileChooser.showOpenDialog(tabbedPane);
    if (returnValue == JFileChooser.CANCEL_OPTION) {
      return;
    } else if (returnValue == JFileChooser.ERROR_OPTION) {
      return;
    }
    File selection = fileChooser.getSelectedFile();
    String filename = selection.getAbsolutePath();
    // An existing path is accepted only if it is a directory; a missing path is offered for
    // creation.
    if (selection.exists()) {
      if (!selection.isDirectory()) {
        String message = "The file selected is not a directory\nFile: " + filename;
        JOptionPane.showMessageDialog(BulkDownloader.getFrame(), 
                                      message, 
                                      "Directory Error",
                                      JOptionPane.ERROR_MESSAGE);
        return;
      }
    } else {
      String message = "Directory does not exist, create?\nDirectory: " + filename;
      if (JOptionPane.showConfirmDialog(BulkDownloader.getFrame(), 
                                        message, 
                                        "Create Directory",
                                        JOptionPane.OK_CANCEL_OPTION) == JOptionPane.CANCEL_OPTION) {
        return;
      }
      // mkdirs also creates any missing parent directories and returns false on failure, in which
      // case the label is left unchanged.
      if (!selection.mkdirs()) {
        message = "Creation of Download Directory failed.\nDirectory: " + filename;
        JOptionPane.showMessageDialog(BulkDownloader.getFrame(), 
                                      message, 
                                      "Directory Error",
                                      JOptionPane.ERROR_MESSAGE);
        return;
      }
    }
    ((JLabel) bulkDownloader.getComponent(BulkDownloader.DLDIR)).setText(filename);
  }

  /**
   * Returns the chooser's current directory, which at startup is its default starting directory.
   */
  public String getCurrentDirectory() {
    File dir = fileChooser.getCurrentDirectory();
    return dir.getAbsolutePath();
  }
}
