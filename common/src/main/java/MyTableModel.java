import javax.swing.table.DefaultTableModel;

/**
 * Table model for the Query List and the Run Log.
 * <br>
 * Numbers the query rows, keeps blank query fields as empty strings and
 * lets the cells be edited only while the table is editable.
 */
public class MyTableModel extends DefaultTableModel {

    /**
     * Constructor
     *
     * @param columnNames names of the columns
     * @param rows number of blank rows to start with
     */
    public MyTableModel(String[] columnNames, int rows) {
        super(columnNames, rows);
    }

    /**
     * Allow or forbid editing of the cells
     *
     * @param editable cells may be edited if true
     */
    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /**
     * Cells are editable while the table is, except the row number column
     */
    public boolean isCellEditable(int row, int column) {
        return editable && column != 0;
    }

    /**
     * Column class from the first row, so that Booleans show as check boxes
     */
    public Class getColumnClass(int column) {
        Object value = getRowCount() > 0 ? getValueAt(0, column) : null;
        return value == null ? Object.class : value.getClass();
    }

    /**
     * Append a numbered row to the Query List, not yet downloaded
     *
     * @param server product server, blank if null
     * @param productFile online file specification name, blank if null
     * @param returnType return type, blank if null
     */
    public void addQueryRow(String server, String productFile, String returnType) {
        addRow(new Object[] { Integer.valueOf(++rowNumber), blank(server),
            blank(productFile), blank(returnType), Boolean.FALSE });
    }

    /**
     * Append a row to the Run Log
     */
    public void addRunlogRow(Object number, Object server, Object product,
        Object file, Object status, Object startTime, Object endTime,
        Object dlTime, Object size) {
        addRow(new Object[] { number, server, product, file, status,
            startTime, endTime, dlTime, size });
    }

    /**
     * Number the next query row 1 again
     */
    public void resetRowNumber() {
        rowNumber = 0;
    }

    private static String blank(String value) {
        return value == null ? "" : value;
    }

    // Local

    private boolean editable = false;
    // Number of the last query row added
    private int rowNumber = 0;

}
