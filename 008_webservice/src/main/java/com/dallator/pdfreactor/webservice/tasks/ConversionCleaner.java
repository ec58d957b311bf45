package com.dallator.pdfreactor.webservice.tasks;

import com.dallator.pdfreactor.webservice.WebserviceContext;
import com.dallator.pdfreactor.webservice.configuration.CleanupIntervalParam;
import com.dallator.util.webservice.ApplicationManager;
import com.dallator.util.webservice.task.Worker;
import com.dallator.util.webservice.task.WorkerTask;

/**
 * Worker class that, after each wakeup, waits for the configured cleanup delay (in seconds) and then cleans up
 * finished conversions.
 */
@WorkerTask(name = "Cleaner")
public class ConversionCleaner extends Worker {

  //================ Instance Data ====================

  private final long delayMillis;
  private final Object monitor = new Object();
  /**
   * Records a wakeup that arrived while execute was not waiting, so the signal is not lost.
   */
  private boolean signaled = false;

  //================ Constructor ======================

  public ConversionCleaner(ApplicationManager manager) {
    super(manager);
    // Seconds from the setting become milliseconds; 30 gives 30000.
    delayMillis = WebserviceContext.getConfiguration2().getParam(CleanupIntervalParam.class).valueAsInteger()
        * 1000;
  }

  //================ Worker Interface =================

  protected void execute() throws InterruptedException {
    synchronized (monitor) {
      // Only waits if no wakeup is pending; several wakeups before this point fold into one
      // cleanup.
      if (!signaled) {
        monitor.wait();
      }
      signaled = false;
    }
    // Cleanup runs a full delay after the wakeup, not at once.
    Thread.sleep(delayMillis); // Wait until next cleanup
    if (debug) {
      log("Cleaning...");
    }
    WebserviceContext.getConfiguration2().getConversionManager().cleanupFinished();
  }

  //================ Own (Public) =====================

  public void wakeup() {
    synchronized (monitor) {
      monitor.notify();
      // Set with notify under the same monitor so execute sees one or the other.
      signaled = true;
    }
  }

}
