/*
 * Shows the document's datasets in a list beside a TablePanel that edits the selected one, with
 * buttons to create, import, rename, export and discard datasets. The list holds description
 * strings from the DatasetManager; handlers map them back to names with getNameByDescription, and
 * updateTable strips the parenthesised suffix before passing a name to the table. init rebuilds
 * the list, and it reruns on each notifier event whose command starts with "dataset" and after a
 * rename or discard. The create, import, rename and export handlers first call table.saveChanges
 * and stop if it returns false, so pending table edits are kept when the table switches dataset.
 */
package elvimex;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import lantenor.DS1;
import lantenor.DSEntry;
import lantenor.XYDataset;

import utils.DatasetNameTextField;
import utils.ExampleFileFilter;

/**
 * Displays a list of open datasets and a selected table of data, with access to buttons representing
 * operations affecting the data.
 */
public class DatasetsPanel extends DocPanel implements MadonnaListener {
  /**
   * Key string for this panel type.
   */
  public static String id = "elvimex.DatasetsPanel";

  private JPanel mainPanel = new JPanel(new BorderLayout());
  private JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 5));

  private JButton  createBtn = new JButton();
  private JButton  importBtn = new JButton();
  private JButton  renameBtn = new JButton();
  private JButton  exportBtn = new JButton();
  private JButton discardBtn = new JButton();

  private JScrollPane namesScrollPane = new JScrollPane();
  /**
   * Backing model of datasetsList; init clears and refills it in the order getDescriptionNames
   * returns.
   */
  private DefaultListModel<String> listModelDatasets;
  private JList<String> datasetsList;
  /**
   * Created in jbInit; the selection handler, the save routines and every button handler except
   * discard go through it.
   */
  private TablePanel table;
  private ElviMex app = ElviMex.app;

  /**
   * The list and model are built before the try block so that they exist even if registration or
   * jbInit throws. Listeners are registered for the removed, renamed and modified events, which
   * somethingChanged handles by rebuilding the list.
   */
  public DatasetsPanel() {
    listModelDatasets = new DefaultListModel<String>();
    datasetsList = new JList<String>(listModelDatasets);
    try {
      storeName = false;
      mp_which = 2;
      setName(cn.datasetsStr);
      set_title_suffix(cn.datasetsStr);
      Notifier notifier = ElviMex.app.notifier;
      notifier.addMadonnaListener(this, "dataset.removed");
      notifier.addMadonnaListener(this, "dataset.renamed");
      notifier.addMadonnaListener(this, "dataset.modified");
      jbInit();

    } catch (Exception ex) {
      // A failure here is only reported, so the panel may be left partly built.
      app.debug.report( ex);
    }
  }

  /**
   * Any command starting with "dataset" rebuilds the list, which covers all three events
   * registered in the constructor.
   */
  public void somethingChanged(ActionEvent ae) {
    String cmd = ae.getActionCommand();
    if (cmd.startsWith("dataset")) {
      init();
    }
  }


  public Document getNotifyDocument() {
    return getDoc();
  }

  /************************************************************
  * CLIPBOARD
  ************************************************************/

  public boolean canExport() {
    // Export is possible only while a list entry is selected; getSelectedIndex returns -1 when
    // none is.
    return (datasetsList.getSelectedIndex()  >= 0);
  }

  public String getShortId() {
    if (datasetsList.getSelectedIndex()  >= 0) {
      // Drops everything from the first space onward, so an entry "#abc (2D)" gives "Dataset
      // #abc".
      return "Dataset " + datasetsList.getSelectedValue().replaceAll(" .*", "");
    } else {
      return "Dataset";
    }
  }

  /**
   * If a dataset is selected, export its table to a file.
   */
  public void saveAs() {
    // With nothing selected this returns silently. An IOException from the write is shown to the
    // user rather than passed on.
    if (datasetsList.getSelectedIndex()  >= 0) {
      try {
        saveAsTable();
      } catch (IOException e) {
        JOptionPane.showMessageDialog(ElviMex.app, cn.cannotSaveDatasetStr + "\n" + e.getMessage() + ".",
              cn.saveDatasetStr, JOptionPane.INFORMATION_MESSAGE);
      }
    }
  }

  /**
   * Prompt user for a filename and write it to the file.
   */
  public void saveAsTable() throws IOException {
    String dir = ElviMex.app.lastSaveDir;
    JFileChooser fc = new JFileChooser(dir);

    ExampleFileFilter filterTxt = new ExampleFileFilter( new String[] { "txt" }, "tab delimited text");
    ExampleFileFilter filterCSV = new ExampleFileFilter( new String[] { "csv" }, "comma separated values");
    filterTxt.setExtensionListInDescription(true);
    filterCSV.setExtensionListInDescription(true);
    fc.addChoosableFileFilter(filterTxt);
    fc.addChoosableFileFilter(filterCSV);
    // Only the two filters can be picked, and tab-delimited text is the default; the chosen filter
    // decides the output format.
    fc.setAcceptAllFileFilterUsed(false);
    fc.setFileFilter(filterTxt);

    fc.setDialogTitle(cn.saveTableAsStr);
    int result = fc.showSaveDialog(ElviMex.app);
    if (result != JFileChooser.APPROVE_OPTION) {
      return;
    }

    File file = fc.getSelectedFile();
    if (file == null) {
      return;
    }
    String fileName = file.getName();

    // The extension is tested on the bare name but appended to the full path: choosing CSV and
    // typing "data" writes "data.csv", while "data.csv" under the text filter becomes
    // "data.csv.txt".
    boolean csv = fc.getFileFilter().equals(filterCSV);
    if (!csv && !fileName.endsWith(".txt")) {
      file = new File(file.getAbsolutePath() + ".txt");
    }
    if (csv && !fileName.endsWith(".csv")) {
      file = new File(file.getAbsolutePath() + ".csv");
    }

    if (file.exists()) {
      if (!file.canWrite()) {
        JOptionPane.showMessageDialog(ElviMex.app, cn.cannotOverwriteStr + file.getAbsolutePath(),
              cn.saveDatasetStr, JOptionPane.INFORMATION_MESSAGE);
        // An existing file that cannot be written reopens the chooser by calling this method
        // again, so the user picks another name; each retry adds a stack frame.
        saveAsTable();
        return;
      }
      int option = JOptionPane.showConfirmDialog(ElviMex.app, cn.overwriteStr + file.getAbsolutePath() + "?" );
      if (option == JOptionPane.NO_OPTION) {
        // Answering No also reopens the chooser, while Cancel abandons the save.
        saveAsTable();
        return;
      }
      else if (option == JOptionPane.CANCEL_OPTION) {
        return;
      }
    }

    //save the file
    FileWriter fw = new FileWriter(file);
    BufferedWriter bw = new BufferedWriter(fw);
    // The finally block closes the writer even when saveTable throws; the exception still
    // propagates to saveAs, so lastSaveDir keeps its old value after a failed write.
    try {
      saveTable(bw, csv);
    } finally {
      bw.close();
    }
    ElviMex.app.lastSaveDir = file.getParentFile().getAbsolutePath();
  }

  /**
   * Writes nothing if the table has not been created yet.
   */
  public void saveTable(BufferedWriter bw, boolean csv) throws IOException {
    if (table != null) {
      table.saveMe(bw, csv);
    }
  }


  /************************************************************
  * PRINTING ROUTINES
  ************************************************************/

  public boolean canPrint() {
    return false;
  }

  public void printPreview() {}

  public void print() {}

  /************************************************************
  * CLOSE routine
  ************************************************************/

  public void closeIt() {
    // The list reference is cleared and the panel stops listening before the superclass closes it.
    // Any later call that uses datasetsList would then fail with a NullPointerException.
    datasetsList = null;
    ElviMex.app.notifier.removeMadonnaListener(this, "*");
    super.closeIt();
  }

  protected boolean isClosable()  {
     return true;
  }

  /************************************************************
  *  INITIALIZE routines
  ************************************************************/

  /**
   * Intialize GUI components and event listeners.
   * @throws Exception if something unexpected occurred
   */
  private void jbInit() throws Exception {

    importBtn.setText(cn.importStr);
    importBtn.setMnemonic(cn.importMnemonic);
    importBtn.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        importBtn_actionPerformed(e);
      }
    });

    createBtn.setText(cn.createStr);
    createBtn.setMnemonic(cn.createMnemonic);
    createBtn.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        createBtn_actionPerformed(e);
      }
    });

    renameBtn.setText(cn.renameStr);
    renameBtn.setMnemonic(cn.renameMnemonic);
    renameBtn.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        renameBtn_actionPerformed(e);
      }
    });

    exportBtn.setText(cn.exportStr);
    exportBtn.setMnemonic(cn.exportMnemonic);
    exportBtn.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        exportBtn_actionPerformed(e);
      }
    });

    discardBtn.setText(cn.discardStr);
    discardBtn.setMnemonic(cn.discardMnemonic);
    discardBtn.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        discardBtn_actionPerformed(e);
      }
    });

    // Gives import and rename the larger of their two sizes. For example, import 70 wide and
    // rename 80 wide both become 80.
    if (importBtn.getMinimumSize().getWidth() <  renameBtn.getMinimumSize().getWidth()) {
      importBtn.setMinimumSize(renameBtn.getMinimumSize());
      importBtn.setPreferredSize(renameBtn.getPreferredSize());
    }
    else {
      renameBtn.setMinimumSize(importBtn.getMinimumSize());
      renameBtn.setPreferredSize(importBtn.getPreferredSize());
    }

    // Then compares import, now the wider of the pair, with discard; if discard is wider all three
    // take its size, otherwise discard takes import's. Create and export keep their own sizes.
    if (importBtn.getMinimumSize().getWidth() <  discardBtn.getMinimumSize().getWidth()) {
      importBtn.setMinimumSize(discardBtn.getMinimumSize());
      importBtn.setPreferredSize(discardBtn.getPreferredSize());
      renameBtn.setMinimumSize(discardBtn.getMinimumSize());
      renameBtn.setPreferredSize(discardBtn.getPreferredSize());
    }
    else {
      discardBtn.setMinimumSize(importBtn.getMinimumSize());
      discardBtn.setPreferredSize(importBtn.getPreferredSize());
    }

    // These three act on a selected dataset, so they start disabled; datasetsList_valueChanged
    // enables them once an entry is selected.
    exportBtn.setEnabled(false);
    discardBtn.setEnabled(false);
    renameBtn.setEnabled(false);

    datasetsList.addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
        datasetsList_valueChanged(e);
      }
    });

    setLayout(new BorderLayout());

    add(mainPanel, BorderLayout.CENTER);

    // Buttons are inserted by explicit index, giving left-to-right order create, import, rename,
    // export, discard.
    int pos = 0;
    buttonPanel.add(createBtn, pos++);
    buttonPanel.add(importBtn, pos++);
    buttonPanel.add(renameBtn, pos++);
    buttonPanel.add(exportBtn, pos++);
    buttonPanel.add(discardBtn, pos++);

    mainPanel.add(buttonPanel, BorderLayout.NORTH);

    // The table takes this panel as owner; the split pane puts the names list on the left and the
    // table on the right, with extra width shared equally.
    table = new TablePanel(this);
    JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, namesScrollPane, table);
    splitPane.setResizeWeight(.5);
    splitPane.setOneTouchExpandable(true);
    splitPane.setContinuousLayout(true);
    mainPanel.add(splitPane, BorderLayout.CENTER);

    namesScrollPane.getViewport().add(datasetsList, null);
    setMinimumSize(new Dimension(400, 120));
    setPreferredSize(new Dimension(500, 240));
  }


  /************************************************************
  * INTERFACE UTILITIES
  ************************************************************/

  public void setCurDatasetIndex(int idx) throws Exception {
    datasetsList.setSelectedIndex(idx);
    if (idx < 0) table.setCurDataset(null);
  }

  public String getSelectedDataset() {
    return datasetsList.getSelectedValue();
  }

  /**
   * Compares the given dataset name with the name behind each description, not the description
   * itself. Each match replaces the selection, so with duplicates the last match stays selected.
   */
  public void setSelectedDataset(String name) {
    DatasetManager dsm = doc.getDatasetManager();
    for (int i = 0; i < datasetsList.getModel().getSize(); i++) {
      if (name.equals(dsm.getNameByDescription(datasetsList.getModel().getElementAt(i)))) {
        datasetsList.setSelectedIndex(i);
      }
    }
  }

  public void setDatasetsListEnabled(boolean b) {
    datasetsList.setEnabled(b);
  }


  /************************************************************
  * DATASET RELATED UTILITIES
  ************************************************************/

  /**
   * Update the list of datasets, keeping the current selection or, if nothing was selected,
   * selecting the last dataset in the list.
   */
  public void init() {
    try {
      // Remembered before the model is cleared, because removeAllElements drops the selection.
      String selectedStr = datasetsList.getSelectedValue();

      DatasetManager dsm = doc.getDatasetManager();
      Iterator<String> i = dsm.getDescriptionNames().iterator();
      listModelDatasets.removeAllElements();
      while (i.hasNext()) {
        listModelDatasets.addElement(i.next());
      }

      // Set the current dataset
      Vector<String> names = dsm.getDatasetNames();
      // Uses the count from getDatasetNames to pick the last list index, so it relies on that list
      // matching getDescriptionNames in length. An empty manager clears the table through the -1
      // index.
      if (names.size() > 0) {
        if (selectedStr != null) {
          // Reselects by string value; if the previous description no longer exists, for example
          // after a rename, nothing is selected.
          datasetsList.setSelectedValue(selectedStr, true);
        } else {
          setCurDatasetIndex(names.size() - 1);
        }
      }
      else {
        setCurDatasetIndex( -1);
      }
    } catch (Exception ex) {
      app.debug.report(ex);
    }
  }


  /**
   * Refresh the list after the name of a dataset has changed.
   * @param oldName previous name of the dataset
   * @param newName new name of the dataset
   */

  public void update(String oldName, String newName) {
    // The return value is ignored; the list is rebuilt from the manager as for any other change,
    // so the two names are not used.
    doc.get_dsm();
    init();
  }

  /************************************************************
  * Event listeners
  ************************************************************/

  protected void processComponentEvent(ComponentEvent e) {
    // On a resize below the minimum the panel is set back to at least the minimum. For example, a
    // resize to 300x100 with a 400x120 minimum is set to 400x120.
    if (e.getID() == ComponentEvent.COMPONENT_RESIZED) {
      Dimension d = getSize();
      Dimension md = getMinimumSize();
      if (d.getHeight() < md.getHeight()) {
        d.setSize(d.getWidth(), md.getHeight());
      }
      if (d.getWidth() < md.getWidth()) {
        d.setSize(md.getWidth(), d.getHeight());
      }
      setSize(d);
    }
    super.processComponentEvent(e);
  }

  void createBtn_actionPerformed(ActionEvent e) {
    try {
      // If fail to save previous dataset, then return.
      if (!table.saveChanges()) return;

      // CreateDataset gets the manager so that it can check names; a null id afterwards means no
      // dataset is created.
      CreateDataset dialog = new CreateDataset(app, doc.getDatasetManager());
      dialog.setVisible(true);
      if (dialog.getID() != null) {
        // Clearing the selection fires datasetsList_valueChanged with no selection, which disables
        // the per-dataset buttons and sets the table to no dataset before it starts the new one.
        datasetsList.clearSelection();
        table.create(dialog.getID(), dialog.is2D());
        // The new dataset is marked modified so that it is handled as an unsaved change on the
        // next saveChanges.
        table.setModified(true);
      }

    } catch (Exception ex) {
      app.debug.report(ex);
    }
  }

  void importBtn_actionPerformed(ActionEvent e) {
    try {
      // If fail to save previous dataset, then return.
      if (!table.saveChanges()) return;
      // Import is passed to the document; the list refresh comes through the notifier events
      // handled in somethingChanged.
      doc.OnModelImportDataset();

    } catch (Exception ex) {
      app.debug.report(ex);
    }
  }

  void exportBtn_actionPerformed(ActionEvent e) {
    try {
      // If fail to save previous dataset, then return.
      if (!table.saveChanges()) return;
      // The table is saved first so that the exported file matches the edits shown.
      saveAs();

    } catch (Exception ex) {
      app.debug.report(ex);
    }
  }

  void renameBtn_actionPerformed(ActionEvent e) {
    try {
      // If fail to save previous dataset, then return.
      if (!table.saveChanges()) return;

    } catch (Exception ex) {
      // An exception from saveChanges is only reported, and the rename still goes ahead.
      app.debug.report(ex);
    }
    String selected = datasetsList.getSelectedValue();
    if (selected == null) return;

    DatasetManager dsm = doc.getDatasetManager();
    String name = dsm.getNameByDescription(selected);
    if (name != null) {
      // The dialog is modal, so setVisible blocks until it is disposed; only then is the list
      // rebuilt and the document marked dirty.
      new RenameDatasetDialog(ElviMex.app, name, dsm).setVisible(true);
      init();
      doc.setDirty(true);
    }
  }

  void discardBtn_actionPerformed(ActionEvent e) {
    discard_selected_datasets(true);
  }

  /**
   * The ask flag controls only the confirmation prompt; false removes the selected datasets
   * straight away.
   */
  void discard_selected_datasets(boolean ask) {
    DatasetManager dm = doc.getDatasetManager();
    ListIterator<String> selected = datasetsList.getSelectedValuesList().listIterator();
    String name;
    String allNames = "";
    // The forward pass collects the selected names for the message and leaves the iterator at the
    // end. The removal loop then walks the same list backwards with hasPrevious, so no second
    // iterator is needed.
    while (selected.hasNext()) {
      name = dm.getNameByDescription(selected.next());
      allNames += name + " ";
    }

    if (selected == null) return;
    if (!ask || JOptionPane.showConfirmDialog(ElviMex.app,
          cn.removeDatasetWarnStr + " \"" + allNames + "\"?",
          cn.appNameStr, JOptionPane.YES_NO_OPTION,
          JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION) {
      while (selected.hasPrevious()) {
        dm.remove(dm.getNameByDescription(selected.previous()));
      }
      init();
      doc.setDirty(true);
    }
  }

  /**
   * Adds a dataset named from the dialog's text field, holding two rows of one value each, both
   * set to zero, as a DS1.
   */
  void newBtn_actionPerformed(ActionEvent e) {
    try {
      DatasetManager dsm = doc.getDatasetManager();
      EnterNewNameDialog dialog = new EnterNewNameDialog(null);
      doc.centerOnDocument(dialog);
      String name = dialog.nameField.getText();
      if (name != null) {
        double[][] data = new double[2][1];
        data[0][0] = 0.0;
        data[1][0] = 0.0;
        DS1 ds = new DS1(name, data);
        dsm.addDataset(ds);
        init();
      }
    } catch (Exception ex) {
      app.debug.report(ex);
    }
  }

  /**
   * Switch to the selected table.
   */
  private void updateTable() throws Exception{
    String selected = datasetsList.getSelectedValue();
    if (selected != null) {
      // Cuts the description just before the character ahead of the first '('. For example, "A1
      // (x)" has '(' at index 3 and gives "A1". Entries whose '(' is at index 0 or absent are
      // passed on unchanged.
      int idx = selected.indexOf('(');
      if (idx > 0) {
        selected = selected.substring(0, idx - 1);
      }
    }
    table.setCurDataset(selected);
  }

  /**
   * Sets the current dataset to be the selected dataset (click on dataset name)
   * @param e an event object describing the list action (eg selection)
   */
  void datasetsList_valueChanged(ListSelectionEvent e) {
    try {
      String selected = datasetsList.getSelectedValue();
      // Each of these controls is enabled exactly when a list entry is selected.
      renameBtn.setEnabled(selected != null);
      exportBtn.setEnabled(selected != null);
      discardBtn.setEnabled(selected != null);
      table.plotPointsCheck.setEnabled(selected != null);
      table.plotLinesCheck.setEnabled(selected != null);
      
      DatasetManager dsm = doc.getDatasetManager();
      String name = dsm.getNameByDescription(selected);
      if (name != null) {
        DSEntry ds = dsm.find(name);
        if (ds != null) {
          // The plot-points and plot-lines boxes are shown only for XY datasets. Their checked
          // state is loaded from every found dataset, including those of other types.
          if (ds instanceof XYDataset) {
            table.plotPointsCheck.setVisible(true);
            table.plotLinesCheck.setVisible(true);
          }
          else {
            table.plotPointsCheck.setVisible(false);
            table.plotLinesCheck.setVisible(false);
          }
          table.plotPointsCheck.setSelected(ds.getPlotPoints());
          table.plotLinesCheck.setSelected(ds.getPlotLines());
        }
      }
      
      // The table is switched last, after the controls reflect the new selection.
      updateTable();
    } catch (Exception ex) {
      app.debug.report(ex);
    }
  }

  /**
   * Rename selected dataset in the list.
   */
  private final class RenameDatasetDialog extends ButtonDialog {
    private DatasetManager datasetManager = null;
    private String oldName = null;
    private Frame parent = null;

    private JPanel jPanelDialog = new JPanel(new BorderLayout());
    private JButton jButtonCancel = new JButton(cn.cancelStr);
    private JPanel jPanelCenter = new JPanel(new FlowLayout(FlowLayout.LEFT, 1, 5));
    private JButton jButtonOK = new JButton(cn.okStr);
    private JPanel jPanelSouth = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    private DatasetNameTextField jTextFieldName = new DatasetNameTextField();
    private JLabel jLabelName = new JLabel(" " + cn.nameStr + ": #");

    public RenameDatasetDialog(Frame parent, String name, DatasetManager dm) {
      super(parent, cn.renameDatasetStr);
      oldName = name;
      datasetManager = dm;
      // Window events are enabled so that processWindowEvent receives the close request.
      enableEvents(AWTEvent.WINDOW_EVENT_MASK);
      try {
        jbInit();
        pack();
        if (parent != null) {
          Dimension frmSize = parent.getSize();
          Point loc = parent.getLocation();
          // Centres the dialog on its parent. For example, a parent 800x600 at (100,50) and a
          // 200x100 dialog give a location of (400,300).
          setLocation( (frmSize.width - getWidth()) / 2 + loc.x, (frmSize.height - getHeight()) / 2 + loc.y);
        }
      } catch (Exception ex) {
        app.debug.report(ex);
      }

    }

    /**
     * Sets up the widget layout.
     *
     * @throws java.lang.Exception if something unexpected occurred
     */
    private void jbInit() throws Exception {
      jButtonCancel.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          doCancel();
        }
      });
      jButtonOK.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          jButtonOK_actionPerformed(e);
        }
      });
      setMinButtonSizes(jButtonOK, jButtonCancel);
      // OK starts disabled; jTextFieldName_caretUpdate turns it on. Setting the text to the old
      // name at the end of jbInit leaves it disabled, since that name already exists.
      jButtonOK.setEnabled(false);


      jTextFieldName.setMinimumSize(new Dimension(150, 21));
      jTextFieldName.setPreferredSize( new Dimension(150, 21));
      jTextFieldName.setFocusAccelerator(cn.nameMnemonic);
      jTextFieldName.addCaretListener(new CaretListener() {
        public void caretUpdate(CaretEvent e) {
          jTextFieldName_caretUpdate(e);
        }
      });
      jLabelName.setDisplayedMnemonic(cn.nameMnemonic);

      getContentPane().add(jPanelDialog);
      jPanelCenter.add(jLabelName, 0);
      jPanelCenter.add(jTextFieldName, 1);
      jPanelDialog.add(jPanelSouth, BorderLayout.SOUTH);
      jPanelSouth.add(jButtonOK, 0);
      jPanelSouth.add(jButtonCancel, 1);
      jPanelDialog.add(jPanelCenter, BorderLayout.CENTER);

      setResizable(false);
      // Modal, so the caller's setVisible waits until the dialog is closed.
      setModal(true);
      setSize(getPreferredSize());
      jTextFieldName.setText(oldName);
    }

    void doCancel() {
      dispose();
    }

    protected void processWindowEvent(WindowEvent e) {
      // The window close box takes the same path as the Cancel button.
      if (e.getID() == WindowEvent.WINDOW_CLOSING) {
        doCancel();
      }
      super.processWindowEvent(e);
    }

    void jButtonOK_actionPerformed(ActionEvent e) {
      try {
        // Only surrounding whitespace is trimmed; the "#" prefix is added here, not typed by the
        // user. If rename throws, the error is reported and the dialog stays open.
        String dataname = "#" + jTextFieldName.getText().trim();
        datasetManager.rename(oldName, dataname);
        doCancel();

      } catch (Exception ex) {
        app.debug.report(ex);
      }
    }

    /**
     * Enables OK button only if the there is at least one character in
     * the name textfield and if such a name doesn't exist in the data
     * manager.
     * @param e an event object describing the caret change of position or
     *          selection position is changed
     *
     */
    void jTextFieldName_caretUpdate(CaretEvent e) {
      String s = jTextFieldName.getText();
      jButtonOK.setEnabled(s.length() > 0 && !datasetManager.exists("#" + s));
    }
  }

  /************************************************************
  * DOCUMENT structure save/load routines
  ************************************************************/

  public boolean canSave() { return false;}

  /**
   * Writes this panel's opening tag, the superclass content and the closing tag. The extra newline
   * leaves a blank line after the block.
   */
  public void saveMe(BufferedWriter bw) throws java.io.IOException, Exception {
    bw.write(getIdInBracketsNl());
    super.saveMe(bw);
    bw.write(getNotIdInBracketsNl() + "\n");  // force empty line
  }

  public void loadMe(LineNumberReader br)
      throws java.io.IOException, java.lang.IllegalAccessException, java.lang.InstantiationException,
      ParseException, java.lang.ClassNotFoundException, Exception {

    // Reads up to this panel's closing tag. A "<DocPanel>" line passes the reader to the
    // superclass, other lines are skipped, and reaching end of input first throws ParseException
    // with the current line number.
    boolean done = false;
    while (done == false) {
      String line = br.readLine();
      if (line == null) {
        throw new ParseException("" + br.getLineNumber());
      } else if (line.startsWith("<DocPanel>")) {
        super.loadMe(br);
      } else if (line.startsWith(getNotIdInBrackets())) {
        break;
      }

    }
  }

  public void undoFinished() {
  }

  public void redoFinished() {
  }

}
