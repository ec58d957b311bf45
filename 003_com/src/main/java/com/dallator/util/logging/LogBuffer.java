/*
 * Base for in-memory log sinks that keep entries of type T in a queue, either bounded with a count
 * of dropped entries or unbounded. Subclasses turn level-and-message calls into entries through
 * the abstract log, and all the per-level helpers route there.
 */
package com.dallator.util.logging;

import com.dallator.util.BoundedQueue;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;

/**
 * A <code>Handler</code> that logs log records into an internal buffer that can
 * be retrieved programmatically.
 * 
 */
public abstract class LogBuffer<T> extends LogSink {

    private static final int DEFAULT_CAPACITY = 100000;

    private final String id;

    private final Queue<T> entries;

    public LogBuffer(final String id, final int capacity) {
        this.id = id;
        // Capacity 0 selects the default of 100000, a positive value is used as given, and a
        // negative one gives an unbounded queue with no drop count.
        if (capacity >= 0) {
            this.entries = new BoundedQueue<>(capacity == 0 ? DEFAULT_CAPACITY : capacity);
        } else {
            this.entries = new ConcurrentLinkedQueue<>();
        }
    }

    public String getId() {
        return id;
    }

    /**
     * Like the readers below, this locks on the buffer, so adding and reading entries from several
     * threads do not interleave.
     */
    public final synchronized void log(final T entry) {
        entries.offer(entry);
	}

    public abstract void log(final Level level, final String message, final Object... params);

    public void severe(final String message, final Object... params) {
        log(Level.SEVERE, message, params);
    }

    public void warning(final String message, final Object... params) {
        log(Level.WARNING, message, params);
    }

    public void info(final String message, final Object... params) {
        log(Level.INFO, message, params);
    }

    public void config(final String message, final Object... params) {
        log(Level.CONFIG, message, params);
    }

    public void fine(final String message, final Object... params) {
        log(Level.FINE, message, params);
    }

    public void finer(final String message, final Object... params) {
        log(Level.FINER, message, params);
    }

    public void finest(final String message, final Object... params) {
        log(Level.FINEST, message, params);
    }

	public abstract String getLevelName(T record);

    public int getLevelNameMaxLength() {
        return 0;
    }

    /**
     * Returns -1 for an unbounded buffer.
     */
    public int getMaxSize() {
        return entries instanceof BoundedQueue ? ((BoundedQueue)entries).getCapacity() : -1;
    }

    public synchronized boolean hasRemovedEntries() {
        return getRemovedEntriesCount() > 0;
    }

    public synchronized long getRemovedEntriesCount() {
        return entries instanceof BoundedQueue ? ((BoundedQueue)entries).getRemovedCount() : 0L;
    }

    public synchronized T getOldestEntry() {
        return entries.peek();
    }

    /**
     * Returns the live queue, so polling it removes entries from the buffer.
     */
    protected synchronized Queue<T> getEntries() {
        return entries;
    }
}
