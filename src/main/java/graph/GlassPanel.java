/*
 * An invisible overlay that lets the mouse move, resize and close the MovablePanel it covers. A
 * press records the pointer and the parent's bounds. Each drag then either resizes from a corner
 * or moves the parent inside its container. The corner is held in sizing until release, which
 * clears all drag state. When the mouse is over a deletable panel, an X is painted in the top-left
 * hw square, and a press there closes the panel. Each drag event repaints the parent and marks its
 * document dirty.
 */
package graph;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JComponent;

class GlassPanel extends JComponent {
	private MovablePanel parent;
	
	private boolean mouseIsOver;
	private Point startp;
	private Rectangle startb;
	
	/**
	 * Side in pixels of every corner hot square; paint, the hit tests and the resize handles all
	 * use it.
	 */
	public int hw = 10;
	
	private enum Corner {
	    NONE, NE, SW, SE;
	}
	
	/**
	 * Stays NONE until a drag starts inside a corner square, then keeps that corner until
	 * mouseReleased, so the resize continues even after the pointer leaves the square.
	 */
	private Corner sizing = Corner.NONE;
	
	private MyMouseAdapter mouseAdapter; 
	private MyMouseMotionAdapter mouseMotionAdapter;
	
	public GlassPanel(MovablePanel parent) {
		super();
		this.parent = parent;
		mouseAdapter = new MyMouseAdapter();
		mouseMotionAdapter = new MyMouseMotionAdapter();
		addMouseListener(mouseAdapter);
		addMouseMotionListener(mouseMotionAdapter);
	}
	
	@Override
	public void paint(Graphics g) {
		if (mouseIsOver) {
			Graphics2D g2 = (Graphics2D)g;
			g2.setStroke(new BasicStroke(3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER));
			g2.setColor(Color.gray);
			
			// The X is drawn only when deletion is allowed; the same square is the close hit area
			// in mousePressed.
			if (parent.canDelete) {
				g2.setColor(Color.black);
				// top left corner
				g2.drawLine(1,1,hw,hw);
				g2.drawLine(1,hw,hw,1);
			}
		}
	}
	
	class MyMouseAdapter implements MouseListener {

		
		@Override
		public void mousePressed(MouseEvent me) {
			Point pt = me.getPoint();
			Rectangle nwh = new Rectangle(0, 0, hw, hw);
			
			// A press in the close square closes the panel without recording a start point; any
			// other press stores startp in this component's coordinates plus the parent's bounds.
			if (parent.canDelete && nwh.contains(pt)) {
				parent.closePanel();
			} else {
				startp = new Point(me.getPoint());
				startb = parent.getBounds();
			}
		}

		@Override
		public void mouseReleased(MouseEvent me) {
			// With startp null, later drags cannot move the panel until a new press.
			startp = null;
			startb = null;
			sizing = Corner.NONE;
		}

		@Override
		public void mouseEntered(MouseEvent me) {
			setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
			mouseIsOver = true;
			repaint();
		}

		@Override
		public void mouseExited(MouseEvent me) {
			mouseIsOver = false;
			repaint();
		}

		@Override
		public void mouseClicked(MouseEvent me) {
			  if (me.getClickCount() == 2) {
				  showOptions();
			  } 
			  // getMousePosition is relative to the parent and is null when the pointer is not
			  // over it, which then blocks moving in mouseDragged.
			  startp = parent.getMousePosition();
			  startb = parent.getBounds();
		}
		
		
		  /*
	     * Shows the options dialog centred on the screen.
	     */
	    public boolean showOptions() {
	    	MovableOptionsDialog dlog = new MovableOptionsDialog(parent);
	    	Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
			// Centres the dialog, e.g. screen width 1920 and dialog width 400 give x = 960 - 200 =
			// 760.
			dlog.setLocation((dim.width/2 - dlog.getSize().width/2),
					(dim.height/2 - dlog.getSize().height/2));
	    	dlog.setVisible(true);
	    	return true;
	    }
		  
		
	}

	class MyMouseMotionAdapter implements MouseMotionListener {

		@Override
		public void mouseMoved(MouseEvent me) {
			Point pt = me.getPoint();
			Rectangle r = parent.getBounds();
			Rectangle nwh = new Rectangle(0,0, hw, hw);  // top left corner
			Rectangle seh = new Rectangle(r.width - hw, r.height - hw, hw, hw); // bottom right corner
			Rectangle swh = new Rectangle(0, r.height - hw, hw, hw); // bottom left corner
			Rectangle neh = new Rectangle(r.width - hw, 0, hw, hw); // top right corner
			
			// top left corner
			if (sizing.equals(Corner.NONE) && parent.canDelete && nwh.contains(pt)) {
				setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				return;
			}
			
			if (!parent.canResize) {
				setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
				return;
			}
			
			// bottom right corner 
			if (sizing.equals(Corner.SE) || (sizing.equals(Corner.NONE) && seh.contains(pt))) {
				setCursor(Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR));
				return;
			}
			
			// bottom left corner
			if (sizing.equals(Corner.SW) || (sizing.equals(Corner.NONE) && swh.contains(pt))) {
				setCursor(Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR));
				return;
			}
			
			// top right corner
			if (sizing.equals(Corner.NE) || (sizing.equals(Corner.NONE) && neh.contains(pt))) {
				setCursor(Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR));
				return;
			}
			
			setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
		}

		@Override
		public void mouseDragged(MouseEvent me) {
			// bump is the margin kept from container edges, top the smallest allowed y, and minw
			// the minimum width and height.
			int bump = 10;
			int top = 30;
			int minw = 50;
			Point pt = me.getPoint();
			Rectangle r = parent.getBounds();
			Dimension containerSize = parent.parent.getSize();
			
			if (parent.canResize) {
			
				Rectangle seh = new Rectangle(r.width - hw, r.height-hw, hw, hw); // right/bottom ...
				Rectangle swh = new Rectangle(0, r.height-hw, hw, hw);
				Rectangle neh = new Rectangle(r.width - hw, 0, hw, hw);
				
				if (sizing.equals(Corner.NONE) && seh.contains(pt) || sizing.equals(Corner.SE)) {
					
					sizing = Corner.SE;
					
					// pt is relative to the panel's top-left, so the width follows pt.x directly,
					// e.g. container 800 wide, r.x 100, pt.x 900 gives w = min(900, 800-100-20) =
					// 680.
					int x = Math.min(Math.max(r.x, bump), containerSize.width-bump - minw);
					int y = Math.min(Math.max(r.y, top), containerSize.height-bump - minw);
					
					int w = Math.min(Math.max(pt.x,minw), containerSize.width - r.x-2*bump);
					int h = Math.min(Math.max(pt.y, minw), containerSize.height-r.y-2*bump);
					parent.setBounds(x, y, w, h);
					
				
				} else if (sizing.equals(Corner.NONE) && swh.contains(pt) || sizing.equals(Corner.SW)) {
					
					sizing = Corner.SW;
					
					// The left edge moves to r.x+pt.x, clamped to [bump, width-bump-minw], e.g.
					// r.x 100, r.width 200, pt.x -30 gives x 70 and w0 230.
					int x = Math.min(Math.max(r.x+pt.x, bump), containerSize.width-bump - minw);
					int y = Math.min(Math.max(r.y, bump), containerSize.height-bump - minw);
					
					int w0 = x == r.x ? r.width : r.width-pt.x;
					int w = Math.min(Math.max(w0,minw), containerSize.width - x-bump);
					int h = Math.min(Math.max(pt.y, minw), containerSize.height-r.y-2*bump);
					
					// At minimum width, a left edge moving right is undone so the right edge stays
					// put.
					if (r.width <= minw && x > r.x) {
						w = minw;
						x = r.x;
					}
					
					// When the left edge hits the margin, the width is recomputed as r.width + r.x
					// - bump so the right edge does not jump.
					if (r.x > bump && x == bump) {
						w = r.width+r.x-x;
					}
					
					parent.setBounds(x, y, w, h);
				} else if (sizing.equals(Corner.NONE) && neh.contains(pt) || sizing.equals(Corner.NE)) {
					
					// right/top
					sizing = Corner.NE;
					
					// The left edge stays fixed; the top edge follows pt.y and is kept at or below
					// top, mirroring the SW case with heights.
					int x = r.x;
					int y = Math.min(Math.max(r.y+pt.y, top), containerSize.height-bump - minw);
					
					int w = Math.min(Math.max(pt.x,minw), containerSize.width - x-bump);
					
					int h0 = y == r.y ? r.height : r.height-pt.y;
					int h = Math.min(Math.max(h0, minw), containerSize.height-y-bump);
					
					if (r.height <= minw && y > r.y) {
						h = minw;
						y = r.y;
					}
					
					if (r.y > top && y == top) {
						h = r.height+r.y-y;
					}
					
					parent.setBounds(x, y, w, h);
					
				}
			}
			
			// no move without a press that recorded its start point
			if (sizing.equals(Corner.NONE) && startp != null) {
				// move
				int dx = pt.x - startp.x;
				int dy = pt.y - startp.y;
				// The new origin is the old one shifted by the pointer's offset from startp, then
				// clamped so x lies in [0, container width - panel width] and y in [top, container
				// height - panel height], e.g. 600 high with a 200 panel caps y at 400.
				int newx = r.x + dx;
				int newy = r.y + dy;
				Dimension dim = parent.getSize();
				newx = Math.max(0, newx);
				newx = Math.min(containerSize.width - dim.width, newx);
				newy = Math.max(top, newy);
				int maxy = containerSize.height-dim.height;
				newy = Math.min(maxy, newy);
				parent.setLocation(newx, newy);
			}
			
			// Repainting and marking dirty happen on every drag event, even one that changed
			// nothing.
			if (parent != null)
				parent.repaint();
			if (parent.doc != null) {
				parent.doc.setDirty(true);
			}
		}

		
	}

	
}
