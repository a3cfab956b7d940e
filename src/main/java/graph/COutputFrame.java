package graph;

import java.awt.BorderLayout;
import java.util.Vector;

import elvimex.DocPanel;
import elvimex.parm_info;

/**
 * A graph window of a document: its runs shown in a COutputView.
 */
public class COutputFrame extends DocPanel {
	public static String id = "graph.COutputFrame";
	private COutputView cview;
	private Vector runs = new Vector();

	public COutputFrame() {
		setName("Graph");
		set_title_suffix("Graph");
		storeName = false;
		setLayout(new BorderLayout());
		cview = new COutputView(this);
		add(cview, BorderLayout.CENTER);
	}

	public COutputView get_cview() {
		return cview;
	}

	/** the parameter the runs are plotted against; null when they are plotted against TIME */
	public parm_info get_ivar() {
		return null;
	}

	public String getIndependentVariableName() {
		return WellaVan.Model.TIME;
	}

	public Vector get_runs() {
		return runs;
	}

	/** shows these runs instead of the ones before */
	public void set_runs(Vector r) {
		runs = r;
		cview.rebuild();
	}

	public void init() {
		cview.rebuild();
	}

	public void somethingChanged(java.awt.event.ActionEvent ae) {
		cview.rebuild();
	}
}
