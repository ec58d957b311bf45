/*
 * Wraps a java.util.logging Logger behind LogLevel-based methods that add a fixed prefix and turn
 * throwables into text. It also formats resource-load failures and CSS parse errors and can
 * suppress repeated messages through a bounded set of keys. Handlers found through the logger (a
 * resource warning handler, a secure sink and auxiliary queue logs) are looked up lazily and
 * cached. A property-change listener drops that cache whenever setLogger installs a different
 * logger. While no logger is set, every instance logging method does nothing.
 */
package com.dallator.util;

import com.dallator.css.parser.CSSParserProblemException;
import com.dallator.css.parser.CSSParserProblemException.ProblemType;
import com.dallator.security.SecureLogRecord;
import com.dallator.util.beans.BeanObject;
import com.dallator.util.exceptions.ConnectionSecurityException;
import com.dallator.util.logging.LevelRangeHandler;
import com.dallator.util.logging.LogHelper;
import com.dallator.util.logging.LogSink;
import com.dallator.util.logging.LoggerFacade;
import com.dallator.util.logging.QueueLogger;
import com.dallator.util.logging.ResourceLogger;
import com.dallator.util.logging.SecureLogSink;
import com.dallator.util.url.UrlUtils;
import com.dallator.w3c.css.sac.CSSException;
import com.dallator.w3c.css.sac.CSSParseException;
import com.dallator.w3c.css.sac.ErrorHandler;
import com.dallator.xml.core.view.layout.ViewRoot;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A helper class that logs error messages and warnings.
 * This class is a standard interface to all logging.
 *
 */
public class Log extends BeanObject implements ErrorHandler, LoggerFacade {

	/**
	 * Default value: no logger assigned.
	 */
	public static final Logger nullLogger = null;

	/**
	 * The %%url%% placeholder has the same form that logResourceMessage replaces with the display
	 * form of the URL.
	 */
	public static final String URL_LOAD_FAILURE_MESSAGE = " %%url%% could not be loaded"; //$NON-NLS-1$

	/**
	 * Used only when the hideServerDetails system property is absent at construction.
	 */
	private static final boolean defaultHideServerDetails = false;
	// record a list of non-repeating log-entries until the maximum is exceeded, then start replacing the oldest entry
	private static final int MAX_NON_REPEATING_ENTRIES = 1024;
	
	private static final String CSS_LOG_HINT = "Please see the CSS log for more details."; //$NON-NLS-1$

	private static final String HIDE_SERVER_DETAILS_PROPERTY = "com.dallator.logging.hideServerDetails"; //$NON-NLS-1$

	/**
	 * Group 1 takes the text after "reports problem in " up to a colon or parenthesis, and an
	 * optional "()" is skipped; "CSS parser reports problem in parseRule():" yields "parseRule".
	 */
	private static final Pattern cssProblemPattern = Pattern.compile("CSS parser reports problem in ([^:(]+)(\\(\\))?\\:"); //$NON-NLS-1$
	private static final Pattern parseErrorResourcePattern = Pattern.compile("Parse error in resource \"([^\"]+)\""); //$NON-NLS-1$
	/**
	 * DOTALL lets the captured text span line breaks, and the greedy group runs to the last period
	 * followed by anything.
	 */
	private static final Pattern encounteredPattern = Pattern.compile("Encountered (.+)\\.", Pattern.DOTALL); //$NON-NLS-1$
	
	public static final String LOGGER_PROPERTY = "logger"; //$NON-NLS-1$
	
	/**
	 * A null logger makes every instance logging method a no-op and makes the level checks return
	 * false.
	 */
	private Logger logger = nullLogger;

	/**
	 * Either empty or "[name] ", and it is put before every message sent to the logger.
	 */
	private final String prefix;

	/**
	 * Created on first use; insertion order decides which key is evicted once the bound is passed.
	 */
	private LinkedHashSet<Object> recentMessages;

	/**
	 * Both handlers are cached after a successful lookup and reset to null when the logger
	 * changes.
	 */
	private ResourceLogger resourceWarningHandler = null;
	private SecureLogSink warnMessageHandler = null;

	/**
	 * Keeps null results too, so an id with no matching handler is searched only once per logger.
	 */
	private Map<String, QueueLogger<?>> auxiliaryLogs = null;
	
	
	private final HideServerDetailsSettings serverDetailsSettings = new HideServerDetailsSettings();


	public Log() {
		this(null);
	}
	
	public Log(String prefix) {
		// A prefix of "pdf" becomes "[pdf] "; null or empty becomes "".
		this.prefix = (TextUtils.isEmpty(prefix)) ? "" : "[" + prefix + "] "; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// Boolean.parseBoolean treats any value other than "true" (ignoring case) as false.
		this.serverDetailsSettings.setHideServerDetails(Boolean.parseBoolean(System.getProperty(HIDE_SERVER_DETAILS_PROPERTY, Boolean.toString(defaultHideServerDetails))));
		
		// Fired by setLogger after the logger is replaced, so the next getter call searches the
		// new logger instead of returning handlers from the old one.
		this.addPropertyChangeListener(LOGGER_PROPERTY, new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				resourceWarningHandler = null;
				warnMessageHandler = null;
				auxiliaryLogs = null;
			}
		});
	}

	/**
	 * Reports through the root's log as unexpected; without a root the text goes to standard
	 * output.
	 */
	public static void throwable(ViewRoot root, Throwable throwable, String message) {
		if (root != null) {
			root.getLog().throwable(throwable, message, true);
		} else {
			System.out.println(message != null ? message : "" + stackTraceToString(throwable)); //$NON-NLS-1$
		}
	}
	
	/**
	 * Routes the other ViewRoot type through the Log overload, so both share the same fallback.
	 */
	public static void throwable(com.dallator.xml.core.view.css.ViewRoot root, Throwable throwable, String message) {
		throwable(root != null ? root.getLog() : null, throwable, message);
	}

	/**
	 * Logs an unexpected throwable to the given log; without a log, prints as the ViewRoot forms do.
	 */
	public static void throwable(Log log, Throwable throwable, String message) {
		if (log != null) {
			log.throwable(throwable, message, true);
		} else {
			System.out.println(message != null ? message : "" + stackTraceToString(throwable)); //$NON-NLS-1$
		}
	}

	/**
	 * Same as the three-argument form, but the caller chooses between the SEVERE-with-stack-trace
	 * and WARNING forms.
	 */
	public static void throwable(ViewRoot root, Throwable throwable, String message, boolean isUnexpected) {
		if (root != null) {
			root.getLog().throwable(throwable, message, isUnexpected);
		} else {
			System.out.println(message != null ? message : "" + stackTraceToString(throwable)); //$NON-NLS-1$
		}
	}

	public void setLogger(Logger logger) {
		// Only a real change refreshes the flag and fires the event, so setting the same logger
		// again keeps the cached handlers.
		if (!ClassNames.sameObject(logger, this.logger)) {
			Logger oldLogger = this.logger;
			this.logger = logger;
			// Runs before the event is fired, so listeners already see the hide flag inherited
			// from the new logger's buffer.
			refreshServerDetailsFlag();
			this.firePropertyChange(LOGGER_PROPERTY, oldLogger, this.logger);
		}
	}

	public Logger getLogger() {
		return this.logger;
	}

	public boolean isLogInfo() {
		return (this.logger != null && this.logger.isLoggable(LogLevel.INFO.toJulLevel()));
	}

	public boolean isLogDebug() {
		return (this.logger != null && this.logger.isLoggable(LogLevel.DEBUG.toJulLevel()));
	}

	public boolean isLogTrace() {
		return (this.logger != null && this.logger.isLoggable(LogLevel.TRACE.toJulLevel()));
	}
	
	/**
	 * The supplier is called only when the level is enabled. An empty result logs nothing and
	 * returns null. A logged message is returned without the prefix.
	 */
	public String logConditionally(LogLevel level, Supplier<String> messageSupplier) {
		if (this.logger != null && this.logger.isLoggable(level.toJulLevel())) {
			String message = messageSupplier.get();
			if (!TextUtils.isEmpty(message)) {
				this.logger.log(level.toJulLevel(), this.prefix + message);
				return message;
			}
		}
		return null;
		
	}
	
	public String logConditionallyNonRepeating(LogLevel level, Supplier<String> messageSupplier, Object key) {
		// Short-circuit order means the key is recorded only when the level is enabled, so calls
		// at a disabled level do not use up the key.
		if (this.logger != null && this.logger.isLoggable(level.toJulLevel()) && isFirstOccurrence(key)) {
			return logConditionally(level, messageSupplier);
		} else {
			return null;
		}
	}

	/**
	 * Same as the two-argument form, but the record is built by LogHelper with the secure flag.
	 * Unlike log(), it is not delivered to the warn sink.
	 */
	public String logConditionally(LogLevel level, Supplier<String> messageSupplier, boolean isSecure) {
		if (this.logger != null && this.logger.isLoggable(level.toJulLevel())) {
			String message = messageSupplier.get();
			if (!TextUtils.isEmpty(message)) {
				this.logger.log(LogHelper.createSecureRecord(level.toJulLevel(), this.prefix + message, isSecure));
				return message;
			}
		}
		return null;
	}
	
	public void throwable(Throwable throwable) {
		throwable(throwable, null);
	}

	public void throwable(Throwable throwable, String message) {
		throwable(throwable, message, true);
	}

	/**
	 * The throwable must be non-null when a logger is set. An IOException "x" with a cause becomes
	 * "java.io.IOException: x, Cause: ...". The unexpected form logs at SEVERE with the full stack
	 * trace; the expected form logs at WARNING without one.
	 */
	public void throwable(Throwable throwable, String message, boolean isUnexpected) {
		if (this.logger != null) {
			final String exceptionMessage = throwable.toString() + ((throwable.getCause() != null) ? ", Cause: " + throwable.getCause() : ""); //$NON-NLS-1$ //$NON-NLS-2$
			if (isUnexpected) {
				final String stackTrace = ", StackTrace: \n" + stackTraceToString(throwable); //$NON-NLS-1$
				this.logger.log(Level.SEVERE, this.prefix + "An unexpected error occurred" //$NON-NLS-1$
						+ (message != null ? ": " + message : "") + " | " + exceptionMessage + stackTrace); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			} else {
				this.logger.log(Level.WARNING, this.prefix + ((message != null) ? message + " | " : "") + exceptionMessage + " : " + throwable); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		}
	}

	
	/**
	 * Builds "[Resource][Type] message" with the URL put in, then logs it at level if level is
	 * non-null. Details go to the stylesheet auxiliary log at quietLevel, or to debug. The
	 * resource handler is notified unless skipHandler is set.
	 */
	private void logResourceMessage(final LogLevel level, final ResourceType type, String message, String url, Throwable throwable, final LogLevel quietLevel, boolean skipHandler) {
		// the message needs a URL placeholder
		if (TextUtils.isEmpty(message)) {
			// With an empty message the logged text is only the URL.
			message = "%%url%%"; //$NON-NLS-1$
		}
		if (TextUtils.isEmpty(url)) {
			url = "unknown url";  //$NON-NLS-1$
		} else {
			if (url.startsWith("data:")) { //$NON-NLS-1$
				url = UrlUtils.abbreviateDataUri(url);
			} else if (url.length() > 250) {
				// URLs longer than 250 characters are shortened in the middle; data URIs have
				// their own shortening.
				url = TextUtils.abbreviateMiddle(url, 250);
			}
		}
		// clean URL for log message
		while ((url.startsWith("\"") && url.endsWith("\"")) //$NON-NLS-1$ //$NON-NLS-2$
				|| (url.startsWith("'") && url.endsWith("'"))) { //$NON-NLS-1$ //$NON-NLS-2$
			// Removes any number of matching quote pairs: "'\"a.css\"'" becomes a.css.
			url = url.substring(1, url.length() -1);
		}

		// A type of FONT gives "[Resource]" plus "[" + toTitleCaseWords("FONT") + "]". The
		// trailing space is left out when the message starts with its own bracketed tag.
		final String tag = "[Resource]" + ((type != null) ? "[" + TextUtils.toTitleCaseWords(type.toString().replace('_', ' '), true) + "]" : "") + ((message.startsWith("[")) ? "" : " "); //$NON-NLS-1$ //$NON-NLS-2$
		message = message.replace("%%url%%", UrlUtils.formatUrlForDisplay(url)); //$NON-NLS-1$
	
		String detailedMessage = null;
		if (throwable != null) {
			boolean needCause = false;
			if (quietLevel != null) {
				// needCause is forced to true when the main level is null or below the quiet
				// level. Otherwise the cause is kept only if there is a nested cause, the
				// throwable's text differs from the message, or the message has a line break
				// followed by two spaces.
				if (level != null && (quietLevel == null || level.getValue() >= quietLevel.getValue())) {
					needCause = (throwable.getCause() != null)
							|| !(TextUtils.isEmpty(throwable.getMessage()) || throwable.getMessage().trim().equals(message.trim()))
							|| Pattern.compile("(\\r|\\n)  ").matcher(message).find(); //$NON-NLS-1$
				} else {
					needCause = true;
				}
				if (needCause) {
					// The detailed form keeps the original line breaks and puts the cause chain on
					// a new line.
					final StringBuilder builder = appendCauseChain(
							new StringBuilder(message).append("\n"), throwable); //$NON-NLS-1$
					detailedMessage = builder.toString();
				}
				// flatten message for quietLevel logging
				message = message.replaceAll("[ \\t]+", " ").replaceAll(" ?[\\r\\n]+ ?", "   ").trim(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			}
			final StringBuilder builder = new StringBuilder(message.length() + 32);
			builder.append(message);
			if (needCause) {
				if (throwable instanceof IOException) {
					builder.append(" (").append(TextUtils.describeExceptionWith(throwable, false, ": ")).append(")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}
				builder.append("   "); //$NON-NLS-1$
				if (hasAuxiliaryLog(ResourceType.STYLESHEET.name())) {
					builder.append(CSS_LOG_HINT);
				}
			} else {
				// With no detailed form, the cause chain is appended inline after " | ".
				appendCauseChain(builder, throwable);
			}
			message = builder.toString();
		}
		if (level != null) {
			log(level, tag + message);
		}
		// The stylesheet auxiliary log is checked for every resource type. Without it, or without
		// a quiet level, only a detailed form is logged, and then at debug.
		if (quietLevel != null && hasAuxiliaryLog(ResourceType.STYLESHEET.name())) {
			if (detailedMessage == null) {
				detailedMessage = message;
			}
			getAuxiliaryLog(ResourceType.STYLESHEET.name()).log(quietLevel, detailedMessage);
		} else if (detailedMessage != null) {
			debug(detailedMessage);
		}
		if (!skipHandler) {
			ResourceLogger logHandler = getResourceWarningHandler();
			if (logHandler != null) {
				// The handler gets the cleaned URL and the message without the tag.
				logHandler.dispatch(type, url, message, throwable);
			}
		}
	}

	
	// PUBLIC RESOURCE HANDLING SHORT TERM CONVENIENCE METHODS
	
	public void resourceWarning(ResourceType type, String message, String url, Throwable throwable) {
		// Plain warnings have no quiet level, so any throwable's cause chain is appended to the
		// single WARN line.
		logResourceMessage(LogLevel.WARN, type, message, url, throwable, null, false);
	}

	
	// PUBLIC GENERAL LOG METHODS

	@Override
	public void log(LogLevel level, String message) {
		log(level, message, false);
	}
	
	public void log(LogLevel level, String message, boolean hasSecureData) {
		if (this.logger != null) {
			// Each level-specific method ends here; the prefix is added once, and the secure flag
			// travels on the record.
			SecureLogRecord logRecord = LogHelper.createSecureRecord(level.toJulLevel(), this.prefix + message, hasSecureData);
			this.logger.log(logRecord);
			// Only exactly WARN is forwarded to the secure sink; ERROR and lower levels go only to
			// the logger.
			if (level == LogLevel.WARN) {
				SecureLogSink sink = getWarnMessageHandler();
				if (sink != null) {
					sink.deliver(logRecord);
				}
			}
		}
	}
	
	public void error(String message, boolean isSecure) {
		log(LogLevel.ERROR, message, isSecure);
	}

	@Override
	public void error(String message) {
		error(message, false);
	}
	
	public void warn(String message, boolean isSecure) {
		log(LogLevel.WARN, message, isSecure);
	}

	@Override
	public void warn(String message) {
		warn(message, false);
	}
	
	public void info(String message, boolean isSecure) {
		log(LogLevel.INFO, message, isSecure);
	}

	@Override
	public void info(String message) {
		info(message, false);
	}

	public void debug(String message, boolean isSecure) {
		log(LogLevel.DEBUG, message, isSecure);
	}

	@Override
	public void debug(String message) {
		debug(message, false);
	}
	
	public void trace(String message, boolean isSecure) {
		log(LogLevel.TRACE, message, isSecure);
	}

	@Override
	public void trace(String message) {
		trace(message, false);
	}


	// FORMS THAT OLDER CALLERS USE, NAMED AFTER THE java.util.logging LEVELS (mapped as in LogLevel.from)

	public void severe(String message) {
		error(message);
	}

	public void warning(String message) {
		warn(message);
	}

	public void warning(String message, boolean isSecure) {
		warn(message, isSecure);
	}

	/**
	 * config maps to INFO, while fine and finer both map to DEBUG and finest to TRACE.
	 */
	public void config(String message, boolean isSecure) {
		info(message, isSecure);
	}

	public void fine(String message) {
		debug(message);
	}

	public void fine(String message, boolean isSecure) {
		debug(message, isSecure);
	}

	public void finer(String message) {
		debug(message);
	}

	public void finer(String message, boolean isSecure) {
		debug(message, isSecure);
	}

	public void finest(String message) {
		trace(message);
	}

	public boolean isLogFine() {
		return isLogDebug();
	}

	public void resourceWarning(String message, String url, Throwable throwable) {
		resourceWarning(null, message, url, throwable);
	}

	public void warningNonRepeating(String message) {
		warnNonRepeating(message);
	}

	public void warningNonRepeating(String message, Object uniqueKey) {
		warnNonRepeating(message, uniqueKey);
	}

	public void warningNonRepeating(String message, Object uniqueKey, boolean isSecure) {
		warnNonRepeating(message, uniqueKey, isSecure);
	}


	// PUBLIC LOG METHODS FOR CSS ERROR HANDLER
	
	@Override
	public void warning(CSSParseException exception) throws CSSException {
		// The three callbacks differ only in the default level used for CSS problems whose type
		// does not decide the levels.
		logCssParseError(exception, LogLevel.WARN);
	}

	@Override
	public void error(CSSParseException exception) throws CSSException {
		logCssParseError(exception, LogLevel.ERROR);
	}

	@Override
	public void fatalError(CSSParseException exception) throws CSSException {
		logCssParseError(exception, LogLevel.FATAL);
	}

	private void logCssParseError(CSSParseException exception, LogLevel level) {
		// A security failure while loading a stylesheet is reported as an ordinary resource
		// warning with its cause and reaches the handler. Parse errors skip the handler and carry
		// no throwable.
		if (exception.getException() instanceof ConnectionSecurityException) {
			logResourceMessage(LogLevel.WARN, ResourceType.STYLESHEET, exception.getMessage(), exception.getURI(), exception.getException(), null, false);
		} else {
			ProblemType problemType = CSSParserProblemException.ProblemType.UNKNOWN;
			LogLevel mainLevel = null;
			LogLevel quietLevel = null;
    		if (exception instanceof CSSParserProblemException) {
    			problemType = ((CSSParserProblemException) exception).getProblemType();
    			// A VALUE problem gives DEBUG and DEBUG, so both the main line and the quiet entry
    			// go out at debug. A non-typed exception uses WARN with the callback's level as
    			// the quiet level.
    			LogLevel[] levels = levelsForCssErrorType(problemType, level);
    			mainLevel = levels[0];
    			quietLevel = levels[1];
    		} else {
    			mainLevel = LogLevel.WARN;
    			quietLevel = level;
    		}
    		String message = describeCssParseError(exception);
    		logResourceMessage(mainLevel, ResourceType.STYLESHEET, message, exception.getURI(), null, quietLevel, true);
		}
	}
	
	/**
	 * "CSS parser reports problem in parseRule(): ..." in resource "x.css" gives "Invalid CSS
	 * syntax at parseRule in 'x.css': <cleaned text>." The result always ends with a period.
	 */
	private static String describeCssParseError(CSSParseException exception) {
		StringBuilder builder = new StringBuilder();
		builder.append("Invalid CSS syntax"); //$NON-NLS-1$
		Matcher m = cssProblemPattern.matcher(exception.getMessage());
		if (m.find()) {
			String place = m.group(1);
			if (!TextUtils.isEmpty(place)) {
				builder.append(" at ").append(place); //$NON-NLS-1$
			}
		}
		m = parseErrorResourcePattern.matcher(exception.getMessage());
		if (m.find()) {
			String resource = m.group(1);
			if (!TextUtils.isEmpty(resource)) {
				builder.append(" in '").append(resource).append("'"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		String cssParserMessage = getCssParserMessage(exception);
		if (!TextUtils.isEmpty(cssParserMessage)) {
			builder.append(": ").append(cssParserMessage); //$NON-NLS-1$
		}
		builder.append(".");
		return builder.toString();
	}
	
	/**
	 * This method cleans the message from the CSSParseException to remove redundant text.
	 * @param exception a CSSParseException
	 * @return a clean message for log entries
	 */
	public static String getCssParserMessage(CSSParseException exception) {
		// Any runtime failure in the cleanup steps, for example when the quotes the blank-quote
		// branch looks for are absent, falls back to the raw message with spaces collapsed.
		try {
			// remove extra information
    		String message = exception.getMessage().replaceFirst(":\r?\nParse error Encountered problem at position .*", ""); //$NON-NLS-1$ //$NON-NLS-2$
    		
    		// normalise url etc
    		if (!TextUtils.isEmpty(exception.getURI())) {
    			message = message.replace("%%url%%", exception.getURI()); //$NON-NLS-1$
    		}
    		// Each line break, together with the whitespace around it, becomes one space.
    		message = message.replaceAll("\\s*\n\\s*", " "); //$NON-NLS-1$ //$NON-NLS-2$
    		
    		// extract encountered part
    		final Matcher m = encounteredPattern.matcher(message);
    		if (m.find()) {
    			message = m.group(1);
    		}
    		
    		// add more context to failing rules, keeping the opening quote of the rule
    		int firstQuote = message.indexOf("'", 1); //$NON-NLS-1$
    		int startOfRule = message.indexOf(" in rule '"); //$NON-NLS-1$
    		if (firstQuote > -1 && startOfRule > -1 && firstQuote < startOfRule) {
    			message = message.substring(0, firstQuote + 1) + " in " + message.substring(startOfRule + " in rule ".length()); //$NON-NLS-2$ //$NON-NLS-1$
    		}    		
    		
    		// try to clean up blank quotes
    		if (message.startsWith("''")) { //$NON-NLS-1$
    			// The blank quotes are filled with the text between the first and last double
    			// quote on the first line of the underlying cause, and only when that cause has a
    			// line break.
    			String cause = exception.getException().getMessage();
    			int firstLineBreak = cause.indexOf("\n"); //$NON-NLS-1$
    			if (firstLineBreak > -1) {
    				cause = cause.substring(0, firstLineBreak);
    				message = "'" + cause.substring(cause.indexOf("\"")+1, cause.lastIndexOf("\"")) + "'" + message.substring(2); //$NON-NLS-1$ //$NON-NLS-2$
    			}
    		} else if (message.startsWith("problem ")) { //$NON-NLS-1$
    			final String underlyingCause = exception.getException().getMessage();
    			if (underlyingCause != null) {
        			message = underlyingCause;
        			if (message.startsWith("Encountered ")) { //$NON-NLS-1$
        				// Twelve is the length of "Encountered ".
        				message = message.substring(12);
        			}
        			int firstLineBreak = message.indexOf("\n"); //$NON-NLS-1$
        			if (firstLineBreak > -1) {
        				message = message.substring(0, firstLineBreak);
        			}
    			}
    		}
    		
    		message = message.trim().replace(" reports problem in Encountered ", " encountered "); //$NON-NLS-1$ //$NON-NLS-2$

    		// Only one trailing period or colon is removed, since describeCssParseError adds its
    		// own period.
    		if (message.endsWith(".") || message.endsWith(":")) { //$NON-NLS-1$ //$NON-NLS-2$
    			message = message.substring(0, message.length() -1);
    		}

    		// The 250-character cap matches the cap on URLs in resource messages.
    		return TextUtils.abbreviateMiddle(message.trim(), 250);
		} catch (Exception ex) {
			return TextUtils.collapseSpaces(exception.getMessage());
		}
	}

	/**
	 * Convenience method for deciding on log level and quiet (de-bloated) level for specified category of CSS issue while parsing a stylesheet.
	 * If in doubt, the specified defaultLevel will be used.
	 * @param problemType the problem type
	 * @param defaultLevel the default log level, whenever in doubt
	 * @return a two-item array containing log level and de-bloat (quiet) log level
	 */
	private LogLevel[] levelsForCssErrorType(ProblemType problemType, LogLevel defaultLevel) {
		// Index 0 is the main log level and index 1 the quiet level used for the stylesheet
		// auxiliary log. Types not listed fall back to the default level for both.
		LogLevel[] result = new LogLevel[2];  
		switch (problemType) {
		case EOF:
		case STYLE_SHEET:
		case IMPORT:
		case NAMESPACE_RULE:
		case CHARSET:
			result[0] = LogLevel.DEBUG;
			result[1] = LogLevel.WARN;
			break;
		case SELECTOR:
		case RULE:
		case BLOCK_SKIPPED:
			result[0] = LogLevel.DEBUG;
			result[1] = LogLevel.INFO;
			break;
		case VALUE:
		case PRIORITY:
		case CUSTOM_PROPERTY:
		case DECLARATION_SKIPPED:
		case DECLARATION:
			result[0] = LogLevel.DEBUG;
			result[1] = LogLevel.DEBUG;
			break;
		case INPUT: 
			result[0] = LogLevel.INFO;
			result[1] = LogLevel.WARN;
			break;
		default:
			result[0] = defaultLevel;
			result[1] = defaultLevel;
		}
		return result;
	}
	
	
	// PUBLIC LOG METHODS WITH UNIQUENESS TEST

	public void warnNonRepeating(Throwable throwable, final String message, Object uniqueKey) {
		// The text is built only when a logger is set. The key alone decides repetition, so the
		// same key with a different throwable is still suppressed.
		if (this.logger != null) {
			final String exceptionMessage = throwable.toString() + ((throwable.getCause() != null) ? ", Cause: " + throwable.getCause() : ""); //$NON-NLS-1$ //$NON-NLS-2$
			final String stackTrace = ", StackTrace:\n" + stackTraceToString(throwable); //$NON-NLS-1$
			warnNonRepeating(message + " | " + exceptionMessage + stackTrace, uniqueKey, false);  //$NON-NLS-1$
		}
	}

	public void warnNonRepeating(String message, Object uniqueKey, boolean isSecure) {
		if (isFirstOccurrence(uniqueKey)) {
			warn(message, isSecure);
		}
	}
	
	public void warnNonRepeating(String message, Object uniqueKey) {
		warnNonRepeating(message, uniqueKey, false);
	}

	public void warnNonRepeating(String message) {
		// The message text itself serves as the key, so only identical text is suppressed.
		warnNonRepeating(message, message);  
	}

	public void debugNonRepeating(String message, Object uniqueKey, boolean isSecure) {
		if (isFirstOccurrence(uniqueKey)) {
			debug(message, isSecure);
		}
	}
	
	public void debugNonRepeating(String message, Object uniqueKey) {
		debugNonRepeating(message, uniqueKey, false);
	}

	public void debugNonRepeating(String message) {
		debugNonRepeating(message, message);  
	}

	public void infoNonRepeating(String message, Object uniqueKey, boolean isSecure) {
		if (isFirstOccurrence(uniqueKey)) {
			info(message, isSecure);
		}
	}
	
	public void infoNonRepeating(String message, Object uniqueKey) {
		infoNonRepeating(message, uniqueKey, false);
	}

	public void infoNonRepeating(String message) {
		infoNonRepeating(message, message);  
	}

	public void traceNonRepeating(String message, Object uniqueKey, boolean isSecure) {
		if (isFirstOccurrence(uniqueKey)) {
			trace(message, isSecure);
		}
	}
	
	public void traceNonRepeating(String message, Object uniqueKey) {
		traceNonRepeating(message, uniqueKey, false);
	}
	
	public void traceNonRepeating(String message) {
		traceNonRepeating(message, message);  
	}

	/**
	 * Shared by every NonRepeating method and by logConditionallyNonRepeating, so one key
	 * suppresses across levels. Re-adding a known key does not move it, so the 1025th distinct key
	 * evicts the first one inserted, which can then log again.
	 */
	private boolean isFirstOccurrence(Object uniqueKey) {
		if (this.recentMessages == null) {
			this.recentMessages = new LinkedHashSet<Object>();
		}
		
		boolean firstOne = this.recentMessages.add(uniqueKey);
		if (this.recentMessages.size() > MAX_NON_REPEATING_ENTRIES) {
			this.recentMessages.remove(this.recentMessages.iterator().next());
		}
		
		return firstOne;
	}

	public ResourceLogger getResourceWarningHandler() {
		if (resourceWarningHandler == null) {
			// A null result is not cached, so the lookup runs again on each call until a handler
			// is found.
			resourceWarningHandler =  LogHelper.findResourceLogger(getLogger());
		}
		return resourceWarningHandler;
	}
	
	public SecureLogSink getWarnMessageHandler() {
		if (warnMessageHandler == null) {
			warnMessageHandler =  LogHelper.findSecureSink(getLogger());
		}
		return warnMessageHandler;
	}

	public QueueLogger<?> getAuxiliaryLog(String id) {
		if (auxiliaryLogs == null) {
			auxiliaryLogs = new HashMap<String, QueueLogger<?>>();
		}
		// containsKey rather than a null check, so a missing handler is remembered as null.
		if (!auxiliaryLogs.containsKey(id)) {
			QueueLogger<?> auxLog = LogHelper.findHandlerById(getLogger(), id);
			auxiliaryLogs.put(id, auxLog);
		}
		return auxiliaryLogs.get(id);
	}
	
	public boolean addAuxiliaryLog(QueueLogger<?> auxLog) {
		// Succeeds only with a logger set and no handler already known under that id;
		// getAuxiliaryLog has created the map by the time put is reached.
		if (getLogger() != null && getAuxiliaryLog(auxLog.getId()) == null) {
			this.logger.addHandler(auxLog);
			auxiliaryLogs.put(auxLog.getId(), auxLog);
			return true;
		} else {
			return false;
		}
	}
	
	private boolean hasAuxiliaryLog(String id) {
		return getAuxiliaryLog(id) != null;
	}
	
	public boolean logToAuxiliary(LogLevel level, String message, String id, Object... parametersToMessageBody) {
		if (getAuxiliaryLog(id) != null) {
			// Extra parameters are passed on to the queue logger unchanged.
			getAuxiliaryLog(id).log(level, message, parametersToMessageBody);
			return true;
		} else {
			return false;
		}
	}
	

	/**
	 * Convenience method for setting a prefixed logger wrapper for the current logger.
	 */
	public void setLoggerPrefixed(Logger currentLogger, String levelPrefix, LogLevel minimumLevel, LogLevel maximumLevel) {
	    // A logger at OFF is left as it is; a logger with a null level still gets wrapped.
	    if ((currentLogger != null) && !Level.OFF.equals(currentLogger.getLevel())) {
	    	// special case: if there is already a wrapping LevelRangeHandler, unwrap
	    	// Follows each LevelRangeHandler to the logger it forwards to.
	    	while (currentLogger.getHandlers().length == 1 && currentLogger.getHandlers()[0] instanceof LevelRangeHandler) {
	    		// Unwrapping first means repeated calls replace the wrapper instead of nesting
	    		// wrappers inside each other.
	    		currentLogger = ((LevelRangeHandler) currentLogger.getHandlers()[0]).getLogger();
	    	}
	    	// everything else (or returned from loop above)
	        Logger wrapperLogger = Logger.getAnonymousLogger();
	        wrapperLogger.setLevel(currentLogger.getLevel());
	        // Without parent handlers, records reach only the LevelRangeHandler, which applies the
	        // level range and prefix and forwards to the real logger.
	        wrapperLogger.setUseParentHandlers(false);
	        wrapperLogger.addHandler(new LevelRangeHandler(currentLogger,
	        		levelPrefix, minimumLevel.toJulLevel(), maximumLevel.toJulLevel()));
	        
	        // Going through setLogger fires the change event, so cached handlers from the old
	        // logger are dropped.
	        this.setLogger(wrapperLogger);
	    }
	}

	public static String stackTraceToString(Throwable throwable) {
		StringWriter stringWriter = new StringWriter();
		throwable.printStackTrace(new PrintWriter(stringWriter));
		// The trailing line break from printStackTrace is trimmed away.
		return stringWriter.toString().trim();
	}

	
	public boolean isHideServerDetails() {
		return serverDetailsSettings.isHideServerDetails();
	}
	
	@SuppressWarnings("nls")
	private StringBuilder appendCauseChain(StringBuilder builder, Throwable throwable) {
		// The " | " separator is skipped when the builder is empty or ends in a line break, as in
		// the detailed form.
		if (builder.length() > 0 && builder.charAt(builder.length()-1) != '\n') {
			builder.append(" | ");
		}
		do {
			// Each throwable in the chain is described in turn; a chain of two gives "desc1,
			// desc2" once the final ", " is stripped. The first throwable must be non-null.
			builder.append(TextUtils.describeExceptionWith(throwable, true, ": "));
			builder.append(", ");
			throwable = throwable.getCause();
		} while (throwable != null);
		// strip last ", "
		builder.delete(builder.length() - 2, builder.length());
		return builder;
	}

	
	private void refreshServerDetailsFlag() {
		// Inheritance can only turn hiding on, so a flag set by the system property or an earlier
		// logger stays set after the logger changes.
		serverDetailsSettings.inheritHideServerDetails(LogHelper.findLogBuffer(logger));
	}
	
	
	/**
	 * Extends LogSink so that LogHelper.findLogBuffer can return the settings attached to a
	 * logger, which refreshServerDetailsFlag then inherits from.
	 */
	public static class HideServerDetailsSettings extends LogSink {
		
		private boolean hideServerDetails;
		

		public void inheritHideServerDetails(HideServerDetailsSettings parentSettings) {
			// A parent that does not hide details leaves the current value unchanged.
			if (parentSettings != null && parentSettings.isHideServerDetails()) {
				setHideServerDetails(true);
			}
		}

		public boolean isHideServerDetails() {
			return hideServerDetails;
		}
		
		/**
		 * Returns this so the call can be chained.
		 */
		public HideServerDetailsSettings setHideServerDetails(boolean hideServerDetails) {
			this.hideServerDetails = hideServerDetails;
			return this;
		}
		
	}


}
