package com.dallator.pdfreactor.webservice.tasks;

import com.dallator.pdfreactor.webservice.ServiceContext;

/**
 * A background task that repeats its work until it is interrupted. Can be configured to
 * log its activity to the service log.
 *  
 */
public abstract class Worker implements Runnable {

	/** Label used at the start of each log line */
	private final String tag;
	/** Whether the service runs in debug mode */
	protected final boolean verbose;

	/**
	 * Creates task
	 */
	protected Worker() {
		// Read once at construction, so changing the debug option later has no effect on workers
		// already created.
		verbose = ServiceContext.getConfiguration().isDebug();
		tag = "[" + readTaskName() + "] ";
	}

	/**
	 * Main task body - will be continuously repeated until the task is stopped
	 */
	@Override
	public void run() {
		onStart();
		try {
			// Thread.interrupted() clears the interrupt flag; any other exception from doWork()
			// also ends the loop, and onStop() runs in every case.
			while (!Thread.interrupted()) {
				doWork();
			}
		} catch (InterruptedException e) {
			// normal behavior, stop thread
		} catch (Exception e) {
			// not expected, the thread is stopped
			if (verbose) {
				e.printStackTrace();
			}
		}
		onStop();
	}
	
	/**
	 * Implementations of this method should contain the body of the
	 * task which will be looped until a reason for breaking is present.
	 * @throws InterruptedException When the task is interrupted
	 */
	protected abstract void doWork() throws InterruptedException;

	/**
	 * Called when the thread is starting
	 */
	protected void onStart() {
		if (verbose) {
			log("Started");
		}
	}

	/**
	 * Called when the thread is stopping
	 */
	protected void onStop() {
		if (verbose) {
			log("Stopped");
		}
	}
	
	/**
	 * Writes a log message, respecting the verbosity settings
	 * @param message Message to log
	 */
	protected void log(String message) {
		// Tasks annotated verbose are logged only in debug mode, all others always; records still
		// go out at FINE level, so the logger level can filter them further.
		if (!isVerbose() || verbose) {
			ServiceContext.getLogger().fine(tag + message);
		}
	}
	
	/**
	 * Resolves that task's name
	 * @return Name of the task specified in its class annotation
	 */
	private String readTaskName() {
		// Without the annotation the simple class name becomes the log tag.
		TaskInfo info = getClass().getAnnotation(TaskInfo.class);
		if (info != null) {
			return info.name();
		}
		return getClass().getSimpleName();
	}
	
	/**
	 * Resolves whether the task is only logged when the service is set to debug
	 * @return verbose state
	 */
	private boolean isVerbose() {
		TaskInfo info = getClass().getAnnotation(TaskInfo.class);
		if (info != null) {
			return info.verbose();
		}
		return false;
	}
}
