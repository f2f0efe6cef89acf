/*
 * Exercises download runs against loopback HTTP servers on the shared Program.PORT, which the
 * prodHostName property points to. Each test checks the Run Log model, the downloaded flag in
 * column 4 of the query model and the run state. Every test builds its program through program(),
 * which also sets the download directory to the temporary folder. Some tests go through the
 * START_DOWNLOAD action with Dialogs answering the confirmation. Others call FileDownloader.run
 * directly, either on the test thread or on a thread of its own, so that user actions can be sent
 * while the server holds a download.
 */
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipFile;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.ThrowingConsumer;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Actions > Start Download, and Stop, Pause, Resume and Skip while it runs.
 */
class DownloadTest {

    static final String GEO = QueryListTest.GEO;

    @TempDir
    File folder;

    /**
     * JUnit makes a new instance for each test, so each test gets a fresh latch; counting it down
     * frees any handler waiting on it, and further countDowns do nothing.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    /** The program with a query list read and the temporary folder to download into. */
    private BulkDownloader program(String... lines) throws IOException {
        BulkDownloader program = Program.start();
        new OpenFileAction(program).readFile(Program.queryFile(folder, lines));
        // Points the download directory at the temporary folder, so files land there and the start
        // confirmation names that folder.
        program.setLabelText(BulkDownloader.DLDIR, folder.getAbsolutePath());
        return program;
    }

    private static HttpServer server(HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(
                InetAddress.getLoopbackAddress(), Program.PORT), 0);
        // A cached thread pool lets one handler block on the latch without holding up other
        // requests, such as the next row's.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/prod", handler);
        server.start();
        return server;
    }

    @Test
    void startDownloadSavesEachProductAndLogsIt() throws Exception {
        File products = new File(folder, "products");
        assertTrue(products.mkdir());
        byte[] raw = "raw product bytes\n".getBytes();
        byte[] label = "PDS label bytes\n".getBytes();
        Files.write(new File(products, "a.tab").toPath(), raw);
        Files.write(new File(products, "b.lbl").toPath(), label);
        BulkDownloader program = program(Program.query(GEO, "a.tab", "RAW"),
                Program.query(GEO, "b.lbl", "PDS_ZIP"), Program.query(GEO, "missing.tab", "RAW"));
        MyTableModel rModel = program.getRModel();
        // ProductServer answers from the products folder: a.tab as it is, b.lbl zipped because its
        // return type begins with PDS_ZIP, and missing.tab with 404.
        HttpServer server = ProductServer.start(products, Program.PORT);
        try {
            Dialogs dialogs = new Dialogs("Yes");
            Program.act(program, BulkDownloader.START_DOWNLOAD);
            assertEquals(List.of("Use this download directory?\n" + folder + "\n"), dialogs.done());
            // The row count alone is not enough, so the test also waits for column 6, the end
            // time, of the third row and for the state to be back at STOP.
            Program.waitFor("the run to end", () -> rModel.getRowCount() == 3 &&
                    rModel.getValueAt(2, 6) != null && program.getRunState() == BulkDownloader.STOP);
        } finally {
            server.stop(0);
        }
        assertEquals(List.of("Complete", "Complete", "Not Found"), Program.column(rModel, 4));
        assertEquals(List.of(true, true, false), Program.column(program.getQModel(), 4));
        // Only the two Complete rows are expected in the total; the Not Found one is left out.
        assertEquals("2", Program.label(program, BulkDownloader.TOTALPRODUCTS));
        assertEquals("STOP", Program.label(program, BulkDownloader.DLRUNSTATUS));
        // Column 3 holds the saved file's path; the raw product is expected in the download folder
        // with a product_ prefix and a .txt extension.
        File text = new File((String) rModel.getValueAt(0, 3));
        assertEquals(folder, text.getParentFile());
        assertTrue(text.getName().startsWith("product_") && text.getName().endsWith(".txt"));
        assertArrayEquals(raw, Files.readAllBytes(text.toPath()));
        File zip = new File((String) rModel.getValueAt(1, 3));
        assertTrue(zip.getName().endsWith(".zip"), zip.getName());
        try (ZipFile zipFile = new ZipFile(zip)) {
            assertEquals(1, zipFile.size());
            assertArrayEquals(label, zipFile.getInputStream(
                    zipFile.entries().nextElement()).readAllBytes());
        }

        // A click on the Run Log's Size heading sorts it, blank sizes first
        JTable rTable = (JTable) program.getComponent(BulkDownloader.RTABLE);
        // Column 8 is the size; TableSorter puts null cells first and reorders rModel's own rows,
        // so the Not Found row, whose size is blank, moves to the top.
        Program.clickHeading(rTable, 8);
        assertEquals(List.of("Not Found", "Complete", "Complete"), Program.column(rModel, 4));

        // Its Server column shows a PDS server's short name, other names whole
        TableCellRenderer renderer = rTable.getCellRenderer(0, 1);
        // Only the GEO name is expected to be shortened, to Geo; the other two names are expected
        // back unchanged.
        List<String> servers = List.of(GEO, "urn:eda:rmi:ABC.Product", "urn:eda:rmi:PDS.Product");
        List<String> shown = new ArrayList<String>();
        for (String name : servers) {
            shown.add(((JLabel) renderer.getTableCellRendererComponent(rTable, name, false, false, 0, 1)).getText());
        }
        assertEquals(List.of("Geo", servers.get(1), servers.get(2)), shown);
    }

    @Test
    void aDownloadCutShortIsAnErrorAndOneOfNoStatedLengthIsReadToItsEnd() throws Exception {
        BulkDownloader program = program(Program.query(GEO, "cut.tab", "RAW"),
                Program.query(GEO, "chunked.tab", "RAW"));
        byte[] body = "product bytes of no stated length\n".getBytes();
        HttpServer server = server(exchange -> {
            // Both rows share this handler, so the query string decides which of the two answers a
            // request gets.
            boolean cut = exchange.getRequestURI().getQuery().contains("cut");
            // 1000 of 4000 bytes, then the connection closes; a length of 0 sends the answer chunked
            exchange.sendResponseHeaders(200, cut ? 4000 : 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(cut ? new byte[1000] : body);
            }
        });
        try {
            // The run is called on the test thread, so the assertions below see the whole finished
            // run.
            new FileDownloader(program).run();
        } finally {
            server.stop(0);
        }
        MyTableModel rModel = program.getRModel();
        assertEquals(List.of("Connection closed before download complete", "Complete"), Program.column(rModel, 4));
        // The cut row stays not downloaded, while the chunked row is read to its end, marked done,
        // and its file matches the full body.
        assertEquals(List.of(false, true), Program.column(program.getQModel(), 4));
        assertArrayEquals(body, Files.readAllBytes(new File((String) rModel.getValueAt(1, 3)).toPath()));
    }

    @Test
    void startDownloadNeedsARowToDownloadAndAsksForTheDirectory() throws Exception {
        BulkDownloader program = program(Program.query(GEO, "a.tab", "RAW"));
        // With the only row already marked downloaded, there is nothing to start, and an
        // informational message answered with OK is expected.
        program.getQModel().setValueAt(Boolean.TRUE, 0, 4);
        Dialogs dialogs = new Dialogs("OK");
        Program.act(program, BulkDownloader.START_DOWNLOAD);
        List<String> messages = dialogs.done();
        assertTrue(messages.get(0).startsWith("All queries have been downloaded."), messages.get(0));

        program.getQModel().setValueAt(Boolean.FALSE, 0, 4);
        // Cancel is given to the directory question: exactly one message is expected, and no run
        // should begin.
        dialogs = new Dialogs("Cancel");
        Program.act(program, BulkDownloader.START_DOWNLOAD);
        assertEquals(1, dialogs.done().size());
        // The pause gives a run that was started by mistake time to add a Run Log row before the
        // check.
        Thread.sleep(500);
        assertEquals(0, program.getRModel().getRowCount());
        assertEquals(BulkDownloader.STOP, program.getRunState());
    }

    /**
     * Downloads two rows from a server that holds the first one after 1000
     * of its 4000 bytes, until released
     *
     * @param whileHeld what the user does while the first row is held
     */
    private BulkDownloader downloadHeld(ThrowingConsumer<BulkDownloader> whileHeld) throws Throwable {
        // The two rows differ in whether their query text contains held, which the handler checks.
        BulkDownloader program = program(Program.query(GEO, "held.tab", "RAW"),
                Program.query(GEO, "next.tab", "RAW"));
        MyTableModel rModel = program.getRModel();
        HttpServer server = server(exchange -> {
            byte[] body = new byte[4000];
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // The first 1000 bytes are flushed so the client receives part of the body, then
                // only the held row waits on the latch, for at most 10 seconds.
                out.write(body, 0, 1000);
                out.flush();
                if (exchange.getRequestURI().getQuery().contains("held")) {
                    release.await(10, TimeUnit.SECONDS);
                }
                out.write(body, 1000, 3000);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        });
        Thread run = new Thread(new FileDownloader(program));
        try {
            run.start();
            // Waits until the first Run Log row has its size column filled, which the test takes
            // as the held download being under way.
            Program.waitFor("the download to be held", () -> rModel.getRowCount() == 1 &&
                    rModel.getValueAt(0, 8) != null);
            whileHeld.accept(program);
            // The server is released after the user's action, then the test waits up to 20 seconds
            // for the run thread to finish.
            release.countDown();
            run.join(20000);
        } finally {
            // The latch is counted down again here so that a failed wait never leaves the handler
            // blocked.
            release.countDown();
            server.stop(0);
        }
        assertEquals(BulkDownloader.STOP, program.getRunState());
        return program;
    }

    @Test
    void stopEndsTheRun() throws Throwable {
        // Stop during the held row is expected to leave one Run Log row, Stopped, and neither
        // query marked, so next.tab is never fetched.
        BulkDownloader program = downloadHeld(held ->
                Program.act(held, BulkDownloader.STOP_DOWNLOAD));
        assertEquals(List.of("Stopped"), Program.column(program.getRModel(), 4));
        assertEquals(List.of(false, false), Program.column(program.getQModel(), 4));
    }

    @Test
    void skipLeavesTheProductForTheNext() throws Throwable {
        // Skip is expected to end the held row as Skipped and go on; the skipped query stays
        // unmarked, so a later run can fetch it.
        BulkDownloader program = downloadHeld(held ->
                Program.act(held, BulkDownloader.SKIP_DOWNLOAD));
        assertEquals(List.of("Skipped", "Complete"), Program.column(program.getRModel(), 4));
        assertEquals(List.of(false, true), Program.column(program.getQModel(), 4));
    }

    @Test
    void pauseHoldsTheRunUntilResume() throws Throwable {
        BulkDownloader program = downloadHeld(held -> {
            Program.act(held, BulkDownloader.PAUSE_DOWNLOAD);
            release.countDown();
            // Past the watchdog, which looks when each 10-second join returns
            Thread.sleep(21000);
            // Even after the release and the long sleep, the state must still read PAUSE and the
            // row Downloading, and Resume must be enabled.
            assertEquals("PAUSE", Program.label(held, BulkDownloader.DLRUNSTATUS));
            assertEquals("Downloading", held.getRModel().getValueAt(0, 4));
            assertTrue(held.getAction(BulkDownloader.RESUME_DOWNLOAD).isEnabled());
            Program.act(held, BulkDownloader.RESUME_DOWNLOAD);
        });
        assertEquals(List.of("Complete", "Complete"), Program.column(program.getRModel(), 4));
        assertEquals(List.of(true, true), Program.column(program.getQModel(), 4));
        // All 4000 bytes are expected in the resumed file, so none were lost while paused.
        assertEquals(4000, new File((String) program.getRModel().getValueAt(0, 3)).length());
    }

    @Test
    void aStalledConnectIsRetried() throws Exception {
        BulkDownloader program = program(Program.query(GEO, "a.tab", "RAW"));
        AtomicInteger requests = new AtomicInteger();
        HttpServer server = server(exchange -> {
            // Only the first request stalls, for 11 seconds, which is longer than the 10-second
            // connect timeout expected in the Run Log; the retry is answered at once with three
            // bytes.
            if (requests.incrementAndGet() == 1) {
                try {
                    release.await(11, TimeUnit.SECONDS);
                } catch (InterruptedException ignore) {
                }
            }
            exchange.sendResponseHeaders(200, 3);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("abc".getBytes());
            }
        });
        try {
            new FileDownloader(program).run();
        } finally {
            // Frees the first handler if it is still waiting, so the server can stop.
            release.countDown();
            server.stop(0);
        }
        // One query is expected to give two Run Log rows, the timed-out attempt and the retry, and
        // to end up marked downloaded.
        assertEquals(List.of("Connect timeout after 10 sec", "Complete"),
                Program.column(program.getRModel(), 4));
        assertEquals(List.of(true), Program.column(program.getQModel(), 4));
    }
}
