package graph;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.OverlayLayout;

import elvimex.Run;
import lantenor.Axis;
import lantenor.Dataset;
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
	private Axis[] axes = { new Axis(), new Axis(), new Axis() };
	private XVarID xvar;
	private Vector<YVarID> yvars = new Vector<YVarID>();
	static final Color[] colors = { Color.blue, Color.red, new Color(0, 140, 0), Color.magenta,
			Color.orange.darker(), Color.cyan.darker(), Color.gray, Color.black };

	public COutputView(COutputFrame frame) {
		this.frame = frame;
		plot = new Plot(this);
		JPanel layers = new JPanel();
		layers.setLayout(new OverlayLayout(layers));
		mainPanel.setOpaque(false);
		layers.add(mainPanel);
		layers.add(plot);
		setLayout(new BorderLayout());
		add(layers, BorderLayout.CENTER);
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
			Dataset ds = addDataset((XYDataset) e, e.getName(), yv);
			ds.setPoints(e.getPlotPoints(), false);
			ds.setLines(e.getPlotLines());
			ds.setImported(true);
		}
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
}
