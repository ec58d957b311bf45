/*
 * Periodically asks the storage provider to clean up temp files using the configured retention
 * value. Both are read once at construction. execute cleans and then sleeps six hours, and destroy
 * runs one last cleanup before the base shutdown.
 */
package com.dallator.pdfreactor.webservice.tasks;

import com.dallator.pdfreactor.webservice.ServiceContext;
import com.dallator.pdfreactor.webservice.configuration.parameters.DocTempRetentionParameter;
import com.dallator.pdfreactor.webservice.plugin.StorageProvider;
import com.dallator.util.webservice.ApplicationManager;
import com.dallator.util.webservice.task.Worker;
import com.dallator.util.webservice.task.WorkerTask;

/**
 * Temp file janitor. Periodically has the storage provider clean up temp files according to the
 * configured retention.
 */
@WorkerTask(name = "Janitor")
public class TempFileCleaner extends Worker {

  private final int retention;
  private final StorageProvider storageProvider;

  /**
   * 6 × 60 × 60 × 1000 = 21,600,000 ms, which fits in int arithmetic before widening to long.
   */
  private final long cleanupIntervalMillis = 6 * 60 * 60 * 1000; // 6 hours

  public TempFileCleaner(ApplicationManager manager) {
    super(manager);
    retention =
        ServiceContext.getConfiguration()
            .getParam(DocTempRetentionParameter.class)
            .valueAsInteger();
    storageProvider = ServiceContext.getProvider(StorageProvider.class);
  }

  protected void execute() throws InterruptedException {
    cleanupTempFiles();
    Thread.sleep(cleanupIntervalMillis);
  }

  @Override
  protected void destroy() {
    // A final pass on shutdown, run before super.destroy.
    cleanupTempFiles();
    super.destroy();
  }

  private void cleanupTempFiles() {
    if (debug) {
      log("Performing temp file cleanup");
    }
    // Skipped with no provider or a retention of zero or less; exceptions are swallowed so execute
    // still reaches its sleep.
    if (storageProvider != null && retention > 0) {
      try {
        storageProvider.cleanup(retention);
      } catch (Exception e) {
        // ignore
      }
    }
  }
}
