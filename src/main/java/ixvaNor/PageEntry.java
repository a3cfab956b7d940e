package ixvaNor;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.io.BufferedWriter;
import java.io.LineNumberReader;
import java.util.Vector;

import elvimex.ParseException;

/**
 * An item on a flowchart page: a flow, a cloud, a submodel or a connector between two of them.
 * The top layer holds the entries, the lower layer the connectors.
 */
public abstract class PageEntry {
	/** the entry's id in its model, 0 until it is added to one */
	public int uniqueId = 0;
	public String label = "";
	protected Rectangle bounds = new Rectangle();
	private boolean isSelected = false;

	public PageEntry() {
	}

	public PageEntry(PageEntry src) {
		label = src.label;
		bounds = new Rectangle(src.bounds);
	}

	public abstract PageEntry newCopy() throws Exception;

	public boolean canMove() {
		return true;
	}

	/** false when deleting the entry takes other entries with it */
	public boolean canDelete() {
		return true;
	}

	public void setBounds(int x, int y, int w, int h) {
		bounds = new Rectangle(x, y, w, h);
	}

	public Rectangle getBounds() {
		return new Rectangle(bounds);
	}

	public boolean selected() {
		return isSelected;
	}

	public void setSelected(boolean b) {
		isSelected = b;
	}

	/** draws the entry in the top layer (topLayer true) or the lower one */
	public abstract void render(Graphics g, boolean topLayer) throws Exception;

	/** marks the corners of a selected entry */
	public void renderHandles(Graphics g) throws Exception {
		g.setColor(Color.blue);
		Rectangle r = bounds;
		for (int i = 0; i < 4; ++i)
			g.fillRect(r.x - 2 + (i % 2) * r.width, r.y - 2 + (i / 2) * r.height, 5, 5);
	}

	/** draws the entry's label centred in its bounds */
	protected void drawLabel(Graphics g) {
		FontMetrics fm = g.getFontMetrics();
		g.setColor(Color.black);
		g.drawString(label, bounds.x + (bounds.width - fm.stringWidth(label)) / 2,
				bounds.y + (bounds.height + fm.getAscent() - fm.getDescent()) / 2);
	}

	/** the layer hit at wp: 2 for an entry, 0 when missed */
	public int findLayer(VmWorldPoint wp) throws Exception {
		return bounds.contains(wp.x, wp.y) ? 2 : 0;
	}

	/** the handle at wp, or -1; entries have no handles */
	public int findHandle(VmWorldPoint wp) throws Exception {
		return -1;
	}

	public void movePoint(int cp, VmWorldPoint wp) throws Exception {
	}

	protected Rectangle calcBounds() {
		return bounds;
	}

	/** refits the geometry to what the entry is joined to */
	protected void adjustControlPoints() throws Exception {
	}

	/** recomputes the bounds after the geometry changed */
	public void sizeChanged() {
		bounds = new Rectangle(calcBounds());
	}

	/**
	 * Takes the entry from the parent model, with the connectors joined to it; returns
	 * canDelete(), and false when it was already gone.
	 */
	public boolean delete(ModelInfo parentModel) throws Exception {
		if (!parentModel.entries.remove(this))
			return false;
		for (PageEntry e : new Vector<PageEntry>(parentModel.entries))
			if (e instanceof Connector && (((Connector)e).fromPe == this || ((Connector)e).toPe == this))
				e.delete(parentModel);
		return canDelete();
	}

	/** reads the common part of a binary entry: id, bounds, then the label from version 2 */
	public void loadPE(ModelInputStream mis, String dfltLabel) throws Exception {
		uniqueId = mis.readInt();
		int x = mis.readInt(), y = mis.readInt(), w = mis.readInt(), h = mis.readInt();
		setBounds(x, y, w, h);
		label = mis.version >= 2 ? mis.readUTF() : (dfltLabel == null ? "" : dfltLabel);
	}

	/** reads the lines after "<PageEntry>" up to "</PageEntry>" */
	public void loadMe(LineNumberReader br) throws Exception {
		loadPageEntry(br);
	}

	private void loadPageEntry(LineNumberReader br) throws Exception {
		while (true) {
			String line = br.readLine();
			if (line == null)
				throw new ParseException("" + br.getLineNumber());
			if (line.startsWith("<Id> "))
				uniqueId = Integer.parseInt(line.substring(5).trim());
			else if (line.startsWith("<Bounds> ")) {
				String[] v = line.substring(9).trim().split(" ");
				setBounds(Integer.parseInt(v[0]), Integer.parseInt(v[1]), Integer.parseInt(v[2]), Integer.parseInt(v[3]));
			}
			else if (line.startsWith("<Label> "))
				label = line.substring(8);
			else if (line.startsWith("</PageEntry>"))
				return;
		}
	}

	/** reads a section "<tag>" ... "</tag>" that holds only the "<PageEntry>" part */
	protected void loadSection(LineNumberReader br, String tag) throws Exception {
		while (true) {
			String line = br.readLine();
			if (line == null)
				throw new ParseException("" + br.getLineNumber());
			if (line.startsWith("<PageEntry>"))
				loadPageEntry(br);
			else if (line.startsWith("</" + tag + ">"))
				return;
		}
	}

	public void saveMe(BufferedWriter bw) throws Exception {
		bw.write("<PageEntry>\n");
		bw.write("<Id> " + uniqueId + "\n");
		bw.write("<Bounds> " + bounds.x + " " + bounds.y + " " + bounds.width + " " + bounds.height + "\n");
		bw.write("<Label> " + label + "\n");
		bw.write("</PageEntry>\n");
	}
}
