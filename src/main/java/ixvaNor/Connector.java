package ixvaNor;

/**
 * A page entry that joins two entries, fromPe and toPe. fromId and toId hold the ids of the
 * ends until they are resolved in the model.
 */
public abstract class Connector extends PageEntry {
	public PageEntry fromPe;
	public PageEntry toPe;
	public int fromId;
	public int toId;

	public Connector() {
	}

	/** reads the ids of the ends from a binary flowchart */
	public Connector(ModelInfo m, ModelInputStream mis) throws Exception {
		fromId = mis.readInt();
		toId = mis.readInt();
	}

	/** joins the entries of m with these ids */
	public Connector(ModelInfo m, int fromId, int toId) throws Exception {
		this.fromId = fromId;
		this.toId = toId;
		fromPe = m.find(fromId);
		toPe = m.find(toId);
	}

	public Connector(Flowchart doc, PageEntry fromPe, PageEntry toPe) throws Exception {
		this(doc.getModel(), fromPe, toPe);
	}

	public Connector(ModelInfo m, PageEntry fromPe, PageEntry toPe) throws Exception {
		this.fromPe = fromPe;
		this.toPe = toPe;
		fromId = fromPe.uniqueId;
		toId = toPe.uniqueId;
	}

	public Connector(Connector src) throws Exception {
		super(src);
		fromPe = src.fromPe;
		toPe = src.toPe;
		fromId = src.fromId;
		toId = src.toId;
	}

	@Override
	protected abstract void adjustControlPoints() throws Exception;
}
