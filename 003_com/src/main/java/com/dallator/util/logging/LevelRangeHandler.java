package com.dallator.util.logging;

import com.dallator.security.SecureLogRecord;
import com.dallator.util.TextUtils;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Decorator class for a Handler that changes the log level of messages which fall in a specified range
 * to the lower level of that range before passing them to the wrapped logger.
 *
 */
public class LevelRangeHandler extends Handler {

	private final Logger logger;

	private final String prefix;
	private final Level level;

	private final int lowerBound;
	private final int upperBound;

	/**
	 * Create a new decorating handler. All messages get the prefix; messages whose level is greater than the
	 * lower level and less than the upper level are published at the lower level.
	 * @param logger for delegation
	 * @param prefix prepended to the message
	 * @param lowerLevel exclusive lower bound of the level
	 * @param upperLevel exclusive higher bound of the level
	 */
	public LevelRangeHandler(Logger logger, String prefix, Level lowerLevel, Level upperLevel) {
		this.logger = logger;
		this.prefix = TextUtils.toStringOrEmpty(prefix);
		this.level = lowerLevel;

		// Compared via Level.intValue(), both bounds exclusive. Example: lower INFO (800), upper
		// SEVERE (1000) turns WARNING (900) into INFO, while INFO and SEVERE keep their level.
		this.lowerBound = lowerLevel.intValue();
		this.upperBound = upperLevel.intValue();
	}

	public Logger getLogger() {
		return logger;
	}

	public Level getRangeLevel() {
		return level;
	}

	@Override
	public void publish(LogRecord logRecord) {
		int logLevel = logRecord.getLevel().intValue();
		// The delegate gets a new record built only from the level, the prefixed message and the
		// server record type.
		logger.log(LogHelper.createSecureRecord(logLevel > lowerBound && logLevel < upperBound ? this.level : logRecord.getLevel(), this.prefix + logRecord.getMessage(), SecureLogRecord.isType(logRecord, SecureLogRecord.RecordType.SERVER)));
	}

	@Override
	public void flush() {
	}

	@Override
	public void close() {
	}

}
