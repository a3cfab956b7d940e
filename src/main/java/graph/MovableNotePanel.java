package graph;

import java.awt.BorderLayout;
import java.awt.Container;

import javax.swing.JLabel;

import elvimex.Document;

/**
 * A movable text note on a graph.
 */
public class MovableNotePanel extends MovablePanel {
	private JLabel label = new JLabel();

	public MovableNotePanel(Container parent, Document doc) {
		super(parent, doc, "MovableNote");
		setLayout(new BorderLayout());
		add(label, BorderLayout.CENTER);
	}

	public void setText(String s) {
		label.setText(s);
	}

	public String getText() {
		return label.getText();
	}
}
