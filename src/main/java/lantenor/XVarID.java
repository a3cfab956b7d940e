package lantenor;

/**
 * The variable on a graph's x axis.
 */
public class XVarID {
	protected VarID vid;

	public XVarID() {
	}

	public XVarID(VarID v) {
		vid = v;
	}

	public XVarID(XVarID v) {
		vid = v.vid;
	}

	public VarID getVarID() {
		return vid;
	}

	/** null when the id is not a SymID */
	public SymID get_SymID() {
		return vid instanceof SymID ? (SymID) vid : null;
	}
}
