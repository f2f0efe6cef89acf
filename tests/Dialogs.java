import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Answers the dialogs that the program shows, in turn, as a user would: a
 * String presses the button of that text, a File is chosen in a file chooser.
 * A dialog beyond the answers is closed. The messages shown are kept.
 */
class Dialogs {

    private final List<String> messages = Collections.synchronizedList(new ArrayList<String>());
    private final LinkedList<Object> answers;
    /**
     * A daemon thread, so a watcher that done() never stops does not keep the JVM running. It also
     * stops by itself after 60 seconds.
     */
    private final Thread thread = new Thread(this::watch);
    private volatile boolean done;

    /**
     * Starts answering
     *
     * @param answers button texts and files, in the order of the dialogs
     */
    Dialogs(Object... answers) {
        this.answers = new LinkedList<Object>(Arrays.asList(answers));
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Stops answering
     *
     * @return the messages of the option panes shown so far
     */
    List<String> done() throws InterruptedException {
        // done is volatile so the watch loop sees it. The join lets the last answer finish before
        // messages is returned.
        done = true;
        thread.join();
        return messages;
    }

    private void watch() {
        long end = System.currentTimeMillis() + 60000;
        while (!done && System.currentTimeMillis() < end) {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()) {
                    answer((JDialog) window);
                }
            }
            sleep(50);
        }
    }

    private void answer(final JDialog dialog) {
        // When no answer is left this gives null, and the dialog is then hidden below.
        final Object answer = answers.isEmpty() ? null : answers.removeFirst();
        sleep(100);
        // Components are searched and clicked on the event dispatch thread, and invokeAndWait
        // blocks until that is done.
        run(() -> {
            JOptionPane pane = Program.find(dialog, JOptionPane.class, null);
            JFileChooser chooser = Program.find(dialog, JFileChooser.class, null);
            AbstractButton button = answer instanceof String ?
                    Program.find(dialog, AbstractButton.class, (String) answer) : null;
            if (pane != null) {
                // Kept whatever the answer, so even a pane that is only hidden counts in done()'s
                // list.
                messages.add(String.valueOf(pane.getMessage()));
            }
            if (chooser != null && answer instanceof File) {
                chooser.setSelectedFile((File) answer);
                chooser.approveSelection();
            } else if (pane != null && button != null) {
                button.doClick();
            } else {
                // Reached for a wrong answer type, an unknown button text or no answer left.
                dialog.setVisible(false);
            }
        });
        // Waits for the dialog to close, so the next loop does not take it for a new one and give
        // it the next answer.
        while (dialog.isShowing()) {
            sleep(20);
        }
    }

    private static void run(Runnable runnable) {
        try {
            SwingUtilities.invokeAndWait(runnable);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignore) {
        }
    }
}
