import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JLabel;

/**
 * Downloads the Query List rows one at a time on its own thread. Each row runs in a SendQuery
 * thread, which this class joins with a timeout.
 */
public class FileDownloader implements Runnable {
    private BulkDownloader bulkDownloader;

    /**
     * Timeout for one blocking phase (connect, or one read block), not for the whole file. It is
     * logged in whole seconds: 10000/1000 = 10.
     */
    private static final long maxWait = 10000;     // wait thread msec to finish
    /**
     * Only timeouts are retried, so a row can run at most maxRetries+1 = 6 times.
     */
    private static final int maxRetries = 5;       // retry product >0 times

    private MyTableModel qModel;
    private MyTableModel rModel;
    private long bytesRead;
    private int runlogRow;                         // row in runlog

    public FileDownloader(BulkDownloader bulkDownloader) {
	this.bulkDownloader = bulkDownloader;
	qModel = bulkDownloader.getQModel();
	rModel = bulkDownloader.getRModel();
    }

    public void run()
    {
	// download all querys
	bulkDownloader.setRunState(BulkDownloader.RUN);       // set flag to download
	bulkDownloader.enableActions(enableItemsForDownload, true);
	bulkDownloader.enableActions(disableItemsForDownload, false);
	// Locked so that the query row indices and the done flags stay valid while the thread runs.
	qModel.setEditable(false);   // can't edit Query List, values reference log

	int nrows = qModel.getRowCount();
	int retries = 0;             // no retries
	// The row only advances inside the loop, so a row that timed out can run again.
	for (int row = 0; row < nrows;) {
	    // can start a download for this row?
	    if ((Boolean) qModel.getValueAt(row, 4)) {
		row++;
		continue;
	    }

	    // note: if product fails, retry maxRetries times, then move on to next
	    boolean timedOut = downloadFile(row);
	    // HTTP errors, IO errors, skip and stop return false, so those rows are never retried.
	    if (!timedOut || retries >= maxRetries) {
		row++;
		retries = 0;
	    } else {
		retries++;
	    }

	    // check for stop, pause or skip
	    int state = bulkDownloader.getRunState();
	    if (state == BulkDownloader.STOP) {
		break;
	    } else if (state == BulkDownloader.SKIP) {
		// SKIP only ends the current row. Resetting it to RUN lets the next row start.
		bulkDownloader.setRunState(BulkDownloader.RUN);
		bulkDownloader.enableActions(enableItemsForDownload, true);
		bulkDownloader.enableActions(disableItemsForDownload, false);
	    }
	}

	// Reached on STOP or after the last row. Editing and the idle actions are restored either way.
	bulkDownloader.setRunState(BulkDownloader.STOP);
	bulkDownloader.enableActions(enableItemsForStop, true);
	bulkDownloader.enableActions(disableItemsForStop, false);
	qModel.setEditable(true);
    }

    /**
     * Returns true only if the query thread was still alive after a timeout while its status was
     * Connecting or Downloading.
     */
    boolean downloadFile(int row) {
	boolean timedOut = false;
	
	Date startTime = new Date();
	Integer number = (Integer) qModel.getValueAt(row, 0);
	String server = (String) qModel.getValueAt(row, 1);
	String product = (String) qModel.getValueAt(row, 2);
	String returnType = (String) qModel.getValueAt(row, 3);

	// set status labels for current download
	bulkDownloader.setLabelText("dlServer", server);
	bulkDownloader.setLabelText("dlProduct", product);
	bulkDownloader.setLabelText("dlBytes", Long.toString(bytesRead));

	// add row to RunlogTable; note, rows can be inserted later
	// so may no longer be row which appended!
        rModel.addRunlogRow(number, server, product, null, "Connecting",
			    runlogFormat.format(startTime), null, null, null);
	bulkDownloader.setLabelText("dlStatus", "Connecting");
	runlogRow = rModel.getRowCount()-1;

	// setup thread for query (implements Runnable)
	SendQuery query = new SendQuery(bulkDownloader, server, product,
					returnType, startTime, row);

	// start query and wait for finish, flag timeout, or stop/skip
	Thread t = new Thread(query);
	t.start();
	// wait thread to finish for maxWait msec
	try {
	    t.join (maxWait);
	} catch (InterruptedException e) {}

	// look for still running, want to distinguish connect & download timeouts
	while (t.isAlive()) {
	    Date qStartTime = query.getBlockStartTime();
	    long wait = new Date().getTime()-qStartTime.getTime();
	    if (wait >= maxWait) {
		break;   // out of thread.join while loop
	    }
	    // back in thread.join while loop
	    try {
		t.join (maxWait);
	    } catch (InterruptedException e) {}
	}

	// The status label tells which phase hung. Any other status is only marked Error and is not
	// retried.
	if (t.isAlive()) {
	    query.setTerminate();   // delete outFile
	    if (((JLabel) bulkDownloader.getComponent("dlStatus"))
		    .getText().equals("Connecting")) {
		rModel.setValueAt("Connect timeout after "
			 + Long.toString(maxWait/1000) + " sec", runlogRow, 4);
		timedOut = true;
	    } else if (((JLabel) bulkDownloader.getComponent("dlStatus"))
		    .getText().equals("Downloading")) {
		// The partial file is only removed at JVM exit, so its name is cleared from the log and
		// the labels.
		rModel.setValueAt("", runlogRow, 3);
		bulkDownloader.setLabelText("dlFile", "");
		rModel.setValueAt("Download timeout after "
			 + Long.toString(maxWait/1000) + " sec", runlogRow, 4);
		timedOut = true;
	    }
	    bulkDownloader.setLabelText("dlStatus", "Error");
	}

	Date endTime = new Date();
	// Columns 6 and 7 are the end time and the duration in seconds, e.g. 2500 ms gives 2.5.
	// SendQuery skips these once terminated.
	rModel.setValueAt(runlogFormat.format(endTime), runlogRow, 6);
	double diff = (double) (endTime.getTime() - startTime.getTime())/1000;
	rModel.setValueAt(new Double(diff), runlogRow, 7);
	return timedOut;
    }

    // items to enable/disable during download
    private static final String[] disableItemsForStop = {
	"Stop Download",
	"Pause Download",
	"Skip Download",
	"Resume Download"
    };
    private static final String[] enableItemsForStop = {
	"New",
	"Open File",
	"Save File",
	"Add Row",
	"Delete Row",
	"Start Download",
	"Download Dir"
    };
    private static final String[] enableItemsForDownload = {
	"Stop Download",
	"Skip Download",
	"Pause Download"
    };
    private static final String[] disableItemsForDownload = {
	"New",
	"Open File",
	"Save File",
	"Add Row",
	"Delete Row",
	"Start Download",
	"Resume Download",
	"Download Dir"
    };
    private static final boolean debug = true;

    private static final DateFormat runlogFormat =
	    new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
}
