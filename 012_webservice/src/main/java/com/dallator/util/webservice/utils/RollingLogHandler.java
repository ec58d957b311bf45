package com.dallator.util.webservice.utils;

import com.dallator.util.webservice.ServerLog;

/**
 * {@link WrappingPrintStream.MessagePublisher} implementation that offers read access to
 * collected messages (batch) up to a configurable limit.
 * 
 */
public class RollingLogHandler implements WrappingPrintStream.MessagePublisher {
	/**
	 * Default number of log lines kept; older lines are overwritten.
	 */
	private static final int DEFAULT_CAPACITY = 1000;
	private static final int DEFAULT_MAX_RECORDS_PER_LOG = 50;
	
	private final String id;
	private final RingBuffer buffer;
	
	/**
	 * Contructs an instance of {@link RollingLogHandler} with an id, the overall log capacity and the
	 * read-batch size.
	 * @param logId ID for this log handler
	 * @param capacity Size/capacity of this implementation.
	 * @param readBatchSize Number of entries to return per read-call.
	 */
	public RollingLogHandler(String logId, int capacity, int readBatchSize) {
		this.id = logId;
		// Throws IllegalArgumentException unless both sizes are positive.
		this.buffer = new RingBuffer(capacity, readBatchSize);
	}

	/**
	 * Contructs an instance of {@link RollingLogHandler} with an id, default log capacity (<code>1000</code>) and the default read-batch size (<code>50</code>).
	 * @param logId ID for this log handler
	 */
	public RollingLogHandler(String logId) {
		this(logId, DEFAULT_CAPACITY, DEFAULT_MAX_RECORDS_PER_LOG);
	}
	
	@Override
	public void publish(String message) {
		// Each published message takes one slot; the oldest is lost when the buffer is full.
		buffer.write(message);
	}
	
	public ServerLog getMessages(Integer fromIndex) {
		if (fromIndex == null) {
			// A missing index means: return the most recent batch.
			fromIndex = -1;
		}
		RingBuffer.RingBufferEntries entries = buffer.read(fromIndex.intValue());
 
		// The next read index is returned so that clients can page forward with it.
		return new ServerLog(entries.getEntries(), entries.getNextReadIndex());
	}
	
	public String getId() {
		return id;
	}
	
}
