package com.dallator.util.logging;

import com.dallator.util.BoundedQueue;
import com.dallator.util.LogLevel;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Base class for queue logger.
 */
public abstract class QueueLogger<T> extends LogSink {

	/**
	 * Used when the constructor gets a capacity of 0.
	 */
	private static final int DEFAULT_CAPACITY = 100000;

	private final String handlerId;
	/**
	 * all access must be synchronized on this logger
	 */
	private final Queue<T> queue;

	/**
	 * @param handlerId for finding the logger later on.
	 * @param capacity if > 0, max capacity will be set. Set to 0 to use default. A negative capacity means unbounded.
	 */
	public QueueLogger(String handlerId, int capacity) {
		this.handlerId = handlerId;
		// A negative capacity gives an unbounded queue: getMaxSize returns -1 and nothing is ever
		// counted as removed.
		if (capacity < 0) {
			queue = new ConcurrentLinkedQueue<>();
		} else {
			queue = new BoundedQueue<>(capacity == 0 ? DEFAULT_CAPACITY : capacity);
		}
	}

	public String getId() {
		return handlerId;
	}

	/**
	 * Synchronized because all queue access must hold this logger's lock.
	 */
	public final synchronized void log(T logRecord) {
		queue.offer(logRecord);
	}

	public abstract void log(LogLevel level, String msg, Object... params);

	public void error(String msg, Object... params) {
		log(LogLevel.ERROR, msg, params);
	}

	public void warn(String msg, Object... params) {
		log(LogLevel.WARN, msg, params);
	}

	public void info(String msg, Object... params) {
		log(LogLevel.INFO, msg, params);
	}

	public void debug(String msg, Object... params) {
		log(LogLevel.DEBUG, msg, params);
	}

	public void trace(String msg, Object... params) {
		log(LogLevel.TRACE, msg, params);
	}

	/**
	 * @param log to get level name for
	 * @return level name
	 */
	public abstract String getLevelName(T log);

	/**
	 * @return max length of the names returned by {@link #getLevelName(Object)}, 0 if not known
	 */
	public int getLevelNameMaxLength() {
		return 0;
	}

	public int getMaxSize() {
		return queue instanceof BoundedQueue ? ((BoundedQueue<?>)queue).getCapacity() : -1;
	}

	/**
	 * @return {@code true} if there were entries removed because of the capacity constraint.
	 * {@link #getRemovedEntriesCount()} tells how many.
	 */
	public synchronized boolean hasRemovedEntries() {
		return getRemovedEntriesCount() > 0;
	}

	public synchronized long getRemovedEntriesCount() {
		return queue instanceof BoundedQueue ? ((BoundedQueue<?>)queue).getRemovedCount() : 0;
	}

	public synchronized T getOldestEntry() {
		return queue.peek();
	}

	/**
	 * Only the getter is synchronized; callers that iterate or poll the returned queue must hold
	 * this logger's lock themselves.
	 */
	protected synchronized Queue<T> getQueue() {
		return queue;
	}
}
