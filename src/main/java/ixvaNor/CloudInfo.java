/*
 * A page entry drawn as a cloud. It is saved as text between CloudInfo tags, with PageEntry
 * writing and reading the shared fields. A new cloud has an empty label and a size of 50x30.
 */
package ixvaNor;

import java.awt.Color;
import java.awt.Graphics;
import java.io.BufferedWriter;
import java.io.LineNumberReader;

/**
 * A cloud, the source or sink at the end of a pipe; it is deleted with its pipe.
 */
public class CloudInfo extends PageEntry {

	public CloudInfo() {
		label = "";
		bounds.setSize(50, 30);
	}

	public CloudInfo(ModelInfo model, ModelInputStream mis) throws Exception {
		loadPE(mis, "");
	}

	private CloudInfo(CloudInfo src) {
		super(src);
	}

	@Override
	public PageEntry newCopy() throws Exception {
		return new CloudInfo(this);
	}

	/** three overlapping ellipses */
	@Override
	public void render(Graphics g, boolean topLayer) throws Exception {
		// Flowchart paints every entry twice, first with false and then with true; a cloud draws
		// only in the second pass.
		if (!topLayer)
			return;
		int x = bounds.x, y = bounds.y, w = bounds.width, h = bounds.height;
		// Pass 0 fills all three ellipses white and pass 1 outlines them in grey. At 50x30 the
		// ellipses are 25x22 at x offsets 0, 12 and 25, with the middle one at y offset 0 and the
		// others at 7.
		for (int pass = 0; pass < 2; ++pass) {
			g.setColor(pass == 0 ? Color.white : Color.gray);
			for (int i = 0; i < 3; ++i) {
				int ex = x + i * w / 4, ey = y + (i == 1 ? 0 : h / 4);
				if (pass == 0)
					g.fillOval(ex, ey, w / 2, h * 3 / 4);
				else
					g.drawOval(ex, ey, w / 2, h * 3 / 4);
			}
		}
		drawLabel(g);
	}

	@Override
	public void loadMe(LineNumberReader br) throws Exception {
		loadSection(br, "CloudInfo");
	}

	@Override
	public void saveMe(BufferedWriter bw) throws Exception {
		bw.write("<CloudInfo>\n");
		super.saveMe(bw);
		bw.write("</CloudInfo>\n");
	}
}
