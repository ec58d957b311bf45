/*
 * Runs document conversions on one thread pool and tracks each conversion as a task keyed by UUID,
 * so results can be fetched later. Synchronous calls create, submit, wait for and discard a task
 * within one call. Asynchronous calls only create and submit it; getDocument, getDocumentAsBinary
 * or getDocumentArrayAsBinary later write the output and remove the task once its outputs report
 * deleted. The task table and the finished set are changed under lock, and registerTask marks
 * asynchronous tasks finished. When a storage plugin exists, ids missing from memory are restored
 * from storage, and isIdle evicts finished tasks past the memory cap.
 */
package com.dallator.pdfreactor.webservice;

import com.dallator.pdfreactor.webservice.tasks.CleanupScheduler;
import com.dallator.pdfreactor.webservice.tasks.ConversionMonitor;
import com.dallator.pdfreactor.webservice.tasks.TaskWatcher;
import com.dallator.pdfreactor.webservice.tasks.TempFileCleaner;
import com.dallator.pdfreactor.webservice.tasks.Worker;
import com.dallator.pdfreactor.webservice.controller.ConversionService;
import com.dallator.pdfreactor.webservice.configuration.ConfigurationException;
import com.dallator.pdfreactor.webservice.configuration.ConfigurationManager;
import com.dallator.pdfreactor.webservice.configuration.settings.ConversionCacheSizeSetting;
import com.dallator.pdfreactor.webservice.exceptions.AsyncUnavailableFault;
import com.dallator.pdfreactor.webservice.exceptions.BadRequestFault;
import com.dallator.pdfreactor.webservice.exceptions.ConversionFailureFault;
import com.dallator.pdfreactor.webservice.exceptions.DocumentNotFoundFault;
import com.dallator.pdfreactor.webservice.exceptions.InvalidConfigurationFault;
import com.dallator.pdfreactor.webservice.exceptions.NoInputDocumentFault;
import com.dallator.pdfreactor.webservice.exceptions.ServiceUnavailableFault;
import com.dallator.pdfreactor.webservice.exceptions.UnprocessableConfigurationFault;
import com.dallator.pdfreactor.webservice.exceptions.WebserviceFault;
import com.dallator.pdfreactor.webservice.jaxb.ConversionMetadata;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceData.WebserviceConfiguration;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceLog;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceProgress;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceResult;
import com.dallator.pdfreactor.webservice.plugin.StoragePlugin;
import com.dallator.pdfreactor.webservice.plugin.context.DocumentContext;
import com.dallator.pdfreactor.webservice.statistics.StatisticsRecord;
import com.dallator.pdfreactor.webservice.support.ConversionJob;
import com.dallator.pdfreactor.webservice.support.PriorityThreadPoolExecutor;
import com.dallator.pdfreactor.webservice.support.WebserviceUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public class ConversionManager {
    /**
     * Insertion-ordered, so the eviction scan in isIdle visits older tasks first; storeTask and
     * removeTask change it only under lock.
     */
    private final Map<UUID,ConversionTask> tasksById;
    
    /**
     * Long-running workers submitted once in the constructor; their count is added to the pool
     * size so that maxConcurrent threads remain for conversions while they run.
     */
    private final List<Worker> backgroundTasks;
    
    private final ExecutorService executor;
    
    /**
     * Ids of asynchronous tasks marked done by registerTask; synchronous tasks are never added, so
     * isFinished stays false for them.
     */
    private final Set<UUID> finishedTasks;
    
    private final TaskWatcher taskWatcher;
    
    /**
     * Woken by registerTask whenever an asynchronous task finishes while the table holds more than
     * maxTasksInMemory tasks.
     */
    private final CleanupScheduler memoryCleaner;

	private final boolean debugEnabled;
    
    private final Logger logger;

    private final StoragePlugin storagePlugin;

    /**
     * The configuration's timeout; a positive value together with a storage plugin adds the temp
     * file cleaner worker.
     */
    private final long storageTimeout;

    private final boolean storageEnabled;

    private final ConversionService resultBuilder;

	private final ConversionMonitor pluginHolder;
    
    private final int maxConcurrent;
    
    /**
     * Memory cap: the configured conversion cache size plus maxConcurrent, so running conversions
     * do not use up cache room. For example, a cache size of 10 with 4 threads gives 14.
     */
    private final int maxTasksInMemory;
    
	/**
	 * Passed to awaitTermination in seconds; shutdown waits at least 60 regardless.
	 */
	private final int shutdownTimeout;

	private final Object lock = new Object();
    
    /**
     * Reads settings, builds the workers and the pool, then starts each worker.
     * registerBackgroundTasks must run before the pool is created, because the pool size counts
     * the workers. shutdownTimeout and maxTasksInMemory come from ServiceContext's global
     * configuration, not from config, so ServiceContext.getInstance throws ConfigurationException
     * unless initialize has already run.
     */
    public ConversionManager(ConfigurationManager config) {
        this.logger = config.getLogger();
        
        backgroundTasks = new LinkedList<Worker>();
        
        maxConcurrent = config.getThreadCount();
        
        this.shutdownTimeout = ServiceContext.getConfiguration().getWatchTimeout();
        
        tasksById = new LinkedHashMap<UUID,ConversionTask>();
        
        finishedTasks = new HashSet<UUID>();
        
        taskWatcher = new TaskWatcher();
        
        memoryCleaner = new CleanupScheduler();
        
        pluginHolder = new ConversionMonitor();

        resultBuilder = new ConversionService();

        storageTimeout = config.getTimeout();
        
        debugEnabled = config.isDebug();
        
        // Null when no storage loader yields a plugin; storageEnabled then turns off asynchronous
        // conversion and restoring from storage.
        storagePlugin = (StoragePlugin) ServiceContext.getPlugin(StoragePlugin.class);
        
        storageEnabled = storagePlugin != null;
        
        maxTasksInMemory = ServiceContext.getConfiguration().getOption(ConversionCacheSizeSetting.class).getIntValue() + maxConcurrent;
        
        registerBackgroundTasks();
        
        executor = new PriorityThreadPoolExecutor(maxConcurrent + backgroundTasks.size());
        

        for(Worker t : backgroundTasks) {
            this.executor.submit(t);
        }
    }
    
    /**
     * Runs the self-test conversion with a timeout of 120; on failure it logs and rethrows the
     * ConfigurationException to the caller.
     */
    public void test() {
        this.logger.info("Testing PDFreactor...");
        try {
            this.selfTest(120);
        } catch (ConfigurationException ex) {
            this.logger.severe("...Failed");
            throw ex;
        }
        this.logger.info("...OK");
    }
    
    /**
     * Interrupts queued work, running conversions and workers, then waits up to the larger of
     * shutdownTimeout and 60 seconds; a watch timeout of 30 still waits 60. An interrupt during
     * the wait just ends the wait.
     */
    public void shutdown() {
        executor.shutdownNow();
        try {
            executor.awaitTermination(Math.max(this.shutdownTimeout, 60), TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
        }
    }
    
    /**
     * Creates an asynchronous task with no stream and no timeout, stores and queues it, and
     * returns its id at once for later polling.
     */
    public UUID submitAsync(WebserviceConfiguration configuration, StatisticsRecord statisticsRecord) throws InvalidConfigurationFault, NoInputDocumentFault {
        final ConversionTask task = this.createTask(configuration, statisticsRecord, false, null);
        this.submitTask(task);
        
        return task.getTaskId();
    }
    
    /**
     * Blocks until the task completes. Cancellation is not treated as an error here, any other
     * wait failure becomes ConversionFailureFault, and a failed task's own fault is rethrown. The
     * finally block runs discardTask on every path, which cancels the task if unfinished and
     * deletes its output.
     */
    public WebserviceResult convert(WebserviceConfiguration configuration, StatisticsRecord statisticsRecord, int timeout) throws InvalidConfigurationFault, NoInputDocumentFault, UnprocessableConfigurationFault {
        final ConversionTask task = this.createTask(configuration, statisticsRecord, true, null, timeout);
    
        try {
            this.submitTask(task);
            
            try {
                task.waitForCompletion();
            } catch (CancellationException e) {
                //just ignore
            } catch (Exception e) {
                throw new ConversionFailureFault(e);
            }
            if (task.isFailed()) {
                throw task.getFault();
            }
            
            return this.resultBuilder.toResult(task);
        } finally {
            discardTask(task);
        }
    }
    
    /**
     * A timeout of 0 keeps the task's own timeout, because createTask only sets positive values.
     */
    public WebserviceResult convert(WebserviceConfiguration configuration, StatisticsRecord statisticsRecord) {
        return this.convert(configuration, statisticsRecord, 0);
    }
    
    /**
     * Same flow as convert, but the task gets the stream, so output goes straight to it and no
     * WebserviceResult is built.
     */
    public void convertToStream(WebserviceConfiguration configuration, StatisticsRecord statisticsRecord, OutputStream stream) throws InvalidConfigurationFault, NoInputDocumentFault, UnprocessableConfigurationFault {
        final ConversionTask task = this.createTask(configuration, statisticsRecord, true, stream);

        try {
            this.submitTask(task);
            
            try {
                task.waitForCompletion();
            } catch (CancellationException e) {
                //just ignore
            } catch (Exception e) {
                throw new ConversionFailureFault(e);
            }
            if (task.isFailed()) {
                throw task.getFault();
            }
        } finally {
            discardTask(task);
        }
    }
    
    /**
     * Throws DocumentNotFoundFault when the id is unknown, even after a restore attempt through
     * isKnownTask, or not yet finished. The task is removed without keeping storage alive only
     * when deleteAll returns true.
     */
    public WebserviceResult getDocument(String taskId) throws UnprocessableConfigurationFault, DocumentNotFoundFault {
        if (!this.isKnownTask(taskId) || !this.isTaskDone(taskId)) {
            throw new DocumentNotFoundFault(taskId);
        }
        
        ConversionTask task = this.findTask(taskId);
        try {
            if (task != null && task.isFailed()) {
                throw task.getFault();
            }
            return this.resultBuilder.toResult(task);
        } finally {
            if (task.deleteAll()) {
                removeTask(task, false);
            }
        }
 	}

	/**
	 * Returns null instead of throwing for unknown or unfinished ids. A multi-image result is
	 * forwarded as page 1, so this call writes only the first page. Otherwise the whole document
	 * goes to the stream, and the task is removed once deleteAll returns true.
	 */
	public byte[] getDocumentAsBinary(String taskId, OutputStream outputStream) throws UnprocessableConfigurationFault, DocumentNotFoundFault {
        if (!this.isKnownTask(taskId) || !this.isTaskDone(taskId)) {
            return null;
        }

        ConversionTask task = this.findTask(taskId);
        if (task != null && task.isMultiImage2()) {
            return this.getDocumentArrayAsBinary(taskId, 1, outputStream);
        }
        
        try {
            if (task != null && task.isFailed()) {
                throw task.getFault();
			}
            return task.writeDocument(outputStream);
            
		} finally {
            if (task.deleteAll()) {
                this.removeTask(task, false);
            }
		}
	}
	

	/**
	 * A page of zero or less falls back to the whole document with a null stream; pages are
	 * otherwise 1-based, as checkPageNumber enforces. Each page is deleted after it is fetched,
	 * and the task is removed once deletePage returns true.
	 */
	public byte[] getDocumentArrayAsBinary(String taskId, int page, OutputStream outputStream) throws UnprocessableConfigurationFault, DocumentNotFoundFault {
        if (page <= 0) {
            return getDocumentAsBinary(taskId, null);
        }
        if (!this.isKnownTask(taskId) || !this.isTaskDone(taskId)) {
            return null;
        }
        
        ConversionTask task = this.findTask(taskId);
        
        try {
            if (task != null && task.isFailed()) {
                throw task.getFault();
            }
            return task.writePage(outputStream, page);
        } finally {
            if (task.deletePage(page)) {
                this.removeTask(task, false);
            }
        }
	}
	
	/**
	 * Finished tasks report 100; all others are capped at 99. For example, progress 0.995 gives
	 * (int) 99.5 = 99, and 1.0 gives 100, capped to 99. Synchronous tasks are never marked
	 * finished, so they never reach 100 here.
	 */
	public Integer getProgressValue(String taskId) throws DocumentNotFoundFault, UnprocessableConfigurationFault {
		ConversionTask task = this.findTask(taskId);
		if(task != null) {
            return this.isFinished(task) ? 100 : Math.min((int) (task.getProgress() * 100), 99);
		} else {
			throw new DocumentNotFoundFault(taskId);
		}
	}

	/**
	 * Uses findTask only, so unlike getDocument it never restores a task from storage.
	 */
	public WebserviceProgress getProgress(String taskId) throws DocumentNotFoundFault, UnprocessableConfigurationFault {
		ConversionTask task = this.findTask(taskId);
		if(task != null) {
            final WebserviceProgress progress = new WebserviceProgress();
            progress.setProgress(this.getProgressValue(taskId).intValue());
                progress.setLog(task.getLog());
                progress.setFinished(this.isFinished(task));
			
			return progress;
		} else {
			throw new DocumentNotFoundFault(taskId);
		}
	}
	
	public WebserviceLog getLog(String taskId) {
        return this.findTask(taskId).getLog();
	}
	
	/**
	 * Through isKnownTask, a task still in storage is restored first and can then be deleted. The
	 * call succeeds only when discardTask returns true; otherwise it ends in
	 * DocumentNotFoundFault.
	 */
	public void deleteDocument(String taskId) throws DocumentNotFoundFault {
        if (this.isKnownTask(taskId)) {
            final ConversionTask task = this.findTask(taskId);
            if (task != null && this.discardTask(task)) {
                return;
            }
        }
        throw new DocumentNotFoundFault(taskId);
        

	}
	
	/**
	 * Returns 0 for unknown, unfinished or malformed ids, which makes checkPageNumber reject every
	 * page for them.
	 */
	public int getNumberOfPages(String taskId) {
        if (this.isKnownTask(taskId) && this.isTaskDone(taskId)) {
            ConversionTask task = this.findTask(taskId);
            if (task != null) {
                return task.getMetadata().getNumberOfPagesLiteral();
            }
        }
        return 0;
	}
	
	/**
	 * Evicts finished tasks when the table is over the cap, then reports whether it is empty. If
	 * more tasks are finished than the overflow, it scans in insertion order and stops once enough
	 * are picked; otherwise it takes every finished task. For example, with a cap of 14, 18 tasks
	 * and 6 finished, the overflow is 4 < 6, so the scan stops after 4 finished tasks (18 - 4 =
	 * 14).
	 */
	public boolean isIdle() {
        synchronized(this.lock) {
            if (!this.finishedTasks.isEmpty() && this.tasksById.size() > this.maxTasksInMemory) {
                if (this.debugEnabled) {
                    this.logger.finest("[Conversion Manager] Too many tasks in memory (" + this.tasksById.size() + " of " + this.maxTasksInMemory + "), trying to remove finished ones (currently " + this.finishedTasks.size() + " finished)...");
                }
                final List<ConversionTask> tasksToCleanUp = new LinkedList<ConversionTask>();
                        
                if (this.finishedTasks.size() > this.tasksById.size() - this.maxTasksInMemory) {
                    for (ConversionTask t : this.tasksById.values()) {
                        if (this.isFinished(t)) {
                            tasksToCleanUp.add(t);
                            if (this.tasksById.size() - tasksToCleanUp.size() <= this.maxTasksInMemory) {
                                break;
                            }
                        }
                    }
                } else {
                    for (UUID id : this.finishedTasks) {
                        tasksToCleanUp.add(this.tasksById.get(id));
                    }
                }
                for (ConversionTask t : tasksToCleanUp) {
                    if (this.debugEnabled) {
                        this.logger.finest("[Conversion Manager] ...cleaning up task " + t.getTaskId());
                    }
                    // Passes keepAliveForStorage as true, unlike the removals made after a fetch
                    // or a discard.
                    removeTask(t, true);
                }
            }
        }
        return this.tasksById.size() == 0;
	}
	
    public void requireDocument(String taskId) throws DocumentNotFoundFault {
        if (!this.isKnownTask(taskId)) {
            throw new DocumentNotFoundFault(taskId);
        }
    }
    
    /**
     * Valid pages run from 1 to the page count; for 3 pages, 0 and 4 are rejected.
     */
    public void checkPageNumber(int documentPage, String taskId) throws BadRequestFault {
        final int pages = this.getNumberOfPages(taskId);
        if (documentPage <= 0 || documentPage > pages) {
            throw new BadRequestFault("Invalid page number. Document has " + pages + " page(s).");
        }
    }
    
    /**
     * The server state must be OK, and a real self-test conversion with timeout 30 must succeed on
     * the pool; either failure becomes ServiceUnavailableFault.
     */
    public void checkStatus() throws ServiceUnavailableFault {
        if (ServiceContext.getState() != ServiceContext.ServerState.OK) {
            throw new ServiceUnavailableFault();
        } else {
            try {
                this.selfTest(30);
            } catch (ConfigurationException e) {
                throw new ServiceUnavailableFault();
            }
        }
    }
    
	/**
	 * Asynchronous conversion is offered only when a storage plugin was found at construction.
	 */
	public void checkAsyncAvailable() throws AsyncUnavailableFault {
        if (!this.storageEnabled) {
            throw new AsyncUnavailableFault();
        }
	}
	
    /**
     * Unlike requireDocument, this also requires the task to be finished; unknown ids fail as
     * well.
     */
    public void checkDocumentExists(String taskId) throws DocumentNotFoundFault {
        if (!this.isTaskDone(taskId)) {
            throw new DocumentNotFoundFault(taskId);
        }
    }
    
	/**
	 * Asynchronous tasks are marked finished, and the cleanup worker is woken if the table exceeds
	 * the cap. Synchronous tasks stay unmarked; convert and convertToStream discard them in their
	 * finally blocks. Statistics, when present, are queued to the monitor worker.
	 */
	public void registerTask(ConversionTask task) {
        synchronized (this.lock) {
            if (!task.isSync()) {
                this.finishedTasks.add(task.getTaskId());
                if (this.tasksById.size() > this.maxTasksInMemory) {
                    this.memoryCleaner.signal();
                }
            }
            if (task.getStatistics() != null) {
                this.pluginHolder.enqueue(task.getStatistics());
            }
        }
	}
	
	public TaskWatcher getTaskCache() {
	    return this.taskWatcher;
	}
	
	/**
	 * A known task is done when marked finished; a known id that findTask cannot resolve counts as
	 * done. Unknown ids are never done.
	 */
	private boolean isTaskDone(String taskId) {
	    if (this.isKnownTask(taskId)) {
	        ConversionTask t = this.findTask(taskId);
	        if (t != null) {
    	        return isFinished(t);
    	    }
	        return true;
	    } 
	    return false;
	}
	
	/**
	 * Only asynchronous tasks can be true here, because registerTask adds only those.
	 */
	public boolean isFinished(ConversionTask task) {
	    synchronized(this.lock) {
	        return this.finishedTasks.contains(task.getTaskId());
	    }
	}
	
    /**
     * True for a well-formed UUID string that is in the table or can be restored from storage. On
     * a miss with storage enabled, it checks the metadata entry, rebuilds the task through
     * restoreTask and puts it back in the table, so a later findTask finds it. Null, empty and
     * malformed ids, and any exception on the way, give false.
     */
    private boolean isKnownTask(final String taskId) {
        if (taskId != null && taskId.length() > 0) {
            try {
                final UUID id = UUID.fromString(taskId);
                if (this.tasksById.containsKey(id)) {
                    return true;
                } else {
                    if (!storageEnabled) {
                        return false;
                    } else {
                        DocumentContext context = ServiceContext.getInstance().getContextFactory().createDocumentContextForMetadata(taskId);
                        
                        if (!this.storagePlugin.exists(context)) {
                            return false;
                        }
                        
                        if (this.debugEnabled) {
                            this.logger.fine("Old task found in storage (" + taskId + "). Attempting to restore...");
                        }
                    
                        ConversionTask task = restoreTask(taskId);
                        
                        if (task == null) {
                            if (this.debugEnabled) {
                                this.logger.fine("...failed");
                            }
                            return false;
                        }
                        
                        storeTask(task);
                        
                        if (this.debugEnabled) {
                            this.logger.fine("...successful");
                        }
                        
                        return true;
                    }
                }
            } catch (final Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Converts a tiny inline HTML page synchronously and passes only if a document comes back with
     * no error. Null statistics keep it out of the statistics queue. Faults are logged, other
     * throwables are printed, and every failure ends in ConfigurationException 101.
     */
    private void selfTest(int timeout) throws ConfigurationException {
        try {
            final WebserviceConfiguration config = new WebserviceConfiguration();
            config.setDocument("<html><body><p>Test</p></body></html>");
            final WebserviceResult result = this.convert(config, null, timeout);
            if (result != null && result.getDocument() != null && result.getError() == null) {
                return;
            }
        } catch (final WebserviceFault e) {
            this.logger.severe("Error: " + e.getMessage());
        } catch (final Throwable e) {
            e.printStackTrace();
        }
        throw new ConfigurationException(101);
    }

    /**
     * Attaches statistics only when given and a timeout only when positive, then stores the task
     * before returning, so it can be found before it is submitted.
     */
    private ConversionTask createTask(final WebserviceConfiguration configuration, final StatisticsRecord statisticsRecord, final boolean sync, final OutputStream outputStream, int timeout) throws InvalidConfigurationFault, NoInputDocumentFault {
        final ConversionTask task = resultBuilder.createJob(configuration);
        task.setSync2(sync);
        task.setOutputStream(outputStream);
        
        if(statisticsRecord != null) {
            task.setStatistics(statisticsRecord);
        }
        
        if (timeout > 0) {
            task.setTimeout(timeout);
        }
        
        storeTask(task);
        
        return task;
    }

    private ConversionTask createTask(final WebserviceConfiguration configuration, final StatisticsRecord statisticsRecord, final boolean sync, final OutputStream outputStream) throws InvalidConfigurationFault, NoInputDocumentFault {
        return createTask(configuration, statisticsRecord, sync, outputStream, 0);
    }
    
    /**
     * Reads the stored metadata and records which outputs are missing from storage. For a
     * multi-image result it checks pages 1 to the page count; for a single result it records 0
     * when the document is missing. A restore exception or a null stream returns null.
     */
    private ConversionTask restoreTask(final String taskId) {
        final DocumentContext context = ServiceContext.getInstance().getContextFactory().createDocumentContextForMetadata(taskId);
        InputStream input = null;
        try {
            input = this.storagePlugin.restore(context);
        } catch (final Exception e) {
            return null;
        }
        
        if (input == null) {
            return null;
        }
        final ConversionMetadata metadata = WebserviceUtils.readMetadata(input);

        Set<Integer> notFound = new HashSet<Integer>();

        if (metadata.isMultiImage()) {
            for (int page = 1; page <= metadata.getNumberOfPagesLiteral(); page++) {
                DocumentContext pageContext = ServiceContext.getInstance().getContextFactory().createDocumentContext(taskId, page);

                if (!this.storagePlugin.exists(pageContext)) {
                    if (this.debugEnabled) {
                        this.logger.finer("Page " + page + " does not exist");
                    }    
                    notFound.add(page);
                }
            }
        } else {
            DocumentContext pageContext = ServiceContext.getInstance().getContextFactory().createDocumentContext(taskId);

            if (!this.storagePlugin.exists(pageContext)) {
                if (debugEnabled) {
                    this.logger.finer("Document does not exist");
                }    
                notFound.add(0);
            }
        }
        
        // Worked case for the drop test below: a 3-page result is dropped with all 3 pages missing
        // and kept with 2 missing, and a single document is dropped when missing.
        final ConversionTask task = ConversionTask.fromResult(new ConversionJob(UUID.fromString(taskId), notFound, metadata));
        
        // Restored tasks that have not failed are dropped when no stored output remains.
        if (!task.isFailed() && (metadata.isMultiImage() ? notFound.size() == metadata.getNumberOfPagesLiteral() : notFound.size() > 0)) {
            if (this.debugEnabled) {
                this.logger.finer("Task " + taskId + " completed successfully, has no document and will be deleted");
            }
            // The task is not yet in the table and not marked finished, so this cancels it and
            // deletes whatever output remains.
            discardTask(task);
            return null;
        }
        
        return task;
    }
    
    /**
     * Putting an id that already exists replaces the previous entry.
     */
    private void storeTask(ConversionTask task) {
        synchronized (this.lock) {
            this.tasksById.put(task.getTaskId(), task);
        }
    }
    
    /**
     * Removes the task from the table and the finished set, and passes keepAliveForStorage to
     * disposeTask, all under lock.
     */
    private void removeTask(ConversionTask task, boolean keepAliveForStorage) {
        synchronized (this.lock) {
            this.tasksById.remove(task.getTaskId());
            // Must be checked before the id leaves finishedTasks below, or the finished task would
            // stay watched.
            if (this.isFinished(task)) {
                taskWatcher.unwatch(task);
            }
            
            finishedTasks.remove(task.getTaskId());
            task.disposeTask(keepAliveForStorage);

            if (this.debugEnabled) {
                logInfo("Task removed: " + task.getTaskId());
            }
        }
    }
    
	/**
	 * Stores the Future on the task so waitForCompletion and cancel can use it. The logged count
	 * subtracts the workers, because they hold pool threads while running.
	 */
	private synchronized void submitTask(final ConversionTask task) {
        task.setFuture(this.executor.submit(task));
        if (this.debugEnabled) {
            int currentTasks = ((ThreadPoolExecutor)this.executor).getActiveCount() - backgroundTasks.size();
            this.logInfo("Conversion queued. Number of active conversions: " + currentTasks + " of " + this.maxConcurrent);
        }
	}

    /**
     * Returns true once the task can be removed. A null task counts as already disposed. Otherwise
     * an unfinished task is cancelled first, outputs are deleted, and the task is removed only if
     * deleteOutput returns true. With debug on, it also lists the remaining tasks; an elapsed time
     * of 2500 ms prints as 2.5 seconds.
     */
    private boolean discardTask(ConversionTask task) {

        if (task == null) { //already disposed.
            return true;
        }
        
        if (!this.isFinished(task)) { //cancel task if not finished yet
            task.cancel();
        }
        
        //try to remove the output, if necessary.
        boolean result = task.deleteOutput(true);
        
        //if all outputs are already deleted, the task can be removed.
        if (result) {
            removeTask(task, false);
        }

        if (this.debugEnabled) {
            logInfo("Current tasks left in memory: " + tasksById.size());
            synchronized(this.lock) {
                for (ConversionTask ct : tasksById.values()) {
                    if (ct.getElapsedTime() > 0l) {
                        logInfo("| " + ct.getTaskId() + " - started " + ((float)ct.getElapsedTime() / 1000) +" seconds ago");
                    } else {
                        logInfo("| " + ct.getTaskId() + " - queued");
                    }
                }
            }
        }
        return result;
	}
	
	
	
	/**
	 * The parameter named UUID shadows the class, hence the fully qualified call. Malformed ids
	 * yield null, and only the in-memory table is consulted.
	 */
	private ConversionTask findTask(String UUID) {
        synchronized (this.lock) {
    		try {
                return this.tasksById.get(java.util.UUID.fromString(UUID));
            } catch (Exception e) {
                return null;
            }
		}
	}
	
	
	
    /**
     * Three workers are always added; the temp file cleaner is added only with storage and a
     * positive timeout.
     */
    private void registerBackgroundTasks() {
	    this.backgroundTasks.add(this.taskWatcher);
	    this.backgroundTasks.add(this.memoryCleaner);
	    this.backgroundTasks.add(this.pluginHolder);
	    
	    
	    if (this.storageTimeout > 0 && this.storagePlugin != null) {
           this.backgroundTasks.add(new TempFileCleaner());
        }
	}
	
	private void logInfo(String string) {
        logger.info("[Conversion Manager] "+ string);
	}
	
}
