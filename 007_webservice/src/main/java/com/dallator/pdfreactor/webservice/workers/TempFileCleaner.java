/*
 * Asks the storage provider to delete temp files, either those past the retention age or all of
 * them. The worker loop runs an expiry cleanup and then sleeps six hours. cleanupAll deletes
 * everything on demand. The lock keeps a full cleanup from overlapping a periodic one.
 */
package com.dallator.pdfreactor.webservice.workers;

import com.dallator.pdfreactor.webservice.ServiceContext;
import com.dallator.pdfreactor.webservice.configuration.parameters.DocTempRetentionParam;
import com.dallator.pdfreactor.webservice.plugin.StorageProvider;
import com.dallator.util.webservice.ApplicationManager;
import com.dallator.util.webservice.task.Worker;
import com.dallator.util.webservice.task.WorkerTask;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

@WorkerTask(name = "Janitor")
public class TempFileCleaner extends Worker {

	/**
	 * The retention value is passed straight to storage.cleanup. Zero or less turns off expiry
	 * cleanup, so only full deletes run.
	 */
	private final int maxAge;

	private final long intervalMillis = 1000 * 60 * 60 * 6; // wake up every six hours

	private final Lock lock;
	private final StorageProvider storage;

	public TempFileCleaner(ApplicationManager manager) {
		super(manager);
		lock = new ReentrantLock();
		maxAge = ServiceContext.getConfiguration().getParam(DocTempRetentionParam.class).valueAsInteger();
		storage = ServiceContext.getProvider(StorageProvider.class);
	}

	protected void execute() throws InterruptedException {
		lock.lock();
		try {
			cleanupExpired();
		} finally {
			lock.unlock();
		}

		Thread.sleep(intervalMillis);
	}

	@Override
	protected void destroy() {
		// One last expiry cleanup runs before the base class teardown.
		cleanupExpired();
		super.destroy();
	}

	public void cleanupAll() {
		lock.lock();
		try {
			cleanupFiles(true);
		} finally {
			lock.unlock();
		}
	}

	private void cleanupExpired() {
		cleanupFiles(false);
	}

	private void cleanupFiles(boolean all) {
		if (debug) {
			if (all) {
				log("Deleting all temp files");
			} else {
				log("Performing temp file cleanup");
			}
		}

		// With no storage provider, nothing happens.
		if (storage != null && (maxAge > 0 || all)) {
			try {
				// A full delete passes 0 as the age. Otherwise the configured retention is used.
				int max = all ? 0 : maxAge;
				storage.cleanup(max);
			} catch (Exception ex) {}
		}
	}



}
