/*
 * Extends a java.util.logging record with a fixed category tag, so code handed any LogRecord can
 * check for that tag.
 */
package com.dallator.security;

import com.dallator.util.annotations.MarkerAnnotation;

import java.util.logging.Level;
import java.util.logging.LogRecord;

@MarkerAnnotation(enabled = true)
public class SecureLogRecord extends LogRecord {

    private static final long serialVersionUID = 5668514536894571084L;

    public static enum RecordType {
        SERVER
    }

    private final RecordType recordType;

    public SecureLogRecord(Level level, String msg, RecordType recordType) {
        super(level, msg);
        this.recordType = recordType;
    }

    public RecordType getType() {
        return recordType;
    }

    public static boolean isType(LogRecord record, RecordType type) {
        // A null record or a plain LogRecord fails instanceof and yields false without a cast;
        // enum constants compare safely by identity.
        return record instanceof SecureLogRecord && ((SecureLogRecord) record).getType() == type;
    }
}
