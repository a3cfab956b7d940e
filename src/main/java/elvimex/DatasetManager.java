package elvimex;

import java.util.Vector;

import lantenor.DSEntry;
import lantenor.XYDataset;

/**
 * The datasets of a document, by name ("#" and the name the user gave).
 */
public class DatasetManager {
  private Vector<DSEntry> datasets = new Vector<DSEntry>();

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
    if (old != null) datasets.removeElement(old);
    datasets.addElement(ds);
  }

  public void remove(String name) { datasets.removeElement(find(name)); }

  public void rename(String oldName, String newName) { find(oldName).setName(newName); }

  public Vector<String> getDatasetNames() {
    Vector<String> v = new Vector<String>();
    for (DSEntry d : datasets)
      v.addElement(d.getName());
    return v;
  }

  /** the list entries, in the order of getDatasetNames() */
  public Vector<String> getDescriptionNames() {
    return getDatasetNames();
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
}
