package ixvaNor;

import java.awt.Color;
import java.awt.Graphics;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.Vector;

import elvimex.ParseException;

/**
 * A model on the flowchart: the root model holds the flowchart's entries; a submodel is drawn
 * as a labelled rounded rectangle, and a pipe into it has no arrow head.
 */
public class ModelInfo extends PageEntry {
	/** binary kinds of entry */
	static final int FLOW = 1, CLOUD = 2, MODEL = 3, PIPE = 4;
	/** the entries, drawn in this order */
	Vector<PageEntry> entries = new Vector<PageEntry>();
	private int nextId = 1;

	public ModelInfo() {
		label = "Submodel";
		bounds.setSize(80, 40);
	}

	/** a submodel of a binary flowchart: its own part, then its entries */
	public ModelInfo(ModelInfo model, ModelInputStream mis) throws Exception {
		loadPE(mis, "Submodel");
		loadEntries(mis);
	}

	private ModelInfo(ModelInfo src) {
		super(src);
	}

	@Override
	public PageEntry newCopy() throws Exception {
		return new ModelInfo(this);
	}

	public Vector<PageEntry> getEntries() {
		return entries;
	}

	/** adds the entry, giving it an id when it has none */
	public void add(PageEntry e) {
		if (e.uniqueId == 0)
			e.uniqueId = nextId;
		nextId = Math.max(nextId, e.uniqueId + 1);
		entries.addElement(e);
		e.sizeChanged();
	}

	/** the entry with this id, or null */
	public PageEntry find(int id) {
		for (PageEntry e : entries)
			if (e.uniqueId == id)
				return e;
		return null;
	}

	/** refits the connectors joined to an entry that moved */
	public void entryMoved(PageEntry pe) throws Exception {
		for (PageEntry e : entries)
			if (e instanceof Connector && (((Connector)e).fromPe == pe || ((Connector)e).toPe == pe)) {
				e.adjustControlPoints();
				e.sizeChanged();
			}
	}

	/** joins each loaded connector to the entries of its ids */
	void resolve() throws Exception {
		for (PageEntry e : entries)
			if (e instanceof Connector) {
				Connector c = (Connector)e;
				c.fromPe = find(c.fromId);
				c.toPe = find(c.toId);
				if (c.fromPe == null || c.toPe == null)
					throw new IOException("pipe " + c.uniqueId + " joins a missing entry");
				c.adjustControlPoints();
				c.sizeChanged();
			}
	}

	/** reads the entry count, then each entry as its kind and its data */
	void loadEntries(ModelInputStream mis) throws Exception {
		mis.checkLoadedVersion();
		int n = mis.readInt();
		for (int i = 0; i < n; ++i) {
			int kind = mis.readInt();
			switch (kind) {
			case FLOW: add(new FlowInfo(this, mis)); break;
			case CLOUD: add(new CloudInfo(this, mis)); break;
			case MODEL: add(new ModelInfo(this, mis)); break;
			case PIPE: add(new PipeInfo(this, mis)); break;
			default: throw new IOException("unknown flowchart entry kind " + kind);
			}
		}
		resolve();
	}

	@Override
	public void render(Graphics g, boolean topLayer) throws Exception {
		if (!topLayer)
			return;
		g.setColor(Color.white);
		g.fillRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, 16, 16);
		g.setColor(Color.black);
		g.drawRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, 16, 16);
		g.drawRoundRect(bounds.x + 2, bounds.y + 2, bounds.width - 4, bounds.height - 4, 12, 12);
		drawLabel(g);
	}

	/** reads the lines after "<ModelInfo>": its own part and its entries, up to "</ModelInfo>" */
	@Override
	public void loadMe(LineNumberReader br) throws Exception {
		while (true) {
			String line = br.readLine();
			if (line == null)
				throw new ParseException("" + br.getLineNumber());
			if (line.startsWith("<PageEntry>"))
				super.loadMe(br);
			else if (line.startsWith("</ModelInfo>"))
				break;
			else if (line.matches("<(FlowInfo|CloudInfo|ModelInfo|PipeInfo)>")) {
				PageEntry e = (PageEntry)Class.forName("ixvaNor." + line.substring(1, line.length() - 1))
						.getDeclaredConstructor().newInstance();
				e.loadMe(br);
				add(e);
			}
		}
		resolve();
	}

	@Override
	public void saveMe(BufferedWriter bw) throws Exception {
		bw.write("<ModelInfo>\n");
		super.saveMe(bw);
		for (PageEntry e : entries)
			e.saveMe(bw);
		bw.write("</ModelInfo>\n");
	}
}
