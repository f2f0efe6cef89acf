/*
 * Checks the program's start-up paths: the real main window built by BulkDownloader.main, the
 * About dialog, the Exit menu item run in a separate JVM, and the loading of the server and return
 * type lists from properties files on the class path. The window test reads the static
 * BulkDownloader.frame and clears it in a finally block, so later tests do not find a leftover
 * window. The exit test launches this class's own main in a child java process and judges Exit by
 * that process's exit value.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The main window, About, Exit and the lists of servers and return types.
 */
class StartTest {

    @TempDir
    File folder;

    @Test
    void mainOpensTheWindow() throws Exception {
        // main builds and shows the window, so the test reaches it through the static frame field.
        BulkDownloader.main(new String[0]);
        try {
            assertEquals("Bulk Downloader", BulkDownloader.frame.getTitle());
            assertTrue(BulkDownloader.frame.isShowing());
            JMenuBar menuBar = BulkDownloader.frame.getJMenuBar();
            List<String> menus = new ArrayList<String>();
            // Each top-level element of the menu bar is a JMenuItem, so the menu titles can be
            // read in order.
            for (MenuElement menu : menuBar.getSubElements()) {
                menus.add(((JMenuItem) menu).getText());
            }
            assertEquals(List.of("File", "Edit", "Actions", "Options", "About"), menus);
            JTabbedPane tabs = Program.find(BulkDownloader.frame, JTabbedPane.class, null);
            assertEquals(3, tabs.getTabCount());
            assertEquals(List.of("Query List", "Download Status", "Run Log"),
                    List.of(tabs.getTitleAt(0), tabs.getTitleAt(1), tabs.getTitleAt(2)));
            assertTrue(Program.find(tabs, JLabel.class, "STOP") != null);
            // A new JFileChooser's current directory is the platform default, and the window must
            // show that path in a label.
            String downloadDir = new JFileChooser().getCurrentDirectory().getAbsolutePath();
            assertTrue(Program.find(tabs, JLabel.class, downloadDir) != null);
        } finally {
            // Disposing and nulling the frame in finally stops a failed assertion from leaving a
            // live window for other tests.
            BulkDownloader.frame.dispose();
            BulkDownloader.frame = null;
        }
    }

    @Test
    void aboutShowsTheNotice() throws Exception {
        Dialogs dialogs = new Dialogs("OK");
        Program.act(Program.start(), BulkDownloader.ABOUT);
        List<String> messages = dialogs.done();
        assertEquals(1, messages.size());
        assertTrue(messages.get(0).startsWith("Bulk Downloader v1.3\n"), messages.get(0));
        assertTrue(messages.get(0).contains("Copyright"), messages.get(0));
    }

    /** Starts the program and chooses File > Exit: run by exitEndsTheProgram. */
    public static void main(String[] args) throws Exception {
        BulkDownloader.main(args);
        // The click runs on the event dispatch thread through invokeAndWait; the File menu's first
        // sub-element is its popup, whose elements are the menu items.
        SwingUtilities.invokeAndWait(() -> {
            JMenuItem file = BulkDownloader.frame.getJMenuBar().getMenu(0);
            for (MenuElement item : file.getSubElements()[0].getSubElements()) {
                if (((JMenuItem) item).getText().equals(BulkDownloader.EXIT)) {
                    ((JMenuItem) item).doClick();
                }
            }
        });
    }

    @Test
    void exitEndsTheProgram() throws Exception {
        // Runs StartTest.main in a new JVM from the same java home and class path, discarding its
        // output.
        Process process = new ProcessBuilder(
                System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "StartTest")
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // The test waits up to 60 seconds, destroyForcibly stops any process still running, and an
        // exit value of 0 shows the Exit item ended the program normally.
        boolean ended = process.waitFor(60, TimeUnit.SECONDS);
        process.destroyForcibly();
        assertTrue(ended, "the program is still running");
        assertEquals(0, process.exitValue());
    }

    @Test
    void propertiesFilesReplaceTheBuiltInLists() throws Exception {
        // System.err is captured only while the program starts and is restored in finally, so the
        // fallback message printed for a missing ReturnType.properties can be checked.
        PrintStream err = System.err;
        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        System.setErr(new PrintStream(errors, true));
        BulkDownloader program;
        try {
            program = Program.start();
        } finally {
            System.setErr(err);
        }
        assertTrue(errors.toString().contains(
                "Error reading properties ReturnType.properties, using defaults."), errors.toString());
        // validateReturnType gives a position in the return type list, so 5 is the position of RAW
        // among the built-in defaults.
        assertEquals(5, program.validateReturnType("RAW"));

        // One server and two return types are written to the temporary folder, with RAW second.
        Files.write(new File(folder, "ProductServer.properties").toPath(),
                List.of("urn:eda:rmi:PDS.Test.Product"));
        Files.write(new File(folder, "ReturnType.properties").toPath(), List.of("PDS_TEST", "RAW"));
        // The folder comes first in the new class path, so its properties files are found before
        // any others.
        List<URL> path = new ArrayList<URL>();
        path.add(folder.toURI().toURL());
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            path.add(new File(entry).toURI().toURL());
        }
        // With the platform loader as parent, BulkDownloader is loaded again from this path
        // instead of being shared with the application loader, so this copy reads the new files.
        try (URLClassLoader loader = new URLClassLoader(path.toArray(new URL[0]),
                ClassLoader.getPlatformClassLoader())) {
            // The copy is used only through reflection because its class comes from another loader
            // and cannot be cast to the test's BulkDownloader.
            Class<?> type = loader.loadClass("BulkDownloader");
            Object configured = type.getConstructor().newInstance();
            type.getMethod("getContent").invoke(configured);
            // The written server is at index 0 while the built-in GEO server now gives -1, and RAW
            // sits at index 1, so the files replace the defaults instead of adding to them.
            assertEquals(0, type.getMethod("validateProductServer", String.class)
                    .invoke(configured, "urn:eda:rmi:PDS.Test.Product"));
            assertEquals(-1, type.getMethod("validateProductServer", String.class)
                    .invoke(configured, "urn:eda:rmi:PDS.Geo.Product"));
            assertEquals(1, type.getMethod("validateReturnType", String.class)
                    .invoke(configured, "RAW"));
        }
    }
}
