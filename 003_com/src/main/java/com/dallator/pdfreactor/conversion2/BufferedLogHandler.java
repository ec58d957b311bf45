package com.dallator.pdfreactor.conversion2;

import com.dallator.security.SecureLogRecord;
import com.dallator.util.LogLevel;
import com.dallator.util.logging.RecordQueueLogger;

import java.util.logging.LogRecord;

/**
 * Keeps the records of one conversion's log that reach the given level, at most maxLines of them
 * (0: the default capacity), for the result and the text log. With an untrusted API, records that
 * tell details of the server are not kept. The handler is registered under its simple class name,
 * so that the converter finds it on its logger.
 */
public class BufferedLogHandler extends RecordQueueLogger {

	private final LogLevel level;

	private final boolean untrusted;

	public BufferedLogHandler(LogLevel level, boolean untrusted, int maxLines) {
		super(BufferedLogHandler.class.getSimpleName(), maxLines);
		this.level = level;
		this.untrusted = untrusted;
	}

	@Override
	public void publish(LogRecord record) {
		if (record == null || record.getLevel().intValue() < level.toJulLevel().intValue()) {
			return;
		}
		if (untrusted && SecureLogRecord.isType(record, SecureLogRecord.RecordType.SERVER)) {
			return;
		}
		log(record);
	}

	/**
	 * The kept records, formatted one a line.
	 */
	public String getTextLog() {
		StringBuilder text = new StringBuilder();
		for (LogRecord record : getLogRecords()) {
			text.append(Diagnostics.formatRecord(record)).append('\n');
		}
		return text.toString();
	}
}
