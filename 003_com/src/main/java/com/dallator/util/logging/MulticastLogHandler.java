package com.dallator.util.logging;

import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * {@link Handler} which writes to set of loggers.
 *
 */
public class MulticastLogHandler extends Handler {

	private final Logger[] loggers;

	/**
	 * Create a new multicast logger.
	 * @param loggers write target loggers.
	 */
	public MulticastLogHandler(Logger... loggers) {
		// Null entries, or a null array, are skipped in publish.
		this.loggers = loggers;
	}

	@Override
	public void publish(LogRecord record) {
		// The same record goes to every logger, each applying its own level and filters.
		if (loggers != null) {
			for (Logger logger : loggers) {
				if (logger != null) {
					logger.log(record);
				}
			}
		}
	}

	/**
	 * Records are passed on immediately, so there is nothing to flush or close.
	 */
	@Override
	public void close() throws SecurityException {
	}

	@Override
	public void flush() {
	}

	protected Logger[] getLoggers() {
		return loggers;
	}

}
