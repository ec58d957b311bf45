/*
 * Runs work on a fixed pool whose waiting queue is a PriorityBlockingQueue instead of a first-in
 * first-out queue. newTaskFor, which submit uses, wraps each ConversionTask in a PrioritizedFuture
 * so that PriorityComparator can reach the task and order the queue: synchronous conversions
 * first, then the oldest creation time first.
 */
package com.dallator.pdfreactor.webservice.support;

import com.dallator.pdfreactor.webservice.ConversionTask;

import java.util.Comparator;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class PriorityThreadPoolExecutor extends ThreadPoolExecutor {


    public PriorityThreadPoolExecutor(int poolsize) {
        // Core and maximum size are both poolsize, so no threads beyond it are made; 4 × poolsize
        // is only the queue's starting capacity, since PriorityBlockingQueue grows as needed.
        super(poolsize, poolsize, 0, TimeUnit.MILLISECONDS, new PriorityBlockingQueue<Runnable>(poolsize*4,new PriorityComparator<>()));
    }

    @SuppressWarnings("unchecked")
    protected <T> RunnableFuture<T> newTaskFor(Runnable runnable, T value) {
        // The standard future stays the delegate that runs the work and holds the result; other
        // runnables get it back unwrapped.
        RunnableFuture<T> future = super.newTaskFor(runnable, value);
        if (runnable instanceof ConversionTask) {
            return new PrioritizedFuture<T>(future, (ConversionTask) runnable);
        }
        return future;
    }



    /**
     * Pure delegation to the wrapped future; its only addition is exposing the ConversionTask for
     * ordering.
     */
    public static class PrioritizedFuture<T> implements RunnableFuture<T> {

        private RunnableFuture<T> task2;
        private ConversionTask task;

        public PrioritizedFuture(RunnableFuture<T> task2, ConversionTask task) {
            super();
            this.task2 = task2;
            this.task = task;
        }

        public ConversionTask getTask() {
            return task;
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return task2.cancel(mayInterruptIfRunning);
        }

        @Override
        public boolean isCancelled() {
            return task2.isCancelled();
        }

        @Override
        public boolean isDone() {
            return task2.isDone();
        }

        @Override
        public T get() throws InterruptedException, ExecutionException {
            return task2.get();
        }

        @Override
        public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
            return task2.get(timeout, unit);
        }

        @Override
        public void run() {
            task2.run();
        }

        @Override
        public String toString() {
            return getTask().toString();
        }

    }

    public static class PriorityComparator<T extends Runnable> implements Comparator<Runnable> {

        @Override
        public int compare(Runnable arg0, Runnable arg1) {
            ConversionTask c0 = ((PrioritizedFuture)arg0).getTask();
            ConversionTask c1 = ((PrioritizedFuture)arg1).getTask();
            // Example: two async tasks created at 100 ns and 250 ns give signum(-150) = -1, so the
            // first runs sooner; a sync task goes ahead of either, whatever its age.
            if (c0.isSync()==c1.isSync()) {
                // Only the sign of the long difference is returned, so large gaps keep their order.
                // For example, a gap of 3,000,000,000 ns (3 s) yields 1.
                return Long.signum(c0.getCreationNanos()-c1.getCreationNanos());
            } else {
                return c0.isSync() ? -1 : 1;
            }
        }

    }
}
