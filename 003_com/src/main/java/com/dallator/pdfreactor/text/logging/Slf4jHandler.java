/*
 * Publishes JUL log records through one SLF4J logger named after the PDFreactor class. It maps
 * each record's level through LogLevel and passes only the raw message text, not its parameters or
 * exception.
 */
package com.dallator.pdfreactor.text.logging;

import com.dallator.pdfreactor.PDFreactor;
import com.dallator.util.LogLevel;

import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Java Util {@link Handler} redirecting log events to SLF4J.
 */
public class Slf4jHandler extends Handler {

    /**
     * All records go to this logger whatever JUL logger they came from.
     */
    private final Logger slf4jLogger = LoggerFactory.getLogger(PDFreactor.class);

    /**
     * Nothing is buffered, so there is nothing to flush or close.
     */
    @Override
    public void close() throws SecurityException {
    }

    @Override
    public void flush() {
    }

    @Override
    public void publish(LogRecord record) {
        LogLevel level = LogLevel.from(record.getLevel());
        String m = record.getMessage();
        // ERROR and FATAL both go to error, and a level not covered by a case is dropped.
        switch(level) {
            case DEBUG:
                slf4jLogger.debug(m);
                break;
            case WARN:
                slf4jLogger.warn(m);
                break;
            case INFO:
                slf4jLogger.info(m);
                break;
            case ERROR:
                // falls-through
            case FATAL:
                slf4jLogger.error(m);
                break;
            case TRACE:
                slf4jLogger.trace(m);
                break;
        }
    }
}
