package elvimex;

import java.awt.FlowLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The run status on the toolbar: a message, a value and a step count.
 */
public class RunPanel extends JPanel {
  public JLabel statmsg = new JLabel(" ");
  public JLabel statval = new JLabel(" ");
  public JLabel steps = new JLabel("0");
  private int count = 0;

  public RunPanel() {
    super(new FlowLayout(FlowLayout.LEFT, 12, 2));
    add(statmsg);
    add(statval);
    add(steps);
  }

  public void set_statmsg(String s) { statmsg.setText(s); }

  public void set_statval(double v) { statval.setText("" + v); }

  /** one more model evaluation */
  public void increment() { steps.setText("" + (++count)); }

  public void reset() {
    count = 0;
    steps.setText("0");
  }
}
