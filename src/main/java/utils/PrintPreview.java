/*
 * Shows a Printable's pages one at a time in a dialog, each drawn on a white page-sized area.
 * showPage moves to a page only after pageExists has asked the Printable for it on a throwaway 1x1
 * image. It then enables the arrow buttons by probing the neighbouring pages the same way. The
 * panel repaints by calling the Printable with the current page. Print hands the same Printable
 * and format to the printer job on a separate thread.
 */
package utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * A preview window that draws the pages of a Printable as they would print, one at a time,
 * with buttons to turn the pages, print and close.
 */
public class PrintPreview extends JDialog {
	private PrinterJob job;
	private PageFormat pf;
	private Printable target;
	/** the page shown, from 0 */
	int page = 0;
	JButton prevButton = new JButton("<");
	JButton nextButton = new JButton(">");
	JLabel pageLabel = new JLabel();
	private PagePanel pagePanel;

	public PrintPreview(Frame owner, PrinterJob job, PageFormat pf, Printable target, String title, boolean modal) {
		super(owner, title, modal);
		this.job = job;
		this.pf = pf;
		this.target = target;
		pagePanel = new PagePanel();
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JButton printButton = new JButton("Print...");
		JButton closeButton = new JButton("Close");
		buttons.add(prevButton);
		buttons.add(pageLabel);
		buttons.add(nextButton);
		buttons.add(printButton);
		buttons.add(closeButton);
		prevButton.addActionListener(e -> showPage(page - 1));
		nextButton.addActionListener(e -> showPage(page + 1));
		printButton.addActionListener(e -> print());
		closeButton.addActionListener(e -> dispose());
		getContentPane().add(buttons, BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(pagePanel), BorderLayout.CENTER);
		// Sets the label and the button states before the dialog appears; with no page 0, page
		// stays 0 and the label stays empty.
		showPage(0);
		// Width leaves room for the 10-pixel margins and a scroll bar; a page 792 high gives a
		// height of min(800, 892) = 800.
		setSize((int) pf.getWidth() + 60, Math.min(800, (int) pf.getHeight() + 100));
		setLocationRelativeTo(owner);
		setVisible(true);
	}

	/** true when the Printable has page i */
	private boolean pageExists(int i) {
		if (i < 0) return false;
		// A scratch image lets the Printable answer PAGE_EXISTS or NO_SUCH_PAGE without drawing on
		// screen; any exception counts as no page.
		Graphics g = new java.awt.image.BufferedImage(1, 1, java.awt.image.BufferedImage.TYPE_INT_RGB).getGraphics();
		try {
			return target.print(g, pf, i) == Printable.PAGE_EXISTS;
		}
		catch (Exception e) {
			return false;
		}
		finally {
			g.dispose();
		}
	}

	void showPage(int i) {
		if (!pageExists(i)) return;
		page = i;
		pageLabel.setText("Page " + (page + 1));
		prevButton.setEnabled(pageExists(page - 1));
		nextButton.setEnabled(pageExists(page + 1));
		pagePanel.repaint();
	}

	private void print() {
		job.setPrintable(target, pf);
		// printDialog and print block until done, so they run off the event thread and the preview
		// stays responsive.
		new Thread(() -> {
			if (job.printDialog()) {
				try {
					job.print();
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}).start();
	}

	/** draws the page shown on white paper */
	private class PagePanel extends JPanel {
		PagePanel() {
			setBackground(Color.gray);
			setPreferredSize(new Dimension((int) pf.getWidth() + 20, (int) pf.getHeight() + 20));
		}

		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			Graphics2D g2 = (Graphics2D) g.create();
			// This 10-pixel offset matches the 20 added to the preferred size, leaving a gray
			// border round the white page.
			g2.translate(10, 10);
			g2.setColor(Color.white);
			g2.fillRect(0, 0, (int) pf.getWidth(), (int) pf.getHeight());
			g2.setColor(Color.black);
			try {
				target.print(g2, pf, page);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			g2.dispose();
		}
	}
}
