package elvimex;

import javax.swing.JButton;
import javax.swing.JToolBar;

/**
 * The main toolbar: a Run button for the front document and the run status.
 */
public class Toolbar extends JToolBar {
  public JButton runButton = new JButton(cn.runStr);
  public RunPanel runPanel = new RunPanel();

  public Toolbar(ElviMex app) {
    setFloatable(false);
    runButton.addActionListener(e -> {
      Document d = app.getFrontDocument();
      if (d != null) d.run_single();
    });
    add(runButton);
    add(runPanel);
  }
}
