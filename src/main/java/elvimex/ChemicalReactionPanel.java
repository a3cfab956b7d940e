/*
 * ChemicalReactionPanel shows one chemical reaction, looked up by number through the dialog's
 * crfProxy, as an image that sits in the equation document as its own styled component. The image
 * is a title line followed by detail lines, which are filtered by the dialog's show flags.
 * getBufferedImage draws the image once and caches it in bimage, and somethingChanged clears that
 * cache when the equation font size changes. loadMe reads a tagged text block, registers the
 * reaction with the loading document's dialog and builds a panel, while saveMe writes the same
 * block from the proxy's current values.
 */
package elvimex;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.text.AttributeSet;
import javax.swing.text.StyleConstants;

public class ChemicalReactionPanel extends EquationIconPanel implements MadonnaListener {

    /**
     * width is the indent of body lines and the step used to round the image width; height is the
     * line pitch, kept at the equation font size plus 3.
     */
    private Dimension offset = new Dimension(16, 16);
    private ChemicalReactionDialog crd;
    /**
     * allStrings holds every line of the reaction text, and stringArray holds only the lines
     * currently shown, rebuilt by enableStrings.
     */
    private String[] stringArray;
    private String[] allStrings;

    public int startOffset = -1;
    public int endOffset = -1;

    public int reactionNumber;

    /**
     * These are copied from the proxy at construction, but saveMe reads fresh values from the
     * proxy instead.
     */
    public String lhs;
    public String rhs;
    public double kf;
    public double kr;

    private ElviMex app = ElviMex.app;
    /**
     * The same key serves as the listener registration and as the action command that
     * somethingChanged checks for.
     */
    private String fontSizeStr = prefStrs.General + "." + prefStrs.EquationsFontSize;

    public ChemicalReactionPanel(ChemicalReactionDialog crd, int num) {
        super(crd.doc);

        setName("ChemicalReactionPanel");
        dim = new Dimension(200, 200);
        this.crd = crd;
        reactionNumber = num;
        String s = crd.crfProxy.get_ReactionText(reactionNumber);
        lhs = crd.crfProxy.get_LHS(reactionNumber);
        rhs = crd.crfProxy.get_RHS(reactionNumber);
        kf = crd.crfProxy.get_Kf(reactionNumber);
        kr = crd.crfProxy.get_Kr(reactionNumber);
        allStrings = stringArray = s.split("\n");

        attributes.addAttribute("CHEM", "RXN");
        StyleConstants.setComponent(attributes, this);
        enableStrings();

        setName(stringArray[0]);

        offset.height = doc.get_eqn_font().getSize() + 3;
        // For example, a 12-point font gives a pitch of 15, so three shown lines give a height of
        // 45 + 7 = 52.
        dim.setSize(dim.width, offset.height * stringArray.length + offset.height / 2);

        // listen for double click events, or anything that demands a redraw
        this.addMouseListener(new DoubleClickListener());
        // This applies the current font size and clears any cached image before the panel starts
        // listening for changes.
        somethingChanged(new ActionEvent(crd.doc, 0, fontSizeStr));

        ElviMex.app.notifier.addMadonnaListener(this, fontSizeStr);
    }

    public AttributeSet getAttributes() {
        return attributes;
    }

    public String getMainLine() {
        return stringArray[0];
    }

    public String[] getStringArray() {
        return stringArray;
    }

    @Override
    public String getEquations() {
        // This uses allStrings, so hidden lines are included too: lines "R1" and "RXN1" give
        // "{R1}\nRXN1\n".
        String s = "{";
        s += allStrings[0];
        s += "}\n";
        for (int i = 1; i < allStrings.length; i++) {
            s += allStrings[i];
            s += "\n";
        }
        return s;
    }

    @Override
    public Document getNotifyDocument() {
        return crd.doc;
    }

    @Override
    public void somethingChanged(java.awt.event.ActionEvent ae) {
        String command = ae.getActionCommand();
        // Any failure here is dropped, and the old image stays cached.
        try {
            if (command.equals(fontSizeStr)) {
                setFontSize(doc.get_eqn_font().getSize());
                offset.height = doc.get_eqn_font().getSize() + 3;

                // Clearing the cache makes the next getBufferedImage call redraw with the new
                // metrics.
                bimage = null;
            }
        }
        catch (Exception e) {
        }
    }

    /*
     * <ChemicalReactionPanel> <NUM> 0 </NUM> <StartOffset> 99 </StartOffset>
     * <LHS> A + 2*B </LHS> <RHS> C </RHS> <KF> 1.0 </KF> <KR> 2.0 </KR>
     * </ChemicalReactionPanel>
     */
    public static ChemicalReactionPanel loadMe(LineNumberReader br)
            throws IOException, ParseException, Exception {
        // Values for tags that never appear keep these defaults, so the reaction number would be
        // -1 and the sides null.
        boolean done = false;
        String lhs = null;
        String rhs = null;
        double Kf = 0.0;
        double Kr = 0.0;
        int loadNum = -1;
        int startOffset = -1;
        while (!done) {
            String line = br.readLine();
            if (line == null)
                throw new ParseException("" + br.getLineNumber());
            StringTokenizer st = new StringTokenizer(line);
            if (!st.hasMoreTokens())
                continue;
            String tok = st.nextToken();
            if (tok.equals("<NUM>")) {
                loadNum = Integer.parseInt(st.nextToken());
                continue;
            }
            if (tok.equals("<StartOffset>")) {
                startOffset = Integer.parseInt(st.nextToken());
                continue;
            }
            if (tok.equals("<LHS>")) {
                // Switching the delimiter to '<' takes the rest of the line up to the closing tag,
                // so inner spaces survive: " A + 2*B " trims to "A + 2*B".
                lhs = st.nextToken("<").trim();
                continue;
            }
            if (tok.equals("<RHS>")) {
                rhs = st.nextToken("<").trim();
                continue;
            }
            if (tok.equals("<KF>")) {
                Kf = Double.parseDouble(st.nextToken());
                continue;
            }
            if (tok.equals("<KR>")) {
                Kr = Double.parseDouble(st.nextToken());
                continue;
            }
            // Only a line beginning with the closing tag ends the loop, and lines with unknown
            // first tokens are skipped.
            if (line.startsWith("</ChemicalReactionPanel>"))
                done = true;
        }
        ChemicalReactionDialog myCrd = Document.loadDoc
                .getChemicalReactionDialog();
        // The reaction must exist in the proxy before the constructor, because the constructor
        // reads its text and values back by number.
        myCrd.crfProxy.create_Reaction(loadNum, lhs, rhs, Kf, Kr);
        ChemicalReactionPanel crxp = new ChemicalReactionPanel(myCrd, loadNum);
        crxp.startOffset = startOffset;
        // The panel takes up a single position in the document, starting at the saved offset.
        crxp.endOffset = startOffset + 1;
        return crxp;
    }

    public void saveMe(java.io.BufferedWriter bw) throws IOException {
        // Values are reread so that edits made after construction are saved; endOffset is not
        // written, since loadMe derives it.
        String lhs = crd.crfProxy.get_LHS(reactionNumber);
        String rhs = crd.crfProxy.get_RHS(reactionNumber);
        double Kf = crd.crfProxy.get_Kf(reactionNumber);
        double Kr = crd.crfProxy.get_Kr(reactionNumber);

        bw.write("<ChemicalReactionPanel>\n");
        bw.write("<NUM> " + reactionNumber + " </NUM>\n");
        bw.write("<StartOffset> " + startOffset + " </StartOffset>\n");
        bw.write("<LHS> " + lhs + " </LHS>\n");
        bw.write("<RHS> " + rhs + " </RHS>\n");
        bw.write("<KF> " + Kf + " </KF>\n");
        bw.write("<KR> " + Kr + " </KR>\n");
        bw.write("</ChemicalReactionPanel>\n");
    }

    public void dump() {
        System.out.println("dumping ChemicalReactionPanel: ");
        for (int i = 0; i < stringArray.length; i++)
            System.out.println(stringArray[i]);
    }

    private void enableStrings() {
        Vector<String> vec = new Vector<String>();
        // Line 0, the reaction's title, is always kept.
        vec.add(allStrings[0]);
        for (int i = 1; i < allStrings.length; i++) {
            boolean b = true;
            // The other lines are sorted by prefix. Any line starting with "K" counts as a
            // constant, and lines with none of these prefixes are always kept.
            if (allStrings[i].startsWith("RXN"))
                b = crd.showRates;
            else if (allStrings[i].startsWith("K"))
                b = crd.showConsts;
            else if (allStrings[i].startsWith("INIT"))
                b = crd.showInits;
            else if (allStrings[i].startsWith("d/dt"))
                b = crd.showDiffs;
            if (b)
                vec.add(allStrings[i]);
        }

        // vec always holds at least the title, so the returned array is exactly vec's size.
        this.stringArray = vec.toArray(new String[1]);
    }

    @Override
    public BufferedImage getBufferedImage() {

        // The image is built only when bimage is null, that is, on first use or after
        // somethingChanged cleared it.
        if (bimage == null) {
            double scale = app.getContentScaleFactor();
            scaleFontSize(scale);

            Color veryLightGray = new Color(240, 240, 240);
            // Re-filtering here lets a change to the dialog's show flags take effect on the next
            // redraw.
            enableStrings();
            int maxWidth = calcMaxWidth();
            // maxWidth is already in measured pixels, so only the indent and the line pitch are
            // multiplied by the scale.
            dim.setSize((int) Math.round(scale * offset.width + maxWidth),
                    (int) Math.round(scale * (offset.height * stringArray.length + offset.height / 2)));
            setSize(dim);
            bimage = new BufferedImage(dim.width, dim.height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g2d = bimage.createGraphics();

            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2d.setColor(veryLightGray);
            g2d.fillRect(0, 0, dim.width, dim.height);
            g2d.setColor(Color.lightGray);
            g2d.drawRect(0, 0, dim.width - 1, dim.height - 1);
            g2d.setColor(Color.black);
            g2d.setFont(titleFont);
            // The title starts at x = 0 on the first baseline; each body line below it is indented
            // and placed on baselines 2, 3 and so on.
            g2d.drawString(stringArray[0], 0, (int) Math.round(scale * offset.height));
            g2d.setFont(bodyFont);
            int j = 2;
            for (int i = 1; i < stringArray.length; i++) {
                g2d.drawString(stringArray[i], (int) Math.round(scale * offset.width),
                        (int) Math.round(scale * offset.height * j));
                j++;
            }
            g2d.dispose();
        }
        return bimage;

    }

    private int calcMaxWidth() {
        Dimension maxDim = new Dimension(10, 10);
        // A small scratch image supplies a Graphics2D for measuring text; nothing is drawn on it.
        BufferedImage bimage = new BufferedImage(maxDim.width, maxDim.height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2d = bimage.createGraphics();
        g2d.setFont(bodyFont);
        FontMetrics metrics = g2d.getFontMetrics();

        // Every shown line, the title included, is measured with the body font, and the width
        // starts from a floor of 10.
        for (int i = 0; i < stringArray.length; i++) {
            String str = stringArray[i];
            int x = metrics.stringWidth(str);
            int totalWidth = offset.width + x;
            if (totalWidth > maxDim.width)
                maxDim.width = totalWidth;
        }
        g2d.dispose();
        // This rounds up to the next multiple of the indent and adds 4: a width of 100 with step
        // 16 gives 100 + 4 + 16 - 4 = 116, and an exact 96 also gives 116.
        return (maxDim.width + 4 + offset.width - (maxDim.width % offset.width));
    }

    // need a basic adapter to recognize a mouse double click...
    class DoubleClickListener extends MouseAdapter {
        @Override
        public void mouseClicked(MouseEvent e) {
            try {
                if (e.getClickCount() == 2) {
                    // The listener is only added to this panel, so the event source is always a
                    // ChemicalReactionPanel.
                    ChemicalReactionPanel crxp = (ChemicalReactionPanel) e.getSource();
                    if (crd.doc != null)
                        crd.doc.showChemicalReactionDialog(crxp);
                }
            } catch (Exception ex) {
                // Errors from opening the dialog are reported rather than passed back into the
                // event thread.
                app.debug.report(ex);
            }

        }
    }

}
