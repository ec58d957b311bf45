package com.dallator.util.logging;

import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * A {@link Handler} implementation that simply forwards each log record to each of its loggers.
 */
public class MulticastHandler extends Handler {

    private final Logger[] loggers;

    /**
     * The array is kept without copying; null entries and a null array are both skipped when
     * publishing.
     */
    public MulticastHandler(final Logger... loggers) {
        this.loggers = loggers;
    }

    @Override
    public void publish(final LogRecord record) {
        if (loggers != null) {
            for (Logger l : loggers) {
                if (l != null) {
                    l.log(record);
                }
            }
        }
    }

    @Override
    public void flush() {
        // Nothing
    }

    @Override
    public void close() throws SecurityException {
        // Nothing
    }

    protected Logger[] getLoggers() {
        return loggers;
    }
}
