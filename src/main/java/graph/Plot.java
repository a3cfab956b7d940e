/*
 * Paints the datasets that COutputView puts into dsets, using the view's three axes. Each paint
 * starts with layoutAxes, which derives the data rectangle from the panel size, fits the automatic
 * axes to the datasets and maps axis values to pixels. The ticks and labels are drawn next, then
 * the curves, clipped to the data rectangle. COutputView calls layoutAxes itself before it places
 * legends, so the axis pixels are current then too.
 */
package graph;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.text.DecimalFormat;
import java.util.Vector;

import javax.swing.JPanel;

import lantenor.Axis;
import lantenor.Dataset;
import lantenor.XYDataset;

/**
 * The plot area of a graph: the axes with their ticks and labels, and every dataset drawn with
 * lines or points.
 */
public class Plot extends JPanel {
	/**
	 * Order is both the drawing order and the colour index used by addDataset.
	 */
	public Vector<Dataset> dsets = new Vector<Dataset>();
	private COutputView view;
	private Rectangle rdata;
	private static final DecimalFormat tickFormat = new DecimalFormat("0.####E0");
	private static final DecimalFormat plainFormat = new DecimalFormat("0.####");

	public Plot(COutputView view) {
		this.view = view;
		setBackground(Color.white);
		setLayout(null);
	}

	/** the rectangle of the data area, null before the first paint */
	public Rectangle get_rdata() {
		return rdata;
	}

	/** a movable text note over the plot */
	public MovableNotePanel addMovableNote(String s) {
		MovableNotePanel p = new MovableNotePanel(view.mainPanel, view.frame.doc);
		p.setText(s);
		view.mainPanel.add(p, 0);
		p.repaint();
		return p;
	}

	/** sets the ranges of the automatic axes from the datasets */
	void fitAxes() {
		// Axis 0 takes the x ranges of every dataset, axis 1 the y ranges of those off the second
		// axis, and axis 2 the y ranges of those on it.
		for (int a = 0; a < 3; a++) {
			Axis axis = view.get_axis(a);
			if (!axis.auto) continue;
			lantenor.Range r = new lantenor.Range();
			for (Dataset ds : dsets) {
				if (a > 0 && ds.y2axis != (a == 2)) continue;
				r.add(a == 0 ? ds.range.x.min() : ds.range.y.min());
				r.add(a == 0 ? ds.range.x.max() : ds.range.y.max());
			}
			// An axis with no datasets keeps its previous range.
			if (!r.isEmpty()) axis.setRange(r.min(), r.max());
		}
	}

	/** sets the data rectangle, the automatic ranges and the pixels of the axes; true when a second y axis is used */
	boolean layoutAxes() {
		boolean y2 = false;
		for (Dataset ds : dsets)
			y2 |= ds.y2axis;
		// The margins leave room for the tick labels: 70 left, 20 top, 50 bottom, and 20 right, or
		// 70 right when a second y axis needs labels. A 600x400 panel with no second axis gives
		// (70, 20, 510, 330).
		rdata = new Rectangle(70, 20, getWidth() - (y2 ? 140 : 90), getHeight() - 70);
		fitAxes();
		view.get_axis(0).setPixels(rdata.x, rdata.x + rdata.width);
		// The pixel range runs from bottom to top, so larger values are drawn higher.
		view.get_axis(1).setPixels(rdata.y + rdata.height, rdata.y);
		view.get_axis(2).setPixels(rdata.y + rdata.height, rdata.y);
		return y2;
	}

	static String format(double v) {
		double a = Math.abs(v);
		// Scientific notation is used for very small or large magnitudes: 0.00042 gives "4.2E-4"
		// and 123456 gives "1.2346E5", while 0 and 12.5 give "0" and "12.5".
		return a != 0 && (a < 1e-3 || a >= 1e5) ? tickFormat.format(v) : plainFormat.format(v);
	}

	protected void paintComponent(Graphics g0) {
		super.paintComponent(g0);
		Graphics2D g = (Graphics2D) g0;
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		boolean y2 = layoutAxes();
		Axis xa = view.get_axis(0);
		g.setColor(Color.black);
		g.draw(rdata);
		FontMetrics fm = g.getFontMetrics();
		int bottom = rdata.y + rdata.height;
		for (double t : xa.ticks()) {
			int p = xa.getInteger(t);
			g.drawLine(p, bottom, p, bottom + 4);
			String s = format(t);
			g.drawString(s, p - fm.stringWidth(s) / 2, bottom + 6 + fm.getAscent());
		}
		g.drawString(xa.label, rdata.x + (rdata.width - fm.stringWidth(xa.label)) / 2, bottom + 10 + 2 * fm.getHeight());
		// The second y axis is drawn on the right edge, and only when some dataset uses it.
		for (int a = 1; a <= (y2 ? 2 : 1); a++) {
			Axis ya = view.get_axis(a);
			int x = a == 1 ? rdata.x : rdata.x + rdata.width;
			for (double t : ya.ticks()) {
				int p = ya.getInteger(t);
				String s = format(t);
				g.drawLine(x, p, a == 1 ? x - 4 : x + 4, p);
				g.drawString(s, a == 1 ? x - 6 - fm.stringWidth(s) : x + 6, p + fm.getAscent() / 2);
			}
		}
		// One extra pixel keeps lines on the right and bottom border from being cut; the translate
		// lets datasets be drawn in panel coordinates.
		Graphics2D gc = (Graphics2D) g.create(rdata.x, rdata.y, rdata.width + 1, rdata.height + 1);
		gc.translate(-rdata.x, -rdata.y);
		gc.setStroke(new BasicStroke(1.5f));
		for (Dataset ds : dsets)
			draw(gc, ds, xa, view.get_axis(ds.y2axis ? 2 : 1));
		gc.dispose();
	}

	private void draw(Graphics2D g, Dataset ds, Axis xa, Axis ya) {
		XYDataset d = ds.data;
		g.setColor(ds.getColor() == null ? Color.black : ds.getColor());
		// The marker radius is 3 px times the scale; nullclines use 0.5, so round(1.5) gives 2.
		int r = (int) Math.round(3 * ds.getScale());
		int px = 0, py = 0;
		for (int i = 0; i < d.getN(); i++) {
			double x = d.getX(i), y = d.getY(i);
			// A skipped point leaves px and py unchanged, so the next line is drawn from the last
			// drawn point across the gap.
			if (Double.isNaN(x) || Double.isNaN(y)) continue;
			int qx = xa.getInteger(x), qy = ya.getInteger(y);
			if (ds.getLines() && i > 0)
				g.drawLine(px, py, qx, qy);
			if (ds.getPoints()) {
				if (ds.getFilled()) g.fillOval(qx - r, qy - r, 2 * r, 2 * r);
				else g.drawOval(qx - r, qy - r, 2 * r, 2 * r);
			}
			px = qx;
			py = qy;
		}
	}
}
