/*
 * Supplies a table panel's cells in one of three layouts. While creating, cells come straight from
 * the editable matrix mat, with per-column bit sets marking which cells hold entries. In 2D, a
 * grid whose first row is a header; otherwise an x column followed by one column per y series.
 * View column 0 holds row labels, so data columns are shifted by one. When the panel is marked
 * modified, cells read from mat instead of the source data, and edits always write to mat. Number
 * formats are rebuilt whenever one of the watched preference keys changes.
 */
package elvimex;

import java.awt.event.ActionEvent;
import java.text.DecimalFormat;

import javax.swing.table.AbstractTableModel;

import lantenor.YData;

import utils.math.ParseNumber;

class TableModel extends AbstractTableModel implements MadonnaListener {
	private DecimalFormat decimalFormat;
	private DecimalFormat exponentialFormat;
	boolean useExponentialNotation = true;
	TablePanel table;

	public boolean getEditable() {
		return table.editButton.isSelected();
	}

	@Override
	public void somethingChanged(ActionEvent ae) {
		init();
	}

	@Override
	public Document getNotifyDocument() {
		return table.parent.getDoc();
	}

	/**
	 * Precision 2 gives "#######0.##"; the exponential pattern adds precision-2 optional digits
	 * after "0.0", so precision 4 gives "0.0##E0" and precision 2 or less gives "0.0E0".
	 */
	public void init() {
		useExponentialNotation = ElviMex.app.prefs.getAsBoolean(
				prefStrs.Table + "." + prefStrs.UseExponentialNotation, false);
		int precision = ElviMex.app.prefs.getAsInt(prefStrs.Table + "."
				+ prefStrs.Precision, 2);
		String dfstr = "#######0.";
		for (int i = 0; i < precision; i++)
			dfstr += "#";
		decimalFormat = new DecimalFormat(dfstr);
		dfstr = "0.0";
		for (int i = 0; i < precision - 2; i++)
			dfstr += "#";
		dfstr += "E0";
		exponentialFormat = new DecimalFormat(dfstr);
		table.repaint();
	}

	/**
	 * Drops this model from every key it was registered for in the constructor.
	 */
	public void closeIt() {
		Notifier notifier = ElviMex.app.notifier;
		notifier.removeMadonnaListener(this, "*");
	}

	public TableModel(TablePanel table) {
		super();
		this.table = table;
		Notifier notifier = ElviMex.app.notifier;
		notifier.addMadonnaListener(this, prefStrs.Table + "."
				+ prefStrs.Precision);
		notifier.addMadonnaListener(this, prefStrs.Table + "."
				+ prefStrs.UseExponentialNotation);
		notifier.addMadonnaListener(this, prefStrs.Table + "."
				+ prefStrs.Background);
		init();
	}

	@Override
	public String getColumnName(int col) {
		if (table.is2D) {
			if (col == 0)
				return "";
			else {
				if (col == 1)
					return "dim 1";
				else
					return Integer.toString(col - 1);
			}
		} else {
			if (col == 0)
				return "";
			else if (col == 1)
				return table.xlabel;
			else {
				if (table.creating)
					return table.curDataset;
				else
					return table.yy.elementAt(col - 2).label;
			}
		}
	}

	@Override
	public int getColumnCount() {
		if (table.creating) {
			// One extra column for row labels; an empty or absent matrix yields no columns.
			return table.mat != null && table.mat.length != 0 ? table.mat[0].length + 1
					: 0;
		}
		if (table.is2D && table.xyzdata != null)
			return table.xyzdata.getN() + 1;

		// The y series plus the x column plus the row-label column.
		if (table.yy != null)
			return table.yy.size() + 1 + 1;
		else
			return 1;
	}

	@Override
	public int getRowCount() {
		if (table.creating)
			return table.mat.length;
		if (table.is2D && table.xyzdata != null)
			return table.xyzdata.getM();
		if (table.xdata != null)
			return table.xdata.getN();
		return 0;
	}

	private String get_old_cell_string(int row, int col) {
		// Clears modified for the read so the cell comes from the source data, then restores the
		// flag; used to compare an edit with the original value.
		boolean b = table.modified;
		table.modified = false;
		String s = get_cell_string(row, col);
		table.modified = b;
		return s;
	}

	private String get_cell_string(int row, int col) {
		double val;
		String str = null;
		// getValueAt lowers 2D rows by one for its bounds check, so this restores the table row;
		// row 0 is the grid's header row.
		if (table.is2D)
			row++;
		if (row < 0)
			return "";
		
		boolean ok = true;
		lantenor.YData ydata;
		
		if (table.creating && !table.isCellSet(row, col))
			return "";
		
		if (table.modified)	{
			if (table.is2D) {
				if ((0 <= col && col < table.mat[0].length)
						&& (0 <= row && row < table.mat.length))
					val = table.mat[row][col];
				else {
					val = Double.NaN;
					ok = false;
				}
			} else {
				if ((0 <= col && col < table.mat[0].length)
						&& (0 <= row && row < table.mat.length))
					val = table.mat[row][col];
				else {
					val = Double.NaN;
					ok = false;
				}
			}
		} else {
			if (table.is2D) {
				if (row < table.xyzdata.getM() && col < table.xyzdata.getN())
					val = table.xyzdata.getZ(row, col);
				else {
					val = Double.NaN;
					ok = false;
				}
			} else {
				// The row's x value is used to look up each series' y; a series with no point at
				// that x shows a blank cell.
				val = table.xdata.getX(row);
				if (col > 0) {
					ydata = table.yy.elementAt(col - 1);
					if (ydata.exists(val))
						val = ydata.data.getY(val);
					else {
						ok = false;
					}
				}
			}
		}

		if (ok) {
			// The header row and the first data column use the plain format; only other values may
			// use exponential notation.
			if ((table.is2D && row == 0) || col == 0)
				str = format_entry(val, 0);
			else
				str = format_entry(val, 1);
		}
		if (str != null)
			return str;
		return "";
	}

	private String format_entry(double val, int index) {
		if (useExponentialNotation && index > 0)
			return exponentialFormat.format(val);
		else
			return decimalFormat.format(val);
	}

	@Override
	public Object getValueAt(int row, int col) {
		// In 2D the header row shows "dim 2" and later rows show their table index; in 1D rows are
		// numbered from 1.
		if (col == 0) {
			if (table.is2D && row == 0)
				return "dim 2";
			else
				return Integer.toString(row + (table.is2D ? 0 : 1));
		} else if (table.is2D && row == 0 && col == 1)
			return "";

		if (table.is2D)
			row--;
		if (row < getRowCount() && col < getColumnCount()) {
			return get_cell_string(row, col - 1);
		} else {
			return null;
		}
	}

	@Override
	public boolean isCellEditable(int row, int col) {
		if (table.is2D) {
			if (col == 1 && row == 0)
				return false;
		}
		return table.editButton.isSelected() && col > 0;
	}

	@Override
	public void setValueAt(Object value, int row, int col) {
		double d = 0;
		boolean clear = false;
		// In creating mode an empty entry clears the cell; otherwise text that cannot be parsed
		// leaves the table unchanged.
		if (table.creating && "".equals(value))
			clear = true;
		else {
			try {
				d = ParseNumber.parseDoubleValue((String) value);
			} catch (Exception e) {
				return;
			}
		}
		col--;
		if (table.is2D) {
			if ((0 <= row && row < table.mat.length)
					&& ((0 <= col && col < table.mat[0].length))) {
				if (table.creating) {
					if (clear)
						table.set[col].clear(row);
					else
						table.set[col].set(row);
				} else {
					// Passes row - 1 because get_cell_string adds one in 2D; an edit matching the
					// text shown is dropped, so the table is not marked modified.
					String old = get_old_cell_string(row - 1, col);
					if (old == null || old.equals(value))
						return;
				}
				table.mat[row][col] = d;
				table.setModified(true);
			} else {
				System.out.println("trying to write outside of mat at position ("
						+ row + ", " + col + ")");
			}
		} else {
			if ((0 <= row && row < table.mat.length)
					&& ((0 <= col && col < table.mat[0].length))) {
				if (table.creating) {
					if (clear)
						table.set[col].clear(row);
					else
						table.set[col].set(row);
				} else {
					String old = get_old_cell_string(row, col);
					if (old == null || old.equals(value))
						return;
				}
						
				table.mat[row][col] = d;
				table.setModified(true);
			} else {
				System.out.println("trying to write outside of mat at position ("
						+ row + ", " + col + ")");
			}
		}

		// Restores the view column for the update event; in creating mode the matrix may then
		// grow.
		col++;
		fireTableCellUpdated(row, col);

		if (table.creating)
			table.growIfNeeded();
	}
}
