package com.dallator.util.logging;

import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * Base of the handlers that are attached to a logger so that the log can find them there (by type
 * or id, see {@link LogHelper}); they receive their entries through their own methods, so the
 * records the logger publishes are not kept.
 */
public class LogSink extends Handler {

	@Override
	public void publish(LogRecord record) {
		// entries arrive through the subclasses' own methods
	}

	@Override
	public void flush() {
		// nothing buffered
	}

	@Override
	public void close() {
		// nothing to release
	}
}
