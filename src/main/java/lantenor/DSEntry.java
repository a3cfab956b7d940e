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

	void setPlotPoints(boolean b);

	void setPlotLines(boolean b);
}
