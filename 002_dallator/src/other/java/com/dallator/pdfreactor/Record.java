/*
 * Keeps a java.util.logging record along with its time, message, a numeric level mapped by
 * LogRecordFormatter and a display level name. toString formats from the wrapped record, passing
 * the chosen level name and the option flags.
 */
package com.dallator.pdfreactor;

import com.dallator.pdfreactor.log.util.LogRecordFormatter;

import java.util.logging.LogRecord;

/**
 * Wraps a {@link LogRecord} and maps its level to the levels defined by
 * PDFreactor.
 */
public class Record {

	private final LogRecord logRecord;

	private final long timestamp;

	private final int level;

	private final String levelName;

	private final String message;

	private final int flags;

	/**
	 * Package-private shortcut: the level name comes from the record itself, and flags are zero.
	 */
	Record(LogRecord logRecord) {

		this(logRecord, null, 0);

	}

	public Record(LogRecord logRecord, String levelName, int options) {

		this.logRecord = logRecord;

		this.timestamp = logRecord.getMillis();

		// Mapping

		this.level = LogRecordFormatter.mapLevel(logRecord.getLevel());

		// A null levelName falls back to the java.util.logging level name, for example WARNING.
		this.levelName = levelName != null ? levelName : logRecord
				.getLevel().getName();

		this.message = logRecord.getMessage();

		this.flags = options;

	}

	public long getTimestamp() {

		return this.timestamp;

	}

	public int getLevel() {

		return this.level;

	}

	public String getLevelName() {

		return this.levelName;

	}

	public String getMessage() {

		return this.message;

	}

	/**
	 * Formats from the wrapped record and not from the copied fields, so the stored level name and
	 * flags reach the formatter.
	 */
	@Override
	public String toString() {

		return LogRecordFormatter.format(
				this.logRecord, this.levelName, this.flags);

	}

}
