package elvimex;

/**
 * A message posted with ElviMex.post_qmsg and handled later on the event thread.
 */
public abstract class QMsg {
  public abstract void handle() throws Exception;
}
