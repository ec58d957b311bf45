/*
 * Schedules watchdog tasks that interrupt the thread that created them once a timeout passes. All
 * tasks share one daemon Timer, so a pending timeout never keeps the JVM running, and clear stops
 * scheduling for every caller. schedule stores the timeout and unit on the task, logs through
 * onSchedule and then hands the task to the timer. When the task fires, run marks it aborted, and
 * onExecute logs, interrupts the creating thread and calls the optional handler.
 */
package com.dallator.util;

import com.dallator.util.annotations.CodeMarker;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

@CodeMarker(enabled = true)
public class TimeoutManager {

  private static final String TIMER_NAME = "MARTHA Timer";
  private static final Timer TIMER = new Timer(TIMER_NAME, true);

  public static class TimeoutTask extends TimerTask {

    private static final String SCHEDULED_MESSAGE = "%s is scheduled to be aborted after %d %s";
    private static final String ABORTING_MESSAGE = "%s timeout of %d %s reached, attempting to abort...";
    private static final String ABORTED_MESSAGE = "%s aborted because timeout of %d %s was exceeded";
    private static final String EXCEPTION_MESSAGE = "%s timeout of %d %s exceeded";

    /**
     * Captured in the constructor, so the task must be built on the thread that should be
     * interrupted.
     */
    private final Thread parentThread;
    private final String name;
    /**
     * Held weakly so a pending task does not keep the log alive; each use checks for null.
     */
    private final WeakReference<Log> logRef;
    private final Consumer<TimeoutTask> onExecuteHandler;
    private long timeout;
    private TimeUnit timeUnit;
    /**
     * Volatile because the timer thread sets it while the parent thread reads it.
     */
    private volatile boolean aborted = false;

    public TimeoutTask(String name, Log log) {
      this(name, log, null);
    }

    public TimeoutTask(String name, Log log, Consumer<TimeoutTask> onExecuteHandler) {
      parentThread = Thread.currentThread();
      this.name = name;
      this.logRef = new WeakReference<>(log);
      this.onExecuteHandler = onExecuteHandler;
    }

    private final void setTimeout(long timeout, TimeUnit timeUnit) {
      this.timeout = timeout;
      this.timeUnit = timeUnit;
    }

    protected final Log getLog() {
      return logRef.get();
    }

    protected final Thread getParentThread()
    {
      return parentThread;
    }

    public final long getTimeout() {
      return timeout;
    }

    public final TimeUnit getTimeUnit() {
      return timeUnit;
    }

    public final boolean hasAborted() {
      return aborted;
    }

    public final String getName() {
      return name;
    }

    public String getAbortedMessage() {
      // timeUnit is set only by schedule, so this method and the other message methods need a task
      // that has already been scheduled.
      return String.format(ABORTED_MESSAGE, name, getTimeout(), getTimeUnit().name().toLowerCase());
    }

    public String getExceptionMessage() {
      return String.format(EXCEPTION_MESSAGE, name, getTimeout(), getTimeUnit().name().toLowerCase());
    }

    @Override
    public final void run() {
      // Set before onExecute so the handler and the interrupted thread already see hasAborted as
      // true.
      aborted = true;
      onExecute();
    }

    protected void onSchedule() {
      Log log = getLog();
      if (log != null) {
        log.info(String.format(SCHEDULED_MESSAGE, name, getTimeout(), getTimeUnit().name().toLowerCase()));
      }
    }

    protected void onExecute() {
      Log log = getLog();
      if (log != null) {
        log.error(String.format(ABORTING_MESSAGE, name, getTimeout(), getTimeUnit().name().toLowerCase()));
      }

      getParentThread().interrupt();

      if (onExecuteHandler != null) {
        onExecuteHandler.accept(this);
      }
    }
  }

  public static TimeoutTask schedule(TimeoutTask task, long timeout, TimeUnit unit) {
    // A null task, or a timeout of zero or less, is returned unscheduled.
    if (task != null && timeout > 0) {
      unit = unit != null ? unit : TimeUnit.SECONDS;

      task.setTimeout(timeout, unit);
      task.onSchedule();

      // A TimerTask can be scheduled only once; passing the same task again makes the Timer throw
      // IllegalStateException.
      TIMER.schedule(task, unit.toMillis(timeout));
    }
    return task;
  }

  public static TimeoutTask schedule(TimeoutTask task, long timeout) {
    return schedule(task, timeout, null);
  }

  public static void cancel(TimeoutTask task) {
    if (task != null) {
      if (task.cancel()) {
        TIMER.purge();
      }
    }
  }

  public static void clear() {
    // Cancels the shared static timer, after which any schedule call throws IllegalStateException.
    TIMER.cancel();
    TIMER.purge();
  }
}
