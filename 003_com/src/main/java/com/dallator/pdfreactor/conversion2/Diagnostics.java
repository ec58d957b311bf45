/*
 * Static helpers for log output, input classification and environment diagnostics, used without
 * creating an instance. Log records become one-line strings made of a timestamp, a padded level
 * and the message, and three level schemes (LogLevel values, java.util.logging levels and
 * Configuration.LogLevel) are mapped onto each other. Other helpers wrap URLs, strings and bytes
 * as SAX input sources and render connection, missing-resource and header reports as indented
 * text. Loading the class probes the AWT toolkit once and keeps any failure for
 * environmentException(), while the fontconfig probe runs only on the first call to
 * getFontconfigError(). A single shared date formatter is used under synchronization by formatDate
 * and describeConnections.
 */
package com.dallator.pdfreactor.conversion2;

import com.dallator.pdfreactor.Configuration;
import com.dallator.pdfreactor.Exceptions.EnvironmentException;
import com.dallator.pdfreactor.Exceptions.InternalException;
import com.dallator.pdfreactor.Exceptions.PDFreactorException;
import com.dallator.pdfreactor.PDFreactor;
import com.dallator.pdfreactor.contentobserver.Connection;
import com.dallator.pdfreactor.contentobserver.MissingResource;
import com.dallator.util.ClassNames;
import com.dallator.util.CollectionUtils;
import com.dallator.util.LogLevel;
import com.dallator.util.StreamUtils;
import com.dallator.util.TextUtils;
import com.dallator.util.logging.LibraryToolkit;

import java.awt.Font;
import java.awt.Toolkit;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.xml.sax.InputSource;

public class Diagnostics {
	/**
	 * The formatter is created only when this holder is first touched. SimpleDateFormat is not
	 * thread-safe, so every use locks on it.
	 */
	private static final class DateFormatHolder {
		private static final DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	}
	
	/**
	 * Default width of the level column. appendLevelPrefix uses it when it is given a width of 0.
	 */
	private static final int levelColumnWidth = LogLevel.getMaxLength();

	/**
	 * The patterns below are checked with String.matches, so each must match the whole message and
	 * not just part of it.
	 */
	private static final String x11DisplayPattern = "Can't connect to X11 window server using '(.*?)' as the value of the DISPLAY variable\\.";
	private static final String xToolkitInitPattern = "Could not initialize class sun\\.awt\\.X11\\.XToolkit";
	private static final String x11FontManagerPattern = "Could not initialize class sun\\.awt\\.X11FontManager";
	private static final String fontManagerLoadPattern = "Exception java\\.lang\\.UnsatisfiedLinkError: no fontmanager(.*)";
	private static final String libpngPattern = "(.*)libpng(.*)";
	private static final String libfreetypePattern = "(.*)libfreetype(.*)";
	private static final String headlessMessage = "Trying to run PDFreactor without a graphical environment. To run PDFreactor in this environment, you need to enable headless mode by setting the appropriate system property (i.e. \"-Djava.awt.headless=true\").";
	private static final String environmentFailedMessage = "Environment could not be initialized.";
	/**
	 * Set only once, in the static initializer. It stays null in headless mode and when the
	 * toolkit probe succeeds.
	 */
	private static final Throwable initError;

	/**
	 * Takes one %s for the library name; missingLibraryMessage fills it with FontManager, libpng
	 * or libfreetype.
	 */
	public static final String missingLibraryFormat = "Missing system library %s. On some Linux distributions the required library may not be installed by default. For more information, please refer to the manual.";
	
	static {
		// probe the AWT toolkit and remember any failure for environmentException()
		Throwable error = null;
		// In headless mode the toolkit is never probed, so environmentException() then returns
		// null.
		if (!ClassNames.isHeadless()) {
			try {
				Toolkit tk = Toolkit.getDefaultToolkit();
				if (tk != null) {
					// Calls a method that needs a working display, so a display or native-library
					// failure shows up here at class load and is not deferred to later use.
					tk.getScreenResolution();
				}
			} catch (VirtualMachineError e) {
				throw e;
			} catch (Throwable t) {
				error = t;
			}
		}
		initError = error;
	}
	
	/**
	 * The first call loads FontconfigHolder and runs its font probe. Later calls return the same
	 * stored result, which is null when no problem was found.
	 */
	public static String getFontconfigError() {
		return FontconfigHolder.fontconfigProblem;
	}
	
	public static String formatRecord(LogRecord record) {
		return formatRecord(record, null, 0);
	}
	
	/**
	 * Produces "[time][LEVEL] padding- message". A non-null level replaces the record's own level,
	 * and a levelWidth of 0 means the default column width. For example, level "INFO" with width 5
	 * gives one pad space: "[time][INFO]  - msg". A null record returns null.
	 */
	public static String formatRecord(LogRecord record, String level, int levelWidth) {
		if (record != null) {
			StringBuilder sb = new StringBuilder();
			Date date = new Date();
			// The timestamp comes from the record's creation time, not from the moment of
			// formatting.
			date.setTime(record.getMillis());
			sb.append("[");
			sb.append(formatDate(date));
			sb.append("]");
			if (level == null) {
				appendLevelPrefix(LogLevel.from(record.getLevel()).toString(), levelWidth, sb);
			} else {
				appendLevelPrefix(level, levelWidth, sb);
			}
			sb.append(record.getMessage());
			return sb.toString();
		} else {
			return null;
		}
	}
	
	public static int levelValue(Level level) {
		return LogLevel.from(level).getValue();
	}
	
	/**
	 * Values -1 to 3 map to TRACE through ERROR. Any other value, such as 4 or -2, gives
	 * Level.OFF.
	 */
	public static Level levelFromValue(int value) {
		if (value == -1) return LogLevel.TRACE.toJulLevel();
		if (value == 0) return LogLevel.DEBUG.toJulLevel();
		if (value == 1) return LogLevel.INFO.toJulLevel();
		if (value == 2) return LogLevel.WARN.toJulLevel();
		if (value == 3) return LogLevel.ERROR.toJulLevel();
		return Level.OFF;
	}
	
	/**
	 * A null level counts as INFO. FATAL and ERROR both become SEVERE, and TRACE and PERFORMANCE
	 * both become ALL. Constants not listed, such as NONE, fall to OFF.
	 */
	public static Level toJulLevel(Configuration.LogLevel level) {
		if (level == null) return Level.INFO;
		switch(level) {
		case DEBUG: return Level.FINER;
		case ERROR: return Level.SEVERE;
		case FATAL: return Level.SEVERE;
		case INFO: return Level.INFO;
		case PERFORMANCE: return Level.ALL;
		case TRACE: return Level.ALL;
		case WARN: return Level.WARNING;
		default: return Level.OFF;
		}
	}

	/**
	 * Classifies by integer thresholds. For example, FINER (400) is not below FINER, but it is
	 * below INFO (800), so it gives DEBUG. FINE and CONFIG also give DEBUG, FINEST gives TRACE,
	 * SEVERE gives ERROR and OFF gives NONE. This makes toJulLevel(DEBUG) map back to DEBUG.
	 */
	public static Configuration.LogLevel fromJulLevel(Level level) {
		if (level == null) return Configuration.LogLevel.INFO;
		if (level.intValue() < Level.FINER.intValue()) return Configuration.LogLevel.TRACE;
		if (level.intValue() < Level.INFO.intValue()) return Configuration.LogLevel.DEBUG;
		if (level.intValue() < Level.WARNING.intValue()) return Configuration.LogLevel.INFO;
		if (level.intValue() < Level.SEVERE.intValue()) return Configuration.LogLevel.WARN;
		if (level.intValue() < Level.OFF.intValue()) return Configuration.LogLevel.ERROR; 
		return Configuration.LogLevel.NONE;
	}

	private static void appendLevelPrefix(String level, int levelWidth, StringBuilder sb) {
		if (levelWidth == 0) {
			levelWidth = levelColumnWidth;
		}
		sb.append("[");
		sb.append(level);
		sb.append("] ");
		// Pads after "[LEVEL] " so the dashes line up across levels. A level longer than the width
		// gets no padding rather than a negative count.
		int padding = Math.max(0, levelWidth - level.length());
		for (int i = 0; i < padding; i++) {
			sb.append(" ");
		}
		sb.append("- ");
	}
	
	/**
	 * Parsing with java.net.URL rejects malformed specs and unknown protocols, which return null.
	 * Otherwise the URL's external form becomes the system id, and the parser fetches the content
	 * itself.
	 */
	public static InputSource urlInputSource(String url) {
		try {
			return new InputSource(new URL(url).toExternalForm());
		} catch (MalformedURLException e) {
			return null;
		}
	}

	public static InputSource stringInputSource(String content) {
		return new InputSource(StreamUtils.asReader(content));
	}
	
	public static InputSource byteInputSource(byte[] bytes) {
		// A byte stream leaves encoding detection to the XML parser, while stringInputSource hands
		// over already-decoded characters.
		return new InputSource(StreamUtils.asStream(bytes));
	}
	
	public static boolean isUrl(Object object) {
		return object.toString().matches("(\\w+\\:\\/\\/.*)|(file\\:\\/.*)|(jar\\:.*)");
	}
	
	/**
	 * Text starting with "<" is rejected first. After that, anything java.net.URI accepts counts
	 * as a URI, including relative paths such as "a/b.html".
	 */
	public static boolean isUri(Object object) {
		if (object.toString().startsWith("<")) {
			return false;
		}
		try {
			new URI(object.toString());
			return true;
		} catch (Exception e) {}
		// Backslashes make URI parsing fail, so Windows drive paths such as "C:\docs\a.html" are
		// accepted here by pattern instead.
		if (object.toString().matches("[a-zA-Z]\\:\\\\.*")) {
			// it is a file Windows like "C:\"
			return true;
		} else {
			return false;
		}
	}
	
	public static boolean isString(Object object) {
		return (object instanceof String);
	}

	public static boolean isByteArray(Object object) {
		return (object instanceof byte[]);
	}

	public static boolean isInputSource(Object object) {
		return (object instanceof InputSource);
	}
	
	/**
	 * Empty input becomes "unknown path". Paths over 100 characters shrink to 50 + "..." + 50 =
	 * 103 characters, and a path of exactly 100 characters is left unchanged.
	 */
	public static String abbreviatePath(String path) {
		if (TextUtils.isEmpty(path)) {
			path = "unknown path";
		} else if (path.length() > 100) {
			// keep the first and last 50 characters
			path = path.substring(0, 50) + "..." + path.substring(path.length() - 50);
		}
		return path;
	}
	
	public static boolean isBatikAvailable(){
		return LibraryToolkit.isAvailable(LibraryToolkit.Lib.BATIK);
	}
	
	public static boolean isOkapiAvailable(){
		return LibraryToolkit.isAvailable(LibraryToolkit.Lib.OKAPI);
	}
	
	public static String formatCount(long value) {
		// Grouping follows the default locale, so 1234567 gives "1,234,567" in an English locale.
		return String.format("%,d", value);
	}
	
	/**
	 * Returns null for no resources. Otherwise each resource becomes a heading and three indented
	 * lines, followed by a blank line.
	 */
	public static String describeMissingResources(MissingResource... resources) {
		if (CollectionUtils.isNullOrEmpty(resources)) return null;
		StringBuilder sb = new StringBuilder();
		for (MissingResource rs : resources) {
			sb.append("MISSING RESOURCE\n");
			sb.append("    ");
			sb.append("Type:     ");
			sb.append(rs.getType());
			sb.append("\n");
			sb.append("    ");
			sb.append("Resource: ");
			sb.append(rs.getResource());
			sb.append("\n");
			sb.append("    ");
			sb.append("Message:  ");
			sb.append(rs.getMessage());
			sb.append("\n");
			sb.append("\n");
		}
		return sb.toString();
	}
	
	/**
	 * Returns null for no connections. Null strings and zero values for status, duration and size
	 * are shown as "-". Line breaks in the URL are escaped so each field stays on one line, and
	 * headers are listed underneath with an eight-space indent.
	 */
	public static String describeConnections(Connection... connections) {
		if (CollectionUtils.isNullOrEmpty(connections)) return null;
		StringBuilder sb = new StringBuilder();
		for (Connection conn : connections) {
			sb.append("CONNECTION\n");
			sb.append("    ");
			sb.append("URL:              ");
			sb.append(TextUtils.replaceLineBreaks(conn.getUrl(), "\\n"));
			sb.append("\n");
			sb.append("    ");
			sb.append("Connected:        ");
			sb.append(conn.isConnected());
			sb.append("\n");
			sb.append("    ");
			sb.append("Protocol:         ");
			sb.append(conn.getProtocol() == null ? "-" : conn.getProtocol());
			sb.append("\n");
			sb.append("    ");
			sb.append("Method:           ");
			sb.append(conn.getMethod() == null ? "-" : conn.getMethod());
			sb.append("\n");
			sb.append("    ");
			sb.append("Status Code:      ");
			sb.append(conn.getStatusCode() == 0 ? "-" : conn.getStatusCode());
			sb.append("\n");
			sb.append("    ");
			sb.append("Status Message:   ");
			sb.append(conn.getStatusMessage() == null ? "-" : conn.getStatusMessage());
			sb.append("\n");
			sb.append("    ");
			sb.append("Error:            ");
			sb.append(conn.getError() == null ? "-" : conn.getError());
			sb.append("\n");
			sb.append("    ");
			sb.append("Time:             ");
			Date date = new Date(conn.getTimestamp());
			// Locks the shared formatter, the same as formatDate does.
			synchronized (DateFormatHolder.format) {
				sb.append(DateFormatHolder.format.format(date));
			}
			sb.append("\n");
			sb.append("    ");
			sb.append("Duration:         ");
			sb.append(conn.getDuration() == 0 ? "-" : formatCount(conn.getDuration()) + " ms");
			sb.append("\n");
			sb.append("    ");
			sb.append("Data Read:        ");
			sb.append(conn.getContentSize() == 0 ? "-" : formatCount(conn.getContentSize()) + " bytes");
			sb.append("\n");
			sb.append("    ");
			sb.append("Request Headers:  ");
			sb.append(conn.getRequestHeaders() == null ? "-" : formatPairs("        ", conn.getRequestHeaders()));
			sb.append("\n");
			sb.append("    ");
			sb.append("Response Headers: ");
			sb.append(conn.getResponseHeaders() == null ? "-" : formatPairs("        ", conn.getResponseHeaders()));
			sb.append("\n");
			sb.append("\n");
		}
		return sb.toString();
	}
	
	public static String formatPairs(Configuration.KeyValuePair... pairs) {
		return formatPairs("", pairs);
	}

	/**
	 * Returns null for no pairs. Arrays.asList is backed by the varargs array, so the sort also
	 * reorders the caller's array. The output starts with a line break so it begins below its
	 * label. For example, padding "  " with (b,2),(A,1) gives "\n  A: 1\n  b: 2".
	 */
	public static String formatPairs(String padding, Configuration.KeyValuePair... pairs) {
		if (CollectionUtils.isNullOrEmpty(pairs)) return null;
		StringBuilder sb = new StringBuilder();
		List<Configuration.KeyValuePair> pairList = Arrays.asList(pairs);
		pairList.sort(new Comparator<Configuration.KeyValuePair>() {
			@Override
			public int compare(Configuration.KeyValuePair o1, Configuration.KeyValuePair o2) {
				// Keys are compared case-insensitively. A pair with a null key compares as equal
				// to any other pair.
				if (o1.getKey() != null && o2.getKey() != null) {
					return o1.getKey().toLowerCase().compareTo(o2.getKey().toLowerCase());
				}
				return 0;
			}
		});
		// Only the first pair without a key is printed, as a bare value ahead of the keyed lines.
		// Any further keyless pairs are skipped by the loop below.
		Configuration.KeyValuePair valuePair = pairList.stream().filter(p -> p.getKey() == null).findFirst().orElse(null);
		if (valuePair != null) {
			sb.append("\n");
			sb.append(padding);
			sb.append(valuePair.getValue());
		}
		for (Configuration.KeyValuePair pair : pairList) {
			if (pair.getKey() != null) {
				sb.append("\n");
				sb.append(padding);
				sb.append(pair.getKey());
				sb.append(": ");
				sb.append(pair.getValue());
			}
		}
		return sb.toString();
	}

	/**
	 * Returns null when the class-load probe recorded no failure. Otherwise the message combines
	 * the chosen hint with a description of the recorded error.
	 */
	public static PDFreactorException environmentException() {
		if (initError != null) {
			return new EnvironmentException(environmentMessage(initError) + ": " + TextUtils.describeExceptionWith(initError, false, ": "));
		}
		return null;
	}
	
	/**
	 * Display and XToolkit failures get the headless-mode hint. A FontManager failure gets a
	 * missing-library hint when its cause names a known library. Everything else gets the generic
	 * message.
	 */
	public static String environmentMessage(Throwable error) {
		if (isHeadlessError(error)) {
			return headlessMessage;
		} else if (isFontManagerError(error)) {
			String message = missingLibraryMessage(error);
			if (message != null) {
				return message;
			} else {
				return environmentFailedMessage;
			}
		} else {
			return environmentFailedMessage;
		}
	}
	
	public static void requireNonEmpty(Object value, String error) throws PDFreactorException {
		// Only null values and zero-length Strings fail. Other types, such as an empty collection
		// or array, pass.
		if (value == null || ((value instanceof String) && ((String) value).length() == 0)) {
			throw new InternalException(error);
		} 
	}
	
	/**
	 * For example, requestId 7 with components "a" and "b" gives "pdfreactor/configuration/a/b#7".
	 * With no components it gives "pdfreactor/configuration#7".
	 */
	public static String buildLogKey(int requestId, String... components) {
		StringBuilder sb = new StringBuilder();
		sb.append(PDFreactor.class.getSimpleName().toLowerCase());
		sb.append("/");
		sb.append(Configuration.class.getSimpleName().toLowerCase());
		if (components != null && components.length > 0) {
			for (String component : components) {
				sb.append("/");
				sb.append(component);
			}
		}
		sb.append("#");
		sb.append(requestId);
		return sb.toString();
	}
	
	public static String formatDate(Date date) {
		synchronized (DateFormatHolder.format) {
			return DateFormatHolder.format.format(date);
		}
	}
	
	private static boolean isHeadlessError(Throwable error) {
		return error.getMessage().matches(x11DisplayPattern) || error.getMessage().matches(xToolkitInitPattern);
	}
	
	private static boolean isFontManagerError(Throwable error) {
		return error.getMessage().matches(x11FontManagerPattern);
	}
	
	/**
	 * Only the direct cause is checked, in a fixed order. A message that mentions both libpng and
	 * libfreetype is reported as libpng.
	 */
	private static String missingLibraryMessage(Throwable error) {
		if (error.getCause() != null) {
			if (error.getCause().getMessage().matches(fontManagerLoadPattern)) {
				return String.format(missingLibraryFormat, "FontManager");
			} else if (error.getCause().getMessage().matches(libpngPattern)) {
				return String.format(missingLibraryFormat, "libpng");
			} else if (error.getCause().getMessage().matches(libfreetypePattern)) {
				return String.format(missingLibraryFormat, "libfreetype");
			}
		}
		return null;
	}
	
	/**
	 * Holder that runs the fontconfig probe once, the first time getFontconfigError() reads
	 * fontconfigProblem.
	 */
	private static final class FontconfigHolder {

		private static final String fontconfigNullHeadMessage = "Fontconfig head is null, check your fonts or fonts configuration";
		private static final String fontconfigHintMessage = "PDFreactor requires \"fontconfig\" or equivalent (See PDFreactor manual)";
		public static final String fontconfigProblem = computeFontconfigProblem();

		/**
		 * Windows and Mac skip the probe and return null. Elsewhere, a Throwable thrown while
		 * creating either font becomes the hint text. The exception is appended to the hint unless
		 * its message is exactly the known null-head message.
		 */
		private static String computeFontconfigProblem() {
			// Only for linux systems

			if (ClassNames.isWindows() || ClassNames.isMac()) {
				return null;
			} else {
				try {
					// check for fontconfig test
					new Font("serif", Font.BOLD, 12).toString();
					new Font("nonExistingFontName", Font.BOLD, 12).toString();
					return null;
				} catch (Throwable t) {
					if (fontconfigNullHeadMessage.equals(t.getMessage())) {
						return fontconfigHintMessage;
					}
					return fontconfigHintMessage + ": " + t;
				}
			}
		}
	}

}
