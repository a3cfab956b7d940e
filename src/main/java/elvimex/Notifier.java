package elvimex;

import java.awt.event.ActionEvent;
import java.util.Vector;

/**
 * Tells the listeners of a key that something changed.
 */
public class Notifier {
  private Vector<MadonnaListener> listeners = new Vector<MadonnaListener>();
  private Vector<String> keys = new Vector<String>();

  public synchronized void addMadonnaListener(MadonnaListener l, String key) {
    listeners.addElement(l);
    keys.addElement(key);
  }

  /** key "*" drops the listener from every key */
  public synchronized void removeMadonnaListener(MadonnaListener l, String key) {
    for (int i = listeners.size() - 1; i >= 0; --i) {
      if (listeners.elementAt(i) == l && (key.equals("*") || key.equals(keys.elementAt(i)))) {
        listeners.removeElementAt(i);
        keys.removeElementAt(i);
      }
    }
  }

  /** calls each listener of key whose document is d (all of them when d is null) */
  public void notifyAllListeners(Document d, String key) {
    Vector<MadonnaListener> todo = new Vector<MadonnaListener>();
    synchronized (this) {
      for (int i = 0; i < listeners.size(); ++i) {
        MadonnaListener l = listeners.elementAt(i);
        if (key.equals(keys.elementAt(i)) && (d == null || l.getNotifyDocument() == d))
          todo.addElement(l);
      }
    }
    for (MadonnaListener l : todo)
      l.somethingChanged(new ActionEvent(d == null ? this : d, 0, key));
  }
}
