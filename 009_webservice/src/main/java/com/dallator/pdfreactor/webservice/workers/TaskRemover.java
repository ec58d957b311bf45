package com.dallator.pdfreactor.webservice.workers;

import com.dallator.pdfreactor.webservice.ConversionTask;
import com.dallator.pdfreactor.webservice.ServiceContext;
import com.dallator.util.webservice.ApplicationManager;
import com.dallator.util.webservice.task.Worker;
import com.dallator.util.webservice.task.WorkerTask;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;

/**
 * A simple worker for removing {@link ConversionTask}s in parallel.
 */
@WorkerTask(name = "TaskRemover")
public class TaskRemover extends Worker {

    /**
     * For waking up the worker.
     */
    private final ReentrantLock lock = new ReentrantLock();

    /**
     * Associated with {@link #lock};
     */
    private final Condition condition;

    /**
     * Holds information for pending {@link ConversionTask}s.
     */
    private final Queue<PendingTask> pending;

    /**
     * CTOR.
     *
     * @param manager the application manager
     */
    public TaskRemover(ApplicationManager manager) {
        super(manager);
        condition = lock.newCondition();
        pending = new ConcurrentLinkedQueue<>();
    }

    /**
     * {@inheritDoc}
     *
     * @see com.dallator.util.webservice.task.Worker#execute()
     */
    @Override
    protected void execute() throws InterruptedException {
        // Drains the queue before waiting, so tasks added while the worker was busy are not left
        // until the next signal.
        runPending();

        try {
            lock.lock();
            // Waits only if the queue is still empty. An add enqueues before it signals under this
            // lock, so a task added after runPending is either seen here or wakes the worker.
            if (pending.isEmpty()) {
                condition.await();
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Queues the task for removal. afterTrue may be null, and its result is ignored; it runs under
     * the task's write lock just before removal.
     */
    public void add(ConversionTask task, Function<ConversionTask, Boolean> afterTrue) {
        // Enqueued before signalling, so a woken worker always finds the entry.
        pending.add(new PendingTask(task, afterTrue));
        try {
            lock.lock();
            condition.signalAll();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Runs the action of each pending task and removes the task from the
     * conversion manager while holding its write lock.
     */
    private void runPending() {
        PendingTask pendingTask = pending.poll();
        while (pendingTask != null) {
            ConversionTask ct = pendingTask.getTask();
            try {
                // The write lock keeps state readers out while the action runs and the task is
                // removed, so no one sees a half-removed task.
                ct.getStateLock().writeLock().lock();
                pendingTask.run();
                // Removal runs even if nothing else happens, but an exception from the action
                // skips it and escapes the loop; the lock is still released.
                ServiceContext.getConfiguration().getConversionManager().removeTask(pendingTask.getTask(), true);
            } finally {
                ct.getStateLock().writeLock().unlock();
            }
            pendingTask = pending.poll();
        }
    }

    /**
     * A task waiting for removal together with an optional action to run first.
     */
    private static class PendingTask {
        private final ConversionTask task;
        private final Function<ConversionTask, Boolean> action;

        PendingTask(ConversionTask task, Function<ConversionTask, Boolean> action) {
            this.task = task;
            this.action = action;
        }

        public ConversionTask getTask() {
            return task;
        }

        public void run() {
            if (action != null) {
                action.apply(task);
            }
        }
    }

}
