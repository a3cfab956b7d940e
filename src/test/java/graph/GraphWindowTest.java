/*
 * Runs small models and drives the Graph menu of the selected graph window. It covers the table
 * view with copy and CSV export, a dataset column beside the run, the FFT of a sine, nullclines of
 * a linear two-variable model, and legends split per dataset and snapped to points. It also covers
 * movable notes moved, resized, restyled and deleted with the mouse, and the variable and axis
 * dialogs. Modal dialogs are opened with invokeLater and found by polling open windows with
 * dialog, so the test thread never waits on a dialog that blocks the event thread.
 */
package graph;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import elvimex.Document;
import elvimex.ElviMex;
import elvimex.TestApp;
import lantenor.Axis;
import lantenor.Dataset;

/** The graph window of a run model: table, FFT, nullclines, legend, movable panels, dialogs. */
public class GraphWindowTest {
	/**
	 * Linear system X' = Y - X, Y' = 1 - X - Y; its nullclines are the lines Y = X and Y = 1 - X.
	 */
	static final String TWO = "d/dt(X) = Y - X\nd/dt(Y) = 1 - X - Y\nINIT X = 0\nINIT Y = 2\n";

	/** runs the model and selects its graph window */
	static COutputView run(String eqns) throws Exception {
		Document d = TestApp.newDocument(eqns);
		COutputFrame[] g = { null };
		TestApp.edt(() -> {
			d.run_single();
			g[0] = d.getTopGraph();
			// Selecting the frame makes it the target of the Graph menu commands.
			g[0].frame.setSelected(true);
		});
		return g[0].get_cview();
	}

	static void menu(String name) throws Exception {
		TestApp.edt(() -> item(name).doClick());
	}

	/**
	 * Only the Graph menu is searched; a missing item fails the test with its name.
	 */
	static JMenuItem item(String name) {
		for (int k = 0; k < ElviMex.app.getJMenuBar().getMenuCount(); k++) {
			JMenu m = ElviMex.app.getJMenuBar().getMenu(k);
			for (int i = 0; m.getText().equals("Graph") && i < m.getItemCount(); i++)
				if (m.getItem(i).getText().equals(name)) return m.getItem(i);
		}
		throw new AssertionError(name);
	}

	/** the showing dialog of class c, waited for */
	static <T extends Window> T dialog(Class<T> c) throws Exception {
		// Polls every 100 ms for up to 5 s.
		for (int i = 0; i < 50; i++) {
			for (Window w : Window.getWindows())
				if (c.isInstance(w) && w.isShowing()) return c.cast(w);
			Thread.sleep(100);
		}
		throw new AssertionError(c.getName());
	}

	@Test
	void tableCopyAndExport() throws Exception {
		// DT 0.1 up to time 1 gives 11 output rows, t = 0.0 to 1.0.
		COutputView v = run("d/dt(X) = -X\nINIT X = 1\nDT = 0.1\nSTOPTIME = 1\n");
		menu("Table");
		GraphTablePanel t = v.table;
		assertTrue(t.isShowing());
		assertEquals(2, t.jTable1.getColumnCount());
		assertEquals("TIME", t.jTable1.getColumnName(0));
		assertEquals("X", t.jTable1.getColumnName(1));
		assertEquals(11, t.jTable1.getRowCount());
		assertEquals(1.0, (Double) t.jTable1.getValueAt(0, 1), 1e-9);
		TestApp.edt(() -> {
			t.jTable1.setRowSelectionInterval(0, 1);
			t.jTable1.setColumnSelectionInterval(0, 1);
			// The table's copy action puts the selected cells on the system clipboard as
			// tab-separated rows.
			t.jTable1.getActionMap().get("copy").actionPerformed(new ActionEvent(t.jTable1, 0, "copy"));
		});
		String clip = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
		assertTrue(clip.startsWith("0.0\t1.0\n0.1"), clip);
		assertTrue(v.frame.canExport());
		File f = File.createTempFile("table", ".csv");
		v.frame.exportTable(f);
		List<String> lines = Files.readAllLines(f.toPath());
		assertEquals("TIME,X", lines.get(0));
		// Header line plus 11 rows.
		assertEquals(12, lines.size());
		TestApp.edt(() -> v.frame.printPreview());
		Window w = dialog(utils.PrintPreview.class);
		TestApp.edt(w::dispose);
		// The Table item toggles, so a second click hides the table again.
		menu("Table");
		assertFalse(t.isShowing());
	}

	@Test
	void datasetColumnBesideTheRunColumn() throws Exception {
		Document d = TestApp.newDocument("d/dt(X) = -X\nINIT X = 1\nDT = 0.1\nSTOPTIME = 1\n");
		TestApp.edt(() -> {
			// The dataset column lists its own points in order rather than matched by time: its
			// second point, 0.6, sits in row 1 beside X at t = 0.1, and the row count follows the
			// run's 11 rows.
			d.get_dsm().addDataset(new lantenor.DS1("#d", new double[][] { { 0, 0.5, 1 }, { 1, 0.6, 0.4 } }));
			d.run_single();
			d.getTopGraph().frame.setSelected(true);
		});
		menu("Table");
		javax.swing.JTable t = d.getTopGraph().get_cview().table.jTable1;
		assertEquals("#d", t.getColumnName(1));
		assertEquals("X", t.getColumnName(2));
		assertEquals(11, t.getRowCount());
		assertEquals(0.6, (Double) t.getValueAt(1, 1), 1e-12);
		assertEquals(Math.exp(-0.1), (Double) t.getValueAt(1, 2), 1e-4);
		menu("Table");
	}

	@Test
	void fftOfASinePeaksAtItsFrequency() throws Exception {
		// X = sin(2π·2·t), a sine at frequency 2 with amplitude 1, sampled every 0.01 up to t =
		// 10.
		COutputView v = run("d/dt(X) = 2*3.14159265*2*COS(2*3.14159265*2*TIME)\nINIT X = 0\nDT = 0.01\nSTOPTIME = 10\n");
		menu("FFT");
		Dataset ds = v.plot.dsets.elementAt(0);
		// Searches for the peak starting at bin 1, so bin 0 is never chosen.
		int best = 1;
		for (int k = 1; k < ds.data.getN(); k++)
			if (ds.data.getY(k) > ds.data.getY(best)) best = k;
		// The peak lies near frequency 2 with a height near the amplitude 1.
		assertEquals(2, ds.data.getX(best), 0.1);
		assertEquals(1, ds.data.getY(best), 0.3);
		menu("Table");
		assertEquals(ds.data.getN(), v.table.jTable1.getRowCount());
		assertEquals("Frequency", v.table.jTable1.getColumnName(0));
		assertEquals(ds.data.getY(best), (Double) v.table.jTable1.getValueAt(best, 1), 1e-12);
		// Turning FFT off brings back the 1001 time rows from 0 to 10 in steps of 0.01.
		menu("FFT");
		assertEquals(1001, v.table.jTable1.getRowCount());
	}

	@Test
	void nullclinesOfALinearModel() throws Exception {
		COutputView v = run(TWO);
		// Result 1, X, becomes the x variable so the nullclines are drawn in the X–Y plane.
		TestApp.edt(() -> v.set_xvar(new lantenor.XVarID(((elvimex.Run) v.frame.get_runs().elementAt(0)).get_result(1).vid)));
		menu("Nullclines");
		int found = 0;
		for (Dataset ds : v.plot.dsets) {
			// Only datasets whose label ends in "' = 0" are nullclines; points of the X one must
			// satisfy y = x and of the other y = 1 - x.
			for (int i = 0; ds.label.endsWith("' = 0") && i < ds.data.getN(); i++) {
				double x = ds.data.getX(i), y = ds.data.getY(i);
				assertEquals(ds.label.startsWith("X") ? x : 1 - x, y, 1e-3, ds.label);
				found++;
			}
		}
		assertTrue(found > 10);
		// A second click removes the nullclines, leaving one curve.
		menu("Nullclines");
		assertEquals(1, v.plot.dsets.size());
	}

	@Test
	void legendOnePerDatasetSnapsToNearestPoint() throws Exception {
		COutputView v = run(TWO + "DT = 1\nSTOPTIME = 10\n");
		menu("Legend");
		assertEquals(1, v.getLegends().size());
		// A single legend covers every curve, so it has no solo dataset.
		assertNull(v.getLegends().get(0).soloDs);
		// the open graph follows the preference at once
		TestApp.edt(() -> ElviMex.app.prefs.set("Graph.SplitMovableLegend", "true"));
		try {
			assertEquals(2, v.getLegends().size());
			MovableLegendPanel l = v.getLegends().get(0);
			Dataset ds = l.soloDs;
			assertNotSame(ds, v.getLegends().get(1).soloDs);
			Axis xa = v.get_axis(0), ya = v.get_axis(1);
			int px = xa.getInteger(ds.data.getX(4)), py = ya.getInteger(ds.data.getY(4));
			// The legend is placed 4 pixels right of and 3 above the fifth point and snaps to that
			// point's pixel.
			TestApp.edt(() -> l.setLocation(px + 4, py - 3));
			assertEquals(new java.awt.Point(px, py), l.getLocation());
		}
		finally {
			TestApp.edt(() -> ElviMex.app.prefs.set("Graph.SplitMovableLegend", "false"));
		}
		assertEquals(1, v.getLegends().size());
		// an imported curve: filled dots with the circles preference off, hollow circles with it on
		TestApp.edt(() -> {
			v.frame.doc.get_dsm().addDataset(new lantenor.DS1("#d", new double[][] { { 0, 5, 10 }, { 1, 0.5, 0.2 } }));
			// The added dataset is plotted as points without lines, filled while the circles
			// preference is off.
			ElviMex.app.prefs.set("Graph.PlotImportedDataWithCircles", "false");
		});
		try {
			Dataset ds = v.plot.dsets.lastElement();
			assertEquals("#d", ds.label);
			assertTrue(ds.getPoints() && ds.getFilled() && !ds.getLines());
		}
		finally {
			TestApp.edt(() -> ElviMex.app.prefs.set("Graph.PlotImportedDataWithCircles", "true"));
		}
		// Setting the preference back replots the imported curve with hollow points.
		assertTrue(v.plot.dsets.lastElement().getPoints() && !v.plot.dsets.lastElement().getFilled());
	}

	@Test
	void legendKeepsItsSizeAndItsCloseCrossTurnsItOff() throws Exception {
		COutputView v = run(TWO);
		menu("Legend");
		// A legend text size of 20 survives a rerun of the model.
		TestApp.edt(() -> v.getLegends().get(0).setTextSize(20));
		TestApp.edt(() -> v.frame.doc.run_single());
		MovableLegendPanel l = v.getLegends().get(0);
		assertEquals(20, l.getTextSize());
		// A press at (3,3) on the glass pane hits the close cross and removes the legend; the menu
		// item then brings one back.
		TestApp.edt(() -> mouse(l.getGlassPane(), MouseEvent.MOUSE_PRESSED, 3, 3, 1));
		assertEquals(0, v.getLegends().size());
		menu("Legend");
		assertEquals(1, v.getLegends().size());
	}

	static void mouse(Component c, int id, int x, int y, int clicks) {
		c.dispatchEvent(new MouseEvent(c, id, 0, 0, x, y, clicks, false, MouseEvent.BUTTON1));
	}

	@Test
	void movablePanelMovesResizesTakesOptionsAndDeletes() throws Exception {
		COutputView v = run(TWO);
		MovableNotePanel[] n = { null };
		TestApp.edt(() -> n[0] = v.plot.addMovableNote("note"));
		MovableNotePanel note = n[0];
		GlassPanel g = note.getGlassPane();
		TestApp.edt(() -> {
			// Dragging from (20,20) to (50,40) moves the note by (30,20), ending at (110,70), so
			// it started at (80,50).
			mouse(g, MouseEvent.MOUSE_PRESSED, 20, 20, 1);
			mouse(g, MouseEvent.MOUSE_DRAGGED, 50, 40, 1);
			mouse(g, MouseEvent.MOUSE_RELEASED, 50, 40, 1);
		});
		assertEquals(new java.awt.Point(110, 70), note.getLocation());
		TestApp.edt(() -> {
			// This press and drag resizes rather than moves: the size becomes the last pointer
			// position, 260 by 60.
			mouse(g, MouseEvent.MOUSE_PRESSED, 225, 37, 1);
			mouse(g, MouseEvent.MOUSE_DRAGGED, 226, 38, 1);
			mouse(g, MouseEvent.MOUSE_DRAGGED, 260, 60, 1);
			mouse(g, MouseEvent.MOUSE_RELEASED, 260, 60, 1);
		});
		assertEquals(new java.awt.Dimension(260, 60), note.getSize());
		// A double click opens the modal options dialog, so it is sent with invokeLater.
		SwingUtilities.invokeLater(() -> mouse(g, MouseEvent.MOUSE_CLICKED, 40, 20, 2));
		MovableOptionsDialog d = dialog(MovableOptionsDialog.class);
		TestApp.edt(() -> {
			d.size.setValue(20);
			d.okBtn.doClick();
		});
		assertEquals(20, note.getTextSize());
		// The new size also reaches the font of the note's second component.
		assertEquals(20, note.getComponent(1).getFont().getSize());
		// A press at (3,3) hits the close cross and removes the note from its parent.
		TestApp.edt(() -> mouse(g, MouseEvent.MOUSE_PRESSED, 3, 3, 1));
		assertNull(note.getParent());
	}

	@Test
	void chooseVariablesAndAxisSettingsChangeThePlot() throws Exception {
		COutputView v = run(TWO);
		assertEquals(2, v.plot.dsets.size());
		SwingUtilities.invokeLater(() -> item("Choose Variables...").doClick());
		ChooseVariablesDialog c = dialog(ChooseVariablesDialog.class);
		TestApp.edt(() -> {
			// Choosing X as the x variable leaves one curve, shown here on the second y axis.
			c.xBox.setSelectedItem("X");
			c.show.get(0).setSelected(true);
			c.y2.get(1).setSelected(true);
			c.okBtn.doClick();
		});
		assertEquals("X", v.get_xvar().getVarID().get_name());
		assertEquals(1, v.plot.dsets.size());
		assertTrue(v.plot.dsets.get(0).y2axis);
		SwingUtilities.invokeLater(() -> item("Axis Settings...").doClick());
		AxisSettingsDialog a = dialog(AxisSettingsDialog.class);
		// The OK click goes through invokeLater because min 3 above max 2 raises a modal message,
		// which takeMessage reads and closes.
		SwingUtilities.invokeLater(() -> {
			a.auto[0].setSelected(false);
			a.min[0].setText("3");
			a.max[0].setText("2");
			a.okBtn.doClick();
		});
		assertEquals("The minimum must be a number below the maximum.", TestApp.takeMessage());
		TestApp.edt(() -> {
			// With min 3 below max 5, OK closes the dialog and gives the x axis a fixed range.
			a.max[0].setText("5");
			a.okBtn.doClick();
		});
		assertFalse(a.isShowing());
		assertFalse(v.get_axis(0).auto);
		assertEquals(3, v.get_axis(0).min);
		assertEquals(5, v.get_axis(0).max);
	}
}
