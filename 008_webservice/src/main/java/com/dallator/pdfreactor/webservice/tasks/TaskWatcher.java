package com.dallator.pdfreactor.webservice.tasks;

import com.dallator.pdfreactor.webservice.ConversionTask;
import com.dallator.pdfreactor.webservice.WebserviceContext;
import com.dallator.util.webservice.ApplicationManager;
import com.dallator.util.webservice.task.Worker;
import com.dallator.util.webservice.task.WorkerTask;

import java.util.Date;
import java.util.LinkedList;

/**
 * A worker class that keeps track of active conversion tasks to cancel them once they pass their deadline.<br/>
 */
@WorkerTask(name = "Task Watcher")
public class TaskWatcher extends Worker {

  //================ Instance Data ====================

  private final LinkedList<ConversionTask> watched;
  /**
   * Configured time limit in seconds, turned into milliseconds; it caps each sleep.
   */
  private final int timeLimitMillis;
  private final Object monitor = new Object();

  //================ Constructor ======================

  /**
   * Creates a new TaskWatcher for the passed in Manager.
   *
   * @param applicationManager the application manager this worker belongs to.
   */
  public TaskWatcher(ApplicationManager applicationManager) {
    super(applicationManager);
    timeLimitMillis = WebserviceContext.getConfiguration2().getTimeLimit() * 1000;
    watched = new LinkedList<ConversionTask>();
  }

  //================ Worker Interface =================

  protected void execute() throws InterruptedException {
    if (debug) {
      log("Beginning watch");
    }

    reviewTasks(); // cancel expired ones, if any
    long delay = nextDelay(); // then determine next event
    if (debug) {
      log("Next watch " + (delay > 0
          ? "begins in " + ((float) delay / (float) 1000) + " seconds"
          : "is undetermined (no tasks to watch)"));
    }
    // A delay of 0 means nothing is watched, so the worker waits for watch to notify instead of
    // sleeping.
    if (delay > 0) {
      Thread.sleep(delay);
    } else {
      synchronized (monitor) {
        if (watched.isEmpty()) {
          monitor.wait();
        }
      }
    }
  }

  //================ Own (Public) =====================

  /**
   * Watches the given task.
   *
   * @param task the ConversionTask to watch.
   */
  public synchronized void watch(ConversionTask task) {
    // only tasks with a deadline can be watched
    if (task.getDeadlineMillis() > 0) {
      synchronized (monitor) {
        watched.add(task);
        if (debug) {
          log("Watching new task " + task.getId() + " which is scheduled to end in " + (task.getDeadlineMillis() - now())
              + "ms");
        }
        // Wakes an idle execute so the new deadline is scheduled; a sleeping execute only sees it
        // after its current sleep.
        monitor.notify();
      }
    }
  }

  /**
   * Unwatches (roughly the opposite of the watch-Method) the given task.
   *
   * @param task the ConversionTask to remove from the list of watched tasks.
   */
  public synchronized void unwatch(ConversionTask task) {
    synchronized (monitor) {
      // Tasks are removed only here or when they pass their deadline.
      boolean removed = watched.remove(task);
      if (debug && removed) {
        log("Unwatching task " + task.getId());
      }
    }
  }

  //================ Own (Private) ====================

  private long now() {
    return new Date().getTime();
  }

  /**
   * Determines the delay until the first watched task will exceed its deadline, capped at the time limit.
   *
   * @return the delay until the first task exceeds its deadline, or 0 if no task is watched
   */
  private long nextDelay() {
    synchronized (monitor) {
      if (watched == null || watched.isEmpty()) {
        return 0L;
      } else {
        // Only the first task's deadline is used, so tasks are assumed to be added in deadline
        // order. The extra 100 ms makes the deadline already passed on wakeup; the floor of 1
        // keeps an overdue task from reading as "nothing watched". Example: deadline 500 ms away
        // with a 30000 ms limit gives 600.
        return Math.min(Math.max(watched.getFirst().getDeadlineMillis() - now() + 100, 1), timeLimitMillis);
      }
    }
  }

  /**
   * Cancels the tasks that have exceeded their maximum execution time.
   */
  private void reviewTasks() {
    synchronized (monitor) {
      if (watched == null || watched.isEmpty()) {
        return;
      }
      // Caller holds monitor, which cancelExpired needs because it changes the list.
      cancelExpired();
      if (debug) {
        log("Tasks left to watch: " + (watched == null || watched.isEmpty()
            ? "none"
            : watched.size()));
      }
    }
  }

  /**
   * Cancels the tasks that have exceeded their maximum execution time.
   */
  private void cancelExpired() {
    ConversionTask first = watched.getFirst();
    // Stops at the first task not yet past its deadline; later ones are not checked.
    while (first != null && now() > first.getDeadlineMillis()) {

      // Finished tasks are just dropped; only running ones get cancelled.
      if (!WebserviceContext.getConfiguration2().getConversionManager().isFinished(first)) {
        if (debug) {
          log("Trying to cancel task " + first.getId());
        }
        first.cancelOnTimeout();
      }

      watched.remove(first);
      if (watched.isEmpty()) {
        first = null; // end loop
      } else {
        first = watched.getFirst();
      }
    }
  }

}
