/*
 * Converts the log records queued in a RecordQueueLogger into Record objects, one per record. Each
 * label and label width is taken from the logger, so a subclass such as ConsoleLogger decides the
 * label text. formatRecords joins the converted records into text, one per line.
 */
package com.dallator.pdfreactor.contentobserver;

import com.dallator.pdfreactor.JavaScriptRecord;
import com.dallator.pdfreactor.Record;
import com.dallator.util.CollectionUtils;
import com.dallator.util.logging.RecordQueueLogger;

import java.lang.reflect.Array;
import java.util.logging.LogRecord;

/**
 * Helper class to convert LogRecords to Record instances.
 *
 */
public class LogRecordConverter {

    public static Record[] convertRecords(RecordQueueLogger logger, @SuppressWarnings("SameParameterValue") Class<? extends Record> recordType) {
        // A null logger or an empty queue gives null rather than an empty array.
        if (logger != null && logger.getLogRecords().length > 0) {
            // The array's component type is recordType, so asking for JavaScriptRecord yields a
            // JavaScriptRecord[].
            Record[] records = (Record[]) Array.newInstance(recordType, logger.getLogRecords().length);
            int i = 0;
            for (LogRecord logRecord : logger.getLogRecords()) {
                Record consoleRecord = null;
                // Any type other than JavaScriptRecord produces a plain Record, so recordType is
                // expected to be Record or JavaScriptRecord.
                if (recordType == JavaScriptRecord.class) {
                    consoleRecord = new JavaScriptRecord(
                            logRecord,
                            logger.getLevelName(logRecord),
                            logger.getLevelNameMaxLength());

                } else {
                    consoleRecord = new Record(
                            logRecord,
                            logger.getLevelName(logRecord),
                            logger.getLevelNameMaxLength());
                }
                records[i++] = consoleRecord;
            }
            return records;
        }
        return null;
    }

    public static Record[] getRecords(RecordQueueLogger logger) {
        return convertRecords(logger, Record.class);
    }

    /**
     * Each record's toString is followed by a newline; the result is null when nothing was
     * recorded.
     */
    public static StringBuilder formatRecords(RecordQueueLogger logger) {
        StringBuilder result = null;
        Record[] records = convertRecords(logger, Record.class);
        if (!CollectionUtils.isNullOrEmpty(records)) {
            result = new StringBuilder();
            for (Record record : records) {
                result.append(record.toString());
                result.append("\n");
            }
        }
        return result;
    }
}
