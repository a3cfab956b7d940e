package utils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * A small dialog that tells what a running task is doing, with a progress bar and a Stop button.
 * It may be called from any thread; the dialog is built and changed on the event thread.
 */
public class ProgressInfo {
	private JDialog dialog;
	private JLabel label = new JLabel(" ");
	private JProgressBar bar = new JProgressBar();

	/**
	 * shows the dialog over parent; the bar runs from min to max, or keeps moving when
	 * indeterminate; Stop asks confirmMsg first and then hides the dialog
	 */
	public void showDialog(Component parent, String title, String stopLabel, String confirmMsg,
			int min, int max, boolean indeterminate, boolean modal) {
		SwingUtilities.invokeLater(() -> {
			dialog = new JDialog(parent instanceof Window ? (Window)parent
					: SwingUtilities.getWindowAncestor(parent), title);
			dialog.setModal(modal);
			bar.setMinimum(min);
			bar.setMaximum(max);
			bar.setIndeterminate(indeterminate);
			JButton stop = new JButton(stopLabel);
			stop.addActionListener(e -> {
				if (JOptionPane.showConfirmDialog(dialog, confirmMsg, title,
						JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
					dialog.setVisible(false);
			});
			JPanel p = new JPanel(new BorderLayout(8, 8));
			p.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			p.add(label, BorderLayout.NORTH);
			p.add(bar, BorderLayout.CENTER);
			JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
			buttons.add(stop);
			p.add(buttons, BorderLayout.SOUTH);
			dialog.getContentPane().add(p);
			dialog.pack();
			dialog.setSize(Math.max(dialog.getWidth(), 360), dialog.getHeight());
			dialog.setLocationRelativeTo(parent);
			dialog.setVisible(true);
		});
	}

	/** the line above the bar */
	public void setText(String s) {
		SwingUtilities.invokeLater(() -> label.setText(s));
	}

	public void hideDialog() {
		SwingUtilities.invokeLater(() -> {
			if (dialog != null)
				dialog.dispose();
		});
	}
}
