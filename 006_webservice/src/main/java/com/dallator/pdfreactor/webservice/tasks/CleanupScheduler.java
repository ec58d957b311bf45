package com.dallator.pdfreactor.webservice.tasks;

import com.dallator.pdfreactor.webservice.ServiceContext;
import com.dallator.pdfreactor.webservice.configuration.settings.CleanupIntervalSetting;

/**
 * Maintenance task that performs delayed cleanups of conversion resources when signalled.
 *  
 */
@TaskInfo(name = "Cleaner")
public class CleanupScheduler extends Worker {
	
	/** Delay before a signalled cleanup is performed */
	private final long intervalMs;
	/** Used for signalling task progress */
	private final Object lock = new Object();
	/** Whether a cleanup has been requested */
	private boolean signalled = false;

	/**
	 * Creates the cleanup task
	 */
	public CleanupScheduler() {
		// The setting is in seconds; the product is computed in int arithmetic and only then
		// widened to long.
		intervalMs = ServiceContext.getConfiguration().getOption(CleanupIntervalSetting.class).intValue() * 1000;
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	protected void doWork() throws InterruptedException {
		synchronized (lock) {
			// The flag covers a signal() that arrives while this thread is not waiting, so the
			// request is not lost; several signals before the next pass merge into one cleanup.
			if (!signalled) {
				lock.wait();
			}
			signalled = false;
		}
		// The delay starts after the signal is consumed, so signals that arrive during the sleep
		// start another cycle afterwards.
		Thread.sleep(intervalMs);
		if (verbose) {
			log("Cleaning...");
		}
		ServiceContext.getConfiguration().getServiceRunner().isIdle();
	}
	
	/**
	 * Wakes up the task so that a cleanup is performed
	 * after the configured delay.
	 */
	public void signal() {
		synchronized (lock) {
			lock.notify();
			signalled = true;
		}
	}
}
