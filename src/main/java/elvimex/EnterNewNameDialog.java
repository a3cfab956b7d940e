package elvimex;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Asks for the name of a new dataset.
 */
public class EnterNewNameDialog extends ButtonDialog {
  /** the name typed */
  public JTextField nameField = new JTextField(15);

  public EnterNewNameDialog(Frame f) {
    super(f, cn.nameStr);
    getContentPane().add(new JLabel(" " + cn.nameStr + ": "), BorderLayout.WEST);
    getContentPane().add(nameField, BorderLayout.CENTER);
    pack();
  }
}
