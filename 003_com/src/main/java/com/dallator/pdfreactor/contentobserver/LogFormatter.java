/*
 * Converts the records held in a MemoryLogBuffer into Record objects that carry the buffer's level
 * name and name width, then joins their text one per line. formatRecords builds on getRecords,
 * which returns null for a null or empty buffer, so both methods return null rather than an empty
 * result.
 */
package com.dallator.pdfreactor.contentobserver;

import com.dallator.pdfreactor.Record;
import com.dallator.util.CollectionUtils;

import java.util.logging.LogRecord;

public class LogFormatter {

    public static Record[] getRecords(com.dallator.util.logging.MemoryLogBuffer logBuffer) {
        if (logBuffer != null && logBuffer.getLogRecords().length > 0) {
            Record[] records = new Record[logBuffer.getLogRecords().length];
            int i = 0;
            for (LogRecord logRecord : logBuffer.getLogRecords()) {
                records[i++] = new Record(
                        logRecord,
                        logBuffer.getLevelName(logRecord),
                        logBuffer.getLevelNameMaxLength());
            }
            return records;
        } else {
            return null;
        }
    }

    public static StringBuilder formatRecords(com.dallator.util.logging.MemoryLogBuffer logBuffer) {
        StringBuilder result = null;
        Record[] records = getRecords(logBuffer);
        if (!CollectionUtils.isEmpty(records)) {
            result = new StringBuilder();
            for (Record record : records) {
                result.append(record.toString());
                // Every record ends with "\n", so two records give "a\nb\n".
                result.append("\n");
            }
        }
        return result;
    }

}
