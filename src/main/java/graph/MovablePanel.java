package graph;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;

import javax.swing.JPanel;

import elvimex.Document;

/**
 * A panel that the user can drag, resize and delete inside its parent. Its children fill it; the
 * GlassPanel on top of them takes the mouse.
 */
public class MovablePanel extends JPanel {
	public Container parent;
	public Document doc;
	public boolean canResize = true;
	public boolean canDelete = true;
	private GlassPanel glass;

	public MovablePanel(Container parent, Document doc, String name) {
		super(null);
		this.parent = parent;
		this.doc = doc;
		setName(name);
	}

	/** the overlay that takes the mouse */
	public void addGlassPane() {
		if (glass != null) return;
		glass = new GlassPanel(this);
		add(glass, 0);
		doLayout();
	}

	GlassPanel getGlassPane() {
		return glass;
	}

	public void setBounds(int x, int y, int w, int h) {
		super.setBounds(x, y, w, h);
		doLayout();
	}

	/** every child fills the panel */
	public void doLayout() {
		for (Component c : getComponents())
			c.setBounds(0, 0, getWidth(), getHeight());
	}

	public int getTextSize() {
		return getFont().getSize();
	}

	/** the text size of the panel and its children */
	public void setTextSize(int size) {
		Font f = getFont().deriveFont((float) size);
		setFont(f);
		for (Component c : getComponents())
			c.setFont(f);
		repaint();
		if (doc != null) doc.setDirty(true);
	}

	public void closePanel() {
		setVisible(false);
		if (parent != null) {
			parent.remove(this);
			parent.repaint();
		}
	}
}
