package ixvaNor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.io.BufferedWriter;
import java.io.LineNumberReader;
import java.util.Vector;

import elvimex.ParseException;

/**
 * The drawn pipe of a PipeInfo: a polyline from the edge of one entry through one or two
 * movable handles to the edge of the other, with an optional arrow head at its end. It is drawn
 * thick when its sense is true (it starts at a flow).
 */
public class Pipette {
	boolean sense;
	boolean arrowHead = false;
	/** the handles, in order from the start */
	Vector<Point> handles = new Vector<Point>();
	private Point start = new Point(), end = new Point();
	private Rectangle fromR, toR;

	public Pipette(boolean sense) {
		this.sense = sense;
	}

	public Pipette(Pipette src) {
		sense = src.sense;
		arrowHead = src.arrowHead;
		for (Point p : src.handles)
			handles.addElement(new Point(p));
		start = new Point(src.start);
		end = new Point(src.end);
		fromR = src.fromR;
		toR = src.toR;
	}

	/** reads the handles of a binary pipe: one in version 1; the sense and a count in version 2 */
	public void load(ModelInputStream mis) throws Exception {
		int n = 1;
		if (mis.version >= 2) {
			sense = mis.readBoolean();
			n = mis.readInt();
		}
		handles.clear();
		for (int i = 0; i < n; ++i)
			handles.addElement(new Point(mis.readInt(), mis.readInt()));
	}

	private Vector<Point> points() {
		Vector<Point> v = new Vector<Point>();
		v.addElement(start);
		v.addAll(handles);
		v.addElement(end);
		return v;
	}

	public void draw(Graphics g, boolean selected) {
		Graphics2D g2 = (Graphics2D)g;
		g2.setColor(selected ? Color.blue : Color.black);
		g2.setStroke(new BasicStroke(sense ? 3f : 1.5f));
		Vector<Point> p = points();
		for (int i = 1; i < p.size(); ++i)
			g2.drawLine(p.get(i - 1).x, p.get(i - 1).y, p.get(i).x, p.get(i).y);
		g2.setStroke(new BasicStroke(1f));
		if (arrowHead) {
			Point a = p.get(p.size() - 2);
			double ang = Math.atan2(end.y - a.y, end.x - a.x);
			int[] xs = { end.x, (int)Math.round(end.x - 10 * Math.cos(ang - 0.4)), (int)Math.round(end.x - 10 * Math.cos(ang + 0.4)) };
			int[] ys = { end.y, (int)Math.round(end.y - 10 * Math.sin(ang - 0.4)), (int)Math.round(end.y - 10 * Math.sin(ang + 0.4)) };
			g2.fillPolygon(xs, ys, 3);
		}
	}

	public void drawHandles(Graphics g) {
		g.setColor(Color.blue);
		for (Point h : handles)
			g.fillRect(h.x - 3, h.y - 3, 7, 7);
	}

	/** true within 4 pixels of the line */
	public boolean containsPoint(double x, double y) {
		Vector<Point> p = points();
		for (int i = 1; i < p.size(); ++i)
			if (Line2D.ptSegDist(p.get(i - 1).x, p.get(i - 1).y, p.get(i).x, p.get(i).y, x, y) <= 4)
				return true;
		return false;
	}

	/** the index of the handle at wp, or -1 */
	public int findHandle(VmWorldPoint wp) {
		for (int i = 0; i < handles.size(); ++i)
			if (Math.abs(handles.get(i).x - wp.x) <= 4 && Math.abs(handles.get(i).y - wp.y) <= 4)
				return i;
		return -1;
	}

	/** moves a handle, and refits the ends to it */
	public void moveHandle(int cp, double x, double y) {
		handles.get(cp).setLocation((int)Math.round(x), (int)Math.round(y));
		fitEnds();
	}

	/** turns the pipe round: the handles in reverse order and the sense flipped */
	public void invert() {
		java.util.Collections.reverse(handles);
		sense = !sense;
		Point t = start;
		start = end;
		end = t;
		Rectangle r = fromR;
		fromR = toR;
		toR = r;
	}

	public Rectangle getBounds() {
		Rectangle r = new Rectangle(start);
		for (Point p : points())
			r.add(p);
		r.grow(6, 6);
		return r;
	}

	/** fits the ends to the edges of the two entries; a first handle goes half way */
	public void setEndPoints(Rectangle a, Rectangle b) {
		fromR = a;
		toR = b;
		if (handles.isEmpty())
			handles.addElement(new Point((int)(a.getCenterX() + b.getCenterX()) / 2, (int)(a.getCenterY() + b.getCenterY()) / 2));
		fitEnds();
	}

	private void fitEnds() {
		if (fromR == null || toR == null)
			return;
		start = edge(fromR, handles.firstElement());
		end = edge(toR, handles.lastElement());
	}

	/** where the line from the centre of r towards p leaves r */
	private static Point edge(Rectangle r, Point p) {
		double cx = r.getCenterX(), cy = r.getCenterY(), dx = p.x - cx, dy = p.y - cy;
		double t = 1;
		if (dx != 0)
			t = Math.min(t, r.width / 2.0 / Math.abs(dx));
		if (dy != 0)
			t = Math.min(t, r.height / 2.0 / Math.abs(dy));
		return new Point((int)Math.round(cx + t * dx), (int)Math.round(cy + t * dy));
	}

	public void setArrowHead(boolean b) {
		arrowHead = b;
	}

	/** reads the lines after "<Pipette>" up to "</Pipette>" */
	public void loadMe(LineNumberReader br) throws Exception {
		handles.clear();
		while (true) {
			String line = br.readLine();
			if (line == null)
				throw new ParseException("" + br.getLineNumber());
			String[] v = line.trim().split(" ");
			if (v[0].equals("<Sense>"))
				sense = Boolean.parseBoolean(v[1]);
			else if (v[0].equals("<Handle>"))
				handles.addElement(new Point(Integer.parseInt(v[1]), Integer.parseInt(v[2])));
			else if (v[0].equals("</Pipette>"))
				return;
		}
	}

	public void saveMe(BufferedWriter bw) throws Exception {
		bw.write("<Pipette>\n");
		bw.write("<Sense> " + sense + "\n");
		for (Point h : handles)
			bw.write("<Handle> " + h.x + " " + h.y + "\n");
		bw.write("</Pipette>\n");
	}
}
