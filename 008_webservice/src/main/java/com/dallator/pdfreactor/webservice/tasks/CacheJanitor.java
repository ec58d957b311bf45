/*
 * Runs as a worker whose execute performs one cleanup of expired entries under a lock and then
 * sleeps. cleanupAll lets other callers purge everything under the same lock, so the two never
 * overlap. destroy runs a last expiry cleanup without taking the lock. Every path goes through
 * cleanup, which does nothing when no storage provider is present.
 */
package com.dallator.pdfreactor.webservice.tasks;

import com.dallator.pdfreactor.webservice.WebserviceContext;
import com.dallator.pdfreactor.webservice.configuration.DocTempRetentionParam;
import com.dallator.pdfreactor.webservice.plugin.StorageProvider;
import com.dallator.util.webservice.ApplicationManager;
import com.dallator.util.webservice.task.Worker;
import com.dallator.util.webservice.task.WorkerTask;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A worker class that automatically cleans up stored documents.<br/>
 * Every six hours it asks the storage provider to remove entries older than the <b>docTempRetention</b> setting. A
 * value of 0 or less disables the automatic cleanup.
 */
@WorkerTask(name = "Janitor")
public class CacheJanitor extends Worker {

  //================ Instance Data ====================

  private final StorageProvider storageProvider;
  private final int retentionSeconds;
  private final Lock lock = new ReentrantLock();
  /**
   * 21600000 ms is six hours.
   */
  private final long interval = 21600000L;

  //================ Constructor ======================

  @SuppressWarnings({"UnnecessaryBoxing"})
  public CacheJanitor(ApplicationManager applicationManager) {
    super(applicationManager);
    // The retention is read once here, so later runs use the value from construction time.
    this.retentionSeconds = WebserviceContext.getConfiguration2().getParam(DocTempRetentionParam.class).valueAsInteger();
    this.storageProvider = (StorageProvider) WebserviceContext.getProvider2(StorageProvider.class);
  }

  //================ Worker Interface =================

  protected void execute() throws InterruptedException {
    lock.lock();
    try {
      cleanupExpired();
    } finally {
      lock.unlock();
    }
    // The sleep happens after the lock is released, so cleanupAll is not blocked during the
    // six-hour wait.
    Thread.sleep(interval);
  }

  @Override
  protected void destroy() {
    cleanupExpired();
    super.destroy();
  }

  //================ Own (Public) =====================

  public void cleanupAll() {
    lock.lock();
    try {
      cleanup(true);
    } finally {
      lock.unlock();
    }
  }

  //================ Own (Private) ====================

  private void cleanupExpired() {
    cleanup(false);
  }

  private void cleanup(boolean deleteAll) {
    if (debug) {
      if (deleteAll) {
        log("Deleting all temp files");
      } else {
        log("Performing temp file cleanup");
      }
    }
    // deleteAll bypasses the retention check, so cleanupAll still purges when automatic cleanup is
    // disabled by a retention of 0 or less.
    if ((storageProvider != null) && ((retentionSeconds > 0) || deleteAll)) {
      try {
        // An age of 0 makes every entry old enough to remove; a retention of 3600 removes entries
        // older than one hour. Provider failures are swallowed, so cleanup never throws.
        storageProvider.cleanup(deleteAll ? 0 : retentionSeconds);
      } catch (Exception e) {
        // ignore
      }
    }
  }

}
