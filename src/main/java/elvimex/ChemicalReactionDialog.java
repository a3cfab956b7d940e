package elvimex;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.Element;
import javax.swing.text.ElementIterator;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * The chemical reaction editor of a document: the sides and rate constants of one reaction, and
 * which lines the reaction panels show.
 */
public class ChemicalReactionDialog extends JDialog implements MadonnaListener {
  public Document doc;
  public CrfProxy crfProxy = new CrfProxy();
  public boolean showRates = true;
  public boolean showConsts = true;
  public boolean showInits = true;
  public boolean showDiffs = true;

  JTextField lhsField = new JTextField(16);
  JTextField rhsField = new JTextField(16);
  JTextField kfField = new JTextField(8);
  JTextField krField = new JTextField(8);
  JCheckBox ratesBox = new JCheckBox("Show rates");
  JCheckBox constsBox = new JCheckBox("Show constants");
  JCheckBox initsBox = new JCheckBox("Show initial values");
  JCheckBox diffsBox = new JCheckBox("Show derivatives");
  JButton okBtn = new JButton("OK");
  /** the panel being edited, null for a new reaction */
  private ChemicalReactionPanel editing;

  public ChemicalReactionDialog(Document doc) {
    super(ElviMex.app, "Chemical Reactions", true);
    this.doc = doc;
    JPanel fields = new JPanel(new GridLayout(0, 2, 8, 4));
    fields.add(new JLabel("Left side (e.g. A + 2*B)"));
    fields.add(lhsField);
    fields.add(new JLabel("Right side"));
    fields.add(rhsField);
    fields.add(new JLabel("kf"));
    fields.add(kfField);
    fields.add(new JLabel("kr"));
    fields.add(krField);
    fields.add(ratesBox);
    fields.add(constsBox);
    fields.add(initsBox);
    fields.add(diffsBox);
    JButton cancelBtn = new JButton("Cancel");
    okBtn.addActionListener(e -> ok());
    cancelBtn.addActionListener(e -> setVisible(false));
    JPanel buttons = new JPanel();
    buttons.add(okBtn);
    buttons.add(cancelBtn);
    getContentPane().add(fields, BorderLayout.CENTER);
    getContentPane().add(buttons, BorderLayout.SOUTH);
    getRootPane().setDefaultButton(okBtn);
    pack();
    ElviMex.app.notifier.addMadonnaListener(this, prefStrs.General + "." + prefStrs.EquationsFontSize);
  }

  /** shows the dialog on the reaction of p, or on a new reaction when p is null */
  public void edit(ChemicalReactionPanel p) {
    editing = p;
    lhsField.setText(p == null ? "" : crfProxy.get_LHS(p.reactionNumber));
    rhsField.setText(p == null ? "" : crfProxy.get_RHS(p.reactionNumber));
    kfField.setText(p == null ? "1" : "" + crfProxy.get_Kf(p.reactionNumber));
    krField.setText(p == null ? "0" : "" + crfProxy.get_Kr(p.reactionNumber));
    ratesBox.setSelected(showRates);
    constsBox.setSelected(showConsts);
    initsBox.setSelected(showInits);
    diffsBox.setSelected(showDiffs);
    doc.centerOnDocument(this);
    setVisible(true);
  }

  /** OK: stores the reaction, inserts a new one at the caret and redraws every reaction */
  private void ok() {
    double kf, kr;
    try {
      kf = Double.parseDouble(kfField.getText().trim());
      kr = Double.parseDouble(krField.getText().trim());
    }
    catch (NumberFormatException ex) {
      JOptionPane.showMessageDialog(this, "kf and kr must be numbers", cn.errorStr, JOptionPane.ERROR_MESSAGE);
      return;
    }
    if (lhsField.getText().trim().isEmpty()) {
      JOptionPane.showMessageDialog(this, "The left side is empty", cn.errorStr, JOptionPane.ERROR_MESSAGE);
      return;
    }
    showRates = ratesBox.isSelected();
    showConsts = constsBox.isSelected();
    showInits = initsBox.isSelected();
    showDiffs = diffsBox.isSelected();
    int num = editing == null ? crfProxy.next_Number() : editing.reactionNumber;
    crfProxy.create_Reaction(num, lhsField.getText(), rhsField.getText(), kf, kr);
    if (editing == null)
      doc.insertReaction(new ChemicalReactionPanel(this, num));
    setVisible(false);
    replacePanels();
  }

  /**
   * Replaces each reaction panel of the equations by a new one, since a reaction's text depends
   * on the others and on the show flags. Reactions no longer in the equations are dropped.
   */
  public void replacePanels() {
    StyledDocument sd = doc.eqnPane.getStyledDocument();
    Vector<ChemicalReactionPanel> found = new Vector<ChemicalReactionPanel>();
    Vector<Integer> offsets = new Vector<Integer>();
    Set<Integer> nums = new HashSet<Integer>();
    ElementIterator it = new ElementIterator(sd);
    for (Element e = it.first(); e != null; e = it.next())
      if (StyleConstants.getComponent(e.getAttributes()) instanceof ChemicalReactionPanel) {
        found.add((ChemicalReactionPanel)StyleConstants.getComponent(e.getAttributes()));
        offsets.add(e.getStartOffset());
        nums.add(found.lastElement().reactionNumber);
      }
    crfProxy.retain(nums);
    int caret = doc.eqnPane.getCaretPosition();
    for (int i = 0; i < found.size(); ++i) {
      ElviMex.app.notifier.removeMadonnaListener(found.get(i), "*");
      ChemicalReactionPanel p = new ChemicalReactionPanel(this, found.get(i).reactionNumber);
      p.getBufferedImage();
      int at = offsets.get(i);
      try {
        sd.remove(at, 1);
        sd.insertString(at, " ", p.getAttributes());
      }
      catch (Exception ex) {
        ElviMex.app.debug.report(ex);
      }
    }
    doc.eqnPane.setCaretPosition(caret);
  }

  public Document getNotifyDocument() { return doc; }

  /** the equations font size changed: the panels are drawn anew, after they have heard of it */
  public void somethingChanged(ActionEvent ae) {
    SwingUtilities.invokeLater(this::replacePanels);
  }
}
