package lantenor;

/**
 * A dataset kept by a document's DatasetManager.
 */
public interface DSEntry {
	/** the name, "#" and the name the user gave */
	String getName();

	void setName(String name);

	boolean getPlotPoints();

	boolean getPlotLines();
}
