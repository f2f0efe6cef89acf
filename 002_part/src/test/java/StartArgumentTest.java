/*
 * Calls main with a query list file path as the only argument, then finds the first JTable in the
 * static frame. It checks that both query lines were loaded, numbered 1 and 2, with their product
 * files in column 2.
 */
import java.io.File;
import java.util.List;

import javax.swing.JTable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * A query list file named as the first argument is read at start.
 */
class StartArgumentTest {

    @TempDir
    File folder;

    @Test
    void mainReadsTheQueryListFileGiven() throws Exception {
        File file = Program.queryFile(folder,
                Program.query(QueryListTest.GEO, "a.tab", "RAW"),
                Program.query(QueryListTest.IMG, "b.img", "PDS_JPEG"));
        BulkDownloader.main(new String[] { file.getPath() });
        try {
            JTable qTable = Program.find(BulkDownloader.frame, JTable.class, null);
            assertEquals(List.of(1, 2), Program.column(qTable.getModel(), 0));
            assertEquals(List.of("a.tab", "b.img"), Program.column(qTable.getModel(), 2));
        } finally {
            // The static frame is disposed and cleared so later tests do not find this window.
            BulkDownloader.frame.dispose();
            BulkDownloader.frame = null;
        }
    }
}
