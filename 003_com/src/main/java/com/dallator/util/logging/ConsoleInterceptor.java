package com.dallator.util.logging;

import com.dallator.util.TextUtils;
import com.dallator.util.annotations.CodeMarker;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A helper for modifying {@link java.lang.System#out} and {@link System#err} to output to the current thread logger.
 * You need to activate this by setting the {@link System#getProperty(String)} {@code com.dallator.interceptConsoleOutput}
 * to {@code true}.
 */
@CodeMarker(enabled = true)
public class ConsoleInterceptor {


    /**
     * Captured during class initialization, before the static block replaces System.out and
     * System.err, so these always hold the original console streams that LoggerOutputStream falls
     * back to.
     */
    public static final PrintStream SYSTEM_OUT = System.out;
    public static final PrintStream SYSTEM_ERR = System.err;

    private static final Level OUT_LEVEL = Level.INFO;
    private static final Level ERR_LEVEL = Level.SEVERE;
    private static final String OUT_PREFIX = "Out: ";
    private static final String ERR_PREFIX = "Err: ";
    /**
     * Read once when the class loads; setting the property later has no effect. When false, the
     * thread locals stay null and every public method returns early.
     */
    private static final boolean ACTIVE = Boolean.TRUE.toString().equalsIgnoreCase(System.getProperty("com.dallator.interceptConsoleOutput"));

    private static ThreadLocal<Logger> THREAD_LOCAL_LOGGER;
    private static ThreadLocal<Boolean> THREAD_LOCAL_PREVENT_RECURSION;
    private static volatile Logger consoleLogger = null;


    static {
        if (ACTIVE) {
            THREAD_LOCAL_LOGGER = new ThreadLocal<>();
            THREAD_LOCAL_PREVENT_RECURSION = new ThreadLocal<>();
            try {
                // Autoflush means each println reaches LoggerOutputStream.write promptly rather
                // than sitting in the PrintStream buffer.
                System.setErr(new PrintStream(new LoggerOutputStream(true), true, TextUtils.UTF_8.name()));
                System.setOut(new PrintStream(new LoggerOutputStream(false), true, TextUtils.UTF_8.name()));
            } catch (UnsupportedEncodingException ignore) {
                // this will never happen as UTF-8 is valid
            }
        } else {
            THREAD_LOCAL_LOGGER = null;
            THREAD_LOCAL_PREVENT_RECURSION = null;
        }
    }


    /**
     * This can trigger the class loader to initialize this class.
     */
    public static void init() {
        // it's enough to just load this class
    }

    /**
     * @return the logger for the current thread, or {@code null} if none is set.
     */
    public static Logger getLoggerForCurrentThreat() {
        if (ACTIVE) {
            return THREAD_LOCAL_LOGGER.get();
        }
        return null;
    }

    public static void setLoggerForCurrentThreat(Logger logger) {
        if (ACTIVE) {
            THREAD_LOCAL_LOGGER.set(logger);
        }
    }

    public static void removeLoggerForCurrentThreat() {
        if (ACTIVE) {
            THREAD_LOCAL_LOGGER.remove();
        }
    }

    /**
     * Sets the logger used as fallback when the current thread has no logger.
     * @param consoleLogger
     */
    public static void setConsoleLogger(Logger consoleLogger) {
        if (ACTIVE) {
            ConsoleInterceptor.consoleLogger = consoleLogger;
        }
    }

    /**
     * @return the logger used as fallback when the current thread has no logger.
     */
    public static Logger getConsoleLogger() {
        if (ACTIVE) {
            return consoleLogger;
        }
        return null;
    }

    private static class LoggerOutputStream extends OutputStream {

        private final PrintStream defaultStream;
        private final String prefix;
        private final Level logLevel;

        public LoggerOutputStream(boolean isErr) {
            if (isErr) {
                defaultStream = SYSTEM_ERR;
                prefix = ERR_PREFIX;
                logLevel = ERR_LEVEL;
            } else {
                defaultStream = SYSTEM_OUT;
                prefix = OUT_PREFIX;
                logLevel = OUT_LEVEL;
            }
        }

        @Override
        public void write(byte[] bytes, int offset, int length) throws IOException {
            Logger logger = getLogger();
            // The flag is set while logging, so output printed by the logger's own handlers goes
            // to the original stream instead of looping back into the logger.
            if (logger != null && THREAD_LOCAL_PREVENT_RECURSION.get() == null) {
                String text = new String(bytes, offset, length, TextUtils.UTF_8);
                // Whitespace-only writes, such as a lone line separator from println, are dropped:
                // neither logged nor written to the default stream.
                if (text.trim().length() > 0) {
                    // Strips every trailing CR and LF, e.g. "Done\r\n" becomes "Done", since the
                    // logger adds its own line ending.
                    while (text.endsWith("\n") || text.endsWith("\r")) {
                        text = text.substring(0, text.length() - 1);
                    }
                    String s = prefix + text;
                    THREAD_LOCAL_PREVENT_RECURSION.set(true);
                    logger.log(logLevel, s);
                    THREAD_LOCAL_PREVENT_RECURSION.remove();
                    return;
                }
            } else {
                defaultStream.write(bytes, offset, length);
            }
        }

        /** {@inheritDoc} */
        @Override
        public void write(int b) throws IOException {
            write(new byte[]{(byte)b}, 0, 1);
        }

        /** {@inheritDoc} */
        @Override
        public void write(byte[] bytes) throws IOException {
            write(bytes, 0, bytes.length);
        }

        private Logger getLogger() {
            // A logger set for the current thread takes precedence over the shared console logger.
            return getLoggerForCurrentThreat() != null ? getLoggerForCurrentThreat() : getConsoleLogger();
        }
    }
}
