/*
 * Static helpers for java.util.logging. They create a logger with no inherited handlers and search
 * a logger's handlers by id or by type, following forwarding handlers into the loggers they feed.
 */
package com.dallator.util.logging;

import com.dallator.security.SecureLogRecord;
import com.dallator.util.Log;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class LogUtil {

    public static Logger createIsolatedLogger() {
        Logger anonymousLogger = Logger.getAnonymousLogger();
        // Without parent handlers, records reach only the handlers added to this logger, and level
        // ALL lets every record through to them.
        anonymousLogger.setUseParentHandlers(false);
        anonymousLogger.setLevel(Level.ALL);
        return anonymousLogger;
    }


    public static java.util.logging.Logger getLogger(final Log log) {
        return log != null ? log.getLogger() : null;
    }


    public static ResourceLogHub findResourceHandler(final Logger logger) {
        return (ResourceLogHub)findHandlerOfType(logger, ResourceLogHub.class);
    }

    public static Log.HideServerDetailsSettings findLogSettings(final Logger logger) {
        return (Log.HideServerDetailsSettings)findHandlerOfType(logger, Log.HideServerDetailsSettings.class);
    }

    /**
     * Checks only the logger's own handlers, not those behind forwarding handlers; id must be
     * non-null once a LogBuffer is present, because equals is called on it.
     */
    public static LogBuffer<?> findHandlerById(final Logger logger, final String id) {
        if (logger != null) {
            final Handler[] handlers = logger.getHandlers();
            for (Handler h : handlers) {
                if (h instanceof LogBuffer && id.equals(((LogBuffer)h).getId())) {
                    return (LogBuffer)h;
                }
            }
        }
        return null;
    }


    /**
     * Searches depth-first in handler order: a direct match wins, otherwise each forwarding
     * handler's target logger is searched before the next handler is tried.
     */
    public static Handler findHandlerOfType(final Logger logger, final Class<? extends Handler> clazz) {
        if (logger != null) {
            final Handler[] handlers = logger.getHandlers();
            for (Handler h : handlers) {
                if (clazz.isInstance(h)) {
                    return h;
                } else if (h instanceof LoggerForwardingHandler) {
                    final Handler proxied = findHandlerOfType(((LoggerForwardingHandler)h).getLogger(), clazz);
                    if (proxied != null) {
                        return proxied;
                    }
                }
            }
        }
        return null;
    }

    public static LogRecord createSecureRecord(Level level, String msg, final boolean server) {
        // Non-server records get a null record type.
        return new SecureLogRecord(level, msg, server ? SecureLogRecord.RecordType.SERVER : null);
    }

}
