/*
 * Cancels conversion tasks that run past their absolute deadline in epoch milliseconds. watch and
 * unwatch change a shared list under the monitor. The worker loop removes expired tasks from the
 * head of that list. It then sleeps until the head's deadline, capped at the configured time
 * limit. With nothing to watch it waits on the monitor until watch notifies it.
 */
package com.dallator.pdfreactor.webservice.workers;

import com.dallator.pdfreactor.webservice.ConversionTask;
import com.dallator.pdfreactor.webservice.ServiceContext;
import com.dallator.util.webservice.ApplicationManager;
import com.dallator.util.webservice.task.Worker;
import com.dallator.util.webservice.task.WorkerTask;

import java.util.Date;
import java.util.LinkedList;

/**
 * Cancels watched conversion tasks once their deadline has passed.
 */
@WorkerTask(name = "Task Watcher")
public class TaskWatcher extends Worker {

    /**
     * The {@link ConversionTask}s to watch.
     */
    private final LinkedList<ConversionTask> watchedTasks;

    /**
     * Maximum delay in milliseconds to wait for tasks to watch before giving a
     * new sign of life and checking for conversions to stop.
     */
    private final int limitMillis;

    /**
     * Waits until there is a task added.
     */
    private final Object monitor = new Object();

    /**
     * CTOR.
     *
     * @param manager the application manager
     */
    public TaskWatcher(ApplicationManager manager) {
        super(manager);
        // The configured time limit is in seconds, so 30 gives a 30000 ms cap on each sleep.
        this.limitMillis = ServiceContext.getConfiguration().getTimeLimit() * 1000;
        this.watchedTasks = new LinkedList<>();
    }

    @Override
    protected void execute() throws InterruptedException {
        if (debug)
            log("Beginning watch");

        sweep();
        long delay = computeDelay();
        if (debug)
            log("Next watch " + (delay > 0 ? "begins in " + (float) delay / 1000 + " seconds" : "is undetermined (no tasks to watch)"));

        // computeDelay returns 0 only for an empty list.
        if (delay > 0) {
            Thread.sleep(delay);
        } else {
            synchronized (monitor) {
                // The emptiness check is made again under the monitor. A task added after
                // computeDelay is then seen here instead of leaving the worker waiting with work
                // pending.
                if (watchedTasks.isEmpty())
                    monitor.wait();
            }
        }
    }

    /**
     * @param task
     *            the {@link ConversionTask} to watch
     */
    public synchronized void watch(ConversionTask task) {
        // Tasks with a deadline of zero or less are never watched.
        if (task.getDeadline() > 0) {
            synchronized (monitor) {
                watchedTasks.add(task);
                if (debug)
                    log("Watching new task " + task.getId() + " which is scheduled to end in "
                            + (task.getDeadline() - now()) + "ms");
                // Wakes the worker if it is waiting on an empty list. A worker that is sleeping is
                // not woken, and it sees the new task on its next pass.
                monitor.notify();
            }
        }
    }

    /**
     * @param task
     *            the {@link ConversionTask} to unwatch
     */
    public synchronized void unwatch(ConversionTask task) {
        synchronized (monitor) {
            boolean was = watchedTasks.remove(task);
            if (debug && was)
                log("Unwatching task " + task.getId());
        }
    }

    private long now() {
        return (new Date()).getTime();
    }

    private long computeDelay() {
        synchronized (monitor) {
            if (watchedTasks == null || watchedTasks.isEmpty()) {
                return 0L;
            }
            // The extra 100 ms lets the head's deadline pass before the next sweep. Examples: a
            // deadline 5000 ms ahead gives 5100. One that passed 2000 ms ago gives max(-1900, 1) =
            // 1. A limit of 30000 caps a deadline 60000 ms ahead at 30000.
            return Math.min(Math.max(watchedTasks.getFirst().getDeadline() - now() + 100, 1L), limitMillis);
        }
    }

    private void sweep() {
        synchronized (monitor) {
            if (watchedTasks == null || watchedTasks.isEmpty()) {
                return;
            } else {
                cancelExpired();
                if (debug)
                    log("Tasks left to watch: "
                            + ((watchedTasks == null || watchedTasks.isEmpty()) ? "none" : watchedTasks.size()));
            }
        }
    }

    private void cancelExpired() {
        ConversionTask ct = watchedTasks.getFirst();
        // Tasks are checked in insertion order. The loop stops at the first task whose deadline
        // has not passed.
        while (ct != null && now() > ct.getDeadline()) {
            // An expired task still waiting in the conversion queue is dropped from the list
            // without being cancelled.
            if (!ServiceContext.getConfiguration().getConversionManager().isQueued(ct)) {
                if (debug)
                    log("Trying to cancel task " + ct.getId());
                ct.cancelOnTimeout();
            }
            watchedTasks.remove(ct);
            ct = watchedTasks.isEmpty() ? null : watchedTasks.getFirst();
        }
    }

}
