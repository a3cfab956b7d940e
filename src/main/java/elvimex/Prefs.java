/*
 * Keeps the preferences as "Group.Key" strings in a properties file in the folder given to the
 * constructor, loaded once at construction. The typed getters fall back to the caller's default.
 * set writes the whole file and then notifies that key's listeners. showDialog builds a form from
 * the keys table and calls set only for the values the user changed.
 */
package elvimex;

import java.awt.GridLayout;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The preferences: "Group.Key" values kept in a file of the user folder.
 */
public class Prefs {
  public static final String FILE_NAME = "preferences.txt";
  private Properties props = new Properties();
  private File file;

  /** the keys that the program reads, with their defaults (a Boolean or an Integer) */
  static final Object[][] keys = {
    { prefStrs.General + "." + prefStrs.EquationsFontSize, 12 },
    { prefStrs.Parameters + "." + prefStrs.ShowOriginalValues, false },
    { prefStrs.Parameters + "." + prefStrs.Precision, 4 },
    { prefStrs.Parameters + "." + prefStrs.UseExponentialNotation, false },
    { prefStrs.Table + "." + prefStrs.Precision, 2 },
    { prefStrs.Table + "." + prefStrs.UseExponentialNotation, false },
    { prefStrs.Graph + "." + prefStrs.PlotImportedDataWithCircles, true },
    { prefStrs.Graph + "." + prefStrs.SplitMovableLegend, false },
  };

  public Prefs(String dir) {
    file = new File(dir, FILE_NAME);
    // A missing or unreadable file leaves props empty, so every getter returns its default until
    // set is first called.
    try (InputStream in = new FileInputStream(file)) {
      props.load(in);
    }
    catch (IOException ex) {
      // no preferences saved yet
    }
  }

  public String getAsString(String key, String dflt) {
    return props.getProperty(key, dflt);
  }

  /**
   * Boolean.parseBoolean gives true only for "true" in any letter case, so stored text other than
   * that reads as false, not as dflt.
   */
  public boolean getAsBoolean(String key, boolean dflt) {
    String s = props.getProperty(key);
    return s == null ? dflt : Boolean.parseBoolean(s);
  }

  public int getAsInt(String key, int dflt) {
    try {
      // getProperty returns null for an absent key and Integer.parseInt(null) throws
      // NumberFormatException, so an absent key and a non-numeric value both give dflt.
      return Integer.parseInt(props.getProperty(key));
    }
    catch (NumberFormatException ex) {
      return dflt;
    }
  }

  /** stores the value and tells the listeners of key */
  public void set(String key, String value) {
    props.setProperty(key, value);
    // Each call rewrites the file with every stored property; if the write fails the error is
    // reported, but the new value stays in memory and listeners are still notified.
    try (OutputStream out = new FileOutputStream(file)) {
      props.store(out, null);
    }
    catch (IOException ex) {
      ElviMex.app.debug.report(ex);
    }
    // With a null document, notifyAllListeners calls every listener of this key, whatever document
    // it belongs to, and the event source is the Notifier.
    ElviMex.app.notifier.notifyAllListeners(null, key);
  }

  /** Edit > Preferences... */
  public void showDialog() {
    JPanel panel = new JPanel(new GridLayout(0, 2, 8, 4));
    JComponent[] fields = new JComponent[keys.length];
    for (int i = 0; i < keys.length; ++i) {
      String key = (String)keys[i][0];
      panel.add(new JLabel(key));
      // The type of the default picks the field: a Boolean gets a check box and anything else is
      // treated as an Integer.
      if (keys[i][1] instanceof Boolean)
        fields[i] = new JCheckBox("", getAsBoolean(key, (Boolean)keys[i][1]));
      else
        fields[i] = new JTextField("" + getAsInt(key, (Integer)keys[i][1]), 4);
      fields[i].setName(key);
      panel.add(fields[i]);
    }
    // Cancel or closing the window returns before anything is stored.
    if (JOptionPane.showConfirmDialog(ElviMex.app, panel, "Preferences", JOptionPane.OK_CANCEL_OPTION,
        JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION)
      return;
    for (int i = 0; i < keys.length; ++i) {
      String key = (String)keys[i][0];
      String value;
      if (fields[i] instanceof JCheckBox)
        value = "" + ((JCheckBox)fields[i]).isSelected();
      else {
        try {
          // Parsing and printing back normalises the text, e.g. " 07 " becomes "7".
          value = "" + Integer.parseInt(((JTextField)fields[i]).getText().trim());
        }
        catch (NumberFormatException ex) {
          continue;  // a value that is not a number is left as it was
        }
      }
      // Values are compared as strings with the current setting, so typing 007 where 7 is stored
      // gives "7" and causes no write and no notification.
      if (!value.equals("" + (fields[i] instanceof JCheckBox ? getAsBoolean(key, (Boolean)keys[i][1])
          : getAsInt(key, (Integer)keys[i][1]))))
        set(key, value);
    }
  }
}
