/*
 * Collects log records in a concurrent queue and hands them out as an array or as one text, each
 * built once and then cached. The JavaScript and CSS record arrays are set separately by package
 * code and returned unchanged.
 */
package com.dallator.pdfreactor;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.LogRecord;

public class Log {

    /**
     * A concurrent queue, so records can be added on one thread while another iterates over them.
     */
    private final ConcurrentLinkedQueue<Record> pendingRecords = new ConcurrentLinkedQueue<Record>();
    private JavaScriptRecord[] javaScriptRecords = null;
    private Record[] cssRecords = null;

    private Record[] recordsCache = null;
    private String logText = null;

    
    Log() {
        
    }

    
    void add(final LogRecord logRecord) {
        pendingRecords.add(new Record(logRecord));
    }

    
    public Record[] getRecords() {
        // The snapshot is taken by the first call that finds records, and null is returned before
        // that. After that, the cached array is returned even if more records arrive.
        if (recordsCache == null && pendingRecords.size() > 0) {
            recordsCache = pendingRecords.toArray(new Record[0]);
        }

        return recordsCache;
    }

    
    @Override
    public String toString() {
        if (logText == null && pendingRecords != null) {
            StringBuilder builder = new StringBuilder();
            for (Record record : pendingRecords) {
                builder.append(record.toString());
                builder.append("\n");
            }

            if (builder.length() > 0) {
                // Drops the final newline, so records "A" and "B" give "A\nB". An empty queue
                // leaves logText null, and the placeholder is returned instead.
                logText = builder.substring(0, builder.length() - 1);
            }
        }

        if (logText == null) {
            return "<empty log>";
        } else {
            return logText;
        }
    }

    
    public JavaScriptRecord[] getRecordsJavaScript() {
        return javaScriptRecords;
    }

    
    void setRecordsJavaScript(JavaScriptRecord[] javaScriptRecords) {
        this.javaScriptRecords = javaScriptRecords;
    }


    public Record[] getRecordsCss() {
        return cssRecords;
    }


    void setRecordsCss(Record[] cssRecords) {
        this.cssRecords = cssRecords;
    }

}
