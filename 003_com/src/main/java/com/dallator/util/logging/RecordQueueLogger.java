package com.dallator.util.logging;

import com.dallator.util.LogLevel;

import java.util.Queue;
import java.util.logging.LogRecord;

/**
 * Queue logger that stores {@link LogRecord}s. If entries were dropped because of the capacity limit,
 * {@link #getLogRecords()} starts with a warning record telling how many.
 *
 * @see QueueLogger
 */
public class RecordQueueLogger extends QueueLogger<LogRecord> {

	private static final String TRUNCATION_MESSAGE = "%d records truncated (log capacity is %d, consider increasing it)";

	/**
	 * Built once on the first getLogRecords call and then reused; records logged afterwards are
	 * not included.
	 */
	private LogRecord[] logRecords = null;

	/**
	 * Create a new logger that stores log records.
	 * @param handlerId for finding the logger later on.
	 * @param capacity if > 0, max capacity will be set. Set to 0 to use default. A negative capacity means unbounded.
	 */
	public RecordQueueLogger(String handlerId, int capacity) {
		super(handlerId, capacity);
	}

	@Override
	public void log(LogLevel level, String msg, Object... params) {
		log(new LogRecord(level.toJulLevel(), msg));
	}

	@Override
	public String getLevelName(LogRecord record) {
		return LogLevel.from(record.getLevel()).getName();
	}

	@Override
	public int getLevelNameMaxLength() {
		return LogLevel.getMaxLength();
	}

	public final synchronized LogRecord[] getLogRecords() {
		if (logRecords == null) {
			Queue<LogRecord> queue = getQueue();
			// One extra slot at the front for the truncation warning.
			logRecords = new LogRecord[queue.size() + (hasRemovedEntries() ? 1 : 0)];
			int index = 0;
			if (hasRemovedEntries()) {
				LogRecord msgRecord = new LogRecord(LogLevel.WARN.toJulLevel(), String.format(TRUNCATION_MESSAGE, getRemovedEntriesCount(), getMaxSize()));
				// The warning takes the timestamp of the oldest retained entry so it sorts before
				// all stored records.
				msgRecord.setMillis(getOldestEntry().getMillis());
				logRecords[index++] = msgRecord;
			}
			if (queue != null) {
				while (index < logRecords.length) {
					// Polling drains the queue, which is why the array is built once and cached.
					logRecords[index++] = queue.poll();
				}
			}
		}
		return logRecords;
	}
}
