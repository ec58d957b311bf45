/*
 * Runs the conversion manager's cleanup once per wakeup request, after waiting the configured
 * interval. The wakeupPending flag keeps a wakeup that arrives while the loop is not waiting from
 * being lost.
 */
package com.dallator.pdfreactor.webservice.workers;

import com.dallator.pdfreactor.webservice.ServiceContext;
import com.dallator.pdfreactor.webservice.configuration.parameters.CleanupIntervalParam;
import com.dallator.util.webservice.ApplicationManager;
import com.dallator.util.webservice.task.Worker;
import com.dallator.util.webservice.task.WorkerTask;

@WorkerTask(name = "Cleaner")
public class ConversionCleaner extends Worker {

	private final long intervalMillis;
	private final Object lock = new Object();
	private boolean wakeupPending = false;

	public ConversionCleaner(ApplicationManager manager) {
		super(manager);
		// The parameter is in seconds, so a value of 30 gives 30000 milliseconds.
		intervalMillis = 1000 * ServiceContext.getConfiguration().getParam(
				CleanupIntervalParam.class).valueAsInteger();
	}

	protected void execute() throws InterruptedException {
		synchronized (lock) {
			// If wakeup already ran while the loop was busy, the flag is set and the loop skips
			// waiting.
			if (!wakeupPending) {
				lock.wait();
			}
			wakeupPending = false;
		}
		// Wakeups that arrive during this sleep set the flag again, which leads to exactly one
		// more cleanup run.
		Thread.sleep(intervalMillis);
		if (debug) {
			log("Cleaning...");
		}
		ServiceContext.getConfiguration().getConversionManager().cleanup();
	}

	public void wakeup() {
		synchronized (lock) {
			lock.notify();
			wakeupPending = true;
		}
	}

}
