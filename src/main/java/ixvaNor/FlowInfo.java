/*
 * A page entry drawn as a labelled white box with a black border. It is saved between FlowInfo
 * tags around the fields that PageEntry writes. A new flow is 70x30 with the label "Flow"; a
 * binary flowchart is read through loadPE, with "Flow" passed.
 */
package ixvaNor;

import java.awt.Color;
import java.awt.Graphics;
import java.io.BufferedWriter;
import java.io.LineNumberReader;

/**
 * A flow on the flowchart, drawn as a labelled rectangle; a pipe out of it has an arrow head.
 */
public class FlowInfo extends PageEntry {

	public FlowInfo() {
		label = "Flow";
		bounds.setSize(70, 30);
	}

	public FlowInfo(ModelInfo model, ModelInputStream mis) throws Exception {
		loadPE(mis, "Flow");
	}

	private FlowInfo(FlowInfo src) {
		super(src);
	}

	@Override
	public PageEntry newCopy() throws Exception {
		return new FlowInfo(this);
	}

	@Override
	public void render(Graphics g, boolean topLayer) throws Exception {
		// Like a cloud, a flow is drawn only in the second, top-layer pass of Flowchart's paint.
		if (!topLayer)
			return;
		// The white fill covers whatever lies under the box before the border and the label are
		// drawn.
		g.setColor(Color.white);
		g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
		g.setColor(Color.black);
		g.drawRect(bounds.x, bounds.y, bounds.width, bounds.height);
		drawLabel(g);
	}

	@Override
	public void loadMe(LineNumberReader br) throws Exception {
		loadSection(br, "FlowInfo");
	}

	@Override
	public void saveMe(BufferedWriter bw) throws Exception {
		bw.write("<FlowInfo>\n");
		super.saveMe(bw);
		bw.write("</FlowInfo>\n");
	}
}
