/*
 * Runs conversion tasks on a fixed pool of threads and takes queued work in priority order instead
 * of arrival order. newTaskFor wraps each ConversionTask passed to submit in a PrioritizedFuture.
 * That wrapper lets PriorityComparator reach the task's sync flag, priority and start time, which
 * it uses to order the PriorityBlockingQueue.
 */
package com.dallator.pdfreactor.webservice.util;

import com.dallator.pdfreactor.webservice.ServiceContext;
import com.dallator.pdfreactor.webservice.ConversionTask;

import java.util.Comparator;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Thread pool that executes Runnables from a PriorityQueue.
 *
 */
public class PriorityThreadPool extends ThreadPoolExecutor {

    public PriorityThreadPool(int numThreads, boolean syncAsyncPriority) {
        // Core and maximum size are both numThreads, so the pool never grows. numThreads*4 is only
        // the queue's initial capacity, since a PriorityBlockingQueue grows as needed.
        super(numThreads, numThreads, 0, TimeUnit.MILLISECONDS,
                new PriorityBlockingQueue<Runnable>(numThreads*4, new PriorityComparator(syncAsyncPriority)),
                new ConversionThreadFactory(ServiceContext.getConfiguration()));
    }

    @Override
    protected <T> RunnableFuture<T> newTaskFor(Runnable runnable, T value) {
        RunnableFuture<T> task = super.newTaskFor(runnable, value);
        // Other runnables keep the plain future, but the comparator casts every queued element, so
        // only ConversionTasks may wait in the queue.
        if(runnable instanceof ConversionTask) {
            return new PriorityThreadPool.PrioritizedFuture<>(task, (ConversionTask)runnable);
        } else{
            return task;
        }
    }

    public static class PrioritizedFuture<T> implements RunnableFuture<T> {

        /**
         * All Future behaviour is forwarded to this delegate; the wrapper only adds access to the
         * task.
         */
        private RunnableFuture<T> delegate;
        private ConversionTask task;

        public PrioritizedFuture(RunnableFuture<T> delegate, ConversionTask task) {
            this.delegate = delegate;
            this.task = task;
        }

        public ConversionTask getTask() {
            return task;
        }

        @Override
        public boolean cancel(boolean b) {
            return delegate.cancel(b);
        }

        @Override
        public boolean isCancelled() {
            return delegate.isCancelled();
        }

        @Override
        public boolean isDone() {
            return delegate.isDone();
        }

        @Override
        public T get() throws InterruptedException, ExecutionException {
            return delegate.get();
        }

        @Override
        public T get(long l, TimeUnit timeUnit) throws InterruptedException, ExecutionException, TimeoutException {
            // The timeout arguments are passed on to the delegate.
            return delegate.get(l, timeUnit);
        }

        @Override
        public void run() {
            delegate.run();
        }

        @Override
        public String toString() {
            // Describes the task rather than the future.
            return getTask().toString();
        }
    }

    public static class PriorityComparator<T extends Runnable> implements Comparator<Runnable> {

        /**
         * True ranks sync tasks above async ones; false ranks by the priority in each task's
         * metadata.
         */
        private final boolean useTaskPriority;

        public PriorityComparator(boolean useTaskPriority) {
            this.useTaskPriority = useTaskPriority;
        }

        @Override
        public int compare(Runnable runnable, Runnable runnable2) {
            ConversionTask task1 = ((PrioritizedFuture)runnable).getTask();
            ConversionTask task2 = ((PrioritizedFuture)runnable2).getTask();
            int prio1 = (useTaskPriority) ?
                    (task1.isSync() ? 1 : 0) :
                    task1.getMetadata().getPriority();
            int prio2 = (useTaskPriority) ?
                    (task2.isSync() ? 1 : 0) :
                    task2.getMetadata().getPriority();
            if(prio1 == prio2) {
                // When priorities are equal, the task that started earlier goes first. The
                // result is the sign of the nanosecond difference.
                return Long.signum(task1.getStartNanos() - task2.getStartNanos());
            } else {
                // A negative result puts runnable first: with prio1 1 and prio2 0 this yields -1,
                // so a sync task runs before an async one.
                return prio2 - prio1; // Higher priority goes first (should be ascending list)
            }
        }

    }

}
