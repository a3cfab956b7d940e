/*
 * Builds a table of the compiled model's user parameters, each with a fit checkbox, two start
 * guesses and bounds, plus choices of result variable, dataset and tolerance. It then hands the
 * checked rows to the document's curveFit. The vectors fit, fields and names are filled together
 * in one loop, so one index picks the same parameter in each. ok parses every checked row before
 * closing, so a bad number posts an error and leaves the dialog open.
 */
package elvimex;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import WellaVan.Model;

/**
 * Model > Curve Fit...: the parameters to fit with their guesses and bounds, the variable, the
 * dataset and the tolerance. OK starts the fit.
 */
public class CurveFitDialog extends JDialog {
  private Document doc;
  /**
   * Parallel to fields and names: entry i of each belongs to the same parameter row.
   */
  private Vector<JCheckBox> fit = new Vector<JCheckBox>();
  private Vector<JTextField[]> fields = new Vector<JTextField[]>();
  /**
   * Holds the bare symbol name even for a state variable whose checkbox reads "INIT name", so
   * OptParm gets the name without that prefix.
   */
  private Vector<String> names = new Vector<String>();
  public JComboBox<String> varCombo = new JComboBox<String>();
  public JComboBox<String> dsCombo;
  public JTextField tolField = new JTextField("0.001");
  public JButton okButton = new JButton(cn.okStr);
  public JButton cancelButton = new JButton(cn.cancelStr);

  public CurveFitDialog(Document doc) {
    super(ElviMex.app, "Curve Fit", true);
    this.doc = doc;
    if (!doc.isCompiled()) doc.compile();
    Model m = doc.getModel();
    JPanel parms = new JPanel(new GridLayout(0, 5, 4, 2));
    for (String s : new String[] { "Parameter", "Guess 1", "Guess 2", "Minimum", "Maximum" })
      parms.add(new JLabel(s));
    for (int i = 0; i < doc.get_nparms(); ++i) {
      int sym = doc.get_parm_info(i).symidx;
      if (!m.isusersym(sym)) continue;
      double v = m.getparam(sym);
      String name = m.getname(sym);
      JCheckBox cb = new JCheckBox(m.isvar(sym) ? "INIT " + name : name);
      // The second guess moves the first by ten percent, so 2 gives 2.2. It is 0.1 when the value
      // is 0, so the two guesses still differ, and the float cast keeps the printed digits short.
      // The bounds default to -1e30 and 1e30.
      JTextField[] f = { new JTextField("" + v), new JTextField("" + (float)(v == 0 ? 0.1 : 1.1 * v)),
          new JTextField("-1e30"), new JTextField("1e30") };
      parms.add(cb);
      for (JTextField t : f)
        parms.add(t);
      names.addElement(name);
      fit.addElement(cb);
      fields.addElement(f);
    }
    for (int i = 0; i < m.countsym(); ++i)
      if (m.isresult(i)) varCombo.addItem(m.getname(i));
    dsCombo = new JComboBox<String>(doc.get_dsm().getDatasetNames());
    JPanel rest = new JPanel(new GridLayout(0, 2, 4, 2));
    rest.add(new JLabel("Variable"));
    rest.add(varCombo);
    rest.add(new JLabel("Dataset"));
    rest.add(dsCombo);
    rest.add(new JLabel("Tolerance"));
    rest.add(tolField);
    rest.add(okButton);
    rest.add(cancelButton);
    okButton.addActionListener(e -> ok());
    cancelButton.addActionListener(e -> dispose());
    getContentPane().add(parms, BorderLayout.CENTER);
    getContentPane().add(rest, BorderLayout.SOUTH);
    pack();
    setLocationRelativeTo(ElviMex.app);
  }

  /** starts the fit of the checked parameters */
  void ok() {
    Vector<OptParm> v = new Vector<OptParm>();
    try {
      for (int i = 0; i < fit.size(); ++i) {
        // Unchecked rows are skipped. If none is checked, the empty vector reaches curveFit, which
        // posts "Choose a parameter to fit." and starts nothing.
        if (!fit.elementAt(i).isSelected()) continue;
        JTextField[] f = fields.elementAt(i);
        v.addElement(new OptParm(names.elementAt(i), Double.parseDouble(f[0].getText()),
            Double.parseDouble(f[1].getText()), Double.parseDouble(f[2].getText()),
            Double.parseDouble(f[3].getText())));
      }
      double tol = Double.parseDouble(tolField.getText());
      dispose();
      doc.curveFit(v, (String)varCombo.getSelectedItem(), (String)dsCombo.getSelectedItem(), tol);
    }
    catch (NumberFormatException ex) {
      ElviMex.app.post_emsg(doc, "Not a number: " + ex.getMessage());
    }
  }
}
