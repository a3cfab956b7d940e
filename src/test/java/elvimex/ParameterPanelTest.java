/*
 * Exercises the parameter panel of a compiled Euler decay model through its Swing components. It
 * covers typing values into the table, Run and Reset, switching integration methods, number format
 * preferences, stored parameter sets saved and reopened, sliders, export and print preview, and
 * the value text field. Components are located by walking the container tree with find, and menu
 * commands by matching item text across the menu bar. Each test does its work inside TestApp.edt
 * so the Swing objects are touched only on the event thread.
 */
package elvimex;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JSlider;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import WellaVan.Model;

class ParameterPanelTest {
  /**
   * Euler is method index 0; the table rows are STARTTIME, STOPTIME, DT, DTOUT, INIT X, k, so INIT
   * X is row 4 and k row 5.
   */
  static final String EQ = "METHOD Euler\nd/dt(X) = -k*X\nINIT X = 1\nk = 0.5\n";

  /**
   * Depth-first search returning the first component p accepts, testing each child before
   * descending into it; null when nothing matches.
   */
  static Component find(Container c, Predicate<Component> p) {
    for (Component k : c.getComponents()) {
      if (p.test(k)) return k;
      if (k instanceof Container && find((Container)k, p) != null) return find((Container)k, p);
    }
    return null;
  }

  static JTable table(ParameterPanel pp) { return (JTable)find(pp, c -> c instanceof JTable); }

  static JButton button(Container pp, String text) {
    return (JButton)find(pp, c -> c instanceof JButton && text.equals(((JButton)c).getText()));
  }

  /**
   * Column 0 of the table model holds the row names.
   */
  static List<Object> names(JTable t) {
    List<Object> l = new ArrayList<>();
    for (int r = 0; r < t.getModel().getRowCount(); ++r) l.add(t.getModel().getValueAt(r, 0));
    return l;
  }

  /**
   * Reads the whole stored trajectory of X into a buffer of getnsteps values and returns its last
   * entry.
   */
  static double lastX(Model m) {
    double[] b = new double[m.getnsteps()];
    m.getdata(m.findsym("X"), b);
    return b[b.length - 1];
  }

  /**
   * Clicks every item with this text in any menu, so a name present in two menus would fire both.
   */
  static void menu(String text) {
    for (int i = 0; i < ElviMex.app.getJMenuBar().getMenuCount(); ++i)
      for (Component c : ElviMex.app.getJMenuBar().getMenu(i).getMenuComponents())
        if (c instanceof JMenuItem && text.equals(((JMenuItem)c).getText())) ((JMenuItem)c).doClick();
  }

  @Test
  void tableTypingResetRunAndMethods() throws Exception {
    Document d = TestApp.newDocument(EQ);
    TestApp.edt(() -> {
      d.compile();
      ParameterPanel pp = d.getParameterPanel();
      JTable t = table(pp);
      Model m = d.getModel();
      assertEquals(List.of("STARTTIME", "STOPTIME", "DT", "DTOUT", "INIT X", "k"), names(t));
      assertEquals(0, pp.imethodsComboBox.getSelectedIndex());
      // Values are entered as text: "2.5e-1" parses to 0.25 for k, and row 4 sets INIT X to 2.
      t.getModel().setValueAt("2.5e-1", 5, 1);
      t.getModel().setValueAt("2", 4, 1);
      assertEquals(0.25, m.getparam(m.findsym("k")));
      // A changed value marks its name with " *".
      assertEquals("k *", t.getModel().getValueAt(5, 0));
      button(pp, "Run").doClick();
      assertNotNull(d.getTopGraph());
      // From X = 2 with k = 0.25 up to time 10, X ends near 2*exp(-2.5); the 0.05 tolerance allows
      // for Euler's error.
      assertEquals(2 * Math.exp(-2.5), lastX(m), 0.05);
      // Reset acts on the selected rows, here INIT X and k, bringing both back to their equation
      // values and dropping the marks.
      t.setRowSelectionInterval(4, 5);
      button(pp, "Reset").doClick();
      assertEquals(List.of("STARTTIME", "STOPTIME", "DT", "DTOUT", "INIT X", "k"), names(t));
      assertEquals(0.5, m.getparam(m.findsym("k")));
      assertEquals(1.0, m.getparam(m.findsym("X")));
      for (int i = 0; i < ElviMex.integrationMethods.length; ++i)
        assertEquals(ElviMex.integrationMethods[i], pp.imethodsComboBox.getItemAt(i));
      // Method index 3 replaces DT by DTMIN and DTMAX and adds TOLERANCE, so the row list follows
      // the chosen method.
      pp.imethodsComboBox.setSelectedIndex(3);
      assertEquals(3, m.getimethod());
      assertEquals(List.of("STARTTIME", "STOPTIME", "DTMIN", "DTMAX", "DTOUT", "TOLERANCE", "INIT X", "k"), names(t));
      d.run_single();
      // With k back at 0.5 from X = 1 this method lands within 0.001 of exp(-5).
      assertEquals(Math.exp(-5), lastX(m), 0.001);
    });
  }

  @Test
  void numberFormatPreferences() throws Exception {
    Document d = TestApp.newDocument("k = 0.123456\n");
    TestApp.edt(() -> {
      d.compile();
      JTable t = table(d.getParameterPanel());
      Prefs p = ElviMex.app.prefs;
      // This model has no INIT row, so row 4 is k; the default 4 decimal places turn 0.123456 into
      // 0.1235.
      assertEquals("0.1235", t.getModel().getValueAt(4, 1));
      String[] keys = { "Precision", "UseExponentialNotation", "ShowOriginalValues" };
      String[] vals = { "2", "true", "true" };
      for (int i = 0; i < 3; ++i) {
        // Each preference is set and then its key notified, which is how the panel learns of the
        // change.
        p.set("Parameters." + keys[i], vals[i]);
        ElviMex.app.notifier.notifyAllListeners(null, "Parameters." + keys[i]);
      }
      // Precision 2 in exponential notation gives 1.2E-1, and ShowOriginalValues adds a third
      // column titled Original.
      assertEquals("1.2E-1", t.getModel().getValueAt(4, 1));
      assertEquals(3, t.getColumnCount());
      assertEquals("Original", t.getColumnName(2));
      p.set("Parameters.Precision", "4");
      p.set("Parameters.UseExponentialNotation", "false");
      p.set("Parameters.ShowOriginalValues", "false");
      // All three are set back but only Precision is notified, and that alone drops the Original
      // column, so the panel rereads every format preference on such a notice.
      ElviMex.app.notifier.notifyAllListeners(null, "Parameters.Precision");
      assertEquals(2, t.getColumnCount());
    });
  }

  @Test
  void parameterSetsAndValuesSavedAndReopened() throws Exception {
    Document d = TestApp.newDocument(EQ);
    File f = Files.createTempFile("pp", ".mmd").toFile();
    TestApp.edt(() -> {
      d.compile();
      // The sets panel sits inside the parameter panel and is found by type.
      ParameterSetsPanel sp = (ParameterSetsPanel)find(d.getParameterPanel(), c -> c instanceof ParameterSetsPanel);
      Model m = d.getModel();
      int k = m.findsym("k");
      m.setParam(k, 0.1);
      // Set a keeps k = 0.1; set b is stored and deleted again, so only a remains.
      sp.storeParamSet("a");
      sp.storeParamSet("b");
      sp.deleteParamSet("b");
      assertNull(sp.findParamSet("b"));
      m.setParam(k, 0.7);
      sp.applyParamSet("a");
      assertEquals(0.1, m.getparam(k));
      // The equation set applies the values written in the equation text.
      sp.applyParamSet(ParameterSetsPanel.equationSetName);
      assertEquals(0.5, m.getparam(k));
      // Recompiling edited equations changes what the equation set applies: 0.6 instead of 0.5.
      d.eqnPane.setText(EQ.replace("0.5", "0.6"));
      d.compile();
      sp.applyParamSet(ParameterSetsPanel.equationSetName);
      assertEquals(0.6, m.getparam(k));
      // The current k of 0.2 and method index 1 are saved with the file, apart from the sets.
      m.setParam(k, 0.2);
      d.getParameterPanel().imethodsComboBox.setSelectedIndex(1);
      d.setFile(f);
      assertTrue(d.save());
    });
    String s = Files.readString(f.toPath());
    // The equation set is not written to the file.
    assertFalse(s.contains("<Name> " + ParameterSetsPanel.equationSetName));
    // Appends a second set named a with k = 0.3 and an empty one named default before the closing
    // tag.
    Files.writeString(f.toPath(), s.replace("</ParamSets>",
        "<ParamSet>\n<Name> a\n<Param> k 0.3\n</ParamSet>\n<ParamSet>\n<Name> default\n</ParamSet>\n</ParamSets>"));
    TestApp.edt(() -> {
      Document o = Document.open(f);
      Model m = o.getModel();
      ParameterPanel pp = o.getParameterPanel();
      // Opening the file shows exactly one parameter panel.
      assertEquals(1, o.getPanels().stream().filter(p -> p instanceof ParameterPanel).count());
      assertEquals(0.2, m.getparam(m.findsym("k")));
      assertEquals(1, m.getimethod());
      assertEquals("Runge-Kutta 2", pp.imethodsComboBox.getSelectedItem());
      // The reopened k differs from its equation default, so its name carries the mark.
      assertEquals("k *", table(pp).getModel().getValueAt(5, 0));
      ParameterSetsPanel sp = (ParameterSetsPanel)find(pp, c -> c instanceof ParameterSetsPanel);
      assertEquals(2, sp.paramSets.size());
      // The set named default is not kept, and applying a gives the appended 0.3, so the later set
      // named a is the one that counts.
      assertNull(sp.findParamSet("default"));
      sp.applyParamSet("a");
      assertEquals(0.3, m.getparam(m.findsym("k")));
    });
  }

  @Test
  void slidersExportAndPreview() throws Exception {
    Document d = TestApp.newDocument(EQ);
    File f = new File(Files.createTempDirectory("pp").toFile(), "t");
    TestApp.edt(() -> {
      d.compile();
      // The Sliders item toggles the slider window of the front document.
      menu("Sliders");
      assertTrue(d.slidersVisible());
      JSlider s = (JSlider)find(d.slidersFrame, c -> "k".equals(c.getName()));
      // The slider for k is found by its component name; position 1000 sets k to 1.0, and the
      // model reruns, so X ends near exp(-10).
      s.setValue(1000);
      Model m = d.getModel();
      assertEquals(1.0, m.getparam(m.findsym("k")));
      assertEquals(Math.exp(-10), lastX(m), 0.01);
      menu("Sliders");
      assertFalse(d.slidersVisible());
      // exportTable writes to the given path with .txt appended, as the file read below shows, in
      // Name,Value form with marked names keeping their star.
      d.getParameterPanel().exportTable(f);
      menu("Parameters");
      menu("Print Preview");
    });
    List<String> lines = Files.readAllLines(new File(f.getPath() + ".txt").toPath());
    assertEquals("Name,Value", lines.get(0));
    assertTrue(lines.contains("k *,1"));
    TestApp.edt(() -> {
      boolean shown = false;
      for (Window w : Window.getWindows())
        if (w instanceof utils.PrintPreview && w.isShowing()) { shown = true; w.dispose(); }
      assertTrue(shown);
    });
  }

  @Test
  void valueFieldKeepsTheWholeValue() throws Exception {
    Document d = TestApp.newDocument("k = 0.123456789\n");
    TestApp.edt(() -> {
      d.compile();
      ParameterPanel pp = d.getParameterPanel();
      JTextField f = (JTextField)find(pp, c -> c instanceof JTextField);
      JTable t = table(pp);
      // Selecting another row and then k loads k into the text field at full precision, not the
      // table's 4 places.
      t.setRowSelectionInterval(3, 3);
      t.setRowSelectionInterval(4, 4);
      assertEquals("0.123456789", f.getText());
      int[] updates = { 0 };
      // Counts table model events to check the key release below updates the row once.
      t.getModel().addTableModelListener(e -> updates[0]++);
      // A key release, even of an arrow key, commits the field's text; the text is unchanged, so k
      // keeps its full value.
      f.dispatchEvent(new java.awt.event.KeyEvent(f, java.awt.event.KeyEvent.KEY_RELEASED, 0, 0,
          java.awt.event.KeyEvent.VK_LEFT, java.awt.event.KeyEvent.CHAR_UNDEFINED));
      assertEquals(0.123456789, d.getModel().getparam(d.getModel().findsym("k")));
      assertEquals(1, updates[0]);
      // Set without a notify, yet reselecting the row rereads it and gives exponential form with
      // every digit; the finally block restores it for later tests on the shared application.
      ElviMex.app.prefs.set("Parameters.UseExponentialNotation", "true");
      try {
        t.setRowSelectionInterval(3, 3);
        t.setRowSelectionInterval(4, 4);
        assertEquals("1.23456789E-1", f.getText());
      } finally {
        ElviMex.app.prefs.set("Parameters.UseExponentialNotation", "false");
      }
    });
  }

  @Test
  void slidersBelongToTheirDocumentAndFollowTheTable() throws Exception {
    Document d1 = TestApp.newDocument(EQ);
    TestApp.edt(() -> {
      d1.compile();
      menu("Sliders");
      // Creating a second document brings it to the front; selecting d1's slider frame makes d1
      // the front document again.
      Document d2 = new Document();
      d1.slidersFrame.setSelected(true);
      assertSame(d1, ElviMex.app.getFrontDocument());
      // Typing in the table moves the slider: 0.1234 at 1000 steps per unit is position 123, while
      // k keeps the typed 0.1234 rather than the slider's rounded value.
      table(d1.getParameterPanel()).getModel().setValueAt("0.1234", 5, 1);
      JSlider s = (JSlider)find(d1.slidersFrame, c -> "k".equals(c.getName()));
      assertEquals(123, s.getValue());
      assertEquals(0.1234, d1.getModel().getparam(d1.getModel().findsym("k")));
      // The menu hides d1's sliders, and d2 never had them shown.
      menu("Sliders");
      assertFalse(d1.slidersVisible());
      assertFalse(d2.slidersVisible());
    });
  }
}
