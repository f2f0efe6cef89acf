/*
 * Implements a Swing action identified by a command string, shared by menu items or buttons that
 * invoke the same command. When fired, it either forwards the event to a delegate listener or
 * dispatches on the command name against the BulkDownloader it was built with. The dispatch
 * changes that object's run state, resets or adds query rows, and enables or disables related
 * actions by name through enableActions.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;

class ActionManager extends AbstractAction {

    private BulkDownloader bulkDownloader;
    private String    cmdname;
    private ActionListener delegate;
    /**
     * Name groups passed to enableActions, so each set of actions is toggled together.
     */
    private static final String[] resumeItem = {"Resume Download"};
    private static final String[] pauseItem = {"Pause Download"};
    /**
     * Stopping disables stop, resume and pause at once.
     */
    private static final String[] stop_downloadItems = {"Stop Download",
		    					"Resume Download",
							"Pause Download"};
    private static final String[] newItems = { "Save File", "Start Download"};
    private static final String[] addRowItems = { "New", "Save File", "Start Download", "Delete Row"};


    /**
     * The command name also becomes the action's display name through super, and no delegate is
     * set until setDelegate is called.
     */
    public ActionManager(String cmdname, BulkDownloader bulkDownloader) {
	super(cmdname);
	this.cmdname = cmdname;
	this.bulkDownloader = bulkDownloader;
	delegate = null;
    }

    public void actionPerformed(ActionEvent ev) {
	if (delegate != null) {
	    // Rebuilds the event with cmdname as its command string, so the delegate can tell which
	    // action fired whatever the source's own command is. The return skips all built-in
	    // handling.
	    delegate.actionPerformed(new ActionEvent(ev.getSource(), ev.getID(),
						    this.cmdname, ev.getModifiers()));
	    return;
	}

	// Matching is exact and case-sensitive, and any name not listed falls through to the console
	// print at the end.
	if ((this.cmdname).equals("New")) {
	    ((JTabbedPane)bulkDownloader.getComponent("tabbedPane")).setSelectedIndex(0);
	    bulkDownloader.clearTabs();
	    bulkDownloader.enableActions(newItems, false);
	}
	else if ((this.cmdname).equals("Add Row")) {
	    ((JTabbedPane)bulkDownloader.getComponent("tabbedPane")).setSelectedIndex(0);

	    // Appends a query row whose three fields are all null.
	    bulkDownloader.getQModel().addQueryRow(null, null, null);
	    bulkDownloader.enableActions(addRowItems, true);
	    
	}
	else if ((this.cmdname).equals("Stop Download")) {
	    bulkDownloader.setRunState(BulkDownloader.STOP);
	    bulkDownloader.enableActions(stop_downloadItems, false);
	}
	else if ((this.cmdname).equals("Pause Download")) {
	    bulkDownloader.setRunState(BulkDownloader.PAUSE);
	    // Pause and resume swap enablement, so only one of them is available at a time.
	    bulkDownloader.enableActions(resumeItem, true);
	    bulkDownloader.enableActions(pauseItem, false);
	}
	else if ((this.cmdname).equals("Resume Download")) {
	    bulkDownloader.setRunState(BulkDownloader.RUN);
	    bulkDownloader.enableActions(resumeItem, false);
	    bulkDownloader.enableActions(pauseItem, true);
	}
	else if ((this.cmdname).equals("Skip Download")) {
	    // Skipping leaves both pause and resume disabled.
	    bulkDownloader.setRunState(BulkDownloader.SKIP);
	    bulkDownloader.enableActions(resumeItem, false);
	    bulkDownloader.enableActions(pauseItem, false);
	}
	else if ((this.cmdname).equals("About")) {
	    JOptionPane.showMessageDialog(BulkDownloader.getFrame(),
					  "Bulk Downloader v1.3\n\n" +
						copyright,
					  "About the BulkDownloader",
					  JOptionPane.INFORMATION_MESSAGE);
	}
	else if ((this.cmdname).equals("Exit")) {
	    // The frame is hidden and disposed before the JVM exits with status 0.
	    BulkDownloader.frame.setVisible(false);
	    BulkDownloader.frame.dispose();
	    System.exit(0);
	}
	else {
	    System.out.println("Action: " + this.cmdname);
	}
    }

    /**
     * Once a non-null listener is set, it replaces every built-in command branch.
     */
    public void setDelegate(ActionListener l) {
	delegate = l;
    }

    /**
     * Legal notice appended after the heading line of the About dialog.
     */
    static final String copyright =
"Copyright \u00a9 2003 Northwind Labs.\n" +
"ALL RIGHTS RESERVED. U.S. Government Sponsorship acknowledged.\n\n" +
"THIS SOFTWARE AND ANY RELATED MATERIALS WERE CREATED BY\n" +
"NORTHWIND LABS (NORTHWIND) UNDER A U.S. GOVERNMENT CONTRACT WITH THE\n" +
"ACME FEDERAL AGENCY (ACME). THE SOFTWARE IS\n" +
"TECHNOLOGY AND SOFTWARE PUBLICLY AVAILABLE UNDER U.S. EXPORT LAWS AND IS\n" +
"PROVIDED \u201cAS-IS\u201d TO THE RECIPIENT WITHOUT WARRANTY OF ANY KIND, INCLUDING\n" +
"ANY WARRANTIES OF PERFORMANCE OR MERCHANTABILITY OR FITNESS FOR A\n" +
"PARTICULAR USE OR PURPOSE (AS SET FORTH IN UNITED STATES UCC\u00A72312-\u00A72313) OR\n" +
"FOR ANY PURPOSE WHATSOEVER, FOR THE SOFTWARE AND RELATED MATERIALS, HOWEVER\n" +
"USED.\n" +
"IN NO EVENT SHALL NORTHWIND, ITS FALCON DIVISION, OR ACME BE LIABLE\n" + 
"FOR ANY DAMAGES AND/OR COSTS, INCLUDING, BUT NOT LIMITED TO, INCIDENTAL OR\n" +
"CONSEQUENTIAL DAMAGES OF ANY KIND, INCLUDING ECONOMIC DAMAGE OR INJURY TO\n" +
"PROPERTY AND LOST PROFITS, REGARDLESS OF WHETHER NORTHWIND, FALCON DIVISION, OR ACME BE\n" + 
"ADVISED, HAVE REASON TO KNOW, OR, IN FACT, SHALL KNOW OF THE POSSIBILITY.\n" +
"RECIPIENT BEARS ALL RISK RELATING TO QUALITY AND PERFORMANCE OF THE\n" +
"SOFTWARE AND ANY RELATED MATERIALS, AND AGREES TO INDEMNIFY NORTHWIND AND\n" +
"ACME FOR ALL THIRD-PARTY CLAIMS RESULTING FROM THE ACTIONS OF RECIPIENT IN\n" +
"THE USE OF THE SOFTWARE.\n";
}
