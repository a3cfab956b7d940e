package lantenor;

/**
 * DS in reversed point order, so that x increases.
 */
public class DSrev extends DS {
	public DSrev(Result x, Result y, int vidx) {
		super(x, y, vidx);
	}

	protected int row(int i) {
		return getN() - 1 - i;
	}
}
