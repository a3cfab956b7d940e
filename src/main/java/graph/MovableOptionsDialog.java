/*
 * A modal dialog with one spinner, set from the panel's current text size. OK passes the value to
 * setTextSize, which changes the font of the panel and its children and marks the document dirty.
 * Cancel changes nothing.
 */
package graph;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Options of a movable panel: its text size.
 */
public class MovableOptionsDialog extends JDialog {
	private MovablePanel panel;
	JSpinner size;
	JButton okBtn = new JButton("OK");
	JButton cancelBtn = new JButton("Cancel");

	public MovableOptionsDialog(MovablePanel p) {
		super(javax.swing.JOptionPane.getFrameForComponent(p), "Options", true);
		panel = p;
		// Sizes run from 6 to 72 in steps of 1. SpinnerNumberModel throws when the starting size
		// lies outside that range.
		size = new JSpinner(new SpinnerNumberModel(p.getTextSize(), 6, 72, 1));
		JPanel fields = new JPanel(new FlowLayout());
		fields.add(new JLabel("Text size:"));
		fields.add(size);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(cancelBtn);
		buttons.add(okBtn);
		okBtn.addActionListener(e -> {
			// All the model's arguments are ints, so its value is an Integer and the cast holds.
			panel.setTextSize((Integer) size.getValue());
			dispose();
		});
		cancelBtn.addActionListener(e -> dispose());
		getContentPane().add(fields, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(okBtn);
		pack();
	}
}
