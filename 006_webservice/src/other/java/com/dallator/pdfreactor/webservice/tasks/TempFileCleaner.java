package com.dallator.pdfreactor.webservice.tasks;

import com.dallator.pdfreactor.webservice.ServiceContext;
import com.dallator.pdfreactor.webservice.configuration.settings.DocTempRetentionPeriodSetting;
import com.dallator.pdfreactor.webservice.plugin.StoragePlugin;

/**
 * Maintenance task that regularly cleans up the temporary files
 * kept in the storage of the service.
 *  
 */
@TaskInfo(name = "Janitor")
public class TempFileCleaner extends Worker {
	
	/** File retention period (0 - no cleanup) */
	private final int retention;
	/** Interval between cleanups in milliseconds */
	private final long interval = 1000L * 60 * 60 * 6;
	/** Storage plugin used by the service for saving files */
	private final StoragePlugin storage;
	
	/**
	 * Creates cleaner task
	 */
	public TempFileCleaner() {
		// A retention of 0 or less turns the cleanup off; intValue() yields 0 when the option has
		// no value at all.
		retention = ServiceContext.getConfiguration().getOption(DocTempRetentionPeriodSetting.class).intValue();
		storage = (StoragePlugin) ServiceContext.getPlugin(StoragePlugin.class);
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	protected void doWork() throws InterruptedException {
		// Cleanup runs first and the sleep follows, so one pass happens right at startup and then
		// every 6 hours (1000 * 60 * 60 * 6 = 21,600,000 ms).
		cleanTempFiles();
		Thread.sleep(interval);
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	protected void onStop() {
		// One last pass on shutdown, run before the base class logs the stop.
		cleanTempFiles();
		super.onStop();
	}
	
	/**
	 * Cleans up the configured storage
	 */
	private void cleanTempFiles() {
		if (verbose) {
			log("Performing temp file cleanup");
		}
		// Without a storage plugin or with retention off, this does nothing; errors from the
		// plugin are swallowed so the loop keeps running.
		if (storage != null && retention > 0) {
			try {
				storage.cleanup(retention);
			} catch (Exception e) {
			}
		}
	}
}
