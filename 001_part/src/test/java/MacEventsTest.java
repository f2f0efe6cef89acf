/*
 * Drives the program's host application event handlers directly with hand-built ApplicationEvent
 * objects and checks that each handler marks its event handled. The open-file case writes a
 * two-line query list into the temporary folder and expects the product file names in column 2 of
 * the query model. The about case captures the notice text through Dialogs, then a quit event is
 * sent.
 */
import java.io.File;
import java.util.List;

import com.apple.eawt.ApplicationEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Mac OS X application events that BulkDownloader handles.
 */
class MacEventsTest {

    @TempDir
    File folder;

    @Test
    void openFileEventReadsTheQueryList() throws Exception {
        BulkDownloader program = Program.start();
        File file = Program.queryFile(folder,
                Program.query(QueryListTest.GEO, "a.tab", "RAW"),
                Program.query(QueryListTest.IMG, "b.img", "PDS_JPEG"));
        // The event carries the query file's path as its filename, which is what the open-file
        // handler reads.
        ApplicationEvent event = new ApplicationEvent(this, file.getPath());
        program.handleOpenFile(event);
        assertTrue(event.isHandled());
        assertEquals(List.of("a.tab", "b.img"), Program.column(program.getQModel(), 2));
    }

    @Test
    void aboutEventShowsTheFullNoticeAndQuitIsAccepted() throws Exception {
        BulkDownloader program = Program.start();
        ApplicationEvent about = new ApplicationEvent(this, null);
        // Dialogs starts watching before handleAbout so the notice dialog is answered with OK;
        // done() then stops the watcher and returns the messages seen.
        Dialogs dialogs = new Dialogs("OK");
        program.handleAbout(about);
        List<String> messages = dialogs.done();
        assertTrue(about.isHandled());
        assertTrue(messages.get(0).startsWith("Bulk Downloader v1.3\n"), messages.get(0));
        assertTrue(messages.get(0).contains("RESULTING FROM THE ACTIONS OF RECIPIENT"), messages.get(0));

        ApplicationEvent quit = new ApplicationEvent(this, null);
        program.handleQuit(quit);
        assertTrue(quit.isHandled());
    }
}
