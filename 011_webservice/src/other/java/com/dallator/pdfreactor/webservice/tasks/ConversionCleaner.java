package com.dallator.pdfreactor.webservice.tasks;

import com.dallator.pdfreactor.webservice.Services;
import com.dallator.pdfreactor.webservice.configuration.parameters.CleanerIntervalParameter;
import com.dallator.util.webservice.ApplicationManager;
import com.dallator.util.webservice.task.Worker;
import com.dallator.util.webservice.task.WorkerTask;

/**
 * Thread to remove old conversion tasks
 *
 */
@WorkerTask(name = "Cleaner")
public class ConversionCleaner extends Worker {

  private final Object lock = new Object();
  
  private final long intervalMillis;

  /**
   * Records a wakeup that came while the worker was not waiting, so the notify is not lost.
   */
  private boolean wakeRequested = false;

  /**
   * Initializes the cleaner worker.
   *
   * @param manager the application calling and operating this worker
   */
  public ConversionCleaner(ApplicationManager manager) {
    super(manager);
    intervalMillis = Services.getApplication()
                             .getParam(CleanerIntervalParameter.class)
                             .valueAsInteger() * 1000;
  }

  protected void execute() throws InterruptedException {
    synchronized (lock) {
      // Waits only if no wakeup is pending. Several wakeups before this point collapse into one
      // cleanup.
      if (!wakeRequested) {
        lock.wait();
      }
      wakeRequested = false;
    }
    // The cleanup runs one interval after the wakeup, not right away.
    Thread.sleep(intervalMillis);

    if (debug) {
      log("Cleaning...");
    }
    Services.getApplication().getConversionManager().cleanup();
  }

  /**
   * Wakes the cleaner, which then waits for the configured interval before it cleans up the
   * conversions and waits for being woken again.
   */
  public void wakeup() {
    synchronized (lock) {
      lock.notify();
      wakeRequested = true;
    }
  }

}
