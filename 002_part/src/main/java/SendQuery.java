/*
 * Performs one product download on its own thread: run builds a GET request from the server,
 * product and return type, streams the response into a new temporary file in the download
 * directory, and records status, file name, bytes and times in the run-log row and status labels.
 * Between steps it polls the shared run state, waiting while paused and giving up on skip or stop.
 * blockStartTime is refreshed after each step and read block so the caller watching this thread
 * can tell a stall from slow progress, and setTerminate lets that caller abandon the download.
 */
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

public class SendQuery implements Runnable {
    public SendQuery(BulkDownloader bulkDownloader, String server, String product,
	      String type,  Date startTime, int qrow) {
	this.bulkDownloader = bulkDownloader;
	this.server = server;
	this.product = product;
	this.type = type;
	this.startTime = startTime;
	this.qrow = qrow;
	// Starts the stall clock at the query start, so the caller's first timeout check measures from
	// there.
	this.blockStartTime = startTime;
	JLabel downloadDirLabel = (JLabel) this.bulkDownloader.getComponent("dlDir");
	this.downloadDir = downloadDirLabel.getText() + File.separator;
	this.rModel = bulkDownloader.getRModel();
	this.qModel = bulkDownloader.getQModel();
    }

    // called by FileDownloader when thread.isAlive after timeout
    public void setTerminate() {
	// Polled by run between steps; once set, run returns without further log updates, leaving the
	// timeout message written by the caller.
	this.terminate = true;
	if (this.outFile != null) {
	    System.err.println("Delete failed file: " + outFile.getName());
	    // The partial file is only marked for deletion when the JVM exits.
	    this.outFile.deleteOnExit();
	    this.connection = null;
	}
    }

    public Date getBlockStartTime() {
	return this.blockStartTime;
    }

    /**
     * Returns the current run state; on SKIP or STOP it first writes that outcome to the run-log
     * status column and the status label.
     */
    public int check_for_pause_stop() {
	int state = bulkDownloader.getRunState();
	if (state == BulkDownloader.SKIP) {
	    rModel.setValueAt("Skipped", runlogRow, 4);
	    bulkDownloader.setLabelText("dlStatus", "Skipped");
	    return state;
	} else if (state == BulkDownloader.STOP) {
	    rModel.setValueAt("Stopped", runlogRow, 4);
	    bulkDownloader.setLabelText("dlStatus", "Stopped");
	    return state;
	} else if (state != BulkDownloader.PAUSE) {
	    return state;
	}

	// paused
	while ((state = bulkDownloader.getRunState()) == BulkDownloader.PAUSE) {
	    blockStartTime = new Date();
	    try {
		Thread.sleep(1000);
	    } catch (Exception e) {}
	}
	if (state == BulkDownloader.SKIP) {
	    rModel.setValueAt("Skipped", runlogRow, 4);
	    bulkDownloader.setLabelText("dlStatus", "Skipped");
	    return state;
	} else if (state == BulkDownloader.STOP) {
	    rModel.setValueAt("Stopped", runlogRow, 4);
	    bulkDownloader.setLabelText("dlStatus", "Stopped");
	    return state;
	}
	return state;
    }

    public void run() {
    	// Relies on the caller having appended this query's run-log row just before starting the
    	// thread, so it is the last row.
    	this.runlogRow = rModel.getRowCount()-1;
	// A state that compares at or below BulkDownloader.SKIP ends the run here, before any
	// connection is opened.
	if (check_for_pause_stop() <= BulkDownloader.SKIP) {
	    return;
	}

        // The URL is the prodHostName system property, or a built-in default, followed by server,
        // product and type concatenated as given, without encoding.
        try {
	    // make http connection
	    url = new URL(System.getProperty("prodHostName", "http://starbrite.jpl.nasa.gov/prod?")
		   + "object=" + server
		   + "&keywordQuery=OFSN+%3D+" + product
		   + "+AND+RT+%3D+" + type);

	    connection = (HttpURLConnection) url.openConnection();
	    connection.setRequestMethod("GET");
	    connection.setDoOutput(true);
	    connection.setDoInput(true);
	    if (check_for_pause_stop() <= BulkDownloader.SKIP) {
		return;
	    }
	    if (this.terminate) {
		return;
	    }

	    // Until the label changes to Downloading below, a stall here is reported by the caller as
	    // a connect timeout.
	    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK){
		if (this.terminate) {
		    return;
		}
		rModel.setValueAt("Downloading", runlogRow, 4);
		blockStartTime = new Date();  // reset by read block
		this.bulkDownloader.setLabelText("dlStatus", "Downloading");

		in = connection.getInputStream();
		if (this.terminate) {
		    return;
		}
		blockStartTime = new Date();  // reset by read block
		// default extension=".txt"
		String extension = ".txt";
		// Any return type starting with PDS_ZIP gives .zip, exactly PDS_JPEG gives .jpeg, and
		// anything else keeps .txt.
		if (type.startsWith("PDS_ZIP")) {
		    extension = ".zip";
		} else if (type.equals("PDS_JPEG")) {
		    extension = ".jpeg";
		}
		// createTempFile adds a unique part between prefix and extension, so repeated downloads
		// into one directory do not overwrite each other.
		outFile =  File.createTempFile("product_", extension,
				new File(downloadDir));
		out = new FileOutputStream(outFile);
		filename = outFile.getAbsolutePath();
		rModel.setValueAt(filename, runlogRow, 3);
		this.bulkDownloader.setLabelText("dlFile", filename);
	    	
		// copy file here
		byte[] buffer = new byte[2048];
		Date pstart = startTime;
		// -1 when the server sends no length, and the loop then reads to end of stream; otherwise
		// it reads no more than what remains, e.g. 5000 bytes arrive as 2048, 2048 and 904,
		// leaving 0.
		int contentLength = connection.getContentLength();
		// read until all bytes are read (until end of stream if -1)
		while (contentLength != 0) {
		    int count = in.read(buffer, 0, contentLength < 0 ? 2048 : Math.min(contentLength, 2048));
		    if (check_for_pause_stop() <= BulkDownloader.SKIP) {
			return;
		    }

		    // An early end of stream is accepted only without a known length; with one it becomes
		    // an IOException reported by the catch below.
		    if (count < 0 && contentLength < 0) {  // end of stream
			break;
		    }
		    if (count < 0) {  // closed before all bytes came
			throw new IOException("Connection closed before download complete");
		    }
		    if (count <= 0) {  // ==0 on no response
			continue;
		    }
		    // update stats of bytes-in, bytes-tot read
		    Date now = new Date();
		    long diff = now.getTime() - pstart.getTime();
		    if (diff > 0) {
			// Bytes per second for this block, e.g. 2048 bytes over 500 ms gives 4096; the first
			// block is timed from the query start, since pstart begins at startTime.
			long rate = (count*1000)/diff;
			this.bulkDownloader
				.setLabelText("dlBytesRate",Long.toString(rate));
		    }
		    out.write(buffer, 0, count);   // write to file
		    if (contentLength > 0) {
			contentLength -= count;   // count will be <= contentLength
		    }
		    // Only totalBytes is added to the downloader-wide total, and only once the download
		    // completes.
		    bytesRead += count;
		    totalBytes += count;
		    rModel.setValueAt(new Long(bytesRead), runlogRow, 8);

		    this.bulkDownloader
			    .setLabelText("dlBytes", Long.toString(bytesRead));

		    if ( this.terminate ) {
			return;
		    }
		    pstart = new Date();
		    blockStartTime = pstart;
		}

		// done downloading
		rModel.setValueAt("Complete", runlogRow, 4);
		this.bulkDownloader.setLabelText("dlStatus", "Complete");
		this.bulkDownloader.setLabelText("totalProducts",
					    Long.toString(++bulkDownloader.totalProducts));
		bulkDownloader.totalBytes += totalBytes;
		this.bulkDownloader.setLabelText("totalBytes",
					    Long.toString(bulkDownloader.totalBytes));
		// Checking the row's done column makes later runs skip this query.
		qModel.setValueAt(Boolean.TRUE, qrow, 4);
	    } else {   // response code not OK, update Run Log
		// flag response error
		// success codes: 200 OK,
		// 301 page moved, 302 page moved temporarily
		// error codes: 400 bad request, 401 unauthorized, 404 not found,
		// 500 internal error
		rModel.setValueAt(connection.getResponseMessage(), runlogRow, 4);
		// The server's reason phrase, e.g. Not Found for a 404, becomes both the run-log status
		// and the label.
		this.bulkDownloader.setLabelText("dlStatus", connection.getResponseMessage());
	    }
        } catch(IOException e) {
	    // problem accessing URL
	    if ( this.terminate ) {
		// After a terminate the caller has already written the timeout status, so the exception is
		// not logged.
		return;
	    }
	    rModel.setValueAt(e.getMessage(), runlogRow, 4);
	    this.bulkDownloader.setLabelText("dlStatus", "Error");
	} finally {
	    try {
		if(in!=null) {in.close();}
		if(out!=null) {out.close();}
		if(connection!=null) {connection.disconnect();}
	    }catch(IOException e){}

	    // Terminated downloads keep the end and total times written by the caller instead of
	    // these.
	    if ( this.terminate ) {
		return;
	    }

	    // update rLog here:
	    // end time, total time
	    Date endTime = new Date();
	    rModel.setValueAt(runlogFormat.format(endTime),runlogRow, 6);
	    // Elapsed seconds with millisecond precision, e.g. 3250 ms is stored as 3.25.
	    double diff = (double) (endTime.getTime() - startTime.getTime())/1000;
	    rModel.setValueAt(new Double(diff), runlogRow, 7);
	}
    }

    private InputStream in = null;
    private OutputStream out = null;
    private File outFile = null;
    private String filename = null;
    private URL url = null;
    private HttpURLConnection connection = null;
    private BulkDownloader bulkDownloader;
    private String server;
    private String product;
    private String type;
    private MyTableModel rModel;
    private MyTableModel qModel;

    /**
     * Set by setTerminate from the caller's thread and read here in run.
     */
    private boolean terminate = false;

    private Date startTime;
    /**
     * Read by the caller to decide whether the thread has stalled longer than its limit.
     */
    private Date blockStartTime;
    private String downloadDir;
    private long bytesRead = 0;
    private long totalBytes = 0;
    private int runlogRow;        // index of this rlog entry
    private int qrow;             // row in query table

    private static final boolean debug = false;

    private static final DateFormat runlogFormat =
	    new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
    private static final NumberFormat secFormat =
	    new DecimalFormat("#0.000");
}
