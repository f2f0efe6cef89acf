/*
 * Turns menu and button events into work on a BulkDownloader, choosing what to do by the action's
 * name string. Each instance holds one name and, unless a delegate listener is set, acts on it in
 * actionPerformed: it selects the first tab, changes the downloader's run state, shows a dialog or
 * exits. After most steps it enables or disables other actions by name through enableActions,
 * using the static name arrays at the end, so the usable menu items follow the run state.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;

/**
 * ActionManager is standard Swing idiom for abstracting user
 * interface events.  Events from menus or buttons can be routed here for
 * processing at one easy place.  Additionly, enabling/disabling of menu
 * items can be coordinated with the underlying action.
 */
class ActionManager extends AbstractAction {
    private BulkDownloader bulkDownloader;
    private String name;
    /**
     * Null from construction; once set, it takes over all handling for this action.
     */
    private ActionListener delegate;

    public ActionManager(String name, BulkDownloader bulkDownloader) {
        super(name);
        this.name = name;
        this.bulkDownloader = bulkDownloader;
        this.delegate = null;
    }

    public void actionPerformed(ActionEvent e) {
        if (delegate != null) {
            // The forwarded event carries the action name as its command, so the delegate can tell
            // which action fired whatever command the source set.
            delegate.actionPerformed(new ActionEvent(
                e.getSource(), e.getID(), name, e.getModifiers()));
            // Returning here skips all the name-based handling below.
            return;
        }

        // Process action
        if (name.equals("New")) {
            JTabbedPane tabbedPane = (JTabbedPane) bulkDownloader.getComponent("tabbedPane");
            tabbedPane.setSelectedIndex(0);
            bulkDownloader.clearTabs();
            // disable certain actions...
            bulkDownloader.enableActions(newItems, false);
        }
       else if (name.equals("Add Row")) {
            JTabbedPane tabbedPane = (JTabbedPane) bulkDownloader.getComponent("tabbedPane");
            tabbedPane.setSelectedIndex(0);
            // Appends a row with all three values null, after which New, Save File, Start Download
            // and Delete Row are enabled.
            bulkDownloader.getQModel().addQueryRow(null,null,null);
            bulkDownloader.enableActions(addRowItems, true);
        }
        else if (name.equals("Stop Download")) {
            bulkDownloader.setRunState(BulkDownloader.STOP);

            // disable certain actions...
            bulkDownloader.enableActions(stop_downloadItems,false);
        }
        else if (name.equals("Pause Download")) {
            bulkDownloader.setRunState(BulkDownloader.PAUSE);
            // Pause and Resume swap here and in the next branch, so only one of the two is enabled
            // at a time.
            bulkDownloader.enableActions(resumeItem, true);
            bulkDownloader.enableActions(pauseItem, false);
        }
        else if (name.equals("Resume Download")) {
            bulkDownloader.setRunState(BulkDownloader.RUN);
            bulkDownloader.enableActions(resumeItem, false);
            bulkDownloader.enableActions(pauseItem, true);
        }
        else if (name.equals("Skip Download")) {
            // Skip leaves both Pause and Resume disabled.
            bulkDownloader.setRunState(BulkDownloader.SKIP);
            bulkDownloader.enableActions(resumeItem,false);
            bulkDownloader.enableActions(pauseItem,false);
        }
        else if (name.equals("About")) {
            JOptionPane.showMessageDialog(BulkDownloader.getFrame(),
                "Bulk Downloader v1.3\n" +
                "Copyright " + '\u00A9' + " 2003 Example Institute.\n" +
                "ALL RIGHTS RESERVED. U.S. Government Sponsorship acknowledged.",
                "About the BulkDownloader", JOptionPane.INFORMATION_MESSAGE);
        }
        else if (name.equals("Exit")) {
            // The frame is hidden and disposed before the JVM ends with status 0.
            BulkDownloader.frame.setVisible(false);
            BulkDownloader.frame.dispose();
            System.exit(0);
        }
       else
        {
            // A name with no branch is only printed to standard output.
            System.out.println("Action: " + name);
        }
    }

    /**
     * Passing null restores the name-based handling.
     */
    public void setDelegate(ActionListener delegate) {
        this.delegate = delegate;
    }

    private static final String resumeItem[] = { "Resume Download" };
    private static final String pauseItem[] = { "Pause Download" };
    /**
     * Stop disables itself together with Resume and Pause.
     */
    private static final String stop_downloadItems[] = { "Stop Download", "Resume Download", "Pause Download" };
    private static final String newItems[] = { "Save File", "Start Download" };
    private static final String addRowItems[] = { "New", "Save File", "Start Download", "Delete Row"};
}
