/*
 * Drives the Chemical Reactions dialog of a test document, opened from the menu or by a
 * double-click, and checks the reaction panels it places in the equation pane. The tests cover the
 * equations the panels generate, compiling and running to equilibrium, hidden lines, font size,
 * save and reopen, and deletion. enter waits for the dialog to show, then fills it on the event
 * thread. panel finds reaction panels in document order.
 */
package elvimex;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.text.Element;
import javax.swing.text.ElementIterator;
import javax.swing.text.StyleConstants;

import org.junit.jupiter.api.Test;

import WellaVan.Model;
import utils.math.Matrix;

class ChemicalReactionTest {
  /** Model > Chemical Reactions... on the front document */
  static void menu() {
    // Walks every menu of the application's menu bar and clicks any item with this label; getItem
    // gives null for separators, which are skipped.
    for (int i = 0; i < ElviMex.app.getJMenuBar().getMenuCount(); ++i) {
      JMenu m = ElviMex.app.getJMenuBar().getMenu(i);
      for (int j = 0; j < m.getItemCount(); ++j) {
        JMenuItem it = m.getItem(j);
        if (it != null && it.getText().equals("Chemical Reactions...")) it.doClick();
      }
    }
  }

  /** opens the dialog with open, fills it and presses OK; rates: the "Show rates" box */
  static void enter(Document d, Runnable open, String lhs, String rhs, String kf, String kr,
      boolean rates) throws Exception {
    // A one-element array lets the lambda run on the event thread and hand the dialog back.
    ChemicalReactionDialog[] c = { null };
    TestApp.edt(() -> c[0] = d.getChemicalReactionDialog());
    // open is queued instead of run through edt, so this thread stays free to poll every 50 ms
    // until the dialog shows.
    SwingUtilities.invokeLater(open);
    while (!c[0].isShowing()) Thread.sleep(50);
    TestApp.edt(() -> {
      c[0].lhsField.setText(lhs);
      c[0].rhsField.setText(rhs);
      c[0].kfField.setText(kf);
      c[0].krField.setText(kr);
      c[0].ratesBox.setSelected(rates);
      c[0].okBtn.doClick();
    });
  }

  /** the k-th reaction panel in the equations */
  static ChemicalReactionPanel panel(Document d, int k) {
    // Elements are visited in document order; k is counted down on each reaction panel found, so
    // the k-th one is returned, or null when there are fewer.
    ElementIterator it = new ElementIterator(d.eqnPane.getStyledDocument());
    for (Element e = it.first(); e != null; e = it.next())
      if (StyleConstants.getComponent(e.getAttributes()) instanceof ChemicalReactionPanel p && k-- == 0)
        return p;
    return null;
  }

  @Test
  void reactionRunsToEquilibrium() throws Exception {
    Document d = TestApp.newDocument("STOPTIME = 40\n");
    enter(d, ChemicalReactionTest::menu, "A + B", "C", "1", "0.5", true);
    TestApp.edt(() -> {
      assertTrue(d.compile());
      Model m = d.getModel();
      m.setparam(m.findsym("A"), 1);
      m.setparam(m.findsym("B"), 2);
      d.run_single();
      Run r = (Run)d.getTopGraph().get_runs().elementAt(0);
      Matrix x = r.get_data();
      // With A0 = 1, B0 = 2, kf = 1 and kr = 0.5, equilibrium needs c^2 - 3.5c + 2 = 0; the
      // smaller root, (3.5 - sqrt(4.25))/2, about 0.719, keeps A and B positive.
      double c = (3.5 - Math.sqrt(3.5 * 3.5 - 8)) / 2;  // (1 - c)(2 - c) = 0.5 c
      String seen = "";
      // Starts at result 1; only one-letter names are species, checked against 1 - c, 2 - c or c,
      // and seen must hold A, B, C in that order.
      for (int i = 1; i < r.get_nresults(); ++i) {
        String n = r.get_result(i).get_name();
        double v = x.get(x.getRows() - 1, i), want = n.equals("A") ? 1 - c : n.equals("B") ? 2 - c : c;
        if (n.length() == 1) assertEquals(want, v, 1e-3, n);
        seen += n;
      }
      assertTrue(seen.contains("ABC"), seen);
    });
  }

  @Test
  void sharedSpeciesAndCoefficients() throws Exception {
    Document d = TestApp.newDocument("");
    enter(d, ChemicalReactionTest::menu, "A + 2*B", "C", "1", "0", true);
    enter(d, ChemicalReactionTest::menu, "C", "D", "2", "1", true);
    String r0 = panel(d, 0).getEquations(), r1 = panel(d, 1).getEquations();
    // A + 2*B gives a rate with B squared. C, made by reaction 0 and used by reaction 1, gets both
    // terms in its derivative.
    assertTrue(r0.startsWith("{A + 2*B -> C}\nRXN0 = Kf0*A*B^2 - Kr0*C\n"), r0);
    assertTrue(r0.contains("d/dt(B) = -2*RXN0\n") && r0.contains("d/dt(C) = RXN0 - RXN1\n"), r0);
    // The second reaction writes no line for C, already covered by the first, but adds D with an
    // initial value of 0.
    assertTrue(r1.startsWith("{C <-> D}\n") && !r1.contains("(C)") && r1.contains("INIT D = 0\n"), r1);
    TestApp.edt(() -> assertTrue(d.compile()));
  }

  @Test
  void hiddenLinesComeBackAndDoubleClickEdits() throws Exception {
    Document d = TestApp.newDocument("");
    enter(d, ChemicalReactionTest::menu, "A", "B", "1", "0", false);
    ChemicalReactionPanel p = panel(d, 0);
    // With "Show rates" off, the rate line is not displayed but is still part of getEquations.
    assertFalse(Arrays.toString(p.getStringArray()).contains("RXN0 ="));
    assertTrue(p.getEquations().contains("RXN0 = "));
    // A double click (click count 2 at 5,5) reopens the dialog for this reaction. OK replaces the
    // panel with a new one rather than adding a second.
    enter(d, () -> p.dispatchEvent(new MouseEvent(p, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false)),
        "A", "B", "3", "0", true);
    ChemicalReactionPanel q = panel(d, 0);
    assertNotSame(p, q);
    assertTrue(Arrays.asList(q.getStringArray()).contains("RXN0 = Kf0*A - Kr0*B"));
    assertTrue(q.getEquations().contains("Kf0 = 3.0"));
    assertNull(panel(d, 1));
  }

  @Test
  void fontSizeRedrawsPanels() throws Exception {
    Document d = TestApp.newDocument("");
    enter(d, ChemicalReactionTest::menu, "A", "B", "1", "0", true);
    // The key joins the General section with the equation font size name; it is set back to 12 at
    // the end.
    String key = prefStrs.General + "." + prefStrs.EquationsFontSize;
    TestApp.edt(() -> ElviMex.app.prefs.set(key, "20"));
    TestApp.edt(() -> assertEquals(20, panel(d, 0).getFontSize()));
    TestApp.edt(() -> ElviMex.app.prefs.set(key, "12"));
  }

  @Test
  void saveAndOpenKeepReactions() throws Exception {
    Document d = TestApp.newDocument("STOPTIME = 20\n\nDTOUT = 1\n");
    // Offset 15 is the start of the DTOUT line, so the reaction sits between other equation text
    // that save and open must keep as it was.
    TestApp.edt(() -> d.eqnPane.setCaretPosition(15));
    enter(d, ChemicalReactionTest::menu, "A + 2*B", "C", "1.5", "2", true);
    File f = Files.createTempFile("chem", ".mmd").toFile();
    Document[] e = { null };
    TestApp.edt(() -> {
      d.setFile(f);
      assertTrue(d.save());
      e[0] = Document.open(f);
    });
    ChemicalReactionPanel p = panel(e[0], 0);
    // kr, typed as "2", comes back as "2.0", while kf keeps "1.5".
    assertEquals("A + 2*B|C|1.5|2.0", p.lhs + "|" + p.rhs + "|" + p.kf + "|" + p.kr);
    assertEquals(d.eqnPane.getText(), e[0].eqnPane.getText());
    assertEquals(d.getEquationsText(), e[0].getEquationsText());
    assertTrue(e[0].isCompiled());
  }

  @Test
  void deletedReactionLeavesTheEquationsOnCompile() throws Exception {
    Document d = TestApp.newDocument("");
    enter(d, ChemicalReactionTest::menu, "A + B", "C", "1", "0", true);
    enter(d, ChemicalReactionTest::menu, "C", "D", "1", "0", true);
    TestApp.edt(() -> {
      // An embedded component counts as one blank in the pane's text, so deleting the last blank
      // removes the second panel.
      int at = d.eqnPane.getText().lastIndexOf(' ');
      d.eqnPane.select(at, at + 1);
      d.eqnPane.replaceSelection("");
      assertNull(panel(d, 1));
      assertTrue(d.compile());
      // After compiling, C loses its RXN1 term and D is no longer a symbol.
      assertTrue(panel(d, 0).getEquations().contains("d/dt(C) = RXN0\n"), panel(d, 0).getEquations());
      assertEquals(-1, d.getModel().findsym("D"));
    });
  }

  @Test
  void titleStartingWithAHiddenPrefixStays() throws Exception {
    Document d = TestApp.newDocument("");
    TestApp.edt(() -> {
      ChemicalReactionDialog c = d.getChemicalReactionDialog();
      // With every optional line hidden, only the title "K -> L" should remain shown, even though
      // it starts with K like the constant lines.
      c.showConsts = c.showInits = c.showDiffs = false;
    });
    enter(d, ChemicalReactionTest::menu, "K", "L", "1", "0", false);
    ChemicalReactionPanel p = panel(d, 0);
    assertArrayEquals(new String[] { "K -> L" }, p.getStringArray());
    assertTrue(p.getEquations().startsWith("{K -> L}\nRXN0 = "), p.getEquations());
    TestApp.edt(() -> assertTrue(d.compile()));
  }
}
