/*
 * Supplies the worker pool's per-thread name suffix as a counter owned by each factory instance.
 */
package com.dallator.util.webservice.task;

import com.dallator.util.webservice.ApplicationManager;
import com.dallator.util.webservice.utils.DefaultThreadFactory;

import java.util.concurrent.atomic.AtomicInteger;

public class WorkerThreadFactory extends DefaultThreadFactory {

	private final AtomicInteger workerIndex = new AtomicInteger(0);

	public WorkerThreadFactory(ApplicationManager manager) {
		super(manager, "worker");
	}
	
	@Override
	protected String getThreadId() {
		// Incrementing before reading makes the first thread 1, and the atomic counter keeps
		// suffixes distinct even when threads are created concurrently.
		return workerIndex.incrementAndGet() + "";
	}
}
