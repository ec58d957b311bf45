package com.dallator.pdfreactor.overlay;

import com.dallator.pdfreactor.Configuration;
import com.dallator.pdfreactor.Exceptions.InternalException;
import com.dallator.pdfreactor.Exceptions.PDFreactorException;
import com.dallator.pdfreactor.PDFreactor;
import com.dallator.pdfreactor.contentobserver.Connection;
import com.dallator.pdfreactor.contentobserver.MissingResource;
import com.dallator.util.CollectionUtils;
import com.dallator.util.IoUtil;
import com.dallator.util.StringUtils;
import com.dallator.util.SystemUtils;
import com.dallator.util.logging.LibraryAvailability;

import java.awt.Toolkit;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.xml.sax.InputSource;

/**
 * Diagnostics
 * <br/>
 * Utility functions for getting information to include in diagnostic logs.
 * </p>
 */
@SuppressWarnings("WeakerAccess")
public class Diagnostics {

    //region Fields

    private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    private static final int indentWidth = 7;

    //region Environment

    private static final String X11_DISPLAY_ERROR_PATTERN = "Can't connect to X11 window server using '(.*?)' as the value of the DISPLAY variable\\.";

    private static final String X11_INIT_ERROR_PATTERN = "Could not initialize class sun\\.awt\\.X11\\.XToolkit";

    private static final String HEADLESS_HINT = "Trying to run PDFreactor without a graphical environment. To run PDFreactor in this environment, you need to enable headless mode by setting the appropriate system property (i.e. \"-Djava.awt.headless=true\").";

    private static final String ENVIRONMENT_ERROR = "Environment could not be initialized.";

    public static final String MISSING_LIBRARY_FORMAT = "Missing library %s required for %s.";

    private static final Throwable initError;

    //endregion

    //endregion

    //region Initialization

    // Probes the AWT toolkit once and remembers any error it raises.
    static {
        Throwable error = null;
        // In headless mode the toolkit is never touched, so initError stays null.
        if (!SystemUtils.isHeadless()) {
            try {
                Toolkit toolkit = Toolkit.getDefaultToolkit();
                if (toolkit != null) {
                    // Asking for the screen resolution makes the toolkit connect to the display,
                    // so a missing X11 server fails here, once at class load, instead of later
                    // during rendering.
                    toolkit.getScreenResolution();
                }
            } catch (VirtualMachineError vme) {
                // Errors such as OutOfMemoryError are rethrown so they are not mistaken for a
                // display problem and stored as the init error.
                throw vme;
            } catch (Throwable thr) {
                // The failure is only remembered; createInitException turns it into a
                // PDFreactorException when a caller asks for it.
                error = thr;
            }
        }
        initError = error;
    }

    //endregion
    
    //region Logging

    /**
     * Formats the specified record.
     */
    public static String formatRecord(LogRecord record) {
        return formatRecord(record, null, 0);
    }

    /**
     * Formats the specified record.
     */
    public static String formatRecord(LogRecord record, String context, int indentWidth) {
        if (record != null) {
            StringBuilder builder = new StringBuilder();

            //region Formatting

            //region Timestamp

            Date timestamp = new Date();
            timestamp.setTime(record.getMillis());

            builder.append("[");
            builder.append(formatDate(timestamp));
            builder.append("]");

            //endregion

            //region Context

            if (context == null) {
                // Without a context the level name is the label, e.g. "[2024-...] [INFO]    -
                // message". A record with a null level throws here.
                appendLabel(record.getLevel().getName(), indentWidth, builder);
            } else {
                appendLabel(context, indentWidth, builder);
            }

            //endregion

            //region Message

            builder.append(record.getMessage());

            //endregion

            //endregion

            return builder.toString();
        }

        // A null record gives null rather than an empty string.
        return null;
    }

    /**
     * Converts the specified Java log level to the PDFreactor API log level.
     */
    public static int toLevelCode(Level level) {
        // Maps SEVERE to 3, WARNING to 2, INFO and CONFIG to 1, FINE and FINER to 0, and OFF to 4;
        // FINEST, ALL and custom levels give -1. A null level throws NullPointerException.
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
     * Converts the specified PDFreactor API log level to the Java log level.
     */
    public static Level levelForCode(int code) {
        // Reverses toLevelCode, but not exactly: 0 gives FINEST, and any code outside -1..3,
        // including 4, gives OFF.
        if (code == -1) {
            return Level.ALL;
        } else if (code == 0) {
            return Level.FINEST;
        } else if (code == 1) {
            return Level.INFO;
        } else if (code == 2) {
            return Level.WARNING;
        } else if (code == 3) {
            return Level.SEVERE;
        } else {
            return Level.OFF;
        }
    }

    /**
     * Converts the specified PDFreactor log level to the Java log level.
     */
    public static Level toJavaLevel(Configuration.LogLevel logLevel) {
        // A null level falls back to INFO; an unlisted level, such as NONE, gives OFF.
        if (logLevel == null) {
            return Level.INFO;
        } else {
            switch (logLevel) {
                case DEBUG: {
                    return Level.FINER;
                }
                case FATAL: {
                    return Level.SEVERE;
                }
                case INFO: {
                    return Level.INFO;
                }
                case PERFORMANCE: {
                    return Level.ALL;
                }
                case WARN: {
                    return Level.WARNING;
                }
                default: {
                    return Level.OFF;
                }
            }
        }
    }

    /**
     * Converts the specified Java log level to the PDFreactor API log level.
     */
    public static Configuration.LogLevel toConfigLevel(Level javaLogLevel) {
        if (javaLogLevel == null) {
            return Configuration.LogLevel.INFO;
        } else {
            // Thresholds work on the numeric level values, so custom levels between the standard
            // ones map to the nearest lower band, e.g. 850 (between INFO 800 and WARNING 900)
            // gives INFO.
            if (javaLogLevel.intValue() < Level.FINER.intValue()) {
                return Configuration.LogLevel.PERFORMANCE;
            } else if (javaLogLevel.intValue() < Level.INFO.intValue()) {
                return Configuration.LogLevel.DEBUG;
            } else if (javaLogLevel.intValue() < Level.WARNING.intValue()) {
                return Configuration.LogLevel.INFO;
            } else if (javaLogLevel.intValue() < Level.SEVERE.intValue()) {
                return Configuration.LogLevel.WARN;
            } else if (javaLogLevel.intValue() < Level.OFF.intValue()) {
                return Configuration.LogLevel.FATAL;
            } else {
                return Configuration.LogLevel.NONE;
            }
        }
    }

    private static void appendLabel(String context, int indentWidth, StringBuilder builder) {
        // Zero means "use the default" of 7, so callers cannot ask for no padding at all; a
        // negative width leaves every label unpadded.
        if (indentWidth == 0) {
            indentWidth = Diagnostics.indentWidth;
        }

        builder.append("[");
        builder.append(context);
        builder.append("] ");

        // The label is padded so the "- " separator lines up: with width 7, "INFO" gets 3 spaces
        // and "SEVERE" 1; a label longer than the width gets none rather than a negative count.
        int indent = Math.max(0, indentWidth - context.length());
        for (int i = 0; i < indent; i++) {
            builder.append(" ");
        }

        builder.append("- ");
    }

    //endregion

    //region Types

    /**
     * Returns an input source for the specified URL.
     */
    public static InputSource urlSource(String urlString) {
        InputSource source = null;
        try {
            // Parsing through URL rejects strings with no known protocol handler; those give a
            // null source rather than an exception.
            URL url = new URL(urlString);
            source = new InputSource(url.toExternalForm());
        } catch (MalformedURLException mue) {
            // do nothing
        }
        return source;
    }

    /**
     * Returns an input source for the specified string.
     */
    public static InputSource stringSource(String data) {
        return new InputSource(IoUtil.asReader(data));
    }

    /**
     * Returns an input source for the specified byte array.
     */
    public static InputSource bytesSource(byte[] data) {
        return new InputSource(IoUtil.asInputStream(data));
    }

    /**
     * Tells whether the specified object is a URL.
     */
    public static boolean isUrl(Object input) {
        return input.toString().matches("(\\w+\\:\\/\\/.*)|(file\\:\\/.*)|(jar\\:.*)");
    }

    /**
     * Tells whether the specified object is a local file location.
     */
    public static boolean isLocation(Object input) {
        // Inline markup starting with "<" is never a location, even though some such strings would
        // parse as a URI.
        if (input.toString().startsWith("<")) {
            return false;
        }
        try {
            new URI(input.toString());
            return true;
        } catch (Exception e) {
            // Windows paths like "C:\dir" are not valid URIs because of the backslash, so they are
            // matched separately.
            return input.toString().matches("[a-zA-Z]\\:\\\\.*");
        }
    }

    /**
     * Tells whether the specified object is a string
     */
    public static boolean isString(Object input) {
        return input instanceof String;
    }

    /**
     * Tells whether the specified object is a byte array.
     */
    public static boolean isByteArray(Object input) {
        return input instanceof byte[];
    }

    /**
     * Tells whether the specified source is an input source.
     */
    public static boolean isInputSource(Object input) {
        return input instanceof InputSource;
    }

    /**
     * Shortens a path to a maximum of 100 characters.
     */
    public static String abbreviatePath(String path) {
        if (StringUtils.isEmpty(path)) {
            // Null and empty paths both become "unknown path", so the result is never empty.
            path = "unknown path";
        } else if (path.length() > 100) {
            // Keeps the first and last 50 characters around "...", giving 103 characters for any
            // path longer than 100.
            path = path.substring(0, 50) + "..." + path.substring(path.length() - 50);
        }
        return path;
    }

    //endregion

    //region Library availability

    public static boolean isBatikLogging() {
        return LibraryAvailability.check(LibraryAvailability.OptionalLibrary.BATIK);
    }

    public static boolean isOkapiLogging() {
        return LibraryAvailability.check(LibraryAvailability.OptionalLibrary.OKAPI);
    }

    //endregion

    //region Misc.

    /**
     * Formats a number to a string in groups of thousands.
     */
    public static String formatCount(long number) {
        // Grouping follows the default locale, e.g. 1234567 becomes "1,234,567" in an English
        // locale.
        return String.format("%,d", number);
    }

    /**
     * Formats a date with the shared formatter. SimpleDateFormat is not thread-safe, so every use
     * goes through here and holds its lock.
     */
    private static String formatDate(Date date) {
        synchronized (dateFormat) {
            return dateFormat.format(date);
        }
    }

    /**
     * Describes a collection of resources in a format suited for writing to a
     * log file.
     */
    public static String describeMissingResources(MissingResource... resources) {
        // No resources gives null, not an empty string, so callers can skip the log section.
        if (CollectionUtils.isEmpty(resources)) {
            return null;
        }

        StringBuilder builder = new StringBuilder();
        for (MissingResource resource : resources) {
            builder.append("MISSING RESOURCE\n");

            builder.append("    ");
            builder.append("Type:     ");
            builder.append(resource.getType());
            builder.append("\n");

            builder.append("    ");
            builder.append("Resource: ");
            builder.append(resource.getResource());
            builder.append("\n");

            builder.append("    ");
            builder.append("Message:  ");
            builder.append(resource.getMessage());
            builder.append("\n");

            builder.append("\n");
        }

        return builder.toString();
    }

    /**
     * Describes a collection of connections in a format suited for writing to a
     * log file.
     */
    public static String describeConnections(Connection... connections) {
        if (CollectionUtils.isEmpty(connections)) {
            return null;
        }

        StringBuilder builder = new StringBuilder();
        for (Connection connection : connections) {
            builder.append("CONNECTION\n");

            builder.append("    ");
            builder.append("URL:              ");
            // Line breaks in the URL are written as a literal "\n" so each field stays on one log
            // line.
            builder.append(StringUtils.replaceLineBreaks(connection.getUrl(), "\\n"));
            builder.append("\n");

            builder.append("    ");
            builder.append("Connected:        ");
            builder.append(connection.isConnected());
            builder.append("\n");

            builder.append("    ");
            builder.append("Protocol:         ");
            builder.append(connection.getProtocol() == null ? "-" : connection.getProtocol());
            builder.append("\n");

            builder.append("    ");
            builder.append("Method:           ");
            builder.append(connection.getMethod() == null ? "-" : connection.getMethod());
            builder.append("\n");

            builder.append("    ");
            builder.append("Status Code:      ");
            // Zero status code and zero duration mean "not known" and are shown as "-".
            builder.append(connection.getStatusCode() == 0 ? "-" : connection.getStatusCode());
            builder.append("\n");

            builder.append("    ");
            builder.append("Status Message:   ");
            builder.append(connection.getStatusMessage() == null ? "-" : connection.getStatusMessage());
            builder.append("\n");

            builder.append("    ");
            builder.append("Error:            ");
            builder.append(connection.getError() == null ? "-" : connection.getError());
            builder.append("\n");

            builder.append("    ");
            builder.append("Time:             ");
            builder.append(formatDate(new Date(connection.getTimestamp())));
            builder.append("\n");

            builder.append("    ");
            builder.append("Duration:         ");
            builder.append(connection.getDuration() == 0 ? "-" : formatCount(connection.getDuration()) + " ms");
            builder.append("\n");

            builder.append("    ");
            builder.append("Request Headers:  ");
            // describePairs returns null for an empty array, which is printed as "null", unlike
            // the "-" shown for a null array.
            builder.append(connection.getRequestHeaders() == null ? "-" : describePairs(connection.getRequestHeaders()));
            builder.append("\n");

            builder.append("    ");
            builder.append("Response Headers: ");
            builder.append(connection.getResponseHeaders() == null ? "-" : describePairs(connection.getResponseHeaders()));
            builder.append("\n");

            builder.append("\n");
        }

        return builder.toString();
    }

    /**
     * Describes key-value pairs.
     */
    public static String describePairs(Configuration.KeyValuePair... pairs) {
        // Output looks like "[{ a: 1 }, { b: 2 }]"; an empty or null array gives null.
        if (CollectionUtils.isEmpty(pairs)) {
            return null;
        }

        int count = 0;
        StringBuilder pairsBuilder = new StringBuilder();
        pairsBuilder.append("[");
        for (Configuration.KeyValuePair pair : pairs) {
            // The comma goes before every pair but the first.
            if (count++ > 0) {
                pairsBuilder.append(", ");
            }
            pairsBuilder.append("{ ");
            pairsBuilder.append(pair.getKey());
            pairsBuilder.append(": ");
            pairsBuilder.append(pair.getValue());
            pairsBuilder.append(" }");
        }
        pairsBuilder.append("]");

        return pairsBuilder.toString();
    }

    //endregion

    //region Arguments

    /**
     * Creates an exception describing the error that occurred while initializing
     * the graphical environment, or returns null if there was none.
     */
    public static PDFreactorException createInitException() {
        if (initError != null) {
            return new InternalException(getInitErrorMessage(initError), initError);
        } else {
            return null;
        }
    }

    public static String getInitErrorMessage(final Throwable error) {
        // Only the two known X11 messages get the headless hint; any other failure gets the
        // generic message.
        if (isHeadlessError(error)) {
            return HEADLESS_HINT;
        } else {
            return ENVIRONMENT_ERROR;
        }
    }

    /**
     * Throws an exception in case the specified object is null or an empty string.
     *
     * @param object  The object to check.
     * @param message The exception message.
     */
    public static void requireNonEmpty(Object object, String message) throws PDFreactorException {
        // Only null and zero-length strings are rejected; whitespace strings and empty arrays or
        // collections pass.
        if (object == null || object instanceof String && ((String) object).length() == 0) {
            throw new InternalException(message);
        }
    }

    //endregion

    //region Error codes

    /**
     * Builds a PDFreactor reference according to the specified issue id and path segments.
     * For example,
     * <code>"pdfreactor/configuration/converter#" + issueId</code>.
     */
    public static String buildReference(int issueId, String... prefixes) {
        StringBuilder buffer = new StringBuilder();

        // The prefix is built from the class names in lower case, so renaming either class changes
        // every reference, e.g. buildReference(5, "converter") gives
        // "pdfreactor/configuration/converter#5".
        buffer.append(PDFreactor.class.getSimpleName().toLowerCase());
        buffer.append("/");
        buffer.append(Configuration.class.getSimpleName().toLowerCase());
        // Prefix values are appended as given, so a null element becomes the segment "null".
        if (prefixes != null && prefixes.length > 0) {
            for (String prefix : prefixes) {
                buffer.append("/");
                buffer.append(prefix);
            }
        }
        buffer.append("#");
        buffer.append(issueId);

        return buffer.toString();
    }

    //endregion

    //region Helpers

    private static boolean isHeadlessError(final Throwable error) {
        String message = error.getMessage();
        // matches() needs the whole message to fit the pattern, so extra text before or after
        // stops the hint from being used.
        return message != null
                && (message.matches(X11_DISPLAY_ERROR_PATTERN)
                ||
                message.matches(X11_INIT_ERROR_PATTERN));
    }

    //endregion
}
