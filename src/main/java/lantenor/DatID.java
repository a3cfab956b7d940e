package lantenor;

/**
 * VarID of a dataset of the document, by its name.
 */
public class DatID extends VarID {
	private String id;

	public DatID(String id) {
		this.id = id;
	}

	public String get_id() {
		return id;
	}

	public String get_name() {
		return id;
	}

	public VarID doclone() {
		return new DatID(id);
	}

	public boolean equals(Object o) {
		return o instanceof DatID && ((DatID) o).id.equals(id);
	}

	public int hashCode() {
		return id.hashCode();
	}
}
