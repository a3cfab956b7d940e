package elvimex;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;

import lantenor.DS1;
import lantenor.DSEntry;
import lantenor.XYDataset;
import lantenor.XYZDataset;
import lantenor.YData;

/**
 * The table of the dataset selected in the datasets window, with its Edit button and plot
 * options. mat holds a copy of the values shown; edits go there and are stored in the dataset
 * by saveChanges().
 */
public class TablePanel extends JPanel {
  DatasetsPanel parent;
  JToggleButton editButton = new JToggleButton("Edit");
  JCheckBox plotPointsCheck = new JCheckBox("Plot points");
  JCheckBox plotLinesCheck = new JCheckBox("Plot lines");
  boolean is2D = false;
  /** a new dataset is being typed in */
  boolean creating = false;
  /** mat holds edits not yet stored */
  boolean modified = false;
  String xlabel = "x";
  /** the name of the dataset shown */
  String curDataset;
  /** the y columns of a 1-D table */
  Vector<YData> yy;
  /** mat[row][col]: 1-D rows are points (x, y); 2-D it is the grid, coordinates included */
  double[][] mat;
  XYZDataset xyzdata;
  XYDataset xdata;
  /** the cells typed in while creating, by column */
  BitSet[] set;
  TableModel model;
  JTable jtable;

  public TablePanel(DatasetsPanel parent) {
    this.parent = parent;
    model = new TableModel(this);
    jtable = new JTable(model);
    jtable.getTableHeader().setReorderingAllowed(false);
    editButton.addActionListener(e -> {
      if (!editButton.isSelected()) saveChanges();
    });
    plotPointsCheck.addActionListener(e -> setPlotFlags());
    plotLinesCheck.addActionListener(e -> setPlotFlags());
    JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
    top.add(editButton);
    top.add(plotPointsCheck);
    top.add(plotLinesCheck);
    plotPointsCheck.setEnabled(false);
    plotLinesCheck.setEnabled(false);
    setLayout(new BorderLayout());
    add(top, BorderLayout.NORTH);
    add(new JScrollPane(jtable), BorderLayout.CENTER);
  }

  private DatasetManager dsm() { return parent.getDoc().getDatasetManager(); }

  /** stores the plot boxes in the dataset shown */
  private void setPlotFlags() {
    DSEntry d = curDataset == null ? null : dsm().find(curDataset);
    if (d == null) return;
    d.setPlotPoints(plotPointsCheck.isSelected());
    d.setPlotLines(plotLinesCheck.isSelected());
    dsm().notify("dataset.modified");
  }

  public boolean isCellSet(int row, int col) {
    return col < set.length && set[col].get(row);
  }

  public void setModified(boolean b) { modified = b; }

  /** shows the dataset of that name (none when null), first storing the edits of the one shown */
  public void setCurDataset(String name) throws Exception {
    saveChanges();
    curDataset = name;
    DSEntry d = name == null ? null : dsm().find(name);
    xdata = null;
    xyzdata = null;
    yy = null;
    mat = null;
    is2D = d instanceof XYZDataset;
    if (is2D) {
      xyzdata = (XYZDataset)d;
      mat = new double[xyzdata.getM()][xyzdata.getN()];
      for (int r = 0; r < mat.length; r++)
        for (int c = 0; c < mat[0].length; c++)
          mat[r][c] = xyzdata.getZ(r, c);
    }
    else if (d instanceof XYDataset) {
      xdata = (XYDataset)d;
      yy = new Vector<YData>();
      yy.addElement(new YData(xdata, name));
      mat = new double[xdata.getN()][2];
      for (int i = 0; i < mat.length; i++) {
        mat[i][0] = xdata.getX(i);
        mat[i][1] = xdata.getY(i);
      }
    }
    model.fireTableStructureChanged();
  }

  /** starts typing a new dataset of that name into an empty table */
  public void create(String id, boolean is2D) {
    curDataset = id;
    this.is2D = is2D;
    creating = true;
    xdata = null;
    xyzdata = null;
    yy = null;
    mat = new double[is2D ? 2 : 1][2];
    set = new BitSet[] { new BitSet(), new BitSet() };
    editButton.setSelected(true);
    model.fireTableStructureChanged();
  }

  /** adds an empty row when a cell of the last row is typed in, and an empty column in 2-D */
  public void growIfNeeded() {
    int m = mat.length, n = mat[0].length;
    boolean row = false, col = false;
    for (int c = 0; c < n; c++)
      row |= set[c].get(m - 1);
    col = is2D && !set[n - 1].isEmpty();
    if (!row && !col) return;
    double[][] g = new double[row ? m + 1 : m][];
    for (int r = 0; r < g.length; r++)
      g[r] = Arrays.copyOf(r < m ? mat[r] : new double[n], col ? n + 1 : n);
    mat = g;
    if (col) {
      set = Arrays.copyOf(set, n + 1);
      set[n] = new BitSet();
      model.fireTableStructureChanged();
    }
    else
      model.fireTableRowsInserted(m, m);
  }

  /**
   * Stores the values typed or edited in the dataset. A new 1-D dataset keeps the rows with x and
   * y typed in, sorted by x; a new 2-D one the rows and columns up to the last typed in.
   */
  public boolean saveChanges() {
    if (jtable.isEditing()) jtable.getCellEditor().stopCellEditing();
    if (!creating && !modified) return true;
    double[][] m = mat;
    if (creating) {
      int rows = 0, cols = 0;
      for (int c = 0; c < set.length; c++) {
        if (!set[c].isEmpty()) cols = c + 1;
        rows = Math.max(rows, set[c].length());
      }
      if (is2D) {
        m = new double[rows][];
        for (int r = 0; r < rows; r++)
          m[r] = Arrays.copyOf(mat[r], cols);
      }
      else {
        Vector<double[]> v = new Vector<double[]>();
        for (int r = 0; r < mat.length; r++)
          if (set[0].get(r) && set[1].get(r)) v.addElement(mat[r]);
        m = v.toArray(new double[0][]);
      }
    }
    creating = false;
    modified = false;
    if (curDataset == null || m.length < (is2D ? 2 : 1) || (is2D && m[0].length < 2)) return true;
    DSEntry old = dsm().find(curDataset);
    DSEntry d;
    if (is2D) {
      m[0][0] = Double.NaN;
      d = new XYZDataset(curDataset, m);
    }
    else {
      m = m.clone();
      Arrays.sort(m, (a, b) -> Double.compare(a[0], b[0]));
      double[][] xy = new double[2][m.length];
      for (int i = 0; i < m.length; i++) {
        xy[0][i] = m[i][0];
        xy[1][i] = m[i][1];
      }
      d = new DS1(curDataset, xy);
    }
    if (old != null) {
      d.setPlotPoints(old.getPlotPoints());
      d.setPlotLines(old.getPlotLines());
    }
    dsm().addDataset(d);
    return true;
  }

  /** writes the values shown, tab- or comma-separated; a 2-D table starts with an empty cell */
  public void saveMe(BufferedWriter bw, boolean csv) throws IOException {
    if (mat == null) return;
    String sep = csv ? "," : "\t";
    for (int r = 0; r < mat.length; r++) {
      StringBuilder sb = new StringBuilder();
      for (int c = 0; c < mat[r].length; c++)
        sb.append(c > 0 ? sep : "").append(is2D && r == 0 && c == 0 ? "" : String.valueOf(mat[r][c]));
      bw.write(sb + "\n");
    }
  }
}
