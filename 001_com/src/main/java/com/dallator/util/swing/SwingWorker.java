package com.dallator.util.swing;

import javax.swing.SwingUtilities;

/**
 * Runs construct on a background thread and then finished on the event-dispatching thread; the
 * thread is created in the constructor but only runs after start.
 */
public abstract class SwingWorker {

  private Object value;

  /**
   * Class to maintain reference to current worker thread
   * under separate synchronization control.
   */
  private static class ThreadVar {
    
    /** The current thread. */
    private Thread thread;
    
    /**
     * Creates a thread variable for the given thread.
     * @param thread the current thread
     */
    ThreadVar(final Thread thread) { this.thread = thread; }
    
    /**
     * Returns the current thread.
     * @return the current thread
     */
    synchronized Thread getThread() { return thread; }
    
    /** Resets the thread to <CODE>null</CODE>. */
    synchronized void clear() { thread = null; }
  }

  /**
   * When the held thread is null, the work is done or was interrupted; get and interrupt rely on
   * this to stop waiting.
   */
  private ThreadVar threadVar;

  /**
   * Returns the current value. Used by SwingWorker subclasses.
   * @return  value the current value
   */
  protected synchronized Object getValue() { return value; }

  /**
   * Sets the value. Called by the SwingWorker.
   * @param x the new value
   */
  private synchronized void setValue(final Object x) { value = x; }

  /**
   * Computes the value to be returned by the {@link #get} method.
   * <br>
   * Should be overridden by subclasses.
   * @return the value to be returned by the {@link #get} method
   */
  public abstract Object construct();

  /**
   * Called on the event-dispatching thread after the {@link #construct}
   * method has returned.
   * <br>
   * Should be overridden by subclasses.
   */
  public void finished() {
  }

  /**
   * Interrupts the thread executing the current task.
   */
  public void interrupt() {
    Thread thread = threadVar.getThread();
    if (thread != null) {
      thread.interrupt();
    }
    // The thread reference is cleared even if the task keeps running, so a later get returns the
    // current value at once instead of joining.
    threadVar.clear();
  }

  /**
   * Returns the value created by the {@link #construct} method.
   * Returns <CODE>null</CODE> if either the construction threw an
   * exception or the waiting thread was interrupted.
   */
  public Object get() {
    // The loop repeats the join until the holder is cleared, because the thread reference is read
    // again on each pass.
    while (true) {
      Thread thread = threadVar.getThread();
      if (thread == null) return getValue();
      try {
        thread.join();
      } catch (InterruptedException e) {
        // The interrupt flag is set again so that callers up the stack can still see the
        // interruption after the exception was caught.
        Thread.currentThread().interrupt(); // Propagate
        return null;
      }
    }
  }

  /**
   * Creates a new worker thread. Calls the finished-method after the construct-method finished.
   */
  public SwingWorker() {
    final Runnable doFinished = new Runnable() {
      public void run() {
        finished();
      }
    };
    Runnable doConstruct = new Runnable() {
      public void run() {
        try {
          // The holder is cleared in finally, so waiting callers are released even when construct
          // throws; the value then stays unset.
          setValue(construct());
        } finally {
          threadVar.clear();
        }
        // This runs only if construct returned normally; after an exception, finished is never
        // scheduled.
        SwingUtilities.invokeLater(doFinished);
      }
    };
    // The thread is created but not started here, so construct does not run before the subclass
    // constructor finishes.
    Thread thread = new Thread(doConstruct);
    threadVar = new ThreadVar(thread);
  }

  /**
   * Starts the worker thread.
   */
  public void start() {
    Thread thread = threadVar.getThread();
    if (thread != null) {
      thread.start();
    }
  }

}
