/*
 * A draggable legend box over the graph view draws one row per dataset: a line sample and/or dot
 * in the dataset's color, then its label. It resizes itself from the text it measures while
 * painting. When soloDs is set, the box shows only that dataset and moves to the dataset's closest
 * plotted point. Size state (wmin, hmin, fm) is updated inside paintComponent, so a size change
 * takes effect after the paint that measured it.
 */
package graph;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.geom.Arc2D;

import elvimex.Document;
import elvimex.ElviMex;
import elvimex.prefStrs;

import lantenor.Axis;
import lantenor.Dataset;

/**
 * MovablePanel that displays legend information.
 * Works in conjunction with COutputView.
 *
 */
public class MovableLegendPanel extends MovablePanel {

	/**
	 * wmin only ever grows across paints, holding the widest row seen; hmin is recomputed from the
	 * font on each row. Both start at 5 pixels before the first paint.
	 */
	private int wmin = 5, hmin = 5;
	
	/** FontMetrics created during the paintComponent call, to 
	 * determine string size and thus MovableLegendPanel external size. */
	private FontMetrics fm;
	float legendLineWidth = 2.0f;
	Stroke legendStroke = new BasicStroke(legendLineWidth);
	
	private COutputView gp;

	/** if not null, contains the single dataset this legend is dedicated to
	 * (the legend is "split").
	 */
	public Dataset soloDs;
	
	Dimension screenDim = Toolkit.getDefaultToolkit().getScreenSize();
	int dpi = Toolkit.getDefaultToolkit().getScreenResolution();	
	/**
	 * The base dot diameter is 5% of an inch in screen pixels, e.g. round(96*0.05) = 5 at 96 dpi,
	 * and is then scaled per dataset.
	 */
	int dot_size = (int) Math.round(dpi*.05);	
	
	
	public MovableLegendPanel (Container parent, Dataset ds, Document doc, COutputView gp) {
		super(parent, doc, "MovableLegend");
		
		this.gp = gp;

		this.soloDs = ds;
		
		this.canResize = false;
		this.canDelete = true;
		
		this.addGlassPane();
		this.validate();		
	}
	
	public void setVisible (boolean on) {
		boolean splitLegend = ElviMex.app.prefs.getAsBoolean (prefStrs.Graph + "." + prefStrs.SplitMovableLegend, false);
		if (on) {
			if (splitLegend && this.soloDs != null) {
				super.setVisible(true);
			} else {
				super.setVisible(true);				
			}
		} else {
			super.setVisible (false);
		}		
	}
	
	/** closing the last legend leaves the view as Graph > Legend does */
	public void closePanel() {
		super.closePanel();
		if (gp.getLegends().isEmpty()) gp.legendVisible = false;
	}
	
	/**
	 * While this is false, hasConflict reports no conflict for any position.
	 */
	private boolean preventOverlaps = false;
	
	/**
	 * Tests whether a rectangle of this panel's current size placed at (x, y) intersects any other
	 * MovableLegendPanel in gp.mainPanel.
	 */
	private boolean hasConflict (int x, int y) {
		Dimension dim = this.getSize();
		if (preventOverlaps) {
			Rectangle myBounds = new Rectangle (x, y, dim.width, dim.height);
	
			Component comps[] = gp.mainPanel.getComponents();

			for (int i=0; i<comps.length; i++) {
				Component comp = comps[i];
				if (comp instanceof MovableLegendPanel) {				
					MovableLegendPanel mp = (MovableLegendPanel) comp;
					if (mp != this) {
						Rectangle rect = mp.getBounds();
						if (rect.intersects(myBounds)) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}
	
	/** Location check, to avoid this panel being drawn on top of another one */
	public void setLocation(int x, int y) {

		/* if a dataset is "dedicated", then the legend moves to the point on the plot
		 * closest to (x,y).
		 */
		if (this.soloDs != null) {

			/* brute-force try-and-test for possibility of moving legend near x,y position */
			boolean found = false;
			int tries = 0;
			int xint=0, yint=0;
			Axis xaxis = gp.get_axis(0);
			Axis yaxis = gp.get_axis(1);	
			// Datasets plotted against the secondary y axis map their pixels through axis 2
			// instead of axis 1.
			if (this.soloDs.y2axis) {
				yaxis = gp.get_axis(2);
			}
			// Each try converts the pixel to data values, finds the dataset's closest point, and
			// maps that point back to pixels. It stops at the first conflict-free spot; otherwise
			// it nudges x right one pixel. After 200 tries the last candidate is used anyway.
			while (!found && tries < 200) {
				double xval = xaxis.getDouble(x);
				double yval = yaxis.getDouble(y);
				double a[] = this.soloDs.getClosestPoint(xval, yval);
				xint = xaxis.getInteger(a[0]);
				yint = yaxis.getInteger(a[1]);
				if (!hasConflict(xint, yint)) {
					found = true;
				}
				tries++;
				x++;
			}
			super.setLocation(xint, yint);
		} else {
			super.setLocation(x, y);
		}
	}
	
	/** 
	 * Actual drawing of legend
	 */
	public void paintComponent(Graphics gr) {		
		Graphics2D g2d = (Graphics2D) gr;
		
		if (g2d == null) return;
		
		super.paintComponent(g2d);
		
		Dimension dim = new Dimension(wmin, hmin);
		
		if (this.gp.plot != null) {
			int i = 0;
			int count = 0;
			for (i=0; i<this.gp.plot.dsets.size(); i++) {
				Dataset ds = this.gp.plot.dsets.elementAt(i);

				if (this.soloDs == null || this.soloDs == ds) {
					Color oldcol = g2d.getColor();
					fm = g2d.getFontMetrics();
					// The row height is the font height plus a quarter of it, e.g. 16 + 4 = 20.
					hmin = fm.getHeight() + fm.getHeight()/4;
					int hShift = hmin;
					// In a combined legend the baseline of row i is hmin*(i+1), with i taken from
					// the dataset's index in plot.dsets. A solo legend puts its single row at
					// hmin.
					if (this.soloDs == null) {
						hShift = hmin + hmin * i;	
					}
					
					/* left column shows the dataset color codes */
					g2d.setColor(ds.getColor());

					int LEFT_EDGE = 10;
					int RIGHT_EDGE = 20;
					int LINE_LENGTH = 10;
					int SPACE_PAD = fm.stringWidth(" ");
					int STRING_START = RIGHT_EDGE+SPACE_PAD;

					g2d.setStroke (legendStroke);
					if (ds.getLines()) {
						// The line sample sits near the vertical middle of the text row, 3 pixels
						// lower.
						g2d.drawLine (LEFT_EDGE, hShift-fm.getHeight()/2+3, RIGHT_EDGE, hShift-fm.getHeight()/2+3);
					}

					if (ds.getPoints()) {
						double diam = Math.ceil(this.dot_size * ds.getScale());		
						// The dot is centered on x = 15, the integer midpoint of the edges. Its
						// diameter is ceil(dot_size*scale), e.g. ceil(5*1.5) = 8.
						double x = (RIGHT_EDGE+LEFT_EDGE)/2 - diam/2;
						double y = hShift-fm.getHeight()/2+3 - diam/2;						
						if (ds.getFilled()) {
							g2d.fill (new Arc2D.Double(x, y, diam, diam, 0, 360, Arc2D.CHORD));
						} else {
							g2d.draw (new Arc2D.Double(x, y, diam, diam, 0, 360, Arc2D.CHORD));
						}
					}
					g2d.setColor (oldcol);												
				
					g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
					String s;
					if (ds.label != null) {
						s = ds.label;
						g2d.drawString (s, STRING_START, hShift);
					} else {
						// An unlabelled dataset draws a single space, so the width measurement
						// still has a string.
						s = " ";
						g2d.drawString (s, STRING_START, hShift);
					}
					int CURRENT_WIDTH = STRING_START+fm.stringWidth(s);
					if (CURRENT_WIDTH > wmin) {
						wmin = CURRENT_WIDTH;
					}				
					if (this.soloDs == null) {
						dim.height += hShift;
					} else {
						dim.height = hmin;
					}			
					count++;
				}
			}
			if (fm != null) {
				int newWidth = wmin + fm.stringWidth (" ");
				// The height allows one row per drawn dataset plus 8 pixels, e.g. 3*20 + 8 = 68.
				// The width adds one space past the widest label. setSize is called only when
				// either size differs.
				int newHeight = hmin*count + 8;			
				if (newWidth != this.getWidth() || newHeight != this.getHeight()) {
					setSize (newWidth, newHeight);
				}
			}
		}		
	}

}
