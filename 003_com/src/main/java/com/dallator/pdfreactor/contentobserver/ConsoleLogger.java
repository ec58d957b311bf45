/*
 * Queues script console output as log records and supplies the level labels shown for them. The
 * varargs log method sorts its params by runtime type into a tag, a console level and a stack
 * frame. It wraps them with the message in a ConsoleLogRecord and hands that to the inherited
 * log(LogRecord). getLevelName later prefers the console level stored on such a record over the
 * mapping from java.util.logging levels, and appends the tag after a hyphen.
 */
package com.dallator.pdfreactor.contentobserver;

import com.dallator.util.LogLevel;
import com.dallator.util.logging.RecordQueueLogger;
import com.dallator.xml.core.javascript.StackFrameInfo;
import com.dallator.xml.core.javascript.objects.ConsoleImpl;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class ConsoleLogger extends RecordQueueLogger {

    /**
     * Carries console details next to the standard level and message; any of the three extras may
     * be null when the caller supplied no value of that type.
     */
    public static class ConsoleLogRecord extends LogRecord {

        private static final long serialVersionUID = 1L;

        private final String messageTag;
        private final ConsoleImpl.Level consoleLevel;

        private final StackFrameInfo scriptContext;

        public ConsoleLogRecord(Level level, String text, String messageTag, ConsoleImpl.Level consoleLevel, StackFrameInfo scriptContext) {
            super(level, text);
            this.messageTag = messageTag;
            this.consoleLevel = consoleLevel;
            this.scriptContext = scriptContext;
        }

        public String getMessageTag() {
            return messageTag;
        }

        public ConsoleImpl.Level getConsoleLevel() {
            return consoleLevel;
        }

        public StackFrameInfo getScriptContext() {
            return scriptContext;
        }
    }

    /**
     * Maps java.util.logging levels to console level names, with FINE and FINER both becoming
     * DEBUG; levels not in the map, such as ALL or OFF, give null here.
     */
    private static final Map<Level, String> levelNames = new HashMap<Level, String>();

    /**
     * Reported through getLevelNameMaxLength as the width reserved for level labels, for example
     * when records are converted for output.
     */
    private static final int levelNameWidth = 14;

    static {
        levelNames.put(Level.SEVERE, ConsoleImpl.Level.ERROR.name());
        levelNames.put(Level.WARNING, ConsoleImpl.Level.WARN.name());
        levelNames.put(Level.INFO, ConsoleImpl.Level.LOG.name());
        levelNames.put(Level.CONFIG, ConsoleImpl.Level.INFO.name());
        levelNames.put(Level.FINE, ConsoleImpl.Level.DEBUG.name());
        levelNames.put(Level.FINER, ConsoleImpl.Level.DEBUG.name());
        levelNames.put(Level.FINEST, ConsoleImpl.Level.TRACE.name());
    }

    public ConsoleLogger(int capacity) {
        // The logger name is the SCRIPT resource type name; capacity is passed unchanged to
        // RecordQueueLogger.
        super(com.dallator.util.ResourceType.SCRIPT.name(),
                capacity);
    }

    @Override
    public String getLevelName(LogRecord logRecord) {
        // Example: a WARNING record with console level ERROR and tag "css" gives "ERROR-css"; with
        // no console level it gives "WARN-css".
        String result = levelNames.get(logRecord.getLevel());
        if (logRecord instanceof ConsoleLogRecord) {
            ConsoleLogRecord consoleLog = (ConsoleLogRecord) logRecord;
            if (consoleLog.getConsoleLevel() != null) {
                result = consoleLog.getConsoleLevel().name();
            }
            if (consoleLog.getMessageTag() != null) {
                result = result + "-" + ((ConsoleLogRecord) logRecord).getMessageTag();
            }
        }
        return result;
    }

    @Override
    public int getLevelNameMaxLength() {
        return levelNameWidth;
    }

    @Override
    public void log(LogLevel level, String message, Object... params) {
        String tag = null;
        ConsoleImpl.Level consoleLevel = null;
        StackFrameInfo context = null;
        // Params are matched by type, so their order does not matter; of several values of one
        // type the last wins, and values of other types are ignored.
        if (params != null && params.length > 0) {
            for (Object object : params) {
                if (object instanceof String) {
                    tag = (String) object;
                } else if (object instanceof ConsoleImpl.Level) {
                    consoleLevel = (ConsoleImpl.Level) object;
                } else if (object instanceof StackFrameInfo) {
                    context = (StackFrameInfo) object;
                }
            }
        }
        log(new ConsoleLogRecord(level.toJulLevel(), message, tag, consoleLevel, context));
    }

}
