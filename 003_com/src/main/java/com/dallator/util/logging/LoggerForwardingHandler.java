/*
 * Logs every record again on another logger with a fixed prefix on the message, and replaces the
 * level of records that fall strictly between two bounds.
 */
package com.dallator.util.logging;

import com.dallator.security.SecureLogRecord;
import com.dallator.util.StringUtils;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * A Handler that forwards all messages to a different {@link Logger} with a prefix for the message,
 * mapping levels between the two bounds to a different level.
 */
public class LoggerForwardingHandler extends Handler {

    private final Logger logger;

    private final String prefix;

    private final Level mappedLevel;

    private final int lowerBound;

    private final int upperBound;

    public LoggerForwardingHandler(final Logger logger, final String prefix, final Level level, final Level upperBound) {
        this.logger = logger;
        this.prefix = StringUtils.toStringOrEmpty(prefix);
        mappedLevel = level;
        lowerBound = level.intValue();
        this.upperBound = upperBound.intValue();
    }

    public Logger getLogger() {
        return logger;
    }

    public Level getMappedLevel() {
        return mappedLevel;
    }

    @Override
    public void publish(final LogRecord record) {
        final int level = record.getLevel().intValue();
        // Both bounds are exclusive: with FINE and INFO, CONFIG (700) becomes FINE, while INFO
        // (800) and WARNING (900) keep their own levels.
        final Level mappedLevel = level > lowerBound && level < upperBound ? this.mappedLevel : record.getLevel();
        // The forwarded record is built from only the mapped level, the prefixed message text and
        // whether the original is a server record.
        final LogRecord clone = LogUtil.createSecureRecord(mappedLevel, prefix + record.getMessage(), SecureLogRecord.isType(record, SecureLogRecord.RecordType.SERVER));
        logger.log(clone);
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
}
