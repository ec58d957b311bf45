package com.dallator.pdfreactor.webservice;

import com.dallator.pdfreactor.webservice.service.ConversionService;
import com.dallator.pdfreactor.webservice.configuration.Configuration;
import com.dallator.pdfreactor.webservice.configuration.parameters.MaxCachedTasksParam;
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
import com.dallator.pdfreactor.webservice.exceptions.WebserviceFault;
import com.dallator.pdfreactor.webservice.jaxb.ConversionMetadata;
import com.dallator.pdfreactor.webservice.jaxb.TaskInfo;
import com.dallator.pdfreactor.webservice.jaxb.TaskInfoWrapper;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceData.LogLevel;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceData.WebserviceConfiguration;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceLog;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceProgress;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceResult;
import com.dallator.pdfreactor.webservice.plugin.CleanupListener;
import com.dallator.pdfreactor.webservice.plugin.StorageProvider;
import com.dallator.pdfreactor.webservice.plugin.event.DocumentInfo;
import com.dallator.pdfreactor.webservice.statistics.StatisticsRecord;
import com.dallator.pdfreactor.webservice.util.BoundedExecutor;
import com.dallator.pdfreactor.webservice.util.ClientRegistry;
import com.dallator.pdfreactor.webservice.util.ConfigurationHolder;
import com.dallator.pdfreactor.webservice.util.WebserviceToolkit;
import com.dallator.pdfreactor.webservice.util.WebserviceToolkit.Client;
import com.dallator.pdfreactor.webservice.workers.ConversionCleaner;
import com.dallator.pdfreactor.webservice.workers.StatisticsMonitor;
import com.dallator.pdfreactor.webservice.workers.TaskWatcher;
import com.dallator.pdfreactor.webservice.workers.TempFileCleaner;
import com.dallator.util.webservice.ApplicationError;
import com.dallator.util.webservice.State;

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
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

/**
 * The conversion manager runs the conversions, caches the finished tasks
 * and removes them when they are no longer needed.
 * 
 * The creation of the conversion tasks as well as the building of the
 * results are handled by the {@link ConversionService}.
 * Operations which don't actively run a conversion are handled directly
 * by the conversion manager.
 */
public class ConversionManager {

	private static final String LOG_PREFIX = "[Conversion Manager] ";
	
	/** The task Map. */
	private final Map<UUID, ConversionTask> tasks;

	/** Executor running the conversions. */
	private final ExecutorService executor;

	private final Set<UUID> finishedTaskIds;
	private final ConversionService resultBuilder;
	private final Logger logger;
	private final long docTempRetention;
	private final boolean asyncSupported;
	private final boolean debug;
	private final int threadPoolSize;
	private final int timeLimit;
	private final int maxCachedTasks;
	private final StorageProvider storage;
	private final ClientRegistry clientRegistry;
	private final Object lock = new Object();

	private final TaskWatcher taskWatcher;
	private final ConversionCleaner cleanupWaker;
	private final StatisticsMonitor taskSubmitter;
	private final TempFileCleaner retentionCleaner;

	private final AtomicLong finishedCount = new AtomicLong();
	private final AtomicLong failedCount = new AtomicLong();

	/**
	 * Instantiates a new conversion manager and registers its helper tasks
	 * with the task manager.
	 * 
	 * @param configuration
	 */
	public ConversionManager(Configuration configuration) {
		logger = configuration.getLogger();
		threadPoolSize = configuration.getThreadPoolSizeParam();
		timeLimit = WebserviceRuntime.getConfiguration().getTimeLimit();
		tasks = new LinkedHashMap<UUID, ConversionTask>();
		finishedTaskIds = new HashSet<UUID>();
		taskWatcher = new TaskWatcher(WebserviceRuntime.getConfiguration());
		cleanupWaker = new ConversionCleaner(WebserviceRuntime.getConfiguration());
		taskSubmitter = new StatisticsMonitor(WebserviceRuntime.getConfiguration());
		retentionCleaner = new TempFileCleaner(WebserviceRuntime.getConfiguration());
		resultBuilder = new ConversionService();
		docTempRetention = configuration.getDocTempRetentionParam();
		debug = configuration.getDebugParam();
		storage = (StorageProvider) WebserviceRuntime.getProvider(StorageProvider.class);
		asyncSupported = (storage != null && storage.supportsAsync());
		// The cache limit counts only tasks beyond those that can run at once, so running
		// conversions never push finished ones out early. For example, a MaxCachedTasks value of
		// 100 with a pool of 4 threads gives a limit of 104.
		maxCachedTasks = (WebserviceRuntime.getConfiguration().getParam(MaxCachedTasksParam.class).valueAsInteger() + threadPoolSize);
		clientRegistry = new ClientRegistry();
		// The helper tasks are registered before the task manager is initialized, and the executor
		// exists before any conversion can be started.
		registerTasks();
		executor = new BoundedExecutor(threadPoolSize);
		WebserviceRuntime.getConfiguration().getTaskManager().init();
	}

	/**
	 * Runs a self-test conversion.
	 * 
	 * @throws ApplicationError if the test conversion fails
	 */
	public void testConnection() {
		logger.info("Testing PDFreactor...");
		try {
			selfTest(120);
		} catch (ApplicationError ex) {
			logger.severe("...Failed");
			throw ex;
		}
		logger.info("...OK");
	}

	/**
	 * Shuts down the executor and its conversion threads.
	 */
	public void shutdown() {
		executor.shutdownNow();
		try {
			// Shutdown waits at least 60 seconds, or the time limit if it is longer, for running
			// conversions to stop.
			executor.awaitTermination(Math.max(timeLimit, 60), TimeUnit.SECONDS);
		} catch (InterruptedException ex) {
			// ignore
		}
	}

	/**
	 * Submits an asynchronous conversion to the conversion manager.
	 * 
	 * @param configuration
	 *            the configuration object (which includes the input document)
	 * @param statistics
	 *            statistics for this conversion
	 * @return the ID of the new task
	 * @throws InvalidConfigurationFault
	 *             if the configuration was malformed
	 * @throws NoInputDocumentFault
	 *             if no input document was provided
	 */
	public UUID submitAsync(WebserviceConfiguration configuration, StatisticsRecord statistics) throws InvalidConfigurationFault, NoInputDocumentFault, RequestRejectedFault {
		ConversionTask task = createTask(configuration, statistics, false, null);
		// Async tasks are not released here. They stay cached until fetched, deleted or evicted.
		startTask(task);
		return task.getTaskId();
	}

	public WebserviceResult convertSyncWithPages(WebserviceConfiguration configuration, StatisticsRecord statistics, int pageLimit) throws InvalidConfigurationFault, NoInputDocumentFault, UnprocessableConfigurationFault, RequestRejectedFault {
		ConversionTask task = createTaskWithPages(configuration, statistics, true, null, pageLimit);
		try {
			startTask(task);
			try {
				task.awaitCompletion();
			} catch (CancellationException ex) {
				// ignore
			} catch (Exception ex) {
				// When the failure wraps a WebserviceFault, it is rethrown as is, so the client
				// sees the specific fault rather than a generic conversion failure.
				if (ex.getCause() instanceof WebserviceFault) {
					throw (WebserviceFault) ex.getCause();
				} else {
					throw FaultFactory.newConversionFailureFault(ex);
				}
			}
			// A task can complete without throwing and still carry a fault recorded during
			// conversion.
			if (task.hasError()) {
				throw task.getFault();
			}
			return resultBuilder.getFullResult(task);
		} finally {
			// Sync tasks are always released here, whether the conversion succeeded or failed.
			releaseTask(task);
		}
	}

	public WebserviceResult convertSync(WebserviceConfiguration configuration, StatisticsRecord statistics) {
		return convertSyncWithPages(configuration, statistics, 0);
	}

	public void convertToStream(WebserviceConfiguration configuration, StatisticsRecord statistics, OutputStream stream) throws InvalidConfigurationFault, NoInputDocumentFault, UnprocessableConfigurationFault, RequestRejectedFault {
		// Binary stream output holds a single document, so multi-image output is rejected before
		// any task is created.
		if (stream != null && isMultiImage(configuration)) {
			throw FaultFactory.newUnprocessableConfigurationFault("Multi-image conversions do not work with binary output.");
		}
		ConversionTask task = createTask(configuration, statistics, true, stream);
		try {
			startTask(task);
			try {
				task.awaitCompletion();
			} catch (CancellationException ex) {
				// ignore
			} catch (Exception ex) {
				throw FaultFactory.newConversionFailureFault(ex);
			}
			if (task.hasError()) {
				throw task.getFault();
			}
		} finally {
			releaseTask(task);
		}
	}

	/**
	 * Gets the full result for the conversion.
	 * 
	 * This methods has a <strong>side-effect</strong>: If the task's output
	 * is deleted afterwards, the task is removed from the cache.
	 * 
	 * @param taskId
	 *            the task ID
	 * @return the full result
	 * 
	 * @throws UnprocessableConfigurationFault
	 *             the conversion previously failed, and this fault is now
	 *             thrown to the caller
	 * @throws DocumentNotFoundFault
	 *             the specified task ID was not found or the task has not
	 *             finished yet
	 */
	public WebserviceResult getResult(String taskId) throws UnprocessableConfigurationFault, DocumentNotFoundFault {
		if (!restoreTask(taskId) || !isActive(taskId)) {
			throw FaultFactory.newDocumentNotFoundFault(taskId);
		}
		ConversionTask task = getTask(taskId);
		WebserviceResult result = null;
		try {
			if (task != null && task.hasError()) {
				throw task.getFault();
			}
			result = resultBuilder.getFullResult(task);
			return result;
		} finally {
			// When this read consumed the last output, the task leaves the cache and its files are
			// not kept.
			if (task.deleteOutput()) {
				removeTask(task, false);
			}
		}
	}

	/**
	 * Gets a partial result for the conversion.
	 * 
	 * @see #getResult(String)
	 * @param taskId
	 *            the task ID
	 * @return a partial result for the conversion.
	 * @throws UnprocessableConfigurationFault
	 * @throws DocumentNotFoundFault
	 */
	public WebserviceResult peekResult(String taskId) throws UnprocessableConfigurationFault, DocumentNotFoundFault {
		if (!restoreTask(taskId) || !isActive(taskId)) {
			throw FaultFactory.newDocumentNotFoundFault(taskId);
		}
		ConversionTask task = getTask(taskId);
		if (task != null && task.hasError()) {
			throw task.getFault();
		}
		return resultBuilder.getPartialResult(task);
	}

	/**
	 * Gets the binary document for a conversion. For multi-image conversions
	 * the first page is returned.
	 * 
	 * @param taskId
	 * @param sink
	 *            the returned sink
	 * @return the byte array representing this document, or <code>null</code>
	 *         if the task is unknown or has not finished yet.
	 */
	public byte[] getDocument(String taskId, OutputStream sink) throws UnprocessableConfigurationFault, DocumentNotFoundFault {
		if (!restoreTask(taskId) || !isActive(taskId)) {
			return null;
		}
		ConversionTask task = getTask(taskId);
		if (task != null && task.isMultiImageOutput()) {
			// For multi-image output, page 1 stands in for the whole document.
			return getPageDocument(taskId, 1, sink);
		}
		try {
			if (task != null && task.hasError()) {
				throw task.getFault();
			}
			return task.writeDocument(sink);
		} finally {
			if (task.deleteOutput()) {
				removeTask(task, false);
			}
		}
	}

	public byte[] getPageDocument(String taskId, int pageNr, OutputStream sink) throws UnprocessableConfigurationFault, DocumentNotFoundFault {
		// A page number of 0 or less means the whole document, but the caller's sink is not passed
		// on.
		if (pageNr <= 0) {
			return getDocument(taskId, null);
		}
		if (!restoreTask(taskId) || !isActive(taskId)) {
			return null;
		}
		ConversionTask task = getTask(taskId);
		try {
			if (task != null && task.hasError()) {
				throw task.getFault();
			}
			return task.writeDocumentPart(sink, pageNr);
		} finally {
			// Deleting the last remaining page drops the task from the cache.
			if (task.deletePage(pageNr)) {
				removeTask(task, false);
			}
		}
	}

	/**
	 * Gets the progress percentage for a conversion.
	 * 
	 * @param taskId
	 *            the task ID
	 * @return the progress percentage
	 * @throws DocumentNotFoundFault
	 *             if the task is not found
	 * @throws UnprocessableConfigurationFault
	 *             if the conversion previously failed
	 * @see #peekResult(String)
	 * @see #getResult(String)
	 */
	public Integer getProgressPercent(String taskId) throws DocumentNotFoundFault, UnprocessableConfigurationFault {
		if (!restoreTask(taskId)) {
			throw FaultFactory.newDocumentNotFoundFault(taskId);
		}
		ConversionTask task = getTask(taskId);
		return resultBuilder.getPercent(task);
	}

	/**
	 * Gets the progress percentage and messages for a conversion.
	 * 
	 * @param taskId
	 *            the task ID
	 * @return a conversion status
	 * @throws DocumentNotFoundFault
	 *             if the task was not found
	 * @throws UnprocessableConfigurationFault
	 *             if the conversion previously failed
	 */
	public WebserviceProgress getProgress(String taskId) throws DocumentNotFoundFault, UnprocessableConfigurationFault {
		if (!restoreTask(taskId)) {
			throw FaultFactory.newDocumentNotFoundFault(taskId);
		}
		ConversionTask task = getTask(taskId);
		return resultBuilder.getProgress(task);
	}

	/**
	 * Gets the log for a conversion. If called during the conversion, a
	 * partial log is returned.
	 * 
	 * @param taskId
	 *            the task ID
	 * @return the log
	 */
	public WebserviceLog getLog(String taskId) {
		return getTask(taskId).getLog();
	}

	/**
	 * Cancels and deletes a task.
	 * 
	 * @param taskId
	 *            the task ID
	 * @throws DocumentNotFoundFault
	 *             if the task is unknown or its output could not be deleted
	 */
	public void deleteTask(String taskId) throws DocumentNotFoundFault {
		if (restoreTask(taskId)) {
			ConversionTask task = getTask(taskId);
			// releaseTask returns false when the outputs could not be deleted, and this is
			// reported to the client as not found.
			if (task != null && releaseTask(task)) {
				return;
			}
		}
		throw FaultFactory.newDocumentNotFoundFault(taskId);
	}

	public int getPageCount(String taskId) {
		if (!restoreTask(taskId) || !isActive(taskId)) {
			return 0;
		}
		ConversionTask task = getTask(taskId);
		return (task != null) ? task.getMetadata().getNumberOfPagesLiteral() : 0;
	}

	/**
	 * Removes finished tasks from the cache while more tasks are cached than
	 * allowed.
	 * 
	 * @return whether the cache is empty
	 */
	public boolean cleanup() {
		synchronized (lock) {
			if (!finishedTaskIds.isEmpty() && tasks.size() > maxCachedTasks) {
				if (debug) logger.finest(LOG_PREFIX + "Too many tasks in memory (" + tasks.size() + " of " + maxCachedTasks + "), trying to remove finished ones (currently " + finishedTaskIds.size() + " finished)...");
				final List<ConversionTask> removableTasks = new LinkedList<ConversionTask>();
				// if more tasks are finished than need removing, stop as soon as enough are collected
				if (finishedTaskIds.size() > tasks.size() - maxCachedTasks) {
					for (ConversionTask task : tasks.values()) {
						if (isTaskFinished(task)) {
							removableTasks.add(task);
							if (tasks.size() - removableTasks.size() <= maxCachedTasks) {
								break;
							}
						}
					}
				} else {
					// Here the finished tasks are not enough to reach the limit, so every one of
					// them is removed. Unfinished tasks are never evicted.
					for (UUID ftId : finishedTaskIds) {
						removableTasks.add(tasks.get(ftId));
					}
				}
				for (ConversionTask task : removableTasks) {
					if (debug) logger.finest(LOG_PREFIX + "...cleaning up task " + task.getTaskId());
					// Files are kept (keepFiles true) so that an evicted task can later be
					// restored from storage by restoreTask.
					removeTask(task, true);
				}
			}
		}
		// The size is read after the lock is released, so it may already be out of date when
		// returned.
		return tasks.size() == 0;
	}

	/**
	 * Cleans up finished tasks and issues a call to the listeners registered
	 * for this event, if any.
	 */
	public void cleanupAndNotify() {
		cleanup();
		Set<CleanupListener> listeners = WebserviceRuntime.getListeners(CleanupListener.class);
		if (listeners != null) {
			for (CleanupListener listener : listeners) {
				listener.onCleanup(WebserviceRuntime.getInstance().getEventFactory().createCleanupEvent());
			}
		}
	}

	/**
	 * Checks that the given task ID exists.
	 * 
	 * @param taskId
	 *            the task ID
	 * @throws DocumentNotFoundFault
	 *             if the ID is unknown
	 */
	public void checkExists(String taskId) throws DocumentNotFoundFault {
		if (!restoreTask(taskId)) {
			throw FaultFactory.newDocumentNotFoundFault(taskId);
		}
	}

	public void checkPageNumber(int pageNr, String taskId) throws BadRequestFault {
		// getPageCount returns 0 for unknown or unfinished tasks, so every page number is rejected
		// for them.
		if (pageNr <= 0 || pageNr > getPageCount(taskId)) {
			throw FaultFactory.newBadRequestFault("Invalid page number. Document has " + getPageCount(taskId) + " page(s).");
		}
	}

	/**
	 * Checks if the service is available for new tasks. Unless the service
	 * is shut down or critical, a short self-test is run.
	 * 
	 * @throws ServiceUnavailableFault
	 *             if it is unavailable
	 */
	public void checkAvailable() throws ServiceUnavailableFault {
		switch (WebserviceRuntime.getState()) {
		case SHUTDOWN:
		case CRITICAL:
			// always unavailable
			throw FaultFactory.newServiceUnavailableFault();
		default:
			try {
				selfTest(30);
			} catch (ApplicationError ex) {
				throw FaultFactory.newServiceUnavailableFault();
			}
		}
	}

	/**
	 * Checks if asynchronous production mode is available for the chosen
	 * storage provider.
	 * 
	 * @throws AsyncUnavailableFault
	 *             if async is not available
	 */
	public void checkAsyncAvailable() throws AsyncUnavailableFault {
		if (!asyncSupported) {
			throw FaultFactory.newAsyncUnavailableFault();
		}
	}

	/**
	 * Checks if the conversion task described by the provided ID exists and
	 * has finished.
	 * 
	 * @param taskId
	 *            the task ID.
	 * @throws DocumentNotFoundFault
	 *             when the ID is invalid.
	 */
	public void checkActive(String taskId) throws DocumentNotFoundFault {
		if (!isActive(taskId)) {
			throw FaultFactory.newDocumentNotFoundFault(taskId);
		}
	}

	/**
	 * Runs checks on the configuration to make sure it's valid before trying to
	 * submit it to PDFreactor. Also registers the client, taken from the
	 * configuration or the user agent.
	 * 
	 * @param configuration
	 *            the configuration object.
	 * @throws InvalidClientFault
	 *             if the provided client information is invalid.
	 * @throws UnprocessableConfigurationFault
	 *             if the configuration could not be read/parsed.
	 * @throws NoConfigurationFault
	 *             if the configuration object is <code>null</code>.
	 * @throws NoInputDocumentFault
	 *             if no input document could be found.
	 * @throws ServiceUnavailableFault
	 */
	public void validate(WebserviceConfiguration configuration, String userAgent) throws InvalidClientFault, UnprocessableConfigurationFault, NoConfigurationFault, NoInputDocumentFault, ServiceUnavailableFault {
		// SHUTDOWN, CRITICAL and maintenance states all reject new conversions.
		if (WebserviceRuntime.getState() == State.SHUTDOWN || WebserviceRuntime.getState() == State.CRITICAL) {
			throw FaultFactory.newServiceUnavailableFault();
		}
		if (WebserviceRuntime.getState() == State.MAINT) {
			throw FaultFactory.newServiceUnavailableFault();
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
		// Client information comes from the configuration, or else from a user agent of the form
		// "PDFreactor <agent> API v<number>".
		if (!WebserviceToolkit.isEmpty(configuration.getClientName()) || configuration.getClientVersion() == null || userAgent != null) {
			String clientName = configuration.getClientName();
			Integer clientVersion = configuration.getClientVersion();
			if (clientName == null && clientVersion == null && userAgent != null) {
				for (Client c : Client.values()) {
					if (userAgent.startsWith("PDFreactor " + c.getUserAgent() + " API v")) {
						clientName = c.name();
						try {
							// The version is the text after the last 'v'. If it does not parse,
							// both values are dropped and the client is not registered.
							clientVersion = Integer.parseInt(userAgent.substring(userAgent.lastIndexOf('v') + 1));
						} catch (Exception ex) {
							clientVersion = null;
							clientName = null;
						}
						break;
					}
				}
			}
			// Only a complete name-and-version pair is registered.
			if (clientName != null && clientVersion != null) {
				clientRegistry.register(clientName, clientVersion);
			}
		}
	}

	/**
	 * Marks an asynchronous task as finished and submits its statistics.
	 * 
	 * @param task
	 *            the completed task.
	 */
	public void submit(ConversionTask task) {
		synchronized (lock) {
			// Sync tasks are never added to the finished set. Cleanup therefore never evicts them,
			// and their callers release them in a finally block.
			if (!task.isSync()) {
				finishedTaskIds.add(task.getTaskId());
				// The cleaner is woken only when the cache is over its limit. Otherwise finished
				// tasks stay available for later retrieval.
				if (tasks.size() > maxCachedTasks) {
					cleanupWaker.wakeup();
				}
			}
			if (task.getStatistics() != null) {
				taskSubmitter.submit(task.getStatistics());
			}
		}
	}

	public TaskWatcher getTaskWatcher() {
		return taskWatcher;
	}

	public ConversionService getResultBuilder() {
		return resultBuilder;	
	}

	///////////////// TASK RELATED
	
	public TaskInfo getRunningTaskInfo() {
		TaskInfo taskInfo = new TaskInfo(WebserviceRuntime.getId());
		synchronized (lock) {
			for (ConversionTask t : tasks.values()) {
				// A running task has a start date but no end date. A queued task has neither, and
				// a finished task has both.
				if (t.getMetadata().getStartDate() != null && t.getMetadata().getEndDate() == null) {
					StatisticsRecord statistics = t.getStatistics();
					if (statistics != null) {
						taskInfo.add(statistics.getConversionInfo());
					}
				}
			}
		}
		return taskInfo.build();
	}

	public TaskInfo getFinishedTaskInfo() {
		TaskInfo taskInfo = new TaskInfo(WebserviceRuntime.getId());
		synchronized (lock) {
			for (ConversionTask t : tasks.values()) {
				if (t.getMetadata().getStartDate() != null && t.getMetadata().getEndDate() != null) {
					StatisticsRecord statistics = t.getStatistics();
					if (statistics != null) {
						taskInfo.add(statistics.getConversionInfo());
					}
				}
			}
		}
		return taskInfo.build();
	}

	public TaskInfo getQueuedTaskInfo() {
		TaskInfo taskInfo = new TaskInfo(WebserviceRuntime.getId());
		synchronized (lock) {
			for (ConversionTask t : tasks.values()) {
				if (t.getMetadata().getStartDate() == null && t.getMetadata().getEndDate() == null) {
					StatisticsRecord statistics = t.getStatistics();
					if (statistics != null) {
						taskInfo.add(statistics.getConversionInfo());
					}
				}
			}
		}
		return taskInfo.build();
	}

	public long getFinishedCount() {
		return finishedCount.get();
	}

	public long getFailedCount() {
		return failedCount.get();
	}

	public TaskInfoWrapper getTaskInfo() {
		TaskInfoWrapper taskAdministration = new TaskInfoWrapper(WebserviceRuntime.getId());
		// The monitor is reentrant, so the nested getters can take the same lock. Holding it makes
		// the queued and running lists one consistent snapshot.
		synchronized (lock) {
			taskAdministration.setFinishedConversions(getFinishedCount());
			taskAdministration.setFailedConversions(getFailedCount());
			taskAdministration.setQueuedConversions(getQueuedTaskInfo());
			taskAdministration.setRunningConversions(getRunningTaskInfo());
		}
		return taskAdministration;
	}

	private boolean isActive(String taskId) {
		if (!restoreTask(taskId)) return false;
		ConversionTask task = getTask(taskId);
		// A task that restoreTask accepted but that has since left the cache counts as active.
		// Otherwise the task must be in the finished set.
		return task == null || isTaskFinished(task);
	}

	public boolean isTaskFinished(ConversionTask task) {
		synchronized (lock) {
			return finishedTaskIds.contains(task.getTaskId());			
		}
	}

	/**
	 * Runs the cleanup of the retention cleaner.
	 */
	public void cleanupAll() {
		retentionCleaner.cleanupAll();
	}

	private boolean restoreTask(String id) {
		// Null, empty or malformed IDs, and any storage error, all yield false rather than a
		// fault.
		if (id == null || id.length() <= 0) return false;
		try {
			UUID taskId = UUID.fromString(id);
			if (tasks.containsKey(taskId)) return true;
			if (storage == null) return false;
			DocumentInfo documentInfo = WebserviceRuntime.getInstance().getEventFactory().createDocumentInfoForMetadata(id);
			if (!storage.exists(documentInfo)) {
				return false;
			}
			if (debug) logger.fine("Old task found in storage (" + id + "). Attempting to restore...");
			ConversionTask task = restoreFromStorage(id);
			if (task != null) {
				// A restored task is put back into the cache, so later lookups skip the storage
				// check.
				cacheTask(task);
				if (debug) logger.fine("...successful");
				return true;
			}
			if (debug) logger.fine("...failed");
		} catch (Exception ex) {
			// ignore, return false;
		}
		return false;
	}

	/**
	 * Runs a test conversion in order to double-check that engine is active and
	 * responding properly
	 */
	private void selfTest(int timeoutInSeconds) {
		try {
			WebserviceConfiguration configuration = new WebserviceConfiguration();
			configuration.setDocument("<html><body><p>Test</p></body></html>");
			if (debug) {
				configuration.setLogLevel(LogLevel.PERFORMANCE);
			} else {
				configuration.setLogLevel(LogLevel.NONE);;
			}
			// The third argument is applied as the task's time limit in createTaskWithPages, so
			// the self-test is bounded by timeoutInSeconds. Statistics are null, so the test is
			// neither recorded nor authorized.
			WebserviceResult result = convertSyncWithPages(configuration, null, timeoutInSeconds);
			if (result != null && result.getDocument() != null && result.getError() == null) {
				return;
			}
		} catch (WebserviceFault fault) {
			logger.severe("Error: " + fault.getMessage());
		} catch (Throwable ex) {
			logError(ex);
		}
		throw new ApplicationError(101);
	}

	private ConversionTask createTaskWithPages(WebserviceConfiguration config, StatisticsRecord stats, boolean sync, OutputStream sink, int taskPages) throws InvalidConfigurationFault, NoInputDocumentFault, RequestRejectedFault {
		if (stats != null) {
			WebserviceRuntime.getStatisticsManager().recordRequest(stats);
		}
		try {
			if (stats != null) {
				WebserviceRuntime.getStatisticsManager().authorize(stats);
			}
		} catch (Exception ex) {
			throw FaultFactory.newUnauthorizedFault(ex.getMessage());
		}
		ConversionTask task = resultBuilder.createConversion(config);
		task.setSync(sync);
		task.setOutputStream(sink);
		if (stats != null) {
			task.setStatistics(stats);
		}
		// A value of 0 or less leaves the task's default time limit in place.
		if (taskPages > 0) {
			task.setTimeLimit(taskPages);
		}
		WebserviceRuntime.getStatisticsManager().taskCreated(task.getTaskId().toString(), stats, task.getMetadata());
		cacheTask(task);
		return task;
	}

	private ConversionTask createTask(WebserviceConfiguration config, StatisticsRecord stats, boolean sync, OutputStream sink) throws InvalidConfigurationFault, NoInputDocumentFault, RequestRejectedFault {
		return createTaskWithPages(config, stats, sync, sink, 0);
	}

	private ConversionTask restoreFromStorage(String taskId) {
		DocumentInfo documentInfo = WebserviceRuntime.getInstance().getEventFactory().createDocumentInfoForMetadata(taskId);
		InputStream metadataInputStream = null;
		try {
			metadataInputStream = storage.restore(documentInfo);
		} catch (Exception ex) {
			return null;
		}
		if (metadataInputStream == null) {
			return null;
		}
		final ConversionMetadata conversionMetadata = WebserviceToolkit.unmarshalConversionMetadata(metadataInputStream);
		// These pages are passed to the restored task so it knows which outputs are unavailable.
		Set<Integer> missingPages = new HashSet<Integer>();
		if (conversionMetadata.isMultiImage()) {
			for (int page = 1; page <= conversionMetadata.getNumberOfPagesLiteral(); page++) {
				DocumentInfo pageInfo = WebserviceRuntime.getInstance().getEventFactory().createDocumentInfo(taskId, page);
				if (!storage.exists(pageInfo)) {
					if (debug) logger.finer("Page " + page + " does not exist");
					missingPages.add(page);
				}
			}
		} else {
			DocumentInfo docInfo = WebserviceRuntime.getInstance().getEventFactory().createDocumentInfo(taskId);
			if (!storage.exists(docInfo)) {
				if (debug) logger.finer("Document does not exist");
				// Page 0 marks a missing single document, as opposed to pages 1..n of a
				// multi-image output.
				missingPages.add(0);
			}
		}
		ConversionTask task = ConversionTask.fromMetadata(new ConfigurationHolder(UUID.fromString(taskId), missingPages, conversionMetadata));
		WebserviceRuntime.getStatisticsManager().taskRestored(task.getTaskId().toString(), task.getStatistics(), task.getMetadata());
		// A task without an error is deleted when its single document, or every page of a
		// multi-image output, is missing from storage. It is then reported as not found.
		if (!task.hasError() && (conversionMetadata.isMultiImage() ? missingPages.size() == conversionMetadata.getNumberOfPagesLiteral() : missingPages.size() > 0)) {
			if (debug) logger.finer("Task " + taskId + " completed successfully, has no document and will be deleted");
            releaseTask(task);
            return null;
        }
		return task;
	}

	private void cacheTask(ConversionTask task) {
		synchronized (lock) {
			tasks.put(task.getTaskId(), task);
		}
	}

	/**
	 * Removes a task from the cache, updates the counters and releases the
	 * task's resources.
	 * 
	 * @param task
	 *            the task.
	 * @param keepFiles
	 */
	private void removeTask(ConversionTask task, boolean keepFiles) {
		synchronized (lock) {
			tasks.remove(task.getTaskId());
			// This must run before the ID is removed from finishedTaskIds, because isTaskFinished
			// reads that set.
			if (isTaskFinished(task)) {
				taskWatcher.unwatch(task);
			}
			finishedTaskIds.remove(task.getTaskId());
			WebserviceRuntime.getStatisticsManager().taskRemoved(task.getTaskId().toString(), task.getStatistics(), task.getMetadata());
			// Every removal counts as finished, including cancelled and evicted tasks. Failed
			// tasks are counted in both counters.
			finishedCount.incrementAndGet();
			if (task.isFailed()) {
				failedCount.incrementAndGet();
			}
			task.releaseResources(keepFiles);
			if (debug) {
				logInfo("Task removed: " + task.getTaskId());
			}
		}
	}

	/**
	 * This synchronizes on the instance, not on lock, so it serializes submissions but does not
	 * exclude cache operations.
	 */
	private synchronized void startTask(ConversionTask task) {
		task.setFuture(executor.submit(task));
		if (debug) {
			// The cast requires the executor to be a ThreadPoolExecutor.
			int active = ((ThreadPoolExecutor) executor).getActiveCount();
			logInfo("Conversion queued. Number of active conversions: " + active + " of " + threadPoolSize + " (cached: " + tasks.size() + ")");
		}
	}

	private boolean releaseTask(ConversionTask task) {
		if (task == null) return true;
		// Unfinished tasks are cancelled before their outputs are deleted.
		if (!isTaskFinished(task)) {
			task.cancel();
		}
		// The task is removed from the cache only when its outputs were actually deleted.
		// Otherwise it stays cached.
		boolean outputDeleted = task.deleteOutputs(true);
		if (outputDeleted) {
			removeTask(task, false);
		}
		if (debug) {
			logInfo("Current tasks left in memory: " + tasks.size());
			synchronized (lock) {
				for (ConversionTask t : tasks.values()) {
					if (t.getElapsedMillis() > 0) {
						logInfo("| " + t.getTaskId() + " - started " + (t.getElapsedMillis() / 1000.0f) + " seconds ago");
					} else {
						logInfo("| " + t.getTaskId() + " - queued");
					}
				}				
			}
		}
		return outputDeleted;
	}

	private ConversionTask getTask(String taskId) {
		synchronized (lock) {
			try {
				return tasks.get(UUID.fromString(taskId));
			} catch (Exception ex) {
				return null;
			}			
		}
	}

	private void registerTasks() {
		WebserviceRuntime.getConfiguration().getTaskManager().add(taskWatcher);
		WebserviceRuntime.getConfiguration().getTaskManager().add(cleanupWaker);
		WebserviceRuntime.getConfiguration().getTaskManager().add(taskSubmitter);
		// The retention cleaner runs only when a retention period is set and a storage provider
		// exists.
		if (docTempRetention > 0 && storage != null) {
			WebserviceRuntime.getConfiguration().getTaskManager().add(retentionCleaner);
		}
	}

	private void logInfo(String message) {
		logger.info(LOG_PREFIX + message);
	}

	private void logError(Throwable ex) {
		logger.severe(LOG_PREFIX + WebserviceToolkit.getStackTrace(ex));
	}

	private boolean isMultiImage(WebserviceConfiguration config) {
		return (config != null && config.getOutputFormat() != null && config.getOutputFormat().getMultiImage() != null && config.getOutputFormat().getMultiImage() == Boolean.TRUE);
	}

}
