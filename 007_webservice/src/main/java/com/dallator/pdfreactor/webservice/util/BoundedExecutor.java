/*
 * A fixed-size thread pool whose waiting tasks sit in a priority queue instead of FIFO order.
 * newTaskFor wraps each ConversionTask in a PrioritizedFuture so that the comparator can read the
 * task's sync flag and creation time. compare casts both queued elements to PrioritizedFuture, so
 * every task that waits in the queue must have gone through newTaskFor with a ConversionTask.
 */
package com.dallator.pdfreactor.webservice.util;

import com.dallator.pdfreactor.webservice.ConversionTask;

import java.util.Comparator;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Thread pool which uses a PriorityBlockingQueue to force order of execution.
 * The queued tasks are processed in the following order: Tasks from sync
 * requests before tasks from async requests. For multiple tasks of one kind,
 * tasks added earlier are chosen first.
 */
public class BoundedExecutor extends ThreadPoolExecutor {

	public BoundedExecutor(int maxSize) {
		// Core and maximum size are both maxSize, so tasks queue only once all maxSize threads are
		// busy. The queue is unbounded and maxSize * 4 is only its initial capacity, for example 8
		// when maxSize is 2, so maxSize must be positive.
		super(maxSize, maxSize, 0L, TimeUnit.MILLISECONDS, new PriorityBlockingQueue<Runnable>(maxSize * 4, new PriorityComparator()));
	}

	@Override
	protected <T> RunnableFuture<T> newTaskFor(Runnable runnable, T value) {
		RunnableFuture<T> newTaskFor = super.newTaskFor(runnable, value);
		if (runnable instanceof ConversionTask) {
			return new PrioritizedFuture<T>(newTaskFor, (ConversionTask) runnable);
		}
		return newTaskFor;
	}

	public static class PriorityComparator<T extends Runnable> implements Comparator<Runnable> {

		@Override
		public int compare(Runnable left, Runnable right) {
			ConversionTask leftComparable = ((PrioritizedFuture<?>) left).getTask();
			ConversionTask rightComparable = ((PrioritizedFuture<?>) right).getTask();

			boolean leftIsSync = leftComparable.isSync();
			boolean rightIsSync = rightComparable.isSync();

			if (leftIsSync == rightIsSync) {
				// same sync state -> earlier created first
				return Long.compare(leftComparable.getCreatedNanos(), rightComparable.getCreatedNanos());
			}
			// Here exactly one task is sync. A sync left side returns -1, so it sorts ahead of the
			// async one.
			return leftIsSync ? -1 : 1;
		}
	}

	/**
	 * Forwards every RunnableFuture call to the wrapped future. It only adds the task, which the
	 * comparator needs for ordering.
	 */
	public static class PrioritizedFuture<T> implements RunnableFuture<T> {

		private RunnableFuture<T> future;

		private ConversionTask task;

		public PrioritizedFuture(RunnableFuture<T> future, ConversionTask task) {
			this.future = future;
			this.task = task;
		}

		public ConversionTask getTask() {
			return task;
		}

		@Override
		public boolean cancel(boolean mayInterruptIfRunning) {
			return future.cancel(mayInterruptIfRunning);
		}

		@Override
		public boolean isCancelled() {
			return future.isCancelled();
		}

		@Override
		public boolean isDone() {
			return future.isDone();
		}

		@Override
		public T get() throws InterruptedException, ExecutionException {
			return future.get();
		}

		@Override
		public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
			return future.get(timeout, unit);
		}

		@Override
		public void run() {
			future.run();
		}

		@Override
		public String toString() {
			return getTask().toString();
		}
	}

}
