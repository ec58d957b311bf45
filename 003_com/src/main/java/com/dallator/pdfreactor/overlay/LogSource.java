/*
 * Collects log records in the MemoryLogBuffer it extends. It keeps only records at or above the
 * configured level, and drops those SecureLogRecord marks as server records when
 * excludeServerRecords is set. Subclasses supply getTextLog to render the buffered records as
 * text.
 */
package com.dallator.pdfreactor.overlay;

import com.dallator.security.SecureLogRecord;
import com.dallator.util.logging.MemoryLogBuffer;

import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * A log source that caches all messages and returns them on request.
 */
public abstract class LogSource extends MemoryLogBuffer
{

    private static final Level DEFAULT_LEVEL = Level.ALL;

    private final boolean excludeServerRecords;

    private final Level level;

    public LogSource()
    {
        // Defaults to accepting all levels, keeping server records, and passing a buffer size of 0
        // to MemoryLogBuffer.
        this(null, false, 0);
    }

    public LogSource(final Level level, final boolean excludeServerRecords, final int bufferSize)
    {
        super(LogSource.class.getSimpleName(), bufferSize);
        this.level = (level != null ? level : DEFAULT_LEVEL);
        this.excludeServerRecords = excludeServerRecords;
    }

    @Override
    public void publish(final LogRecord record)
    {
        if (isLoggable(record))
        {
            logRecord(record);
        }
    }

    private void logRecord(final LogRecord record)
    {
        log(record);
    }

    /**
     * Records live only in the buffer, so there is nothing to flush or release.
     */
    @Override
    public void flush()
    {
    }

    @Override
    public void close() throws SecurityException
    {
    }

    /**
     * With level WARNING, a SEVERE record passes and an INFO record is dropped. A server record
     * passes only while excludeServerRecords is false.
     */
    private boolean isLoggable(final LogRecord record)
    {
        return  (!SecureLogRecord.isType(record, SecureLogRecord.RecordType.SERVER) || !excludeServerRecords) &&
                record.getLevel().intValue() >= level.intValue();
    }

    public abstract String getTextLog();

    @Override
    public void log(Level level, String s, Object... objects)
    {

    }
}
