package com.dallator.util.jclclone;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Limited log implementation without dependency on Apache JCL.
 * 
 * <p>
 * Messages go to the logger set for the current thread in
 * {@link ThreadLogger}. The thread's context, the level name and the log ID
 * prefix each message when they are not empty.
 * 
 * <p>
 * The following levels corresponds to this implementation mapping of
 * {@link java.util.logging.Level java.util.logging.Level}:
 * <ul>
 * <li>CRITICAL (fatal) -> WARNING</li>
 * <li>VERBOSE (all others) -> FINER</li>
 * </ul>
 */
public class LogImpl implements Log {

	/**
	 * Only fatal logs at WARNING; every other level, error and warn included, logs at FINER.
	 */
	private static final Level CRITICAL_LEVEL = Level.WARNING;
	private static final Level VERBOSE_LEVEL = Level.FINER;

	private String id;

	/**
	 * May be null or empty, in which case no ID prefix is written.
	 */
	LogImpl(String id) {
		this.id = id;
	}

	@Override
	public void trace(Object object) {
		trace(object, null);
	}

	@Override
	public void trace(Object object, Throwable throwable) {
		log(object, throwable, "trace", false);
	}

	@Override
	public void info(Object object) {
		info(object, null);
	}

	@Override
	public void info(Object object, Throwable throwable) {
		log(object, throwable, "info", false);
	}

	@Override
	public void warn(Object object) {
		warn(object, null);
	}

	@Override
	public void warn(Object object, Throwable throwable) {
		log(object, throwable, "warn", false);
	}

	@Override
	public void debug(Object object) {
		debug(object, null);
	}

	@Override
	public void debug(Object object, Throwable throwable) {
		log(object, throwable, "debug", false);
	}

	@Override
	public void error(Object object) {
		error(object, null);
	}

	@Override
	public void error(Object object, Throwable throwable) {
		log(object, throwable, "error", false);
	}

	@Override
	public void fatal(Object object) {
		fatal(object, null);
	}

	@Override
	public void fatal(Object object, Throwable throwable) {
		log(object, throwable, "fatal", true);
	}

	/**
	 * All levels but fatal share the verbose check, so these five always give the same answer.
	 */
	@Override
	public boolean isTraceEnabled() {
		return hasLevel(false);
	}

	@Override
	public boolean isInfoEnabled() {
		return hasLevel(false);
	}

	@Override
	public boolean isWarnEnabled() {
		return hasLevel(false);
	}

	@Override
	public boolean isDebugEnabled() {
		return hasLevel(false);
	}

	@Override
	public boolean isErrorEnabled() {
		return hasLevel(false);
	}

	@Override
	public boolean isFatalEnabled() {
		return hasLevel(true);
	}

	/**
	 * Logs a message.
	 * 
	 * <p>
	 * If the current thread's logger has a matching level, the message is
	 * prefixed with the thread's context, the level name and the log ID and
	 * passed to that logger. If a throwable is given and verbose logging is
	 * enabled, its {@link Throwable#printStackTrace() stack trace} is logged
	 * as well.
	 * 
	 * @param object
	 *            the message objects (can be any object instance)
	 * @param throwable
	 *            the thrown
	 * @param level
	 *            the level name
	 * @param critical
	 *            true if this is a critical message, false if verbose
	 */
	private void log(Object object, Throwable throwable, String level,
			boolean critical) {

		// A null message logs nothing, not even the stack trace of a given throwable.
		if (object == null) {
			return;
		}
		// Looked up on every call, so one instance follows whichever logger the current thread has
		// set.
		ThreadLogger logger = ThreadLogger.get();
		if (!hasLevel(logger.logger, critical)) {
			return;
		}

		StringBuilder sb = new StringBuilder();
		// Example: context "job", level "warn", ID "LogImpl" and message "done" give "job: warn:
		// LogImpl: done"; null or empty parts are left out.
		sb.append(toPrefix(logger.context));
		sb.append(toPrefix(level));
		sb.append(toPrefix(id));
		sb.append(object);
		logger.logger.log(getLevel(critical), sb.toString());
		// The stack trace is a separate FINER record, so a fatal message on a logger set to
		// WARNING or INFO is logged without it.
		if (throwable != null && hasLevel(logger.logger, false)) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			throwable.printStackTrace(pw);
			logger.logger.log(getLevel(false), sw.toString());
		}
	}

	/**
	 * Gets message prefix.
	 * 
	 * <p>
	 * If provided <code>id</code> is null or empty then an empty string is
	 * returned. In any other case it is returned the colon-terminated value.
	 * 
	 * @param id
	 *            the prefix text
	 * @return the message prefix
	 */
	private static String toPrefix(String id) {
		return id == null || id.isEmpty() ? "" : (id + ": ");
	}

	/**
	 * Gets log level from criticality.
	 * 
	 * @param critical
	 *            true for critical message or false for verbose message
	 * @return the log level
	 */
	private static Level getLevel(boolean critical) {
		return critical ? CRITICAL_LEVEL : VERBOSE_LEVEL;
	}

	/**
	 * Checks if the current thread's logger has requested level.
	 * 
	 * @param critical
	 *            true to check for critical level or false for verbose level
	 * @return true if specified level logging has been set or false otherwise
	 */
	private static boolean hasLevel(boolean critical) {
		return hasLevel(ThreadLogger.get().logger, critical);
	}

	/**
	 * Checks if specified <code>logger</code> has requested level.
	 * 
	 * @param logger
	 *            the logger
	 * @param critical
	 *            true to check for critical level or false for verbose level
	 * @return true if specified level logging has been set or false otherwise
	 */
	private static boolean hasLevel(Logger logger, boolean critical) {
		// Only the logger's own level counts: getLevel returns null when the level is inherited,
		// which disables logging here. Lower intValue means more verbose, e.g. FINE (500) enables
		// WARNING (900) but not FINER (400).
		return logger != null
				&& logger.getLevel() != null
				&& logger.getLevel().intValue() <= getLevel(critical).intValue();
	}
}
