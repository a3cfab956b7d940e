package lantenor;

/**
 * VarID of a model symbol: its index in the model and its name when the id was made.
 */
public class SymID extends VarID {
	private int sym;
	private String name;

	public SymID(WellaVan.Model m, int sym) {
		this.sym = sym;
		name = m.getname(sym);
	}

	private SymID(SymID s) {
		sym = s.sym;
		name = s.name;
	}

	public int get_sym() {
		return sym;
	}

	public String get_name() {
		return name;
	}

	/** the column name of array element i; -1 (no result) and scalars give the name itself */
	public String get_name(int i) {
		return name;
	}

	public VarID doclone() {
		return new SymID(this);
	}

	public boolean equals(Object o) {
		return o instanceof SymID && ((SymID) o).name.equals(name);
	}

	public int hashCode() {
		return name.hashCode();
	}
}
