/*
 * Lets the user pick the graph's x variable, the y variables shown and those on the second y axis,
 * all in one modal dialog. The x choices come from the results of the view's first run, and the y
 * choices from the view's own yvars. On OK the choices are written back into the view, which then
 * rebuilds. Cancel closes the dialog and leaves the view as it was.
 */
package graph;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import elvimex.Run;
import lantenor.VarID;
import lantenor.XVarID;
import lantenor.YVarID;

/**
 * Chooses a graph's x variable, the y variables shown and those on the second y axis.
 */
public class ChooseVariablesDialog extends JDialog {
	private COutputView view;
	/**
	 * Parallel to the items of xBox: combo index i is result i of the first run.
	 */
	private Vector<VarID> xids = new Vector<VarID>();
	JComboBox<String> xBox = new JComboBox<String>();
	Vector<JCheckBox> show = new Vector<JCheckBox>();
	Vector<JCheckBox> y2 = new Vector<JCheckBox>();
	JButton okBtn = new JButton("OK");
	JButton cancelBtn = new JButton("Cancel");

	public ChooseVariablesDialog(COutputView view) {
		super(JOptionPane.getFrameForComponent(view), "Choose Variables", true);
		this.view = view;
		Vector runs = view.frame.get_runs();
		// With no runs the combo stays empty, so its selected index is -1 and apply leaves xvar
		// unchanged.
		if (!runs.isEmpty()) {
			Run r = (Run) runs.elementAt(0);
			for (int i = 0; i < r.get_nresults(); i++) {
				xids.addElement(r.get_result(i).vid);
				xBox.addItem(r.get_result(i).get_name());
				// The combo selects the first item added on its own, so when xvar is null or
				// matches no result, index 0 (result 0, the x that rebuild falls back to) stays
				// selected.
				if (view.get_xvar() != null && r.get_result(i).vid.equals(view.get_xvar().getVarID()))
					xBox.setSelectedIndex(i);
			}
		}
		JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
		top.add(new JLabel("X axis:"));
		top.add(xBox);
		// Zero rows with two columns gives one row per y variable: its show box, then its axis
		// box.
		JPanel ys = new JPanel(new GridLayout(0, 2));
		for (Object o : view.get_yvars()) {
			YVarID yv = (YVarID) o;
			JCheckBox s = new JCheckBox(yv.getVarID().get_name(), yv.get_show());
			JCheckBox b = new JCheckBox("2nd Y axis", yv.get_y2axis());
			show.addElement(s);
			y2.addElement(b);
			ys.add(s);
			ys.add(b);
		}
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(cancelBtn);
		buttons.add(okBtn);
		okBtn.addActionListener(e -> {
			apply();
			dispose();
		});
		cancelBtn.addActionListener(e -> dispose());
		getContentPane().add(top, BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(ys), BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(okBtn);
		pack();
		setLocationRelativeTo(view);
	}

	/** gives the view the choices and draws it again */
	void apply() {
		if (xBox.getSelectedIndex() >= 0)
			view.set_xvar(new XVarID(xids.elementAt(xBox.getSelectedIndex())));
		// Index i is shared by the two check-box lists and the view's yvars, which the constructor
		// filled in the same order.
		for (int i = 0; i < show.size(); i++) {
			YVarID yv = (YVarID) view.get_yvars().elementAt(i);
			yv.set_show(show.elementAt(i).isSelected());
			yv.set_y2axis(y2.elementAt(i).isSelected());
		}
		// When the chosen x is not among the first run's results, rebuild replaces it with result
		// 0.
		view.rebuild();
		// Marks the document changed so the choices are saved with it.
		if (view.frame.doc != null) view.frame.doc.setDirty(true);
	}
}
