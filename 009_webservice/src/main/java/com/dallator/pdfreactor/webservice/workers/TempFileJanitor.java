/*
 * Deletes expired temporary files through the storage provider every six hours, and once more when
 * the worker is destroyed. cleanupAll deletes every temp file. It shares a lock with the periodic
 * run so the two never clean at the same time.
 */
package com.dallator.pdfreactor.webservice.workers;

import com.dallator.pdfreactor.webservice.ServiceContext;
import com.dallator.pdfreactor.webservice.configuration.parameters.DocTempRetentionPeriodParameter;
import com.dallator.pdfreactor.webservice.plugin.StorageProvider;
import com.dallator.util.webservice.ApplicationManager;
import com.dallator.util.webservice.task.Worker;
import com.dallator.util.webservice.task.WorkerTask;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Maintenance worker for cleaning up temp files.
 */
@WorkerTask(name = "Janitor")
public class TempFileJanitor extends Worker {

	/**
	 * Cleanup interval in milliseconds - 21600000 = 6 hours
	 */
	private final long interval = 6 * 3600000;

	private final StorageProvider storage;
	/**
	 * Age limit for temp files, passed directly to the storage provider; zero or less turns off
	 * the periodic and shutdown cleanups.
	 */
	private final int retention;

	/** Prevent racing conditions. */
	private final Lock lock;

	public TempFileJanitor(ApplicationManager manager) {
		super(manager);
		lock = new ReentrantLock();
		retention = ServiceContext.getConfiguration().getParam(DocTempRetentionPeriodParameter.class).valueAsInteger();
		storage = ServiceContext.getProvider(StorageProvider.class);
	}
	
	/**
	 * {@inheritDoc}
	 *
	 * @see com.dallator.util.webservice.task.Worker#execute()
	 */
	@Override
	protected void execute() throws InterruptedException {
		lock.lock();
		try {
			cleanupExpired();
		} finally {
			lock.unlock();
		}
		// The sleep runs after the lock is released, so cleanupAll is not blocked during the
		// six-hour pause.
		Thread.sleep(interval);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void destroy() {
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

	private void cleanupFiles(boolean cleanAll) {
		if (debug) {
			if (cleanAll) {
				log("Deleting all temp files");
			} else {
				log("Performing temp file cleanup");
			}
		}

		// Without a storage provider nothing happens. Otherwise a cleanAll run passes an age limit
		// of 0, and exceptions are ignored so they never end the worker loop.
		if (storage != null && (retention > 0 || cleanAll)) {
			try {
				storage.cleanup(cleanAll ? 0 : retention);
			} catch (Exception ignore) {
			}
		}
	}
}
