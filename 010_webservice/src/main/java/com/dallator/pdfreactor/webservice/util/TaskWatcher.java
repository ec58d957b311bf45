/*
 * Runs a loop that cancels conversion tasks once the time from their getCreatedTime has passed.
 * Each pass cancels and drops overdue tasks from the head of the list. It then sleeps until the
 * head task's time, or, while the list is empty, blocks on lock until watch adds a task and
 * notifies. The list is shared by the loop thread and callers of watch and unwatch, and each
 * access to it goes through lock.
 */
package com.dallator.pdfreactor.webservice.util;

import com.dallator.pdfreactor.webservice.ConversionTask;
import com.dallator.pdfreactor.webservice.PluginRegistry;

import java.util.Date;
import java.util.LinkedList;

/**
 * Tracks conversion tasks. Used in order to cancel timed out tasks.
 * 
 */
public class TaskWatcher implements Runnable {
	
	private final LinkedList<ConversionTask> tasks;
	
	private final boolean loggingEnabled;
	
	private final Object lock = new Object();

	public TaskWatcher() {
		loggingEnabled = PluginRegistry.getConfiguration().isConsoleParameter();
		this.tasks = new LinkedList<ConversionTask>();
	}

	@Override
	public void run() {
		if (loggingEnabled) {
			log("Started");
		}
		try {
			// Thread.interrupted clears the flag it tests. An interrupt during sleep or wait ends
			// the loop through the InterruptedException branch instead.
			while (!Thread.interrupted()) {
				if (loggingEnabled) {
					log("Beginning watch");
				}

				checkTasks();

				long nextDelay = nextDelay();

                        if (loggingEnabled) log("Next watch " + (nextDelay > 0 ? "begins in " + nextDelay / 1000f + " seconds" : "is undetermined (no tasks to watch)") );

				if (nextDelay > 0) {
					Thread.sleep(nextDelay);
				} else {
					// wait until a new task is watched
					synchronized(lock) {
						// Rechecked under lock so that a task added after nextDelay returned 0 is
						// not missed by waiting forever.
						if (this.tasks.isEmpty()) {
							lock.wait();
						}
					}
				}

			}
		}
		catch (InterruptedException e) {
			// this is expected behaviour
		}
		catch (Exception e) {
			if (loggingEnabled) {
				e.printStackTrace();
			}
		}

		if (loggingEnabled) {
			log("Stopped");
		}
	}
	
	public synchronized void watch(ConversionTask task) {
		// Tasks with a time of zero or less are ignored here and in unwatch.
		if (task.getCreatedTime() > 0) {
			synchronized(lock) {
				this.tasks.add(task);
				if (loggingEnabled)
					log("Watching new task " + task.getTaskId());
				
				lock.notify();
			}
		}
	}

	public synchronized void unwatch(ConversionTask task) {
		if (task.getCreatedTime() > 0) {
			synchronized(lock) {
				this.tasks.remove(task);
				if (loggingEnabled)
					log("Unwatching task " + task.getTaskId());
			}
		}
	}

        private long currentTime() {
                return new Date().getTime();
        }

	/**
	 * For a head task due at now+2000 this gives 2100 ms, and for one overdue by 500 ms it gives 1
	 * ms. A return of 0 means the list is empty, so the loop waits instead of sleeping.
	 */
	private long nextDelay() {
		synchronized(lock) {
			if (this.tasks == null || this.tasks.isEmpty()) {
				return 0; // can not determine next delay
			}
	
			// return slightly larger delay to prevent extreme 
			// looping when very short-lived tasks exist
			return Math.max(this.tasks.getFirst().getCreatedTime() - currentTime() + 100, 1);
		}
	}

	private void checkTasks() {
		synchronized(lock) {
			if (this.tasks != null && !this.tasks.isEmpty()) {
				cancelOverdue();
	
				if (loggingEnabled)
					log("Tasks left to watch: " + (this.tasks == null || this.tasks.isEmpty() ? "none" : this.tasks.size()));
			}
		}
	}

        /**
         * Cancels and removes the leading tasks whose time has passed.
         */
        private void cancelOverdue() {
                
                ConversionTask next = tasks.getFirst();

                // Only leading entries are examined. An entry whose time is earlier than one ahead
                // of it stays until that entry is cancelled or unwatched.
                while(next != null && currentTime() > next.getCreatedTime()) {                        
                        if (loggingEnabled) {
                                log("Trying to cancel task " + next.getTaskId());
                        }

                        next.cancel();
                        tasks.remove(next);
                        next = (tasks.isEmpty()) ? null : tasks.getFirst();
                }

        }
	
	private void log(String message) {
	  PluginRegistry.getLogger().fine("[Task Watcher] " + message);
	}

}
