/*
 * Cancels conversion tasks that are still unfinished when their deadline passes. Tasks with a
 * deadline are appended in the order they are watched. Each pass removes expired tasks from the
 * head of the list and stops at the first one not yet expired. The loop then sleeps until that
 * head task's deadline plus 100 ms, capped at the configured time limit. When the list is empty,
 * it waits on lock until watch notifies it.
 */
package com.dallator.pdfreactor.webservice.workers;

import com.dallator.pdfreactor.webservice.WebserviceRuntime;
import com.dallator.pdfreactor.webservice.ConversionTask;
import com.dallator.util.webservice.ApplicationManager;
import com.dallator.util.webservice.task.Worker;
import com.dallator.util.webservice.task.WorkerTask;

import java.util.Date;
import java.util.LinkedList;

@WorkerTask(name = "Task Watcher")
public class TaskWatcher extends Worker {

	private final LinkedList<ConversionTask> tasks;
	/**
	 * The configured limit is in seconds, so 60 gives 60000 ms. It caps every sleep, so the list
	 * is rechecked at least this often.
	 */
	private final int limitMillis;

	private final Object lock = new Object();

	public TaskWatcher(ApplicationManager manager) {
		super(manager);
		limitMillis = 1000 * WebserviceRuntime.getConfiguration().getTimeLimit();
		tasks = new LinkedList<ConversionTask>();

	}

	protected void execute() throws InterruptedException {
		if (debug) {
			log("Beginning watch");
		}
		checkTasks();
		long delay = nextWatchDelay();
		if (debug) {
			log("Next watch " + (delay > 0 ? "begins in " + ((float)delay / 1000f) + " seconds" : "is undetermined (no tasks to watch)"));
		}
		if (delay > 0) {
			Thread.sleep(delay);
		} else {
			synchronized (lock) {
				// Emptiness is checked again under the lock. A task added since nextWatchDelay
				// then skips the wait instead of being missed.
				if (tasks.isEmpty()) {
					lock.wait();
				}
			}
		}
	}

	public synchronized void watch(ConversionTask task) {
		// Tasks without a positive deadline are never tracked, so they cannot be cancelled here.
		if (task.getDeadlineMillis() > 0) {
			synchronized (lock) {
				tasks.add(task);
				if (debug) {
					log("Watching new task " + task.getTaskId() + " which is scheduled to end in " + (task.getDeadlineMillis() - currentTimeMillis()) + "ms");
				}
				lock.notify();
			}
		}
	}

	public synchronized void unwatch(ConversionTask task) {
		synchronized (lock) {
			boolean removed = tasks.remove(task);
			if (debug) {
				if (removed) {
					log("Unwatching task " + task.getTaskId());
				}
			}
		}
	}

	private long currentTimeMillis() {
		return new Date().getTime();
	}

	private long nextWatchDelay() {
		synchronized (lock) {
			if (tasks == null || tasks.isEmpty()) {
				return 0;
			} else {
				// run at deadline of next task or after limit; add 100ms for more reliable check when otherwise 0
				return Math.min(Math.max(tasks.getFirst().getDeadlineMillis() - currentTimeMillis() + 100, 1), limitMillis);
			}
		}
	}

	private void checkTasks() {
		synchronized (lock) {
			if (tasks != null && !tasks.isEmpty()) {
				cancelExpiredTasks();
				if (debug) {
					log("Tasks left to watch: " + (tasks == null || tasks.isEmpty() ? "none" : tasks.size()));
				}
			}
		}
	}

	private void cancelExpiredTasks() {
		ConversionTask t = tasks.getFirst();
		// Strictly later than the deadline. A task whose deadline is exactly now waits for the
		// next pass.
		while (t != null && currentTimeMillis() > t.getDeadlineMillis()) {
			// Tasks the manager reports as finished are only removed, not cancelled.
			if (!WebserviceRuntime.getConfiguration().getConversionManager().isTaskFinished(t)) {
				if (debug) {
					log("Trying to cancel task " + t.getTaskId());
				}
				t.cancelOnTimeout();
			}
			tasks.remove(t);
			t = tasks.isEmpty() ? null : tasks.getFirst();
		}
	}

}
