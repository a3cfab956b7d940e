/*
 * A modal dialog that asks for a new dataset name and a 1-D or 2-D choice; the caller reads getID
 * and is2D after it closes. OK is enabled only while the trimmed name is non-empty and the manager
 * has no dataset with that name after a "#", and this is checked again on every caret move.
 */
package elvimex;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import utils.DatasetNameTextField;

/**
 * Asks for the name of a new dataset and whether it is 1-D or 2-D.
 */
public class CreateDataset extends ButtonDialog {
  private DatasetManager dsm;
  private String id = null;

  DatasetNameTextField nameField = new DatasetNameTextField();
  JRadioButton oneDBtn = new JRadioButton("1-D", true);
  JRadioButton twoDBtn = new JRadioButton("2-D");
  JButton okBtn = new JButton(cn.okStr);
  JButton cancelBtn = new JButton(cn.cancelStr);

  public CreateDataset(ElviMex app, DatasetManager dsm) {
    super(app, cn.createStr.replace("...", "") + " " + cn.datasetsStr);
    this.dsm = dsm;
    setModal(true);
    ButtonGroup g = new ButtonGroup();
    g.add(oneDBtn);
    g.add(twoDBtn);
    nameField.setColumns(12);
    // The check runs on each caret event, so typing, deleting or pasting updates the OK button at
    // once.
    nameField.addCaretListener(e -> okBtn.setEnabled(nameOk()));
    okBtn.setEnabled(false);
    okBtn.addActionListener(e -> {
      // The stored id has the same "#" plus trimmed text form that nameOk checks, so " abc "
      // becomes "#abc". Cancel leaves id null.
      id = "#" + nameField.getText().trim();
      dispose();
    });
    cancelBtn.addActionListener(e -> dispose());
    setMinButtonSizes(okBtn, cancelBtn);

    JPanel center = new JPanel(new FlowLayout(FlowLayout.LEFT));
    center.add(new JLabel(cn.nameStr + ": #"));
    center.add(nameField);
    center.add(oneDBtn);
    center.add(twoDBtn);
    JPanel south = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    south.add(okBtn);
    south.add(cancelBtn);
    getContentPane().add(center, BorderLayout.CENTER);
    getContentPane().add(south, BorderLayout.SOUTH);
    getRootPane().setDefaultButton(okBtn);
    pack();
    setLocationRelativeTo(app);
  }

  /** a name is typed and no dataset has it */
  private boolean nameOk() {
    String s = nameField.getText().trim();
    return s.length() > 0 && !dsm.exists("#" + s);
  }

  /** the new dataset's name, null when cancelled */
  public String getID() { return id; }

  public boolean is2D() { return twoDBtn.isSelected(); }
}
