import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JLabel;

/**
 * Action that dispatches query request to PDS and waits to download
 * the reply.
 * <br>
 * Calls product web server to get data by populating a request template
 * through servlet interface.
 * <br>
 */
public class SendQuery implements Runnable {

    /**
     * Set object data for run
     *
     * @param bulkDownloader handle to downloader
     * @param server product server
     * @param product eg. 'absfile.dt.tab'
     * @param type eg. PDS
     * @param startTime  date info for runlog table
     * @param qrow query table row
     */
    public SendQuery(BulkDownloader bulkDownloader,
                     String server,
                     String product,
                     String type,
                     Date startTime,
                     int qrow) {

        // Set query download properties
        this.bulkDownloader = bulkDownloader;
        this.server = server;
        this.product = product;
        this.type = type;
        this.startTime = startTime;
        this.qrow = qrow;
        // FileDownloader measures idle time from this value, so it is set before the thread
        // starts. Until run() reports progress, idle time counts from the download's start time.
        this.blockStartTime = startTime;

        // Get current download dir
        JLabel jLabel =
                (JLabel) bulkDownloader.getComponent("dlDir");
        // The directory is read once here, so a later change to the dlDir label does not affect
        // this download.
        downloadDir = jLabel.getText() + File.separator;
        this.rModel = bulkDownloader.getRModel();
        this.qModel = bulkDownloader.getQModel();
    }

    /**
     * Check status: pause or stop, so can change accordingly
     * <br>
     *
     *
     * @return runState RUNNING, STOPPED, PAUSED, or SKIPPED
     */
    public int check_for_pause_stop() {
        int runState;

        // Get and respond to run state changes
        runState = bulkDownloader.getRunState();
        if (debug) System.out.println("check_for_pause_stop: running downloader state= " + runState);

        // Callers return as soon as the state is at or below SKIP. The runlog row and status label
        // are set here so callers need not do it.
        if (runState == BulkDownloader.SKIP) {
            // Just return and caller will process
            rModel.setValueAt("Skipped", runlogRow, 4);
            bulkDownloader.setLabelText("dlStatus", "Skipped");
            return runState;
        } else if (runState == BulkDownloader.STOP) {
            // Just return
            rModel.setValueAt("Stopped", runlogRow, 4);
            bulkDownloader.setLabelText("dlStatus", "Stopped");
            return runState;
        } else if (runState != BulkDownloader.PAUSE) {
            return runState;
        }

        // Wait until resume, skip or stop
        while ((runState = bulkDownloader.getRunState()) == BulkDownloader.PAUSE) {
            // Refreshing the block start time each second keeps FileDownloader from treating a
            // pause as a hang.
            blockStartTime = new Date();
            try {
                // The state is polled once a second, so resume, skip or stop takes effect within
                // about a second.
                Thread.sleep(1000);
            } catch (Exception ignore) {
            }
        } // while paused

        // Just return and caller will process
        if (runState == BulkDownloader.SKIP) {
            rModel.setValueAt("Skipped", runlogRow, 4);
            bulkDownloader.setLabelText("dlStatus", "Skipped");
            return runState;
        } else if (runState == BulkDownloader.STOP) {
            rModel.setValueAt("Stopped", runlogRow, 4);
            bulkDownloader.setLabelText("dlStatus", "Stopped");
            return runState;
        }

        return runState;
    }

    /**
     * Run
     * <br>
     * Download results from query to file.
     * <br>
     */
    public void run() {

        // runlogRow is the row FileDownloader added just before starting this thread.
        int cnt = 0;
        // Grab the (zero based) current row of the table
        // This is the one just added
        runlogRow = rModel.getRowCount() - 1;

        // Terminate at this point if required
        if (check_for_pause_stop() <= BulkDownloader.SKIP) return;

        // Connect to product server
        try {
            // Set timers and connect to server
            url = new URL(PROD_HOST_NAME + "object=" + server +
                    "&keywordQuery=OFSN+%3D+" + product +
                    "+AND+RT+%3D+" + type);

            // HTTP service connection
            connection = (HttpURLConnection) url.openConnection();
            // In the query built above, "+" is a space and "%3D" is "=", giving "OFSN = <product>
            // AND RT = <type>". Product and type go in without encoding.
            connection.setRequestMethod("GET");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            if (debug) System.out.println("run: connecting: " + connection.toString());

            // Terminate at this point if required
            if (check_for_pause_stop() <= BulkDownloader.SKIP) return;
            // getResponseCode below connects and blocks without refreshing the block start time,
            // so the reply must arrive within maxWait of the start or of the last pause.
            if (terminate) return;

            // Download the result to file
            if (connection.getResponseCode() ==
                    HttpURLConnection.HTTP_OK) {

                // Terminate at this point if required
                if (terminate) return;

                // Set status
                rModel.setValueAt("Downloading", runlogRow, 4);
                // The Downloading status makes FileDownloader report a download timeout rather
                // than a connect timeout, and the new block start time restarts its idle clock.
                blockStartTime = new Date();
                bulkDownloader.setLabelText("dlStatus", "Downloading");

                // Get input connection
                in = connection.getInputStream();

                // Terminate at this point if required
                if (terminate) return;

                // Open output file
                blockStartTime = new Date();
                String ext;

                // Types starting with PDS_ZIP get .zip, exactly PDS_JPEG gets .jpeg, and anything
                // else gets .txt.
                if (type.startsWith("PDS_ZIP")) {
                    ext = ".zip";
                } else if (type.equals("PDS_JPEG")) {
                    ext = ".jpeg";
                } else ext = ".txt";

                // createTempFile gives each file a unique "product_" name, so a retried or
                // repeated download never overwrites an earlier file. It throws IOException if the
                // directory does not exist.
                outFile = File.createTempFile("product_", ext, new File(downloadDir));
                // Set class object for terminate use
                out = new FileOutputStream(outFile);
                // set row and service 's download column
                filename = outFile.getAbsolutePath();
                rModel.setValueAt(filename, runlogRow, 3);
                bulkDownloader.setLabelText("dlFile", filename);

                // Fetch the results and save it.
                final int BUFFER_LENGTH = 2048;
                final byte[] buffer = new byte[BUFFER_LENGTH];
                Date start = startTime;
                // getContentLength returns -1 when the length is unknown, and the loop then reads
                // until end of stream.
                int left = connection.getContentLength();

                if (debug)
                    System.out.println("run: bytes to download: " + left);
                // Without a length (-1) read to the end of the stream
                while (left != 0) {
                    // With a known length, no more than the bytes still expected is requested. For
                    // example, 3000 left gives reads of 2048 and then 952.
                    cnt = in.read(buffer, 0,
                            left < 0 ? BUFFER_LENGTH : Math.min(left, BUFFER_LENGTH));
                    // Terminate at this point if required
                    if (check_for_pause_stop() <= BulkDownloader.SKIP) return;

                    // End of stream is normal only without a length. With a known length it means
                    // the server closed early, and the exception message lands in the runlog. A
                    // zero-byte read just loops again.
                    if (cnt < 0 && left < 0) break;
                    if (cnt < 0) throw new IOException("Connection closed before download complete");
                    if (cnt <= 0) continue;
                    // The rate covers this chunk alone: bytes over the time since the previous
                    // chunk, or since the start for the first. For example, 2048 bytes in 500 ms
                    // shows 4096. A zero interval is skipped to avoid dividing by zero.
                    long time = new Date().getTime() - start.getTime();
                    if (time > 0) {
                        bulkDownloader.setLabelText("dlBytesRate",
                                Long.toString(1000 * cnt / time));
                    }
                    out.write(buffer, 0, cnt);
                    // left changes only for a known length, so -1 stays -1 and only end of stream
                    // ends the loop.
                    if (left > 0) left -= cnt;
                    bytesRead += cnt;
                    totalBytes += cnt;
                    rModel.setValueAt(new Long(bytesRead), runlogRow, 8);
                    bulkDownloader.setLabelText("dlBytes",
                            Long.toString(bytesRead));
                    // Terminate at this point if required
                    if (terminate) return;
                    // Both the rate timer and the idle clock restart after each chunk.
                    start = new Date();
                    blockStartTime = new Date();
                } // while
                if (debug) {
                    System.out.println("run: bytes downloaded: " + bytesRead +
                            " url: " + url.toString());
                    System.out.println("run: download complete");
                }

                // Set status and check return type
                rModel.setValueAt("Complete", runlogRow, 4);
                bulkDownloader.setLabelText("dlStatus", "Complete");
                // The downloader totals change only on completion, so failed or stopped downloads
                // are not counted.
                bulkDownloader.setLabelText("totalProducts",
                        Long.toString(++bulkDownloader.totalProducts));
                bulkDownloader.totalBytes += totalBytes;
                bulkDownloader.setLabelText("totalBytes",
                        Long.toString(bulkDownloader.totalBytes));
                // Set query row complete
                qModel.setValueAt(Boolean.TRUE, qrow, 4);

            } else {  // OK
                // A non-200 reply is logged with the server's message and the row stays
                // unfinished. FileDownloader does not retry it because it is not a timeout.
                rModel.setValueAt(connection.getResponseMessage(), runlogRow, 4);
                bulkDownloader.setLabelText("dlStatus", connection.getResponseMessage());
            }

        } catch (IOException e) {
            // Terminate at this point if required
            if (terminate) return;
            // Set values
            rModel.setValueAt(e.getMessage(), runlogRow, 4);
            // A terminated download returns before this, so the timeout message from
            // FileDownloader is not overwritten.
            bulkDownloader.setLabelText("dlStatus", "Error");
            if (debug) {
                System.out.println(
                        "run: error downloading " + product +
                                "\nurl: " + PROD_HOST_NAME +
                                "\n" + e.toString());
            }

        } finally {

            // Done - close connection
            try {
                // Closing here covers every exit, including the early returns above.
                if (in != null) in.close();
                if (out != null) out.close();
                if (connection != null) connection.disconnect();
            } catch (IOException ignore) {
            }

            // Terminate at this point if required
            if (terminate) return;
            // Set download finish time and elapsed time
            Date stopTime = new Date();
            // A terminated download skips these writes, and FileDownloader records the times
            // instead.
            rModel.setValueAt(runlogFormat.format(stopTime), runlogRow, 6);
            double sec = ((double) (stopTime.getTime() - startTime.getTime()) / 1000.0);
            rModel.setValueAt(new Double(sec), runlogRow, 7);
        } // finally

        // Done
        return;
    }

    /**
     * Set terminate and kill any download
     * <br>
     * This has effect only for downloading from product
     */
    public void setTerminate() {
        // Set flag and mark output file for deletion
        terminate = true;
        // The file is deleted only when the JVM exits. Nulling the connection keeps the finally
        // block from disconnecting it.
        if (outFile != null) {
            System.err.println("Delete failed file: " + outFile.getName());
            outFile.deleteOnExit();
            connection = null;
        }
    }

    /**
     * Get block start time
     * <br>
     * In order to implement maxWait timeout,
     * <br>
     *
     * @return start time for current blocking i/o op
     */
    public Date getBlockStartTime() {
        // FileDownloader's thread reads this while this thread updates it.
        return blockStartTime;
    }

    // Local

    // Product server vars
    private InputStream in = null;
    private OutputStream out = null;
    private File outFile = null;
    private String filename = null;
    private URL url = null;
    private HttpURLConnection connection = null;

    // Download thread vars
    private BulkDownloader bulkDownloader;
    private String server;
    private String product;
    private String type;

    private MyTableModel rModel;
    private MyTableModel qModel;
    private boolean terminate = false;
    private Date startTime;
    private Date blockStartTime;
    private String downloadDir;
    private long bytesRead = 0;
    private long totalBytes = 0;
    private int runlogRow;
    private int qrow;

    // Local static vars
    private static final String PROD_HOST_NAME =
            System.getProperty("prodHostName", "http://products.example/prod?");
    private static final boolean debug = false;
    private static final DateFormat runlogFormat =
            new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
    private static final NumberFormat secFormat =
            new DecimalFormat("#0.000");

}
