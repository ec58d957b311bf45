/*
 * Keeps the most recent published messages in a bounded queue and hands them out oldest first in
 * batches. publish appends without locking and trims when the queue overflows; trimming and
 * getCurrentMessages share one lock so a drain and a trim never interleave.
 */
package com.dallator.util.webservice.utils;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.ReentrantLock;

public class RollingLogHandler implements WrappingPrintStream.MessagePublisher {

    /**
     * With these defaults the queue may grow to 1500 entries before it is cut back to 1000.
     */
    private static final int DEFAULT_MAX_QUEUE_SIZE = 1_000;
    private static final int DEFAULT_MAX_QUEUE_SIZE_BUFFER = 500;
    private static final int DEFAULT_MAX_RECORDS_PER_LOG = 20;

    private final String id;
    private final ConcurrentLinkedQueue<String> recordQueue;
    private final ReentrantLock lock = new ReentrantLock();
    private final int maxQueueSize;
    private final int maxQueueSizeBuffer;
    private final int maxRecordsPerLog;

    public RollingLogHandler(final String id, final int maxQueueSize, final int maxQueueSizeBuffer, final int maxRecordsPerLog) {
        this.id = id;
        this.recordQueue = new ConcurrentLinkedQueue<>();
        this.maxQueueSize = maxQueueSize;
        this.maxQueueSizeBuffer = maxQueueSizeBuffer;
        this.maxRecordsPerLog = maxRecordsPerLog;
    }

    public RollingLogHandler(final String id) {
        this(id, DEFAULT_MAX_QUEUE_SIZE, DEFAULT_MAX_QUEUE_SIZE_BUFFER, DEFAULT_MAX_RECORDS_PER_LOG);
    }

    @Override
    public void publish(final String message) {
        recordQueue.offer(message);
        trim(recordQueue.size());
    }

    /**
     * Removes and returns up to maxRecordsPerLog oldest messages; returns null rather than an
     * empty list when the queue is empty, and messages taken here are gone from the queue.
     */
    public List<String> getCurrentMessages() {
        List<String> records = null;
        try {
            lock.lock();
            String record = recordQueue.poll();
            int i = 0;
            while (record != null) {
                if (records == null) {
                    records = new LinkedList<>();
                }
                records.add(record);
                i++;
                if (i >= maxRecordsPerLog) {
                    break;
                }
                record = recordQueue.poll();
            }
        } finally {
            lock.unlock();
        }
        return records;
    }

    public String getId() {
        return id;
    }

    private void trim(final int size) {
        if (size > maxQueueSize + maxQueueSizeBuffer) {
            try {
                lock.lock();
                // Polls size minus maxQueueSize times, oldest first; with defaults a size of 1501
                // removes 501 entries, leaving 1000 unless more arrived meanwhile.
                for (int i = size; i > maxQueueSize; i--) {
                    recordQueue.poll();
                }
            } finally {
                lock.unlock();
            }
        }
    }

}
