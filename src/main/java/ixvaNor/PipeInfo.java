/*
 * Models a connector between two page entries whose geometry, drawing and hit testing are all
 * handed to the Pipette held in pp. Constructors either load from a ModelInputStream, take the two
 * endpoint ids, or take the two entries themselves; given entries, the pipette's end points are
 * fitted to their bounds right away. Whenever the ends change, adjustControlPoints refits the
 * pipette, and reverse swaps fromPe and toPe before doing so. Text persistence is paired: saveMe
 * writes a <PipeInfo> block holding <PipeIds>, the pipette and the base PageEntry data, and loadMe
 * reads such a block back up to its closing tag.
 */
package ixvaNor;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.StringTokenizer;

import elvimex.ParseException;

public class PipeInfo extends Connector {
	
	private Pipette pp;
	
	public PipeInfo()
	{
	}
	
	public PipeInfo(ModelInfo model, ModelInputStream mis) throws Exception {
		super(model,mis);
		mis.checkLoadedVersion();
		pp = new Pipette(false);
		pp.load(mis);
		loadPE(mis, null);
	}
	
	public PipeInfo(ModelInfo model, int fromId, int toId, boolean sense) throws Exception {
		super(model, fromId, toId);
		pp = new Pipette(sense);
	}
		
	public PipeInfo(Flowchart doc, PageEntry fromPe, PageEntry toPe) throws Exception {
		super(doc,fromPe, toPe);
		// The pipette's sense is true only when the source entry is a FlowInfo.
		pp = new Pipette(fromPe instanceof FlowInfo);
		adjustControlPoints();
	}
	
	public PipeInfo(ModelInfo model, PageEntry fromPe, PageEntry toPe) throws Exception {
		super(model, fromPe, toPe);
		pp = new Pipette(fromPe instanceof FlowInfo);
		adjustControlPoints();
	}
	
	private PipeInfo(PipeInfo src) throws Exception {
		super(src);
		pp = new Pipette(src.pp);
	}
	
	@Override
	public PageEntry newCopy() throws Exception {
		return new PipeInfo(this);
	}
	
	@Override
	public boolean canMove() {
		return false;
	}

	@Override
	public void setBounds(int x, int y, int w, int h) {
	}

	@Override
	public void render(Graphics bg, boolean topLayer) throws Exception {
		// Pipes draw only in the bottom-layer pass; the top-layer call draws nothing.
		if (!topLayer)
			pp.draw(bg,selected());
	}
	
	@Override
	public void renderHandles(Graphics bg) throws Exception {
		pp.drawHandles(bg);
	}

	@Override
	public int findLayer(VmWorldPoint wp) throws Exception {
		// Layer 1 when the point lies on the pipette, 0 otherwise.
		return ((pp.containsPoint(wp.x, wp.y) ? 1 : 0));
	}
	
	@Override
	public int findHandle(VmWorldPoint wp) throws Exception {
		return pp.findHandle(wp);
	}
	
	@Override
	public void movePoint(int cp, VmWorldPoint wp) throws Exception {
		pp.moveHandle(cp, wp.x, wp.y);
    	// Called because the bounds taken from calcBounds may differ once the handle has moved.
    	sizeChanged();
	}

	public void reverse() throws Exception {
		PageEntry t = fromPe;
		fromPe = toPe;
		toPe = t;
		pp.invert();
		adjustControlPoints();
		sizeChanged();
	}
	
	@Override
	protected Rectangle calcBounds() {
		return pp.getBounds();
	}

	@Override
	protected void adjustControlPoints() throws Exception {
		// Ends may still be unresolved, as after construction from ids or a stream, so nothing is
		// fitted until both entries exist.
		if (fromPe==null || toPe==null)
			return;
		pp.setEndPoints(fromPe.getBounds(), toPe.getBounds());
		// An arrow head is shown only for a pipe from a FlowInfo to an entry that is not a
		// ModelInfo.
		pp.setArrowHead(  (fromPe instanceof FlowInfo)
				        && !(toPe instanceof ModelInfo)  );
	}

	@Override
	public boolean canDelete() {
		return false;
	}

	@Override
	public boolean delete(ModelInfo parentModel) throws Exception {
		super.delete(parentModel);
		// Cloud ends are deleted together with the pipe; any other end entry is left in place.
		if (fromPe instanceof CloudInfo) {
			fromPe.delete(parentModel);
		}
		if (toPe instanceof CloudInfo) {
			toPe.delete(parentModel);
		}
		return false;
	}

	@Override
	public void loadMe(LineNumberReader br) throws IOException, ParseException, Exception {
		boolean done = false;
			while( !done )
			{
				String line = br.readLine();
				if (line==null)
					throw new ParseException(""+br.getLineNumber());
				StringTokenizer st = new StringTokenizer(line);
				if (!st.hasMoreTokens()) continue;
				String tok1 = st.nextToken();
				if (tok1.equals("<PageEntry>")) {
					super.loadMe(br);
				} else if (tok1.equals("<PipeIds>")) {
					// Only the ids are read; fromPe and toPe are not set by loading.
					fromId = Integer.parseInt(st.nextToken());
					toId   = Integer.parseInt(st.nextToken());
				} else if (tok1.equals( "<Pipette>" )) {
					pp = new Pipette(false);
					pp.loadMe(br);
				} else if (line.startsWith("</PipeInfo>")) {
					done = true;
				}
			}
	}

	@Override
	public void saveMe(BufferedWriter bw) throws IOException, Exception {
		bw.write("<PipeInfo>\n");
		// Writes the ids of the end entries, so both fromPe and toPe must be set when saving.
		bw.write("<PipeIds> "+fromPe.uniqueId+" "+toPe.uniqueId+" </PipeIds>\n");
		pp.saveMe(bw);
		super.saveMe(bw);
		bw.write("</PipeInfo>\n");
	}

}
