package elvimex;

import java.util.Vector;

import javax.swing.SwingWorker;

/**
 * Base of the fitting methods: the parameters to fit (OptParm), the tolerance, and the message
 * posted after a successful fit. run() does the fit; start() runs it in its own thread.
 */
public abstract class RunMethod implements Runnable {
  protected int nd;
  protected Vector rsparms;
  protected double tol;
  protected Document doc;
  protected ElviMex theApp;
  protected QMsg qmsg;
  /** the fit goes on while this is true; Stop clears it */
  public volatile boolean fit_running = false;
  public ProgressPanel progress_panel;
  /** shows the progress panel on the event thread once the fit has started */
  protected SwingWorker<Object, Object> runworker;

  public RunMethod(Document doc, Vector optParmList, double tol, QMsg qmsg) {
    this.doc = doc;
    this.rsparms = optParmList;
    this.nd = optParmList.size();
    this.tol = tol;
    this.qmsg = qmsg;
    theApp = ElviMex.app;
    progress_panel = new ProgressPanel(this);
    runworker = new SwingWorker<Object, Object>() {
      protected Object doInBackground() { return null; }

      protected void done() { progress_panel.open(); }
    };
  }

  /** runs the fit in a thread of its own, which is returned */
  public Thread start() {
    Thread t = new Thread(this, "fit");
    t.start();
    return t;
  }
}
