package elvimex;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * The panel under the parameter table: stores the current values as a named set, applies a
 * set and deletes one.
 */
public class ParameterSetsPanel extends JPanel {
  /** the name of the set taken from the equations; it is never saved */
  public static String equationSetName = cn.equationsStr;
  /** the sets, the one from the equations first */
  public Vector<ParamSet> paramSets = new Vector<ParamSet>();
  JComboBox<String> setsComboBox = new JComboBox<String>();
  JButton storeButton = new JButton("Store...");
  JButton applyButton = new JButton("Apply");
  JButton deleteButton = new JButton("Delete");
  private ParameterPanel parent;

  public ParameterSetsPanel(ParameterPanel p) {
    parent = p;
    setLayout(new BorderLayout());
    add(setsComboBox, BorderLayout.NORTH);
    JPanel buttons = new JPanel(new GridLayout(1, 3));
    buttons.add(storeButton);
    buttons.add(applyButton);
    buttons.add(deleteButton);
    add(buttons, BorderLayout.CENTER);
    storeButton.addActionListener(e -> {
      String name = JOptionPane.showInputDialog(ElviMex.app, "Name of the parameter set:");
      if (name != null && name.trim().length() > 0) storeParamSet(name.trim());
    });
    applyButton.addActionListener(e -> applyParamSet((String)setsComboBox.getSelectedItem()));
    deleteButton.addActionListener(e -> deleteParamSet((String)setsComboBox.getSelectedItem()));
  }

  public ParamSet findParamSet(String name) {
    for (ParamSet ps : paramSets)
      if (ps.getName().equals(name)) return ps;
    return null;
  }

  /** puts ps in the place of the set called name */
  public void replaceParamSet(ParamSet ps, String name) {
    ParamSet old = findParamSet(name);
    if (old == null) addParamSet(ps);
    else {
      paramSets.setElementAt(ps, paramSets.indexOf(old));
      updateComboBox();
    }
  }

  public void addParamSet(ParamSet ps) {
    paramSets.addElement(ps);
    updateComboBox();
  }

  /** stores the current values as the set called name, replacing one of that name */
  public void storeParamSet(String name) {
    replaceParamSet(new ParamSet(parent.getDoc(), name, false), name);
    setsComboBox.setSelectedItem(name);
    parent.getDoc().setDirty(true);
  }

  /** sets the parameters to the values of the set called name */
  public void applyParamSet(String name) {
    ParamSet ps = findParamSet(name);
    if (ps == null) return;
    Document doc = parent.getDoc();
    ps.apply();
    doc.setDirty(true);
    ElviMex.app.notifier.notifyAllListeners(doc, "repair");
    doc.repair();
  }

  /** deletes the set called name; the one from the equations stays */
  public void deleteParamSet(String name) {
    ParamSet ps = findParamSet(name);
    if (ps == null || name.equals(equationSetName)) return;
    paramSets.removeElement(ps);
    updateComboBox();
    parent.getDoc().setDirty(true);
  }

  /** takes the set from the equations again, after a compile */
  public void updateEquationParamSet() {
    ParamSet ps = new ParamSet(parent.getDoc(), equationSetName, true);
    ParamSet old = findParamSet(equationSetName);
    if (old != null) paramSets.removeElement(old);
    paramSets.insertElementAt(ps, 0);
    updateComboBox();
  }

  private void updateComboBox() {
    Object sel = setsComboBox.getSelectedItem();
    setsComboBox.removeAllItems();
    for (ParamSet ps : paramSets)
      setsComboBox.addItem(ps.getName());
    if (sel != null && findParamSet((String)sel) != null) setsComboBox.setSelectedItem(sel);
  }
}
