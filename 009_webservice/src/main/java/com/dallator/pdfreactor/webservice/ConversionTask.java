/*
 * Runs one document conversion with the PDFreactor engine, then keeps the task's state so that its
 * results, progress, metadata and fault can be queried, streamed and deleted. A task from
 * createTask does its work when run is called. initialize copies the request into fields. run sets
 * up loggers, progress tracking and URL handlers, picks an output target and converts. finish
 * records metadata and statistics, hands stored documents to the StorageProvider and enqueues the
 * task with the conversion manager again. Racing state changes (finish, cancel, deletion, dispose)
 * take the write side of stateLock, and its reentrancy lets them call one another.
 */
package com.dallator.pdfreactor.webservice;

import com.dallator.pdfreactor.Configuration;
import com.dallator.pdfreactor.Configuration.LogLevel;
import com.dallator.pdfreactor.Exceptions.PDFreactorException;
import com.dallator.pdfreactor.Exceptions.TerminationException;
import com.dallator.pdfreactor.Log;
import com.dallator.pdfreactor.PDFreactor;
import com.dallator.pdfreactor.Result;
import com.dallator.pdfreactor.events.ProgressEvent;
import com.dallator.pdfreactor.events.ProgressEventListener;
import com.dallator.pdfreactor.webservice.configuration.parameters.ServerLogModeParameter.ServerLogMode;
import com.dallator.pdfreactor.webservice.configuration.parameters.UntrustedApiParameter;
import com.dallator.pdfreactor.webservice.callback.CallbackManager;
import com.dallator.pdfreactor.webservice.exceptions.DocumentNotFoundFault;
import com.dallator.pdfreactor.webservice.exceptions.FaultFactory;
import com.dallator.pdfreactor.webservice.exceptions.UnprocessableConfigurationFault;
import com.dallator.pdfreactor.webservice.exceptions.WebserviceFault;
import com.dallator.pdfreactor.webservice.jaxb.ConversionMetadata;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceConnection;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceExceedingContent;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceLog;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceMissingResource;
import com.dallator.pdfreactor.webservice.logging.LoggingToolkit;
import com.dallator.pdfreactor.webservice.plugin.StorageProvider;
import com.dallator.pdfreactor.webservice.plugin.UrlStreamHandlerProvider;
import com.dallator.pdfreactor.webservice.plugin.event.DocumentInfo;
import com.dallator.pdfreactor.webservice.statistics.StatisticsRecord;
import com.dallator.pdfreactor.webservice.util.WebserviceToolkit;
import com.dallator.pdfreactor.webservice.util.WebserviceToolkit.ConversionSource;
import com.dallator.pdfreactor.webservice.util.ConversionContext;
import com.dallator.pdfreactor.webservice.util.ByteCountingOutputStream;
import com.dallator.pdfreactor.webservice.util.AssetPackage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URLStreamHandler;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class ConversionTask implements Runnable {

	/**
	 * Static, so it is shared by every task: publishLog holds it while sending bulk server-log
	 * records, and records from tasks that finish at the same moment come out in separate blocks.
	 */
	private static final Object handlerLock = new Object();

	private final UUID taskId;
	private final StorageProvider storageProvider;
	private final boolean multiImage;
	private final boolean keepDocument;
	private final ServerLogMode serverLogMode;
	private final long startNanos;

	/**
	 * Guards the lifecycle flags and stored results. It is reentrant, so cancelOnTimeout can call
	 * cancel, cancel can call finish, and finish can call deleteAllDocuments, all while the write
	 * lock is already held.
	 */
	private final ReadWriteLock stateLock = new ReentrantReadWriteLock();
	/**
	 * Kept separate from stateLock so progress updates and reads never wait on a finishing or
	 * deleting task; it pairs progressEnd with progressValue.
	 */
	private final ReadWriteLock progressLock = new ReentrantReadWriteLock();
	private volatile int progressEnd = 0;
	private volatile int progressValue = 0;
	private volatile boolean finished = false;
	private volatile boolean failed = false;
	private volatile boolean documentsDeleted = false;
	private volatile boolean disposed = false;
	/**
	 * Multi-image page numbers (1..N) already removed from storage. Once its size reaches the page
	 * count, the index document is deleted as well.
	 */
	private volatile Set<Integer> deletedPages = new HashSet<Integer>();

	private volatile Throwable error = null;
	private volatile int timeLimit = 0;
	private volatile ConversionMetadata metadata = null;
	private volatile ConversionContext conversionRequest = null;
	private volatile PDFreactor reactor = null;
	private volatile Configuration configuration = null;
	private volatile Result result = null;
	private volatile String document = null;
	private volatile LogLevel logLevel = LogLevel.NONE;
	private volatile Date startDate = null;
	private volatile Date endDate = null;
	private volatile CallbackManager callback = null;
	private volatile AssetPackage conversionListener = null;
	private WebserviceLog conversionLog = null;
	private WebserviceLog serverLog = null;
	private StatisticsRecord statistics = null;
	/**
	 * True when the caller receives the result directly. It keeps results in memory instead of
	 * storage, skips backups and progress tracking, and changes which fault a failed retrieval
	 * throws.
	 */
	private boolean sync = false;

	private Level serverLogLevel = null;
	/**
	 * In-memory result of a single-document conversion. It is set only when there is no storage
	 * provider or the task is sync.
	 */
	private byte[] resultBytes = null;
	/**
	 * In-memory page documents of a multi-image conversion. When set, retrieveResult returns null
	 * and getResultDocuments returns this array.
	 */
	private byte[][] resultDocuments = null;
	private OutputStream outputStream = null;
	private Future<?> future = null;
	/**
	 * Byte counts of the written outputs: one entry for a single document, one per page for stored
	 * multi-image output. finish copies them into the metadata.
	 */
	private List<Long> resultSizes = new LinkedList<Long>();
	private Logger conversionLogger;
	private Logger serverLogger;

	/**
	 * Only this factory sets conversionRequest, so only tasks built here do any work in run.
	 */
	public static ConversionTask createTask(ConversionContext context) {
		ConversionTask task = new ConversionTask(context);
		task.conversionRequest = context;
		return task;
	}

	/**
	 * Rebuilds a task that is already finished from saved context; run returns at once because
	 * conversionRequest stays null.
	 */
	public static ConversionTask restoreTask(ConversionContext context) {
		ConversionTask task = new ConversionTask(context);
		task.finished = true;
		task.sync = false;
		task.metadata = context.getMetadata();
		task.startDate = context.getTimestamp();
		ServiceContext.getConfiguration().getConversionManager().enqueue(task);
		if (context.getMetadata().isMultiImage()) {
			// Pages listed by the context count as already deleted, so deleteDocument removes the
			// index document once the rest are gone.
			task.deletedPages.addAll(context.getPages());
		}
		// check for stored error
		if (context.getMetadata().getErrorId() != null && context.getMetadata().getError() != null) {
			// Tries to rebuild the original fault type from the stored metadata. If that yields
			// null, a plain Exception carries the stored message, and getFault then wraps it as an
			// unprocessable configuration fault.
			Exception restored = WebserviceToolkit.restoreFault(context.getMetadata());
			if (restored == null)
				restored = new Exception(context.getMetadata().getError());
			task.error = restored;
		}
		return task;
	}

	/**
	 * Reads the server-wide settings (storage provider, server log mode and level, time limit)
	 * once. The timestamp from System.nanoTime only measures age in the debug message in run.
	 */
	private ConversionTask(ConversionContext context) {
		this.taskId = context.getUuid();
		this.storageProvider = ServiceContext.getProvider(StorageProvider.class);
		this.serverLogMode = ServiceContext.getConfiguration().getServerLogModeParam();
		this.serverLogLevel = ServiceContext.getConfiguration().getServerLogLevel();
		this.timeLimit = ServiceContext.getConfiguration().getTimeLimit();
		this.startNanos = System.nanoTime();
		this.keepDocument = context.isKeepDocument();
		this.multiImage = context.isMultiImage();
		this.metadata = new ConversionMetadata();
		this.metadata.setConversionName(context.getConversionName());
		this.metadata.setDocumentId(getId().toString());
		this.metadata.setContentType(context.getContentType());
		// Server-side records are collected only when server logging is not switched off; the
		// conversion log is created later in run, depending on the request.
		if (serverLogLevel != Level.OFF) {
			serverLog = new WebserviceLog();
		}
	}

	public long getStartNanos() {
		return startNanos;
	}

	/**
	 * Returns null until run has created both loggers, and again after dispose clears them.
	 */
	public Logger[] getLoggers() {
		if ((conversionLogger != null) && (serverLogger != null))
			return new Logger[] { conversionLogger, serverLogger };

		return null;
	}

	@Override
	public void run() {
		// A restored task, or one whose run has already begun, has no request left (initialize
		// clears it), so a second call does nothing.
		if (conversionRequest == null) {
			return;
		}

		initialize();

		logMessage(Level.FINEST, "Running in thread " + Thread.currentThread().getName());

		OutputStream out = null;
		try {

			if (logLevel != LogLevel.NONE) {
				conversionLog = new WebserviceLog();
			}

			if ((conversionLog != null) || (serverLog != null)) {
				Level level = LoggingToolkit.createLogLevel(logLevel);
				// Both loggers are created whenever either log exists. The conversion logger
				// follows the request's level, and the server logger follows the server level and
				// streams live only in LIVE mode.
				conversionLogger = LoggingToolkit.createConversionLogger(taskId.toString(), conversionLog, level, ServiceContext.getConfiguration().getParam(UntrustedApiParameter.class).valueAsBoolean(), false, false);
				serverLogger = LoggingToolkit.createConversionLogger(taskId.toString(), serverLog, serverLogLevel, false, serverLogMode == ServerLogMode.LIVE, true);
				configuration.setLoggers(new Logger[] { conversionLogger, serverLogger });

				// A lower Level.intValue means finer logging. Take server FINE (500) and
				// conversion INFO (800): the engine's level is lowered to FINE, so the server
				// logger still gets its records.
				if (serverLogLevel.intValue() < level.intValue()) {
					configuration.setLogLevel(LoggingToolkit.createLogLevel(serverLogLevel));
				}
			}

			registerProgressListener();
			registerUrlStreamHandlers();

			// callback.start is called before the output stream is chosen, because the callback
			// may supply that stream.
			callback.start(this, conversionLog);

			if (conversionListener != null) {
				conversionListener.configure(configuration);
			}

			// Order of the output target: the callback's stream, then a stream given by
			// setOutputStream, then memory (no storage or multi-image), and otherwise a storage
			// stream for document page 0.
			out = callback.getOutputStream();

			if (out == null) {
				out = outputStream;
			}

			if (out == null) {
				if ((storageProvider == null) || multiImage) {
					out = new ByteArrayOutputStream();
				} else {
					out = storageProvider.save(getDocumentInfo());
				}
			}

			// Relative URLs and file paths are rejected here. The exception is caught below and
			// becomes the task's error.
			ConversionSource conversionSource = WebserviceToolkit.getConversionSource(document);
			if (conversionSource == ConversionSource.PATH) {
				throw new PDFreactorException(String.format("Relative URLs or file system paths as input documents cannot be converted (document path: \"%s\"). Use an absolute URL (e.g. starting with \"http://\" to load a document from the network or \"file://\" to load it from the file system).", WebserviceToolkit.getInputDocumentPath(document)));
			}
			configuration.setDocument(document);
			// Multi-image output is a separate byte array for each page, taken from the result;
			// the chosen out stream is not written in this branch.
			if (multiImage) {
				try {
					byte[][] resultDocuments = null;

					switch (conversionSource) {
						case URL:
							result = reactor.convert(configuration);
							resultDocuments = result.getDocumentArray();
							break;
						// Base64 input is decoded into the configuration and then runs on into the
						// default conversion call.
						case BASE64:
							configuration.setDocument(WebserviceToolkit.decodeBase64(document));
						default:
							result = reactor.convert(configuration);
							resultDocuments = result.getDocumentArray();
					}

					// Pages stay in memory for sync tasks or without storage. Otherwise each page
					// i of the array is saved as storage page i+1, so index 0 becomes page 1, and
					// its byte count is recorded.
					if (sync || (storageProvider == null)) {
						this.resultDocuments = resultDocuments;
					} else {
						for (int i = 0; i < resultDocuments.length; i++) {
							byte[] resultDocument = resultDocuments[i];
							ByteCountingOutputStream countingStream = new ByteCountingOutputStream(storageProvider.save(createDocumentInfo2(i + 1)));
							countingStream.write(resultDocument);
							countingStream.close();
							resultSizes.add(countingStream.getByteCount());
						}
					}
				} catch (PDFreactorException e) {
					recordError(e);
				} catch (IOException e) {
					recordError(e);
				}
			} else {
				// Wrapping the stream in a counter lets resultSizes record how many bytes the
				// conversion wrote.
				if (out != null) {
					out = new ByteCountingOutputStream(out);
				}
				try {
					configuration.setDocument(WebserviceToolkit.createInputSource(document, conversionSource));
				} catch (MalformedURLException e) {
					recordError(e);
					// A malformed URL clears the document, so the check below returns early. The
					// finally block still finishes the task with the recorded error.
					this.configuration.setDocument((String)null);
				}
				if ((out == null) || (configuration.getDocument() == null)) {
					return;
				}

				try {
					// The result is written straight to out. A conversion failure is recorded but
					// does not stop the result-bytes and size steps below.
					result = reactor.convert(configuration, out);
				} catch (PDFreactorException e) {
					recordError(e);
				}

				// For an in-memory target, the bytes are copied into resultBytes and out is set to
				// null. The size step below then adds nothing, and the finally block does not
				// close this stream.
				if (((storageProvider == null) || sync) && (out instanceof ByteCountingOutputStream) && (((ByteCountingOutputStream) out).getInnerStream() instanceof ByteArrayOutputStream)) {
					resultBytes = ((ByteArrayOutputStream) ((ByteCountingOutputStream) out).getInnerStream()).toByteArray();
					out = null;
				}

				if (out instanceof ByteCountingOutputStream) {
					resultSizes.add(((ByteCountingOutputStream) out).getByteCount());
				}
			}
		} catch (Throwable e) {
			recordError(e);
		} finally {
			// Only file streams, bare or inside the counting wrapper, are closed here; any other
			// stream is left open. A failure while closing does not stop finish and publishLog
			// from running.
			if ((out != null) && ((out instanceof FileOutputStream) || ((out instanceof ByteCountingOutputStream) && (((ByteCountingOutputStream) out).getInnerStream() instanceof FileOutputStream)))) {
				try {
					out.close();
				} catch (Exception e) {
					// ignore
				}
			}
			// finish runs before publishLog so that the error record finish adds is included in
			// the bulk server log.
			finish();
			publishLog();

			// The first figure is seconds since the task was built. The second is milliseconds
			// since the start date turned into seconds: with 2,500 ms elapsed it prints "ran for
			// 2.5 seconds".
			if (ServiceContext.getConfiguration().getDebugParam()) {
				logMessage(Level.FINE, "Done (added " + (((System.nanoTime() - getStartNanos()) / 1000000000.0f) + " seconds ago, " + (getElapsedTime() > 0 ? "ran for " + (getElapsedTime() / 1000f) + " seconds" : "did not run") + ")"));

			}
		}
	}

	/**
	 * @return the timestamp on when the conversion was started, in ms as
	 *         returned by Date.getTime()
	 */
	public long getStartTimeMillis() {
		// Returns -1 until initialize or restoreTask sets the start date.
		if (startDate != null) {
			return startDate.getTime();
		} else {
			return -1;
		}
	}

	/**
	 * @return the (approx) timestamp of the deadline for this conversion, as
	 *         would be returned by new Date().getTime()
	 */
	public long getDeadline() {
		// With a start of 1,000,000 ms and a limit of 30 s this returns 1,030,000. A limit of 0 or
		// less, or no start yet, gives -1.
		if ((timeLimit > 0) && (getStartTimeMillis() > 0)) {
			return getStartTimeMillis() + 1000 * timeLimit;
		} else {
			return -1;
		}
	}

	/**
	 * @return the elapsed time for this conversion, in ms
	 */
	public long getElapsedTime() {
		// Measured against the current clock, not endDate, so the value keeps growing after the
		// conversion has ended.
		if (getStartTimeMillis() > 0) {
			return new Date().getTime() - getStartTimeMillis();
		} else {
			return -1;
		}
	}

	public UUID getId() {
		return taskId;
	}

	public boolean isMultiImage2() {
		return multiImage;
	}

	public boolean isSync() {
		return sync;
	}

	public boolean hasError() {
		return (error != null);
	}

	public String getErrorMessage() {
		if (hasError()) {
			return getFault().getMessage();
		} else {
			return null;
		}
	}

	/**
	 * Example: value 50 of end 200 gives 0.25. The cap of 0.9999 means only a finished task
	 * reports 1. Sync tasks register no listener, so they report 0 until they finish.
	 */
	public float getProgress() {
		try {
			progressLock.readLock().lock();
			if (finished) {
				return 1;
			} else if (progressEnd == 0) {
				return 0;
			} else {
				return Math.min(((float) progressValue) / progressEnd, 0.9999f);
			}
		} finally {
			progressLock.readLock().unlock();
		}
	}

	public WebserviceLog getConversionLog() {
		// Hands out conversionLog.clone() rather than the field itself; returns null when the
		// request asked for no conversion log.
		return (conversionLog != null ? conversionLog.clone() : null);
	}

	public void setSync2(boolean sync) {
		this.sync = sync;
	}

	public void setThreadPriority(int priority) {
		getMetadata().setPriority(priority);
	}

	public void setServerLogLevel(Level logLevel2) {
		this.serverLogLevel = logLevel2;
	}

	/**
	 * Set a custom output stream to which the output will be written. By default
	 * (i.e. if no custom output stream is set), the output will usually be
	 * stored either in a byte array or by a StorageProvider.
	 * 
	 * @param out
	 */
	public void setOutputStream(OutputStream out) {
		this.outputStream = out;
	}

	public void setStatistics(StatisticsRecord statistics) {
		this.statistics = statistics;
	}

	public StatisticsRecord getStatistics() {
		return statistics;
	}

	/**
	 * Writes the stored result document into the given stream, or returns it as
	 * a byte array if no stream is given.
	 */
	public byte[] retrieveResult(OutputStream output) throws UnprocessableConfigurationFault, DocumentNotFoundFault {
		return retrieveResult(output, 0);
	}

	/**
	 * Page 0 means the single document or the multi-image index; pages 1..N are single images.
	 * In-memory results return early, so only stored results are streamed.
	 */
	public byte[] retrieveResult(OutputStream output, int page) throws UnprocessableConfigurationFault, DocumentNotFoundFault {
		boolean success;

		// The error check comes first, so a failed task throws its fault even if partial results
		// exist.
		if (isFailed()) {
			throw getFault();
		} else if (resultDocuments != null) {
			return null;
		} else if (resultBytes != null) {
			return resultBytes;
		} else if (multiImage && (page == 0)) {
			return null;
		}

		byte[] bytes = null;

		try {
			// With no stream given, storage content is collected in memory and returned. With a
			// stream, the content is written to it and null is returned on success.
			if (output == null) {
				ByteArrayOutputStream tmpOut = new ByteArrayOutputStream();
				success = writeResultTo(tmpOut, page);
				bytes = tmpOut.toByteArray();
			} else {
				success = writeResultTo(output, page);
			}
		} catch (IOException e) {
			// The failed flag forces later deletion in deleteDocument, but it does not change
			// isFailed, which looks only at error.
			failed = true;
			logException(e, Level.FINE, "Could not retrieve result document: ");
			throw FaultFactory.newUnprocessableConfigurationFault(metadata, e, getConversionLog());
		}

		if (success) {
			return bytes;
		} else {
			// When storage has no such document, a sync caller gets an aborted-conversion fault
			// and an async caller gets a document-not-found fault for that page.
			if (isSync()) {
				throw FaultFactory.newConversionAbortedFault(metadata, null, getConversionLog());
			} else {
				throw FaultFactory.newDocumentNotFoundFault(getId().toString(), page);
			}
		}
	}

	public byte[] getResult() throws UnprocessableConfigurationFault, DocumentNotFoundFault {
		return retrieveResult((OutputStream) null);
	}

	/**
	 * Retrieve the individual documents for a multi-image conversion. The
	 * document array returned by this method does not include the index
	 * document.
	 * 
	 * @return the array of result documents
	 */
	public byte[][] getResultDocuments() throws UnprocessableConfigurationFault, DocumentNotFoundFault {
		// Memory arrays are returned as they are. For stored pages, the page count from the
		// metadata drives loading: with three pages, pages 1, 2 and 3 are read in turn.
		// Single-document tasks get null.
		if (multiImage && (resultBytes == null)) {
			if (resultDocuments != null) {
				return resultDocuments;
			} else {
				byte[][] docs = new byte[getMetadata().getNumberOfPagesLiteral()][];
				for (int i = 0; i < getMetadata().getNumberOfPagesLiteral(); i++) {
					docs[i] = retrieveResult(null, i + 1);
				}
				return docs;
			}
		} else {
			return null;
		}
	}

	public boolean deleteAllDocuments() {
		return deleteDocument(0, false);
	}

	public boolean deleteDocument(int page) {
		return deleteDocument(page, false);
	}

	public boolean deleteDocuments(boolean force) {
		return deleteDocument(0, force);
	}

	/**
	 * Returns whether all documents count as deleted. Page 0, or force, means every page; a
	 * positive page deletes only that page from multi-image storage. A task that has already been
	 * deleted or disposed returns false without changing anything.
	 */
	public boolean deleteDocument(int page, boolean force) {
		try {
			stateLock.writeLock().lock();

			if (documentsDeleted || disposed) {
				return false;
			}

			// A failed task always deletes, even when keepDocument asked for the documents to be
			// kept.
			force = (force || failed);

			// A sync task that wrote to a caller's stream has nothing stored, so it is only marked
			// as deleted.
			if (hasOutputStream() && sync) {
				documentsDeleted = true;
				return documentsDeleted;
			}

			if (keepDocument && !force && !isFailed()) {
				return false;
			}

			// In-memory results are simply dropped. This branch does not set documentsDeleted, so
			// the call returns that flag's earlier value.
			if ((resultBytes != null) || (resultDocuments != null)) {
				resultBytes = null;
				resultDocuments = null;
			} else if (storageProvider != null) {
				try {
					if (multiImage) {
						// Example with three pages: deleting page 2 leaves deletedPages as {2}.
						// Once pages 1 and 3 are deleted too, the size reaches 3 and the index
						// document (page 0) is removed.
						if (!force && (page > 0) && !isFailed()) {
							storageProvider.delete(createDocumentInfo2(page));
							deletedPages.add(page);
						} else {
							for (int i = 1; i <= getMetadata().getNumberOfPagesLiteral(); i++) {
								storageProvider.delete(createDocumentInfo2(i));
								deletedPages.add(i);
							}
						}
						if (deletedPages.size() == getMetadata().getNumberOfPagesLiteral()) {
							storageProvider.delete(createDocumentInfo2(0));
							documentsDeleted = true;
						}
					} else {
						storageProvider.delete(getDocumentInfo());
						documentsDeleted = true;
					}

					// also delete the backup document and any remaining pages,
					// unless this is a sync conversion or the document is to be
					// kept
					if ((force || !keepDocument) && !sync && documentsDeleted) {
						// The backup entry is page -1. Any pages not yet removed are deleted too,
						// so a kept async task leaves nothing behind after a forced delete.
						storageProvider.delete(getBackupInfo());
						for (int i = 1; i <= getMetadata().getNumberOfPagesLiteral(); i++) {
							if (!deletedPages.contains(i)) {
								storageProvider.delete(createDocumentInfo2(i));
							}
						}
						documentsDeleted = true;
					}
				} catch (IOException e) {
					// Storage errors are only logged, and the method returns whatever deletion
					// state was reached.
					logException(e, Level.FINE);
				}
			}
			return documentsDeleted;
		} finally {
			stateLock.writeLock().unlock();
		}
	}

	public void release() {
		dispose(false);
	}

	/**
	 * dispose(false) force-deletes any documents that remain; dispose(true) skips deletion and
	 * keeps stored documents. Either way the in-memory state is dropped. The check outside the
	 * lock is a quick exit, and it is repeated under the lock.
	 */
	public void dispose(boolean force) {
		if (disposed) {
			return;
		}

		try {
			stateLock.writeLock().lock();

			if (disposed) {
				return;
			}

			// Remove result documents unless they were already deleted
			if (!force && !documentsDeleted) {
				deleteDocument(0, true);
			}

			resultBytes = null;
			resultDocuments = null;
			reactor = null;
			metadata = null;
			serverLog = null;
			conversionLog = null;
			conversionLogger = null;
			serverLogger = null;

			disposed = true;
		} finally {
			stateLock.writeLock().unlock();
		}
	}

	/**
	 * Wraps the recorded error into the fault type the web service reports. A recorded web service
	 * fault is returned as is; TerminationException becomes an aborted fault; every other error
	 * becomes an unprocessable configuration fault.
	 */
	public WebserviceFault getFault() {
		if (error == null) {
			return null;
		}

		if (error instanceof WebserviceFault) {
			return (WebserviceFault) error;
		} else if ((Object) error instanceof TerminationException) {
			return FaultFactory.newConversionAbortedFault(metadata, error.getMessage(), getConversionLog());
		} else {
			return FaultFactory.newUnprocessableConfigurationFault(metadata, error, getConversionLog());
		}
	}

	public Throwable getError2() {
		return error;
	}

	public boolean isFailed() {
		return (error != null);
	}

	/**
	 * The first future set wins; later calls are ignored.
	 */
	public void setFuture(Future<?> future) {
		if (this.future == null) {
			this.future = future;
		}
	}

	/**
	 * Returns at once when no future has been set. Future.get throws CancellationException if
	 * cancel interrupted the task.
	 */
	public void awaitCompletion() throws InterruptedException, ExecutionException {
		if (future != null) {
			future.get();
		}
	}

	/**
	 * The timeout fault overwrites any earlier error, so the task reports the abort caused by the
	 * time limit.
	 */
	public void cancelOnTimeout() {
		if (finished) {
			return;
		}

		try {
			stateLock.writeLock().lock();

			if (ServiceContext.getConfiguration().getDebugParam()) {
				logMessage(Level.FINE, "Cancelling due to timeout (" + timeLimit + "s)");
			}

			setError2(FaultFactory.newConversionAbortedFault(metadata, timeLimit, getConversionLog()), true);
			cancel();
		} finally {
			stateLock.writeLock().unlock();
		}
	}

	/**
	 * Finishes the task on the caller's thread, then interrupts the worker. When run reaches its
	 * own finish, it returns at once because finished is already true.
	 */
	public void cancel() {
		if (finished) {
			return;
		}

		try {
			stateLock.writeLock().lock();

			if (ServiceContext.getConfiguration().getDebugParam()) {
				logMessage(Level.FINE, "Cancelling now");
			}

			finish();
			if (future != null) {
				future.cancel(true);
			}
		} finally {
			stateLock.writeLock().unlock();
		}
	}

	public void setTimeLimit(int timeLimit) {
		this.timeLimit = timeLimit;
	}

	public ConversionMetadata getMetadata() {
		return this.metadata;
	}

	public ReadWriteLock getStateLock() {
		return stateLock;
	}

	public boolean isDisposed() {
		return disposed;
	}

	public boolean isDocumentsDeleted() {
		return documentsDeleted;
	}

	@Override
	public String toString() {
		return ("Task " + getId()) + " (Started: " + new Date(startNanos) + ")";
	}

	private void recordError(Throwable e) {
		setError2(e, false);
	}

	/**
	 * Only the first error is kept unless overwrite is set, so follow-up failures do not hide the
	 * cause.
	 */
	private void setError2(Throwable e, boolean overwrite) {
		if (overwrite || (this.error == null)) {
			this.error = e;
		}
	}

	/**
	 * Returns false on a recorded error, a null stream, or a page that storage does not have. I/O
	 * errors propagate to retrieveResult.
	 */
	private boolean writeResultTo(OutputStream output, int page) throws IOException, DocumentNotFoundFault {
		if (hasError() || (output == null)) {
			return false;
		}

		InputStream in = null;
		boolean success = false;

		try {
			in = storageProvider.load(createDocumentInfo2(page));

			if (in == null) {
				// in case of page not found
				return false;
			}

			in = new BufferedInputStream(in);
			// Output is buffered, so the finally block must flush it, even after a failure, before
			// the caller sees the data. The caller's stream itself is not closed.
			output = new BufferedOutputStream(output);

			byte[] buffer = new byte[8192];
			int length = 0;
			while ((length = in.read(buffer)) != -1) {
				output.write(buffer, 0, length);
			}
			success = true;
		} finally {
			if (output != null) {
				output.flush();
			}
			if (in != null) {
				in.close();
			}
		}

		return success;
	}

	private boolean hasOutputStream() {
		return outputStream != null;
	}

	/**
	 * Clearing conversionRequest at the end of this method marks the task as started. The watcher
	 * registered here is removed again in finish.
	 */
	private void initialize() {
		conversionRequest.ensureConfiguration();
		startDate = new Date();
		reactor = new PDFreactor();
		configuration = conversionRequest.getConfiguration();
		// Debug mode always uses performance logging, whatever log level the request asks for.
		logLevel = conversionRequest.isDebugMode() ? LogLevel.PERFORMANCE : conversionRequest.getLogLevel();
		callback = conversionRequest.getCallbacks();
		conversionListener = conversionRequest.getAssetPackage();
		metadata.setStartDate(startDate);
		if (conversionRequest.getDocument() != null)
			document = conversionRequest.getDocument().trim(); // remove surrounding whitespace
		else
			document = null;
		conversionRequest = null;
		ServiceContext.getConfiguration().getConversionManager().getWatcher().watch(this);

		if (statistics != null) {
			statistics.getConversionInfo().setStartDate(startDate);
			ServiceContext.getStatisticsManager().notifyConversionStarted(getId().toString(), statistics, metadata);
		}
	}

	/**
	 * Idempotent: run's finally block and cancel can both reach this method, and the check is
	 * repeated under the lock so the metadata, storage, statistics and enqueue steps happen only
	 * once.
	 */
	private void finish() {
		if (finished) {
			return;
		}

		try {
			stateLock.writeLock().lock();

			if (finished) {
				return;
			}

			endDate = new Date();

			if (error != null) {
				String errorMessage = null;
				// Known engine and service errors are logged with their fault message, and
				// anything else with its full stack trace.
				if ((error instanceof PDFreactorException) || (error instanceof WebserviceFault)) {
					errorMessage = getFault().getMessage();
				} else {
					errorMessage = WebserviceToolkit.getStackTrace(error);
				}
				// The same SEVERE record goes to every log that exists; with neither log, it goes
				// to the service logger.
				if ((conversionLog == null) && (serverLog == null)) {
					ServiceContext.getLogger().severe(errorMessage);
				} else {
					LogRecord record = new LogRecord(Level.SEVERE, errorMessage);
					if (conversionLog != null)
						conversionLog.addRecord(record);
					if (serverLog != null)
						serverLog.addRecord(record);
				}
			}

			if (isFailed()) {
				metadata.setError(getFault().getFaultInfo().getError());
				metadata.setErrorId(getFault().getErrorId());
			}

			if (startDate != null) {
				metadata.setTimestamp(startDate.getTime());
			}

			metadata.setEndDate(endDate);

			if (result != null) {
				metadata.setNumberOfPages(result.getNumberOfPages());
				metadata.setNumberOfPagesLiteral(result.getNumberOfPagesLiteral());
				metadata.setJavaScriptExports(result.getJavaScriptExports());
				metadata.setExceedingContents(WebserviceExceedingContent.createArray(result.getExceedingContents()));
				metadata.setMissingResources(WebserviceMissingResource.createArray(result.getMissingResources()));
				metadata.setConnections(WebserviceConnection.createArray(result.getConnections()));
				metadata.setResultSize(resultSizes.toArray(new Long[resultSizes.size()]));
			}

			// The clone from getConversionLog, extended with the JavaScript and CSS records of the
			// result, is stored in the metadata; the field itself is not changed.
			WebserviceLog log = getConversionLog();

			if (result != null) {
				Log resultLog = result.getLog();
				if ((log != null) && (resultLog != null)) {
					log.setRecordsJavaScript(WebserviceLog.convertArray(resultLog.getRecordsJavaScript()));
					log.setRecordsCss(WebserviceLog.convertArray(resultLog.getRecordsCss()));
				}
			}
			metadata.setLog(log);

			metadata.setKeepDocument(keepDocument);
			metadata.setMultiImage(multiImage);

			if (storageProvider != null) {
				try {
					// A failed task deletes its stored output, taking the write lock again. A
					// successful one reports each finished page (1..N) or the main document (page
					// 0).
					if (isFailed()) {
						deleteAllDocuments();
					} else if (multiImage) {
						for (int i = 1; i <= metadata.getNumberOfPagesLiteral(); i++) {
							storageProvider.onDocumentFinished(createDocumentInfo2(i));
						}
					} else {
						storageProvider.onDocumentFinished(getDocumentInfo());
					}

					if (!sync) {
						storageProvider.onDocumentFinished(getBackupInfo());
					}

					// Async tasks also back up their backup entry (page -1) and all of their
					// documents; sync tasks skip both steps.
					if (!sync) {
						storageProvider.backup(getBackupInfo());
						if (multiImage) {
							for (int i = 1; i <= metadata.getNumberOfPagesLiteral(); i++) {
								storageProvider.backup(createDocumentInfo2(i));
							}
						} else {
							storageProvider.backup(getDocumentInfo());
						}
					}
				} catch (IOException e) {
					// A storage failure here does not record an error, so the task still counts as
					// successful, but the failed flag forces deletion later.
					failed = true;
					logException(e, Level.WARNING);
				}
			}

			ServiceContext.getConfiguration().getConversionManager().getWatcher().unwatch(this);

			reactor = null;

			if (statistics != null) {
				statistics.getConversionInfo().setSync(sync);
				statistics.getConversionInfo().setEndDate(new Date());
				statistics.getConversionInfo().setContentType(metadata.getContentType());
				if ((statistics.getConversionInfo().getStartDate() != null) && (statistics.getConversionInfo().getEndDate() != null)) {
					// Conversion time in milliseconds: a start of 10,000 and an end of 12,500 give
					// 2,500.
					statistics.getConversionInfo().setConversionTime((statistics.getConversionInfo().getEndDate().getTime() - statistics.getConversionInfo().getStartDate().getTime()));
				}
				if (isFailed()) {
					statistics.getConversionInfo().setError(getErrorMessage());
					statistics.getConversionInfo().setSuccess(false);
				} else {
					statistics.getConversionInfo().setSuccess(true);
					statistics.getConversionInfo().setNumberOfPages(metadata.getNumberOfPages());
					statistics.getConversionInfo().setNumberOfPagesLiteral(metadata.getNumberOfPagesLiteral());
					statistics.getConversionInfo().setSize(metadata.getResultSize());
				}

				ServiceContext.getStatisticsManager().notifyConversionFinished(getId().toString(), statistics, metadata);
			}

			// finished is set before the task goes back to the conversion manager and before
			// callbacks stop.
			finished = true;

			ServiceContext.getConfiguration().getConversionManager().enqueue(this);

			if (callback != null) {
				callback.stop();

				if (conversionListener != null) {
					conversionListener.cleanup(true);
				}
			}
		} finally {
			stateLock.writeLock().unlock();
		}
	}

	/**
	 * In BULK mode, the records collected in the server log are published together after the
	 * conversion, through a handler created for this task. A disposed task drops its server log
	 * afterwards.
	 */
	private void publishLog() {
		if ((serverLog != null) && !serverLog.getRecords().isEmpty()) {
			if (serverLogMode == ServerLogMode.BULK) {
				Handler handler = ServiceContext.getConfiguration().getHandlerFactory().createHandler(taskId.toString());

				synchronized (handlerLock) {
					for (WebserviceLog.Record record : serverLog.getRecords()) {
						handler.publish(record.getLogRecord());
					}
				}
			}
			if (disposed) {
				serverLog = null;
			}
		}
	}

	/**
	 * Only async tasks track progress. The write lock makes getProgress see a matching end and
	 * value pair.
	 */
	private void registerProgressListener() {
		if (!sync) {
			configuration.getProgressEventListeners().add(new ProgressEventListener() {
				@Override
				public void progress(ProgressEvent event) {
					try {
						progressLock.writeLock().lock();

						if (event.getProgressEndValue() != progressEnd) {
							progressEnd = event.getProgressEndValue();
						}
						progressValue = event.getProgressValue();
					} finally {
						progressLock.writeLock().unlock();
					}
				}
			});
		}
	}

	/**
	 * Each protocol that the provider maps to a non-null handler is added to the engine
	 * configuration. The provider is given the configured connect and read timeouts.
	 */
	private void registerUrlStreamHandlers() {
		UrlStreamHandlerProvider handlerProvider = ServiceContext.getProvider(UrlStreamHandlerProvider.class);
		if (handlerProvider != null) {
			Map<String, URLStreamHandler> urlStreamHandlers = handlerProvider.getUrlStreamHandlers(ServiceContext.getInstance().getEventFactory().createConnectionInfo(configuration.getResourceConnectTimeoutInt(), configuration.getResourceReadTimeoutInt()));
			if (urlStreamHandlers != null) {
				for (String protocol : urlStreamHandlers.keySet()) {
					URLStreamHandler urlStreamHandler = urlStreamHandlers.get(protocol);
					if (urlStreamHandler != null) {
						configuration.getCustomUrlStreamHandlers().add(new Configuration.CustomUrlStreamHandler().setProtocol(protocol).setHandler(urlStreamHandler));
					}
				}
			}
		}
	}

	/**
	 * Page numbers used with storage: 0 is the main or index document, 1..N are multi-image pages,
	 * and -1 is the backup entry (see getBackupInfo).
	 */
	private DocumentInfo createDocumentInfo2(int page) {
		return ServiceContext.getInstance().getEventFactory().createDocumentInfo(taskId.toString(), startDate, page, getMetadata());
	}

	private DocumentInfo getDocumentInfo() {
		return createDocumentInfo2(0);
	}

	private DocumentInfo getBackupInfo() {
		return createDocumentInfo2(-1);
	}

	private void logMessage(Level level, String message) {
		ServiceContext.getLogger().log(level, "[Task " + getId() + "] " + message);
	}

	private void logException(IOException e, Level level, String text) {
		logMessage(level, (text == null ? "" : text) + WebserviceToolkit.getExceptionName(e) + ": " + e.getMessage());
	}

	private void logException(IOException e, Level level) {
		logException(e, level, null);
	}
}
