/*
 * Starts a download run after checks: actionPerformed refuses when the query table has missing
 * fields or every row is already marked downloaded, then asks on the Download tab whether to keep
 * the current download directory, optionally runs the directory action, and launches a
 * FileDownloader on a new thread so the event thread stays free for stop, pause and skip.
 */
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;

// Start Download: prompt to set download directory
class StartDownloadAction extends AbstractAction
{
    private BulkDownloader bulkDownloader;
    private JTabbedPane tabbedPane;
    private JFileChooser fileChooser;
    private DownloadDirAction downloadDirAction;

    public StartDownloadAction(BulkDownloader bulkDownloader) {
	super("Start Download");
	this.bulkDownloader = bulkDownloader;
	this.tabbedPane = (JTabbedPane) bulkDownloader.getComponent("tabbedPane");
	this.fileChooser = new JFileChooser();
	this.downloadDirAction = new DownloadDirAction(bulkDownloader);
    }

    public void actionPerformed(ActionEvent e) {
	// validate Query Table values
	if (!this.bulkDownloader.validQTable()) {
	    JOptionPane.showMessageDialog(bulkDownloader.getFrame(),
		"Some fields in Query List are missing.",
		"Field Error", JOptionPane.ERROR_MESSAGE);
	    return;
	}

	// count not downloaded queries
	MyTableModel qModel = this.bulkDownloader.getQModel();
	int nrows = qModel.getRowCount();
	int toDownload = 0;
	for (int row = 0; row < nrows; row++) {
	    // can start a download for this row?
	    if (!(Boolean) qModel.getValueAt(row, 4)) {
		toDownload++;
	    }
	}
	if (toDownload == 0) {
	    JOptionPane.showMessageDialog(bulkDownloader.getFrame(),
		 "All queries have been downloaded. Uncheck queries\n"
		 + "in the Query List to redownload!",
		 "Download Complete",
		 JOptionPane.INFORMATION_MESSAGE);
	    return;
	}

	// go to download tab, ask for download dir
	this.tabbedPane.setSelectedIndex(1);   // Download tab
	JLabel downloadDirLabel = (JLabel) this.bulkDownloader.getComponent("dlDir");
	String message = "Use this download directory?\n"
			 + downloadDirLabel.getText() + "\n";
	Object[] options = {"Yes", "Change", "Cancel"};
	// With custom options the dialog returns the chosen index, so Yes is 0 (YES_OPTION), Change is
	// 1 (NO_OPTION) and Cancel is 2; closing the window gives CLOSED_OPTION, which also cancels.
	int result = JOptionPane.showOptionDialog(bulkDownloader.getFrame(),
	      message, "Download Directory", JOptionPane.OK_CANCEL_OPTION,
	      JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
	if (result == JOptionPane.NO_OPTION) {        // Change
	    // The directory action gets a null event, and the download then starts whatever the user
	    // chose there.
	    this.downloadDirAction.actionPerformed(null);
	} else if (result != JOptionPane.YES_OPTION) {   // Cancel
	    return;
	}

	// start download
	FileDownloader downloader = new FileDownloader(this.bulkDownloader);
	new Thread(downloader).start();
    }
}
