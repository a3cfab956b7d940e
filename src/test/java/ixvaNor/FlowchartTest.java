/*
 * Drives the flowchart editor of a new document through its buttons and checks the model it
 * builds. It covers which pipes get an arrow head, what reverse and delete change, and that a
 * saved text file and binary files of versions 1 and 2 read back the same entries, while version 3
 * is refused. The helpers add entries in a fixed order, so tests index them as flow 0, cloud 1,
 * submodel 2, with each new pipe last.
 */
package ixvaNor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import elvimex.Document;
import elvimex.ElviMex;
import elvimex.TestApp;

class FlowchartTest {
	/** the flowchart of a new document, shown through Model > Flowchart */
	private Flowchart open() throws Exception {
		Document d = TestApp.newDocument("x = 1");
		// A one-slot array carries the panel out of the lambda, which may only capture effectively
		// final locals.
		Flowchart[] f = { null };
		TestApp.edt(() -> {
			d.showFlowchart();
			f[0] = (Flowchart)d.findPanel(Flowchart.class);
		});
		return f[0];
	}

	private static Pipette pipette(PageEntry pipe) throws Exception {
		// PipeInfo keeps its Pipette in a private field, so the field is opened with
		// setAccessible; passing a PageEntry that is not a PipeInfo makes get throw
		// IllegalArgumentException.
		Field f = PipeInfo.class.getDeclaredField("pp");
		f.setAccessible(true);
		return (Pipette)f.get(pipe);
	}

	/** joins a to b with the Pipe button */
	private static PipeInfo join(Flowchart fc, PageEntry a, PageEntry b) {
		fc.select(a, false);
		// True adds b to the selection kept from a, so the pipe runs from a to b.
		fc.select(b, true);
		fc.pipeBtn.doClick();
		Vector<PageEntry> v = fc.getModel().getEntries();
		// The new pipe is taken to be the last entry of the model.
		return (PipeInfo)v.lastElement();
	}

	/** adds a flow, a cloud and a submodel with the buttons */
	private static PageEntry[] three(Flowchart fc) {
		fc.flowBtn.doClick();
		fc.cloudBtn.doClick();
		fc.submodelBtn.doClick();
		Vector<PageEntry> v = fc.getModel().getEntries();
		// Entries sit in the order of the clicks: flow, cloud, submodel.
		return new PageEntry[] { v.get(0), v.get(1), v.get(2) };
	}

	@Test
	void arrowHeadOutOfAFlowNeverIntoASubmodel() throws Exception {
		Flowchart fc = open();
		TestApp.edt(() -> {
			PageEntry[] e = three(fc);
			// Only the pipe from a flow to a cloud gets an arrow head; flow to submodel and cloud
			// to flow do not.
			assertTrue(pipette(join(fc, e[0], e[1])).arrowHead);
			assertFalse(pipette(join(fc, e[0], e[2])).arrowHead);
			assertFalse(pipette(join(fc, e[1], e[0])).arrowHead);
		});
	}

	@Test
	void reverseSwapsTheEndsAndTheArrowHead() throws Exception {
		Flowchart fc = open();
		TestApp.edt(() -> {
			PageEntry[] e = three(fc);
			PipeInfo p = join(fc, e[0], e[1]);
			// Reverse acts on the pipe just joined, which then runs cloud to flow and so, as in
			// the previous test, loses its arrow head.
			fc.reverseBtn.doClick();
			assertSame(e[1], p.fromPe);
			assertSame(e[0], p.toPe);
			assertFalse(pipette(p).arrowHead);
		});
	}

	@Test
	void deletingAPipeDeletesItsClouds() throws Exception {
		Flowchart fc = open();
		TestApp.edt(() -> {
			PageEntry[] e = three(fc);
			fc.cloudBtn.doClick();
			PageEntry c2 = fc.getModel().getEntries().lastElement();
			join(fc, e[1], e[0]);
			PipeInfo out = join(fc, e[0], c2);
			// Six entries stand before this delete (the three, c2 and two pipes); four after means
			// the pipe into c2 and c2 itself both went.
			fc.deleteBtn.doClick();
			assertEquals(4, fc.getModel().getEntries().size());
			assertFalse(fc.getModel().getEntries().contains(c2));
			// a flow goes with its pipes, and their clouds
			fc.select(e[0], false);
			fc.deleteBtn.doClick();
			// Deleting the flow also takes the pipe from cloud e[1] and that cloud, so three go
			// and only the submodel is left.
			assertEquals(1, fc.getModel().getEntries().size());
			assertSame(e[2], fc.getModel().getEntries().get(0));
		});
	}

	@Test
	void saveAndOpenKeepTheFlowchart() throws Exception {
		Flowchart fc = open();
		File f = File.createTempFile("flow", ".txt");
		Document[] d2 = { null };
		TestApp.edt(() -> {
			PageEntry[] e = three(fc);
			e[0].label = "Inflow rate";
			e[1].setBounds(300, 200, 50, 30);
			PipeInfo p = join(fc, e[1], e[0]);
			// Handle 0 of the pipe moves to (150, 160), which the reopened pipe must keep.
			p.movePoint(0, new VmWorldPoint(150, 160));
			try (BufferedWriter bw = new BufferedWriter(new FileWriter(f))) {
				fc.getDoc().saveMe(bw);
			}
			d2[0] = Document.open(f);
		});
		Vector<PageEntry> v = ((Flowchart)d2[0].findPanel(Flowchart.class)).getModel().getEntries();
		assertEquals(4, v.size());
		assertEquals("Inflow rate", v.get(0).label);
		assertEquals(300, v.get(1).getBounds().x);
		PipeInfo p = (PipeInfo)v.get(3);
		assertSame(v.get(1), p.fromPe);
		assertSame(v.get(0), p.toPe);
		assertEquals(new java.awt.Point(150, 160), pipette(p).handles.get(0));
	}

	/** a binary flowchart of this version: a flow, a cloud and a pipe from the flow to the cloud */
	private static File binary(int version) throws Exception {
		File f = File.createTempFile("flow", ".bin");
		try (DataOutputStream o = new DataOutputStream(new FileOutputStream(f))) {
			// The file starts with the version and an entry count of 3.
			o.writeInt(version);
			o.writeInt(3);
			for (int k = 1; k <= 2; ++k) {
				o.writeInt(k);
				// For k = 1 the five ints are 1, 120, 20, 60, 30; for k = 2 they are 2, 220, 20,
				// 60, 30.
				int[] pe = { k, 20 + 100 * k, 20, 60, 30 };
				for (int i : pe)
					o.writeInt(i);
				// Only version 2 writes labels, read back as E1; a version-1 entry gets the label
				// Flow, as the test checks.
				if (version >= 2)
					o.writeUTF("E" + k);
			}
			o.writeInt(ModelInfo.PIPE);
			// The pipe joins entry 1 to entry 2, so its toPe is the second entry.
			o.writeInt(1);
			o.writeInt(2);
			if (version >= 2) {
				o.writeBoolean(true);
				// The count 2 covers the points (150, 80) and (160, 80); version 1 writes only
				// (160, 80), so the handle count equals the version.
				o.writeInt(2);
				o.writeInt(150);
				o.writeInt(80);
			}
			o.writeInt(160);
			o.writeInt(80);
			int[] pe = { 3, 0, 0, 0, 0 };
			for (int i : pe)
				o.writeInt(i);
			if (version >= 2)
				o.writeUTF("");
		}
		return f;
	}

	@Test
	void binaryFlowchartsOfVersionsOneAndTwoOpenOthersAreRefused() throws Exception {
		ElviMex app = TestApp.start();
		for (int version = 1; version <= 2; ++version) {
			File f = binary(version);
			Flowchart[] fc = { null };
			TestApp.edt(() -> {
				app.openFile(f);
				fc[0] = (Flowchart)app.getDocuments().lastElement().findPanel(Flowchart.class);
			});
			Vector<PageEntry> v = fc[0].getModel().getEntries();
			assertEquals(version == 1 ? "Flow" : "E1", v.get(0).label);
			PipeInfo p = (PipeInfo)v.get(2);
			assertSame(v.get(1), p.toPe);
			// Version 1 writes no arrow-head flag, yet this flow-to-cloud pipe still reads as
			// having one.
			assertTrue(pipette(p).arrowHead);
			assertEquals(version, pipette(p).handles.size());
		}
		int docs = app.getDocuments().size();
		File f = binary(3);
		TestApp.edt(() -> app.openFile(f));
		assertTrue(TestApp.takeMessage().contains("unsupported flowchart version 3"));
		// A refused file shows a message and adds no document.
		assertEquals(docs, app.getDocuments().size());
	}
}
