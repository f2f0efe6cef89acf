import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * Cell renderer for tables
 * <br>
 * This sets the horizontal alignment of certain columns and formats
 * their values
 */
public class MyTableCellRenderer
        extends DefaultTableCellRenderer {

    /**
     * Constructor
     * <br>
     * Set default horizontal alignment for table column
     *
     * @param colName name of column
     */
    public MyTableCellRenderer(String colName) {
        super();
        this.colName = colName;
        // Column names must match the header text exactly. Other columns keep the default
        // alignment, and a null name throws here.
        if (colName.equals("Size") ||
                colName.equals("#") ||
                colName.equals("DL Time")) {
            // Right justified column
            setHorizontalAlignment(RIGHT);
        } else if (colName.equals("Server") ||
                colName.equals("Start Time") ||
                colName.equals("End Time")) {
            // Center justified column
            setHorizontalAlignment(CENTER);
        }
    }

    /**
     * Override for cell renderer adjusts cell value
     * <br>
     * Formats doubles as seconds and strips prefix and suffix
     * from server names
     */
    public void setValue(Object value) {

        // Format double values
        if (value != null && (value instanceof Double)) {
            Double dval = (Double) value;
            // A Double in any column shows with three decimals and a trailing "s", e.g. 12.5
            // becomes "12.500s".
            value = secFormat.format(dval);
        }

        // Fix server names
        if (colName.equals("Server") &&
                value != null && (value instanceof String)) {
            String valstr = (String) value;
            // Only when name ends with the suffix
            if (valstr.endsWith(".Product") &&
                    // Only when field start with prefix, with a name between
                    valstr.startsWith("urn:eda:rmi:PDS.") && valstr.length() > 24) {
                // Cut the first 16 and last 8 characters
                int len = valstr.length();
                // The prefix is 16 characters and ".Product" is 8, so a length above 24 leaves a
                // non-empty name. For example, "urn:eda:rmi:PDS.abc.Product" shows as "abc", and
                // other values stay unchanged.
                value = valstr.substring(16, len - 8);
            }
        }

        // Set the value to renderer
        super.setValue(value);
    }

    private static final NumberFormat secFormat = new DecimalFormat("#0.000s");
    private String colName;

}
