/*
 * Drives whole documents through the running application on the event thread and checks what a
 * user would see. The checks cover a decay model run into a graph, a compile error reported by
 * line with no graph made, and save and reopen keeping both the edited value and the equation
 * default of k. They also cover the save question on quit with changes, notifications filtered by
 * key and document, and a result read against a decreasing x. Each test builds its document with
 * TestApp.newDocument, so all tests share the one started application.
 */
package elvimex;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import graph.COutputFrame;
import lantenor.Range;
import lantenor.XYDataset;
import utils.math.Matrix;

class DocumentTest {
  /**
   * Exponential decay X' = -k*X from X = 1; with the stop time of 10 asserted below, X ends near
   * exp(-0.5*10) = exp(-5).
   */
  static final String DECAY = "d/dt(X) = -k*X\nINIT X = 1\nk = 0.5\n";

  /**
   * Runs the model once on the event thread and returns the newest run of the top graph; the
   * assertNotNull makes a run that produced no graph fail here rather than with a null pointer
   * further on.
   */
  static Run runOf(Document doc) throws Exception {
    TestApp.edt(() -> doc.run_single());
    COutputFrame g = doc.getTopGraph();
    assertNotNull(g);
    return (Run)g.get_runs().lastElement();
  }

  @Test
  void runShowsTheDecayInAGraph() throws Exception {
    Document doc = TestApp.newDocument(DECAY);
    Run run = runOf(doc);
    Matrix m = run.get_data();
    // Column 0 of the run data is time and column 1 is X, so the last row holds the state at the
    // stop time.
    int last = m.getRows() - 1;
    assertEquals(10.0, m.get(last, 0), 1e-9);
    assertEquals(Math.exp(-5), m.get(last, 1), 1e-4);
    assertEquals(1, doc.getTopGraph().get_cview().plot.dsets.size());
    assertEquals("X", doc.getTopGraph().get_cview().plot.dsets.get(0).label);
  }

  @Test
  void compileErrorIsShownAndNoRunIsMade() throws Exception {
    // The second equation ends in a dangling operator, so the compiler message must carry its line
    // prefix.
    Document doc = TestApp.newDocument("X = 1\nY = 3 +\n");
    TestApp.edt(() -> doc.run_single());
    String msg = TestApp.takeMessage();
    assertNotNull(msg);
    assertTrue(msg.startsWith("line 2:"), msg);
    // A failed compile leaves the document without a graph.
    assertNull(doc.getTopGraph());
  }

  @Test
  void saveAndOpenGiveTheSameModel() throws Exception {
    Document doc = TestApp.newDocument(DECAY);
    File f = Files.createTempFile("decay", ".txt").toFile();
    TestApp.edt(() -> {
      doc.compile();
      // k is changed after compiling, so the file must carry the current 0.3 apart from the
      // equation text, whose k = 0.5 stays the default.
      doc.getModel().setparam(doc.getModel().findsym("k"), 0.3);
      doc.setFile(f);
      assertTrue(doc.save());
    });
    // A successful save clears the dirty flag; read here after the event-thread job has finished.
    assertFalse(doc.isDirty());
    // One-element array so the lambda on the event thread can hand the opened document back.
    Document[] back = { null };
    TestApp.edt(() -> back[0] = Document.open(f));
    assertEquals(DECAY, back[0].eqnPane.getText());
    assertEquals(0.3, back[0].getModel().getparam(back[0].getModel().findsym("k")));
    // The last parameter's default still comes from the equations, 0.5, while its current value is
    // the saved 0.3.
    assertEquals(0.5, back[0].get_parm_info(back[0].get_nparms() - 1).dfl);
  }

  @Test
  void quitWithChangesAsksToSave() throws Exception {
    Document doc = TestApp.newDocument(DECAY);
    // A new document whose text was set counts as changed, so shutdown has to ask before closing.
    assertTrue(doc.isDirty());
    // invokeLater rather than edt: the save question is modal and would block invokeAndWait until
    // answered, so takeMessage reads and closes it instead.
    SwingUtilities.invokeLater(() -> ElviMex.app.shutdown());
    String msg = TestApp.takeMessage();
    assertNotNull(msg);
    assertTrue(msg.startsWith("Save changes to "), msg);
    // Closing the question without an answer leaves the document open.
    assertTrue(ElviMex.app.getDocuments().contains(doc));
  }

  /**
   * Records the action command of each notification it gets and names the one document it listens
   * for.
   */
  static class Listener implements MadonnaListener {
    Document doc;
    Vector<String> heard = new Vector<String>();
    Listener(Document d) { doc = d; }
    public void somethingChanged(ActionEvent ae) { heard.add(ae.getActionCommand()); }
    public Document getNotifyDocument() { return doc; }
  }

  @Test
  void notificationsReachOnlyTheirKeyAndDocument() throws Exception {
    ElviMex app = TestApp.start();
    Document d1 = TestApp.newDocument(""), d2 = TestApp.newDocument("");
    Listener a = new Listener(d1), b = new Listener(d2);
    // a and b listen on the same preference key but for different documents; b alone also listens
    // on repair.
    app.notifier.addMadonnaListener(a, "Table.Precision");
    app.notifier.addMadonnaListener(b, "Table.Precision");
    app.notifier.addMadonnaListener(b, "repair");
    // Setting a preference notifies that key's listeners by itself, so a hears it without an
    // explicit notify.
    app.prefs.set("Table.Precision", "3");
    assertEquals(3, app.prefs.getAsInt("Table.Precision", 2));
    assertEquals(java.util.List.of("Table.Precision"), a.heard);
    // A notification naming a document reaches only that document's listeners: d1's repair reaches
    // no one, since a does not listen on repair, and d2's reaches b.
    app.notifier.notifyAllListeners(d1, "repair");
    app.notifier.notifyAllListeners(d2, "repair");
    assertEquals(java.util.List.of("Table.Precision"), a.heard);
    assertEquals(java.util.List.of("Table.Precision", "repair"), b.heard);
    // Removing with "*" drops b from every key, so even a notification with no document adds
    // nothing to b.
    app.notifier.removeMadonnaListener(b, "*");
    app.notifier.notifyAllListeners(null, "repair");
    assertEquals(2, b.heard.size());
    // Unregistering a as well keeps the shared notifier from delivering to these listeners in
    // later tests.
    app.notifier.removeMadonnaListener(a, "*");
  }

  @Test
  void resultAgainstADecreasingXIsReversed() throws Exception {
    Run run = runOf(TestApp.newDocument(DECAY));
    // Time (result 0) taken against X (result 1): X falls as time grows, so the points come back
    // reversed to make x ascend, which puts the last time, 10, first.
    XYDataset d = run.get_result(0).get_data(run.get_result(1), 0);
    assertTrue(d.getX(0) < d.getX(d.getN() - 1));
    assertEquals(10.0, d.getY(0), 1e-9);
    // The range of X spans its start value 1 down to exp(-5) at the stop time.
    Range r = run.get_result(1).get_data_range();
    assertEquals(1.0, r.max(), 1e-12);
    assertEquals(Math.exp(-5), r.min(), 1e-4);
  }
}
