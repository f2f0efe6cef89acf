/*
 * Runs the Download Dir action while Dialogs answers the file chooser with a File and the option
 * pane that follows with OK. A chosen folder that does not exist is expected to be confirmed,
 * created and shown in the DLDIR label as its absolute path. A plain file is expected to bring an
 * error message and leave the label as it was.
 */
import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Options > Download Dir.
 */
class DownloadDirTest {

    @TempDir
    File folder;

    @Test
    void aMissingFolderIsCreatedAfterConfirmation() throws Exception {
        BulkDownloader program = Program.start();
        File chosen = new File(folder, "new/products");
        Dialogs dialogs = new Dialogs(chosen, "OK");
        Program.act(program, BulkDownloader.DOWNLOAD_DIR);
        List<String> messages = dialogs.done();
        assertEquals(List.of("Directory does not exist, create?\nDirectory: " + chosen), messages);
        assertTrue(chosen.isDirectory());
        assertEquals(chosen.getAbsolutePath(), Program.label(program, BulkDownloader.DLDIR));
    }

    @Test
    void aPlainFileIsRefused() throws Exception {
        BulkDownloader program = Program.start();
        // The label is read before the action so that a refusal can be checked as no change at
        // all.
        String before = Program.label(program, BulkDownloader.DLDIR);
        File plain = new File(folder, "plain.txt");
        assertTrue(plain.createNewFile());
        Dialogs dialogs = new Dialogs(plain, "OK");
        Program.act(program, BulkDownloader.DOWNLOAD_DIR);
        assertEquals(List.of("The file selected is not a directory\nFile: " + plain), dialogs.done());
        assertEquals(before, Program.label(program, BulkDownloader.DLDIR));
    }
}
