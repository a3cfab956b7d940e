/*
 * Shows the series of a plot view as a table. build_table fills xdata and yy: first imported
 * datasets when no independent parameter is set, then the x and y results of each run. rebuild
 * then installs a fresh GraphTableModel. The column accessors answer from that state: column 0 is
 * the x label, column c is series yy[c-1], and the row count is the length of the last non-empty
 * dataset added. A double-click opens the variable chooser or axis settings, and ctrl+C is
 * forwarded to the table's own copy handler.
 */
package graph;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;

import elvimex.DatasetManager;
import elvimex.ElviMex;
import elvimex.Run;
import elvimex.parm_info;

import lantenor.DSEntry;
import lantenor.DatID;
import lantenor.Result;
import lantenor.SymID;
import lantenor.VarID;
import lantenor.XVarID;
import lantenor.XYDataset;
import lantenor.YData;
import lantenor.YVarID;

import utils.PrintableTable;

public class GraphTablePanel extends JPanel {
	public PrintableTable jTable1;
	private GraphTableModel tableModel;
	
	public COutputView gp;
	
	
	JScrollPane tableScrollPane;
    
	/**
	 * xdata is the last non-empty dataset added; yy holds one entry per column after the first,
	 * with null data allowed.
	 */
	XYDataset xdata;
	Vector<YData> yy;
	String xlabel;
	
	// application instance
	private ElviMex app = ElviMex.app;
	
	public GraphTablePanel(COutputView gp)  {
		super();
		
		this.gp = gp;
		
		// Table itself
		jTable1 = new PrintableTable();
		jTable1.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		Dimension d = gp.getSize();
		jTable1.setPreferredScrollableViewportSize(new Dimension(d.width, d.height));
		jTable1.setMinimumSize(new Dimension(50,50));
		
		// table scroll pane
		tableScrollPane = new JScrollPane(jTable1);
		setLayout(new BorderLayout());
		add(tableScrollPane,BorderLayout.CENTER);
		
		// The same adapter is on both the table and the panel, so double-clicks reach it from
		// either area.
		jTable1.addMouseListener(myMouseAdapter);
		this.addMouseListener(myMouseAdapter);
		
		jTable1.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		jTable1.setRowSelectionAllowed(true);
	    
		tableModel = new GraphTableModel(this);
		
		jTable1.getInputMap().put(KeyStroke.getKeyStroke("ctrl pressed C"), "copy");
		jTable1.getActionMap().put("copy", new CopyAction("copy"));
	}
	
	public GraphTableModel getGraphTableModel() { return tableModel; }
	
	public void saveMe(BufferedWriter bw, boolean csv) throws IOException {
		jTable1.saveMe(bw,csv);
	}
	
	
	/**
	 * Table cell copying action
	 *
	 */
	private class CopyAction extends AbstractAction  {
		String cmd;
		CopyAction(String name) {
			cmd = name;
		}
		@Override
		public void actionPerformed(ActionEvent e) {
			// Forwards the keystroke to the table's action handler as a new event carrying the
			// "copy" command.
			jTable1.myAd.actionPerformed(new ActionEvent(e.getSource(),e.getID(),cmd));
		}
	}
	
	
	private MouseAdapter myMouseAdapter = new MouseAdapter() {
		  @Override
		  public void mouseClicked(MouseEvent e) {
		  
			  if (e.getClickCount()== 2) {
				  try {
					  Point pt = e.getPoint();
					  // A click inside the plot's data rectangle opens the variable chooser;
					  // anywhere else opens axis settings; failures are reported, not thrown.
					  Rectangle rect = gp.plot.get_rdata();
					  if (rect != null && rect.contains(pt)) {
						  gp.showChooseVariablesDialog();
					  } else {
						  gp.OnGraphAxisSettings();
					  }
				  } catch(Exception ex) {
					  app.debug.report(ex);
				  }
			  } 
		}
		
		  
	};
	
	
	void OnLButtonDblClk(MouseEvent e)  {
	}
	
	public boolean empty() { return xdata == null; }
	
	public void clear()  {
		xdata =null;
		yy = new Vector<YData>();
	}
	
	public int build_table(COutputView gp) {

		// Each build starts from an empty column list and no x data.
		clear();
		int i,k ;
		
		parm_info ivar = gp.frame.get_ivar();
		XYDataset data;
		
		if (ivar == null) {
			DatasetManager dsm = gp.frame.doc.get_dsm();
			
			for (i=0; i<gp.get_yvars().size(); i++) {
				YVarID yv = (YVarID) gp.get_yvars().elementAt(i);
				VarID vid = yv.getVarID();
				if (vid instanceof DatID)  {
					DatID dat = (DatID)vid;
					if (dat == null)
						continue;

					if (yv.get_show()) {
						try {
							DSEntry dsentry = dsm.getDataset(dat.get_id());
							if (dsentry instanceof XYDataset) {
								data = (XYDataset)dsentry;
								// Shows the FFT in place of the raw data only when there is more
								// than one point.
								if (gp.fftVisible && data.getN() > 1) {
									data = dsm.getFFT(dat.get_id(),null);
								}
								add_data(data, dat.get_name());
							} else {
								continue;
							}
						} catch(Exception ex) {
							ex.printStackTrace();
							continue;
						}
						
					}
				}
          }
		}


		Run r;
		SymID xs;
		XVarID xvar;
		
		Vector runs = gp.frame.get_runs();
		for (k = 0;  k < runs.size();  k++) {
			
			r = (Run) runs.elementAt(k);
			int m;
			int b;
			
	         xvar = gp.get_xvar();
     	     
     	     xs = xvar.get_SymID();
			 
			 // Adds the x variable as its own column per run, with the run suffix, unless the FFT
			 // is shown or it is the independent variable.
			 if (xs != null  &&  !gp.fftVisible) {
				 Result u = r.get_result(xs);
				 if (u != null) {
					 data = u.get_data(null,0);
					 String name = xs.get_name(0);
					 if (name != null  &&  !name.equals(gp.frame.getIndependentVariableName())) {
						 name = name + r.get_suffix();
						 add_data(data, name);
					 }
				 }
			 }
			 for (m=0; m<gp.get_yvars().size(); m++) {
				 YVarID yv = (YVarID) gp.get_yvars().elementAt(m);
				 SymID s = yv.get_SymID();
				 
				 if (s == null  ||  !yv.get_show()) {
					 continue;
				 }
				 // Skips a y variable equal to the x variable, which would duplicate that column.
				 if (xs != null  &&  xs.equals(s)) {
					 continue;
				 }
				 
				 Result u = r.get_result(s);
				 
				 int nel = 0;
				 // b = -1 marks a missing result, so the loop below runs once and adds a named
				 // column with null data; a result with nel 3 gives columns for b = 0, 1 and 2.
				 b = -1;
				 if (u != null) {
					 nel = u.get_nel();
					 b = 0;
				 }
				 // one column per array element; a single column when there is no result
				 do {
					 data = null;
					 if (u != null) {
						 if (gp.fftVisible) {
							 try {
								 data = u.get_fft(b);
							 } catch (Exception e) {
								 // continue jumps to the loop test, so a failed FFT skips only
								 // that element's column.
								 continue;
							 }
						 } else {
							 data = u.get_data(null,b);
						 }
					 }
					 
					 String name = s.get_name(b);
					 name = name + r.get_suffix();
					 add_data(data, name);

				 } while(++b < nel);
			 }   
		}
		
		// Column 0 is labelled Frequency in FFT mode, otherwise with the independent variable's
		// name.
		rebuild(gp.fftVisible ? "Frequency" : gp.frame.getIndependentVariableName(), gp.frame.doc.get_eqn_font());
		
		return 0;
	}
	
	public void add_data(XYDataset data, String label) {
		// Null or empty data still adds a column but never becomes the row source.
		if (data != null  &&  data.getN() > 0) {
			xdata = data;
		}
		
		yy.addElement(new YData(data,label));
	}
	
	public String getColumnName(int col) {
		if (col == 0) {
			return xlabel;
		}
		
		YData ydata = yy.elementAt(col-1);
		return ydata.label;
	}

	public int getRowCount() {
		if (xdata != null)
			return xdata.getN();
		return 0;
	}

	public int getColumnCount() {
		if (yy != null)
			return yy.size()+1;
		return 1;
	}

	public Double getValueAt(int row, int col) {
		if (row>= 0 ) {
			// Column c reads from yy[c-1]; the x values are not read here.
			YData ydata = yy.elementAt(col-1);
			return ydata.data.getY(row);
		}
		return null;
	}

	public void rebuild(String label, Font font) {
		// With no non-empty data, the previous model stays in place.
		if (xdata != null) {
			
		
			xlabel = label;
			tableModel = new GraphTableModel(this);
		
			jTable1.setModel(tableModel);
			tableModel.fireTableDataChanged();
			this.invalidate();
			jTable1.invalidate();
			jTable1.repaint();
			
		}
	}
	

	/**
	 * After this, jTable1 is null, so saveMe and rebuild must not be called again.
	 */
	public void closeIt() {
		if (tableModel != null)
			tableModel.closeIt();
		tableModel = null;
		if (jTable1 != null)
			jTable1.closeIt();
		jTable1 = null;
	}
}
