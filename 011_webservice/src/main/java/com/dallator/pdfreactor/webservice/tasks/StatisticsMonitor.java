package com.dallator.pdfreactor.webservice.tasks;

import com.dallator.pdfreactor.webservice.ServiceContext;
import com.dallator.pdfreactor.webservice.statistics.StatisticsRecord;
import com.dallator.util.webservice.ApplicationManager;
import com.dallator.util.webservice.State;
import com.dallator.util.webservice.task.Worker;
import com.dallator.util.webservice.task.WorkerTask;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Tries to pass on statistics records for storage, retrying those which could not be stored.
 */
@WorkerTask(name = "Conversion Monitor", hidden = true)
public class StatisticsMonitor extends Worker {

  /**
   * Above this queue size, each submit first takes the oldest record and makes one last store
   * attempt. Above CRITICAL_THRESHOLD the service state is also set to critical.
   */
  private static final int WARN_THRESHOLD = 25_000;
  private static final int CRITICAL_THRESHOLD = 250_000;

  private final BlockingQueue<StatisticsRecord> pending;

  /**
   * Initializes the monitor.
   *
   * @param manager the application calling and operating this worker
   */
  public StatisticsMonitor(ApplicationManager manager) {
    super(manager);
    pending = new LinkedBlockingQueue<>();
  }

  @Override
  protected void execute() throws InterruptedException {
    StatisticsRecord record = pending.take();

    // A failed store puts the record back at the tail after 3 s, so it moves behind newer records
    // and is retried with no limit.
    if (!ServiceContext.getStatisticsManager().store(record)) {
      // record was not stored -> sleep and try again
      Thread.sleep(3_000);
      submit(record);
    }
  }

  /**
   * Submits a statistics record to be processed.
   *
   * @param record
   *          the record to process
   */
  public void submit(StatisticsRecord record) {
    // The size checks are not atomic with the take/put that follow, so the limits are approximate
    // under concurrent submits.
    if (pending.size() > CRITICAL_THRESHOLD) {
      ServiceContext.getLogger()
              .severe("Critical amount of cached unprocessed statistics records reached ("
                      + CRITICAL_THRESHOLD + " entries)!");
      ServiceContext.setState(State.CRITICAL);
    }
    if (pending.size() > WARN_THRESHOLD) {
      ServiceContext.getLogger()
              .severe("Accumulated over " + WARN_THRESHOLD + " unprocessed statistics records. "
                      + "The oldest one will be tried once more and then dropped to avoid a "
                      + "memory leak.");
      StatisticsRecord oldest = null;

      try {
        oldest = pending.take();
      } catch (InterruptedException e) {
        // nothing to do
      }
      if (oldest != null && ServiceContext.getStatisticsManager().tryStore(oldest, true)) {
        ServiceContext.getLogger().severe("...OK. Record " + oldest.getId() + " is save.");
      } else {
        ServiceContext.getLogger().severe("...Failed. Record " + oldest.getId() + " is lost.");
      }
    }

    // A null record is never queued, but it still triggers the threshold checks.
    if (record != null) {
      try {
        pending.put(record);
      } catch (InterruptedException e) {
        // nothing to do
      }
    }
  }
}
