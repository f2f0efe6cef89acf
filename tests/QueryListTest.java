/*
 * Drives the Query List through the File and Edit actions of a started BulkDownloader and checks
 * the resulting table model, dialog messages and action states. Each test gets a fresh program
 * from Program.start. Query files are written into the JUnit temporary folder and read either
 * through the OPENFILE action or by calling OpenFileAction.readFile directly. A Dialogs object is
 * created before each action, and its done() returns the messages shown, so an empty list means no
 * dialog appeared. In the query model, column 0 holds the row number, 1 the product server, 2 the
 * keyword, 3 the return type and 4 a Boolean flag that starts false.
 */
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.swing.JTable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * File and Edit menus: the Query List read, saved, cleared and edited.
 */
class QueryListTest {

    /**
     * Two valid product server values used in column 1 of the test rows.
     */
    static final String GEO = "urn:eda:rmi:PDS.Geo.Product";
    static final String IMG = "urn:eda:rmi:PDS.Img.Product";

    /**
     * JUnit creates a fresh temporary directory for each test, so files written by one test are
     * never seen by another.
     */
    @TempDir
    File folder;

    /** Reads a query file through File > Open File. */
    private BulkDownloader opened(String... lines) throws Exception {
        BulkDownloader program = Program.start();
        // The Dialogs object is handed the written file before OPENFILE runs, and the empty list
        // from done() shows the open raised no message.
        Dialogs dialogs = new Dialogs(Program.queryFile(folder, lines));
        Program.act(program, BulkDownloader.OPENFILE);
        assertEquals(List.of(), dialogs.done());
        return program;
    }

    @Test
    void openFileReadsNumberedRowsNotDownloaded() throws Exception {
        BulkDownloader program = opened(Program.query(GEO, "a.tab", "RAW"),
                Program.query(IMG, "b.img", "PDS_ZIP"));
        MyTableModel qModel = program.getQModel();
        // Row numbers start at 1 and follow the order of the query lines in the file.
        assertEquals(List.of(1, 2), Program.column(qModel, 0));
        assertEquals(List.of(GEO, IMG), Program.column(qModel, 1));
        assertEquals(List.of("a.tab", "b.img"), Program.column(qModel, 2));
        assertEquals(List.of("RAW", "PDS_ZIP"), Program.column(qModel, 3));
        assertEquals(List.of(false, false), Program.column(qModel, 4));
        // Once rows exist, NEW, SAVE, START_DOWNLOAD and DELETE_ROW are enabled; the second
        // assertTrue argument names the action that failed.
        for (String action : new String[] { BulkDownloader.NEW, BulkDownloader.SAVE,
                BulkDownloader.START_DOWNLOAD, BulkDownloader.DELETE_ROW }) {
            assertTrue(program.getAction(action).isEnabled(), action);
        }
    }

    @Test
    void openFileRefusesAMissingOrWrongVersionLine() throws Exception {
        // The first case puts a query line where the version line belongs, and the second has a
        // version header of v1.1 rather than the v1.2 that SAVE writes.
        String[][] files = { { "object=x" }, { "BulkDownloader Query List v1.1" } };
        String[] titles = { "Version missing in first line.", "Version line: BulkDownloader Query List v1.1" };
        for (int i = 0; i < files.length; i++) {
            File file = new File(folder, "version" + i);
            // The version candidate is line one and a valid query follows it, so any refusal can
            // only come from the first line.
            Files.write(file.toPath(), Arrays.asList(files[i][0], Program.query(GEO, "a.tab", "RAW")));
            BulkDownloader program = Program.start();
            Dialogs dialogs = new Dialogs("OK");
            new OpenFileAction(program).readFile(file);
            List<String> messages = dialogs.done();
            // Exactly one dialog appears and no row is loaded, so a bad header rejects the whole
            // file instead of skipping one line.
            assertEquals(1, messages.size());
            assertTrue(messages.get(0).contains(titles[i]), messages.get(0));
            assertEquals(0, program.getQModel().getRowCount());
        }
    }

    @Test
    void openFileSkipsBadLinesWithTheirDialogs() throws Exception {
        BulkDownloader program = Program.start();
        File file = Program.queryFile(folder, Program.query(GEO, "a.tab", "RAW"),
                "object=" + GEO + "&keywordQuery=a.tab",
                Program.query("urn:eda:rmi:PDS.None.Product", "b.tab", "RAW"),
                Program.query(GEO, "c.tab", "NONE"),
                Program.query(IMG, "d.img", "PDS_JPEG"));
        // One OK answer for each of the three expected dialogs.
        Dialogs dialogs = new Dialogs("OK", "OK", "OK");
        new OpenFileAction(program).readFile(file);
        List<String> messages = dialogs.done();
        assertEquals(3, messages.size());
        assertTrue(messages.get(0).startsWith("Format error in line: 3"), messages.get(0));
        assertTrue(messages.get(1).endsWith("Invalid Product Server"), messages.get(1));
        assertTrue(messages.get(2).endsWith("Invalid Return Type"), messages.get(2));
        // The two surviving rows are numbered 1 and 2, so numbering counts accepted rows, not file
        // lines.
        assertEquals(List.of(1, 2), Program.column(program.getQModel(), 0));
        assertEquals(List.of("a.tab", "d.img"), Program.column(program.getQModel(), 2));
    }

    @Test
    void saveFileWritesTheQueryListThatReadsBack() throws Exception {
        String[] lines = { Program.query(GEO, "a.tab", "RAW"), Program.query(IMG, "b.img", "PDS_JPEG") };
        BulkDownloader program = opened(lines);
        File saved = new File(folder, "saved.txt");
        Dialogs dialogs = new Dialogs(saved);
        Program.act(program, BulkDownloader.SAVE);
        assertEquals(List.of(), dialogs.done());
        List<String> written = Files.readAllLines(saved.toPath());
        // The saved file holds the v1.2 header followed by the query lines exactly as they were
        // read.
        assertTrue(written.get(0).startsWith("BulkDownloader Query List v1.2"), written.get(0));
        assertEquals(Arrays.asList(lines), written.subList(1, written.size()));

        // Reading the saved file into a new program must give the same data vector, numbers and
        // flags included, so save and open round-trip.
        BulkDownloader reread = Program.start();
        new OpenFileAction(reread).readFile(saved);
        assertEquals(program.getQModel().getDataVector(), reread.getQModel().getDataVector());
    }

    @Test
    void saveFileAndStartDownloadRefuseABlankField() throws Exception {
        // ADD_ROW leaves a row of empty fields, so both SAVE and START_DOWNLOAD must answer with
        // the missing-fields dialog.
        for (String action : new String[] { BulkDownloader.SAVE, BulkDownloader.START_DOWNLOAD }) {
            BulkDownloader program = Program.start();
            Program.act(program, BulkDownloader.ADD_ROW);
            Dialogs dialogs = new Dialogs("OK");
            Program.act(program, action);
            assertEquals(List.of("Some fields in Query List are missing."), dialogs.done(), action);
        }
    }

    @Test
    void newClearsTheListsAndNumbersFromOneAgain() throws Exception {
        BulkDownloader program = opened(Program.query(GEO, "a.tab", "RAW"));
        // A run log row and a non-zero TOTALPRODUCTS label give NEW something to reset besides the
        // query rows.
        program.getRModel().addRunlogRow(1, GEO, "a.tab", null, "Complete", null, null, null, 10L);
        program.setLabelText(BulkDownloader.TOTALPRODUCTS, "1");
        Program.act(program, BulkDownloader.NEW);
        assertEquals(0, program.getQModel().getRowCount());
        assertEquals(0, program.getRModel().getRowCount());
        assertEquals("0", Program.label(program, BulkDownloader.TOTALPRODUCTS));
        // With no rows left, START_DOWNLOAD is disabled again.
        assertFalse(program.getAction(BulkDownloader.START_DOWNLOAD).isEnabled());
        // A row added after NEW is numbered 1, so the row counter is reset along with the table.
        Program.act(program, BulkDownloader.ADD_ROW);
        assertEquals(1, program.getQModel().getValueAt(0, 0));
    }

    @Test
    void addRowAppendsABlankNumberedEditableRow() throws Exception {
        BulkDownloader program = opened(Program.query(GEO, "a.tab", "RAW"));
        Program.act(program, BulkDownloader.ADD_ROW);
        MyTableModel qModel = program.getQModel();
        // The added row follows the row read from the file and takes number 2, with empty strings
        // and a false flag.
        assertEquals(Arrays.asList(2, "", "", "", false), qModel.getDataVector().get(1));
        // The row number column is read-only, while the text columns can be edited.
        assertFalse(qModel.isCellEditable(1, 0));
        assertTrue(qModel.isCellEditable(1, 2));
        JTable qTable = (JTable) program.getComponent(BulkDownloader.QTABLE);
        // The table reports Boolean for column 4, which Swing renders as a check box.
        assertEquals(Boolean.class, qTable.getColumnClass(4));
        // validQTable is false while any field is blank.
        assertFalse(program.validQTable());
    }

    @Test
    void deleteRowDeletesTheSelectedRowAfterSorting() throws Exception {
        BulkDownloader program = opened(Program.query(GEO, "c.tab", "RAW"),
                Program.query(GEO, "a.tab", "RAW"), Program.query(GEO, "b.tab", "RAW"));
        JTable qTable = (JTable) program.getComponent(BulkDownloader.QTABLE);
        // Sorting by column 2 reorders the view only, and a.tab, read second, keeps its number 2.
        Program.clickHeading(qTable, 2);
        assertEquals(List.of("a.tab", "b.tab", "c.tab"), Program.column(qTable.getModel(), 2));
        // View row 0 is a.tab, which sits at a different position in the model.
        qTable.setRowSelectionInterval(0, 0);

        Dialogs dialogs = new Dialogs("Cancel");
        Program.act(program, BulkDownloader.DELETE_ROW);
        // The confirmation names the number and keyword of the row selected in the sorted view;
        // Cancel keeps all three rows.
        assertEquals(List.of("Delete the following row:\n2. a.tab\n"), dialogs.done());
        assertEquals(3, qTable.getRowCount());

        dialogs = new Dialogs("OK");
        Program.act(program, BulkDownloader.DELETE_ROW);
        dialogs.done();
        // OK removes only a.tab, leaving b.tab and c.tab in the model.
        assertEquals(List.of("b.tab", "c.tab"), Program.column(program.getQModel(), 2));
    }

    @Test
    void deleteRowNeedsASelectionAndDisablesWhenNoRowIsLeft() throws Exception {
        BulkDownloader program = opened(Program.query(GEO, "a.tab", "RAW"));
        Dialogs dialogs = new Dialogs("OK");
        // With nothing selected, DELETE_ROW only shows a warning.
        Program.act(program, BulkDownloader.DELETE_ROW);
        assertEquals(List.of("No row has been selected for deleting."), dialogs.done());

        ((JTable) program.getComponent(BulkDownloader.QTABLE)).setRowSelectionInterval(0, 0);
        dialogs = new Dialogs("OK");
        Program.act(program, BulkDownloader.DELETE_ROW);
        dialogs.done();
        // Deleting the only row empties the model and disables SAVE, START_DOWNLOAD and
        // DELETE_ROW, the reverse of what opening a file enabled.
        assertEquals(0, program.getQModel().getRowCount());
        for (String action : new String[] { BulkDownloader.SAVE,
                BulkDownloader.START_DOWNLOAD, BulkDownloader.DELETE_ROW }) {
            assertFalse(program.getAction(action).isEnabled(), action);
        }
    }
}
