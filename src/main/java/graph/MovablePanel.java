package graph;

import java.awt.Container;

import javax.swing.JPanel;

import elvimex.Document;

/**
 * A panel that the user can drag, resize and delete inside its parent.
 */
public class MovablePanel extends JPanel {
	public Container parent;
	public Document doc;
	public boolean canResize = true;
	public boolean canDelete = true;

	public MovablePanel(Container parent, Document doc, String name) {
		this.parent = parent;
		this.doc = doc;
		setName(name);
	}

	/** the overlay that takes the mouse */
	public void addGlassPane() {
	}

	public void closePanel() {
		setVisible(false);
		if (parent != null) {
			parent.remove(this);
			parent.repaint();
		}
	}
}
