package com.dallator.util.webservice.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * This class offers a ring buffer for String values with functionality to read values
 * in batches.
 * 
 * 
 */
public class RingBuffer {
	public final String[] buffer;
	public final int capacity;
	public final int readBatchSize;
	
	/**
	 * Counts the stored values up to capacity and stays there after the buffer wraps.
	 */
	public volatile int filled = 0;
	/**
	 * The slot that the next write uses; once full, it is also the oldest entry.
	 */
	public volatile int writeIndex = 0;

	/**
	 * Constructs a {@link RingBuffer} with size <code>capacity</code> and the size for a read <code>batchSize</code>.
	 * 
	 * @param capacity Size of internal buffer. Must be > 0.
	 * @param batchSize Size of the batch returned with {@link #read()}. Must be > 0.
	 */
	public RingBuffer(int capacity, int batchSize) {
		if (capacity <= 0 || batchSize <= 0) {
			throw new IllegalArgumentException("Sizes must be positive integers");
		}
		
		this.capacity = capacity;
		this.buffer = new String[capacity];
		// block size must be max. capacity
		readBatchSize = Math.min(batchSize, capacity);
	}
	
	/**
	 * Writes all <code>values</code> to this ringbuffer in the given order.
	 * @param values Values which will be written to this ring buffer.
	 */
	public synchronized void write(String... values) {
		if (values == null) { // nothing to write
			return;
		}
		for (String value : values) {
			buffer[writeIndex] = value;
			writeIndex = incrementWriteIndex();
			
			// Once full, each write overwrites the oldest value and filled stays at capacity.
			if (filled < capacity) {
				filled++;
			}
		}
	}

	/**
	 * Reads the next entry or entries starting at index <code>fromIndex</code>. The read index
	 * and the capacity determine how far this method can read. If fromIndex is
	 * negative, the method will start with the most recent batch. If too large, it
	 * returns an empty collection.
	 * <br/>
	 * Note that the size of the returned entries is determined by this ring buffer's readBatchSize.
	 * Large enough batch sizes and out of range calls will return less elements.
	 * @param fromIndex Start index for read operation. Should be an increased value (index+1) from a previous call.
	 * @return Read entries.
	 */
	public synchronized RingBufferEntries read(int fromIndex) {
		// Before the buffer is full, a batch is limited to the number of values stored.
		int maxCount = Math.min(filled, readBatchSize);
		int nextIndex = fromIndex;
		List<String> entries = new ArrayList<String>(maxCount);
		if (fromIndex < 0) {// not set, start with most recent batch
			// For example, with capacity 10, writeIndex 2, a full buffer and a batch of 5, the
			// start is 2-5+10=7.
			nextIndex = writeIndex - maxCount;
			if (nextIndex < 0) { // tail index
				if (isFilled()) {
					nextIndex += capacity;
				} else {
					nextIndex = 0;
				}
			}
		}
		
		if (nextIndex >= 0) { // else return an empty set
			// Reading stops at writeIndex, so a batch never goes past the newest entry.
			for (int i = 0; i < maxCount && (nextIndex != writeIndex || (i == 0 && fromIndex < 0)) && nextIndex <= filled; i++, nextIndex = increment(nextIndex)) {
				entries.add(buffer[nextIndex]);
			}
			// The returned nextIndex equals writeIndex when the read caught up with the writer.
			return new RingBufferEntries(RingBuffer.this, entries, nextIndex);
		}
		return new RingBufferEntries(RingBuffer.this);
	}
	
	/**
	 * Reads and returns all entries from the ring buffer.
	 * @return ordered array with all elements in the ring buffer
	 */
	public synchronized RingBufferEntries readAll() {
		if (filled == 0) {
			return new RingBufferEntries(RingBuffer.this);
		}
		
		int nextIndex = writeIndex;
		List<String> entries = new ArrayList<String>(capacity);
		
		// Before the first wrap, writeIndex equals filled, so reading starts at slot 0. Once full,
		// it starts at the oldest slot.
		if (nextIndex >= filled) {
			nextIndex = 0;
		}
		
		// Runs at least once, since filled > 0 is checked above.
		do {
			entries.add(buffer[nextIndex]);
			nextIndex = increment(nextIndex);
		} while (nextIndex != writeIndex && nextIndex <= filled);
		
		return new RingBufferEntries(RingBuffer.this, entries, nextIndex);
	}
	
	/**
	 * Reads the next entry or entries starting from the latest written element.
	 * @return Read entries.
	 */
	public synchronized RingBufferEntries read() {
		return read(-1);
	}

	private synchronized int increment(int index, int value) {
		int ret = index + value;
		if (ret >= capacity) {
			// Wraps the index. For example, with capacity 10, 9+1 becomes 0.
			ret = ret % capacity;
		}
		return ret;
	}
	
	private synchronized int increment(int index) {
		return increment(index, 1);
	}
	
	private synchronized int incrementWriteIndex() {
		return increment(writeIndex);
	}
	
	private boolean isFilled() {
		return filled == capacity;
	}
	
	/**
	 * Container class returned by {@link RingBuffer#read()}
	 * and {@link RingBuffer#read(int)}.
	 * <br/>
	 * Contains an ordered array of <code>String</code> entries and the index for the next read
	 * operation.
	 * <br/>
	 * A call to {@link #readNext()} and will return the next ordered elements.
	 * 
	 */
	public static class RingBufferEntries {
		private final RingBuffer ringBuffer;
		private final String[] entries;
		private final int nextIndex;
		
		private RingBufferEntries(RingBuffer ringBuffer, List<String> entries, int nextIndex) {
			this.ringBuffer = ringBuffer;
			// Copies the list into an array, so later writes do not change the returned entries.
			this.entries = entries == null ? new String[] {} : entries.toArray(new String[0]);
			this.nextIndex = nextIndex;
		}
		
		private RingBufferEntries(RingBuffer ringBuffer) {
			// Index -1 means the next read starts again from the most recent batch.
			this(ringBuffer, null, -1);
		}

		/**
		 * Returns the entries of this call to {@link RingBuffer#read(int)}
		 * or {@link RingBuffer#read()}.
		 * @return Current elements.
		 */
		public String[] getEntries() {
			return entries;
		}
		
		/**
		 * Return the next read index for the next call to {@link RingBuffer#read(int)}.
		 * @return Next index for next read operation. If <code>-1</code>, reading index is
		 * out of range. 
		 */
		public int getNextReadIndex() {
			return nextIndex;
		}
		
		/**
		 * Reads the next ordered elements from the ring buffer. This is the same
		 * as {@link RingBuffer#read(int)} with parameter {@link RingBufferEntries#getNextReadIndex()}.
		 * @return Read entries (may be empty).
		 */
		public RingBufferEntries readNext() {
			// When the index is -1, this restarts at the latest batch instead of stopping.
			return ringBuffer.read(getNextReadIndex());
		}
	}
}
