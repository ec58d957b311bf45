package com.dallator.pdfreactor.webservice;

import com.dallator.pdfreactor.webservice.clients.ClientTracker;
import com.dallator.pdfreactor.webservice.clients.ConversionContext;
import com.dallator.pdfreactor.webservice.clients.ConversionExecutor;
import com.dallator.pdfreactor.webservice.clients.WebserviceUtils;
import com.dallator.pdfreactor.webservice.configuration.WebServiceApplication;
import com.dallator.pdfreactor.webservice.configuration.MaxTasksParam;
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
import com.dallator.pdfreactor.webservice.jaxb.WebserviceData;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceLog;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceProgress;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceResult;
import com.dallator.pdfreactor.webservice.plugin.StorageProvider;
import com.dallator.pdfreactor.webservice.plugin.event.DocumentInfo;
import com.dallator.pdfreactor.webservice.results.WebserviceFacade;
import com.dallator.pdfreactor.webservice.statistics.ConversionRecord;
import com.dallator.pdfreactor.webservice.tasks.CacheJanitor;
import com.dallator.pdfreactor.webservice.tasks.ConversionCleaner;
import com.dallator.pdfreactor.webservice.tasks.ConversionMonitor;
import com.dallator.pdfreactor.webservice.tasks.TaskWatcher;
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

public class ConversionManager {

	private final Logger logger;
	private final WebserviceFacade resultFactory;
	private final ExecutorService executor;
	private final Map<UUID, ConversionTask> tasks;
	private final long retentionMillis;
	private final boolean debug;
	private final ClientTracker clientTracker;
	private final boolean storageEnabled;
	private final int maxTasksInMemory;
	private final StorageProvider storage;
	private final int threadPoolSize;
	private final int timeLimit;

	private final Set<UUID> finishedTasks;
	private final Object lock = new Object();
	private final TaskWatcher watchdog;
	private final ConversionCleaner queueMonitor;
	private final ConversionMonitor callbackDispatcher;
	private final CacheJanitor cacheCleaner;

	private final AtomicLong finishedCount = new AtomicLong();
	private final AtomicLong failedCount = new AtomicLong();

	// ~~~ Constructor and init methods

	public ConversionManager(final WebServiceApplication conf) {
		logger = conf.getLogger();
		threadPoolSize = conf.getThreadPoolSizeParam();
		timeLimit = WebserviceContext.getConfiguration().getTimeLimit();
		tasks = new LinkedHashMap<UUID, ConversionTask>();
		finishedTasks = new HashSet<UUID>();
		watchdog = new TaskWatcher(WebserviceContext.getConfiguration());
		queueMonitor = new ConversionCleaner(WebserviceContext.getConfiguration());
		callbackDispatcher = new ConversionMonitor(WebserviceContext.getConfiguration());
		cacheCleaner = new CacheJanitor(WebserviceContext.getConfiguration());
		resultFactory = new WebserviceFacade();
		retentionMillis = conf.getDocTempRetentionParam();
		debug = conf.getDebugParam();
		storage = (StorageProvider) WebserviceContext.getProvider(StorageProvider.class);
		storageEnabled = storage != null;
		// The in-memory cap adds the pool size to the configured maximum, so running tasks never
		// count against the finished-task budget. Example: a maximum of 50 with 4 threads allows
		// 54 tasks before cleanup starts.
		maxTasksInMemory = WebserviceContext.getConfiguration().getParam(MaxTasksParam.class).valueAsInteger() + threadPoolSize;
		clientTracker = new ClientTracker();
		// Background tasks are registered before the executor is created and before the task
		// manager is initialized.
		registerTasks();
		executor = new ConversionExecutor(threadPoolSize);
		WebserviceContext.getConfiguration().getTaskManager().init();
	}

	public void selfTest() {
		logger.info("Testing PDFreactor...");

		try {
			runSelfTest(120);
		} catch (ApplicationError ex) {
			logger.severe("...Failed");
			throw ex;
		}

		logger.info("...OK");
	}

	public void shutdown() {
		executor.shutdownNow();
		try {
			// Waits for at least 60 seconds, or for the configured time limit if that is longer.
			// An interrupt ends the wait early without restoring the interrupt flag.
			executor.awaitTermination(Math.max(timeLimit, 60), TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			// nop
		}
	}

	// ~~~ Client API

	public UUID submitAsync(final WebserviceData.WebserviceConfiguration conf, final ConversionRecord stats) throws InvalidConfigurationFault,
			NoInputDocumentFault, RequestRejectedFault {

		final ConversionTask job = createTask(conf, stats, false, null);

		enqueue(job);

		return job.getId();

	}

	public WebserviceResult convertPages(final WebserviceData.WebserviceConfiguration conf, final ConversionRecord stats, int timeLimit)
			throws InvalidConfigurationFault, NoInputDocumentFault, UnprocessableConfigurationFault, RequestRejectedFault {
		final ConversionTask job = createTaskForPage(conf, stats, true, null, timeLimit);
		try {
			enqueue(job);

			try {
				job.awaitFuture();
			} catch (final CancellationException e) {
				// Ignore
			} catch (Exception ex) {
				// An ExecutionException wrapping a WebserviceFault is rethrown unchanged so the
				// client sees the original fault.
				if (ex.getCause() instanceof WebserviceFault) {
					// if the cause of the ExecutionException (which the Future type throws on its own) is a WebserviceFault, simply throw it as-is
					throw (WebserviceFault) ex.getCause();
				} else {
					throw FaultFactory.internalError(ex);
				}
			}

			if (job.isFailed()) {
				throw job.getFault();
			}

			return this.resultFactory.toFullResult(job);
		} finally {
			// Always releases the task, on success or failure, so synchronous conversions do not
			// stay in memory.
			releaseTask(job);
		}
	}

	public WebserviceResult convert(final WebserviceData.WebserviceConfiguration conf, final ConversionRecord stats) {
		return convertPages(conf, stats, 0);
	}

	public void convertToStream(final WebserviceData.WebserviceConfiguration conf, final ConversionRecord stats, final OutputStream out)
			throws InvalidConfigurationFault, NoInputDocumentFault, UnprocessableConfigurationFault, RequestRejectedFault {

		// Binary output can carry only one document, so multi-image output is refused before a
		// task is created.
		if (out != null && hasMultiImageOutput(conf)) {
			throw FaultFactory.unprocessableConfiguration("Multi-image conversions do not work with binary output.");
		}

		final ConversionTask job = createTask(conf, stats, true, out);

		try {
			enqueue(job);

			try {
				job.awaitFuture();
			} catch (final CancellationException e) {
				// Ignore
			} catch (final Exception e) {
				if (e.getCause() instanceof WebserviceFault) {
					throw (WebserviceFault) e.getCause();
				}
				throw FaultFactory.internalError(e);
			}

			if (job.isFailed()) {
				throw job.getFault();
			}

		} finally {
			releaseTask(job);
		}

	}

	public WebserviceResult getResult(final String id) throws UnprocessableConfigurationFault, DocumentNotFoundFault {
		ConversionTask job = null;
		// tryRestore loads a stored task back into memory before hasTask checks that it has
		// finished.
		if (tryRestore(id) && hasTask(id)) {
			job = findTask(id);
			try {
				if (job != null && job.isFailed()) {
					throw job.getFault();
				}
				return this.resultFactory.toFullResult(job);
			} finally {
				// The task leaves memory only once its document is deleted. A result the facade
				// still keeps stays retrievable.
				if (job.deleteDocument()) {
					removeTask(job, false);
				}
			}
		} else {
			throw FaultFactory.documentNotFound(id);
		}
	}

	public WebserviceResult peekResult(final String id) throws UnprocessableConfigurationFault, DocumentNotFoundFault {
		if (tryRestore(id) && hasTask(id)) {
			final ConversionTask job = findTask(id);
			if (job != null && job.isFailed()) {
				throw job.getFault();
			}
			return this.resultFactory.toPartialResult2(job);
		} else {
			throw FaultFactory.documentNotFound(id);
		}
	}

	public byte[] getDocument(final String id, final OutputStream out) throws UnprocessableConfigurationFault, DocumentNotFoundFault {
		byte[] ret = null;
		ConversionTask job;
		if (tryRestore(id) && hasTask(id)) {
			job = findTask(id);

			// for a multi-image task, return the first page instead of the entire document
			if (job != null && job.isMultiImage2()) {
				return getDocumentPage(id, 1, out);
			}
			try {
				if (job != null && job.isFailed()) {
					throw job.getFault();
				}
				ret = job.writeDocument(out);
			} finally {
				if (job.deleteDocument()) {
					removeTask(job, false);
				}
			}
		}

		// Returns null instead of throwing when the id cannot be resolved to a finished task.
		return ret;

	}

	public byte[] getDocumentPage(final String id, int page, final OutputStream out) throws UnprocessableConfigurationFault, DocumentNotFoundFault {
		byte[] ret = null;
		ConversionTask job;

		// Goes through getDocument without an output stream, so the caller's stream is not written
		// to here.
		if (page <= 0) {
			// page numbers of 0 or less stand for the full document
			return getDocument(id, null);
		}

		if (tryRestore(id) && hasTask(id)) {
			job = findTask(id);
			try {
				if (job != null && job.isFailed()) {
					throw job.getFault();
				}
				ret = job.writeDocumentPart(out, page);
			} finally {
				// Removes the task only once deletePage reports that nothing else is left to
				// serve.
				if (job.deletePage(page)) {
					removeTask(job, false);
				}
			}
		}

		return ret;
	}

	public Integer getPercentDone(final String id) throws DocumentNotFoundFault, UnprocessableConfigurationFault {
		final ConversionTask job = findTask(id);

		if (job != null) {
			return this.resultFactory.getProgressPercent(job);
		} else {
			throw FaultFactory.documentNotFound(id);
		}
	}

	public WebserviceProgress getProgress(final String id) throws DocumentNotFoundFault, UnprocessableConfigurationFault {
		final ConversionTask job = findTask(id);

		if (job != null) {
			return this.resultFactory.toProgress(job);
		} else {
			throw FaultFactory.documentNotFound(id);
		}
	}

	public WebserviceLog getLog(final String id) {
		// findTask returns null for an unknown id, which is reported as not found.
		final ConversionTask job = findTask(id);
		if (job == null) {
			throw FaultFactory.documentNotFound(id);
		}
		return job.getLogSnapshot();
	}

	public void discard(final String id) throws DocumentNotFoundFault {
		if (tryRestore(id)) {
			ConversionTask job = findTask(id);
			// Also fails with documentNotFound when the document could not be deleted, even though
			// the task exists.
			if (job != null && releaseTask(job)) {
				return;
			}
		}
		throw FaultFactory.documentNotFound(id);
	}

	/**
	 * Returns the number of pages for a conversion task, or 0 if it cannot be found.
	 *
	 * @param id
	 *            The conversion task ID
	 * @return The number of pages or 0
	 */
	public int getPageCount(String id) {
		int ret = 0;
		if (tryRestore(id) && hasTask(id)) {
			ConversionTask job = findTask(id);
			if (job != null) {
				ret = job.getMetadata().getNumberOfPagesLiteral();
			}
		}
		return ret;
	}

	// ~~~ Misc and private methods

	public boolean cleanupFinished() {
		// The same lock guards tasks and finishedTasks, so the count and the selection of old
		// tasks stay consistent while results are removed.
		synchronized (lock) {
			// Remove results from finished jobs when cache is full (i.e., number of tasks exceeds limit.)

			if (finishedTasks.isEmpty() == false && this.tasks.size() > this.maxTasksInMemory) {

				if (debug) {
					logger.finest("[Conversion Manager] Too many tasks in memory (" + this.tasks.size() + " of " + this.maxTasksInMemory
							+ "), trying to remove finished ones (currently " + finishedTasks.size() + " finished)...");
				}

				// Find older finished tasks, sorted by creation date
				List<ConversionTask> oldTasks = new LinkedList<ConversionTask>();
				// Compares the finished tasks against the overflow beyond the cap. Example: 60
				// tasks with a cap of 54 leave an overflow of 6, so with 10 finished only the
				// oldest 6 are collected.
				if (this.finishedTasks.size() > this.tasks.size() - this.maxTasksInMemory) {
					// More finished tasks than need to be removed, so iterate over all tasks (sorted by creation date)
					for (ConversionTask task : this.tasks.values()) {
						if (isFinished(task)) {
							oldTasks.add(task);
							// Stops as soon as removing the collected tasks would bring the count
							// down to the cap.
							if (this.tasks.size() - oldTasks.size() <= this.maxTasksInMemory) {
								break;
							}
						}
					}
				} else {
					// All finished tasks have to be removed
					for (UUID taskId : this.finishedTasks) {
						// Every finished task is evicted here, and even that may leave the map
						// above the cap while unfinished tasks remain.
						oldTasks.add(this.tasks.get(taskId));
					}
				}

				// Cleanup tasks
				for (ConversionTask task : oldTasks) {
					if (debug) {
						logger.finest("[Conversion Manager] ...cleaning up task " + task.getId());
					}
					removeTask(task, true);
				}
			}
		}

		// Read outside the lock, so the result is a snapshot that may already be stale.
		return this.tasks.size() == 0;
	}

	public void checkTaskExists(String id) throws DocumentNotFoundFault {
		if (!tryRestore(id)) {
			throw FaultFactory.documentNotFound(id);
		}
	}

	public void checkPageNumber(int page, String id) throws BadRequestFault {
		// getPageCount returns 0 for an unknown task, so any page number is rejected for it.
		if (page <= 0 || page > getPageCount(id)) {
			throw FaultFactory.badRequest("Invalid page number. Document has " + getPageCount(id) + " page(s).");
		}
	}

	/**
	 * If this method successfully completes, then it is safe to create a conversion task. Throws a new {@link ServiceUnavailableFault} if the state is
	 * any of the following:
	 * <ul>
	 * <li>{@code State#SHUTDOWN}</li>
	 * <li>{@code State#CRITICAL}</li>
	 * <li>any other state and {@code #runSelfTest(int)} throws an {@link ApplicationError}</li>
	 * </ul>
	 * 
	 */
	public void checkServiceAvailable() throws ServiceUnavailableFault {
		// Check whether the webservice is marked SHUTDOWN or CRITICAL, or if a "watchdog" self test has failed
		switch (WebserviceContext.getState()) {
		case SHUTDOWN:
		case CRITICAL:
			throw FaultFactory.serviceUnavailable();
		default:
			try {
				// Each availability check runs a full synchronous test conversion limited to 30
				// seconds, which takes a pool thread.
				runSelfTest(30);
			} catch (ApplicationError e) {
				throw FaultFactory.serviceUnavailable();
			}
		}
	}

	/**
	 * If this method completes successfully, then it is safe to store documents in an asynchronous task. Throws a new {@link AsyncUnavailableFault} if
	 * asynchronous tasks are not enabled.
	 */
	public void checkAsyncAvailable() throws AsyncUnavailableFault {
		// Check if async operation is possible in principle (do we have a storage to put our results into)
		if (storageEnabled == false) {
			throw FaultFactory.asyncUnavailable();
		}
	}

	public void checkTaskAvailable(final String id) throws DocumentNotFoundFault {
		// Check if the task is still in memory (and maybe in storage as well) or if it has been discarded
		if (!hasTask(id)) {
			throw FaultFactory.documentNotFound(id);
		}
	}

	public void checkConfiguration(final WebserviceData.WebserviceConfiguration conf, final String userAgent) throws InvalidClientFault,
			UnprocessableConfigurationFault, NoConfigurationFault, NoInputDocumentFault, ServiceUnavailableFault {
		if (WebserviceContext.getState() == State.SHUTDOWN || WebserviceContext.getState() == State.CRITICAL) {
			throw FaultFactory.serviceUnavailable();
		}

		if (WebserviceContext.getState() == State.MAINT) {
			throw FaultFactory.serviceUnavailable();
		}

		if (conf == null) {
			throw FaultFactory.noConfiguration();
		}

		if (conf.getReadError() != null) {
			throw FaultFactory.unprocessableConfiguration(conf.getReadError());
		}
		if (conf.getDocument() == null) {
			throw FaultFactory.noInputDocument();
		} else if (WebserviceUtils.isEmpty(conf.getClientName()) && (conf.getClientVersion() != null && userAgent == null)) {
			// OK: No client info, but client version over WS, no user agent header
			return;
		} else {
			// Do Client information handling, falling back to the user agent header if the conf has no client info

			String clientName = conf.getClientName();
			Integer clientVersion = conf.getClientVersion();

			if (clientName == null && clientVersion == null && userAgent != null) {
				for (WebserviceUtils.ClientKind kind : WebserviceUtils.ClientKind.values()) {
					// Matches a User-Agent of the form "PDFreactor <display name> API v<number>".
					// The version is the text after the last 'v'.
					if (userAgent.startsWith("PDFreactor " + kind.getDisplayName() + " API v")) {
						clientName = kind.name();
						try {
							clientVersion = Integer.parseInt(userAgent.substring(userAgent.lastIndexOf('v') + 1));
						} catch (Exception e) {
							// A version that does not parse discards the name as well, so tracking
							// never receives half an identity.
							clientName = null;
							clientVersion = null;
						}
						break;
					}
				}
			}

			if (clientName != null && clientVersion != null) {
				clientTracker.track(clientName, clientVersion);
			}
		}
	}

	public void onTaskFinished(final ConversionTask job) {
		synchronized (lock) {
			// Only asynchronous tasks are recorded as finished. Synchronous callers release their
			// own task in a finally block.
			if (job.isSync() == false) {
				this.finishedTasks.add(job.getId());

				// Cleanup required?
				if (this.tasks.size() > this.maxTasksInMemory) {
					// The cleaner is woken only when the map has already grown past the cap.
					queueMonitor.wakeup();
				}
			}

			if (job.getStatistics() != null) {
				callbackDispatcher.submit(job.getStatistics());
			}
		}
	}

	public TaskWatcher getWatchdog() {
		return watchdog;
	}

	public WebserviceFacade getResultFactory() {
		return resultFactory;
	}

	// ~~~ Statistics API

	public TaskInfo getRunningTaskInfo() {
		final TaskInfo ret = new TaskInfo(WebserviceContext.getId());
		synchronized (lock) {
			for (final ConversionTask job : this.tasks.values()) {
				if (job.getMetadata().getStartDate() != null && job.getMetadata().getEndDate() == null && job.getStatistics() != null) {
					ret.add(job.getStatistics().getTaskInfoEntry());
				}
			}
		}
		return ret.build();
	}

	public TaskInfo getFinishedTaskInfo() {
		final TaskInfo ret = new TaskInfo(WebserviceContext.getId());
		synchronized (lock) {
			for (final ConversionTask job : this.tasks.values()) {
				if (job.getMetadata().getStartDate() != null && job.getMetadata().getEndDate() != null) {
					ret.add(job.getStatistics().getTaskInfoEntry());
				}
			}
		}
		return ret.build();
	}

	public TaskInfo getQueuedTaskInfo() {
		final TaskInfo ret = new TaskInfo(WebserviceContext.getId());
		synchronized (lock) {
			for (final ConversionTask job : this.tasks.values()) {
				if (job.getMetadata().getStartDate() == null && job.getMetadata().getEndDate() == null && job.getStatistics() != null) {
					ret.add(job.getStatistics().getTaskInfoEntry());
				}
			}
		}
		return ret.build();
	}

	public long getFinishedCount() {
		return this.finishedCount.get();
	}

	public long getFailedCount() {
		return this.failedCount.get();
	}

	public TaskInfoWrapper getTaskInfo() {
		final TaskInfoWrapper ret = new TaskInfoWrapper(WebserviceContext.getId());
		// getQueuedTaskInfo and getRunningTaskInfo lock again on the same monitor. Java monitors
		// are reentrant, so this does not deadlock.
		synchronized (lock) {
			ret.setFinishedConversions(getFinishedCount());
			ret.setFailedConversions(getFailedCount());
			ret.setQueuedConversions(getQueuedTaskInfo());
			ret.setRunningConversions(getRunningTaskInfo());
		}
		return ret;
	}

	/**
	 * A task held in memory counts only once it has finished. Returns true when tryRestore
	 * succeeded but the task is no longer in the map.
	 */
	private boolean hasTask(final String id) {
		if (tryRestore(id)) {
			final ConversionTask job = findTask(id);
			if (job != null) {
				// A queued or running task is reported as absent, so getResult and the other read
				// methods treat it as not found.
				return isFinished(job);
			} else {
				return true;
			}
		}
		return false;
	}

	public boolean isFinished(final ConversionTask job) {
		synchronized (lock) {
			return finishedTasks.contains(job.getId());
		}
	}

	public void cleanupAll() {
		this.cacheCleaner.cleanupAll();
	}

	// ~~~ Private utility methods

	/**
	 * Tries to restore a task from persistent storage, if it is not in memory anymore.
	 * 
	 * @param id
	 *            The conversion task ID
	 * @return Whether the task has an ID, is available in memory or was successfully restored
	 */
	private boolean tryRestore(String id) {
		// Empty or null ids are rejected up front. A malformed UUID makes fromString throw, and
		// the catch below turns that into false.
		if (id == null || id.length() <= 0) {
			return false;
		}

		try {
			final UUID uuid = UUID.fromString(id);

			if (tasks.containsKey(uuid)) {
				// Known to be in memory
				return true;
			}

			// Without a storage provider, a task that has left memory cannot come back.
			if (!storageEnabled || !storage.exists(WebserviceContext.getInstance().getEventFactory().createDocumentInfoForMetadata(id))) {
				// Storage not existing or no metadata in storage
				return false;
			}

			if (debug) {
				logger.fine("Old task found in storage (" + id + "). Attempting to restore...");
			}

			final ConversionTask task = restoreTask(id);
			if (task == null) {
				if (debug) {
					logger.fine("...failed");
				}
				return false;
			}

			// A restored task is added to the map and recorded as finished.
			addTask(task);
			synchronized (lock) {
				this.finishedTasks.add(task.getId());
			}
			if (debug) {
				logger.fine("...successful");
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Converts a small test document to check that conversions work.
	 * 
	 * @throws ApplicationError
	 *             If the selftest fails.
	 * 
	 */
	private void runSelfTest(final int testTimeLimit) throws ApplicationError {

		try {

			final WebserviceData.WebserviceConfiguration conf = new WebserviceData.WebserviceConfiguration();
			conf.setDocument("<html><body><p>Test</p></body></html>");

			// Passes null statistics so the test conversion is left out of request statistics and
			// rejection checks.
			WebserviceResult result = convertPages(conf, null, testTimeLimit);

			if (result != null && result.getDocument() != null && result.getError() == null) {
				// All ok
				return;
			}

		} catch (final WebserviceFault e) {

			logger.severe("Error: " + e.getMessage());

		} catch (final Throwable e) {

			e.printStackTrace();

		}

		// Reached on any failure, including a result that carries an error or has no document.
		throw new ApplicationError(101);
	}

	private ConversionTask createTaskForPage(final WebserviceData.WebserviceConfiguration conf, final ConversionRecord stats, final boolean isSync,
			final OutputStream out, int timeLimit) throws InvalidConfigurationFault, NoInputDocumentFault, RequestRejectedFault {
		// onRequest runs before checkRequest, so a rejected request is still counted.
		if (stats != null) {
			WebserviceContext.getStatisticsManager().onRequest(stats);
		}

		try {
			if (stats != null) {
				WebserviceContext.getStatisticsManager().checkRequest(stats);
			}
		} catch (final Exception e) {
			throw FaultFactory.requestRejected(e.getMessage());
		}

		final ConversionTask job = this.resultFactory.createJob(conf);
		job.setSync(isSync);
		job.setOutputStream(out);
		if (stats != null) {
			job.setStatistics(stats);
		}
		// A limit of 0 or less leaves the job's default time limit in place.
		if (timeLimit > 0) {
			job.setTimeLimit(timeLimit);
		}

		WebserviceContext.getStatisticsManager().onTaskCreated(job.getId().toString(), stats, job.getMetadata());

		// The task is put in the map before it is submitted, so lookups by id work as soon as it
		// is queued.
		addTask(job);

		return job;
	}

	private ConversionTask createTask(final WebserviceData.WebserviceConfiguration conf, final ConversionRecord stats, final boolean isSync,
			final OutputStream out) throws InvalidConfigurationFault, NoInputDocumentFault, RequestRejectedFault {
		return createTaskForPage(conf, stats, isSync, out, 0);
	}

	private ConversionTask restoreTask(final String id) {

		final DocumentInfo docInfo = WebserviceContext.getInstance().getEventFactory().createDocumentInfoForMetadata(id);

		InputStream in = null;
		try {
			in = storage.restore(docInfo);
		} catch (Exception e) {
			return null;
		}

		if (in == null) {
			return null;
		}

		final ConversionMetadata mdata = WebserviceUtils.readMetadata(in);

		final Set<Integer> toDelete = new HashSet<Integer>();
		if (mdata.isMultiImage()) {
			for (int i = 1; i <= mdata.getNumberOfPagesLiteral(); i++) {
				final DocumentInfo pageInfo = WebserviceContext.getInstance().getEventFactory().createDocumentInfo(id, i);
				if (storage.exists(pageInfo) == false) {
					if (debug) {
						logger.finer("Page " + i + " does not exist");
					}
					toDelete.add(i);
				}
			}
		} else {
			final DocumentInfo resultInfo = WebserviceContext.getInstance().getEventFactory().createDocumentInfo(id);
			if (storage.exists(resultInfo) == false) {
				if (debug) {
					logger.finer("Document does not exist");
				}
				toDelete.add(0);
			}
		}

		final ConversionTask ret = ConversionTask.restore(new ConversionContext(UUID.fromString(id), toDelete, mdata));

		WebserviceContext.getStatisticsManager().onTaskRestored(ret.getId().toString(), ret.getStatistics(), ret.getMetadata());

		// Keeps the restored task unless it finished without error and its output is gone: a
		// single document missing (toDelete holds 0), or, for multi-image, every page missing.
		// Example: 3 pages with page 2 missing gives toDelete {2}, so the task is kept.
		if (!(!ret.isFailed() && (mdata.isMultiImage() ? toDelete.size() == mdata.getNumberOfPagesLiteral() : toDelete.size() > 0))) {
			return ret;
		}

		if (debug) {
			logger.finer("Task " + id + " completed successfully, has no document and will be deleted");
		}

		releaseTask(ret);

		return null;
	}

	private void addTask(final ConversionTask job) {
		synchronized (lock) {
			this.tasks.put(job.getId(), job);
		}
	}

	private void removeTask(final ConversionTask job, boolean disposeFuture) {
		synchronized (lock) {
			this.tasks.remove(job.getId());

			// Checked before the id is removed from finishedTasks. Afterwards isFinished would
			// always be false.
			if (isFinished(job)) {
				watchdog.unwatch(job);
			}

			this.finishedTasks.remove(job.getId());

			WebserviceContext.getStatisticsManager().onTaskRemoved(job.getId().toString(), job.getStatistics(), job.getMetadata());

			// Every removal counts as finished, whether or not the task ran to completion.
			this.finishedCount.incrementAndGet();
			if (job.hasError()) {
				this.failedCount.incrementAndGet();
			}

			job.dispose(disposeFuture);

			if (debug) {
				log("Task removed: " + job.getId());
			}
		}
	}

	/**
	 * Synchronizes on this object, not on lock, so submissions are serialized separately from map
	 * access.
	 */
	private synchronized void enqueue(final ConversionTask task) {
		task.setFuture(executor.submit(task));
		if (debug) {
			// The cast relies on ConversionExecutor being a ThreadPoolExecutor.
			final int activeCount = ((ThreadPoolExecutor) executor).getActiveCount();
			log("Conversion queued. Number of active conversions: " + activeCount + " of " + this.threadPoolSize);
		}
	}

	/**
	 * Cancels the task if it has not finished yet, deletes its document and removes it from memory once the document is gone.
	 * 
	 * @param task
	 *            The task to get rid of.
	 * @return true, if the task has no document after this method returns
	 */
	private boolean releaseTask(final ConversionTask task) {
		if (task == null) {
			return true;
		}

		// Only tasks that have not finished are cancelled. Restored tasks are never in
		// finishedTasks, so they are cancelled too.
		if (!isFinished(task)) {
			task.cancel();
		}

		// The task stays in memory when deleteDocument reports that a document is still present.
		boolean ret = task.deleteDocument(true);
		if (ret) {
			removeTask(task, false);
		}

		if (debug) {
			log("Current tasks left in memory: " + this.tasks.size());
			synchronized (lock) {
				for (final ConversionTask t : this.tasks.values()) {
					if (t.getElapsedMillis() > 0) {
						log("| " + t.getId() + " - started " + (t.getElapsedMillis() / 1000f) + " seconds ago");
					} else {
						log("| " + t.getId() + " - queued");
					}
				}
			}
		}

		return ret;
	}

	private ConversionTask findTask(final String id) {
		synchronized (lock) {
			try {
				return this.tasks.get(UUID.fromString(id));
			} catch (Exception e) {
				return null;
			}
		}
	}

	/**
	 * Registers (in the following order) (a) watchdog, (b) queue monitor, (c) callback dispatcher, and (d) temporary cache cleaning, the latter only
	 * if documents are retained in a storage.
	 */
	private void registerTasks() {
		WebserviceContext.getConfiguration().getTaskManager().add(watchdog);
		WebserviceContext.getConfiguration().getTaskManager().add(queueMonitor);
		WebserviceContext.getConfiguration().getTaskManager().add(callbackDispatcher);
		// The cache cleaner is registered only when documents are kept for a positive time and a
		// storage provider exists.
		if (this.retentionMillis > 0 && this.storage != null) {
			WebserviceContext.getConfiguration().getTaskManager().add(cacheCleaner);
		}
	}

	private void log(String message) {
		logger.info("[Conversion Manager] " + message);
	}

	private boolean hasMultiImageOutput(WebserviceData.WebserviceConfiguration document) {
		return document != null && document.getOutputFormat() != null && document.getOutputFormat().getMultiImage() != null
				&& document.getOutputFormat().getMultiImage() == Boolean.TRUE;
	}
}
