package graph;

import javax.swing.table.AbstractTableModel;

import lantenor.XYDataset;

/**
 * Table model of a GraphTablePanel: column 0 holds the x values, each other column a y column of
 * the panel; a column shorter than the table shows blanks below its end.
 */
public class GraphTableModel extends AbstractTableModel {
	private GraphTablePanel p;

	public GraphTableModel(GraphTablePanel p) {
		this.p = p;
	}

	public int getRowCount() {
		return p.getRowCount();
	}

	public int getColumnCount() {
		return p.getColumnCount();
	}

	public String getColumnName(int col) {
		return p.getColumnName(col);
	}

	public Object getValueAt(int row, int col) {
		XYDataset d = col == 0 ? p.xdata : p.yy.elementAt(col - 1).data;
		if (d == null || row >= d.getN()) return "";
		return col == 0 ? (Object) d.getX(row) : p.getValueAt(row, col);
	}

	/** stops telling the table of changes */
	public void closeIt() {
		for (javax.swing.event.TableModelListener l : getTableModelListeners())
			removeTableModelListener(l);
	}
}
