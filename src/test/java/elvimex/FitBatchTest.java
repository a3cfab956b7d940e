/*
 * Checks curve fitting and batch runs on the decay model. The cases are a fit of k against data
 * generated with k = 0.3, a fit stopped midway from its progress window, the message when no
 * dataset exists, a batch of three runs over k, and the series rules with a saved array series
 * reopened from file. curveFit hands back the thread the fit runs on, so the tests join it and
 * then let the event queue drain before reading results.
 */
package elvimex;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.io.File;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import graph.COutputFrame;
import lantenor.DS1;

class FitBatchTest {
  static final String DECAY = "d/dt(X) = -k*X\nINIT X = 1\nk = 0.5\n";

  /** a decay document with the dataset "#d" made from k = 0.3 */
  static Document decayWithData(String extra) throws Exception {
    Document doc = TestApp.newDocument(DECAY + extra);
    // Row 0 holds times 0 to 10 and row 1 the exact decay exp(-0.3 t), so a perfect fit gives k =
    // 0.3.
    double[][] d = new double[2][11];
    for (int i = 0; i <= 10; ++i) {
      d[0][i] = i;
      d[1][i] = Math.exp(-0.3 * i);
    }
    TestApp.edt(() -> doc.get_dsm().addDataset(new DS1("#d", d)));
    return doc;
  }

  static Thread fit(Document doc, double tol) throws Exception {
    Vector<OptParm> v = new Vector<OptParm>();
    v.addElement(new OptParm("k", 0.5, 0.4, 0, 10));
    Thread[] t = { null };
    // The call has to run on the event thread, so the returned fit thread is passed out through
    // the array.
    TestApp.edt(() -> t[0] = doc.curveFit(v, "X", "#d", tol));
    return t[0];
  }

  static double k(Document doc) {
    return doc.getModel().getparam(doc.getModel().findsym("k"));
  }

  @Test
  void curveFitFindsTheRateAndShowsTheRmsNote() throws Exception {
    Document doc = decayWithData("");
    fit(doc, 1e-5).join();
    // Two empty jobs let updates the fit thread queued, and any those queue in turn, run before
    // the assertions.
    TestApp.edt(() -> {});
    TestApp.edt(() -> {});
    assertEquals(0.3, k(doc), 0.001);
    String note = doc.getTopGraph().get_cview().rmse.getText();
    assertTrue(note.startsWith("Root Mean Square: "), note);
    // substring(18) skips the 18-character prefix "Root Mean Square: " to parse the error value.
    assertTrue(Double.parseDouble(note.substring(18)) < 0.001, note);
  }

  @Test
  void stoppedFitKeepsItsBestValues() throws Exception {
    // A very small DT makes each model run slow, so the fit is still running when Stop is pressed.
    Document doc = decayWithData("DT = 0.00001\nDTOUT = 0.1\n");
    Thread t = fit(doc, 0);
    ProgressPanel[] p = { null };
    // Polls up to 200 times, 50 ms apart, until a showing progress window reports iteration 4 or
    // later, so the fit has best values to keep before Stop.
    for (int i = 0; i < 200 && (p[0] == null || !p[0].status.getText().matches(".*Iteration ([4-9]|\\d\\d+),.*")); ++i) {
      Thread.sleep(50);
      TestApp.edt(() -> {
        for (Window w : Window.getWindows())
          if (w instanceof ProgressPanel && w.isShowing()) p[0] = (ProgressPanel)w;
      });
    }
    assertTrue(t.isAlive(), "the fit ended before Stop");
    // Stop is clicked on the event thread; the fit thread then has 10 s to end.
    TestApp.edt(() -> p[0].stopButton.doClick());
    t.join(10000);
    assertFalse(t.isAlive());
    // After stopping, k holds the best value found so far, within 0.1 of the true 0.3.
    assertEquals(0.3, k(doc), 0.1);
  }

  @Test
  void curveFitWithoutDatasetIsTold() throws Exception {
    Document doc = TestApp.newDocument(DECAY);
    // Confirming the fit dialog with no dataset loaded must produce a message naming datasets.
    TestApp.edt(() -> new CurveFitDialog(doc).okButton.doClick());
    assertTrue(TestApp.takeMessage().contains("dataset"));
  }

  @Test
  void batchShowsEveryRunAndRestoresTheParameter() throws Exception {
    Document doc = TestApp.newDocument(DECAY);
    TestApp.edt(() -> {
      BatchRunsDialog d = new BatchRunsDialog(doc);
      // Three runs over k from 0.1 to 0.5 step by 0.2, as the suffixes checked below show.
      d.parmCombo.setSelectedItem("k");
      d.runsField.setText("3");
      d.initialField.setText("0.1");
      d.finalField.setText("0.5");
      d.okButton.doClick();
    });
    Vector<?> runs = doc.getTopGraph().get_runs();
    assertEquals(3, runs.size());
    String[] v = { "0.1", "0.3", "0.5" };
    for (int i = 0; i < 3; ++i)
      assertEquals(" [k=" + v[i] + "]", ((Run)runs.elementAt(i)).get_suffix());
    // k reads 0.5 after the three runs, the value it had before them.
    assertEquals(0.5, k(doc));
  }

  @Test
  void seriesRules() throws Exception {
    // A geometric series of 3 runs from 1 to 100 has ratio 10, so value(1) is 10; with both ends
    // negative the ratio is still 10 and value(1) is -10.
    assertEquals(10, new Series(Series.GEOMETRIC, 3, 1, 100).value(1), 1e-9);
    assertEquals(-10, new Series(Series.GEOMETRIC, 3, -1, -100).value(1), 1e-9);
    Document doc = TestApp.newDocument(DECAY);
    File f = File.createTempFile("batch", ".mmd");
    TestApp.edt(() -> {
      BatchRunsDialog d = new BatchRunsDialog(doc);
      // ARRAY is used as a combo index, so the series type constants are also positions in
      // typeCombo.
      d.typeCombo.setSelectedIndex(Series.ARRAY);
      // The list mixes a comma and a space as separators; both split it into three values.
      d.listField.setText("0.2, 0.4 0.8");
      d.okButton.doClick();
      doc.setFile(f);
      doc.save();
    });
    Document[] back = { null };
    TestApp.edt(() -> back[0] = Document.open(f));
    Series s = back[0].batchSeries;
    assertEquals(Series.ARRAY, s.seriesType);
    assertEquals(3, s.numRuns);
    assertArrayEquals(new double[] { 0.2, 0.4, 0.8 }, new double[] { s.value(0), s.value(1), s.value(2) });
    // The reopened batch document also has a graph.
    assertNotNull(back[0].getTopGraph());
  }
}
