package com.dallator.util.logging;

import com.dallator.util.StringUtil;
import com.dallator.util.annotations.SecurityAware;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helper class which can intercept writing to the Java runtime {@link System#out}
 * or {@link System#err} {@link PrintStream} streams and redirect them to a 
 * {@link Logger}.
 * <p>
 * If {@link #init()} is called at some point, it must be run before 
 * any code involving logging takes place.
 */
@SecurityAware(enabled = true)
public class ConsoleInterceptor {

	/**
	 * Captured during class init, before the static block replaces the console streams, so these
	 * still point at the real console.
	 */
	public static final PrintStream SYSTEM_OUT = System.out;
	public static final PrintStream SYSTEM_ERR = System.err;

	private static final Level OUT_LEVEL   = Level.INFO;
	private static final Level ERR_LEVEL   = Level.SEVERE;
	private static final String OUT_PREFIX = "Out: ";
	private static final String ERR_PREFIX = "Err: ";

	/**
	 * Fixed once at class init; setting the property later has no effect.
	 */
	private static final boolean ACTIVE;
	private static ThreadLocal<Logger> THREAD_LOCAL_LOGGER = null;
	private static ThreadLocal<Boolean> THREAD_LOCAL_PREVENT_RECURSION = null;

	private static class LoggerOutputStream 
		extends OutputStream 
	{
		private final PrintStream defaultStream;
		private final String prefix;
		private final Level logLevel;

		public LoggerOutputStream(boolean forErr) {
			if (forErr) {
				defaultStream = SYSTEM_ERR;
				prefix = ERR_PREFIX;
				logLevel = ERR_LEVEL;
			}
			else {
				defaultStream = SYSTEM_OUT;
				prefix = OUT_PREFIX;
				logLevel = OUT_LEVEL;
			}
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			Logger logger = getLogger();
			// The recursion flag sends output made while a record is being logged, such as a
			// handler writing to the console, to the real stream instead of looping back here.
			if (logger != null && THREAD_LOCAL_PREVENT_RECURSION.get() == null) {
				String s = new String(b, off, len, StringUtil.CHARSET);

				// Blank writes, such as the lone newline from println, are dropped when logging so
				// they make no empty records.
				if(s.trim().length() > 0) {
					// Remove trailing new lines, will be added again automatically
					while (s.endsWith("\n") || s.endsWith("\r")) {
						s = s.substring(0, s.length() - 1);
					}

					// Add prefix
					s = prefix + s;

					// If log throws, the flag stays set and this thread's later output goes to the
					// real console.
					THREAD_LOCAL_PREVENT_RECURSION.set(true);
					logger.log(logLevel, s);
					THREAD_LOCAL_PREVENT_RECURSION.remove();
				}
			}
			else {
				defaultStream.write(b, off, len);
			}
		}
		@Override
		public void write(int b) throws IOException {
			// A single byte becomes a one-byte string; a multi-byte character split across calls
			// is decoded in pieces.
			write(new byte[] { (byte) b }, 0, 1);
		}
		@Override
		public void write(byte[] b) throws IOException {
			write(b, 0, b.length);
		}
		private Logger getLogger() {
			// Per-thread logger first, then the global one; with neither, writes go to the real
			// console.
			return getLoggerForCurrentThreat() != null ? getLoggerForCurrentThreat() : getConsoleLogger();
		}
	}

	static {
		ACTIVE = "true".equalsIgnoreCase(System.getProperty("com.dallator.interceptConsoleOutput"));
		if (ACTIVE) {
			THREAD_LOCAL_LOGGER = new ThreadLocal<>();
			THREAD_LOCAL_PREVENT_RECURSION = new ThreadLocal<>();
			try {
				// Autoflush on, so each println reaches the logger as its own write.
				System.setErr(new PrintStream(new LoggerOutputStream(true), true, StringUtil.CHARSET.name()));
				System.setOut(new PrintStream(new LoggerOutputStream(false), true, StringUtil.CHARSET.name()));
			} catch (UnsupportedEncodingException e) {
				// ignored, the console streams stay unchanged
			}
		}
		else {
			// Null when inactive; every accessor checks ACTIVE first so they are never
			// dereferenced.
			THREAD_LOCAL_LOGGER = null;
			THREAD_LOCAL_PREVENT_RECURSION = null;
		}
	}

	/**
	 * Inits static state. Must be called before any writing to {@link System#out}
	 * or {@link System#err} takes place to have any effect. Does nothing if the 
	 * functionality hasn't been activated using the 
	 * <code>com.dallator.interceptConsoleOutput</code> system property.
	 */
	public static void init() {
		// Nothing to do, but this guarantees side effects of static init are executed
	}

	/**
	 * Gets the logger to be used to log output to {@link System#out} and {@link System#err}
	 * from the current thread. If no logger has been set up for the current thread specifically,
	 * {@link #getConsoleLogger()} will be called. 
	 * 
	 * @return see {@link ConsoleInterceptor}
	 */
	public static Logger getLoggerForCurrentThreat() {
		return ACTIVE
			? THREAD_LOCAL_LOGGER.get()
			: null;
	}

	/**
	 * Sets the logger to be used to log output to {@link System#out} and {@link System#err}
	 * from the current thread.
	 * 
	 * @param logger the logger to use
	 */
	public static void setLoggerForCurrentThreat(Logger logger) {
		// Ignored when inactive, so a logger set then is lost even if reading would otherwise find
		// it.
		if (ACTIVE) {
			THREAD_LOCAL_LOGGER.set(logger);
		}
	}

	/**
	 * Removes any logger defined to be used to log output to {@link System#out} and {@link System#err}
	 * from the current thread.
	 */
	public static void removeLoggerForCurrentThreat() {
		if (ACTIVE) {
			THREAD_LOCAL_LOGGER.remove();
		}
	}

	/** Volatile field to ensure changes are visible to all threads. */
	private static volatile Logger consoleLogger = null;

	/**
	 * Sets the "global" logger to be used to log output to {@link System#out} and {@link System#err}
	 * from threads for which {@link #getLoggerForCurrentThreat()} returns <code>null</code>.
	 * 
	 * @param logger see {@link ConsoleInterceptor}
	 */
	public static void setConsoleLogger(Logger logger) {
		// Ignored when inactive.
		if (ACTIVE) {
			consoleLogger = logger;
		}
	}

	/**
	 * Gets the "global" logger to be used to log output to {@link System#out} and {@link System#err}
	 * from threads for which {@link #getLoggerForCurrentThreat()} returns <code>null</code>.
	 * 
	 * @see ConsoleInterceptor
	 */
	public static Logger getConsoleLogger() {
		return ACTIVE
			? consoleLogger
			: null;
	}

}
