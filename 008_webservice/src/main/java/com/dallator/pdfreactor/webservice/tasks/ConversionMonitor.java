/*
 * Queues conversion statistics records and stores them one at a time through the statistics
 * manager in the worker loop. When storing fails, the record is submitted again after a
 * three-second pause. submit bounds the backlog: above the warn threshold it takes the oldest
 * record for one final store attempt before adding the new one. Above the critical threshold it
 * also sets the webservice state to critical.
 */
package com.dallator.pdfreactor.webservice.tasks;

import com.dallator.pdfreactor.webservice.WebserviceContext;
import com.dallator.pdfreactor.webservice.statistics.ConversionRecord;
import com.dallator.util.webservice.ApplicationManager;
import com.dallator.util.webservice.State;
import com.dallator.util.webservice.task.Worker;
import com.dallator.util.webservice.task.WorkerTask;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

@WorkerTask(name = "Conversion Monitor", hidden = true)
public class ConversionMonitor extends Worker {

  //================ Class Data =======================

  private static final int warnThreshold = 25000;
  /**
   * Both limits are compared with the size before the put. A backlog above the critical limit is
   * also above the warn limit, so it triggers the drop of the oldest record as well.
   */
  private static final int criticalThreshold = 250000;

  //================ Instance Data ====================

  private final BlockingQueue<ConversionRecord> pending = new LinkedBlockingQueue<ConversionRecord>();

  //================ Constructor ======================

  public ConversionMonitor(ApplicationManager applicationManager) {
    super(applicationManager);
  }

  //================ Worker Interface =================

  protected void execute() throws InterruptedException {
    // take blocks this worker until a record is queued.
    ConversionRecord record = pending.take();
    if (!WebserviceContext.getStatisticsManager2().store(record)) {
      Thread.sleep(3000);
      // The failed record goes back through submit to the tail of the queue, so it waits behind
      // newer records and counts toward the thresholds.
      submit(record);
    }
  }

  //================ Own (Public) =====================

  public void submit(ConversionRecord record) {
    if (pending.size() > criticalThreshold) {
      WebserviceContext.getLogger2().severe(
          "Critical amount of cached unprocessed statistics records reached (" + criticalThreshold + " entries)!");
      WebserviceContext.setState2(State.CRITICAL);
    }
    if (pending.size() > warnThreshold) {
      WebserviceContext.getLogger2().severe(
          "Accumulated over " + warnThreshold + " unprocessed statistics records. The oldest one will be tried once more and then dropped to avoid a memory leak.");
      // Try to recover the oldest statistics entry
      ConversionRecord oldest = null;
      try {
        oldest = pending.take();
      } catch (InterruptedException e) {
        // ignore
      }
      // If the take was interrupted, oldest stays null and no record is tried or dropped.
      if (oldest != null) {
        if (WebserviceContext.getStatisticsManager2().storeFinalAttempt(oldest, true)) {
          WebserviceContext.getLogger2().severe("...OK. Record " + oldest.getId() + " is save.");
        } else {
          WebserviceContext.getLogger2().severe("...Failed. Record " + oldest.getId() + " is lost.");
        }
      }
    }
    // A null record only runs the threshold checks. The queue is unbounded, so put does not wait
    // for space.
    if (record != null) {
      try {
        pending.put(record);
      } catch (InterruptedException e1) {
        // ignore
      }
    }
  }

}
