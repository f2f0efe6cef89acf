import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Builds the Bulk Downloader as its main method does and drives it as a user
 * would, for the tests of both parts.
 */
class Program {

    /** Port of the product server that the tests start, one for the whole run. */
    static final int PORT = freePort();

    static {
        // Set once, when Program is first used. Every server a test starts on PORT is then the one
        // the program's queries reach.
        System.setProperty("prodHostName", "http://127.0.0.1:" + PORT + "/prod?");
    }

    /**
     * @return the program with its content and menu bar, as main joins them
     */
    static BulkDownloader start() {
        BulkDownloader program = new BulkDownloader();
        // Both are called, as the tests look up components and actions from each.
        program.getContent();
        program.getMenuBar();
        return program;
    }

    /**
     * Performs one of the program's actions, as its menu item does
     */
    static void act(BulkDownloader program, String action) {
        // Called on the test thread. A modal dialog the action shows blocks here until a running
        // Dialogs answers it.
        program.getAction(action).actionPerformed(
                new ActionEvent(program, ActionEvent.ACTION_PERFORMED, action));
    }

    /**
     * @return a query list file of the version line and the given lines
     */
    static File queryFile(File folder, String... lines) throws IOException {
        List<String> all = new ArrayList<String>();
        // The version line must come first. QueryListTest shows that a missing or other version is
        // refused.
        all.add("BulkDownloader Query List v1.2");
        all.addAll(Arrays.asList(lines));
        File file = File.createTempFile("queries", ".txt", folder);
        Files.write(file.toPath(), all);
        return file;
    }

    /**
     * @return a query line of the file format
     */
    static String query(String server, String productFile, String returnType) {
        // query(GEO, "a.tab", "RAW") gives
        // object=urn:eda:rmi:PDS.Geo.Product&keywordQuery=OFSN+%3D+a.tab+AND+RT+%3D+RAW, where %3D
        // is an encoded '='.
        return "object=" + server + "&keywordQuery=OFSN+%3D+" + productFile +
                "+AND+RT+%3D+" + returnType;
    }

    static String label(BulkDownloader program, String name) {
        return ((JLabel) program.getComponent(name)).getText();
    }

    static List<Object> column(TableModel model, int column) {
        List<Object> values = new ArrayList<Object>();
        for (int row = 0; row < model.getRowCount(); row++) {
            values.add(model.getValueAt(row, column));
        }
        return values;
    }

    /**
     * Clicks the heading of a table's column
     */
    static void clickHeading(JTable table, int column) {
        JTableHeader header = table.getTableHeader();
        Rectangle heading = header.getHeaderRect(column);
        // A single click (count 1), 2 pixels inside the heading's left and top edges.
        header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_CLICKED,
                System.currentTimeMillis(), 0, heading.x + 2, 2, 1, false));
    }

    /**
     * @return the first component of a type within another, with the given
     *         text if any
     */
    static <T> T find(Component component, Class<T> type, String text) {
        // With a text, a match of the type must be a JLabel or an AbstractButton, or the cast
        // throws. The search is depth first, in component order.
        if (type.isInstance(component) && (text == null || text.equals(
                component instanceof JLabel ? ((JLabel) component).getText()
                : ((AbstractButton) component).getText()))) {
            return type.cast(component);
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                T found = find(child, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Waits up to 20 seconds for a condition
     */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /**
     * The port is free when looked up but is closed again, so something else could take it before
     * a server binds it.
     */
    private static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
