/*
 * Deletes the selected query table rows after the user confirms them in a dialog. When the table
 * becomes empty, it disables Save, Start Download and Delete Row.
 */
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;

class DeleteRowAction extends AbstractAction {
  private BulkDownloader bulkDownloader;
  private MyTableModel   qModel;
  private JTable         qTable;
  private JTabbedPane    tabbedPane;

  /**
   * Reads the query table and tabbed pane from the registry, so BulkDownloader.getContent must
   * already have run.
   */
  public DeleteRowAction(BulkDownloader bulkDownloader) {
    super(BulkDownloader.DELETE_ROW);
    this.bulkDownloader = bulkDownloader;
    qTable = (JTable) bulkDownloader.getComponent(BulkDownloader.QTABLE);
    qModel = bulkDownloader.getQModel();
    tabbedPane = (JTabbedPane) bulkDownloader.getComponent(BulkDownloader.TABBEDPANE);
  }

  public void actionPerformed(ActionEvent e) {
    int[] rows = qTable.getSelectedRows();
    if (rows.length < 1) {
      JOptionPane.showMessageDialog(BulkDownloader.getFrame(),
                                    "No row has been selected for deleting.", "Selection Error",
                                    JOptionPane.ERROR_MESSAGE);
      return;
    }
    StringBuffer message = new StringBuffer();
    String title = null;
    if (rows.length == 1) {
      message.append("Delete the following row:\n");
      title = "Delete Row";
    } else {
      message.append("Delete the following rows:\n");
      title = "Delete Rows";
    }
    for (int i = 0; i < rows.length; i++) {
      int row = rows[i];
      // Switches to the Query List tab so the rows being confirmed are in view.
      tabbedPane.setSelectedIndex(0);
      // Each line shows column 0, the row number, and column 2, the file specification.
      message.append(qModel.getValueAt(row, 0) + ". " + qModel.getValueAt(row, 2) + "\n");
    }
    int decision = JOptionPane.showConfirmDialog(BulkDownloader.getFrame(), message, title,
                                                 JOptionPane.OK_CANCEL_OPTION);
    if (decision != JOptionPane.OK_OPTION) {
      return;
    }
    // delete rows in descending order
    for (int i = rows.length - 1; i >= 0; i--) {
      qModel.removeRow(rows[i]);
    }
    if (qModel.getRowCount() == 0) {
      bulkDownloader.enableActions(disableItems, false);
    }
  }

  private static final String[] disableItems = { BulkDownloader.SAVE,
                                                 BulkDownloader.START_DOWNLOAD,
                                                 BulkDownloader.DELETE_ROW };
}
