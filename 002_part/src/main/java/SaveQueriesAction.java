/*
 * Saves the query table to a text file the user picks. It first checks that the table is complete
 * and that the user approved the save dialog. It then writes a version header line, followed by
 * one URL-encoded query line per table row.
 */
import java.awt.event.ActionEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;

class SaveQueriesAction extends AbstractAction {
    private BulkDownloader bulkDownloader;
    private JTabbedPane tabbedPane;
    private JFileChooser fileChooser;
    private MyTableModel qModel;

    public SaveQueriesAction(BulkDownloader bulkDownloader) {
	super("Save File");
	this.bulkDownloader = bulkDownloader;
	this.tabbedPane = (JTabbedPane) bulkDownloader.getComponent("tabbedPane");
	this.qModel = bulkDownloader.getQModel();
	this.fileChooser = new JFileChooser();
	version += "v1.2";
    }

    public void actionPerformed(ActionEvent e) {
	// Incomplete rows stop the save before any dialog opens or any file is touched.
	if (!bulkDownloader.validQTable()) {
	    JOptionPane.showMessageDialog(bulkDownloader.getFrame(),
		"Some fields in Query List are missing.",
		"Field Error", JOptionPane.ERROR_MESSAGE);
	    return;
	}
	int rval = this.fileChooser.showSaveDialog(this.tabbedPane);
	// Cancelling the dialog, or an error in it, leaves everything unchanged.
	if (rval != JFileChooser.APPROVE_OPTION) { return; }
	File file = this.fileChooser.getSelectedFile();

	BufferedWriter writer = null;
	try {
	    writer  = new BufferedWriter(new FileWriter(file));

	    // write version header
	    String line = version;
	    writer.write(line + "\n");
		
	    // Each line is built from columns 1 to 3; column 0 is not saved. Row values A, B, C give
	    // object=A&keywordQuery=OFSN+%3D+B+AND+RT+%3D+C, where %3D encodes an equals sign and + a
	    // space.
	    for (int row = 0; row < qModel.getRowCount(); row++) {
		line = new StringBuffer()
			.append("object=")
			.append(qModel.getValueAt(row,1))
			.append("&keywordQuery=OFSN+%3D+")
			.append(qModel.getValueAt(row,2))
			.append("+AND+RT+%3D+")
			.append(qModel.getValueAt(row,3)).toString();
		writer.write(line + "\n");
	    }
	} catch (IOException ex) {
	    String message = "Error writing file: " + file + "\n"
		 + "Error " + ex;
	    JOptionPane.showMessageDialog(bulkDownloader.getFrame(),
	     message, "Write Error", JOptionPane.ERROR_MESSAGE);
	} finally {
	    // The writer is null only if opening the file failed; errors from closing are ignored.
	    if(writer!=null) {
		try {writer.close();}
		catch(Exception ex) {}
	    }
	}
    }
    private static String version = "BulkDownloader Query List ";
}
