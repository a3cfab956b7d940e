/*
 * Minimizes the value returned by eval over the nd optimization parameters using a downhill
 * simplex of nd+1 vertices. run builds the starting vertices and then loops: it ranks the vertices
 * by value and stops once every parameter's spread is within tol. Otherwise it reflects, expands
 * or contracts the worst vertex through transform, or shrinks the whole simplex toward the best
 * vertex. Each trial point reaches the model as one batch: addToParamBuffer collects the values
 * and commitParamBuffer sends them before each eval. At the end the best vertex is written back,
 * and the queued message is posted on convergence.
 */
package elvimex;

import WellaVan.Model;

import graph.COutputFrame;
import graph.COutputView;

import java.text.DecimalFormat;
import java.util.Vector;

import javax.swing.SwingUtilities;

import elvimex.services.MinEval;

public class RunSimplex extends RunMethod {
	private MinEval eval;
	/**
	 * Holds nd+1 vertices, each a parameter point x with its evaluated value y.
	 */
	private Vertex[] s;
	DecimalFormat format = new DecimalFormat("#0.00000");

	private class Vertex {
		double x[];
		double y;

		public Vertex(int n) {
			x = new double[n];
		}
	}

	public RunSimplex(Document doc, Vector optParmList, double tol, MinEval eval,
			QMsg qmsg) {
		super(doc, optParmList, tol, qmsg);
		this.eval = eval;

		s = new Vertex[nd + 1];
		for (int i = 0; i <= nd; i++)
			s[i] = new Vertex(nd);
	}
	
	@Override
	public void run() {
		RunPanel rd = theApp.toolbar.runPanel;	
		Model m = doc.getModel();

		int lo = -1;
		boolean ok = false;
		fit_running = true;
		theApp.centerOnScreen(progress_panel);
		runworker.execute();
		int iter = 0;
		try {
			rd.set_statmsg(cn.simplexInitializingStr);

			// initialize simplex
			for (int i = 0; i <= nd; i++) {
				for (int j = 0; j < nd; j++) {
					OptParm op = (OptParm) rsparms.elementAt(j);
					// Vertex i takes guess2 for parameter i and guess1 elsewhere, so vertex nd is
					// all guess1; with nd=2 the vertices are (g2,g1), (g1,g2) and (g1,g1).
					s[i].x[j] = (i == j) ? op.guess2() : op.guess1();
					addToParamBuffer(op.getSymIdx(m), s[i].x[j]);
				}
				rd.increment();
				commitParamBuffer();
				s[i].y = eval.eval();				
			}

			double best = Double.MAX_VALUE;

			while (fit_running) {
				// determine hi, nh, lo
				iter++;
				// hi ends as the worst (largest) value, nh as the second worst and lo as the best.
				int hi, nh;
				if (s[1].y > s[0].y) {
					hi = 1;
					lo = 0;
				} else {
					hi = 0;
					lo = 1;
				}
				nh = lo;				
				for (int i = 2; i <= nd; i++) {
					if (s[i].y > s[hi].y) {
						nh = hi;
						hi = i;
					} else if (s[i].y > s[nh].y)
						nh = i;
					else if (s[i].y < s[lo].y)
						lo = i;
				}
				if (s[lo].y < best) {
					best = s[lo].y;
					rd.set_statval(best);
				}

				var status = "   Iteration " + iter + ", RMS: " + best;
				SwingUtilities.invokeLater(() -> progress_panel.updateStatus(status));
				
				// Converged only when every parameter's range over all vertices is at most tol
				// times the mean of its absolute extremes; with min 1, max 1.001 and tol 0.01,
				// 0.001 <= 0.010005 passes. The loop breaks at the first failing parameter, so i
				// reaches nd only if all pass.
				int i;
				for (i = 0; i < nd; i++) {
					double min = s[0].x[i];
					double max = s[0].x[i];
					for (int j = 1; j <= nd; j++) {
						double x = s[j].x[i];
						if (x < min)
							min = x;
						else if (x > max)
							max = x;
					}
					if (max - min > .5 * (Math.abs(min) + Math.abs(max))
							* tol)
						break;
				}
				if (i == nd) {
					ok = true;
					break;
				}

				rd.set_statmsg(cn.simplexReflectingStr);
				// Reflects the worst vertex through the centroid of the others, and tries doubling
				// the step only when the reflected point beats the current best.
				if (transform(hi, -1) && s[hi].y < s[nh].y) {
					if (s[hi].y < s[lo].y) {
						rd.set_statmsg(cn.simplexExpandingStr);
						transform(hi, 2);
					}
				} else {
					// Reached when reflection was rejected or is not better than the second worst;
					// a successful halfway contraction goes straight to the next iteration.
					rd.set_statmsg(cn.simplexContractingStr);
					if (transform(hi, .5))
						continue;

					rd.set_statmsg(cn.simplexCollapsingStr);
					// Contraction also failed, so every other vertex moves halfway toward the best
					// one and is re-evaluated.
					int cp = lo; // collapse point
					// While lo is -1, the restore after the catch writes no vertex back.
					lo = -1;
					for (i = 0; i <= nd; i++) {
						if (i != cp) {
							for (int j = 0; j < nd; j++) {
								s[i].x[j] = .5 * (s[i].x[j] + s[cp].x[j]);
								OptParm op = (OptParm) rsparms.elementAt(j);
								addToParamBuffer(op.getSymIdx(m), s[i].x[j]);
							}
							commitParamBuffer();
							rd.increment();
							s[i].y = eval.eval();
						}
					}
					rd.set_statmsg(cn.simplexFinishedStr);
				}
			}
			COutputFrame topGraph = doc.getTopGraph();
			if (topGraph != null && qmsg instanceof Document.QMRunAfterCurveFit) {
				COutputView cv = topGraph.get_cview();
				String text = format.format(s[lo].y);
				if (cv.rmse == null || !cv.rmse.isVisible()) {
					cv.rmse = cv.plot.addMovableNote("");
					cv.rmse.setDoubleBuffered(true);
					cv.rmse.setBounds(80,50,230,42);
				}
				cv.rmse.setText("Root Mean Square: " + text);
			}

		} catch (ExFail ex2) {
			// Parse-error failures end the run silently; any other failure is printed and posted
			// to the document.
			if (!ex2.msg.equals(cn.exFailParseError)) {
				ex2.printStackTrace();
				theApp.post_emsg(doc, ex2.getMessage());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			theApp.post_emsg(doc, ex.getMessage());
		}
		
		progress_panel.quit();
		
		// restore final best value
		if (lo != -1) {
			for (int i = 0; i < nd; i++) {
				OptParm op = (OptParm) rsparms.elementAt(i);
				addToParamBuffer(op.getSymIdx(m), s[lo].x[i]);
			}
		}
		commitParamBuffer();

		if (ok && qmsg != null) {
			theApp.post_qmsg(qmsg);
			qmsg = null;
		}
	}

	// Replaces vertex v by centroid + f * (vertex - centroid) of the other
	// vertices, but only if that point is within bounds and lowers its value.
	private boolean transform(int v, double f) {
		RunPanel rd = theApp.toolbar.runPanel;	
		Model m = doc.getModel();
		// Since the sum includes vertex v, f-g times v plus g times the sum equals f*v +
		// (1-f)*centroid of the others; f=-1 reflects, 0.5 contracts halfway and 2 doubles the
		// distance of v from the centroid.
		double g = (1 - f) / nd;
		f = f - g;
		for (int i = 0; i < nd; i++) {
			double sum = 0;
			for (int j = 0; j <= nd; j++)
				sum += s[j].x[i];
			double x = f * s[v].x[i] + g * sum;
			OptParm op = (OptParm) rsparms.elementAt(i);
			if (!(x >= op.min() && x <= op.max()))
				return false;
			addToParamBuffer(op.getSymIdx(m), x);
		}
		commitParamBuffer();
		rd.increment();
		try {
			double y = eval.eval();
			if (y < s[v].y) {
				for (int i = 0; i < nd; i++) {
					OptParm op = (OptParm) rsparms.elementAt(i);
					// The accepted point is read back from the model rather than taken from x, so
					// the stored vertex matches what the model holds.
					s[v].x[i] = m.getparam(op.getSymIdx(m));
				}
				s[v].y = y;
				return true;
			}
			return false;
		} catch (Exception exmath) {
			return false;
		}
	}
	
	// Parameter updates are collected as "idx$value!" and committed to the model in one call
	protected String paramBuffer = "";
	/**
	 * For symIdx 3 and value 0.5 this appends "3$0.5!".
	 */
	private void addToParamBuffer(int symIdx, double value) {
		paramBuffer = paramBuffer + symIdx + "$" + value + "!";
	}
	
	private void commitParamBuffer() {
		doc.getModel().commitparams(paramBuffer);
		// Emptied after each commit so the next point starts with a fresh buffer.
		paramBuffer = "";
	}
}
