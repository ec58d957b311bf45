/*
 * Small helpers for java.util.logging: building an isolated logger, finding specific handler types
 * on a logger, and creating secure log records. Handler searches look through the logger's
 * handlers in order and, for findHandler, also into loggers wrapped by LevelRangeHandler.
 */
package com.dallator.util.logging;

import com.dallator.security.SecureLogRecord;
import com.dallator.util.Log;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LogHelper {

	/**
	 * Without parent handlers and with level ALL, every record reaches only this logger's own
	 * handlers.
	 */
	public static Logger createAnonymousLogger() {
		Logger logger = Logger.getAnonymousLogger();
		logger.setUseParentHandlers(false);
		logger.setLevel(Level.ALL);
		return logger;
	}

	public static Logger toLogger(Log log) {
		return log != null ? log.getLogger() : null;
	}

	public static ResourceLogger findResourceLogger(Logger logger) {
		return (ResourceLogger) findHandler(logger, ResourceLogger.class);
	}

	public static SecureLogSink findSecureSink(Logger logger) {
		return (SecureLogSink) findHandler(logger, SecureLogSink.class);
	}

	public static Log.HideServerDetailsSettings findLogBuffer(Logger logger) {
		return (Log.HideServerDetailsSettings) findHandler(logger, Log.HideServerDetailsSettings.class);
	}

	/**
	 * Only direct handlers are searched, unlike findHandler; id must be non-null once a
	 * QueueLogger handler is met.
	 */
	public static QueueLogger<?> findHandlerById(Logger logger, String id) {
		if (logger != null) {
			for (Handler handler : logger.getHandlers()) {
				if (handler instanceof QueueLogger) {
					if (id.equals(((QueueLogger<?>)handler).getId())) {
						return (QueueLogger<?>) handler;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Depth-first: the first match in handler order wins, and a LevelRangeHandler is searched
	 * through its wrapped logger before the next sibling handler.
	 */
	public static Handler findHandler(Logger logger, Class<? extends Handler> handlerClass) {
		if (logger != null) {
			for (Handler handler : logger.getHandlers()) {
				if (handlerClass.isInstance(handler)) {
					return handler;
				} else if (handler instanceof LevelRangeHandler) {
					Handler nested = findHandler(((LevelRangeHandler) handler).getLogger(), handlerClass);
					if (nested != null) return nested;
				}
			}
		}
		return null;
	}

	/**
	 * Non-server records get a null record type.
	 */
	public static SecureLogRecord createSecureRecord(Level level, String message, boolean isServerRecord) {
		return new SecureLogRecord(level, message, isServerRecord ? SecureLogRecord.RecordType.SERVER : null);
	}

}
