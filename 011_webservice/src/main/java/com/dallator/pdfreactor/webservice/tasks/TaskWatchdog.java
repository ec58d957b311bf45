package com.dallator.pdfreactor.webservice.tasks;

import com.dallator.pdfreactor.webservice.ConversionTask;
import com.dallator.pdfreactor.webservice.ServiceContext;
import com.dallator.util.webservice.ApplicationManager;
import com.dallator.util.webservice.task.Worker;
import com.dallator.util.webservice.task.WorkerTask;

import java.util.Date;
import java.util.LinkedList;

/**
 * Watches running conversion tasks and cancels those which have passed their scheduled end
 * without finishing.
 */
@WorkerTask(name = "Task Watcher")
public class TaskWatchdog extends Worker {

  private final Object lock = new Object();

  private final LinkedList<ConversionTask> watchedTasks;

  /**
   * The time limit is in seconds, so 60 gives 60000 ms. No sleep lasts longer than this, even for
   * tasks that end later.
   */
  private final int timeoutMillis;

  public TaskWatchdog(ApplicationManager manager) {
    super(manager);
    timeoutMillis = ServiceContext.getConfiguration().getTimeLimit() * 1000;
    watchedTasks = new LinkedList<>();
  }

  @Override
  protected void execute() throws InterruptedException {
    if (debug) {
      log("Beginning watch");
    }
    checkTasks();

    long delay = nextDelay();

    if (debug) {
      log("Next watch "
          + (delay > 0 ? "begins in " + (float) delay / 1_000 + " seconds"
                       : "is undetermined (no tasks to watch)"));
    }
    // A delay of 0 means nothing is being watched. The thread then waits until watch() adds a task
    // and notifies.
    if (delay > 0) {
      Thread.sleep(delay);
    } else {
      synchronized (lock) {
        lock.wait();
      }
    }
  }

  /**
   * Registers a task to be watched by the thread.
   *
   * @param task
   *          the conversion task to watch
   */
  public synchronized void watch(ConversionTask task) {
    // Tasks with no positive end time are never watched and so are never cancelled here.
    if (task.getEndTime() > 0) {
      synchronized (lock) {
        // Appended at the tail. Only the head is checked when computing the delay and expiring, so
        // a task that ends earlier behind a later one is handled only after the head expires.
        watchedTasks.add(task);
        // new tasks may have shorter runtime than the one currently waited for, so notify
        if (debug) {
          log("Watching new task " + task.getId() + " which is scheduled to end in " + (task.getEndTime() - now()) + "ms");
        }
        lock.notify();
      }
    }
  }

  /**
   * Unregisters a task from being watched by the thread.
   *
   * @param task
   *          the conversion task to unwatch
   */
  public synchronized void unwatch(ConversionTask task) {
    synchronized (lock) {
      boolean removed = watchedTasks.remove(task);
      if (debug && removed) {
        log("Unwatching task " + task.getId());
      }
    }
  }

  /**
   * Gets the current time-stamp in milliseconds.
   *
   * @return the time-stamp
   */
  private long now() {
    return new Date().getTime();
  }

  /**
   * Gets the milliseconds until the next task's timeout.
   *
   * @return the milliseconds
   */
  private long nextDelay() {

    synchronized (lock) {
      if (watchedTasks == null || watchedTasks.isEmpty()) {
        return 0L;
      } else {
        // +100 as a minimal buffer
        // ensure that:
        // 1) delay >= 1 (do not sleep negative milliseconds)
        // 2) delay <= timeoutMillis
        return Math.min(
                        Math.max(
                                 watchedTasks.getFirst()
                                             .getEndTime()
                                 - now() + 100,
                                 1),
                        timeoutMillis);
      }
    }
  }

  /**
   * Expires tasks which have run for too long, and cleans them up in the meantime.
   */
  private void checkTasks() {

    synchronized (lock) {
      if (watchedTasks == null || watchedTasks.isEmpty()) {
        return;
      } else {
        expireTasks();
        if (debug) {
          log("Tasks left to watch: "
              + (watchedTasks == null || watchedTasks.isEmpty() ? "none"
                                                                : watchedTasks.size()));
        }
      }
    }
  }

  /**
   * Expires timed out tasks and cleans up no longer required tasks.
   */
  private void expireTasks() {
    ConversionTask first = watchedTasks.getFirst();

    // Removes expired tasks from the head in order, cancelling those the conversion manager does
    // not report as finished. It stops at the first task not yet expired.
    while (first != null && now() > first.getEndTime()) {
      if (!ServiceContext.getConfiguration()
                   .getConversionManager()
                   .isFinished(first)) {
        if (debug) {
          log("Trying to cancel task " + first.getId());
        }
        first.cancel();
      }
      watchedTasks.remove(first);
      if (watchedTasks.isEmpty()) {
        first = null;
      } else {
        first = watchedTasks.getFirst();
      }
    }
  }
}
