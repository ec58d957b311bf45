/*
 * Keeps conversion tasks in an in-memory map keyed by UUID, builds them from web service
 * configurations, runs them on a priority thread pool, and serves their results, pages, progress
 * and cancellation by id. The synchronous paths (convertAndWait, convertToStream) wait on the task
 * and always schedule its removal before returning. The asynchronous path (startConversion)
 * returns only the id and leaves the task registered until a client fetches it or removeFinished
 * trims the cache. When an id is not in memory, findTask tries to rebuild the task from the
 * storage provider's saved metadata. Each task's own read/write lock guards its state, while
 * taskLock guards scans over the whole map; the constructor must run before startService, and
 * shutdown stops the pool.
 */
package com.dallator.pdfreactor.webservice;

import com.dallator.pdfreactor.webservice.endpoint.ConversionEndpoint;
import com.dallator.pdfreactor.webservice.configuration.Configuration;
import com.dallator.pdfreactor.webservice.configuration.parameters.ConversionCacheSizeParameter;
import com.dallator.pdfreactor.webservice.configuration.parameters.IgnoreClientPriorityParameter;
import com.dallator.pdfreactor.webservice.subscription.LicenseEnforcer;
import com.dallator.pdfreactor.webservice.exceptions.AsyncUnavailableFault;
import com.dallator.pdfreactor.webservice.exceptions.BadRequestFault;
import com.dallator.pdfreactor.webservice.exceptions.DocumentNotFoundFault;
import com.dallator.pdfreactor.webservice.exceptions.FaultFactory;
import com.dallator.pdfreactor.webservice.exceptions.InvalidClientFault;
import com.dallator.pdfreactor.webservice.exceptions.InvalidConfigurationFault;
import com.dallator.pdfreactor.webservice.exceptions.NoConfigurationFault;
import com.dallator.pdfreactor.webservice.exceptions.NoInputDocumentFault;
import com.dallator.pdfreactor.webservice.exceptions.RequestRejectedFault;
import com.dallator.pdfreactor.webservice.exceptions.ServiceUnavailableFault;
import com.dallator.pdfreactor.webservice.exceptions.UnprocessableConfigurationFault;
import com.dallator.pdfreactor.webservice.exceptions.UnprocessableInputFault;
import com.dallator.pdfreactor.webservice.exceptions.WebserviceFault;
import com.dallator.pdfreactor.webservice.jaxb.ConversionMetadata;
import com.dallator.pdfreactor.webservice.jaxb.TaskInfo;
import com.dallator.pdfreactor.webservice.jaxb.TaskInfoWrapper;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceBundle;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceData;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceData.WebserviceConfiguration;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceProgress;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceResult;
import com.dallator.pdfreactor.webservice.plugin.CleanupListener;
import com.dallator.pdfreactor.webservice.plugin.StorageProvider;
import com.dallator.pdfreactor.webservice.plugin.event.DocumentInfo;
import com.dallator.pdfreactor.webservice.statistics.StatisticsRecord;
import com.dallator.pdfreactor.webservice.util.ClientVersionValidator;
import com.dallator.pdfreactor.webservice.util.ConversionContext;
import com.dallator.pdfreactor.webservice.util.ConversionRunner;
import com.dallator.pdfreactor.webservice.util.PriorityThreadPool;
import com.dallator.pdfreactor.webservice.util.WebserviceToolkit;
import com.dallator.pdfreactor.webservice.workers.CacheCleaner;
import com.dallator.pdfreactor.webservice.workers.ConversionMonitor;
import com.dallator.pdfreactor.webservice.workers.TaskRemover;
import com.dallator.pdfreactor.webservice.workers.TaskWatcher;
import com.dallator.pdfreactor.webservice.workers.TempFileJanitor;
import com.dallator.util.webservice.ApplicationError;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ConversionManager {

    private static final String logPrefix = "[Conversion Manager] ";
    /**
     * Concurrent map, so a single get, put or remove needs no extra lock; taskLock is only taken
     * around multi-step scans of it.
     */
    private final Map<UUID, ConversionTask> tasks;
    private final ExecutorService executor;
    /**
     * Ids of non-sync tasks that went through enqueue; isQueued checks membership, so the result
     * accessors only serve these tasks. It is a synchronized set, so iterating it needs its
     * monitor, as removeFinished does.
     */
    private final Set<UUID> finishedIds;
    /**
     * Used both as "no time limit" in convert and as the marker for a missing single document in
     * restoreTask.
     */
    private static final int zero = 0;
    private static final int defaultPriority = 10;
    private final ConversionEndpoint taskFactory;
    private final Logger logger;
    /**
     * Together with a storage provider, a positive value adds cacheCleaner to the task manager in
     * registerWithTaskManager.
     */
    private final long retentionTime;
    /**
     * False when no storage provider is registered, so checkAsyncAvailable then rejects
     * asynchronous requests.
     */
    private final boolean asyncSupported;
    private final boolean debugMode;
    private final int threadPoolSize;
    private final int timeLimit;
    /**
     * Cache size parameter plus pool size, e.g. 50 + 4 = 54; removeFinished does nothing until the
     * map holds more than this many tasks.
     */
    private final int maxCachedTasks;
    private final StorageProvider storage;
    private final ClientVersionValidator helper;
    private final ConversionRunner healthManager;

    /**
     * Write lock held by removeFinished while it picks tasks; read lock held by the statistics
     * scans, so they don't interleave with that selection.
     */
    private final ReadWriteLock taskLock = new ReentrantReadWriteLock();

    private final TaskWatcher taskWatcher;
    private final TaskRemover cleanupQueue;
    private final CacheCleaner dispatcher;
    private final ConversionMonitor submitter;
    private final TempFileJanitor cacheCleaner;
    private final LicenseEnforcer subscription;
    /**
     * Counts only tasks with statistics when they pass through enqueue; never reset after
     * construction.
     */
    private final AtomicLong finishedCount = new AtomicLong();
    private final AtomicLong failedCount = new AtomicLong();
    /**
     * Lets only the first non-forced queueTask call run the synchronous subscription check;
     * getAndSet flips it to false on that call.
     */
    private final AtomicBoolean firstCheck = new AtomicBoolean(true);

    public ConversionManager(Configuration configParam) {
        this.logger = configParam.getLogger();
        this.threadPoolSize = configParam.getThreadPoolSize();
        // Read from the ServiceContext configuration rather than configParam; shutdown uses it as
        // a lower-bounded wait.
        this.timeLimit = ServiceContext.getConfiguration().getTimeLimit();
        this.tasks = new ConcurrentHashMap<UUID, ConversionTask>();
        this.finishedIds = Collections.synchronizedSet(new HashSet<UUID>());
        this.taskWatcher = new TaskWatcher(ServiceContext.getConfiguration());
        this.cleanupQueue = new TaskRemover(ServiceContext.getConfiguration());
        this.dispatcher = new CacheCleaner(ServiceContext.getConfiguration());
        this.submitter = new ConversionMonitor(ServiceContext.getConfiguration());
        this.cacheCleaner = new TempFileJanitor(ServiceContext.getConfiguration());
        // Null unless subscription mode is on; every later use checks for null first.
        this.subscription = configParam.isSubscription() ? LicenseEnforcer.create(ServiceContext.getConfiguration()) : null;
        this.taskFactory = new ConversionEndpoint();
        this.retentionTime = configParam.getDocTempRetentionParam();
        this.debugMode = configParam.getDebugParam();
        this.storage = ServiceContext.getProvider(StorageProvider.class);
        this.asyncSupported = storage != null && storage.supportsAsync();
        // Example: a cache size of 50 with 4 pool threads gives a limit of 54 tasks held in
        // memory.
        this.maxCachedTasks = ServiceContext.getConfiguration().getParam(ConversionCacheSizeParameter.class).valueAsInteger() + threadPoolSize;
        this.helper = new ClientVersionValidator();
        this.healthManager = configParam.getHealthManager();
        // registerWithTaskManager reads the worker fields, subscription, retentionTime and
        // storage, so it must run after all of them are assigned.
        registerWithTaskManager();
        // The boolean from IgnoreClientPriorityParameter is handed to the pool together with the
        // thread count.
        this.executor = new PriorityThreadPool(threadPoolSize, ServiceContext.getConfiguration().getParam(IgnoreClientPriorityParameter.class).valueAsBoolean());
        // init is called only after every worker has been added to the task manager.
        ServiceContext.getConfiguration().getTaskManager().init();
    }

    /**
     * Fails fast with a licensing error when the synchronous subscription check fails, before any
     * test conversion is run.
     */
    public void startService() {
        if (subscription != null) {
            var subscriptionOK = subscription.checkSync();
            if (!subscriptionOK) {
                throw ApplicationError.newLicensingError();
            }
        }
        logger.info("Concurrent conversion limit: " + threadPoolSize);
        logger.info("Testing PDFreactor...");
        try {
            // Passes 120, the logger, debug flag, the test-task factory and endpoint getter to
            // attempt; the handler rethrows any Error it gets so it is not swallowed.
            healthManager.attempt(
                    120,
                    logger,
                    debugMode,
                    this::createTestTask,
                    this::getTaskFactory,
                    t -> { if (t instanceof Error) rethrow((Error) t); });
        } catch (ApplicationError e) {
            // The ApplicationError is logged and rethrown unchanged, so startup aborts.
            logger.severe("...Failed");
            throw e;
        }
        logger.info("...OK");
        // The subscription is started only after the test conversion succeeded.
        if (subscription != null) {
            subscription.start();
        }
    }

    public void shutdown() {
        // shutdownNow interrupts running conversions and drops queued ones before waiting.
        executor.shutdownNow();
        try {
            // Waits at least 60 seconds, or timeLimit seconds if larger: timeLimit 30 waits 60 s,
            // timeLimit 300 waits 300 s. An interrupt ends the wait early and is ignored.
            executor.awaitTermination(Math.max(timeLimit, 60), TimeUnit.SECONDS);
        } catch (InterruptedException e) {
        }

        // Stopped only after the pool has been shut down or the wait has ended.
        if (subscription != null) {
            subscription.stop();
        }
    }

    /**
     * Registers a non-sync task and queues it with the subscription checks, then returns its id at
     * once; the task stays in the map so later calls can find it by that id.
     */
    public UUID startConversion(WebserviceConfiguration webservice, StatisticsRecord statistics) throws InvalidConfigurationFault, NoInputDocumentFault, RequestRejectedFault {
        var task = createTask(webservice, statistics, false, null);
        submitTask(task);

        return task.getId();
    }

    public WebserviceResult convertAndWait(WebserviceConfiguration webservice, StatisticsRecord statistics, int timeLimit, boolean forceSync, Level logLevel) throws InvalidConfigurationFault, NoInputDocumentFault, UnprocessableConfigurationFault, RequestRejectedFault {
        // A timeLimit of zero or less leaves the task's default limit, since createTask only
        // applies positive values.
        var task = createTask(webservice, statistics, true, null, timeLimit, logLevel);
        try {
            // With forceSync the subscription checks in queueTask are skipped.
            queueTask(task, forceSync);
            try {
                // A cancellation is swallowed here; the isFailed check below then decides whether
                // a fault is thrown.
                task.awaitCompletion();
            } catch (CancellationException e) {
            } catch (Exception e) {
                // A WebserviceFault wrapped as the cause is rethrown as is; any other exception
                // becomes a conversion-failure fault through handleTaskError.
                if (e.getCause() instanceof WebserviceFault) {
                    throw (WebserviceFault) e.getCause();
                }
                handleTaskError(task, e, () -> FaultFactory.newConversionFailureFault(e));
            }
            if (task.isFailed()) {
                // handleFault throws the task's stored fault, so the result below is only built
                // for tasks that did not fail.
                handleFault(task);
            }

            return taskFactory.getResult(task);
        } catch (Error e) {
            rethrow(e);
            // Never reached because rethrow always throws; the return only satisfies the compiler.
            return null;
        } finally {
            // Runs on every exit path, so a synchronous task is never left in the map after this
            // method returns or throws.
            scheduleRemoval(task, (t) -> {
                return t.deleteDocuments(true);
            });
        }
    }

    public WebserviceResult convert(WebserviceConfiguration webservice, StatisticsRecord statistics) {
        // No time limit (zero), subscription checks applied, and the task's default server log
        // level.
        return convertAndWait(webservice, statistics, zero, false, null);
    }

    public void convertToStream(WebserviceConfiguration webservice, StatisticsRecord statistics, OutputStream outputStream) throws InvalidConfigurationFault, NoInputDocumentFault, UnprocessableConfigurationFault, RequestRejectedFault {
        // Rejected before any task is created or any statistics are reported.
        if (outputStream != null && hasMultiImageOutput(webservice)) {
            throw FaultFactory.newUnprocessableConfigurationFault("Multi-image conversions do not work with binary output.");
        }
        // The stream is set on the task, so the output goes there and nothing is returned.
        var task = createTask(webservice, statistics, true, outputStream);
        try {
            // Unlike convertAndWait, this path always runs the subscription checks.
            submitTask(task);

            try {
                task.awaitCompletion();
            } catch (CancellationException e) {
            } catch (Exception e) {
                // Every exception here, including one wrapping a WebserviceFault, is replaced by a
                // conversion-failure fault because a supplier is always given.
                handleTaskError(task, e, () -> FaultFactory.newConversionFailureFault(e));
            }

            if (task.isFailed()) {
                handleFault(task);
            }
        } catch (Error e) {
            rethrow(e);
        } finally {
            // As in convertAndWait, the task is unregistered and its documents are queued for
            // deletion on every exit path.
            scheduleRemoval(task, (t) -> {
                return t.deleteDocuments(true);
            });
        }
    }

    /**
     * A one-shot fetch: the finally block unregisters the task and queues deletion of all its
     * documents, so a later call finds it only if findTask can rebuild it from storage.
     */
    public WebserviceResult getResult(String id) throws UnprocessableConfigurationFault, DocumentNotFoundFault {
        var task = findTask(id);
        // Only tasks in finishedIds qualify, so a running, synchronous or unknown task gets
        // DocumentNotFoundFault.
        if (task != null && isQueued(task)) {
            try {
                task.getStateLock().readLock().lock();
                WebserviceResult result = null;
                try {
                    if (task.isFailed()) {
                        handleFault(task);
                    }
                    if (!task.isDocumentsDeleted()) {
                        // Left null when the documents were already deleted, which falls through
                        // to DocumentNotFoundFault.
                        result = taskFactory.getResult(task);
                    }
                } finally {
                    // Runs even when handleFault throws, so a failed task is also removed once its
                    // fault has been reported.
                    scheduleRemoval(task, ConversionTask::deleteAllDocuments);
                }
                if (result != null) {
                    return result;
                }
            } catch (Error e) {
                rethrow(e);
            } finally {
                task.getStateLock().readLock().unlock();
            }
        }
        throw FaultFactory.newDocumentNotFoundFault(id);
    }

    /**
     * Unlike getResult, schedules no removal, so it can be called repeatedly; a failed task throws
     * its fault each time.
     */
    public WebserviceResult peekResult(String id) throws UnprocessableConfigurationFault, DocumentNotFoundFault {
        var task = findTask(id);
        if (task != null && isQueued(task)) {
            try {
                task.getStateLock().readLock().lock();
                if (task.isFailed()) {
                    handleFault(task);
                }
                return taskFactory.getPartialResult(task);
            } catch (Error e) {
                rethrow(e);
            } finally {
                task.getStateLock().readLock().unlock();
            }
        }
        throw FaultFactory.newDocumentNotFoundFault(id);
    }

    /**
     * Any fault, including not-found or a failed conversion, is turned into null.
     */
    public String getContentType(String id) {
        try {
            var result = peekResult(id);
            if (result == null) {
                return null;
            }
            return result.getContentType();
        } catch (Exception e) {
            return null;
        }
    }

    public byte[] writeDocument(String id, OutputStream outputStream) throws UnprocessableConfigurationFault, DocumentNotFoundFault {
        var task = findTask(id);
        if (task != null && isQueued(task)) {
            // A multi-image task returns page 1 instead of a combined document.
            if (task.isMultiImage2()) {
                return writePage(id, 1, outputStream);
            }
            try {
                task.getStateLock().readLock().lock();

                try {
                    if (task.isFailed()) {
                        handleFault(task);
                    }
                    if (!task.isDocumentsDeleted()) {
                        // Streams into outputStream when one is given; the byte array comes from
                        // the task.
                        byte[] result = task.retrieveResult(outputStream);
                        return result;
                    }
                } catch (Error e) {
                    rethrow(e);
                } finally {
                    // Queues deletion of all documents after this single read, as in getResult.
                    scheduleRemoval(task, ConversionTask::deleteAllDocuments);
                }
            } finally {
                task.getStateLock().readLock().unlock();
            }
        }
        throw FaultFactory.newDocumentNotFoundFault(id);
    }

    /**
     * Returns 0 when the task is unknown, not in finishedIds, or has no size data. An index
     * outside the array throws ArrayIndexOutOfBoundsException.
     */
    public long getResultSize(String id, int index) {
        var task = findTask(id);
        if (task != null && isQueued(task)) {
            try {
                task.getStateLock().readLock().lock();
                if (task.getMetadata() != null && task.getMetadata().getResultSize() != null) {
                    return task.getMetadata().getResultSize()[index];
                }
            } finally {
                task.getStateLock().readLock().unlock();
            }
        }
        return 0;
    }

    public byte[] writePage(String id, int page, OutputStream outputStream) throws UnprocessableConfigurationFault, DocumentNotFoundFault {
        // Page 0 or a negative page is served by writeDocument with a null stream.
        if (page <= 0) {
            return writeDocument(id, null);
        }
        var task = findTask(id);
        if (task != null && isQueued(task)) {
            try {
                task.getStateLock().readLock().lock();

                try {
                    if (task.isFailed()) {
                        handleFault(task);
                    }
                    if (!task.isDocumentsDeleted()) {
                        return task.retrieveResult(outputStream, page);
                    }
                } catch (Error e) {
                    rethrow(e);
                } finally {
                    // Only this page's document is queued for deletion, but scheduleRemoval still
                    // unregisters the task from the map.
                    scheduleRemoval(task, (t) -> {
                        return t.deleteDocument(page);
                    });
                }
            } finally {
                task.getStateLock().readLock().unlock();
            }
        }
        throw FaultFactory.newDocumentNotFoundFault(id);
    }

    public void writeBundle(WebserviceBundle serviceBundle, OutputStream outputStream) throws DocumentNotFoundFault, UnprocessableInputFault {
        // Only named entries are checked for duplicates, so several unnamed documents are allowed.
        List<String> names = new LinkedList<>();
        for (var document : serviceBundle.getDocuments()) {
            if (document.getName() != null) {
                names.add(document.getName());
            }
        }
        Set<String> confNames = new HashSet<>(names);
        // Example: names a, b, a give a set of 2 against a list of 3, so the request is rejected
        // before anything is written.
        if (names.size() > confNames.size()) {
            throw FaultFactory.newUnprocessableInputFault("All document names must be unique");
        }

        // Shared across all documents of this bundle and passed to getDocumentFileName for unnamed
        // ones.
        Map<String, AtomicInteger> fileNames = new HashMap<>();
        ZipOutputStream zos = new ZipOutputStream(outputStream);
        try {
            for (var document : serviceBundle.getDocuments()) {
                var task = findTask(document.getId());
                // Unlike the single-document accessors, this does not check isQueued; it only
                // needs findTask to return a task.
                if (task == null) {
                    throw FaultFactory.newDocumentNotFoundFault(document.getId());
                }
                try {
                    // Held for the whole entry; writePage and writeDocument take the same read
                    // lock again, which the reentrant read lock permits.
                    task.getStateLock().readLock().lock();

                    if (task.isFailed()) {
                        handleFault(task);
                    }
                    if (task.isDocumentsDeleted()) {
                        throw FaultFactory.newDocumentNotFoundFault(document.getId());
                    }

                    String docName = document.getName();
                    if (docName == null || docName.length() == 0) {
                        docName = WebserviceToolkit.getDocumentFileName(task, fileNames);
                    }
                    if (task.isMultiImage2()) {
                        // One ZIP entry per page, from 1 up to the page count in the metadata.
                        for (int page = 1; page <= task.getMetadata().getNumberOfPagesLiteral(); page++) {
                            String pageName = docName;
                            if (!docName.contains("#")) {
                                pageName = WebserviceToolkit.appendPageNumberToDocumentFileName(docName, page);
                            } else {
                                // Every '#' becomes the page number, e.g. "scan#.png" for page 3
                                // gives "scan3.png".
                                pageName = pageName.replace("#", page + "");
                            }
                            zos.putNextEntry(new ZipEntry(pageName));
                            // writePage looks the task up again by id and writes the page bytes
                            // into the current entry.
                            writePage(document.getId(), page, zos);
                            zos.closeEntry();
                        }
                    } else {
                        zos.putNextEntry(new ZipEntry(docName));
                        writeDocument(document.getId(), zos);
                        zos.closeEntry();
                    }
                } finally {
                    task.getStateLock().readLock().unlock();
                }
            }
            // writes the ZIP central directory without closing the target stream
            zos.finish();
        } catch (IOException e) {
            // I/O failures while building the ZIP become an unprocessable-input fault carrying the
            // I/O message.
            throw FaultFactory.newUnprocessableInputFault("Could not build ZIP: " + e.getMessage());
        } catch (WebserviceFault e) {
            // Faults such as not-found or a failed conversion are passed on unchanged.
            throw e;
        } catch (Exception e) {
            // Other exceptions end up here, where they are only printed, so a partial ZIP can be
            // returned.
            e.printStackTrace();
        } catch (Error e) {
            rethrow(e);
        }
    }

    /**
     * Unlike the result accessors, no isQueued check, so progress can be read while the task is
     * queued or running; a disposed task counts as not found.
     */
    public Integer getProgress(String id) throws DocumentNotFoundFault, UnprocessableConfigurationFault {
        var task = findTask(id);
        if (task != null) {
            try {
                task.getStateLock().readLock().lock();
                if (!task.isDisposed()) {
                    // Returned while the read lock is held; the finally block unlocks it.
                    return taskFactory.getProgressPercent(task);
                }
            } finally {
                task.getStateLock().readLock().unlock();
            }
        }
        throw FaultFactory.newDocumentNotFoundFault(id);
    }

    /**
     * Same lookup and lock rules as getProgress, but returns the full progress object.
     */
    public WebserviceProgress getProgressDetails(String id) throws DocumentNotFoundFault, UnprocessableConfigurationFault {
        var task = findTask(id);
        if (task != null) {
            try {
                task.getStateLock().readLock().lock();
                if (!task.isDisposed()) {
                    return taskFactory.getProgress(task);
                }
            } finally {
                task.getStateLock().readLock().unlock();
            }
        }
        throw FaultFactory.newDocumentNotFoundFault(id);
    }

    /**
     * Takes the write lock so no reader sees the task halfway through cancellation.
     */
    public void cancel(String id) throws DocumentNotFoundFault {
        var task = findTask(id);
        if (task != null) {
            try {
                task.getStateLock().writeLock().lock();

                task.cancel();
                // The task is removed (with finished set to false) and the method returns only
                // when document deletion reports success; otherwise it ends in
                // DocumentNotFoundFault. removeTask takes the write lock again, which the
                // reentrant lock allows.
                if (task.deleteDocuments(true)) {
                    removeTask(task, false);
                    return;
                }
            } catch (Error e) {
                rethrow(e);
            } finally {
                task.getStateLock().writeLock().unlock();
            }
        }
        throw FaultFactory.newDocumentNotFoundFault(id);
    }

    /**
     * Returns 0 for unknown tasks, tasks not in finishedIds, or tasks without metadata;
     * checkPageNumber relies on this.
     */
    public int getPageCount(String id) {
        var task = findTask(id);
        if (task != null && isQueued(task)) {
            try {
                task.getStateLock().readLock().lock();
                if (task.getMetadata() != null) {
                    return task.getMetadata().getNumberOfPagesLiteral();
                }
            } finally {
                task.getStateLock().readLock().unlock();
            }
        }

        return 0;
    }

    public boolean removeFinished() {
        List<ConversionTask> toRemove = null;
        try {
            taskLock.writeLock().lock();
            // Acts only when something is finished and the map is over its limit.
            if (!finishedIds.isEmpty() && tasks.size() > maxCachedTasks) {
                if (debugMode) {
                    logger.finest(logPrefix + "Too many tasks in memory (" + tasks.size() + " of " + maxCachedTasks + "), trying to remove finished ones (currently " + finishedIds.size() + " finished)...");
                }
                toRemove = new LinkedList<ConversionTask>();
                // More finished tasks than the overflow: remove just enough. Example: 60 tasks,
                // limit 54, 10 finished; the loop adds queued tasks until 60 minus the count
                // reaches 54, so 6 are removed.
                if (finishedIds.size() > tasks.size() - maxCachedTasks) {
                    for (ConversionTask task : tasks.values()) {
                        if (isQueued(task)) {
                            toRemove.add(task);
                            if (tasks.size() - toRemove.size() <= maxCachedTasks) {
                                break;
                            }
                        }
                    }
                } else {
                    synchronized (finishedIds) {
                        for (UUID id : finishedIds) {
                            // Ids that are no longer mapped are skipped.
                            ConversionTask finished = tasks.get(id);
                            if (finished != null) {
                                toRemove.add(finished);
                            }
                        }
                    }
                }
            }
        } finally {
            taskLock.writeLock().unlock();
        }
        // Removal happens after taskLock is released, so the map-wide write lock is held only
        // while choosing tasks; each removeTask takes that task's own write lock.
        if (toRemove != null) {
            for (var task : toRemove) {
                if (debugMode) {
                    logger.finest(logPrefix + "...cleaning up task " + task.getId());
                }
                removeTask(task, true);
            }
        }
        // True when no tasks are left in memory after the removal.
        return tasks.size() == 0;
    }

    /**
     * Trims the cache first, then gives each CleanupListener its own freshly created cleanup
     * event.
     */
    public void runCleanup() {
        removeFinished();
        var listeners = ServiceContext.getListeners2(CleanupListener.class);
        if (listeners != null) {
            for (var listener : listeners) {
                var e = ServiceContext.getInstance().getEventFactory().createCleanupEvent();
                listener.onCleanup(e);
            }
        }
    }

    public void requireDocument(String id) throws DocumentNotFoundFault {
        // Succeeds for any task in memory or one findTask can restore from storage, whether
        // finished or not.
        if (findTask(id) == null) {
            throw FaultFactory.newDocumentNotFoundFault(id);
        }
    }

    public void checkPageNumber(int number, String id) throws BadRequestFault {
        // The valid range is 1 to the page count: with 3 pages, 4 is rejected. An unknown document
        // counts as 0 pages, so every number fails.
        if (number <= 0 || number > getPageCount(id)) {
            throw FaultFactory.newBadRequestFault("Invalid page number. Document has " + getPageCount(id) + " page(s).");
        }
    }

    /**
     * Blocks fewer states than validateRequest (MAINT, SUSPENDED and UNKNOWN pass here), and
     * INVALID gives service-unavailable here instead of unauthorized.
     */
    public void checkAvailable() throws ServiceUnavailableFault {
        switch (ServiceContext.getState()) {
            case SHUTDOWN:
            case CRITICAL:
            case STARTUP:
            case INVALID:
                throw FaultFactory.newServiceUnavailableFault();
        }
        // The same test-task factory and Error-rethrowing handler as in startService; a false
        // result also means unavailable.
        if (!healthManager.execute(logger, debugMode, this::createTestTask, this::getTaskFactory, t -> { if (t instanceof Error) rethrow((Error) t); })) {
            throw FaultFactory.newServiceUnavailableFault();
        }
    }

    public void checkAsyncAvailable() throws AsyncUnavailableFault {
        if (!asyncSupported) {
            throw FaultFactory.newAsyncUnavailableFault();
        }
    }

    public void requireActive(String id) throws DocumentNotFoundFault {
        // Active means present and in finishedIds, the same rule the result accessors use.
        if (!isTaskActive(id)) {
            throw FaultFactory.newDocumentNotFoundFault(id);
        }
    }

    public void validateRequest(WebserviceConfiguration configuration, String userAgent) throws InvalidClientFault, UnprocessableConfigurationFault, NoConfigurationFault, NoInputDocumentFault, ServiceUnavailableFault {
        switch (ServiceContext.getState()) {
            case SHUTDOWN:
            case CRITICAL:
            case STARTUP:
            case MAINT:
            case SUSPENDED:
            case UNKNOWN:
                throw FaultFactory.newServiceUnavailableFault();
            // An invalid state gives an unauthorized fault; the states above give
            // service-unavailable.
            case INVALID:
                throw FaultFactory.newUnauthorizedFault("Subscription error");
        }
        if (configuration == null) {
            throw FaultFactory.newNoConfigurationFault();
        }
        if (configuration.getReadError() != null) {
            throw FaultFactory.newUnprocessableConfigurationFault(configuration.getReadError());
        }
        if (configuration.getDocument() == null) {
            throw FaultFactory.newNoInputDocumentFault();
        }

        // Returns without client validation when no client name is given, a version is given and
        // there is no user agent.
        if (WebserviceToolkit.isEmpty(configuration.getClientName()) && configuration.getClientVersion() != null && userAgent == null) {
            return;
        }

        String name = configuration.getClientName();
        Integer version = configuration.getClientVersion();
        // The user agent is parsed only when the configuration gives neither name nor version.
        if (name == null && version == null && userAgent != null) {
            for (var client : WebserviceToolkit.Client.values()) {
                // The first client whose prefix matches wins; the version is whatever follows the
                // last 'v', e.g. "... API v12" gives 12.
                if (userAgent.startsWith("PDFreactor " + client.getUserAgent() + " API v")) {
                    name = client.name();
                    try {
                        version = Integer.parseInt(userAgent.substring(userAgent.lastIndexOf('v') + 1));
                    } catch (Exception e) {
                        // An unparsable version clears both values, so no validation happens.
                        name = null;
                        version = null;
                    }
                    break;
                }
            }
        }

        // Validation runs only with both a name and a version; a configuration that gives only one
        // of them is not validated.
        if (name != null && version != null) {
            helper.validateClient(name, version);
        }
    }

    /**
     * Unregisters at once so later lookups miss the in-memory task, then hands the deletion action
     * to cleanupQueue rather than running it here.
     */
    private void scheduleRemoval(ConversionTask task, Function<ConversionTask, Boolean> action) {
        unregisterTask(task);
        cleanupQueue.add(task, action);
    }

    /**
     * The finished flag is passed on to dispose; cancel passes false, removeFinished passes true.
     */
    public void removeTask(ConversionTask task, boolean finished) {
        // Removed from the map before the lock is taken, so new lookups stop finding it even while
        // another thread holds its lock.
        unregisterTask(task);
        try {
            task.getStateLock().writeLock().lock();

            if (isQueued(task)) {
                taskWatcher.unwatch(task);
            }
            // Dropped from finishedIds so isQueued and requireActive no longer accept the id.
            finishedIds.remove(task.getId());

            ServiceContext.getStatisticsManager().notifyConversionRemoved(
                    task.getId().toString(),
                    task.getStatistics(),
                    task.getMetadata());

            task.dispose(finished);
            if (debugMode) {
                logInfo("Task removed: " + task.getId());
                logInfo("Current tasks left in memory: " + tasks.size());
                for (ConversionTask t : tasks.values()) {
                    if (t.getElapsedTime() > 0) {
                        // Elapsed time is in milliseconds: 2500 is logged as 2.5 seconds.
                        logInfo("| " + t.getId() + " - started " + (float) t.getElapsedTime() / 1000 + " seconds ago");
                    } else {
                        logInfo("| " + t.getId() + " - queued");
                    }
                }
            }
        } finally {
            task.getStateLock().writeLock().unlock();
        }
    }

    /**
     * Takes the task's write lock so readers never see it in finishedIds with its counters not yet
     * updated.
     */
    public void enqueue(ConversionTask task) {
        try {
            task.getStateLock().writeLock().lock();

            // Only non-sync tasks become fetchable by id; the synchronous callers remove their
            // tasks themselves.
            if (!task.isSync()) {
                finishedIds.add(task.getId());
                // Over the cache limit the dispatcher (a CacheCleaner) is woken instead of
                // removing tasks here.
                if (tasks.size() > maxCachedTasks) {
                    dispatcher.wakeup();
                }
            }
            if (task.getStatistics() != null) {
                submitter.submit(task.getStatistics());
                // A conversion counts as finished once, when it ends (restored tasks and test
                // conversions have no statistics); those with an error also count as failed.
                finishedCount.incrementAndGet();
                if (task.hasError()) {
                    failedCount.incrementAndGet();
                }
            }
        } finally {
            task.getStateLock().writeLock().unlock();
        }
    }

    /**
     * Reports the request before authentication, so a rejected request is still recorded.
     */
    private ConversionTask createTask(WebserviceConfiguration configuration, StatisticsRecord statistics, boolean sync, OutputStream outputStream, int maxConversionTime, Level serverLogLevel) throws InvalidConfigurationFault, NoInputDocumentFault, RequestRejectedFault {
        if (statistics != null) {
            ServiceContext.getStatisticsManager().notifyConversionRequested(statistics);
        }

        try {
            if (statistics != null) {
                ServiceContext.getStatisticsManager().authenticateConversion(statistics);
            }
        } catch (Exception e) {
            // Any authentication exception becomes an unauthorized fault carrying its message.
            throw FaultFactory.newUnauthorizedFault(e.getMessage());
        }

        ConversionTask task = taskFactory.createConversion(configuration);
        task.setSync2(sync);
        // An explicit request priority wins; otherwise sync tasks get 10 and async ones 0.
        task.setThreadPriority(configuration.getRequestPriority() == null ? (sync ? 10 : 0) : configuration.getRequestPriority());
        task.setOutputStream(outputStream);
        if (serverLogLevel != null) {
            task.setServerLogLevel(serverLogLevel);
        }
        if (statistics != null) {
            statistics.getConversionInfo().setId(task.getId().toString());
            task.setStatistics(statistics);
        }
        // Zero or negative keeps the task's default time limit.
        if (maxConversionTime > 0) {
            task.setTimeLimit(maxConversionTime);
        }
        ServiceContext.getStatisticsManager().notifyConversionQueued(
                task.getId().toString(),
                statistics,
                task.getMetadata());
        // Registered before it is queued, so the id can be looked up even while the task waits in
        // the pool.
        registerTask(task);
        return task;
    }

    private ConversionTask createTask(WebserviceConfiguration configuration, StatisticsRecord statistics, boolean sync, OutputStream outputStream) throws InvalidConfigurationFault, NoInputDocumentFault, RequestRejectedFault {
        return createTask(configuration, statistics, sync, outputStream, 0, null);
    }

    /**
     * Builds a minimal HTML conversion run as sync with no statistics, so it is never counted in
     * finishedCount and never listed in the statistics views.
     */
    private ConversionTask createTestTask(int testTimeLimit) {
        WebserviceConfiguration config = new WebserviceConfiguration();
        Level level = null;
        config.setDocument("<html><body><p>Test</p></body></html>");
        // Debug mode logs everything with performance logging; otherwise logging is off.
        if (debugMode) {
            config.setLogLevel(WebserviceData.LogLevel.PERFORMANCE);
            level = Level.ALL;
        } else {
            config.setLogLevel(WebserviceData.LogLevel.NONE);
            level = Level.OFF;
        }
        return createTask(
                config,
                null,
                true,
                null,
                testTimeLimit,
                level);
    }

    /**
     * Rebuilds a task from stored metadata; returns null when the metadata can't be read or the
     * task's documents are gone.
     */
    private ConversionTask restoreTask(String key) {
        DocumentInfo metaInfo = ServiceContext.getInstance().getEventFactory().createDocumentInfoForMetadata(key);
        InputStream in = null;
        try {
            in = storage.restore(metaInfo);
        } catch (Exception e) {
            // Any failure reading from storage is treated as no task.
            return null;
        }
        if (in == null) {
            return null;
        }
        ConversionMetadata metadata = WebserviceToolkit.unmarshalConversionMetadata(in);
        // Collects missing documents: page numbers from 1 for multi-image output, or zero for a
        // missing single document.
        Set<Integer> existing = new HashSet<Integer>();
        if (metadata.isMultiImage()) {
            for (int page = 1; page <= metadata.getNumberOfPagesLiteral(); page++) {
                metaInfo = ServiceContext.getInstance().getEventFactory().createDocumentInfo(key, page);
                if (!storage.exists(metaInfo)) {
                    if (debugMode) {
                        logger.finer("Page " + page + " does not exist");
                    }
                    // Example: 3 pages with page 2 missing leaves the set as {2}.
                    existing.add(page);
                }
            }
        } else {
            metaInfo = ServiceContext.getInstance().getEventFactory().createDocumentInfo(key);
            if (!storage.exists(metaInfo)) {
                if (debugMode) {
                    logger.finer("Document does not exist");
                }
                existing.add(zero);
            }
        }
        ConversionContext ctx = new ConversionContext(UUID.fromString(key), existing, metadata);
        ConversionTask task = ConversionTask.restoreTask(ctx);
        ServiceContext.getStatisticsManager().notifyConversionRestored(
                task.getId().toString(),
                task.getStatistics(),
                task.getMetadata());
        try {
            // Registered under the write lock so the drop-or-keep decision below is made before
            // other readers act on the task.
            task.getStateLock().writeLock().lock();
            registerTask(task);

            boolean noDocument = false;

            if (task.isFailed()) {
                // failed tasks are kept so their fault can still be reported
            } else {
                // A failed restored task is kept so its fault can be reported. A successful one is
                // dropped if all pages are missing, or if the single document is missing.
                if (metadata.isMultiImage() && existing.size() == metadata.getNumberOfPagesLiteral()) {
                    noDocument = true;
                } else if (!metadata.isMultiImage() && existing.size() > 0) {
                    noDocument = true;
                }
                if (noDocument) {
                    if (debugMode) {
                        logger.finer("Task " + key + " completed successfully, has no document and will be deleted");
                    }

                    // scheduleRemoval unregisters the task that was just registered, so findTask
                    // gets null.
                    scheduleRemoval(task, (t) -> {
                        return t.deleteDocuments(true);
                    });
                    return null;
                }
            }
        } finally {
            task.getStateLock().writeLock().unlock();
        }

        return task;

    }

    private void unregisterTask(ConversionTask task) {
        tasks.remove(task.getId());
    }

    private void registerTask(ConversionTask task) {
        tasks.put(task.getId(), task);
    }

    private void submitTask(ConversionTask task) {
        queueTask(task, false);
    }

    /**
     * Runs under the task's write lock so readers never see the task submitted without its future
     * set.
     */
    private void queueTask(ConversionTask task, boolean forceSync) {
        try {
            task.getStateLock().writeLock().lock();

            // Forced-sync calls skip both subscription checks.
            if (!forceSync && subscription != null) {
                if (firstCheck.getAndSet(false)) {
                    var subOK = subscription.checkSync();
                    // If the first synchronous check fails, the method returns without submitting
                    // the task.
                    if (!subOK) {
                        return;
                    }
                }
                // Every non-forced call runs the async check, including the first one after a
                // passing sync check.
                subscription.checkAsync();
            }
            task.setFuture(executor.submit(task));
            if (debugMode) {
                // The debug log casts the executor to ThreadPoolExecutor to read how many
                // conversions are active.
                int activeTasks = ((ThreadPoolExecutor) executor).getActiveCount();
                logInfo("Conversion queued. Number of active conversions: " + activeTasks + " of " + threadPoolSize + " (cached: " + tasks.size() + ")");
            }
        } finally {
            task.getStateLock().writeLock().unlock();
        }
    }

    public TaskWatcher getWatcher() {
        return taskWatcher;
    }

    public ConversionEndpoint getTaskFactory() {
        return taskFactory;
    }

    public LicenseEnforcer getSubscription() {
        return subscription;
    }

    /**
     * Running means a start date without an end date; only tasks with statistics are listed, so
     * test conversions never appear.
     */
    public TaskInfo getRunningInfo() {
        TaskInfo runningTasks = new TaskInfo(ServiceContext.getId2());
        try {
            taskLock.readLock().lock();
            for (ConversionTask task : tasks.values()) {
                // Assumes every task has metadata; a task without it would throw here.
                if (task.getMetadata().getStartDate() != null && task.getMetadata().getEndDate() == null) {
                    StatisticsRecord statistics = task.getStatistics();
                    if (statistics != null) {
                        runningTasks.add(statistics.getConversionInfo());
                    }
                }
            }
        } finally {
            taskLock.readLock().unlock();
        }

        return runningTasks.build();
    }

    /**
     * Finished means both start and end dates are set; like the running view, only tasks with
     * statistics count.
     */
    public TaskInfo getFinishedInfo() {
        TaskInfo finishedTasks = new TaskInfo(ServiceContext.getId2());
        try {
            taskLock.readLock().lock();
            for (ConversionTask task : tasks.values()) {
                if (task.getMetadata().getStartDate() != null && task.getMetadata().getEndDate() != null) {
                    StatisticsRecord statistics = task.getStatistics();
                    if (statistics != null) {
                        finishedTasks.add(statistics.getConversionInfo());
                    }
                }
            }
        } finally {
            taskLock.readLock().unlock();
        }

        return finishedTasks.build();
    }

    /**
     * Queued means neither date is set yet.
     */
    public TaskInfo getQueuedInfo() {
        TaskInfo queuedTasks = new TaskInfo(ServiceContext.getId2());
        try {
            taskLock.readLock().lock();
            for (ConversionTask task : tasks.values()) {
                if (task.getMetadata().getStartDate() == null && task.getMetadata().getEndDate() == null) {
                    StatisticsRecord statistics = task.getStatistics();
                    if (statistics != null) {
                        queuedTasks.add(statistics.getConversionInfo());
                    }
                }
            }
        } finally {
            taskLock.readLock().unlock();
        }

        return queuedTasks.build();
    }

    public long getFinishedCount() {
        return finishedCount.get();
    }

    public long getFailedCount() {
        return failedCount.get();
    }

    /**
     * The nested getQueuedInfo and getRunningInfo take the read lock again, which the reentrant
     * lock allows. The counts are totals since construction, while the lists show only tasks still
     * in memory.
     */
    public TaskInfoWrapper getStatistics() {
        final TaskInfoWrapper stats = new TaskInfoWrapper(ServiceContext.getId2());
        try {
            taskLock.readLock().lock();
            stats.setFinishedConversions(getFinishedCount());
            stats.setFailedConversions(getFailedCount());
            stats.setQueuedConversions(getQueuedInfo());
            stats.setRunningConversions(getRunningInfo());
        } finally {
            taskLock.readLock().unlock();
        }

        return stats;
    }

    private boolean isTaskActive(String id) {
        var task = findTask(id);
        if (task != null) {
            return isQueued(task);
        }
        return false;
    }

    public boolean isQueued(ConversionTask task) {
        return finishedIds.contains(task.getId());
    }

    /**
     * Runs the janitor even when it was not registered with the task manager.
     */
    public void cleanupStorage() {
        cacheCleaner.cleanupAll();
    }

    /**
     * Any task without an end date counts, including one still waiting in the queue. Returning
     * from inside the try still releases that task's lock in the finally block.
     */
    public boolean hasRunningTasks() {
        for (ConversionTask task : tasks.values()) {
            try {
                task.getStateLock().readLock().lock();
                if (task.getMetadata().getEndDate() == null) {
                    return true;
                }

            } finally {
                task.getStateLock().readLock().unlock();
            }
        }
        return false;
    }

    private ConversionTask findTask(String id) {
        // Null or empty ids are not found; a malformed UUID throws and is caught below as not
        // found.
        if (id == null || id.length() <= 0) {
            return null;
        }
        try {
            UUID key = UUID.fromString(id);
            var task = tasks.get(key);
            if (task != null) {
                return task;
            }
            // Without a storage provider only in-memory tasks can be found.
            if (storage == null) {
                return null;
            }

            var info = ServiceContext.getInstance().getEventFactory().createDocumentInfoForMetadata(id);

            // The metadata entry must exist before a restore is tried.
            if (!storage.exists(info)) {
                return null;
            }

            if (debugMode) {
                logger.fine("Old task found in storage (" + id + "). Attempting to restore...");
            }

            task = restoreTask(id);
            if (task == null) {
                if (debugMode) {
                    logger.fine("...failed");
                }
            } else {
                // restoreTask has already registered the task; putting it again under the same id
                // leaves the map unchanged.
                registerTask(task);
                if (debugMode) {
                    logger.fine("...successful");
                }
                return task;
            }
        } catch (Exception e) {
            // malformed ids and storage errors are treated as unknown tasks
        }
        return null;
    }

    private void registerWithTaskManager() {
        ServiceContext.getConfiguration().getTaskManager().add(taskWatcher);
        ServiceContext.getConfiguration().getTaskManager().add(cleanupQueue);
        ServiceContext.getConfiguration().getTaskManager().add(dispatcher);
        ServiceContext.getConfiguration().getTaskManager().add(submitter);
        if (subscription != null) {
            ServiceContext.getConfiguration().getTaskManager().add(subscription);
        }
        // Cleaning the temporary files is scheduled only when documents are kept for a positive
        // time and there is storage to clean.
        if (retentionTime > 0 && storage != null) {
            ServiceContext.getConfiguration().getTaskManager().add(cacheCleaner);
        }
    }

    private void logInfo(String info) {
        logger.info(logPrefix + info);
    }

    private void logError(Throwable t) {
        logger.severe(logPrefix + WebserviceToolkit.getStackTrace(t));
    }
    
    /**
     * True only when the configuration explicitly sets the multi-image flag to true; any missing
     * level gives false.
     */
    private boolean hasMultiImageOutput(WebserviceData.WebserviceConfiguration webservice) {
        return webservice != null
                && webservice.getOutputFormat() != null
                && webservice.getOutputFormat().getMultiImage() != null
                && webservice.getOutputFormat().getMultiImage() == Boolean.TRUE;
    }
    
    
    /**
     * Always throws the given Error unchanged; callers place it in catch blocks so Errors are not
     * wrapped or swallowed.
     */
    private void rethrow(Error e) throws Error {
        throw e;
    }
    
        private void handleTaskError(ConversionTask task, Throwable e, Supplier<WebserviceFault> newFault) throws WebserviceFault {
        if (e instanceof Error) {
            // Errors are thrown as they are, before any mapping to a fault.
            throw (Error) e;
        }
        var cause = e;
        // Walks the whole cause chain, so a RuntimeException wrapping an OutOfMemoryError throws
        // that OutOfMemoryError.
        do {
            if (cause instanceof OutOfMemoryError) {
                throw (OutOfMemoryError) cause;
            }
            cause = cause.getCause();
        } while (cause != null);
        // With a supplier, any Exception is replaced by the supplier's fault, which is then
        // thrown.
        if (newFault != null && e instanceof Exception) {
            e = newFault.get();
        }

        if (e instanceof WebserviceFault) {
            throw (WebserviceFault) e;
        }
        // Reached only without a supplier and with a non-fault throwable; the error is logged in
        // debug mode and the method returns normally.
        if (debugMode) {
            logger.severe(
                    "Unhandled error in task ["
                    + task.getId() + "]: " + e.getMessage()
                    + " | " + e.getClass().getSimpleName());
        }
    }
    
    /**
     * Maps the task's stored error through handleTaskError, using the task's own fault as the
     * replacement.
     */
    private void handleFault(ConversionTask task) {
        handleTaskError(task, task.getError2(), task::getFault);
    }

}
