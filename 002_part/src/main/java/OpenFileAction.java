/*
 * Loads a saved query list into the query table: the action shows a file chooser, and readFile
 * checks the version line, parses each later line into server, product file and return type,
 * validates them and appends accepted rows to the shared query model. A bad query line is reported
 * in a dialog and skipped, while a bad version line ends reading. Download actions are turned on
 * only when the table has rows afterwards.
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

// Open Query List File
class OpenFileAction extends AbstractAction
{
    private BulkDownloader bulkDownloader;
    private JTabbedPane tabbedPane;
    private JFileChooser fileChooser;
    private MyTableModel qModel;

    public OpenFileAction(BulkDownloader bulkDownloader) {
	super("Open File");
	this.bulkDownloader = bulkDownloader;
	this.tabbedPane = (JTabbedPane) bulkDownloader.getComponent("tabbedPane");
	this.qModel = bulkDownloader.getQModel();
	this.fileChooser = new JFileChooser();
    }

    public void actionPerformed(ActionEvent e) {
	// Switches to the query tab first so the rows loaded from the chosen file are visible.
	this.tabbedPane.setSelectedIndex(0);   // TableQuery tab
	int rval = this.fileChooser.showOpenDialog(this.tabbedPane);
	if (rval != JFileChooser.APPROVE_OPTION) { return; }
	readFile(this.fileChooser.getSelectedFile());
    }

    public void readFile(File file) {
	// data lines in Query File:
	//  object=<prodServer>&keywordQuery=OFSN+%3D+<prodFile>+AND+RT+%3D+<returnType>
	// first line is the version line, must end with "v1.2"
	String line = null;
	String errorMessage = null;
	Object[] fields = null;
        BufferedReader reader = null;
	int lineNum = 0;
	// The table is cleared before the file opens, so an unreadable file or a bad version line
	// leaves it empty, and a read error midway keeps only the rows added so far.
	this.bulkDownloader.clearTabs();    // clears query table
	try {
	    reader = new BufferedReader(new FileReader(file));
	    while ((line = reader.readLine()) != null) {
		// Either version failure shows a dialog and stops reading before any query row is added; a
		// valid version line is skipped rather than parsed as a query.
		if (++lineNum == 1) {
		    if (!line.trim().startsWith(this.version)) {
			errorMessage = "File: " + file + "\n"
			  + "Version missing in first line." + "\n"
			  + "Should be: " + this.version + "v1.2";
			JOptionPane.showMessageDialog(bulkDownloader.getFrame(),
			      errorMessage, "Version Missing Error",
			      JOptionPane.ERROR_MESSAGE);
			break;
		    } else if (!line.trim().endsWith("v1.2")) {
			errorMessage = "File: " + file + "\n"
			  + "Version line: " + line + "\n"
			  + "Should be: " + this.version + "v1.2";
			JOptionPane.showMessageDialog(bulkDownloader.getFrame(),
			      errorMessage, "Version Error",
			      JOptionPane.ERROR_MESSAGE);
			break;
		    }
		    continue;
		}

		// parse query line
		errorMessage = null;
		fields = null;
		String server = null;
		String productFile = null;
		String returnType = null;

		// MessageFormat returns null when the fixed text does not match; otherwise the three
		// placeholders come back as strings, e.g. object=S&keywordQuery=OFSN+%3D+P+AND+RT+%3D+T
		// gives S, P and T.
		fields = mf3FileArgs.parse(line, new ParsePosition(0));
		if (fields == null) {
		    errorMessage = "Format error in line: " + lineNum + "\n"
			+ line + "\n"
			+ "Format is:"
			+ " object=<prodServer>&keywordQuery=OFSN+%3D+"
			+ "<prodFile>+AND+RT+%3D+<returnType>";
		    JOptionPane.showMessageDialog(bulkDownloader.getFrame(),
			errorMessage, "Format Error", JOptionPane.ERROR_MESSAGE);
		    continue;
		}
		server = (String) fields[0];
		productFile = (String) fields[1];
		returnType = (String) fields[2];

		// Both checks always run, so one line can raise two dialogs; any error then skips the line
		// at the errorMessage test below.
		if (bulkDownloader.validateProductServer(server) < 0) {
		    errorMessage = "Error in line: " + lineNum + "\n"
			+ line + "\n"
			+ "Invalid Product Server";
		    JOptionPane.showMessageDialog(bulkDownloader.getFrame(),
			errorMessage, "Server Error", JOptionPane.ERROR_MESSAGE);
		}
		if (bulkDownloader.validateReturnType(returnType) < 0) {
		    errorMessage = "Error in line: " + lineNum + "\n"
			+ line + "\n"
			+ "Invalid Return Type";
		    JOptionPane.showMessageDialog(bulkDownloader.getFrame(),
			errorMessage, "Return Type Error", JOptionPane.ERROR_MESSAGE);
		}
		if (errorMessage != null) {
		    continue;
		}
		
		// add query line to bulkDownloader qModel table
		this.qModel.addQueryRow(server, productFile, returnType);
	    }
	} catch (IOException e) {
	    String message = "Error reading file: " + file + "\n"
		 + "Error: " + e;
	    JOptionPane.showMessageDialog(bulkDownloader.getFrame(), message,
	     "Read Error", JOptionPane.ERROR_MESSAGE);
	} finally {
	    if(reader!=null) {
		try {reader.close();}
		catch(Exception e) {}
	    }
	}
	// Based on the table's row count, so this only turns the actions on and never turns them off.
	if (qModel.getRowCount() > 0) {
	    bulkDownloader.enableActions(enableItems, true);
	}
    }

    private static final MessageFormat mf3FileArgs = new MessageFormat(
       "object={0}&keywordQuery=OFSN+%3D+{1}+AND+RT+%3D+{2}");

    private static final String[] enableItems = {
	"New",
	"Save File",
	"Start Download",
	"Delete Row"
    };

    /**
     * Prefix the version line must start with; the version number is checked separately as the
     * "v1.2" suffix.
     */
    private String version = "BulkDownloader Query List ";
}
