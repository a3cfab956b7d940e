package elvimex;

import java.io.BufferedWriter;
import java.io.LineNumberReader;
import java.util.Vector;

import lantenor.DS1;
import lantenor.DSEntry;
import lantenor.XYDataset;
import lantenor.XYZDataset;

/**
 * The datasets of a document, by name ("#" and the name the user gave).
 */
public class DatasetManager {
  private Vector<DSEntry> datasets = new Vector<DSEntry>();
  /** the document that holds the datasets, told of each change */
  private Document doc;

  public DatasetManager(Document doc) { this.doc = doc; }

  void notify(String key) {
    doc.setDirty(true);
    ElviMex.app.notifier.notifyAllListeners(doc, key);
  }

  public Vector<DSEntry> getDatasets() { return datasets; }

  public DSEntry find(String name) {
    for (DSEntry d : datasets)
      if (d.getName().equals(name)) return d;
    return null;
  }

  public boolean exists(String name) { return find(name) != null; }

  public DSEntry getDataset(String id) { return find(id); }

  public void addDataset(DSEntry ds) {
    DSEntry old = find(ds.getName());
    if (old != null) datasets.setElementAt(ds, datasets.indexOf(old));
    else datasets.addElement(ds);
    notify("dataset.modified");
  }

  public void remove(String name) {
    datasets.removeElement(find(name));
    notify("dataset.removed");
  }

  public void rename(String oldName, String newName) {
    find(oldName).setName(newName);
    notify("dataset.renamed");
  }

  public Vector<String> getDatasetNames() {
    Vector<String> v = new Vector<String>();
    for (DSEntry d : datasets)
      v.addElement(d.getName());
    return v;
  }

  /** the list entries, in the order of getDatasetNames(): "#a (1-D)", "#b (2-D)" */
  public Vector<String> getDescriptionNames() {
    Vector<String> v = new Vector<String>();
    for (DSEntry d : datasets)
      v.addElement(d.getName() + (d instanceof XYZDataset ? " (2-D)" : " (1-D)"));
    return v;
  }

  /** the name of the dataset listed as desc, null when none is */
  public String getNameByDescription(String desc) {
    Vector<String> d = getDescriptionNames();
    int i = d.indexOf(desc);
    return i < 0 ? null : getDatasetNames().elementAt(i);
  }

  /** the amplitude spectrum of a 1-D dataset */
  public XYDataset getFFT(String id, Object x) {
    DSEntry d = find(id);
    return d instanceof XYDataset ? new lantenor.DSFFT((XYDataset)d) : null;
  }

  /**
   * The datasets in the document: "<DS1> name points lines" and a line "x y" per point, or
   * "<XYZDataset> name points lines" and a line per grid row, each closed by its tag.
   */
  public void saveMe(BufferedWriter bw) throws Exception {
    bw.write("<Datasets>\n");
    for (DSEntry d : datasets) {
      String tag = d instanceof XYZDataset ? "XYZDataset" : "DS1";
      bw.write("<" + tag + "> " + d.getName() + " " + d.getPlotPoints() + " " + d.getPlotLines() + "\n");
      if (d instanceof XYZDataset) {
        XYZDataset z = (XYZDataset)d;
        for (int r = 0; r < z.getM(); r++) {
          StringBuilder sb = new StringBuilder();
          for (int c = 0; c < z.getN(); c++)
            sb.append(c > 0 ? " " : "").append(z.getZ(r, c));
          bw.write(sb + "\n");
        }
      }
      else {
        XYDataset x = (XYDataset)d;
        for (int i = 0; i < x.getN(); i++)
          bw.write(x.getX(i) + " " + x.getY(i) + "\n");
      }
      bw.write("</" + tag + ">\n");
    }
    bw.write("</Datasets>\n");
  }

  /** reads the lines after "<Datasets>" up to "</Datasets>" */
  public void loadMe(LineNumberReader br) throws Exception {
    String line;
    while (!(line = br.readLine()).startsWith("</Datasets>")) {
      String[] h = line.split(" ");
      Vector<double[]> rows = new Vector<double[]>();
      while (!(line = br.readLine()).startsWith("</")) {
        String[] v = line.trim().split(" ");
        double[] row = new double[v.length];
        for (int i = 0; i < v.length; i++)
          row[i] = Double.parseDouble(v[i]);
        rows.addElement(row);
      }
      DSEntry d;
      if (h[0].equals("<XYZDataset>"))
        d = new XYZDataset(h[1], rows.toArray(new double[0][]));
      else {
        double[][] xy = new double[2][rows.size()];
        for (int i = 0; i < rows.size(); i++) {
          xy[0][i] = rows.elementAt(i)[0];
          xy[1][i] = rows.elementAt(i)[1];
        }
        d = new DS1(h[1], xy);
      }
      d.setPlotPoints(Boolean.parseBoolean(h[2]));
      d.setPlotLines(Boolean.parseBoolean(h[3]));
      datasets.addElement(d);
    }
  }
}
