package elvimex;

import WellaVan.Model;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.print.PrinterJob;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import utils.DefaultComboBoxRenderer;
import utils.PrintPreview;
import utils.PrintableTable;
import utils.StringAsDoubleComparator;
import utils.UnsortingTableRowSorter;
import utils.math.ParseNumber;

/** 

 * This class implements the Parameter document panel.

*/
public class ParameterPanel extends DocPanel implements ItemListener, ActionListener, MadonnaListener
{
  // The (only) constructor
  public ParameterPanel() throws Exception {
    setName(cn.parametersStr);
    set_title_suffix(cn.parametersStr);
    makeIconifiable = false;
    makeMaximizable = false;
    storeName = false;
    mp_which = 3;
    setsPanel = new ParameterSetsPanel(this);
    jbInit();
    ElviMex.app.notifier.addMadonnaListener(this,prefStrs.Parameters+"."+prefStrs.ShowOriginalValues);
    ElviMex.app.notifier.addMadonnaListener(this,prefStrs.Parameters+"."+prefStrs.Precision);
    ElviMex.app.notifier.addMadonnaListener(this,prefStrs.Parameters+"."+prefStrs.UseExponentialNotation);
    // This initializes the formats before the table first renders. Without it, formatForTable
    // would dereference null formats. The precision read from preferences, default 4, replaces the
    // field's initial 5.
    somethingChanged(null);
    runButton.setVisible(true);
  }
  
  /** data members */
  public static String id = "elvimex.ParameterPanel";
  private BorderLayout mainLayout = new BorderLayout();
  private JPanel mainPanel = new JPanel();
  /** integration methods combo box */
  public JComboBox<String> imethodsComboBox;
  /** renderer for the integration methods combo box */
  private DefaultComboBoxRenderer imethodsRenderer;
  /** parameter values table */
  private PrintableTable dataTable;
  /** model for parameter values table */
  private MyTableModel dataModel = new MyTableModel();
  /** run button */
  private JButton runButton;
  /** reset button */
  private JButton resetButton;
  /** new value for table */
  private JTextField newValue;
  /** is the user interested in the original value for the parameters? */
  private boolean showOriginalValues = false;
  /** max decimal places to show */
  private int precision = 5;
  /** how to render a double */
  private DecimalFormat tableFormat;
  private DecimalFormat editFormat;
  /** the visible parameters shown in the table */
  public Vector<parm_info> params = null;
  private ElviMex app = ElviMex.app;
  private ParameterSetsPanel setsPanel;

  /** Formatting variables */
  private boolean useExponentialNotation = false;
  private DecimalFormat decimalFormat;
  private DecimalFormat exponentialFormat;
  private boolean refreshing = false;
  
  UnsortingTableRowSorter<MyTableModel> sorter;

  public void init() {
    refresh();
  }
  
  /** cause the panel to refresh */
  public void refresh() {
    // The flag stops a nested refresh that starts while the combo box selection is being set. It
    // is cleared before params is rebuilt, so a call made during the rebuild is not blocked.
    if (refreshing) return;
    refreshing = true;
    Model model = doc.getModel();
    int imeth = model.getimethod();
    int oimeth = model.getoimethod();
    // itemStateChanged compares the combo box with the model and calls set_imethod only when they
    // differ. Setting the combo box from the model here therefore does not write back to the
    // document.
    imethodsComboBox.setSelectedIndex(imeth);
    imethodsRenderer.setDefaultIndex(oimeth);
    refreshing = false;
    // rebuild the params vector
    int np = doc.get_nparms();
    params = new Vector<parm_info>();
    for (int i=0; i<np; ++i) {
      parm_info param = doc.get_parm_info(i);
      if (doc.vis_parm(param)) params.addElement(param);
    }
    dataTable.repaint();
    notifyModelChanged();
  }

  /**
   * This method will set the Integration method combo box to the specified
   * value.
   */
  public void setIntegrationMethod(String method) {
    imethodsComboBox.setSelectedItem(method);
  }
  
  /**
   * Stops listening for notifications and closes the panel.
   */
  public void closeIt() {
    // Removes this panel from every notification key it registered for, not only the three
    // preferences.
    ElviMex.app.notifier.removeMadonnaListener(this,"*");
    super.closeIt();
  }

  // Called when one of the watched preferences changes
  public void somethingChanged(ActionEvent ae) {
    useExponentialNotation = ElviMex.app.prefs.getAsBoolean(prefStrs.Parameters+"."+prefStrs.UseExponentialNotation,false);
    precision = ElviMex.app.prefs.getAsInt(prefStrs.Parameters+"."+prefStrs.Precision,4);
    showOriginalValues = ElviMex.app.prefs.getAsBoolean(prefStrs.Parameters+"."+prefStrs.ShowOriginalValues,false);
    dataModel.fireTableStructureChanged();
    // a structure change drops the sorter's comparators: install them again
    for (int i=1; i<dataModel.getColumnCount(); ++i) sorter.setComparator(i, new StringAsDoubleComparator());
    initFormatting();
    invalidate(); validate(); repaint();
  }

  /**
   * This method is overridden by subclasses to return the document being monitored
   * (the document to which this panel is attached).
   */
  public Document getNotifyDocument() {
    return this.getDoc();
  }

  protected boolean isClosable() { return false; }

  /**
   * Specify the document to which this panel is attached.
   */
  public void setDoc(Document newdoc) {
    // This only stores the document. The visible parameter list is rebuilt by refresh, not here.
    doc = newdoc;
  }

  /**
   * This method will set the formatting that will be used to format
   * the values in the table according to the precision specified by
   * the user.
   */
  private void initFormatting() {
  	
  	// With precision 4 the plain pattern is "#######0.####", so 3.14159265 shows as "3.1416".
  	// Trailing zeros are dropped, and a whole number shows without its fraction part.
  	String dfstr = "#######0.";
  	for (int i=0; i<precision; ++i)
  		dfstr += "#";
    decimalFormat = new DecimalFormat(dfstr);
    
    // The exponential pattern gets precision-2 optional digits. With precision 4 it is "0.0##E0",
    // so 12340.0 shows as "1.234E4". When precision is 2 or less the loop adds nothing and the
    // pattern is "0.0E0".
    dfstr = "0.0";
    for (int i=0; i<precision-2; ++i)
    	dfstr += "#";		// e.g., "0.0##"
    dfstr += "E0";			// e.g., "0.0##E0"
    exponentialFormat = new DecimalFormat(dfstr);
  
    // Text placed in the edit field is later read back with Double.parseDouble. Both edit
    // formats therefore use US symbols, so the decimal separator is always '.'. They also allow
    // enough digits (17 significant, or 60 on each side) that the edit field shows the value
    // without rounding it to the table precision.
    if (useExponentialNotation) editFormat = new DecimalFormat("0.0################E0", new DecimalFormatSymbols(Locale.US));
    else {
    	// use 60 and 60 as digits following and preceding the decimal point
    	editFormat = new DecimalFormat("############################################################0.############################################################",
    			new DecimalFormatSymbols(Locale.US));
    }
  }
  
  /**
   * Called by parts of this panel for formatting of cell entries.
   */
  public String formatForTable(Double d) {
    String t = d.toString();
    // Double.toString switches to "E" notation for magnitudes below 1e-3 or at or above 1e7, so
    // such values are shown in exponential form even when the preference is off. For example,
    // 0.0001 gives "1.0E-4" and goes to exponentialFormat.
    if (!t.contains("E") && !useExponentialNotation) {
    	return decimalFormat.format(d);
    }
    return exponentialFormat.format(d);
  }
  
  /**
   * used to format a value for the editing text field.
   */
  private String formatForEditing(Double d) {
    return editFormat.format(d);
  }

  /** create a copy of the parameter list */
  public Vector<parm_info> makeCopy(Vector<parm_info> params, boolean useDefault) {
  	Vector<parm_info> copy = new Vector<parm_info>();
  	if (params == null) return copy;
  	for (int i=0; i<params.size(); ++i) {
  		parm_info p = params.elementAt(i);
  		Model model = doc.getModel();
  		double value;
  		if (useDefault) value = p.dfl;
  		else value = model.getparam(p.symidx);
  		copy.add(new parm_info(p.symidx,value));
  	}
  	return copy;
  }

  /**
   * Implements the actionPerformed method declared in the ActionListener interface.
   * This interface processes any user-selected button actions.
   */
  public void actionPerformed(ActionEvent ae) {
    try {
    	if (ae.getSource() == runButton) {
        doc.run_single();
        doc.repair();
        doc.showSlidersPanel(doc.slidersVisible());
      }

      // Implements the reset command: restore the selected rows to their default values
      else if (ae.getSource() == resetButton) {
      	int[] viewRows = dataTable.getSelectedRows();
      	TableModel tm = dataTable.getModel();
        for (int viewRow : viewRows) {
        	// first convert the row to model row so we get the right parameter
        	int row = sorter.convertRowIndexToModel(viewRow);
        	try {
        		// If the default cannot be read from params, the catch below instead takes the
        		// row's column 2 text, parsed back to a number.
        		Double dfl = params.elementAt(row).dfl;
        		tm.setValueAt(dfl, row, 1);
        		// The edit field shows the restored value only when a single row is selected. With
        		// several rows selected it is cleared, because no one value applies.
        		if (viewRows.length == 1)
        			newValue.setText(formatForEditing(dfl));
        		else newValue.setText(""); 
        	}
        	// fall back to the original value shown in the table
        	catch (Exception e) {
        		Double origValue = ParseNumber.parseDoubleValue(tm.getValueAt(row,2).toString());
        		tm.setValueAt(origValue, row, 1);
        		if (viewRows.length == 1)
        			newValue.setText(formatForEditing(origValue));
        		else newValue.setText(""); 
        	}
        }
        resetButton.setEnabled(false);
        dataTable.repaint();
        doc.setDirty(true);
      }

    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }
  
  /**
   * Table model for the parameter values table.
   */
  public class MyTableModel extends AbstractTableModel {
	  String[] columnNames = {cn.nameStr, cn.valueStr, cn.originalStr };

	  // This method returns the name of specified column
	  public String getColumnName(int col)
	  {
	    return columnNames[col];
	  }

	  // This method returns a Class object that identifies the data type of specified column
	  public Class getColumnClass(int columnIndex)
	  {
	    return String.class;
	  }

	  /** This method returns true if and only if the specified row, col is editable
	   * @param row the row requested
	   * @param col the column requested*/
	  public boolean isCellEditable(int row, int col) {
	    if (col == 1) return true;
	    return false;
	  }

	  /** This method returns the number of columns in the table. */
	  public int getColumnCount() {
	  	// The third column appears only when showOriginalValues is set. getValueAt still answers
	  	// for column 2 either way, and entriesEqual relies on that.
	  	if (showOriginalValues) return 3;
	    return 2;
	  }

	  /** This method returns the number of rows in the table. */
	  public int getRowCount() {
	    // doc is null before setDoc, so the table shows no rows until a document is attached.
	    return doc == null ? 0 : doc.get_nvisparms();
	  }

	  /** This method returns the value stored a the specified row and column of the
	          table.
	      @param row the row requested
	      @param col the column requested */
	  public Object getValueAt(int row, int col) {
	    if (doc == null)
	      return null;
	    try {
	      Model model = doc.getModel();
	      parm_info param = null;
	      if (params != null && row < params.size())
	        param = params.elementAt(row);
	      if (param == null) {
	      	System.out.println("Null param in parameter table.");
	      	return null;
	      }
	      double curValue = model.getparam(param.symidx);
	      String formattedValue = formatForTable(curValue);
	      String formattedOriginalValue = formatForTable(param.dfl);
	      // Parameter Name
	      if (col == 0) {
	        String s = "";
	        // The "INIT " prefix is added when model.isvar is true for the symbol. The " *" suffix
	        // marks a current value that differs from the default, using exact double comparison.
	        if (model.isvar(param.symidx)) s += "INIT ";
	        s += model.getname(param.symidx);
	        if (curValue != param.dfl) s += " *";
	        return s;
	      }
	      // Value
	      else if (col == 1) {
	      	return formattedValue;
	      }
	      // Original
	      else if (col == 2)
		     return formattedOriginalValue;
	      else
	        return null;
	    }
	    catch (Exception ex) {
	    	app.debug.report(ex);
	      return null;
	    }
	  }

	  /** This method sets the value stored a the specified row and column of the table.
	      @param value the object to store
	      @param row the row desired
	      @param col the column desired */
	  public void setValueAt(Object value, int row, int col) {
	    if (doc == null)
	      return;
	    // Persistent values column
	    if (col == 1) {
	      try {
	        Model model = doc.getModel();
	        parm_info param = null;
	        if (row < params.size())
	          param = params.elementAt(row);
	        if (param != null) {
	          // A value that is neither a String nor a Double leaves d at 0 and sets the parameter
	          // to 0.
	          double d = 0;
	          if (value instanceof java.lang.String)
	            d = Double.parseDouble((String)value);
	          else if (value instanceof java.lang.Double)
	            d = ((Double)value).doubleValue();
	          // The document is marked dirty only when the new value differs from the default.
	          // Setting a parameter back to its default does not clear the flag.
	          if (d != param.dfl)
	            doc.setDirty(true);
	          model.setParam(param.symidx, d);
	          // Listeners are told to repair only after the model holds the new value.
	          ElviMex.app.notifier.notifyAllListeners(doc,"repair");
	          fireTableCellUpdated(row, col);
	          // Set the reset button
	          setResetButton(row);
	        }
	      }
	      catch (java.lang.NumberFormatException e) {
	      }

	      catch (Exception ex) {
	      	app.debug.report(ex);
	      }
	    }
	  }
	  
    /**
     * Compares the displayed text of the value and original columns, not the doubles. Values that
     * differ only beyond the display precision therefore count as equal. If the value is null,
     * both sides stay empty and the row counts as equal.
     */
    public boolean entriesEqual(int row) {
    	Object value = getValueAt(row, 1);
    	Object origValue = getValueAt(row, 2);
    	String str1 = cn.emptyStr;
    	String str2 = cn.emptyStr;
    	if (value instanceof Double) {
    		str1 = value.toString();
    		str2 = origValue.toString();
    	}
    	else if (value instanceof String) {
    		str1 = (String)value;
    		str2 = origValue.toString();
    	}
    	return (str1.equals(str2));
    }

	/**
	 * Reset is enabled if any selected row's current value differs from its default. The text
	 * comparison below is used only when params or the model is null.
	 */
	public void setResetButton(int[] viewRows) {
	  	if (params != null) {
	  		Model model = doc.getModel();
	  		if (model != null) {

	  			for (int viewRow : viewRows) {
	  				int row = sorter.convertRowIndexToModel(viewRow);
	  				parm_info param = params.elementAt(row);
	  				if (param != null) {
	  					if (model.getparam(param.symidx) != param.dfl) {
	  						resetButton.setEnabled(true);
	  						return;
	  					}
	  				}
	  			}
	  			resetButton.setEnabled(false);
	  			return;
	  		}
	  	}
	  	for (int viewRow : viewRows) {
	  		int row = sorter.convertRowIndexToModel(viewRow);
	  		if (!entriesEqual(row)) {
	  			resetButton.setEnabled(true);
	  			return;
	  		}
	  	}
	  	resetButton.setEnabled(false);
	  }
	  
    /** 
     * This method will compute whether a row changed value so that the user can reset the row
     * back to the original value.
     */
	public void setResetButton(int row) {
	  	Model model = doc.getModel();
	  	parm_info param = null;
	  	if (params != null && row < params.size()) param = params.elementAt(row);
	  	if (param != null) resetButton.setEnabled(model.getparam(param.symidx) != param.dfl);
	  	else resetButton.setEnabled(!entriesEqual(row));
	  }
	}

	/** Updates the integration method and the table from the model. */
	public void notifyModelChanged() {
	  if (doc != null) {
	    if (imethodsComboBox != null) {
	      imethodsComboBox.setSelectedIndex(doc.getModel().getimethod());
	    }
	    if (dataModel != null) {
	      dataModel.fireTableDataChanged();
	      dataTable.invalidate();
	      dataTable.repaint();
	    }
	  }
	}

	/**
	 * This method configures the elements of the panel:
	 *   layout, various panels, various labels, and an ItemListener
	 *   is created for non-user created Parameter Lists.
	 */
	private void jbInit() {
	  runButton = new JButton(cn.runStr);
	  runButton.addActionListener(this);
	  runButton.setMargin(new Insets(2,0,0,0));
	  Dimension dim = runButton.getPreferredSize();
	  // The run and reset buttons share this size, 70 pixels wide, so they line up in the first
	  // column.
	  dim.width = 70;
	  runButton.setMinimumSize(dim);
	  runButton.setPreferredSize(dim);

	  resetButton = new JButton(cn.resetStr);
	  resetButton.setMargin(new Insets(2,0,0,0));
	  resetButton.setText(cn.resetStr);
	  resetButton.addActionListener(this);
	  resetButton.setEnabled(false);
	  resetButton.setMinimumSize(dim);
	  resetButton.setPreferredSize(dim);

	  newValue = new JTextField();
	  dim = newValue.getPreferredSize();
	  newValue.setMinimumSize(new Dimension(110, dim.height+2));
	  newValue.setPreferredSize(new Dimension(110, dim.height+2));

	  imethodsComboBox = new JComboBox<String>(ElviMex.integrationMethods);

	  if (ElviMex.isRunningOnWindows()) {
	  	imethodsComboBox.setMinimumSize(new Dimension(80, dim.height));
	  	imethodsComboBox.setPreferredSize(new Dimension(150, dim.height));
	  }
	  else {
	    imethodsComboBox.setMinimumSize(new Dimension(80, 20));
	    imethodsComboBox.setPreferredSize(new Dimension(150, 20));
	  }
	  imethodsComboBox.setMaximumRowCount(20);
	  imethodsComboBox.setActionMap(null);
	  imethodsComboBox.addItemListener(this);

	  imethodsRenderer = new DefaultComboBoxRenderer();
	  imethodsComboBox.setRenderer(imethodsRenderer);
	  imethodsRenderer.setComboBox(imethodsComboBox);

	  setLayout(mainLayout);
	  setBackground(Color.lightGray);
	  add(mainPanel, BorderLayout.NORTH);

	  if (ElviMex.isRunningOnWindows()) {
	    mainPanel.setBorder(new EmptyBorder(3,6,3,6));
	  }

	  GridBagConstraints c = new GridBagConstraints();
	  c.anchor = GridBagConstraints.FIRST_LINE_START;
	  c.insets = new Insets(3,0,3,0);

	  mainPanel.setLayout(new GridBagLayout());

	  // row 1
	  c.weightx = 0.5;
	  c.gridx = 0;
	  c.gridy = 0;
	  c.gridwidth = 1;
	  c.fill = GridBagConstraints.NONE;
	  mainPanel.add(runButton, c);

	  // row 2
	  c.weightx = 0.5;
	  c.gridx = 0;
	  c.gridy = 1;
	  c.gridwidth = 3;
	  c.fill = GridBagConstraints.HORIZONTAL;
	  int dx = 2; int dy = 4;
	  if (ElviMex.isRunningOnWindows()) { dx = 1; dy=6; }
	  // Only the combo box row uses these platform-dependent insets. They are reset to 3,0,3,0
	  // afterwards so the rows below are not affected.
	  c.insets = new Insets(dy,dx,dy,dx);
	  c.ipady = 1;
	  mainPanel.add(imethodsComboBox, c);
	  c.ipady = 0;
	  c.insets = new Insets(3,0,3,0);

	  // row 3
	  c.weightx = 0.5;
	  c.gridx = 0;
	  c.gridy = 2;
	  c.gridwidth = 1;
	  c.fill = GridBagConstraints.NONE;
	  mainPanel.add(resetButton,c);
	  c.weightx = 1.0;
	  c.gridx = 1;
	  c.gridy = 2;
	  c.gridwidth = 2;
	  c.fill = GridBagConstraints.HORIZONTAL;
	  c.gridx = GridBagConstraints.RELATIVE;
	  if (ElviMex.isRunningOnWindows()) dx = 1; else dx = 6;
	  c.insets = new Insets(3,0,3,dx);
	  mainPanel.add(newValue,c);

	  // Set up the data table within a scroller
	  dataModel = new MyTableModel();
	  dataTable = new PrintableTable(dataModel);
	  sorter = new UnsortingTableRowSorter<MyTableModel>(dataModel);
	  // Cells are Strings, so sorting uses a numeric string comparator; plain text order would put
	  // "10" before "9". The comparator for column 2 is installed only if that column exists when
	  // the table is built.
	  sorter.setComparator(1, new StringAsDoubleComparator());
	  if (dataModel.getColumnCount() > 2)
		  sorter.setComparator(2, new StringAsDoubleComparator());
	  dataTable.setRowSorter(sorter);
	  dataTable.setPreferredScrollableViewportSize(new Dimension(50,50));
	  dataTable.setMinimumSize(new Dimension (50,50));
	  dataTable.setRowSelectionAllowed(true);
	  dataTable.addMouseListener(new TableMouseListener());

	  // Say what you want the table to do when a row is selected.
	  // Activate the text field and set a default value of
	  // whatever is in the selected row.
	  ListSelectionModel colSM = dataTable.getSelectionModel();
	  colSM.addListSelectionListener(new MyListSelectionListener(dataTable));

	  JScrollPane scrollPane = new JScrollPane(dataTable);

	  // Add the table scroller and the parameter sets panel
	  add(scrollPane, BorderLayout.CENTER);
	  if (setsPanel != null)
		  add(setsPanel, BorderLayout.SOUTH);

	  // Finalize
	  setMinimumSize(new Dimension(140,200));
	  setPreferredSize(new Dimension(200,360));
	}
	
	public void setParameterSetsVisible(boolean on) {
		setsPanel.setVisible(on);
	}
	
	public boolean getParameterSetsVisible() {
		boolean vis = false;
		if (setsPanel != null) vis = setsPanel.isVisible();
		return vis;
	}
	
	private class TableMouseListener extends MouseAdapter {
		public void mouseClicked(final MouseEvent e) {
			dataModel.setResetButton(dataTable.getSelectedRows());
			if (e.getClickCount() >= 2) {
				newValue.requestFocus();
				newValue.selectAll();
			}
		}
	}

	class MyListSelectionListener implements ListSelectionListener {
	  JTable table;

	  // It is necessary to keep the table since it is not possible
	  // to determine the table from the event's source
	  MyListSelectionListener(JTable table) {
	    this.table = table;
	  }
	  
	  int minViewRowSelected;
	  int maxViewRowSelected;
	  int minModelRowSelected;
	  MyTableModel tableModel;
	  
	  public void valueChanged(ListSelectionEvent e) {
	    if (e.getValueIsAdjusting()) return;
	    ListSelectionModel lsm = (ListSelectionModel) e.getSource();
	    
	    if (lsm.isSelectionEmpty()) return;
	    
	    minViewRowSelected = lsm.getMinSelectionIndex();
	    maxViewRowSelected = lsm.getMaxSelectionIndex();
	    String str = cn.emptyStr;
	    boolean first = tableModel == null;
	    tableModel = (MyTableModel)table.getModel();
	    @SuppressWarnings("unchecked")
	    TableRowSorter<MyTableModel> sorter = (TableRowSorter<MyTableModel>)table.getRowSorter();
	    
	    // get the model row corresponding to the selected (view) row
	    minModelRowSelected = sorter.convertRowIndexToModel(minViewRowSelected);
	    // Value
	    Object value = doc.getModel().getparam(params.elementAt(minModelRowSelected).symidx);
      if (value instanceof Double) {
        str = value.toString();
      }
      else if (value instanceof String) {
        str = ((String)value);
      }
	    
	    tableModel.setResetButton(lsm.getSelectedIndices());
	    // focus the value text field only when a single row is selected
	    if (minViewRowSelected == maxViewRowSelected) newValue.requestFocus();
      String formattedString = "";
      try {
      	// get the string as a double value
      	Double d = Double.parseDouble(str);
      	formattedString = formatForEditing(d);
      }
      catch (java.lang.NumberFormatException nfe) {
      	formattedString = "";
      }
	    newValue.setText(formattedString);
	    
	    // Write the text field's value into the table each time a key is released; the listener
	    // is added at the first selection only
	    if (first) newValue.addKeyListener(new KeyAdapter() {
        public void keyReleased(KeyEvent event) {
          // Get the new value and set it in the table
          setValue(newValue.getText());
          table.repaint();
        }
	    });
	  }
	  
	  private void setValue(String value) {
      tableModel.setValueAt(value, minModelRowSelected, 1);
    }
	}
	
	/**
	 * Called when the selection of the integration method combo box changes;
	 * passes the chosen method on to the document.
	 */
	public void itemStateChanged(ItemEvent ie) {
	  try {
	    if (ie.getSource().equals(imethodsComboBox) && doc != null) {
	      int imethod = doc.getModel().getimethod();
	      int guiImethod = imethodsComboBox.getSelectedIndex();
	      if (imethod != guiImethod)
	        doc.set_imethod(guiImethod);
	    }
	  }
	  catch (Exception ex) {
	    app.debug.report(ex);
	  }
	}
	
	/**
	 * Any symbol change refreshes the whole table. symidx is not used.
	 */
	public void update(int symidx) {
	  notifyModelChanged();
	}
  
  public boolean canSave() { return true; }
  public void saveMe(BufferedWriter bw) throws java.io.IOException, Exception {
    bw.write(getIdInBracketsNl());
    super.saveMe(bw);
    if (setsPanel != null) { 
    	bw.write("<ParamSets>\n");
    	for (int i=0; i<setsPanel.paramSets.size(); ++i) {
    		ParamSet ps = setsPanel.paramSets.elementAt(i);
    		String name = ps.getName();
    		// The equation parameter set is never written. It is kept out of the saved sets.
    		if (!name.equals(ParameterSetsPanel.equationSetName))
    			ps.saveMe(bw);
    	}
    	bw.write("</ParamSets>\n");
    }
    bw.write(getNotIdInBracketsNl());
  }
  
  public void updateEquationParamSet() {
  	if (setsPanel != null)
  		setsPanel.updateEquationParamSet();
  }
  
  private void loadParamSets(LineNumberReader br) throws java.io.IOException, Exception {
    String line;
    while (true) {
      line = br.readLine();
      // Reaching end of file before "</ParamSets>" is a parse error carrying the current line
      // number.
      if (line == null) throw new ParseException(""+br.getLineNumber());
      else if (line.startsWith("<ParamSet>")) {   		
      	if (setsPanel != null) {
      		ParamSet ps = new ParamSet(doc);
      		ps.loadMe(br);
      		ParamSet existing = setsPanel.findParamSet(ps.getName());
      		// A loaded set whose name already exists replaces the existing set. A new set named
      		// "default" is dropped rather than added.
      		if (existing != null) {
  					setsPanel.replaceParamSet(ps,ps.getName());
      		}
      		else {
      			if (!ps.getName().equals("default"))
      				setsPanel.addParamSet(ps);
       		}
      	}    	
      }
      else if (line.startsWith("</ParamSets>")) {
        break;
      }
    }
  }

  public void loadMe(LineNumberReader br)
    throws java.io.IOException, IllegalAccessException, 
							 InstantiationException, ParseException, ClassNotFoundException, Exception {
    String line;
    // Lines are read until this panel's closing tag. Unknown lines are skipped, and end of file
    // before the closing tag throws.
    while (true) {
      line = br.readLine();
      if (line == null)
        throw new ParseException(""+br.getLineNumber());
      else if (line.startsWith("<DocPanel>"))
        super.loadMe(br);
      else if (line.startsWith("<ParamSets>"))
      	loadParamSets(br);
      else if (line.startsWith(getNotIdInBrackets()))
        break;
    }
  }
  
  public boolean canExport() { return true; }
  
  public void saveAs() {
    try {
      String dir = ElviMex.app.lastSaveDir;
      FileDialog dlg = new FileDialog(ElviMex.app, "Export Table as Text", FileDialog.SAVE);
      dlg.setFilenameFilter(new EqFilenameFilter());
      dlg.setDirectory(dir);
      dlg.setVisible(true);
      // A null file name means the dialog was cancelled, and nothing is written.
      if (dlg.getFile() == null)
      	return;
      String path = dlg.getDirectory()+"/"+dlg.getFile();
      File file = new File(path);
      if (file != null) exportTable(file);
    }
    catch (java.io.IOException io) {
      app.debug.report(io);
    }
  }

  /** writes the table as text to file */
  void exportTable(File file) throws java.io.IOException {
      	// ".txt" is appended when the chosen name lacks it, so the export always has that
      	// extension.
      	if (!file.getName().endsWith(".txt"))
      		file = new File(file.getAbsolutePath()+".txt");
        BufferedWriter bw = new BufferedWriter(new FileWriter(file));
        this.dataTable.saveMe(bw, true);
        bw.close();
  }

  public boolean canPrint() { return true; }

  public void undoFinished() {}

  public void redoFinished() {}

  public void print() {
    // The print dialog and job run on a new thread, so print() returns at once. Print errors are
    // reported from that thread.
    Thread printThread = new Thread() {
      public void run() {
        PrinterJob job = ElviMex.app.getPrinterJob();
        job.setPrintable(dataTable);
        if (job.printDialog()) {
          try {
            job.print();
          }
          catch (Exception ex) {
            app.debug.report(ex);
          }
        }
      }
    };
    printThread.start();
  }

  public void printPreview() {
    new PrintPreview(ElviMex.app,
                     ElviMex.app.getPrinterJob(),
                     ElviMex.app.getPageFormat(),
                     dataTable,
                     this.getName()+" - "+"Print Preview",
                     false);
  }

}
