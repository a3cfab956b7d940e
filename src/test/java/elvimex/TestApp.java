package elvimex;

import java.awt.Window;
import java.nio.file.Files;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Starts the program once, as main does, with a fresh user folder, and drives it on the event
 * thread.
 */
public class TestApp {
  public interface Job { void run() throws Exception; }

  public static synchronized ElviMex start() throws Exception {
    if (ElviMex.app == null) {
      System.setProperty("user.home", Files.createTempDirectory("elvimex").toString());
      // the update check at start reads a local stand-in page that offers this version
      if (System.getProperty("elvimex.releaseUrl") == null)
        System.setProperty("elvimex.releaseUrl", releasepage.ReleasePage.start(Version.appVersion, "2020-01-01").url());
      ElviMex.main(new String[0]);
    }
    return ElviMex.app;
  }

  /** runs the job on the event thread and waits for it */
  public static void edt(Job job) throws Exception {
    Exception[] err = { null };
    SwingUtilities.invokeAndWait(() -> {
      try {
        job.run();
      }
      catch (Exception ex) {
        err[0] = ex;
      }
    });
    if (err[0] != null) throw err[0];
  }

  /** a new document holding these equations */
  public static Document newDocument(String equations) throws Exception {
    start();
    Document[] d = { null };
    edt(() -> {
      d[0] = new Document();
      d[0].eqnPane.setText(equations);
    });
    return d[0];
  }

  /** the message of the open option pane dialog, which is closed; null when none opens */
  public static String takeMessage() throws Exception {
    for (int i = 0; i < 50; ++i) {
      String[] msg = { null };
      edt(() -> {
        for (Window w : Window.getWindows()) {
          if (w instanceof JDialog && w.isShowing() && msg[0] == null) {
            JOptionPane p = find(w);
            if (p != null) {
              msg[0] = String.valueOf(p.getMessage());
              w.dispose();
            }
          }
        }
      });
      if (msg[0] != null) return msg[0];
      Thread.sleep(100);
    }
    return null;
  }

  private static JOptionPane find(java.awt.Container c) {
    for (java.awt.Component k : c.getComponents()) {
      if (k instanceof JOptionPane) return (JOptionPane)k;
      if (k instanceof java.awt.Container) {
        JOptionPane p = find((java.awt.Container)k);
        if (p != null) return p;
      }
    }
    return null;
  }
}
