package com.dallator.util;

import java.util.AbstractQueue;
import java.util.ArrayDeque;
import java.util.Iterator;

/**
 * A queue that holds at most a given number of elements. Offering an element to a full queue
 * removes the oldest one first; {@link #getRemovedCount()} tells how many were removed this way.
 * Not synchronized.
 */
public class BoundedQueue<T> extends AbstractQueue<T> {

	private final int capacity;
	private final ArrayDeque<T> elements;
	private long removedCount;

	/**
	 * @param capacity the maximum number of elements, at least 1.
	 */
	public BoundedQueue(int capacity) {
		if (capacity < 1) {
			throw new IllegalArgumentException("capacity must be positive: " + capacity);
		}
		this.capacity = capacity;
		this.elements = new ArrayDeque<>(Math.min(capacity, 1024));
	}

	public int getCapacity() {
		return capacity;
	}

	/**
	 * @return how many elements were removed because the queue was full.
	 */
	public long getRemovedCount() {
		return removedCount;
	}

	@Override
	public boolean offer(T element) {
		if (elements.size() >= capacity) {
			elements.poll();
			removedCount++;
		}
		return elements.offer(element);
	}

	@Override
	public T poll() {
		return elements.poll();
	}

	@Override
	public T peek() {
		return elements.peek();
	}

	@Override
	public Iterator<T> iterator() {
		return elements.iterator();
	}

	@Override
	public int size() {
		return elements.size();
	}
}
