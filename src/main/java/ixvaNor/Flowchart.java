package ixvaNor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import elvimex.DocPanel;
import elvimex.Document;
import elvimex.ElviMex;
import elvimex.ParseException;

/**
 * The flowchart window of a document: the entries of its root model, drawn on a page, with
 * buttons that add a flow, a cloud and a submodel, join two selected entries with a pipe,
 * reverse a pipe and delete. A drag moves the selected entries or a pipe's handle.
 */
public class Flowchart extends DocPanel {
	private ModelInfo model = new ModelInfo();
	/** the selected entries, in the order they were selected */
	private Vector<PageEntry> selection = new Vector<PageEntry>();
	JButton flowBtn = new JButton("Flow");
	JButton cloudBtn = new JButton("Cloud");
	JButton submodelBtn = new JButton("Submodel");
	JButton pipeBtn = new JButton("Pipe");
	JButton reverseBtn = new JButton("Reverse");
	JButton deleteBtn = new JButton("Delete");
	private Page page = new Page();

	public Flowchart() {
		setName("Flowchart");
		set_title_suffix("Flowchart");
		storeName = false;
		setLayout(new BorderLayout());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JButton[] all = { flowBtn, cloudBtn, submodelBtn, pipeBtn, reverseBtn, deleteBtn };
		for (JButton b : all)
			buttons.add(b);
		flowBtn.addActionListener(e -> addEntry(new FlowInfo()));
		cloudBtn.addActionListener(e -> addEntry(new CloudInfo()));
		submodelBtn.addActionListener(e -> addEntry(new ModelInfo()));
		pipeBtn.addActionListener(this::joinSelected);
		reverseBtn.addActionListener(this::reverseSelected);
		deleteBtn.addActionListener(this::deleteSelected);
		add(buttons, BorderLayout.NORTH);
		add(new JScrollPane(page), BorderLayout.CENTER);
		updateButtons();
	}

	/** the root model, which holds the entries */
	public ModelInfo getModel() {
		return model;
	}

	/** the window is at least wide enough for the row of buttons, however it opens */
	@Override
	public void addNotify() {
		super.addNotify();
		int w = getComponent(0).getPreferredSize().width + 20;
		if (frame != null && frame.getWidth() < w)
			frame.setSize(w, frame.getHeight());
	}

	/** no preference changes the flowchart */
	public void somethingChanged(ActionEvent ae) {
	}

	@Override
	protected boolean isClosable() {
		return false;
	}

	@Override
	public void init() {
		page.revalidate();
		page.repaint();
	}

	private void changed() {
		updateButtons();
		if (doc != null)
			doc.setDirty(true);
		init();
	}

	private void updateButtons() {
		pipeBtn.setEnabled(selection.size() == 2 && !(selection.get(0) instanceof Connector)
				&& !(selection.get(1) instanceof Connector));
		boolean pipe = false;
		for (PageEntry e : selection)
			pipe |= e instanceof PipeInfo;
		reverseBtn.setEnabled(pipe);
		deleteBtn.setEnabled(!selection.isEmpty());
	}

	/** adds an entry at the next free place of a grid and selects it */
	void addEntry(PageEntry e) {
		int n = 0;
		for (PageEntry p : model.entries)
			if (!(p instanceof Connector))
				++n;
		Rectangle r = e.getBounds();
		e.setBounds(20 + (n % 5) * 110, 20 + (n / 5) * 80, r.width, r.height);
		model.add(e);
		select(e, false);
		changed();
	}

	/** selects the entry (none when null); extend adds it to the selection or takes it out */
	public void select(PageEntry e, boolean extend) {
		if (!extend) {
			for (PageEntry p : selection)
				p.setSelected(false);
			selection.clear();
		}
		if (e != null) {
			if (selection.remove(e))
				e.setSelected(false);
			else {
				selection.addElement(e);
				e.setSelected(true);
			}
		}
		updateButtons();
		page.repaint();
	}

	/** joins the first selected entry to the second with a pipe */
	void joinSelected(ActionEvent ae) {
		try {
			PipeInfo pipe = new PipeInfo(this, selection.get(0), selection.get(1));
			model.add(pipe);
			select(pipe, false);
			changed();
		}
		catch (Exception ex) {
			ElviMex.app.debug.report(ex);
		}
	}

	void reverseSelected(ActionEvent ae) {
		try {
			for (PageEntry e : selection)
				if (e instanceof PipeInfo)
					((PipeInfo)e).reverse();
			changed();
		}
		catch (Exception ex) {
			ElviMex.app.debug.report(ex);
		}
	}

	/** deletes the selected entries with the pipes joined to them and the clouds of the pipes */
	void deleteSelected(ActionEvent ae) {
		try {
			for (PageEntry e : new Vector<PageEntry>(selection))
				e.delete(model);
			select(null, false);
			changed();
		}
		catch (Exception ex) {
			ElviMex.app.debug.report(ex);
		}
	}

	/** the entry at wp, an entry before a pipe, the last drawn first; null when none */
	PageEntry findEntry(VmWorldPoint wp) throws Exception {
		PageEntry hit = null;
		int best = 0;
		for (PageEntry e : model.entries) {
			int layer = e.findLayer(wp);
			if (layer > 0 && layer >= best) {
				hit = e;
				best = layer;
			}
		}
		return hit;
	}

	/** the page the entries are drawn on */
	private class Page extends JPanel {
		private PageEntry dragged;
		private int handle = -1;
		private Point last;

		Page() {
			setBackground(Color.white);
			MouseAdapter ma = new MouseAdapter() {
				public void mousePressed(MouseEvent me) {
					try {
						VmWorldPoint wp = new VmWorldPoint(me.getX(), me.getY());
						last = me.getPoint();
						for (PageEntry e : selection)
							if ((handle = e.findHandle(wp)) >= 0) {
								dragged = e;
								return;
							}
						dragged = findEntry(wp);
						if (dragged == null || !dragged.selected() || me.isShiftDown())
							select(dragged, me.isShiftDown());
					}
					catch (Exception ex) {
						ElviMex.app.debug.report(ex);
					}
				}

				public void mouseDragged(MouseEvent me) {
					if (dragged == null)
						return;
					try {
						if (handle >= 0)
							dragged.movePoint(handle, new VmWorldPoint(me.getX(), me.getY()));
						else if (dragged.canMove()) {
							for (PageEntry e : selection)
								if (e.canMove()) {
									Rectangle r = e.getBounds();
									e.setBounds(r.x + me.getX() - last.x, r.y + me.getY() - last.y, r.width, r.height);
									model.entryMoved(e);
								}
						}
						last = me.getPoint();
						changed();
					}
					catch (Exception ex) {
						ElviMex.app.debug.report(ex);
					}
				}

				public void mouseReleased(MouseEvent me) {
					dragged = null;
					handle = -1;
				}
			};
			addMouseListener(ma);
			addMouseMotionListener(ma);
		}

		@Override
		public Dimension getPreferredSize() {
			Rectangle r = new Rectangle(0, 0, 400, 300);
			for (PageEntry e : model.entries)
				r.add(e.getBounds());
			return new Dimension(r.width + 20, r.height + 20);
		}

		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			try {
				for (PageEntry e : model.entries)
					e.render(g, false);
				for (PageEntry e : model.entries)
					e.render(g, true);
				for (PageEntry e : selection)
					e.renderHandles(g);
			}
			catch (Exception ex) {
				ElviMex.app.debug.report(ex);
			}
		}
	}

	/************************************************************
	* save and open
	************************************************************/

	@Override
	public void saveMe(BufferedWriter bw) throws Exception {
		bw.write(getIdInBracketsNl());
		super.saveMe(bw);
		model.saveMe(bw);
		bw.write(getNotIdInBracketsNl());
	}

	@Override
	public void loadMe(LineNumberReader br) throws Exception {
		while (true) {
			String line = br.readLine();
			if (line == null)
				throw new ParseException("" + br.getLineNumber());
			if (line.startsWith("<DocPanel>"))
				super.loadMe(br);
			else if (line.startsWith("<ModelInfo>")) {
				model = new ModelInfo();
				model.loadMe(br);
				select(null, false);
			}
			else if (line.startsWith(getNotIdInBrackets()))
				break;
		}
	}

	/** true for a legacy binary flowchart, which starts with the high byte of its version */
	public static boolean isLegacyFile(File f) throws Exception {
		try (InputStream in = new FileInputStream(f)) {
			return in.read() == 0;
		}
	}

	/** File > Open of a legacy binary flowchart: a new document that shows it */
	public static Flowchart openLegacy(File f) throws Exception {
		ModelInfo root = new ModelInfo();
		try (ModelInputStream mis = new ModelInputStream(new BufferedInputStream(new FileInputStream(f)))) {
			root.loadEntries(mis);
		}
		Flowchart fc = new Flowchart();
		fc.model = root;
		new Document().addPanel(fc);
		return fc;
	}
}
