package com.dallator.util.jclclone;

import java.util.logging.Logger;

/**
 * Thread local logger and its context (category).
 */
public class ThreadLogger {
	private static final ThreadLocal<ThreadLogger> THREAD_CONTAINER = new ThreadLocal<>();
	private static final ThreadLogger EMPTY_CONTAINER = new ThreadLogger(null, null);

	final Logger logger;
    final String context;


	static {
		// This fills the slot only for the thread that loads the class; get covers every other
		// thread.
		THREAD_CONTAINER.set(EMPTY_CONTAINER);
	}

	private ThreadLogger(Logger logger, String context) {
		this.logger = logger;
		this.context = context;
	}


	
	/**
	 * Sets the logger and context of the current thread.
	 * 
	 * @param logger
	 *            the logger (or null to unset it)
	 * @param context
	 *            the context to set
	 */
	public static void init(Logger logger, String context) {
		// A null logger stores the shared empty container and drops the given context.
		THREAD_CONTAINER
				.set(logger == null ? EMPTY_CONTAINER : new ThreadLogger(logger, context));
	}

	/** Unsets the logger of the current thread. */
	public static void release() {
		init(null, null);
	}

	/**
	 * @return the logger and context of the current thread
	 */
	static ThreadLogger get() {
		ThreadLogger logger = THREAD_CONTAINER.get();
		// threads that never called init have no entry yet
		return logger == null ? EMPTY_CONTAINER : logger;
	}
}
