package elvimex;

import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JDialog;

/**
 * A dialog with a row of buttons of one size.
 */
public class ButtonDialog extends JDialog {
  public ButtonDialog(Frame parent, String title) {
    super(parent, title);
  }

  /** gives both buttons the larger of their sizes */
  public void setMinButtonSizes(JButton a, JButton b) {
    Dimension da = a.getPreferredSize();
    Dimension db = b.getPreferredSize();
    Dimension d = new Dimension(Math.max(da.width, db.width), Math.max(da.height, db.height));
    a.setMinimumSize(d);
    a.setPreferredSize(d);
    b.setMinimumSize(d);
    b.setPreferredSize(d);
  }
}
