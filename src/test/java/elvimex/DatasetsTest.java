/*
 * Exercises the datasets window of a document built on a small decay model. The tests cover
 * importing 1-D and 2-D text, creating, editing, renaming, exporting and discarding datasets,
 * saving plot flags, and plotting in the graph. open imports each given text as #d0, #d1 and so
 * on, and keeps the document and its DatasetsPanel in fields. find searches a component tree depth
 * first. Clicks that open modal dialogs are queued on the event thread while the test thread polls
 * for the dialog.
 */
package elvimex;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.*;
import java.io.*;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;
import javax.swing.*;

import org.junit.jupiter.api.Test;

import lantenor.*;

class DatasetsTest {
  Document doc;
  DatasetsPanel p;

  /** a document and its datasets window holding these files' datasets */
  void open(String... files) throws Exception {
    doc = TestApp.newDocument("d/dt(X) = -k*X\nINIT X = 1\nk = 0.5\n");
    TestApp.edt(() -> {
      int i = 0;
      // Each text gets its own temporary directory under the name d<i>.txt, so the datasets are
      // named #d0, #d1 in order.
      for (String s : files) doc.importDataset(file("d" + i++ + ".txt", s));
      doc.showDatasetsPanel();
      p = (DatasetsPanel)doc.findPanel(DatasetsPanel.class);
    });
  }

  static File file(String name, String text) throws IOException {
    File f = new File(Files.createTempDirectory("ds").toFile(), name);
    Files.writeString(f.toPath(), text);
    return f;
  }

  static <T extends Component> T find(Container c, Class<T> k, String text) {
    for (Component x : c.getComponents()) {
      // Text is compared through AbstractButton, so pass non-null text only for button classes;
      // null matches the first component of class k.
      if (k.isInstance(x) && (text == null || text.equals(((AbstractButton)x).getText()))) return k.cast(x);
      if (x instanceof Container) {
        T t = find((Container)x, k, text);
        if (t != null) return t;
      }
    }
    return null;
  }

  TablePanel table() { return find(p, TablePanel.class, null); }

  JList<?> list() { return find(p, JList.class, null); }

  /** clicks the button later (it opens a modal dialog) and gives that dialog */
  ButtonDialog clickForDialog(String text) throws Exception {
    JButton b = find(p, JButton.class, text);
    SwingUtilities.invokeLater(b::doClick);
    // Polls up to 50 times, 100 ms apart (about 5 s), for any showing ButtonDialog, then fails.
    for (int i = 0; i < 50; i++, Thread.sleep(100))
      for (Window w : Window.getWindows())
        if (w instanceof ButtonDialog && w.isShowing()) return (ButtonDialog)w;
    throw new AssertionError("no dialog");
  }

  static void waitClosed(Window w) throws Exception {
    // Gives up after about 5 s even if the window stays open; the caller's assertions then show
    // the failure.
    for (int i = 0; i < 50 && w.isShowing(); i++) Thread.sleep(100);
  }

  @Test
  void importSortsRowsByX() throws Exception {
    open("3,0.6\n1,0.9\n2,0.25\n");
    TestApp.edt(() -> {
      JTable t = table().jtable;
      // Rows come back sorted by x (1, 2, 3) with their y values, as text; column 0 is not
      // checked.
      assertEquals(List.of("1", "0.9", "2", "0.25", "3", "0.6"),
          List.of(t.getValueAt(0, 1), t.getValueAt(0, 2), t.getValueAt(1, 1), t.getValueAt(1, 2), t.getValueAt(2, 1), t.getValueAt(2, 2)));
    });
  }

  @Test
  void importOneAndTwoDimensions() throws Exception {
    // The first text holds tab-separated pairs. The second has an empty corner and x values 10 and
    // 20 in its first row, which makes it 2-D.
    open("0\t1\n1\t3\n2\t5\n", ",10,20\n1,5,6\n2,7,8\n");
    TestApp.edt(() -> {
      assertEquals(List.of("#d0 (1-D)", "#d1 (2-D)"), doc.get_dsm().getDescriptionNames());
      assertEquals(2, list().getModel().getSize());
      JTable t = table().jtable;
      assertEquals("dim 1", t.getColumnName(1));
      assertEquals("dim 2", t.getValueAt(0, 0));
      // The table shows grid cell (r, c) at row r, column c + 1, so 10 = grid[0][1] sits at (0, 2)
      // and 8 = grid[2][2] at (2, 3).
      assertEquals("10", t.getValueAt(0, 2));
      assertEquals("2", t.getValueAt(2, 1));
      assertEquals("8", t.getValueAt(2, 3));
      p.setCurDatasetIndex(0);
      // Switching to #d0 shows its pairs, with row 2 holding y = 5 for x = 2.
      assertEquals("5", t.getValueAt(2, 2));
      doc.importDataset(file("bad.csv", "1,2\n3,x\n"));
    });
    // A non-number cell gives a message and adds no dataset, so two remain.
    assertTrue(TestApp.takeMessage().startsWith("Cannot import bad.csv"));
    assertEquals(2, doc.get_dsm().getDatasets().size());
  }

  @Test
  void createByTyping() throws Exception {
    open();
    ButtonDialog d = clickForDialog(cn.createStr);
    TestApp.edt(() -> {
      find(d.getContentPane(), JTextField.class, null).setText("new");
      find(d.getContentPane(), JButton.class, cn.okStr).doClick();
    });
    waitClosed(d);
    TestApp.edt(() -> {
      JTable t = table().jtable;
      // A new dataset starts with one empty row; typing in the last row adds another, giving 3
      // rows after two points.
      assertEquals(1, t.getRowCount());
      t.setValueAt("2", 0, 1);
      t.setValueAt("4", 0, 2);
      t.setValueAt("1", 1, 1);
      t.setValueAt("3", 1, 2);
      assertEquals(3, t.getRowCount());
      // editButton commits the table. The points typed as (2, 4) and (1, 3) are stored sorted by
      // x, so x(0) = 1 and y(1) = 4.
      table().editButton.doClick();
      DS1 ds = (DS1)doc.get_dsm().find("#new");
      assertEquals(2, ds.getN());
      assertEquals(1, ds.getX(0));
      assertEquals(4, ds.getY(1));
      assertEquals("#new (1-D)", list().getSelectedValue());
    });
  }

  @Test
  void editKeptWhenSelectionMoves() throws Exception {
    open("0\t1\n1\t3\n", "5\t6\n");
    TestApp.edt(() -> {
      p.setCurDatasetIndex(0);
      table().editButton.doClick();
      table().jtable.setValueAt("9", 1, 2);
      p.setCurDatasetIndex(1);
      // Moving the selection keeps the unfinished edit, so y(1) of #d0 becomes 9.
      assertEquals(9, ((DS1)doc.get_dsm().find("#d0")).getY(1));
    });
  }

  @Test
  void renameRefusesEmptyOrTakenName() throws Exception {
    open("0\t1\n", "0\t2\n");
    ButtonDialog d = clickForDialog(cn.renameStr);
    TestApp.edt(() -> {
      JTextField f = find(d.getContentPane(), JTextField.class, null);
      JButton ok = find(d.getContentPane(), JButton.class, cn.okStr);
      f.setText("");
      // OK is disabled for an empty name and for "d0", which is taken. The name is typed without
      // '#', which the stored name gets.
      assertFalse(ok.isEnabled());
      f.setText("d0");
      assertFalse(ok.isEnabled());
      f.setText("fresh");
      ok.doClick();
    });
    waitClosed(d);
    assertEquals(List.of("#d0", "#fresh"), doc.get_dsm().getDatasetNames());
  }

  @Test
  void exportTxtAndCsv() throws Exception {
    open("0\t1\n1\t3\n", ",10,20\n1,5,6\n");
    StringWriter txt = new StringWriter(), csv = new StringWriter();
    TestApp.edt(() -> {
      for (int i = 0; i < 2; i++) {
        p.setCurDatasetIndex(i);
        BufferedWriter bw = new BufferedWriter(i == 0 ? txt : csv);
        p.saveTable(bw, i == 1);
        bw.flush();
      }
    });
    // Export writes the current dataset's numbers as doubles with no header: tabs for #d0, commas
    // for the 2-D #d1, keeping its empty corner.
    assertEquals("0.0\t1.0\n1.0\t3.0\n", txt.toString());
    assertEquals(",10.0,20.0\n1.0,5.0,6.0\n", csv.toString());
  }

  @Test
  void discardOneOrSeveral() throws Exception {
    open("0\t1\n", "0\t2\n", "0\t3\n", "0\t4\n");
    TestApp.edt(() -> {
      list().setSelectedIndices(new int[] { 0, 2 });
      // With false, the selected #d0 and #d2 are removed without any prompt being answered.
      p.discard_selected_datasets(false);
      assertEquals(List.of("#d1", "#d3"), doc.get_dsm().getDatasetNames());
      p.setCurDatasetIndex(1);
    });
    // The Discard button asks first; the loop finds the showing dialog's JOptionPane and answers
    // Yes, and after 300 ms only #d1 is left.
    SwingUtilities.invokeLater(find(p, JButton.class, cn.discardStr)::doClick);
    JOptionPane[] op = { null };
    for (int i = 0; i < 50 && op[0] == null; i++, Thread.sleep(100))
      for (Window w : Window.getWindows())
        if (w instanceof JDialog && w.isShowing()) op[0] = find((JDialog)w, JOptionPane.class, null);
    TestApp.edt(() -> op[0].setValue(JOptionPane.YES_OPTION));
    Thread.sleep(300);
    assertEquals(List.of("#d1"), doc.get_dsm().getDatasetNames());
  }

  @Test
  void plotFlagsSavedAndReopened() throws Exception {
    open("0\t1\n1\t3\n", ",10,20\n1,5,6\n");
    File f = file("m.mmd", "");
    TestApp.edt(() -> {
      p.setCurDatasetIndex(0);
      table().plotLinesCheck.doClick();
      // Each click flips the default, giving lines on and points off.
      table().plotPointsCheck.doClick();
      DSEntry ds = doc.get_dsm().find("#d0");
      assertTrue(ds.getPlotLines());
      assertFalse(ds.getPlotPoints());
      doc.setFile(f);
      assertTrue(doc.save());
      Document d2 = Document.open(f);
      DS1 a = (DS1)d2.get_dsm().find("#d0");
      assertTrue(a.getPlotLines() && !a.getPlotPoints());
      assertEquals(3, a.getY(1));
      // Reopened 2-D data keep z at grid row 1, column 2.
      assertEquals(6, ((XYZDataset)d2.get_dsm().find("#d1")).getZ(1, 2));
    });
  }

  @Test
  void plottedInGraph() throws Exception {
    open("0\t1\n1\t3\n");
    TestApp.edt(() -> {
      doc.run_single();
      Vector<?> y = doc.getTopGraph().get_cview().get_yvars();
      // The run adds #d0 to the graph's y variables.
      assertTrue(y.stream().anyMatch(v -> new DatID("#d0").equals(((YVarID)v).getVarID())));
      // the open graph follows the changes made in the datasets window, before any new run
      Vector<Dataset> plotted = doc.getTopGraph().get_cview().plot.dsets;
      assertFalse(plotted.lastElement().getLines());
      table().plotLinesCheck.doClick();
      assertTrue(plotted.lastElement().getLines());
      assertTrue(table().plotLinesCheck.isSelected());
      doc.get_dsm().rename("#d0", "#e");
      assertEquals("#e", plotted.lastElement().label);
      doc.get_dsm().remove("#e");
      // Removing the dataset takes every '#'-labelled dataset out of the plot.
      assertTrue(plotted.stream().noneMatch(ds -> ds.label.startsWith("#")));
    });
  }
}
