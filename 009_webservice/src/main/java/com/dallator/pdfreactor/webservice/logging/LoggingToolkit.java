/*
 * Builds the per-conversion loggers of the web service and tags log records with an identifier of
 * their source. createConversionLogger creates an anonymous logger that does not pass records to
 * parent handlers. Its one handler either comes from the configured HandlerFactory or adds records
 * to a WebserviceLog. Handlers made by that factory stamp each record through addRecordIdentifier,
 * and formatMessage later reads the stamp back through getRecordIdentifier to prefix the message,
 * for example "[Web Service]message" when no stamp is present.
 */
package com.dallator.pdfreactor.webservice.logging;

import com.dallator.pdfreactor.Configuration;
import com.dallator.pdfreactor.util.Toolkit;
import com.dallator.pdfreactor.webservice.ServiceContext;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceLog;
import com.dallator.security.SecureLogRecord;
import com.dallator.util.webservice.HandlerFactory;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Filter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class LoggingToolkit {

	/**
	 * Fallback identifier used by getRecordIdentifier and by handlers created with a null id.
	 */
	public static final String WEB_SERVICE_ID = "Web Service";

	public static final PrintStream DEFAULT_PRINT_STREAM = System.err;
	/**
	 * The first %s is the record identifier and the second is the formatted message text.
	 */
	private static final String MESSAGE_FORMAT = "[%s]%s";

	public static String formatMessage(LogRecord record) {
		return String.format(MESSAGE_FORMAT, getRecordIdentifier(record), Toolkit.getFormattedLogMessage(record));
	}
	
	public static Logger createConversionLogger(String handlerId, WebserviceLog log, Level level, boolean logServerMessages, boolean factoryMode, boolean logCheckMode) {
		Logger conversionLogger = Logger.getAnonymousLogger();
		conversionLogger.setLevel(level);
		conversionLogger.setUseParentHandlers(false);

		Handler logHandler;
		Filter filter = null;
		// In log check mode the filter passes a record only if its level is at least the server
		// log level from the current configuration. The filter is applied in both handler modes.
		if (logCheckMode) {
			filter = new Filter() {

				@Override
				public boolean isLoggable(LogRecord record) {
					recordLogged(record);
					return record.getLevel().intValue() >= ServiceContext.getConfiguration().getServerLogLevel().intValue();
				}

				private void recordLogged(LogRecord record) {
					
				}
				
			};
		}
		
		// In factory mode the handler id is given to the configured HandlerFactory, so the log
		// handler is whatever that factory returns for it.
		if (factoryMode) {
			HandlerFactory handlerFactory = ServiceContext.getConfiguration().getHandlerFactory();
			logHandler = handlerFactory.createHandler(handlerId);
		} else {
			logHandler = new Handler() {

				@Override
				public void publish(LogRecord record) {
					// isLoggable applies the handler's level and the filter set below, so in log
					// check mode it also applies the server log level.
					if ((!factoryMode && !logServerMessages || !SecureLogRecord.isType(record, SecureLogRecord.RecordType.SERVER)) && isLoggable(record)) {
						log.addRecord(record);
					}
				}

				@Override
				public void flush() {
					// nothing to do
				}

				@Override
				public void close() throws SecurityException {
					// nothing to do
				}
			};
		}
		
		// The filter is attached after either branch has run, so it covers factory-made handlers
		// as well as the in-memory one.
		if (filter != null) {
			logHandler.setFilter(filter);
		}
		
		conversionLogger.addHandler(logHandler);

		return conversionLogger;
	}

	public static Level createLogLevel(Configuration.LogLevel logLevel) {
		return Toolkit.convertLogLevel(logLevel);
	}

	public static Configuration.LogLevel createLogLevel(Level logLevel) {
		return Toolkit.convertLogLevel(logLevel);
	}

	/**
	 * Maps JDK levels to integer codes: SEVERE gives 3, WARNING 2, INFO and CONFIG 1, FINE and
	 * FINER 0, OFF 4. Any other level, such as FINEST or ALL, gives -1.
	 */
	public static int parseLogLevel(Level level) {
		if (level.equals(Level.SEVERE)) {
			return 3;
		} else if (level.equals(Level.WARNING)) {
			return 2;
		} else if (level.equals(Level.INFO) || level.equals(Level.CONFIG)) {
			return 1;
		} else if (level.equals(Level.FINE) || level.equals(Level.FINER)) {
			return 0;
		} else if (level.equals(Level.OFF)) {
			return 4;
		} else {
			return -1;
		}
	}

	/**
	 * Adds a {@link RecordIdentifier} to the log record unless the record already has one.
	 */
	static void addRecordIdentifier(LogRecord record, String identifier) {
		Object[] parameters = record.getParameters();
		// Arrays.asList returns a fixed-size list, so the parameters are copied into an ArrayList
		// before a new element can be added.
		List<Object> parameterList = parameters != null ? new ArrayList<>(Arrays.asList(parameters)) : new ArrayList<>();
		boolean hasRecordIdentifier = parameterList.stream().anyMatch(p -> p instanceof RecordIdentifier);

		// The first identifier wins: when a record passes through a second delegating handler, the
		// id from the first one is kept.
		if (!hasRecordIdentifier) {
			parameterList.add(new RecordIdentifier(identifier));
		}
		// The parameter array is replaced even when nothing was added.
		record.setParameters(parameterList.toArray(new Object[parameterList.size()]));
	}

	/**
	 * Returns the id of the last RecordIdentifier among the parameters. If there is none, or its
	 * id is null, it returns WEB_SERVICE_ID.
	 */
	static String getRecordIdentifier(LogRecord record) {
		String identifier = null;
		Object[] parameters = record.getParameters();
		if (parameters != null && parameters.length > 0) {
			for (Object parameter : parameters) {
				if (parameter instanceof RecordIdentifier) {
					identifier = ((RecordIdentifier) parameter).getId();
				}
			}
		}

		return identifier != null ? identifier : WEB_SERVICE_ID;
	}

	/**
	 * Private marker type, so a normal message parameter can never be mistaken for an identifier.
	 */
	private static class RecordIdentifier {

		private final String id;

		public RecordIdentifier(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}
	}
}
