/*
 * The application's main window: it loads the native engine library, builds the toolbar and menus,
 * and shows each document's windows as internal frames on one desktop pane. The constructor stores
 * the single instance in the static app field, which main uses at once to open files. Menu
 * commands go through small helpers that find the front document, panel or graph from the selected
 * internal frame and send exceptions to debug.report. Open documents are kept in docs through
 * addDocument and removeDocument, and shutdown closes them in turn before exiting. Messages and
 * queued work are handed to the event thread with invokeLater.
 */
package elvimex;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.print.PageFormat;
import java.awt.print.PrinterJob;
import java.io.File;
import java.util.Vector;

import javax.swing.JDesktopPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

import utils.XcodeTester;

/**
 * The main window: the document windows on a desktop pane, the menus and the toolbar.
 */
public class ElviMex extends JFrame {
  /**
   * Set by the constructor to the instance it builds; main calls app.openFile right after new
   * ElviMex() and relies on it.
   */
  public static ElviMex app;
  /** the menu names of the engine's integration methods, by index */
  static String[] integrationMethods;

  public Prefs prefs;
  public Notifier notifier = new Notifier();
  public Debug debug = new Debug();
  public Toolbar toolbar;
  public Registration registration;
  public JDesktopPane desktop = new JDesktopPane();
  public String lastSaveDir = System.getProperty("user.dir");
  public String elviMexVersion;
  public String releaseDate;
  public boolean expired = false;
  public boolean newerVersionAvailable = false;
  public String installPending = null;
  /**
   * Open documents in the order they were added; getFrontDocument falls back to the last one.
   */
  private Vector<Document> docs = new Vector<Document>();
  /**
   * Both printing fields start null and are created on first use by getPrinterJob and
   * getPageFormat.
   */
  private PrinterJob printerJob;
  private PageFormat pageFormat;

  /** loads the engine, builds the main window and opens each file named in args */
  public static void main(String[] args) throws Exception {
    // Loaded first, before the window and the engine's method names are built.
    System.loadLibrary("wellavan");
    // invokeAndWait builds the window on the event thread and blocks until it is visible, so the
    // version check below starts only after that.
    SwingUtilities.invokeAndWait(() -> {
      new ElviMex();
      // With no file arguments, one empty document is opened instead.
      if (args.length == 0)
        new Document();
      for (String a : args)
        app.openFile(new File(a));
      app.setVisible(true);
    });
    new CheckMadonnaVersion(false, false);
  }

  public ElviMex() {
    app = this;
    Version.loadAppProperties();
    cn.berkeleyMadonnaStr = cn.appNameStr = Version.longName;
    elviMexVersion = Version.appVersion;
    releaseDate = Version.releaseDate;
    // The result of mkdirs is ignored; Prefs gets the path whether or not the folder could be
    // made.
    new File(getUserMadonnaDir()).mkdirs();
    prefs = new Prefs(getUserMadonnaDir());
    Vector<String> names = new Vector<String>();
    // Asks the engine for names by index, using names.size() as the next index, until it returns
    // null; if indexes 0 to 2 give names, the call with 3 returns null and three names are kept.
    for (String s; (s = WellaVan.Model.getimethodmname(names.size())) != null; )
      names.addElement(s);
    integrationMethods = names.toArray(new String[0]);
    registration = new Registration();
    if (isRunningOnMac())
      XcodeTester.test();

    setTitle(Version.longName);
    toolbar = new Toolbar(this);
    getContentPane().add(toolbar, BorderLayout.NORTH);
    getContentPane().add(desktop, BorderLayout.CENTER);
    buildMenus();
    setSize(1000, 700);
    // Closing the window does nothing by itself, so the close always goes through shutdown, which
    // can stop when the user cancels a save.
    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) { shutdown(); }
    });
  }

  /**
   * Adds the shortcut with the platform menu modifier (Command on a Mac, Ctrl elsewhere) only when
   * key is nonzero, and wraps the listener so any exception goes to debug.report.
   */
  private JMenuItem item(JMenu menu, String text, int key, ActionListener l) {
    JMenuItem mi = new JMenuItem(text);
    if (key != 0)
      mi.setAccelerator(KeyStroke.getKeyStroke(key, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
    mi.addActionListener(e -> {
      try {
        l.actionPerformed(e);
      }
      catch (Exception ex) {
        debug.report(ex);
      }
    });
    menu.add(mi);
    return mi;
  }

  /** runs the command on the front document, when there is one */
  private interface DocCommand { void run(Document d) throws Exception; }

  /**
   * Does nothing when no document is open; exceptions from the command are reported, not rethrown.
   */
  private ActionListener onDoc(DocCommand c) {
    return e -> {
      Document d = getFrontDocument();
      if (d != null) {
        try {
          c.run(d);
        }
        catch (Exception ex) {
          debug.report(ex);
        }
      }
    };
  }

  /** runs the command on the view of the front graph window: the selected one, else the front document's top graph */
  private ActionListener onGraph(java.util.function.Consumer<graph.COutputView> c) {
    return e -> {
      DocPanel p = getFrontPanel();
      Document d = getFrontDocument();
      // A selected graph window wins; otherwise the front document's top graph is used, and when
      // there is neither the command is skipped.
      graph.COutputFrame g = p instanceof graph.COutputFrame ? (graph.COutputFrame)p : d == null ? null : d.getTopGraph();
      if (g != null) c.accept(g.get_cview());
    };
  }

  private void buildMenus() {
    JMenuBar bar = new JMenuBar();
    JMenu file = new JMenu("File");
    item(file, "New", KeyEvent.VK_N, e -> new Document());
    item(file, "Open...", KeyEvent.VK_O, e -> {
      JFileChooser fc = new JFileChooser(lastSaveDir);
      if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
        openFile(fc.getSelectedFile());
    });
    item(file, "Save", KeyEvent.VK_S, onDoc(d -> d.save()));
    item(file, "Save As...", 0, onDoc(d -> d.saveAs()));
    // File > Export..., Print..., Print Preview (parameters)
    item(file, "Export...", 0, e -> {
      // Acts only on the panel of the selected window, not on the front document; panels that
      // cannot export ignore the command.
      DocPanel p = getFrontPanel();
      if (p != null && p.canExport()) p.saveAs();
    });
    item(file, "Print...", KeyEvent.VK_P, e -> {
      DocPanel p = getFrontPanel();
      if (p != null && p.canPrint()) p.print();
    });
    item(file, "Print Preview", 0, e -> {
      DocPanel p = getFrontPanel();
      if (p != null && p.canPrint()) p.printPreview();
    });

    file.addSeparator();
    item(file, "Quit", KeyEvent.VK_Q, e -> shutdown());
    bar.add(file);

    JMenu edit = new JMenu("Edit");
    item(edit, "Preferences...", 0, e -> prefs.showDialog());
    bar.add(edit);

    JMenu model = new JMenu("Model");
    item(model, "Compile", KeyEvent.VK_K, onDoc(d -> d.compile()));
    item(model, "Run", KeyEvent.VK_R, onDoc(d -> d.run_single()));
    item(model, "Equations", KeyEvent.VK_E, onDoc(d -> d.eqnFrame.toFront()));
    // Model > Parameters (parameters)
    item(model, "Parameters", 0, onDoc(d -> {
      // setSelected may throw a veto exception, which onDoc catches and reports.
      d.getParameterPanel().frame.toFront();
      d.getParameterPanel().frame.setSelected(true);
    }));

    // Model > Datasets, Import Dataset... (datasets)
    item(model, "Datasets", 0, onDoc(d -> d.showDatasetsPanel()));
    item(model, "Import Dataset...", 0, onDoc(d -> d.OnModelImportDataset()));

    // Model > Chemical Reactions... (chemical reactions)
    item(model, "Chemical Reactions...", 0, onDoc(d -> d.showChemicalReactionDialog(null)));

    // Model > Flowchart (flowchart)
    item(model, "Flowchart", 0, onDoc(d -> d.showFlowchart()));

    // Model > Curve Fit..., Batch Runs... (curve fit and batch runs)
    item(model, "Curve Fit...", 0, onDoc(d -> new CurveFitDialog(d).setVisible(true)));
    item(model, "Batch Runs...", 0, onDoc(d -> new BatchRunsDialog(d).setVisible(true)));

    // Model > Sliders (parameters)
    item(model, "Sliders", 0, onDoc(d -> d.showSlidersPanel(!d.slidersVisible())));

    bar.add(model);

    // Graph menu (graph window)
    JMenu graphMenu = new JMenu("Graph");
    // Each Graph item flips the view's current flag, so choosing it twice restores the old state.
    item(graphMenu, "Table", 0, onGraph(v -> v.showTable(!v.tableVisible)));
    item(graphMenu, "FFT", 0, onGraph(v -> v.showFFT(!v.fftVisible)));
    item(graphMenu, "Nullclines", 0, onGraph(v -> v.showNullclines(!v.nullclinesVisible)));
    item(graphMenu, "Legend", 0, onGraph(v -> v.showLegend(!v.legendVisible)));
    item(graphMenu, "Choose Variables...", 0, onGraph(v -> v.showChooseVariablesDialog()));
    item(graphMenu, "Axis Settings...", 0, onGraph(v -> v.OnGraphAxisSettings()));
    bar.add(graphMenu);

    // Help menu (registration and updates)
    JMenu help = new JMenu("Help");
    item(help, "Register...", 0, e -> {
      try {
        showRegisterDialog();
      }
      catch (java.io.IOException ex) {
        // A registration that cannot be kept is shown as an error message, while a failed update
        // check goes only to debug.report.
        post_emsg(null, "Cannot keep the registration: " + ex.getMessage());
      }
    });
    item(help, "Check for Updates...", 0, e -> {
      try {
        new CheckMadonnaVersion(true, true);
      }
      catch (java.io.IOException ex) {
        debug.report(ex);
      }
    });
    // The release date is rearranged by position, so "12345678" is shown as "5678-12-34"; it needs
    // at least four characters.
    item(help, "About", 0, e -> JOptionPane.showMessageDialog(this,
        Version.longName + " " + elviMexVersion + "\nReleased " + releaseDate.substring(4) + "-"
        + releaseDate.substring(0, 2) + "-" + releaseDate.substring(2, 4) + "\n" + Registration.status(false),
        "About " + Version.longName, JOptionPane.INFORMATION_MESSAGE));
    bar.add(help);

    setJMenuBar(bar);
  }

  /** Help > Register...: keeps the name and number only when they are a valid registration */
  void showRegisterDialog() throws java.io.IOException {
    // Both fields are prefilled only when the current registration is valid.
    JTextField name = new JTextField(registration.isValid() ? registration.getUserName() : "", 24);
    JTextField number = new JTextField(registration.isValid() ? registration.getNumber() : "", 24);
    JPanel p = new JPanel(new GridLayout(4, 1));
    p.add(new JLabel("Name:"));
    p.add(name);
    p.add(new JLabel("Registration number:"));
    p.add(number);
    if (JOptionPane.showConfirmDialog(this, p, "Register", JOptionPane.OK_CANCEL_OPTION,
        JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION)
      return;
    // The trimmed name and number are checked together; a failed check leaves the stored
    // registration as it was.
    if (!Registration.isValid(name.getText().trim(), number.getText().trim())) {
      JOptionPane.showMessageDialog(this, "This number is not a registration number for the name \""
          + name.getText().trim() + "\" on this system.\nThe registration is unchanged: "
          + Registration.status(false), "Register", JOptionPane.ERROR_MESSAGE);
      return;
    }
    // Set first, then written; an IOException from write reaches the Register menu handler, which
    // shows it as an error.
    Registration.setRegistration();
    registration.write();
    JOptionPane.showMessageDialog(this, Registration.status(false), "Register", JOptionPane.INFORMATION_MESSAGE);
  }

  /************************************************************
  * documents and their windows
  ************************************************************/

  public void openFile(File f) {
    try {
      // Legacy flowchart files are opened by Flowchart, every other file by Document.open.
      if (ixvaNor.Flowchart.isLegacyFile(f))
        ixvaNor.Flowchart.openLegacy(f);
      else
        Document.open(f);
      // Reached only when opening succeeded, so a failed open leaves lastSaveDir unchanged.
      lastSaveDir = f.getAbsoluteFile().getParent();
    }
    catch (Exception ex) {
      debug.report(ex);
      post_emsg(null, "Cannot open " + f + ": " + ex.getMessage());
    }
  }

  void addDocument(Document d) {
    docs.addElement(d);
    // The equation window is shown and selected as soon as the document is registered.
    showFrame(d.eqnFrame);
  }

  void removeDocument(Document d) { docs.removeElement(d); }

  public Vector<Document> getDocuments() { return docs; }

  /** the document of the selected window, else the newest */
  public Document getFrontDocument() {
    // The selected frame is matched against each document's equation frame, sliders frame and
    // panel frames; with no match, including no selection, the newest document is returned, or
    // null when none is open.
    JInternalFrame f = desktop.getSelectedFrame();
    for (Document d : docs) {
      if (d.eqnFrame == f || d.slidersFrame == f) return d;
      for (DocPanel p : d.getPanels())
        if (p.frame == f) return d;
    }
    return docs.isEmpty() ? null : docs.lastElement();
  }

  /** the panel of the selected window, or null */
  public DocPanel getFrontPanel() {
    // Unlike getFrontDocument, this has no fallback: a selected equation or sliders frame, or no
    // selection, gives null.
    JInternalFrame f = desktop.getSelectedFrame();
    for (Document d : docs)
      for (DocPanel p : d.getPanels())
        if (p.frame == f) return p;
    return null;
  }

  /** shows the panel in an internal frame titled "document - title suffix" */
  void showPanel(DocPanel p) {
    JInternalFrame f = new JInternalFrame("", true, p.isClosable(), p.makeMaximizable, p.makeIconifiable);
    // Links the panel to its window, so getFrontPanel and getFrontDocument can find the panel from
    // the selected frame.
    p.frame = f;
    p.update_title();
    f.getContentPane().add(p);
    if (p.getSavedBounds() != null)
      f.setBounds(p.getSavedBounds());
    else {
      // New frames cascade by the current frame count: with 12 frames the offset is 30 + 20 × 2 =
      // 70 on both axes, and the pattern repeats every ten frames.
      int n = desktop.getAllFrames().length;
      f.setBounds(30 + 20 * (n % 10), 30 + 20 * (n % 10), 500, 360);
    }
    // The close button only asks the panel to close, and only when it is closable; otherwise the
    // frame stays open.
    f.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    f.addInternalFrameListener(new InternalFrameAdapter() {
      public void internalFrameClosing(InternalFrameEvent e) {
        if (p.isClosable()) p.closeIt();
      }
    });
    showFrame(f);
  }

  /**
   * Adds, shows and tries to select the frame; a vetoed selection leaves it shown but unselected.
   */
  void showFrame(JInternalFrame f) {
    desktop.add(f);
    f.setVisible(true);
    try {
      f.setSelected(true);
    }
    catch (java.beans.PropertyVetoException ex) {
      // the frame stays unselected
    }
  }

  /** Quit: closes every document, asking to save changes; stops when the user cancels */
  public void shutdown() {
    // Iterates over a copy so that documents removed from docs while closing do not disturb the
    // loop; the first close that returns false stops quitting, and documents closed before it stay
    // closed.
    for (Document d : new Vector<Document>(docs))
      if (!d.close()) return;
    dispose();
    System.exit(0);
  }

  /************************************************************
  * messages
  ************************************************************/

  /** shows an error message for a document */
  public void post_emsg(Document d, String msg) {
    // The status text changes at once, while the dialog is queued on the event thread; the title
    // is the document's name, or cn.errorStr when there is no document.
    toolbar.runPanel.set_statmsg(msg);
    String title = d == null ? cn.errorStr : d.getName();
    SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(this, msg, title, JOptionPane.ERROR_MESSAGE));
  }

  /** handles the message later on the event thread */
  public void post_qmsg(QMsg q) {
    // Exceptions from handle are reported rather than left to the event thread.
    SwingUtilities.invokeLater(() -> {
      try {
        q.handle();
      }
      catch (Exception ex) {
        debug.report(ex);
      }
    });
  }

  public void centerOnScreen(Component c) {
    Dimension s = Toolkit.getDefaultToolkit().getScreenSize();
    // Centers on the whole screen; a component larger than the screen gets a negative position.
    c.setLocation((s.width - c.getWidth()) / 2, (s.height - c.getHeight()) / 2);
  }

  /************************************************************
  * system
  ************************************************************/

  public static boolean isRunningOnMac() {
    return System.getProperty("os.name").toLowerCase().startsWith("mac");
  }

  public static boolean isRunningOnLinux() {
    return System.getProperty("os.name").toLowerCase().startsWith("linux");
  }

  public static boolean isRunningOnWindows() {
    return System.getProperty("os.name").toLowerCase().startsWith("windows");
  }

  /**
   * Fixed at 1.0; no display scaling is read.
   */
  public double getContentScaleFactor() { return 1.0; }

  /** the user folder, .madonna under the home folder */
  public String getUserMadonnaDir() {
    // Only builds the path; the constructor creates the folder.
    return System.getProperty("user.home") + File.separator + ".madonna";
  }

  /** the folder that older versions used on a Mac */
  public String getOldMacMadonnaDir() {
    return System.getProperty("user.home") + File.separator + "Library" + File.separator + "Preferences"
        + File.separator + Version.shortName;
  }

  /** a version with a pre-release tag, such as "10.8.0_2" (CheckMadonnaVersion splits it at "._") */
  public boolean isBeta() {
    // True when the version has any character other than digits and dots, so "10.8.0" is not a
    // beta and "10.8.0_2" is.
    return !elviMexVersion.matches("[0-9.]*");
  }

  public PrinterJob getPrinterJob() {
    // One job is created on first use and reused after that.
    if (printerJob == null) printerJob = PrinterJob.getPrinterJob();
    return printerJob;
  }

  public PageFormat getPageFormat() {
    // Taken from the shared job's default page on first use, then kept for later calls.
    if (pageFormat == null) pageFormat = getPrinterJob().defaultPage();
    return pageFormat;
  }
}
