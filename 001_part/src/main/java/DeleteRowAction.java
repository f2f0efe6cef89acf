/*
 * Swing action that deletes the rows selected in the table once the user confirms a dialog listing
 * them. The constructor fetches the table, its model and the tabbed pane from the BulkDownloader,
 * so those must already exist. When the model is left empty, it turns off the save, start-download
 * and delete actions.
 */
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;

class DeleteRowAction extends AbstractAction {
    
    private BulkDownloader bulkDownloader;
    private MyTableModel qModel;
    private JTable qTable;
    private JTabbedPane tabbedPane;

    public DeleteRowAction(BulkDownloader bulkDownloader) {
        super(BulkDownloader.DELETE_ROW);
	this.bulkDownloader = bulkDownloader;
	qTable = (JTable)bulkDownloader.getComponent(BulkDownloader.QTABLE);
        qModel = bulkDownloader.getQModel();
	tabbedPane = (JTabbedPane)bulkDownloader.getComponent(BulkDownloader.TABBEDPANE);
    }
    
    public void actionPerformed(ActionEvent event) {
	int[] selectedRows = qTable.getSelectedRows();
	// An empty selection shows an error and returns before any confirmation or removal.
	if( selectedRows.length < 1 ) {
	    String errMsg = "No row has been selected for deleting.";
	    JOptionPane.showMessageDialog( BulkDownloader.getFrame(),
		errMsg, "Selection Error",
		JOptionPane.ERROR_MESSAGE );
	    return;
	}
	StringBuffer msg = new StringBuffer();
	String title = null;
	if (selectedRows.length == 1) {
	    msg.append("Delete the following row:\n");
	    title = "Delete Row";
	} else {
	    msg.append("Delete the following rows:\n");
	    title = "Delete Rows";
	}
	for (int i = 0; i < selectedRows.length; i++) {
	    int selectedRow = selectedRows[i];
	    // Brings the first tab to the front, repeated once per selected row.
	    tabbedPane.setSelectedIndex(0);
	    msg.append(qModel.getValueAt(selectedRow, 0) + ". ");
	    msg.append(qModel.getValueAt(selectedRow, 2)+"\n");
	}
	// Cancel or closing the dialog leaves every row in place.
	if( JOptionPane.showConfirmDialog( BulkDownloader.getFrame(), msg,
	    title, JOptionPane.OK_CANCEL_OPTION ) != JOptionPane.OK_OPTION) {
	    return;
	}

	// Removing selected rows, starting from bottom:
	for (int i = selectedRows.length - 1; i >= 0; i--)
	    qModel.removeRow(selectedRows[i]);
		
	// Disabling "save", "run" & "delete" options if deleted last row:
	if (qModel.getRowCount() == 0) {
	    bulkDownloader.enableActions(disableItems, false);
	    }
    }
    /**
     * Action names switched off once no rows remain.
     */
    private static final String[] disableItems = { BulkDownloader.SAVE, BulkDownloader.START_DOWNLOAD, BulkDownloader.DELETE_ROW };
}
