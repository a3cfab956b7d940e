package elvimex;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.LineNumberReader;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Element;
import javax.swing.text.ElementIterator;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import WellaVan.Model;
import graph.COutputFrame;

/**
 * One model file: its equations, the compiled model, the parameters and the panels.
 */
public class Document implements DocumentListener {
  /** the document being read by open() */
  static Document loadDoc;
  private static int untitledCount = 0;

  private String name;
  private File file;
  private boolean dirty = false;
  private Model model = new Model();
  /** the equation text of the last successful compile */
  private String compiledText = null;
  private Vector<parm_info> parms = new Vector<parm_info>();
  private Vector<DocPanel> panels = new Vector<DocPanel>();

  /** the equations editor and its window */
  public JTextPane eqnPane = new JTextPane();
  public JInternalFrame eqnFrame;

  public Document() {
    name = cn.untitledStr + " " + (++untitledCount);
    eqnPane.setFont(get_eqn_font());
    eqnPane.getDocument().addDocumentListener(this);
    eqnFrame = new JInternalFrame(name + " - " + cn.equationsStr, true, false, true, true);
    eqnFrame.getContentPane().add(new JScrollPane(eqnPane));
    eqnFrame.setBounds(10, 10, 420, 320);
    ElviMex.app.addDocument(this);
    try {
      ParameterPanel pp = new ParameterPanel();
      addPanel(pp);
      pp.frame.setBounds(440, 10, 300, 380);
      eqnFrame.setSelected(true);
    }
    catch (Exception ex) {
      ElviMex.app.debug.report(ex);
    }
  }

  public String getName() { return name; }

  public File getFile() { return file; }

  public Font get_eqn_font() {
    return new Font(Font.MONOSPACED, Font.PLAIN,
        ElviMex.app.prefs.getAsInt(prefStrs.General + "." + prefStrs.EquationsFontSize, 12));
  }

  public Model getModel() { return model; }

  private ChemicalReactionDialog crDialog;

  /** the reaction dialog of this document, made when first asked for */
  public ChemicalReactionDialog getChemicalReactionDialog() {
    if (crDialog == null) crDialog = new ChemicalReactionDialog(this);
    return crDialog;
  }

  /** opens the reaction dialog on the reaction of p (a new reaction when null); a change replaces it */
  public void showChemicalReactionDialog(ChemicalReactionPanel p) {
    getChemicalReactionDialog().edit(p);
  }

  /** inserts a reaction panel into the equations at the caret */
  public void insertReaction(ChemicalReactionPanel p) {
    p.getBufferedImage();
    eqnPane.insertComponent(p);
  }


  /************************************************************
  * panels
  ************************************************************/

  /** attaches the panel to this document and shows it */
  public void addPanel(DocPanel p) {
    p.setDoc(this);
    panels.addElement(p);
    p.init();
    ElviMex.app.showPanel(p);
  }

  void removePanel(DocPanel p) { panels.removeElement(p); }

  public Vector<DocPanel> getPanels() { return panels; }

  // flowchart window
  /** Model > Flowchart: shows the flowchart window, made when there is none */
  public void showFlowchart() {
    DocPanel p = findPanel(ixvaNor.Flowchart.class);
    if (p == null)
      addPanel(new ixvaNor.Flowchart());
    else
      p.frame.toFront();
  }


  /** the first panel of class c, or null */
  public DocPanel findPanel(Class<?> c) {
    for (DocPanel p : panels)
      if (c.isInstance(p)) return p;
    return null;
  }

  /** the front graph window, null when there is none */
  public COutputFrame getTopGraph() {
    for (JInternalFrame f : ElviMex.app.desktop.getAllFrames())
      for (DocPanel p : panels)
        if (p instanceof COutputFrame && p.frame == f) return (COutputFrame)p;
    return null;
  }

  public void centerOnDocument(Component c) {
    Rectangle r = eqnFrame.getBounds();
    c.setLocation(r.x + (r.width - c.getWidth()) / 2, r.y + (r.height - c.getHeight()) / 2);
  }

  // datasets: manager, import
  private DatasetManager dsm = new DatasetManager(this);

  public DatasetManager getDatasetManager() { return dsm; }

  public DatasetManager get_dsm() { return dsm; }

  /** Model > Datasets: the datasets window of this document, made when there is none */
  public void showDatasetsPanel() {
    DocPanel p = findPanel(DatasetsPanel.class);
    if (p == null) {
      addPanel(p = new DatasetsPanel());
      // wide enough for the row of buttons
      int w = p.getComponent(0).getPreferredSize().width + 20;
      if (p.frame.getWidth() < w) p.frame.setSize(w, p.frame.getHeight());
    }
    else
      p.frame.toFront();
  }

  /** Model > Import Dataset...: a tab- or comma-separated file chosen by the user */
  public void OnModelImportDataset() {
    JFileChooser fc = new JFileChooser(ElviMex.app.lastSaveDir);
    if (fc.showOpenDialog(ElviMex.app) == JFileChooser.APPROVE_OPTION)
      importDataset(fc.getSelectedFile());
  }

  /**
   * Reads f as dataset "#" and its name without extension: two columns make a 1-D dataset; an
   * empty first cell, a first row and a first column of coordinates a 2-D one.
   */
  void importDataset(File f) {
    Vector<String[]> rows = new Vector<String[]>();
    try (LineNumberReader br = new LineNumberReader(new FileReader(f))) {
      for (String line; (line = br.readLine()) != null; )
        if (!line.trim().isEmpty()) rows.addElement(line.split("[\t,]"));
      boolean is2D = !rows.isEmpty() && rows.elementAt(0)[0].trim().isEmpty();
      int n = is2D ? rows.elementAt(0).length : 2;
      if (rows.size() < (is2D ? 2 : 1) || n < 2)
        throw new ParseException("no data");
      double[][] m = new double[rows.size()][n];
      for (int r = 0; r < m.length; r++) {
        if (rows.elementAt(r).length != n)
          throw new ParseException("row " + (r + 1) + " does not have " + n + " values");
        for (int c = 0; c < n; c++)
          m[r][c] = r == 0 && c == 0 && is2D ? Double.NaN : Double.parseDouble(rows.elementAt(r)[c].trim());
      }
      String name = "#" + f.getName().replaceAll("\\.[^.]*$", "").replaceAll("[\\s#()]", "_");
      if (is2D)
        dsm.addDataset(new lantenor.XYZDataset(name, m));
      else {
        // the table and the plot look y up by x in rising order
        Arrays.sort(m, (a, b) -> Double.compare(a[0], b[0]));
        double[][] xy = new double[2][m.length];
        for (int r = 0; r < m.length; r++) {
          xy[0][r] = m[r][0];
          xy[1][r] = m[r][1];
        }
        dsm.addDataset(new lantenor.DS1(name, xy));
      }
      showDatasetsPanel();
      ((DatasetsPanel)findPanel(DatasetsPanel.class)).setSelectedDataset(name);
    }
    catch (Exception ex) {
      ElviMex.app.post_emsg(this, "Cannot import " + f.getName() + ": " + ex.getMessage());
    }
  }


  /************************************************************
  * equations, compile and run
  ************************************************************/

  /** the equation text, each embedded panel replaced by its equations */
  public String getEquationsText() {
    StyledDocument sd = eqnPane.getStyledDocument();
    StringBuilder sb = new StringBuilder();
    ElementIterator it = new ElementIterator(sd);
    for (Element e = it.first(); e != null; e = it.next()) {
      if (!e.isLeaf()) continue;
      Component c = StyleConstants.getComponent(e.getAttributes());
      if (c instanceof EquationIconPanel)
        sb.append(((EquationIconPanel)c).getEquations()).append("\n");
      else {
        try {
          sb.append(sd.getText(e.getStartOffset(), e.getEndOffset() - e.getStartOffset()));
        }
        catch (Exception ex) {
          ElviMex.app.debug.report(ex);
        }
      }
    }
    return sb.toString();
  }

  /** compiles the equations, the reactions' texts made anew first; an error goes to the user */
  public boolean compile() {
    if (crDialog != null) {
      // the same reactions drawn anew are no change of the document
      boolean wasDirty = dirty;
      crDialog.replacePanels();
      setDirty(wasDirty);
    }
    String text = getEquationsText();
    if (!model.compile(text, true)) {
      compiledText = null;
      ElviMex.app.post_emsg(this, model.error());
      return false;
    }
    compiledText = text;
    parms = new Vector<parm_info>();
    for (int i = 0; i < model.countsym(); ++i)
      if (model.isparam(i)) parms.addElement(new parm_info(i, model.getparam(i)));
    repair();
    getParameterPanel().updateEquationParamSet();
    return true;
  }

  public boolean isCompiled() {
    return compiledText != null && compiledText.equals(getEquationsText());
  }

  /** compiles when the text changed, runs the model and shows the run in the top graph */
  public void run_single() {
    if (!isCompiled() && !compile()) return;
    try {
      model.validateParameters();
    }
    catch (Exception ex) {
      ElviMex.app.post_emsg(this, ex.getMessage());
      return;
    }
    int[] vars = model.getVars();
    if (vars == null) vars = new int[0];
    if (model.run(vars, false) != 0) {
      ElviMex.app.post_emsg(this, model.error());
      return;
    }
    Vector<Run> runs = new Vector<Run>();
    runs.addElement(new Run(model, vars, ""));
    showRuns(runs);
  }

  /** shows the runs in the top graph window, made when there is none */
  public void showRuns(Vector<Run> runs) {
    COutputFrame g = getTopGraph();
    if (g == null) {
      g = new COutputFrame();
      addPanel(g);
    }
    g.set_runs(runs);
  }

  // curve fit and batch runs
  /** the series of the last batch, saved with the document */
  public Series batchSeries;
  /** the parameter of the last batch */
  public String batchParm;

  /** runs the model once more with the values a curve fit found */
  public class QMRunAfterCurveFit extends QMsg {
    public void handle() { run_single(); }
  }

  /**
   * Model > Curve Fit...: fits the parameters so that variable var follows the dataset named
   * dsName, in a thread of its own, which is returned (null when the fit cannot start).
   */
  public Thread curveFit(Vector<OptParm> parms, String var, String dsName, double tol) {
    lantenor.DSEntry d = dsName == null ? null : get_dsm().getDataset(dsName);
    if (!(d instanceof lantenor.XYDataset)) {
      ElviMex.app.post_emsg(this, "Choose a dataset to fit.");
      return null;
    }
    if (parms.isEmpty()) {
      ElviMex.app.post_emsg(this, "Choose a parameter to fit.");
      return null;
    }
    if (getTopGraph() == null) run_single();
    if (!isCompiled()) return null;
    lantenor.XYDataset ds = (lantenor.XYDataset)d;
    int sym = model.findsym(var);
    ElviMex.app.toolbar.runPanel.reset();
    return new RunSimplex(this, parms, tol, () -> rms(sym, ds), new QMRunAfterCurveFit()).start();
  }

  /** runs the model and gives the RMS difference between ds and variable sym at the x of ds */
  double rms(int sym, lantenor.XYDataset ds) throws Exception {
    model.validateParameters();
    if (model.run(new int[] { sym }, false) != 0) throw new ExFail(model.error());
    lantenor.XYDataset r = new Run(model, new int[] { sym }, "").get_result(1).get_data(null, 0);
    double sum = 0;
    int m = 0;
    for (int i = 0; i < ds.getN(); ++i) {
      double v = r.getY(ds.getX(i));
      if (Double.isNaN(v)) continue;
      sum += (v - ds.getY(i)) * (v - ds.getY(i));
      ++m;
    }
    if (m == 0) throw new ExFail("No point of the dataset lies within the run.");
    return Math.sqrt(sum / m);
  }

  /**
   * Model > Batch Runs...: one run for each value of the series given to parameter parm; the
   * graph shows every run, and parm gets its value back.
   */
  public void batchRuns(String parm, Series s) {
    batchSeries = s;
    batchParm = parm;
    setDirty(true);
    if (!isCompiled() && !compile()) return;
    int sym = model.findsym(parm);
    double old = model.getparam(sym);
    int[] vars = model.getVars();
    if (vars == null) vars = new int[0];
    Vector<Run> runs = new Vector<Run>();
    ElviMex.app.toolbar.runPanel.reset();
    try {
      for (int i = 0; i < s.numRuns; ++i) {
        model.setparam(sym, s.value(i));
        model.validateParameters();
        if (model.run(vars, false) != 0) throw new ExFail(model.error());
        runs.addElement(new Run(model, vars, " [" + parm + "=" + (float)s.value(i) + "]"));
        ElviMex.app.toolbar.runPanel.increment();
      }
    }
    catch (Exception ex) {
      ElviMex.app.post_emsg(this, ex.getMessage());
    }
    finally {
      model.setparam(sym, old);
    }
    showRuns(runs);
  }


  /** refreshes the panels after the model changed */
  public void repair() {
    for (DocPanel p : new Vector<DocPanel>(panels))
      p.init();
  }

  /************************************************************
  * parameters
  ************************************************************/

  public int get_nparms() { return parms.size(); }

  public parm_info get_parm_info(int i) { return parms.elementAt(i); }

  /**
   * User parameters and start values, STARTTIME, STOPTIME and DTOUT, then DT for a fixed-step
   * method or DTMIN, DTMAX and TOLERANCE for Auto.
   */
  public boolean vis_parm(parm_info p) {
    if (model.isusersym(p.symidx)) return true;
    String s = model.getname(p.symidx);
    if (s.equals(Model.STARTTIME) || s.equals(Model.STOPTIME) || s.equals(Model.DTOUT)) return true;
    if (model.isFixedSizeMethod()) return s.equals(Model.DT);
    return s.equals(Model.DTMIN) || s.equals(Model.DTMAX) || s.equals(Model.TOLERANCE);
  }

  public int get_nvisparms() {
    int n = 0;
    for (parm_info p : parms)
      if (vis_parm(p)) ++n;
    return n;
  }

  public void set_imethod(int i) {
    model.setimethod(i);
    repair();
  }

  // parameter window and sliders

  /** the document's parameter window */
  public ParameterPanel getParameterPanel() { return (ParameterPanel)findPanel(ParameterPanel.class); }

  /** the sliders window, null when it was never shown */
  JInternalFrame slidersFrame;
  /** moves the sliders to the current values when a panel of this document sends "repair" */
  private MadonnaListener slidersListener;
  /** set while the sliders follow the values, so that they set nothing */
  private boolean slidersFollowing = false;

  public boolean slidersVisible() { return slidersFrame != null && slidersFrame.isVisible(); }

  /**
   * Shows (made anew) or hides the sliders window: one slider per visible parameter, from 0 to
   * twice its value in the equations, that sets the parameter and runs the model, and that
   * follows the value typed in the parameter window or applied from a parameter set.
   */
  public void showSlidersPanel(boolean on) {
    if (slidersFrame != null) slidersFrame.dispose();
    slidersFrame = null;
    ElviMex.app.notifier.removeMadonnaListener(slidersListener, "*");
    if (!on) return;
    JPanel p = new JPanel(new GridLayout(0, 1));
    Vector<Runnable> follow = new Vector<Runnable>();
    for (parm_info pi : parms) {
      if (!vis_parm(pi)) continue;
      double lo = pi.dfl - Math.abs(pi.dfl), hi = pi.dfl == 0 ? 1 : pi.dfl + Math.abs(pi.dfl);
      String sn = (model.isvar(pi.symidx) ? "INIT " : "") + model.getname(pi.symidx);
      JLabel label = new JLabel();
      JSlider s = new JSlider(0, 1000, 0);
      s.setName(model.getname(pi.symidx));
      Runnable show = () -> {
        double v = Math.max(lo, Math.min(hi, model.getparam(pi.symidx)));
        label.setText(sn + " = " + v);
        s.setValue((int)Math.round((v - lo) / (hi - lo) * 1000));
      };
      show.run();
      follow.addElement(show);
      s.addChangeListener(e -> {
        if (s.getValueIsAdjusting() || slidersFollowing) return;
        double x = lo + (hi - lo) * s.getValue() / 1000;
        model.setParam(pi.symidx, x);
        label.setText(sn + " = " + x);
        setDirty(true);
        run_single();
        repair();
      });
      p.add(label);
      p.add(s);
    }
    slidersFrame = new JInternalFrame(name + " - Sliders", true, false, false, true);
    slidersFrame.getContentPane().add(new JScrollPane(p));
    slidersFrame.setBounds(750, 10, 300, 400);
    ElviMex.app.showFrame(slidersFrame);
    slidersListener = new MadonnaListener() {
      public void somethingChanged(java.awt.event.ActionEvent ae) {
        slidersFollowing = true;
        for (Runnable r : follow)
          r.run();
        slidersFollowing = false;
      }

      public Document getNotifyDocument() { return Document.this; }
    };
    ElviMex.app.notifier.addMadonnaListener(slidersListener, "repair");
  }


  /************************************************************
  * dirty flag, save, open and close
  ************************************************************/

  public boolean isDirty() { return dirty; }

  public void setDirty(boolean b) { dirty = b; }

  public void insertUpdate(DocumentEvent e) { setDirty(true); }

  public void removeUpdate(DocumentEvent e) { setDirty(true); }

  public void changedUpdate(DocumentEvent e) {}

  /** File > Save; false when the user cancelled */
  public boolean save() {
    if (ElviMex.app.expired) {
      ElviMex.app.post_emsg(this, "This beta version has expired: files cannot be saved.");
      return false;
    }
    if (file == null) return saveAs();
    try (BufferedWriter bw = new BufferedWriter(new FileWriter(file))) {
      saveMe(bw);
      setDirty(false);
      return true;
    }
    catch (Exception ex) {
      ElviMex.app.post_emsg(this, "Cannot save " + file + ": " + ex.getMessage());
      return false;
    }
  }

  /** File > Save As... */
  public boolean saveAs() {
    JFileChooser fc = new JFileChooser(ElviMex.app.lastSaveDir);
    if (fc.showSaveDialog(ElviMex.app) != JFileChooser.APPROVE_OPTION) return false;
    setFile(fc.getSelectedFile());
    ElviMex.app.lastSaveDir = file.getParent();
    return save();
  }

  void setFile(File f) {
    file = f;
    name = f.getName();
    eqnFrame.setTitle(name + " - " + cn.equationsStr);
    for (DocPanel p : panels)
      p.update_title();
  }

  public void saveMe(BufferedWriter bw) throws Exception {
    String text = eqnPane.getText();
    String[] lines = text.split("\n", -1);
    bw.write("<Equations> " + lines.length + "\n");
    for (String line : lines)
      bw.write(line + "\n");
    // saveMe: embedded reactions
    ElementIterator crIt = new ElementIterator(eqnPane.getStyledDocument());
    for (Element crEl = crIt.first(); crEl != null; crEl = crIt.next()) {
      if (StyleConstants.getComponent(crEl.getAttributes()) instanceof ChemicalReactionPanel) {
        ChemicalReactionPanel crp = (ChemicalReactionPanel)StyleConstants.getComponent(crEl.getAttributes());
        crp.startOffset = crEl.getStartOffset();
        crp.endOffset = crEl.getEndOffset();
        crp.saveMe(bw);
      }
    }

    bw.write("<Parameters>\n");
    for (parm_info p : parms) {
      double v = model.getparam(p.symidx);
      if (v != p.dfl)
        bw.write(model.getname(p.symidx) + " " + v + "\n");
    }
    bw.write("</Parameters>\n");
    bw.write("<Method> " + ElviMex.integrationMethods[model.getimethod()] + "\n");

    // saveMe: datasets
    dsm.saveMe(bw);

    // saveMe: batch series
    if (batchSeries != null) batchSeries.saveMe(bw);

    for (DocPanel p : panels)
      if (p.canSave()) p.saveMe(bw);
  }

  /** File > Open: reads a document saved by saveMe */
  public static Document open(File f) throws Exception {
    Document doc = new Document();
    loadDoc = doc;
    doc.setFile(f);
    try (LineNumberReader br = new LineNumberReader(new FileReader(f))) {
      doc.loadMe(br);
    }
    finally {
      loadDoc = null;
    }
    doc.setDirty(false);
    return doc;
  }

  void loadMe(LineNumberReader br) throws Exception {
    String line;
    while ((line = br.readLine()) != null) {
      if (line.startsWith("<Equations> ")) {
        int n = Integer.parseInt(line.substring(12).trim());
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; ++i) {
          String s = br.readLine();
          if (s == null) throw new ParseException("" + br.getLineNumber());
          sb.append(i > 0 ? "\n" : "").append(s);
        }
        eqnPane.setText(sb.toString());
      }
      else if (line.startsWith("<Parameters>")) {
        // the equations and their reactions are in place: each reaction's text names the others
        compile();
        while (!(line = br.readLine()).startsWith("</Parameters>")) {
          int sp = line.lastIndexOf(' ');
          int sym = model.findsym(line.substring(0, sp));
          if (sym >= 0) model.setparam(sym, Double.parseDouble(line.substring(sp + 1)));
        }
      }
      else if (line.startsWith("<Method> "))
        getParameterPanel().setIntegrationMethod(line.substring(9));

      // loadMe: embedded reactions
      else if (line.startsWith("<ChemicalReactionPanel>")) {
        ChemicalReactionPanel p = ChemicalReactionPanel.loadMe(br);
        eqnPane.getStyledDocument().remove(p.startOffset, 1);
        eqnPane.getStyledDocument().insertString(p.startOffset, " ", p.getAttributes());
      }

      // loadMe: datasets
      else if (line.startsWith("<Datasets>"))
        dsm.loadMe(br);

      // loadMe: batch series
      else if (line.startsWith("<Series>"))
        batchSeries = Series.loadMe(br);

      else if (line.startsWith("<") && !line.startsWith("</") && line.endsWith(">")) {
        // a panel's section: the panel of that class, made when the document has none
        Class<?> c = Class.forName(line.substring(1, line.length() - 1));
        DocPanel p = findPanel(c);
        if (p == null) {
          p = (DocPanel)c.getDeclaredConstructor().newInstance();
          p.setDoc(this);
          p.loadMe(br);
          addPanel(p);
        }
        else
          p.loadMe(br);
      }
    }
    repair();
  }

  /** asks to save unsaved changes, then closes; false when the user cancelled */
  public boolean close() {
    if (dirty) {
      int a = JOptionPane.showConfirmDialog(ElviMex.app, "Save changes to " + name + "?",
          cn.appNameStr, JOptionPane.YES_NO_CANCEL_OPTION);
      if (a == JOptionPane.CANCEL_OPTION || a == JOptionPane.CLOSED_OPTION) return false;
      if (a == JOptionPane.YES_OPTION && !save()) return false;
    }
    for (DocPanel p : new Vector<DocPanel>(panels))
      p.closeIt();
    eqnFrame.dispose();
    showSlidersPanel(false);
    model.close();
    ElviMex.app.removeDocument(this);
    return true;
  }
}
