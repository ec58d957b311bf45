/*
 * Wraps a log record and, when it came from the console logger with a script stack frame, keeps
 * that frame's script location in a SourceLocationInfo copied at construction. toString adds a
 * short "[source:line]" tag to the base text. SourceLocationInfo.toString gives a longer form with
 * columns, function name and source text. Callers read the location through getSourceLocationInfo,
 * which is null when no frame was available.
 */
package com.dallator.pdfreactor;

import com.dallator.pdfreactor.contentobserver.ConsoleLogger;
import com.dallator.util.TextUtils;
import com.dallator.xml.core.javascript.StackFrameInfo;

import java.util.logging.LogRecord;

public class JavaScriptRecord extends Record {

    /**
     * Null unless the record is a ConsoleLogRecord whose script context is non-null, so every
     * reader must handle null.
     */
    private final SourceLocationInfo sourceLocation;


    public JavaScriptRecord(LogRecord record, final String formattedMessage, final int limit) {
        super(record, formattedMessage, limit);

        // A local is used so the final field is assigned exactly once, after both checks have run.
        SourceLocationInfo slinfo = null;
        if (record instanceof ConsoleLogger.ConsoleLogRecord) {
            StackFrameInfo sfi = ((ConsoleLogger.ConsoleLogRecord) record).getScriptContext();
            if (sfi != null) {
                slinfo = new SourceLocationInfo(sfi);
            }
        }
        sourceLocation = slinfo;
    }


    public SourceLocationInfo getSourceLocationInfo() {
        return sourceLocation;
    }


    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append(super.toString());

        if (sourceLocation != null && !getLevelName().endsWith("-UNCAUGHT")) {
            builder.append(" [").append(sourceLocation.toLocationString()).append("]");
        }

        return builder.toString();
    }


    /**
     * This is a non-static inner class, so each instance keeps a reference to its enclosing
     * record. Only code in this package can create one, because the constructor is
     * package-private.
     */
    public class SourceLocationInfo {

        private final String source;
        private final String context;
        private final String snippet;
        private final int lineStart;
        private final int lineEnd;
        private final int columnStart;
        private final int columnEnd;


        /**
         * All seven values are read from the frame here, so the frame is not consulted again
         * later.
         */
        SourceLocationInfo(final StackFrameInfo sfi) {
            source = sfi.getSourceName();
            context = sfi.getFunctionName();
            snippet = sfi.getSourceText();
            lineStart = sfi.getStartLine();
            lineEnd = sfi.getEndLine();
            columnStart = sfi.getStartColumn();
            columnEnd = sfi.getEndColumn();
        }


        public String getSource() {
            return source;
        }


        public String getContext() {
            return context;
        }


        public String getSnippet() {
            return snippet;
        }


        public int getLineStart() {
            return lineStart;
        }


        public int getLineEnd() {
            return lineEnd;
        }


        public int getColumnStart() {
            return columnStart;
        }


        public int getColumnEnd() {
            return columnEnd;
        }


        @Override
        public String toString() {
            return appendTo(null).toString();
        }


        private StringBuilder appendTo(StringBuilder builder) {
            if (builder == null) {
                builder = new StringBuilder(64);
            }

            if (!TextUtils.isEmpty((CharSequence) source)) {
                builder.append(source).append(" | ");
            }

            builder.append(lineStart);
            if (columnStart > 0) {
                builder.append(":").append(columnStart);
            }
            if (lineStart != lineEnd || columnEnd > 0) {
                builder.append("-");
            }
            if (lineStart != lineEnd) {
                builder.append(lineEnd).append(":");
            }
            if (columnEnd > 0) {
                builder.append(columnEnd);
            }

            builder.append(" | ");
            
            if (!TextUtils.isEmpty((CharSequence) context)) {
                builder.append(context).append(" | ");
            }

            // The snippet is appended as is, so a null snippet appears as the text "null".
            builder.append(snippet);

            return builder;
        }


        /**
         * Short form used by the record's toString: only the source and the start line. The colon
         * is kept even when the source is empty, which gives ":7".
         */
        private String toLocationString() {
            final StringBuilder builder = new StringBuilder(32);

            if (!TextUtils.isEmpty((CharSequence) source)) {
                builder.append(source);
            }
            builder.append(":");
            builder.append(lineStart);

            return builder.toString();
        }
    }
}
