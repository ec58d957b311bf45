package com.dallator.pdfreactor;

import com.dallator.pdfreactor.conversion2.Diagnostics;
import com.dallator.util.LogLevel;

import java.util.logging.LogRecord;

/**
 * A single log message.
 */
public class Record {

    private final LogRecord record;

    private final long timestamp;

    private final int level;

    private final String levelName;

    private final String message;

    private final int maxLength;


    /**
     * Creates a new Record.
     * 
     * @param record the source {@link LogRecord}.
     */
    Record(final LogRecord record) {
        // The name comes from LogLevel's mapping of the record's level, and the length from
        // LogLevel.getMaxLength().
        this(record, LogLevel.from(record.getLevel()).getName(), LogLevel.getMaxLength());
    }


    /**
     * Creates a new Record.
     * 
     * @param record the source {@link LogRecord}.
     * @param levelName a level name or null to use the name of the record's level.
     * @param maxLength the length passed on when formatting the record
     */
    public Record(final LogRecord record, final String levelName, final int maxLength) {
        this.record = record;
        this.timestamp = record.getMillis();
        // Stores the number Diagnostics assigns to the record's level.
        this.level = Diagnostics.levelValue(record.getLevel());
        // A null levelName falls back to the java.util.logging level name.
        this.levelName = levelName != null ? levelName : record.getLevel().getName();
        this.message = record.getMessage();
        this.maxLength = maxLength;
    }


    /**
     * @return the timestamp of this record in milliseconds, as returned by {@link LogRecord#getMillis()}
     */
    public long getTimestamp() {
        return timestamp;
    }


    public int getLevel() {
        return level;
    }


    public String getLevelName() {
        return levelName;
    }


    public String getMessage() {
        return message;
    }


    @Override
    public String toString() {
        // Formats the original LogRecord, not the message copied into this record.
        return Diagnostics.formatRecord(record, levelName, maxLength);
    }
}
