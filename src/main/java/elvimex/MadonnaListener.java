package elvimex;

import java.awt.event.ActionEvent;

/**
 * Listener registered with the Notifier under a key; the key comes back as the action command.
 */
public interface MadonnaListener {
  void somethingChanged(ActionEvent ae);

  /** the document the listener belongs to */
  Document getNotifyDocument();
}
