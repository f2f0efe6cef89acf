/*
 * Renders table cells by column name: the name given at construction sets the alignment, and
 * setValue shows Double values as seconds and shortens Server names.
 */
import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

public class MyTableCellRenderer extends DefaultTableCellRenderer
{
    public MyTableCellRenderer(String colName) {
	super();
	this.colName = colName;
	if (colName.equals("Size") || colName.equals("#") || colName.equals("DL Time")) {
	    this.setHorizontalAlignment(SwingConstants.RIGHT);
	} else if (colName.equals("Server")
		   || colName.equals("Start Time")
		   || colName.equals("End Time")) {
	    this.setHorizontalAlignment(SwingConstants.CENTER);
	}
    }

    public void setValue(Object value) {
	if (value != null && value instanceof Double) {
	    Double d = (Double) value;
	    value = doubleFormatter.format(d);
	}
	if (colName.equals("Server") && value != null
		    && value instanceof String) {
	    String s = (String) value;
	    if (s.endsWith(".Product") && s.startsWith("urn:eda:rmi:PDS.") && s.length() > 24) {
		// Drops the 16-character prefix and the 8-character suffix, so "urn:eda:rmi:PDS.X.Product"
		// shows as "X"; the length check keeps at least one character between them.
		value = s.substring(16, s.length()-8);
	    }
	}
	super.setValue(value);
    }

    /**
     * Three fixed decimals plus a literal s, so 2.5 renders as "2.500s".
     */
    private static final NumberFormat doubleFormatter
	    = new DecimalFormat("#0.000s"); 

    private String colName;    // Size is right, Server is center
}
