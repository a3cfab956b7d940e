package elvimex;

import java.awt.Rectangle;
import java.io.BufferedWriter;
import java.io.LineNumberReader;

import javax.swing.JInternalFrame;
import javax.swing.JPanel;

/**
 * A panel of a document, shown in an internal frame of the main window titled
 * "document - title suffix". Its state is saved between the id markers of its class name.
 */
public abstract class DocPanel extends JPanel implements MadonnaListener {
  public Document doc;
  /** the panel's name is saved with it */
  public boolean storeName = true;
  public int mp_which = 0;
  public boolean makeIconifiable = true;
  public boolean makeMaximizable = true;
  /** the internal frame that shows the panel (null while it is not shown) */
  public JInternalFrame frame;
  private String titleSuffix = "";
  private Rectangle savedBounds;

  public Document getDoc() { return doc; }

  public void setDoc(Document newdoc) { doc = newdoc; }

  public void init() {}

  public void set_title_suffix(String s) {
    titleSuffix = s;
    update_title();
  }

  public String get_title_suffix() { return titleSuffix; }

  /** "document - title suffix" */
  public void update_title() {
    if (frame != null && doc != null)
      frame.setTitle(doc.getName() + " - " + titleSuffix);
  }

  /** bounds read by loadMe, used when the panel is shown */
  public Rectangle getSavedBounds() { return savedBounds; }

  /** closes the panel's window and takes the panel from its document */
  public void closeIt() {
    if (frame != null) {
      frame.dispose();
      frame = null;
    }
    if (doc != null)
      doc.removePanel(this);
  }

  protected boolean isClosable() { return true; }

  public boolean canExport() { return false; }

  public void saveAs() {}

  public boolean canPrint() { return false; }

  public void print() {}

  public void printPreview() {}

  public boolean canSave() { return true; }

  public void undoFinished() {}

  public void redoFinished() {}

  public void saveMe(BufferedWriter bw) throws Exception {
    bw.write("<DocPanel>\n");
    if (storeName)
      bw.write("<Name> " + getName() + "\n");
    if (frame != null) {
      Rectangle r = frame.getBounds();
      bw.write("<Bounds> " + r.x + " " + r.y + " " + r.width + " " + r.height + "\n");
    }
    bw.write("</DocPanel>\n");
  }

  /** reads the lines after "<DocPanel>" up to "</DocPanel>" */
  public void loadMe(LineNumberReader br) throws Exception {
    while (true) {
      String line = br.readLine();
      if (line == null)
        throw new ParseException("" + br.getLineNumber());
      else if (line.startsWith("<Name> "))
        setName(line.substring(7));
      else if (line.startsWith("<Bounds> ")) {
        String[] v = line.substring(9).trim().split(" ");
        savedBounds = new Rectangle(Integer.parseInt(v[0]), Integer.parseInt(v[1]),
                                    Integer.parseInt(v[2]), Integer.parseInt(v[3]));
        if (frame != null)
          frame.setBounds(savedBounds);
      }
      else if (line.startsWith("</DocPanel>"))
        break;
    }
  }

  /** the opening marker, "<" + class name + ">" and a newline */
  public String getIdInBracketsNl() { return "<" + getClass().getName() + ">\n"; }

  public String getNotIdInBracketsNl() { return getNotIdInBrackets() + "\n"; }

  /** the closing marker */
  public String getNotIdInBrackets() { return "</" + getClass().getName() + ">"; }

  public Document getNotifyDocument() { return doc; }
}
