package elvimex;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * A small window showing the progress of a fit, with a Stop button that ends it.
 */
public class ProgressPanel extends JDialog {
  public JLabel status = new JLabel("   Curve fit starting...");
  public JButton stopButton = new JButton("Stop");
  private boolean quitted = false;

  public ProgressPanel(RunMethod method) {
    super(ElviMex.app, "Curve Fit", false);
    status.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
    getContentPane().add(status, BorderLayout.CENTER);
    getContentPane().add(stopButton, BorderLayout.SOUTH);
    stopButton.addActionListener(e -> method.fit_running = false);
    setSize(300, 100);
  }

  /** shows the window, unless the fit has already ended; on the event thread */
  void open() {
    if (!quitted) setVisible(true);
  }

  public void updateStatus(String s) { status.setText(s); }

  /** closes the window when the fit ends */
  public void quit() {
    SwingUtilities.invokeLater(() -> {
      quitted = true;
      dispose();
    });
  }
}
