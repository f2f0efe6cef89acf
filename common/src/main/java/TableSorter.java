import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;

/**
 * Table model that passes every call and change through to the model it
 * wraps, and sorts that model's rows by a column when its heading is clicked.
 * <br>
 * The rows of the wrapped model are reordered themselves, so that a row
 * index in the table is the same row in the model.
 */
public class TableSorter extends AbstractTableModel
        implements TableModelListener {

    /**
     * Constructor
     *
     * @param model table model whose rows are sorted
     */
    public TableSorter(DefaultTableModel model) {
        this.model = model;
        model.addTableModelListener(this);
    }

    public int getRowCount() {
        return model.getRowCount();
    }

    public int getColumnCount() {
        return model.getColumnCount();
    }

    public String getColumnName(int column) {
        return model.getColumnName(column);
    }

    public Class getColumnClass(int column) {
        return model.getColumnClass(column);
    }

    public boolean isCellEditable(int row, int column) {
        return model.isCellEditable(row, column);
    }

    public Object getValueAt(int row, int column) {
        return model.getValueAt(row, column);
    }

    public void setValueAt(Object value, int row, int column) {
        model.setValueAt(value, row, column);
    }

    /**
     * Pass a change of the wrapped model on to the table
     */
    public void tableChanged(TableModelEvent e) {
        fireTableChanged(new TableModelEvent(this, e.getFirstRow(),
                e.getLastRow(), e.getColumn(), e.getType()));
    }

    /**
     * Sort the rows of the wrapped model by a column, ascending
     *
     * @param column model index of the column
     */
    public void sortByColumn(final int column) {
        Collections.sort(model.getDataVector(),
                new Comparator<Vector>() {
                    public int compare(Vector a, Vector b) {
                        return compareValues(a.get(column), b.get(column));
                    }
                });
        model.fireTableDataChanged();
    }

    /**
     * Sort by a column when its heading in the table is clicked
     *
     * @param table table showing this model
     */
    public void addMouseListenerToHeaderInTable(final JTable table) {
        table.getTableHeader().addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                int viewColumn = table.getColumnModel().getColumnIndexAtX(e.getX());
                if (viewColumn >= 0) {
                    sortByColumn(table.convertColumnIndexToModel(viewColumn));
                }
            }
        });
    }

    /**
     * Blank cells first, then values of one kind in their own order,
     * others by their text
     */
    private static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return (a == null ? 0 : 1) - (b == null ? 0 : 1);
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    // Local

    private DefaultTableModel model;

}
