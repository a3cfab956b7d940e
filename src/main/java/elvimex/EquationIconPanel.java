/*
 * Draws an equation image from a subclass into a panel whose every size is the fixed dim shrunk by
 * the application's content scale factor. The fonts start from the document's equation font;
 * setFontSize sets the base size and scaleFontSize derives both fonts from it.
 */
package elvimex;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;

/**
 * Base class for drawing a preformatted equation in the sidebar.
 * Use getBufferedImage() which draws the formatted image.
 */
public abstract class EquationIconPanel extends JPanel {
  private int fontSize = 12;
  protected Font titleFont = new Font("Dialog", Font.BOLD, fontSize);
  protected Font bodyFont = new Font("Dialog", Font.PLAIN, fontSize);
  protected MutableAttributeSet attributes = new SimpleAttributeSet();
  protected BufferedImage bimage = null;
  protected Dimension dim = new Dimension(200, 25);
  protected Document doc;

  public EquationIconPanel(Document doc) {
    this.doc = doc;
    // The document's equation font replaces the Dialog defaults; the bold title font is derived
    // from it.
    bodyFont = doc.get_eqn_font();
    titleFont = bodyFont.deriveFont(Font.BOLD);
    setForeground(Color.blue);
  }

  public void setFontSize(int size) {
    fontSize = size;
    titleFont = titleFont.deriveFont(Font.BOLD, size);
    bodyFont = bodyFont.deriveFont(Font.PLAIN, size);
  }

  /**
   * Scales from the stored base size, so repeated calls do not compound. For example, a base of 12
   * at scale 1.5 gives 18-point fonts while fontSize stays 12.
   */
  public void scaleFontSize(double scale) {
    titleFont = titleFont.deriveFont(Font.BOLD,   (int) Math.round(scale * fontSize));
    bodyFont = bodyFont.deriveFont(Font.PLAIN, (int) Math.round(scale * fontSize));
  }

  public int getFontSize() {
    return fontSize;
  }

  public Dimension getMinimumSize() {return getPreferredSize();}

  public Dimension getMaximumSize() {return getPreferredSize();}

  public Dimension getPreferredSize() {
    // Scale height and width
    return getScaledDimension();
  }

  /**
   * Divides by the scale factor, so a 200x25 dim at scale 2 gives 100x13, since 12.5 rounds up.
   */
  public Dimension getScaledDimension() {
    double scale = ElviMex.app.getContentScaleFactor();
    return new Dimension( (int) Math.round(dim.width / scale), (int) Math.round(dim.height / scale));
  }

  public void paint(Graphics g) {
    Dimension sdim = getScaledDimension();
    // The subclass image is stretched into the scaled size, with transparent pixels painted light
    // grey.
    g.drawImage(getBufferedImage(), 0, 0, sdim.width, sdim.height, Color.lightGray, this);
  }

  public abstract BufferedImage getBufferedImage();

  public abstract String getEquations();

}
