import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JLabel;

/**
 * Thread that controls downloading products listed in the
 * queries table.
 * <br>
 * This thread reads and processes the table of file ids and
 * return types.
 * <br>
 */
public class FileDownloader
        implements Runnable {

    /**
     * Constructor of downloader
     * <br>
     *
     * @param bd handle to BulkDownloader frame
     */
    public FileDownloader(BulkDownloader bd) {

        // The downloader keeps these handles and reads the table models directly from the watching
        // thread.
        bulkDownloader = bd;
        qModel = bd.getQModel();
        rModel = bd.getRModel();
    }

    /**
     * Run
     * <br>
     * Execute thread to download files listed in the queries table.
     * <br>
     */
    public void run() {

        // Set run state
        bulkDownloader.setRunState(BulkDownloader.RUN);
        // Set download state
        bulkDownloader.enableActions(enableItemsForDownload, true);
        bulkDownloader.enableActions(disableItemsForDownload, false);
        // Freeze queries table
        qModel.setEditable(false);

        // Number of queries
        int rows = qModel.getRowCount();
        // A timed-out row is retried up to maxRetries times, so it gets at most 6 attempts. Any
        // other outcome, including a failed, refused or skipped download, moves straight to the
        // next row. The row count is read once, which holds because the table is frozen above.
        int retries = 0;
        int i = 0;

        // Start row downloads
        while (i < rows) {
            // Skip completed downloads
            Boolean downloaded = (Boolean) qModel.getValueAt(i, 4);
            // SendQuery sets column 4 to TRUE when a download completes, so a later start skips
            // finished rows. A null value here fails on unboxing.
            if (downloaded) {
                i++;
                continue;
            }
            // Run download and decide when to retry or go to
            // next row num
            if (downloadFile(i) && retries < maxRetries) {
                // Timed out, retry the download
                retries++;
            } else {
                // Go to next one and reset retries
                i++;
                retries = 0;
            }

            // Check pause or stop requested
            int state = bulkDownloader.getRunState();
            // Rows left unfinished by a stop keep a false done flag, so the next start picks them
            // up.
            if (state == BulkDownloader.STOP) break;
            // Reset download state buttons
            if (state == BulkDownloader.SKIP) {
                // A skip applies only to the current row. Setting the state back to RUN keeps the
                // next SendQuery from skipping at its first check.
                bulkDownloader.setRunState(BulkDownloader.RUN);
                bulkDownloader.enableActions(enableItemsForDownload, true);
                bulkDownloader.enableActions(disableItemsForDownload, false);
            }
        } // while


        // Set idle state
        bulkDownloader.setRunState(BulkDownloader.STOP);
        // Set idle button state
        bulkDownloader.enableActions(enableItemsForStop, true);
        bulkDownloader.enableActions(disableItemsForStop, false);
        // Unfreeze queries table
        qModel.setEditable(true);
    }

    /**
     * Download File
     * <br>
     * Run separate download thread to connect to product and
     * download file.
     *
     * @return true if the download timed out, false otherwise.
     */
    boolean downloadFile(int qrow) {

        // Set status
        boolean timedOut = false;

        java.util.Date startTime = new java.util.Date();

        Integer rowNumber = (Integer) qModel.getValueAt(qrow, 0);
        String server = (String) qModel.getValueAt(qrow, 1);
        String product = (String) qModel.getValueAt(qrow, 2);
        String type = (String) qModel.getValueAt(qrow, 3);

        // Set download in progress columns
        bulkDownloader.setLabelText("dlServer", server);
        bulkDownloader.setLabelText("dlProduct", product);
        bulkDownloader.setLabelText("dlBytes",
                Long.toString(bytesRead));

        // Set any columns before add row
        rModel.addRunlogRow(rowNumber, server, product,
                null, "Connecting", runlogFormat.format(startTime),
                null, null, null); // Add to runlog table
        bulkDownloader.setLabelText("dlStatus", "Connecting");

        // Last row added for connecting
        runlogRow = rModel.getRowCount() - 1;

        // Start a thread to read and process the result
        // Timeout after fixed waiting time
        SendQuery runnable = new SendQuery(bulkDownloader,
                server,
                product,
                type,
                startTime,
                qrow);
        // SendQuery takes the last runlog row as its own, so no runlog row may be added between
        // addRunlogRow above and the thread reading the row count.
        Thread thread = new Thread(runnable);
        thread.start();
        try {
            thread.join(maxWait);
        } catch (InterruptedException ignore) {
        }
        // Join doesn't mean thread has died
        while (thread.isAlive()) {
            // The timeout counts from the last activity SendQuery reports, not from the start.
            // Each chunk read, the switch to downloading and every second of pause refresh it, so
            // a slow but progressing download or a long pause is not cut off. The check runs once
            // per maxWait, so a stall ends the wait between 10 and 20 seconds after the last
            // activity.
            Date blockStartTime = runnable.getBlockStartTime();
            if (new java.util.Date().getTime() - blockStartTime.getTime() >=
                    maxWait) break;
            try {
                thread.join(maxWait);
            } catch (InterruptedException ignore) {
            }
        } // timed out
        // Clean up
        if (thread.isAlive()) {
            // This only sets a flag. The download thread keeps running until it reaches its next
            // terminate check, and its partial file is removed only when the JVM exits.
            runnable.setTerminate();

            // Set status and clean up bogus file
            String dlstatus = ((JLabel) bulkDownloader.getComponent("dlStatus")).getText();
            // The status label shows which phase hung. Only a hang while connecting or downloading
            // counts as a timeout and earns a retry. Any other status moves on to the next row.
            if (dlstatus.equals("Connecting")) {
                // maxWait is in milliseconds, so 10000 / 1000 reads "10 sec".
                rModel.setValueAt("Connect timeout after " + maxWait / 1000 + " sec",
                        runlogRow, 4);
                timedOut = true;
            } else if (dlstatus.equals("Downloading")) {
                // The file column is cleared because the partial file is marked for deletion.
                rModel.setValueAt("", runlogRow, 3);
                bulkDownloader.setLabelText("dlFile", "");
                rModel.setValueAt("Download timeout after " + maxWait / 1000 + " sec",
                        runlogRow, 4);
                timedOut = true;
            }
            bulkDownloader.setLabelText("dlStatus", "Error");
        } // if thread

        // Set download finish time and elapsed time
        java.util.Date stopTime = new java.util.Date();
        // A terminated download thread skips its own timing writes, so columns 6 and 7 are filled
        // here for every attempt.
        rModel.setValueAt(runlogFormat.format(stopTime), runlogRow, 6);
        // For example, a start at 12:00:00.000 and a stop at 12:00:12.500 give 12.5.
        double sec = ((double) (stopTime.getTime() -
                startTime.getTime()) / 1000.0);
        rModel.setValueAt(new Double(sec), runlogRow, 7);
        return timedOut;
    }

    // Local

    private BulkDownloader bulkDownloader;
    // max 10 seconds wait
    private static final long maxWait = 1 * 10 * 1000;
    // max retries of a timed out download
    private static final int maxRetries = 5;
    private MyTableModel qModel;
    private MyTableModel rModel;

    // Needed for runlog download rows
    private long bytesRead;
    private int runlogRow;

    // Button items requiring updates
    private static final String disableItemsForStop[] = {
            "Stop Download",
            "Pause Download",
            "Skip Download",
            "Resume Download",
    };
    private static final String enableItemsForStop[] = {
            "New",
            "Open File",
            "Save File",
            "Add Row",
            "Delete Row",
            "Start Download",
            "Download Dir",
    };
    private static final String enableItemsForDownload[] = {
            "Stop Download",
            "Skip Download",
            "Pause Download",
    };
    /**
     * Resume Download is disabled both when downloading starts and when it stops.
     */
    private static final String disableItemsForDownload[] = {
            "New",
            "Open File",
            "Save File",
            "Add Row",
            "Delete Row",
            "Start Download",
            "Resume Download",
            "Download Dir",
    };

    // Debug
    private static final boolean debug = true;

    // Date format for runlog table
    private static final DateFormat runlogFormat = new
            SimpleDateFormat("MM/dd/yyyy HH:mm:ss");

}
