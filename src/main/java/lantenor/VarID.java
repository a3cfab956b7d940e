package lantenor;

/**
 * Identifier of a variable that a graph can show.
 */
public abstract class VarID {
	public abstract String get_name();

	public abstract VarID doclone();
}
