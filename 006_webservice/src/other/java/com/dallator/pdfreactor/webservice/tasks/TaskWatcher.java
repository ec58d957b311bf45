package com.dallator.pdfreactor.webservice.tasks;

import com.dallator.pdfreactor.webservice.ServiceContext;
import com.dallator.pdfreactor.webservice.ConversionTask;

import java.util.Date;
import java.util.LinkedList;

/**
 * Maintenance task that observes running conversions for timeouts.
 * Once a task has exceeded its allowed run time its conversion is cancelled.
 *  
 */
@TaskInfo(name = "Task Watcher")
public class TaskWatcher extends Worker {
	
	/** Maximum observation interval in milliseconds */
	private final int maxWaitMs;
	/** Watched tasks */
	private final LinkedList<ConversionTask> watched;
	/** Used for signalling task changes */
	private final Object lock = new Object();
	
	/**
	 * Creates the task
	 */
	public TaskWatcher() {
		// The watch timeout is configured in seconds; it caps the sleep between checks so
		// deadlines are still checked now and then.
		maxWaitMs = ServiceContext.getConfiguration().getWatchTimeout() * 1000;
		watched = new LinkedList<ConversionTask>();
	}

	/**
	 * Checks the watched tasks, then sleeps until the next check is due
	 * or, when there are no tasks to watch, until a task is added
	 */
	@Override
	protected void doWork() throws InterruptedException {
		if (verbose) {
			log("Beginning watch");
		}
		checkTasks();
		// A delay of 0 means the list is empty; nextDelay() never returns 0 otherwise because it
		// is clamped to at least 1.
		long delay = nextDelay();
		if (verbose) {
			log("Next watch " + (delay > 0 ? ("begins in " + ((float)delay / 1000) + " seconds") : "is undetermined (no tasks to watch)"));
		}
		if (delay > 0) {
			Thread.sleep(delay);
		} else {
			synchronized (lock) {
				// No loop around the wait: a spurious wakeup just starts another pass, which is
				// harmless. The list is checked again under the lock so a task added meanwhile is seen.
				if (watched.isEmpty()) {
					lock.wait();
				}
			}
		}
	}
	
	/**
	 * Adds a task to the observation list
	 * @param task Task to watch
	 */
	public synchronized void watch(ConversionTask task) {
		// Tasks with a deadline of 0 or less have no timeout and are never watched.
		if (task.getDeadline() > 0) {
			synchronized (lock) {
				// Appended at the tail; cancelExpired() and nextDelay() look only at the head, so
				// expiry is handled in order of insertion, not of deadline.
				watched.add(task);
				if (verbose) {
					log("Watching new task " + task.getTaskId() + " which is scheduled to end in " + (task.getDeadline() - now()) + "ms");
				}
				// Wakes the thread only when it waits on the lock; during Thread.sleep() the new
				// task waits until that sleep ends.
				lock.notify();
			}
		}
	}
	
	/**
	 * Removes a completed task from the observation list
	 * @param task Task to remove
	 */
	public synchronized void unwatch(ConversionTask task) {
		synchronized (lock) {
			boolean removed = watched.remove(task);
			if (verbose && removed) {
				log("Unwatching task " + task.getTaskId());
			}
		}
	}
	
	/**
	 * Gets the current system time in milliseconds
	 * @return Current time in milliseconds
	 */
	private long now() {
		return new Date().getTime();
	}
	
	/**
	 * Gets the number of milliseconds until the first watched task times out
	 * @return Milliseconds until the watched tasks are checked again
	 */
	private long nextDelay() {
		synchronized (lock) {
			if (watched == null || watched.isEmpty()) {
				return 0;
			}
			// The next check is due 100 ms after the head's deadline, clamped to 1..maxWaitMs; for
			// a deadline 5000 ms away and a 60 s cap the delay is 5100 ms.
			return Math.min(Math.max(watched.getFirst().getDeadline() - now() + 100, 1), maxWaitMs);
		}
	}
	
	/**
	 * Tests whether the first tasks in the list have timed out, and if they
	 * have they are cancelled
	 */
	private void checkTasks() {
		synchronized (lock) {
			if (watched != null && !watched.isEmpty()) {
				cancelExpired();
				if (verbose) {
					log("Tasks left to watch: " + (watched == null || watched.isEmpty() ? "none" : watched.size()));
				}
			}
		}
	}
	
	/**
	 * Cancels and removes the tasks at the head of the list whose deadline has passed
	 */
	private void cancelExpired() {
		ConversionTask cur = watched.getFirst();
		// Stops at the first head entry that has not expired, even if later entries have.
		while (cur != null && now() > cur.getDeadline()) {
			// Tasks that already finished are only dropped from the list, not cancelled.
			if (!ServiceContext.getConfiguration().getServiceRunner().isFinished(cur)) {
				if (verbose) {
					log("Trying to cancel task " + cur.getTaskId());
				}
				cur.cancelOnTimeout();
			}
			watched.remove(cur);
			if (watched.isEmpty()) {
				cur = null;
			} else {
				cur = watched.getFirst();
			}
		}
	}
}
