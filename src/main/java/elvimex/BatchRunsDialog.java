/*
 * Lets the user pick one user parameter of the compiled model and a series of values for it, then
 * hands both to the document's batchRuns. The constructor compiles the equations if needed, fills
 * the parameter list, and restores the document's last batch parameter and series into the fields.
 * getSeries turns the fields back into a Series, and ok calls it before closing, so a bad number
 * posts an error and leaves the dialog open.
 */
package elvimex;

import java.awt.GridLayout;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

import WellaVan.Model;

/**
 * Model > Batch Runs...: a parameter and a series of values for it (arithmetic, geometric or a
 * list). OK runs the batch.
 */
public class BatchRunsDialog extends JDialog {
  private Document doc;
  public JComboBox<String> parmCombo = new JComboBox<String>();
  public JComboBox<String> typeCombo = new JComboBox<String>(
      new String[] { "Arithmetic", "Geometric", "List of values" });
  public JTextField runsField = new JTextField("3");
  public JTextField initialField = new JTextField("0");
  public JTextField finalField = new JTextField("1");
  public JTextField listField = new JTextField("");
  public JButton okButton = new JButton(cn.okStr);
  public JButton cancelButton = new JButton(cn.cancelStr);

  public BatchRunsDialog(Document doc) {
    super(ElviMex.app, "Batch Runs", true);
    this.doc = doc;
    // Compiling first makes get_nparms and get_parm_info describe the current equations rather
    // than stale ones.
    if (!doc.isCompiled()) doc.compile();
    Model m = doc.getModel();
    for (int i = 0; i < doc.get_nparms(); ++i) {
      int sym = doc.get_parm_info(i).symidx;
      // Only user symbols are offered; the built-in parameters in the document's list are skipped.
      if (m.isusersym(sym)) parmCombo.addItem(m.getname(sym));
    }
    if (doc.batchParm != null) parmCombo.setSelectedItem(doc.batchParm);
    Series s = doc.batchSeries;
    if (s != null) {
      // The combo index is used directly as the series type, so the combo's item order must follow
      // the Series type numbers, with ARRAY as the list entry.
      typeCombo.setSelectedIndex(s.seriesType);
      runsField.setText("" + s.numRuns);
      if (s.seriesType == Series.ARRAY) {
        StringBuilder sb = new StringBuilder();
        // Values are joined by single spaces, so 0.5, 1.0 and 2.0 become "0.5 1.0 2.0", a form
        // getSeries reads back.
        for (int i = 0; i < s.numRuns; ++i)
          sb.append(i > 0 ? " " : "").append(s.value(i));
        listField.setText(sb.toString());
      }
      else {
        initialField.setText("" + s.initialValue);
        finalField.setText("" + s.finalValue);
      }
    }
    getContentPane().setLayout(new GridLayout(0, 2, 4, 2));
    add(new JLabel("Parameter"));
    add(parmCombo);
    add(new JLabel("Series"));
    add(typeCombo);
    add(new JLabel("Number of runs"));
    add(runsField);
    add(new JLabel("Initial value"));
    add(initialField);
    add(new JLabel("Final value"));
    add(finalField);
    add(new JLabel("Values (list)"));
    add(listField);
    add(okButton);
    add(cancelButton);
    okButton.addActionListener(e -> ok());
    cancelButton.addActionListener(e -> dispose());
    pack();
    setLocationRelativeTo(ElviMex.app);
  }

  /** the series the fields give */
  Series getSeries() {
    int type = typeCombo.getSelectedIndex();
    if (type == Series.ARRAY) {
      // Spaces, commas, semicolons and tabs all separate values, so "1, 2;3" gives three values.
      // An empty field gives an empty array, and for a list the runs field is ignored.
      StringTokenizer st = new StringTokenizer(listField.getText(), " ,;\t");
      double[] v = new double[st.countTokens()];
      for (int i = 0; i < v.length; ++i)
        v[i] = Double.parseDouble(st.nextToken());
      return new Series(v);
    }
    return new Series(type, Integer.parseInt(runsField.getText().trim()),
        Double.parseDouble(initialField.getText()), Double.parseDouble(finalField.getText()));
  }

  /** runs the batch */
  void ok() {
    try {
      Series s = getSeries();
      // Parsing happens before dispose, so a NumberFormatException keeps the dialog on screen for
      // correction.
      dispose();
      doc.batchRuns((String)parmCombo.getSelectedItem(), s);
    }
    catch (NumberFormatException ex) {
      ElviMex.app.post_emsg(doc, "Not a number: " + ex.getMessage());
    }
  }
}
