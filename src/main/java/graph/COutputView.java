package graph;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Point;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.OverlayLayout;

import elvimex.ElviMex;

import elvimex.Run;
import elvimex.prefStrs;
import lantenor.Axis;
import lantenor.Dataset;
import lantenor.Range;
import lantenor.Result;
import lantenor.SymID;
import lantenor.XVarID;
import lantenor.XYDataset;
import lantenor.XYRange;
import lantenor.YVarID;

/**
 * The view of a graph window: the plot of the chosen y variables of every run against the x
 * variable, with the movable panels over it.
 */
public class COutputView extends JPanel {
	/** holds the movable panels over the plot */
	public JPanel mainPanel = new JPanel(null);
	public Plot plot;
	public MovableNotePanel rmse;
	public COutputFrame frame;
	public boolean fftVisible = false;
	public boolean tableVisible = false;
	public boolean legendVisible = false;
	public boolean nullclinesVisible = false;
	/** the plot and the table, one shown at a time */
	private JPanel cards = new JPanel(new CardLayout());
	GraphTablePanel table;
	private Axis[] axes = { new Axis(), new Axis(), new Axis() };
	private XVarID xvar;
	private Vector<YVarID> yvars = new Vector<YVarID>();
	static final Color[] colors = { Color.blue, Color.red, new Color(0, 140, 0), Color.magenta,
			Color.orange.darker(), Color.cyan.darker(), Color.gray, Color.black };

	public COutputView(COutputFrame frame) {
		this.frame = frame;
		plot = new Plot(this);
		JPanel layers = new JPanel() {
			public boolean isOptimizedDrawingEnabled() {
				return false;
			}
		};
		layers.setLayout(new OverlayLayout(layers));
		mainPanel.setOpaque(false);
		layers.add(mainPanel);
		layers.add(plot);
		setLayout(new BorderLayout());
		cards.add(layers, "plot");
		add(cards, BorderLayout.CENTER);
	}

	/** 0 x, 1 y, 2 the second y axis */
	public Axis get_axis(int i) {
		return axes[i];
	}

	public XVarID get_xvar() {
		return xvar;
	}

	public void set_xvar(XVarID x) {
		xvar = x;
	}

	public Vector get_yvars() {
		return yvars;
	}

	/**
	 * Takes the variables of the first run when they changed (TIME on x, the display variables
	 * shown), then builds a dataset for every shown variable of every run.
	 */
	public void rebuild() {
		Vector runs = frame.get_runs();
		plot.dsets.clear();
		if (runs.isEmpty()) {
			repaint();
			return;
		}
		Run r0 = (Run) runs.elementAt(0);
		boolean same = yvars.size() >= r0.get_nresults() - 1;
		for (int i = 1; same && i < r0.get_nresults(); i++)
			same = yvars.elementAt(i - 1).getVarID().equals(r0.get_result(i).vid);
		if (!same) {
			yvars.clear();
			for (int i = 1; i < r0.get_nresults(); i++) {
				YVarID yv = new YVarID(r0.get_result(i).vid);
				yv.set_show(r0.model.isdisplay(r0.get_result(i).get_sym()));
				yvars.addElement(yv);
			}
		}
		if (xvar == null || r0.get_result(xvar.getVarID()) == null)
			xvar = new XVarID(r0.get_result(0).vid);
		axes[0].label = xvar.getVarID().get_name();
		for (int k = 0; k < runs.size(); k++) {
			Run r = (Run) runs.elementAt(k);
			Result x = r.get_result(xvar.getVarID());
			for (YVarID yv : yvars) {
				SymID s = yv.get_SymID();
				Result u = s == null ? null : r.get_result(s);
				if (u == null || !yv.get_show() || s.equals(xvar.get_SymID())) continue;
				for (int b = 0; b < u.get_nel(); b++)
					addDataset(fftVisible ? u.get_fft(b) : u.get_data(x, b), s.get_name(b) + r.get_suffix(), yv);
			}
		}
		// the document's 1-D datasets, beside the runs, as DatID variables
		for (lantenor.DSEntry e : frame.doc.get_dsm().getDatasets()) {
			if (!(e instanceof XYDataset)) continue;
			YVarID yv = null;
			for (YVarID v : yvars)
				if (v.getVarID().equals(new lantenor.DatID(e.getName()))) yv = v;
			if (yv == null) yvars.addElement(yv = new YVarID(new lantenor.DatID(e.getName())));
			if (!yv.get_show()) continue;
			Dataset ds = addDataset(fftVisible ? frame.doc.get_dsm().getFFT(e.getName(), null) : (XYDataset) e, e.getName(), yv);
			ds.setPoints(e.getPlotPoints(), !ElviMex.app.prefs.getAsBoolean(prefStrs.Graph + "." + prefStrs.PlotImportedDataWithCircles, true));
			ds.setLines(e.getPlotLines());
			ds.setImported(true);
		}
		afterRebuild();
		repaint();
	}

	/** a curve of the plot, in the next colour */
	public Dataset addDataset(XYDataset data, String label, YVarID yv) {
		if (data == null) return null;
		Dataset ds = new Dataset();
		ds.data = data;
		ds.range = new XYRange(data);
		ds.setLines(true);
		ds.setPoints(false, false);
		ds.label = label;
		ds.y2axis = yv != null && yv.get_y2axis();
		ds.setYVar(yv);
		ds.setColor(colors[plot.dsets.size() % colors.length]);
		plot.dsets.addElement(ds);
		return ds;
	}

	/** the nullclines, the x label in FFT mode, the legends and the table, after the curves are built */
	private void afterRebuild() {
		if (nullclinesVisible && !fftVisible) addNullclines();
		if (fftVisible) axes[0].label = "Frequency";
		if (legendVisible) placeLegends();
		if (tableVisible) table.build_table(this);
	}

	/** shows the table of the data instead of the plot, or the plot again */
	public void showTable(boolean on) {
		tableVisible = on;
		if (on) {
			if (table == null) {
				table = new GraphTablePanel(this);
				cards.add(table, "table");
			}
			table.build_table(this);
		}
		((CardLayout) cards.getLayout()).show(cards, on ? "table" : "plot");
	}

	/** shows the spectrum of each variable and dataset instead of its values */
	public void showFFT(boolean on) {
		fftVisible = on;
		rebuild();
	}

	public void showNullclines(boolean on) {
		nullclinesVisible = on;
		rebuild();
	}

	public void showLegend(boolean on) {
		legendVisible = on;
		if (on) placeLegends();
		else
			for (MovableLegendPanel l : getLegends())
				mainPanel.remove(l);
		mainPanel.repaint();
	}

	public Vector<MovableLegendPanel> getLegends() {
		Vector<MovableLegendPanel> v = new Vector<MovableLegendPanel>();
		for (java.awt.Component c : mainPanel.getComponents())
			if (c instanceof MovableLegendPanel) v.addElement((MovableLegendPanel) c);
		return v;
	}

	/**
	 * Makes the legend again: one for every curve at the top right, or with Graph.SplitMovableLegend
	 * one for each curve, on it. A legend keeps the place and the text size the user gave it.
	 */
	void placeLegends() {
		boolean split = ElviMex.app.prefs.getAsBoolean(prefStrs.Graph + "." + prefStrs.SplitMovableLegend, false);
		HashMap<String, MovableLegendPanel> old = new HashMap<String, MovableLegendPanel>();
		for (MovableLegendPanel l : getLegends()) {
			old.put(l.soloDs == null ? "" : l.soloDs.label, l);
			mainPanel.remove(l);
		}
		if (frame.frame != null) frame.frame.validate();
		plot.layoutAxes();
		java.awt.Rectangle rd = plot.get_rdata();
		for (int i = 0; i < (split ? plot.dsets.size() : 1); i++) {
			Dataset ds = split ? plot.dsets.elementAt(i) : null;
			if (split && ds.data.getN() == 0) continue;
			MovableLegendPanel l = new MovableLegendPanel(mainPanel, ds, frame.doc, this);
			l.setOpaque(false);
			l.setSize(100, 20);
			mainPanel.add(l, 0);
			MovableLegendPanel o = old.get(split ? ds.label : "");
			Point p = o == null ? null : o.getLocation();
			if (o != null) l.setFont(o.getFont());
			if (p == null && split) {
				int k = ds.data.getN() * (i + 1) / (plot.dsets.size() + 1);
				Axis ya = get_axis(ds.y2axis ? 2 : 1);
				p = new Point(axes[0].getInteger(ds.data.getX(k)), ya.getInteger(ds.data.getY(k)));
			}
			else if (p == null)
				p = new Point(rd.x + rd.width - 130, rd.y + 10);
			l.setLocation(p.x, p.y);
		}
		mainPanel.repaint();
	}

	/**
	 * With a state variable on x, both nullclines of each shown state variable on y, over the
	 * view's range (the fixed axis ranges, else the range of the curves).
	 */
	private void addNullclines() {
		Run r = (Run) frame.get_runs().elementAt(0);
		SymID xs = xvar.get_SymID();
		if (xs == null || !r.model.isvar(xs.get_sym())) return;
		XYRange range = new XYRange();
		for (Dataset ds : plot.dsets) {
			if (ds.y2axis) continue;
			range.x.add(ds.range.x.min());
			range.x.add(ds.range.x.max());
			range.y.add(ds.range.y.min());
			range.y.add(ds.range.y.max());
		}
		if (!axes[0].auto) range.x = new Range(axes[0].min, axes[0].max);
		if (!axes[1].auto) range.y = new Range(axes[1].min, axes[1].max);
		if (range.x.isEmpty() || range.y.isEmpty()) return;
		for (YVarID yv : new Vector<YVarID>(yvars)) {
			SymID s = yv.get_SymID();
			if (s == null || !yv.get_show() || s.equals(xs) || !r.model.isvar(s.get_sym())) continue;
			Result u = r.get_result(s);
			if (u == null) continue;
			u.set_nc(null);
			u.ncrange = null;
			try {
				u.get_nullcline_range(r.model, xs, s, range, this);
				addNullcline(u.get_xnullcline(r.model, xs, s, 0), xs.get_name() + "' = 0", yv);
				addNullcline(u.get_ynullcline(r.model, xs, s, 0), s.get_name() + "' = 0", yv);
			}
			catch (Exception ex) {
				ElviMex.app.debug.report(ex);
			}
		}
	}

	private void addNullcline(XYDataset d, String label, YVarID yv) {
		Dataset ds = addDataset(d, label, yv);
		if (ds == null) return;
		ds.setLines(false);
		ds.setPoints(true, true);
		ds.setScale(0.5);
	}

	/** the x variable, the y variables shown and their axis */
	public void showChooseVariablesDialog() {
		new ChooseVariablesDialog(this).setVisible(true);
	}

	/** fixed ranges or automatic, per axis */
	public void OnGraphAxisSettings() {
		new AxisSettingsDialog(this).setVisible(true);
	}
}
