package app.capture.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the barcode capture transport's task wrapper: a task run at a fixed delay stops
 * for good when it throws, so the wrapper logs what it throws and lets the next round run.
 */
public final class RunnableWrapper implements Runnable {
  private static final Logger LOG = Logger.getLogger(RunnableWrapper.class.getName());
  private final Runnable task;

  public RunnableWrapper(Runnable task) {
    this.task = task;
  }

  @Override public void run() {
    try {
      task.run();
    } catch (Throwable t) {
      LOG.log(Level.SEVERE, "Task failed", t);
    }
  }
}
