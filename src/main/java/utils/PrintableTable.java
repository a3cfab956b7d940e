package utils;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.BufferedWriter;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.table.TableModel;

/**
 * A table that can be printed, written as text and copied (Ctrl+C copies the selected cells).
 */
public class PrintableTable extends JTable implements Printable {
	/** handles the "copy" command */
	public ActionListener myAd = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			if ("copy".equals(e.getActionCommand()))
				Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(selectionText()), null);
		}
	};

	public PrintableTable() {
		registerCopy();
	}

	public PrintableTable(TableModel m) {
		super(m);
		registerCopy();
	}

	private void registerCopy() {
		KeyStroke ks = KeyStroke.getKeyStroke('C', Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx());
		registerKeyboardAction(myAd, "copy", ks, JComponent.WHEN_FOCUSED);
	}

	/** the selected cells, tab between columns and a newline after each row */
	public String selectionText() {
		StringBuilder sb = new StringBuilder();
		int[] cols = getSelectedColumns();
		for (int r : getSelectedRows()) {
			for (int i = 0; i < cols.length; i++)
				sb.append(i > 0 ? "\t" : "").append(getValueAt(r, cols[i]));
			sb.append("\n");
		}
		return sb.toString();
	}

	/** the header and every row, comma separated when csv is set, else tab separated */
	public void saveMe(BufferedWriter bw, boolean csv) throws IOException {
		String sep = csv ? "," : "\t";
		for (int c = 0; c < getColumnCount(); c++)
			bw.write((c > 0 ? sep : "") + getColumnName(c));
		bw.write("\n");
		for (int r = 0; r < getRowCount(); r++) {
			for (int c = 0; c < getColumnCount(); c++)
				bw.write((c > 0 ? sep : "") + getValueAt(r, c));
			bw.write("\n");
		}
	}

	public void closeIt() {
		unregisterKeyboardAction(KeyStroke.getKeyStroke('C', Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
	}

	/** the header and the rows that fit on the page, scaled to the page width */
	public int print(Graphics g, PageFormat pf, int page) {
		double scale = Math.min(1, pf.getImageableWidth() / getWidth());
		int headerHeight = getTableHeader().getHeight();
		int rowsPerPage = Math.max(1, (int) ((pf.getImageableHeight() / scale - headerHeight) / getRowHeight()));
		if (page * rowsPerPage >= Math.max(1, getRowCount())) return NO_SUCH_PAGE;
		Graphics2D g2 = (Graphics2D) g;
		g2.translate(pf.getImageableX(), pf.getImageableY());
		g2.scale(scale, scale);
		getTableHeader().paint(g2);
		g2.translate(0, headerHeight - page * rowsPerPage * getRowHeight());
		g2.setClip(0, page * rowsPerPage * getRowHeight(), getWidth(), rowsPerPage * getRowHeight());
		paint(g2);
		return PAGE_EXISTS;
	}
}
