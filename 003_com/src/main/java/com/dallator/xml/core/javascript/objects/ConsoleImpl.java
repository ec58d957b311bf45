/*
 * Turns JavaScript console calls and engine-issued notices into formatted log lines, each written
 * through a Log wrapper and, unless suppressed, also sent to that Log's auxiliary channel with the
 * script resource type, subtype, level and stack frame. Script-facing methods stringify each
 * argument and join the results; the hidden built-in methods take a ready message and a
 * caller-supplied Log. All output funnels into logEntry, which hands logConditionally a supplier
 * that builds the line text.
 */
package com.dallator.xml.core.javascript.objects;

import com.dallator.graalvm.polyglot.Value;
import com.dallator.util.Log;
import com.dallator.util.LogLevel;
import com.dallator.util.ResourceType;
import com.dallator.xml.core.bom.script.annotations.HideFromJs;
import com.dallator.xml.core.javascript.EventLoop;
import com.dallator.xml.core.javascript.ScriptContext;
import com.dallator.xml.core.javascript.StackFrameInfo;
import com.dallator.xml.core.javascript.bridge.ObjectBridge;

/**
 * Implementation for JS console object.
 */
public class ConsoleImpl {

	public enum Subtype {
		ALERT,
		CONFIRM,
		PROMPT,
		UNCAUGHT,
		XHR,
		LAYOUT,
	}

	/**
	 * Label shown in the line text; it is separate from the LogLevel that decides whether the line
	 * is written.
	 */
	public enum Level {

		ERROR,

		WARN,

		LOG,

		INFO,

		DEBUG,

		TRACE,

		UI;		// issued internally

		private static final int maxNameLength;

		private static final String padding;

		static {
			// Finds the longest level name (five characters) and builds that many spaces by
			// doubling a single space, 1, 2, 4, 8, then cutting to 5.
			int length = 0;
			for (final var v : values()) {
				length = Math.max(length, v.name().length());
			}
			maxNameLength = length;
			final StringBuilder stringBuilder = new StringBuilder(" ");
			while (stringBuilder.length() < maxNameLength) {
				stringBuilder.append(stringBuilder);
			}
			padding = stringBuilder.substring(0, maxNameLength);
		}

		/**
		 * Pads a name to the common width, so UI gets three spaces and LOG two, keeping messages
		 * aligned after the bracketed level.
		 */
		public String getPadding() {
			return padding.substring(0, maxNameLength - name().length());
		}
	}

	private static final String EMPTY = "";

	private static final String CONSOLE_FORMAT = "[JS Console][%s]%s ";

	private static final String SUBTYPE_FORMAT = "[%s] ";

	/**
	 * A Log of its own; the constructor only copies the underlying logger from the passed Log,
	 * when one is given.
	 */
	private final Log logger = new Log();

	private final ScriptContext runtime;

	private final ObjectStringifier stringifier;

	public ConsoleImpl(final Log logger, final ScriptContext runtime, final ObjectBridge objectBridge) {
		this.runtime = runtime;
		this.stringifier = new ObjectStringifier(objectBridge);
		if (logger != null) {
			this.logger.setLogger(logger.getLogger());
		}
	}

	/**
	 * Every script-facing level logs at LogLevel.DEBUG; only the label in the text differs.
	 */
	public void error(final Value... message) {
		logWithoutSubtype(LogLevel.DEBUG, Level.ERROR, message);
	}

	public void warn(final Value... message) {
		logWithoutSubtype(LogLevel.DEBUG, Level.WARN, message);
	}

	public void log(final Value... message) {
		logWithoutSubtype(LogLevel.DEBUG, Level.LOG, message);
	}

	public void info(final Value... message) {
		logWithoutSubtype(LogLevel.DEBUG, Level.INFO, message);
	}

	public void debug(final Value... message) {
		logWithoutSubtype(LogLevel.DEBUG, Level.DEBUG, message);
	}

	public void trace(final Value... message) {
		logWithoutSubtype(LogLevel.DEBUG, Level.TRACE, message);
	}

	@HideFromJs
	public void alert(final Value... message) {
		logValues(LogLevel.DEBUG, Level.UI, Subtype.ALERT, message);
	}

	@HideFromJs
	public void confirm(final Value... message) {
		logValues(LogLevel.DEBUG, Level.UI, Subtype.CONFIRM, message);
	}

	@HideFromJs
	public void prompt(final Value... message) {
		logValues(LogLevel.DEBUG, Level.UI, Subtype.PROMPT, message);
	}

	/**
	 * Passes !exit as noAuxiliary, so the auxiliary channel gets the entry only when exit is true,
	 * and the frame key is never appended for this subtype.
	 */
	@HideFromJs
	public void uncaught(final Log logger, final String message, final StackFrameInfo info, final boolean exit) {
		logEntry(logger, exit ? LogLevel.DEBUG : LogLevel.WARN, exit ? Level.ERROR : Level.ERROR, message, Subtype.UNCAUGHT, info, !exit);
	}

	@HideFromJs
	public void builtIn(final Log logger, final String message, final Subtype subtype, final boolean warn, final StackFrameInfo info) {
		// An explicit frame wins, otherwise the runtime's current error frame, or none without a
		// runtime.
		final var stackFrame = info != null ? info : runtime != null ? runtime.currentErrorInfo() : null;
		logEntry(logger, LogLevel.DEBUG, warn ? Level.WARN : Level.DEBUG, message, subtype, stackFrame, false);
	}

	@HideFromJs
	public void layout(final Log logger) {
		// Nothing is logged once the runtime is closed or when it reports no current frame; the
		// frame's text becomes the message.
		if (runtime.isClosed()) {
			return;
		}
		final var stackFrame = runtime.currentErrorInfo();
		if (stackFrame == null) {
			return;
		}
		logEntry(logger, LogLevel.TRACE, Level.TRACE, stackFrame.toString(), Subtype.LAYOUT, null, false);
	}

	private void logWithoutSubtype(final LogLevel logLevel, final Level level, final Value... objects) {
		logValues(logLevel, level, null, objects);
	}

	private void logValues(final LogLevel logLevel, final Level level, final Subtype subtype, final Value... objects) {

		// A null varargs array still produces one entry with an empty message and no subtype or
		// frame.
		if (objects == null) {
			logEntry(logger, logLevel, level, EMPTY, null, null, false);
			return;
		}

		final String[] items = new String[objects.length];

		for (int index = 0; index < objects.length; index++) {
			final var object = objects[index];
			items[index] = stringifier.stringify(object);
		}

		final StackFrameInfo stackFrameInfo = runtime != null ? runtime.currentErrorInfo() : null;

		// Arguments are joined as a | b; only TRACE appends the stack trace of the runtime's last
		// error.
		logEntry(logger, logLevel, level,
				String.join(" | ", items) + (level != Level.TRACE ? EMPTY : EventLoop.appendStackTrace(runtime.lastError(), (StringBuilder) null)),
				subtype, stackFrameInfo, false);
	}

	private static void logEntry(final Log logger, final LogLevel logLevel, final Level level, final String message, final Subtype subtype, final StackFrameInfo stackFrameInfo, final boolean noAuxiliary) {

		// Example: a UI entry with subtype ALERT and a frame reads [JS Console][UI] followed by
		// four spaces, then [ALERT], the message and the bracketed frame key; the key is left out
		// for UNCAUGHT and TRACE.
		logger.logConditionally(logLevel, () -> String.format(CONSOLE_FORMAT, level.name(), level.getPadding()) + (subtype != null ? String.format(SUBTYPE_FORMAT, subtype.name()) : EMPTY) + message + (stackFrameInfo != null && subtype != Subtype.UNCAUGHT && level != Level.TRACE ? " [" + stackFrameInfo.toKey() + "]" : EMPTY));

		if (!noAuxiliary) {
			logger.logToAuxiliary(logLevel, message,
					ResourceType.SCRIPT.name(), subtype != null ? subtype.name() : null,
					level,
					stackFrameInfo);
		}
	}
}
