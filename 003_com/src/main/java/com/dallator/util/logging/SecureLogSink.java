package com.dallator.util.logging;

import com.dallator.security.SecureLogRecord;

import java.util.function.Consumer;

/**
 * A handler which passes secure log records to a consumer. Until a consumer is set, the first record is kept.
 */
public class SecureLogSink extends LogSink {

    private Consumer<SecureLogRecord> consumer;
    private SecureLogRecord pendingRecord;

    /**
     * Before a consumer is set, only the first record is kept; later ones are dropped.
     */
    public synchronized void deliver(SecureLogRecord record) {
        if (consumer != null)
            consumer.accept(record);
        else if (pendingRecord == null) pendingRecord = record;
    }

    /**
     * The pending record is not cleared, so every call to setConsumer passes it to the new
     * consumer.
     */
    public void setConsumer(Consumer<SecureLogRecord> consumer) {
        this.consumer = consumer;
        if (pendingRecord != null) {
            consumer.accept(pendingRecord);
        }
    }

}
