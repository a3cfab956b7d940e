/*
 * A white note with a grey border that shows one label. The glass pane is added at index 0, over
 * the label, so it takes the mouse for MovablePanel.
 */
package graph;

import java.awt.Color;
import java.awt.Container;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

import elvimex.Document;

/**
 * A movable text note on a graph.
 */
public class MovableNotePanel extends MovablePanel {
	private JLabel label = new JLabel();

	public MovableNotePanel(Container parent, Document doc) {
		super(parent, doc, "MovableNote");
		setBackground(Color.white);
		setBorder(BorderFactory.createLineBorder(Color.gray));
		label.setBorder(BorderFactory.createEmptyBorder(0, 12, 0, 4));
		add(label);
		// Gives the note its first place and size; the overridden setBounds also stretches the
		// label and the glass over the note.
		setBounds(80, 50, 230, 42);
		addGlassPane();
	}

	public void setText(String s) {
		label.setText(s);
	}

	public String getText() {
		return label.getText();
	}
}
