/*
 * Runs conversions as ConversionTask objects on a fixed thread pool and keeps them in a map keyed
 * by UUID until they are released or expire. Each entry point creates and registers a task,
 * submits it and hands it to a TaskWatcher that shares the pool. Synchronous and streaming calls
 * wait on the task and release it in a finally block, while asynchronous calls return the id and
 * leave the task for getDocument, the binary getters or deleteDocument. Finished tasks past the
 * retention period are purged on task creation, selfTest and shutdown.
 */
package com.dallator.pdfreactor.webservice;

import com.dallator.pdfreactor.webservice.configuration.ConfigurationManager;
import com.dallator.pdfreactor.webservice.configuration.ServiceException;
import com.dallator.pdfreactor.webservice.conversion.Converter;
import com.dallator.pdfreactor.webservice.exceptions.AsyncUnavailableFault;
import com.dallator.pdfreactor.webservice.exceptions.BadRequestFault;
import com.dallator.pdfreactor.webservice.exceptions.ConversionFailureFault;
import com.dallator.pdfreactor.webservice.exceptions.DocumentNotFoundFault;
import com.dallator.pdfreactor.webservice.exceptions.InvalidConfigurationFault;
import com.dallator.pdfreactor.webservice.exceptions.NoInputDocumentFault;
import com.dallator.pdfreactor.webservice.exceptions.ServiceUnavailableFault;
import com.dallator.pdfreactor.webservice.exceptions.UnprocessableConfigurationFault;
import com.dallator.pdfreactor.webservice.exceptions.WebserviceFault;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceData.WebserviceConfiguration;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceLog;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceProgress;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceResult;
import com.dallator.pdfreactor.webservice.plugin.StoragePlugin;
import com.dallator.pdfreactor.webservice.util.TaskWatcher;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public class ConversionManager {

  private static final long DAY_MILLIS = 1000 * 60 * 60 * 24;

  private final ConcurrentHashMap<UUID, ConversionTask> tasks;
  private final ExecutorService executor;
  private final TaskWatcher scheduler;
  private final Converter resultWriter;
  private final long retentionMillis;

  private final Logger logger;
  /**
   * Decided once at construction; asynchronous calls are refused when no storage plugin instance
   * existed at that time.
   */
  private final boolean storagePluginPresent;
  private final boolean debug;
  private final int poolSize;
  private final int shutdownTimeout;

  public ConversionManager(final ConfigurationManager config) {
    logger = config.getLogger();
    poolSize = config.getIntParameter();

    // Read through PluginRegistry rather than the config argument, so PluginRegistry.initialize
    // must have run before this constructor, as the getPlugin call below also requires.
    shutdownTimeout = PluginRegistry.getConfiguration().getTimeoutParameter();
    tasks = new ConcurrentHashMap<UUID, ConversionTask>();
    // One thread beyond poolSize is reserved for the TaskWatcher submitted at the end of the
    // constructor, so poolSize conversions can run at once.
    executor = Executors.newFixedThreadPool(poolSize + 1);
    scheduler = new TaskWatcher();
    resultWriter = new Converter(config.getConverterConfiguration());
    // The value from getPortParameter is treated as a number of days, e.g. 2 gives 172,800,000 ms.
    retentionMillis = config.getPortParameter() * DAY_MILLIS;
    debug = config.isConsoleParameter();
    storagePluginPresent = PluginRegistry.getPlugin(StoragePlugin.class) != null;

    executor.submit(scheduler);
  }

  /**
   * Performs a real conversion of a small HTML page with a 120-second limit and only logs the
   * outcome; a failure is not rethrown.
   */
  public void selfTest() {
    removeExpiredTasks();
    logger.info("Testing PDFreactor...");
    try {
      runSelfTest(120);
    } catch (ServiceException e) {
      logger.severe("...Failed");
      logger.severe(e.getMessage());
      return;
    }
    logger.info("...OK");
  }

  public void shutdown() {
    // Interrupts running conversions and the watcher, then waits at least 60 seconds: a shutdown
    // timeout of 30 still waits 60, one of 90 waits 90. An interrupt during the wait is ignored
    // and cleanup proceeds.
    executor.shutdownNow();
    try {
      executor.awaitTermination(Math.max(shutdownTimeout, 60), TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      // assume termination complete
    }
    removeExpiredTasks();
  }

  /**
   * Asynchronous calls.
   * 
   * @throws NoInputDocumentFault 
   * @throws InvalidConfigurationFault 
   */
  public UUID submit(final WebserviceConfiguration configuration) throws InvalidConfigurationFault, NoInputDocumentFault {
    // Not in memory and without output stream or timeout, so the finished result stays in the map
    // until it is retrieved, deleted or expires.
    final ConversionTask task = createTask(configuration, false, null);
    startTask(task);
    return task.getTaskId();
  }

  /**
   * Synchronous calls.
   * 
   * @throws NoInputDocumentFault 
   * @throws InvalidConfigurationFault 
   * @throws UnprocessableConfigurationFault
   */
  public WebserviceResult convertWithTimeout(final WebserviceConfiguration configuration, final int timeout) throws InvalidConfigurationFault, NoInputDocumentFault, UnprocessableConfigurationFault {
    // The task is marked in memory and gets a timeout only when the value is positive; 0, as
    // passed by convert, leaves setTimeout uncalled.
    final ConversionTask task = createLimitedTask(configuration, true, null, timeout);
    try {
      startTask(task);
      try {
        // A cancellation falls through to the isFailed check, so the task's recorded fault, if
        // any, is what the caller sees; any other exception from waiting becomes a
        // ConversionFailureFault.
        task.awaitFuture();
      } catch (CancellationException ex) {
        // conversion was cancelled due to timeout
      } catch (Exception e) {
        throw new ConversionFailureFault(e);
      }
      if (task.isFailed()) {
        throw task.getFault();
      }
      return resultWriter.buildResult(task);
    } finally {
      // Runs on success and on every fault, so a synchronous task leaves the map unless
      // discardResults refuses removal.
      releaseTask(task);
    }
  }

  public WebserviceResult convert(final WebserviceConfiguration configuration) {
    return convertWithTimeout(configuration, 0);
  }

  /**
   * Streaming calls
   * 
   * @throws NoInputDocumentFault 
   * @throws InvalidConfigurationFault 
   * @throws UnprocessableConfigurationFault 
   */
  public void convertToStream(WebserviceConfiguration configuration, OutputStream out) throws InvalidConfigurationFault, NoInputDocumentFault, UnprocessableConfigurationFault {
    // Nothing is returned; output reaches the caller only through the stream handed to the task,
    // and faults are reported as in convertWithTimeout.
    ConversionTask task = createTask(configuration, true, out);
    try {
      startTask(task);
      try {
        task.awaitFuture();
      } catch (CancellationException ex) {
        // conversion was cancelled due to timeout
      } catch (Exception e) {
        throw new ConversionFailureFault(e);
      }
      if (task.isFailed()) {
        throw task.getFault();
      }
    } finally {
      releaseTask(task);
    }
  }

  /**
   * Retrieval
   * 
   * @throws DocumentNotFoundFault
   * @throws UnprocessableConfigurationFault 
   */
  public WebserviceResult getDocument(final String taskId) throws UnprocessableConfigurationFault, DocumentNotFoundFault {
    if (exists(taskId) && isFinished(taskId)) {
      final ConversionTask task = findTask(taskId);
        if (task != null && task.isFailed()) {
        throw task.getFault();
      }
      try {
        return resultWriter.buildResult(task);
      } finally {
        // After the result is built, the task decides through discard whether it can be dropped
        // from the map.
        if (task.discard()) {
          removeTask(task);
        }
      }
    }
    
    throw new DocumentNotFoundFault(taskId);
  }

  /**
   * Unlike getDocument, an unknown or unfinished id yields null instead of a fault.
   */
  public byte[] getDocumentAsBinary(final String taskId, final OutputStream out) throws UnprocessableConfigurationFault {
    if (exists(taskId) && isFinished(taskId)) {
      final ConversionTask task = findTask(taskId);
      if (task != null && task.isFailed()) {
        throw task.getFault();
      }  
      try {
        return task.getDocument(out);
      } finally {
        if (task.discard()) {
          removeTask(task);
        }
      }
    }
    return null;
  }

  /**
   * Returns the given page of a finished document, or the whole document
   * if the page number is not positive.
   */
  public byte[] getDocumentArrayAsBinary(final String taskId, final int pageNumber, OutputStream out) throws UnprocessableConfigurationFault {
    // Zero or negative pages fall back to the whole document with a null stream, so out is not
    // used in that branch; e.g. page 0 returns getDocumentAsBinary(taskId, null).
    if (pageNumber <= 0) {
      return getDocumentAsBinary(taskId, null);
    } else if (exists(taskId) && isFinished(taskId)) {
      final ConversionTask task = findTask(taskId);
      if (task != null && task.isFailed()) {
        throw task.getFault();
      }
      try {
        return task.getPage(out, pageNumber);
      } finally {
        if (task.discard()) {
          removeTask(task);
        }
      }
    }
    return null;
  }

  /**
   * Status 
   * @throws UnprocessableConfigurationFault 
   */
  public Integer getProgressPercent(final String taskId) throws DocumentNotFoundFault, UnprocessableConfigurationFault {
    // A finished task reports 100 regardless of its progress value; otherwise the progress is
    // multiplied by 100 and truncated, so 0.456 becomes 45.
    final ConversionTask task = findTask(taskId);
    if (task != null) {
      if (task.isFinished()) {
        return 100;
      }
      return (int) (task.getProgress() * 100);   
    }
    throw new DocumentNotFoundFault(taskId);
  }

  public WebserviceProgress getProgress(final String taskId) throws DocumentNotFoundFault, UnprocessableConfigurationFault {
    final ConversionTask task = findTask(taskId);
    if (task != null) {
      final WebserviceProgress progress = new WebserviceProgress();
      progress.setProgress(getProgressPercent(taskId));
      progress.setLog(task.getLog());
      progress.setFinished(task.isFinished());
      return progress;
    }
    throw new DocumentNotFoundFault(taskId);
  }

  public WebserviceLog getLog(final String taskId) {
    return findTask(taskId).getLog();
  }

  public void deleteDocument(final String taskId) throws DocumentNotFoundFault {
    // Fails both for an unknown id and when releaseTask reports that discardResults did not remove
    // the task.
    if (!exists(taskId) || !releaseTask(findTask(taskId))) {
      throw new DocumentNotFoundFault(taskId);
    }
  }

  public int getPageCount(final String taskId) {
    // Returns 0 for unknown, malformed or unfinished ids, which makes checkPageNumber reject every
    // page for them.
    if (exists(taskId) && isFinished(taskId)) {
      final ConversionTask task = findTask(taskId);
      if (task != null) {
        return task.getTotalPages();
      }
    }
    return 0;
  }

  public void removeExpiredTasks() {
    if (!tasks.isEmpty()) {
      // Expired tasks are collected first and removed in a second pass; unfinished tasks never
      // expire here, however old.
      final List<ConversionTask> expired = new ArrayList<ConversionTask>(tasks.size());

      for (ConversionTask task : tasks.values()) {
        if (task.isFinished() && task.getElapsedTime() > retentionMillis) {
          expired.add(task);
        }
      }

      for (ConversionTask task : expired) {
        logger.info("[Cleanup] Removed Task " + task.getTaskId());
        removeTask(task);
      }
    }
  }

  /**
   * Verify that a task exists for a given taskId.
   */
  public void requireTask(final String taskId) throws DocumentNotFoundFault {
    if (!exists(taskId)) {
      throw new DocumentNotFoundFault(taskId);
    }
  }

  public void checkPageNumber(final int pageNumber, final String taskId) throws BadRequestFault {
    // Valid pages run from 1 to the page count: with 3 pages, 0 and 4 fail while 1 to 3 pass. The
    // count is fetched again for the message.
    if (pageNumber <= 0 || pageNumber > getPageCount(taskId)) {
      throw new BadRequestFault("Invalid page number. Document has " + getPageCount(taskId) + " page(s).");
    }
  }

  public void checkAvailable() throws ServiceUnavailableFault {
    try {
      // Each availability check runs a full test conversion with a 30-second limit, and any
      // failure maps to ServiceUnavailableFault.
      runSelfTest(30);
    } catch (ServiceException e) {
      throw new ServiceUnavailableFault();
    }
  }

  public void checkAsyncAvailable() throws AsyncUnavailableFault {
    if (!storagePluginPresent) {
      throw new AsyncUnavailableFault();
    }
  }

  public void requireFinished(final String taskId) throws DocumentNotFoundFault {
    if (!isFinished(taskId)) {
      throw new DocumentNotFoundFault(taskId);
    }
  }

  // Private methods

  private boolean isFinished(final String taskId) {
    if (exists(taskId)) {
      ConversionTask task = findTask(taskId);
      // An id that existed a moment ago but is gone by the time of lookup counts as finished.
      return task != null ? task.isFinished() : true;
    }
    return false;
  }

  private boolean exists(final String taskId) {
    // Null, empty and non-UUID strings give false; the parse exception is swallowed.
    if (taskId != null && taskId.length() > 0) {
      try {
        UUID id = UUID.fromString(taskId);
        return tasks.containsKey(id);
      } catch (Exception e) {
      }
    }
    return false;
  }

  private void runSelfTest(int timeout) throws ServiceException {
    try {
      WebserviceConfiguration conf = new WebserviceConfiguration();
      conf.setDocument("<html><body><p>Test</p></body></html>");
      WebserviceResult result = convertWithTimeout(conf, timeout);
      // Success requires a result carrying a document and no error; every other path, including
      // caught faults and throwables, ends in ServiceException(101).
      if (result != null && result.getDocument() != null && result.getError() == null) {
        return;
      }
    } catch (WebserviceFault e) {
      logger.severe("Error: " + e.getMessage());
    } catch (Throwable t) {
      t.printStackTrace();
    }
    throw new ServiceException(101);
  }

  // Task manipulation

  /**
   * Prepare a new task and register it in the map.
   */
  private ConversionTask createLimitedTask(final WebserviceConfiguration configuration, final boolean removeAfterReturn, final OutputStream out, final int timeout) throws InvalidConfigurationFault, NoInputDocumentFault {
    // Each new task first triggers cleanup, so expiry also happens during normal traffic, not only
    // at selfTest and shutdown.
    removeExpiredTasks();
    ConversionTask task = ConversionTask.create(configuration);
    task.setInMemory(removeAfterReturn);
    task.setOutput(out);
    if (timeout > 0) {
      task.setTimeout(timeout);
    }
    // Registered before startTask, so lookups by id work as soon as the id is returned.
    tasks.put(task.getTaskId(), task);
    return task;
  }
  private ConversionTask createTask(final WebserviceConfiguration configuration, final boolean removeAfterReturn, final OutputStream out) throws InvalidConfigurationFault, NoInputDocumentFault {
    return createLimitedTask(configuration, removeAfterReturn, out, 0);
  }


  private void removeTask(final ConversionTask task) {
    tasks.remove(task.getTaskId());
    // Only finished tasks are unwatched; close2 runs in every case.
    if (task.isFinished()) {
      scheduler.unwatch(task);
    }
    task.close2();
    if (debug) {
      logInfo("Task removed: " + task.getTaskId());
    }
  }

  private synchronized void startTask(final ConversionTask task) {
    // Synchronized so that submission, the debug count and watch happen as one step per task; the
    // returned future is stored on the task before it is watched.
    task.setFuture(executor.submit(task));
    if (debug) {
      // the task watcher occupies one pool thread
      int activeTasks = ((ThreadPoolExecutor) executor).getActiveCount() - 1;
      logInfo("Conversion started. Number of conversions: " + activeTasks + " of " + poolSize);
    }
    scheduler.watch(task);
  }

  private boolean releaseTask(final ConversionTask task) {
    if (task == null) {
      return true;
    }
    // discardResults decides whether the task can go; when it returns false the task stays in the
    // map and the caller gets false.
    boolean removed = task.discardResults(true);
    if (removed) {
      removeTask(task);
    }
    if (debug) {
      logInfo("Current tasks left in memory: " + tasks.size());
      for (ConversionTask t : tasks.values()) {
        logInfo("| " + t.getTaskId() + " - added " + (t.getElapsedTime() / 1000f) + " seconds ago");
      }
    }
    return removed;
  }

  private ConversionTask findTask(final String taskId) {
    try {
      return tasks.get(UUID.fromString(taskId));
    } catch (Exception e) {
      return null;
    }
  }

  private void logInfo(final String message) {
    logger.info("[Conversion Manager] " + message);
  }
}
