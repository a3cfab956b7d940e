package graph;

import java.awt.BorderLayout;
import java.util.Vector;

import elvimex.DocPanel;
import elvimex.ElviMex;
import elvimex.parm_info;
import elvimex.prefStrs;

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
		// the document's datasets and the graph preferences are drawn as they change
		for (String key : new String[] { "dataset.removed", "dataset.renamed", "dataset.modified",
				prefStrs.Graph + "." + prefStrs.SplitMovableLegend, prefStrs.Graph + "." + prefStrs.PlotImportedDataWithCircles })
			ElviMex.app.notifier.addMadonnaListener(this, key);
	}

	public void closeIt() {
		ElviMex.app.notifier.removeMadonnaListener(this, "*");
		super.closeIt();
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

	public void saveMe(java.io.BufferedWriter bw) throws Exception {
		bw.write(getIdInBracketsNl());
		super.saveMe(bw);
		bw.write(getNotIdInBracketsNl());
	}

	/** reads the lines up to the closing marker, the DocPanel section through super */
	public void loadMe(java.io.LineNumberReader br) throws Exception {
		for (String line; !(line = br.readLine()).startsWith(getNotIdInBrackets()); )
			if (line.startsWith("<DocPanel>"))
				super.loadMe(br);
	}

	/** the table view can be exported and printed */
	public boolean canExport() {
		return cview.tableVisible;
	}

	public void saveAs() {
		javax.swing.JFileChooser fc = new javax.swing.JFileChooser(elvimex.ElviMex.app.lastSaveDir);
		if (fc.showSaveDialog(this) == javax.swing.JFileChooser.APPROVE_OPTION)
			exportTable(fc.getSelectedFile());
	}

	/** writes the table as text, comma separated when the name ends in .csv, else tab separated */
	void exportTable(java.io.File f) {
		try (java.io.BufferedWriter bw = new java.io.BufferedWriter(new java.io.FileWriter(f))) {
			cview.table.saveMe(bw, f.getName().toLowerCase().endsWith(".csv"));
		}
		catch (java.io.IOException ex) {
			elvimex.ElviMex.app.post_emsg(doc, "Cannot write " + f + ": " + ex.getMessage());
		}
	}

	public boolean canPrint() {
		return cview.tableVisible;
	}

	public void printPreview() {
		new utils.PrintPreview(ElviMex.app, ElviMex.app.getPrinterJob(), ElviMex.app.getPageFormat(),
				cview.table.jTable1, getName() + " - Print Preview", false);
	}

	public void print() {
		java.awt.print.PrinterJob job = java.awt.print.PrinterJob.getPrinterJob();
		job.setPrintable(cview.table.jTable1);
		try {
			if (job.printDialog()) job.print();
		}
		catch (java.awt.print.PrinterException ex) {
			elvimex.ElviMex.app.post_emsg(doc, ex.getMessage());
		}
	}
}
