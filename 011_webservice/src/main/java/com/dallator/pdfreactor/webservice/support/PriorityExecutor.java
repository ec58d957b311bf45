/*
 * Fixed-size thread pool whose queue orders waiting conversion tasks, priority ones first and then
 * oldest first. newTaskFor wraps each ConversionTask in a PrioritizedFuture so that TaskComparator
 * can reach its priority and timestamp.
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

public class PriorityExecutor extends ThreadPoolExecutor {

	public PriorityExecutor(int poolSize) {
		// Core and maximum sizes are equal, so the pool never grows or shrinks and the zero
		// keep-alive has no effect. The priority queue starts with room for four tasks per thread
		// and grows as needed.
		super(poolSize, poolSize, 0l, TimeUnit.MILLISECONDS, new PriorityBlockingQueue<Runnable>(poolSize * 4, new TaskComparator()));
	}

	@Override
	protected <T> RunnableFuture<T> newTaskFor(Runnable runnable, T value) {
		RunnableFuture<T> future = super.newTaskFor(runnable, value);
		if (runnable instanceof ConversionTask) {
			return new PrioritizedFuture<T>(future, (ConversionTask) runnable);
		} else {
			return future;
		}
	}
	
	/**
	 * Delegates every Future operation to the wrapped future and only adds access to the task.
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
        public T get(long timeout, TimeUnit unit) throws InterruptedException,
                ExecutionException, TimeoutException {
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
	
	public static class TaskComparator<T extends Runnable> implements Comparator<Runnable> {
		
		// prioritized tasks first, then ascending by timestamp
		@Override
		public int compare(Runnable r1, Runnable r2) {
			ConversionTask t1 = ((PrioritizedFuture) r1).getTask();
			ConversionTask t2 = ((PrioritizedFuture) r2).getTask();
			if (t1.isPriority()==t2.isPriority()) {
				// Equal priority orders by timestamp: task A at 1000 and task B at 1500 give -500,
				// so A runs first.
				return (int) (t1.getTimestamp() - t2.getTimestamp());
			} else {
				return t1.isPriority() ? -1 : 1;
			}
		}
		
	}
}
