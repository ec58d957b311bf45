/*
 * Stores java.util.logging records in the buffer and exports them as an array, with a warning
 * record first when the bounded queue dropped entries.
 */
package com.dallator.util.logging;

import java.util.Queue;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * A <code>Handler</code> that logs log records into an internal buffer that can
 * be retrieved programmatically.
 * 
 */
public class MemoryLogBuffer extends LogBuffer<LogRecord>  {

    private static final String TRUNCATED_MESSAGE = "%d records truncated (log capacity is %d, consider increasing it)";

    private LogRecord[] records = null;

    public MemoryLogBuffer(final String id, final int capacity) {
    	super(id, capacity);
    }

    @Override
    public void log(final Level level, final String message, final Object... params) {
        final LogRecord entry = new LogRecord(level, message);
        log(entry);
    }

    @Override
    public String getLevelName(final LogRecord record) {
        return record.getLevel().getName();
    }

    @Override
    public int getLevelNameMaxLength() {
        return 0;
    }

    public final synchronized LogRecord[] getLogRecords() {
        // The first call drains the queue into a cached array; later calls return that same array,
        // which lacks anything logged since.
        if (records == null) {
            final Queue<LogRecord> entries = getEntries();
            records = new LogRecord[entries.size() + (hasRemovedEntries() ? 1 : 0)];
            int index = 0;
            if (hasRemovedEntries()) {
                // For example, with capacity 3 and 5 records logged, 2 were removed, so the 4-slot
                // array holds this warning and then the 3 kept records.
                final LogRecord record = new LogRecord(Level.WARNING, String.format(TRUNCATED_MESSAGE, getRemovedEntriesCount(), getMaxSize()));
                // This is read before the loop polls the queue, while the oldest kept entry is
                // still there.
                record.setMillis(getOldestEntry().getMillis());
                records[index++] = record;
            }
            if (entries != null) {
                while (index < records.length) {
                    records[index++] = entries.poll();
                }
            }
        }
        return records;
    }
}
