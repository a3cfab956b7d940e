/*
 * Modal dialog that shows, for axes 0 to 2 of a COutputView, an Automatic box and the current min
 * and max. On OK, apply checks every fixed range before it changes any axis. Then it rebuilds the
 * view and marks the document dirty. Cancel closes the dialog without changing anything.
 */
package graph;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import lantenor.Axis;

/**
 * The range of each axis of a graph (x, y, second y): fixed, or automatic to fit the curves.
 */
public class AxisSettingsDialog extends JDialog {
	private COutputView view;
	JCheckBox[] auto = new JCheckBox[3];
	JTextField[] min = new JTextField[3];
	JTextField[] max = new JTextField[3];
	JButton okBtn = new JButton("OK");
	JButton cancelBtn = new JButton("Cancel");

	public AxisSettingsDialog(COutputView view) {
		super(JOptionPane.getFrameForComponent(view), "Axis Settings", true);
		this.view = view;
		String[] names = { "X axis", "Y axis", "2nd Y axis" };
		JPanel grid = new JPanel(new GridLayout(0, 4, 4, 4));
		grid.add(new JLabel(""));
		grid.add(new JLabel("Automatic"));
		grid.add(new JLabel("Min"));
		grid.add(new JLabel("Max"));
		for (int i = 0; i < 3; i++) {
			Axis a = view.get_axis(i);
			auto[i] = new JCheckBox("", a.auto);
			min[i] = new JTextField(Plot.format(a.min), 8);
			max[i] = new JTextField(Plot.format(a.max), 8);
			grid.add(new JLabel(names[i]));
			grid.add(auto[i]);
			grid.add(min[i]);
			grid.add(max[i]);
		}
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(cancelBtn);
		buttons.add(okBtn);
		okBtn.addActionListener(e -> {
			if (apply()) dispose();
		});
		cancelBtn.addActionListener(e -> dispose());
		getContentPane().add(grid, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		// Pressing Enter in the dialog triggers OK, and so apply.
		getRootPane().setDefaultButton(okBtn);
		pack();
		setLocationRelativeTo(view);
	}

	/** sets the axes; false, with a message, when a fixed range is not two numbers min < max */
	boolean apply() {
		// Rows of automatic axes stay 0 and are never used.
		double[][] v = new double[3][2];
		for (int i = 0; i < 3; i++) {
			if (auto[i].isSelected()) continue;
			try {
				v[i][0] = Double.parseDouble(min[i].getText().trim());
				v[i][1] = Double.parseDouble(max[i].getText().trim());
			}
			catch (NumberFormatException ex) {
				// NaN makes the comparison below false, so text that is not a number gets the same
				// message as a minimum that is not below the maximum.
				v[i][0] = v[i][1] = Double.NaN;
			}
			// The negated test also rejects equal bounds, e.g. min 5 and max 5, as well as NaN.
			if (!(v[i][0] < v[i][1])) {
				JOptionPane.showMessageDialog(this, "The minimum must be a number below the maximum.");
				return false;
			}
		}
		// Reached only when every fixed range is valid, so a bad entry leaves all three axes as
		// they were.
		for (int i = 0; i < 3; i++) {
			Axis a = view.get_axis(i);
			a.auto = auto[i].isSelected();
			if (!a.auto) a.setRange(v[i][0], v[i][1]);
		}
		view.rebuild();
		// The frame may have no document, in which case nothing is marked dirty.
		if (view.frame.doc != null) view.frame.doc.setDirty(true);
		return true;
	}
}
