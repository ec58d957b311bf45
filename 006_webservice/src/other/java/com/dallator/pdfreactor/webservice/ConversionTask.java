/*
 * Runs one document conversion on a worker thread and keeps the result so callers can fetch or
 * delete it later. A task from forRequest holds its job until run, which sets up the renderer, log
 * capture and progress tracking. It then renders either one document into a stream or a
 * multi-image set of pages, and finish builds metadata, notifies the storage plugin and registers
 * the task as finished. A task from fromResult is finished from the start and only serves stored
 * output. Output sits in memory when the task is synchronous or has no storage plugin, and
 * otherwise in storage contexts: 0 for the whole document, -1 for the summary, and 1 upward for
 * pages. stateLock serializes finish, cancel, delete and dispose, and progressLock pairs the two
 * progress counters.
 */
package com.dallator.pdfreactor.webservice;

import com.dallator.pdfreactor.Exceptions.PDFreactorException;
import com.dallator.pdfreactor.events.DefaultHandler;
import com.dallator.pdfreactor.events.ProgressEvent;
import com.dallator.pdfreactor.events.ProgressEventListener;
import com.dallator.pdfreactor.legacy.PDFreactor;
import com.dallator.pdfreactor.webservice.configuration.settings.ServerLogModeSetting;
import com.dallator.pdfreactor.webservice.support.ConversionJob;
import com.dallator.pdfreactor.webservice.support.CountingOutputStream;
import com.dallator.pdfreactor.webservice.support.WebserviceUtils;
import com.dallator.pdfreactor.webservice.exceptions.ConversionAbortedFault;
import com.dallator.pdfreactor.webservice.exceptions.DocumentNotFoundFault;
import com.dallator.pdfreactor.webservice.exceptions.UnprocessableConfigurationFault;
import com.dallator.pdfreactor.webservice.exceptions.WebserviceFault;
import com.dallator.pdfreactor.webservice.jaxb.ConversionMetadata;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceExceedingContent;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceLog;
import com.dallator.pdfreactor.webservice.plugin.StoragePlugin;
import com.dallator.pdfreactor.webservice.plugin.UrlStreamHandlerPlugin;
import com.dallator.pdfreactor.webservice.plugin.context.DocumentContext;
import com.dallator.pdfreactor.webservice.statistics.StatisticsRecord;
import com.dallator.util.logging.ConsoleInterceptor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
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
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.xml.transform.TransformerException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ConversionTask implements Runnable {

	/**
	 * Static, so it is shared by all tasks and bulk log output from one task is not interleaved
	 * with another's.
	 */
	private static final Object logLock = new Object();

	private final UUID taskId;
	private final StoragePlugin storagePlugin;
	private final boolean multiImage;
	private final boolean keepDocument;
	private final ServerLogModeSetting.Mode processingMode;
	private final Object progressLock = new Object();
	private final Object stateLock = new Object();
	private final long creationNanos;

	private volatile int progressEnd = 0;
	private volatile int progressValue = 0;

	private volatile boolean finished = false;
	private volatile boolean outputDeleted = false;
	/**
	 * Page numbers already removed from storage; deleteOutputPage compares its size with the
	 * literal page count to decide when the whole output is gone.
	 */
	private volatile Set<Integer> deletedPages = new HashSet<>();
	private volatile Throwable error = null;
	/**
	 * In seconds: getDeadline multiplies it by 1000 and the timeout message appends "s".
	 */
	private volatile int timeout = 0;
	private volatile ConversionMetadata metadata = null;
	/**
	 * Set only by forRequest and cleared by prepare, so run does work at most once and does
	 * nothing for fromResult tasks.
	 */
	private volatile ConversionJob request = null;
	private volatile PDFreactor renderer = null;
	private volatile String source = null;
	private volatile int logLevel = 0;
	private volatile Date startDate = null;

	private WebserviceLog log = null;
	private StatisticsRecord statistics = null;
	private boolean sync = false;
	private byte[] renderedBytes = null;
	private byte[][] renderedPages = null;
	private OutputStream outputStream = null;
	private boolean disposed = false;
	private Future<ConversionTask> future = null;
	/**
	 * Byte counts of each output written by run, copied into the statistics only when the
	 * conversion succeeds.
	 */
	private List<Long> fileSizes = new LinkedList<Long>();

	public static ConversionTask forRequest(ConversionJob request) {
		final ConversionTask result = new ConversionTask(request);
		result.request = request;
		return result;
	}

	/**
	 * The task is registered as finished right away. A stored error is rebuilt only when both its
	 * id and its message are present, with a plain Exception carrying the message as fallback.
	 */
	public static ConversionTask fromResult(final ConversionJob result) {
		final ConversionTask task = new ConversionTask(result);

		task.finished = true;
		task.sync = false;
		task.metadata = result.getMetadata();
		task.startDate = result.getTimestamp();

		ServiceContext.getConfiguration().getTaskRegistry().addFinishedTask(task);

		if (result.getMetadata().isMultiImage()) {
			task.deletedPages.addAll(result.getPageNumbers());
		}

		if (result.getMetadata().getErrorId() != null && result.getMetadata().getError() != null) {
			Exception e = WebserviceUtils.restoreFault(result.getMetadata());
			if (e == null) {
				e = new Exception(result.getMetadata().getError());
			}
			task.error = e;
		}

		return task;
	}

	/**
	 * Plugin, log mode and default timeout come from ServiceContext; setTimeout can later replace
	 * the timeout.
	 */
	private ConversionTask(ConversionJob request) {
		taskId = request.getJobId();
		storagePlugin = (StoragePlugin) ServiceContext.getPlugin(StoragePlugin.class);
		processingMode = ServiceContext.getConfiguration().getServerLogMode();
		timeout = ServiceContext.getConfiguration().getTimeout();
		creationNanos = System.nanoTime();
		keepDocument = request.isKeepDocument();
		multiImage = request.isMultiImage();
	}

	public long getCreationNanos() {
		return creationNanos;
	}

	@Override
	public void run() {
		if (request == null) {
			return;
		}
		// Must come first: prepare moves renderer, source and log level out of the request and
		// clears it.
		prepare();

		OutputStream os = null;
		try {
			// Below level 4 the records go into a per-task WebserviceLog through an anonymous
			// logger cut off from parent handlers; LIVE mode also echoes them to the console
			// tagged with the task id.
			if (logLevel < 4) {
				log = new WebserviceLog();
				Logger webserviceLogger = Logger.getAnonymousLogger();
				webserviceLogger.setLevel(WebserviceUtils.toLogLevel(logLevel));
				webserviceLogger.setUseParentHandlers(false);
				webserviceLogger.addHandler(new Handler() {

					@Override
					public void publish(LogRecord record) {
						// Checked because flushLogs sets log to null once the task is disposed.
						if (log != null) {
							log.addRecord(record);
						}
					}

					@Override
					public void flush() {
					}

					@Override
					public void close() throws SecurityException {
					}
				});
				if (processingMode == ServerLogModeSetting.Mode.LIVE) {
					webserviceLogger.addHandler(new DefaultHandler(ConsoleInterceptor.SYSTEM_OUT, taskId.toString()));
				}
				renderer.setLogger(webserviceLogger);
			}
			attachProgressListener();
			registerUrlHandlers();

			// os is still null here, so a stream given through setOutputStream wins, then a
			// storage stream for single documents, then an in-memory buffer.
			if (os == null) {
				os = this.outputStream;
			}
			if (os == null) {
				if (storagePlugin != null && !multiImage) {
					os = storagePlugin.save(getDocumentContext());
				} else {
					os = new ByteArrayOutputStream();
				}
			}

			// Chooses between URL, base64 and inline content; the switch below maps each to a
			// different renderer call.
			final WebserviceUtils.InputType contentType = WebserviceUtils.detectInputType(source);
			if (multiImage) {
				try {
					byte[][] result = null;
					switch (contentType) {
					case URL:
						result = renderer.renderDocumentFromURLAsArray(source);
						break;
					case BASE64:
						result = renderer.renderDocumentFromByteArrayAsArray(WebserviceUtils.decodeBase64(source));
						break;
					default:
						result = renderer.renderDocumentFromContentAsArray(source);
					}
					// Page i of the array is saved under context i + 1, keeping context 0 for the
					// whole document.
					if (sync || storagePlugin == null) {
						renderedPages = result;
					} else {
						for (int i = 0; i < result.length; i++) {
							byte[] bs = result[i];
							CountingOutputStream cos = new CountingOutputStream(
									storagePlugin.save(createContext(i + 1)));
							cos.write(bs);
							cos.close();
							fileSizes.add(cos.getCount());
						}
					}
				} catch (PDFreactorException e) {
					// Failures are recorded rather than thrown so finish can still build metadata;
					// only the first recorded error is kept.
					recordError(e);
				} catch (SAXException e) {
					recordError(e);
				} catch (IOException e) {
					recordError(e);
				} catch (TransformerException e) {
					recordError(e);
				}
			} else {
				if (os != null) {
					// Wrapped so the byte count of the written document can be added to fileSizes.
					os = new CountingOutputStream(os);
				}

				InputSource inputSource = null;
				try {
					inputSource = WebserviceUtils.createInputSource(source, contentType);
				} catch (MalformedURLException e) {
					recordError(e);
				}
				// A malformed URL leaves inputSource null, so rendering is skipped and only the
				// error remains.
				if (os != null && inputSource != null) {
					try {
						renderer.renderDocument(inputSource, os);
					} catch (PDFreactorException e) {
						recordError(e);
					} catch (SAXException e) {
						recordError(e);
					} catch (IOException e) {
						recordError(e);
					} catch (TransformerException e) {
						recordError(e);
					}

					// When the result went into the in-memory buffer and should stay in memory,
					// the bytes are kept and os is cleared, so no file size is recorded for them.
					if ((storagePlugin == null || sync) && os instanceof CountingOutputStream && ((CountingOutputStream) os).getWrappedStream() instanceof ByteArrayOutputStream) {
						renderedBytes = ((ByteArrayOutputStream) ((CountingOutputStream) os).getWrappedStream())
								.toByteArray();
						os = null;
					}

					if (os instanceof CountingOutputStream) {
						fileSizes.add(((CountingOutputStream) os).getCount());
					}
				}
			}
		} catch (Throwable t) {
			recordError(t);
		} finally {
			// Only streams that are, or wrap, a FileOutputStream are closed here, and failures
			// while closing are ignored.
			if (os != null && (os instanceof FileOutputStream || (os instanceof CountingOutputStream && (((CountingOutputStream) os).getWrappedStream()) instanceof FileOutputStream))) {
				try {
					os.close();
				} catch (Exception e) {
				}
			}
			// finish runs before flushLogs so the SEVERE record that finish adds for an error is
			// included in the bulk output.
			finish();
			flushLogs();
			if (ServiceContext.getConfiguration().isDebugMode()) {
				// Age is measured from creation in nanoseconds, for example 2,500,000,000 ns
				// prints 2.5; run time comes from startDate in milliseconds.
				logInfo("Done (added "
						+ (System.nanoTime() - getCreationNanos()) / 1000000000f
						+ " seconds ago, "
						+ (getElapsedTime() > 0 ? "ran for " + getElapsedTime() / 1000.0f
								+ " seconds" : "did not run") + ")");
			}
		}
	}

	public long getStartTime() {
		if (startDate != null) {
			return startDate.getTime();
		}
		return -1;
	}

	/**
	 * Epoch milliseconds, for example a start of 1,000,000 with a timeout of 30 gives 1,030,000.
	 * It is -1 when there is no timeout or the task has not started.
	 */
	public long getDeadline() {
		if (timeout > 0 && getStartTime() > 0) {
			return getStartTime() + timeout * 1000;
		}
		return -1;
	}

	public long getElapsedTime() {
		if (getStartTime() > 0) {
			return new Date().getTime() - getStartTime();
		}
		return -1;
	}

	public UUID getTaskId() {
		return taskId;
	}

	public boolean isMultiImage2() {
		return multiImage;
	}

	public boolean isSync() {
		return sync;
	}

	public boolean hasError() {
		return error != null;
	}

	/**
	 * Goes through getFault, so errors that are not faults are wrapped together with the captured
	 * log first.
	 */
	public String getErrorMessage() {
		if (hasError()) {
			return getFault().getMessage();
		} else {
			return null;
		}
	}

	/**
	 * Gives 0 before the first progress event and 1 only once finished. In between the value is
	 * capped at 0.9999, so 50 of 200 gives 0.25 while 200 of 200 still gives 0.9999.
	 */
	public float getProgress() {
		synchronized (progressLock) {
			if (finished) {
				return 1;
			}
			if (progressEnd == 0) {
				return 0;
			}
			return Math.min((float) progressValue / progressEnd, 0.9999f);
		}
	}

	public WebserviceLog getLog() {
		return log != null ? log.clone() : null;
	}

	public void setSync2(boolean sync) {
		this.sync = sync;
	}

	public void setOutputStream(OutputStream outputStream) {
		this.outputStream = outputStream;
	}

	public void setStatistics(StatisticsRecord statistics) {
		this.statistics = statistics;
	}

	public StatisticsRecord getStatistics() {
		return statistics;
	}

	/**
	 * Page 0 stands for the whole document.
	 */
	public byte[] writeDocument(OutputStream stream) throws UnprocessableConfigurationFault,
			DocumentNotFoundFault {
		return writePage(stream, 0);
	}

	/**
	 * Checks run in this order: a failure throws its fault, in-memory pages give null, and
	 * in-memory bytes are returned whatever page is asked for. Multi-image page 0 gives null.
	 * Otherwise the stored file is copied, into a new array when stream is null or into stream
	 * while returning null, and a missing file raises DocumentNotFoundFault.
	 */
	public byte[] writePage(OutputStream stream, int page) throws UnprocessableConfigurationFault,
			DocumentNotFoundFault {
		if (isFailed()) {
			throw getFault();
		}
		if (renderedPages != null) {
			return null;
		}
		if (renderedBytes != null) {
			return renderedBytes;
		}
		if (multiImage && page == 0) {
			return null;
		}

		byte[] result = null;
		boolean success = false;
		try {
			if (stream == null) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				success = copyPage(bos, page);
				result = bos.toByteArray();
			} else {
				success = copyPage(stream, page);
			}
		} catch (IOException e) {
			throw UnprocessableConfigurationFault.create(e, getLog());
		}
		if (!success) {
			throw new DocumentNotFoundFault(getTaskId().toString(), page);
		}
		return result;
	}

	public byte[] getDocumentBytes() throws UnprocessableConfigurationFault,
			DocumentNotFoundFault {
		return writeDocument(null);
	}

	/**
	 * Applies only to multi-image output. It returns in-memory pages when present, or else loads
	 * pages 1 to the literal page count from storage one by one; otherwise it returns null.
	 */
	public byte[][] getAllPageBytes() throws UnprocessableConfigurationFault,
			DocumentNotFoundFault {
		if (multiImage && renderedBytes == null) {
			if (renderedPages != null) {
				return renderedPages;
			} else {
				final byte[][] result = new byte[getMetadata().getNumberOfPagesLiteral()][];
				for (int i = 0; i < getMetadata().getNumberOfPagesLiteral(); i++) {
					result[i] = this.writePage(null, i + 1);
				}
				return result;
			}
		}
		return null;
	}

	public boolean deleteAll() {
		return deleteOutputPage(0, false);
	}

	public boolean deletePage(int page) {
		return deleteOutputPage(page, false);
	}

	public boolean deleteOutput(boolean force) {
		return deleteOutputPage(0, force);
	}

	/**
	 * Branches in order: a sync task with a caller stream is only marked deleted, and a kept
	 * document is refused unless forced or failed. In-memory results are dropped without changing
	 * outputDeleted. For stored output, either the pages or the document context are removed. The
	 * result is outputDeleted, which may be true from an earlier call.
	 */
	public boolean deleteOutputPage(int page, boolean force) {
		synchronized (stateLock) {
			if (hasOutputStream() && sync) {
				outputDeleted = true;
			} else if (keepDocument && !force && !isFailed()) {
				return false;
			} else if (renderedBytes != null || renderedPages != null) {
				renderedBytes = null;
				renderedPages = null;
			} else if (storagePlugin != null) {
				if (multiImage) {
					// Forcing, page 0 or below, or a failed task removes every page rather than
					// one.
					if (force || page <= 0 || isFailed()) {
						for (int i = 1; i <= getMetadata().getNumberOfPagesLiteral(); i++) {
							storagePlugin.delete(createContext(i));
							deletedPages.add(i);
						}
					} else {
						storagePlugin.delete(createContext(page));
						deletedPages.add(page);
					}
					// Once every page is counted, for example the third single-page delete of a
					// 3-page result, context 0 is removed as well.
					if (deletedPages.size() == getMetadata().getNumberOfPagesLiteral()) {
						storagePlugin.delete(createContext(0));
						outputDeleted = true;
					}
				} else {
					storagePlugin.delete(getDocumentContext());
					outputDeleted = true;
				}
				// For asynchronous tasks that are not kept, the summary context and any pages not
				// yet removed are deleted too.
				if ((force || !keepDocument) && !sync && outputDeleted) {
					storagePlugin.delete(getSummaryContext());
					for (int i = 1; i <= getMetadata().getNumberOfPagesLiteral(); i++) {
						if (!deletedPages.contains(i))
							storagePlugin.delete(createContext(i));
					}
					outputDeleted = true;
				}
			}
			return outputDeleted;
		}
	}

	public void dispose() {
		disposeTask(false);
	}

	/**
	 * Runs at most once. Unless forced or already deleted, the output is first deleted with force,
	 * then all result and renderer references are dropped.
	 */
	public void disposeTask(boolean force) {
		synchronized (stateLock) {
			if (disposed) {
				return;
			}
			if (force || outputDeleted) {
				// no-op
			} else {
				deleteOutputPage(0, true);
			}

			renderedBytes = null;
			renderedPages = null;
			renderer = null;
			metadata = null;
			disposed = true;
		}
	}

	/**
	 * Builds a new wrapper on each call for errors that are not already this fault type.
	 */
	public UnprocessableConfigurationFault getFault() {
		if (error == null) {
			return null;
		} else if (error instanceof UnprocessableConfigurationFault) {
			return (UnprocessableConfigurationFault) error;
		} else {
			return UnprocessableConfigurationFault.create(error, getLog());
		}
	}

	public boolean isFailed() {
		return error != null;
	}

	/**
	 * Only the first future is kept; later calls are ignored.
	 */
	public void setFuture(Future<ConversionTask> future) {
		if (this.future == null) {
			this.future = future;
		}
	}

	public void waitForCompletion() throws InterruptedException, ExecutionException {
		if (future != null) {
			future.get();
		}
	}

	/**
	 * Replaces any earlier error with the abort fault, since force is true, before cancel so that
	 * finish reports the timeout.
	 */
	public void cancelOnTimeout() {
		synchronized (stateLock) {
			if (finished) {
				return;
			}
			if (ServiceContext.getConfiguration().isDebugMode()) {
				logInfo("Cancelling due to timeout (" + timeout + "s)");
			}
			storeError(ConversionAbortedFault.create(timeout, getLog()), true);
			cancel();
		}
	}

	/**
	 * finish runs first, so metadata and the registry are updated before the worker is
	 * interrupted. Errors that run records after this point no longer reach the metadata, because
	 * run's own finish call returns at once.
	 */
	public void cancel() {
		synchronized (stateLock) {
			if (finished) {
				return;
			}
			if (ServiceContext.getConfiguration().isDebugMode()) {
				logInfo("Cancelling now");
			}
			finish();
			if (future != null) {
				future.cancel(true);
			}
		}
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public ConversionMetadata getMetadata() {
		return this.metadata;
	}

	@Override
	public String toString() {
		return "Task " + getTaskId() + " (Started: " + new Date(creationNanos) + ")";
	}

	/**
	 * Keeps the first error; later ones are ignored.
	 */
	private void recordError(Throwable error) {
		storeError(error, false);
	}

	/**
	 * With force set, an earlier error is overwritten.
	 */
	private void storeError(Throwable error, boolean force) {
		if (force || this.error == null) {
			this.error = error;
		}
	}

	/**
	 * Returns false when the task has an error, there is no stream or plugin, or the plugin finds
	 * nothing. It copies in 8 KiB chunks and flushes the buffered wrapper without closing the
	 * caller's stream, while the input is closed.
	 */
	private boolean copyPage(OutputStream stream, int page) throws IOException,
			DocumentNotFoundFault {
		if (hasError() || stream == null || storagePlugin == null) {
			return false;
		}
		InputStream input = null;
		try {
			input = storagePlugin.load(createContext(page));
			if (input == null) {
				return false;
			}
			input = new BufferedInputStream(input);
			stream = new BufferedOutputStream(stream);
			int n = 0;
			final byte[] buffer = new byte[1024 * 8];
			while (-1 != (n = input.read(buffer))) {
				stream.write(buffer, 0, n);
			}
			return true;
		} finally {
			if (stream != null) {
				stream.flush();
			}
			if (input != null) {
				input.close();
			}
		}
	}

	private boolean hasOutputStream() {
		return outputStream != null;
	}

	/**
	 * Clears the request so run cannot repeat, trims the document source and adds the task to the
	 * running set before rendering starts.
	 */
	private void prepare() {
		request.configure();
		startDate = new Date();
		renderer = request.getPdfReactor();
		logLevel = request.getLogLevel();
		if (request.getDocument() != null) {
			source = request.getDocument().trim();
		} else {
			source = null;
		}
		request = null;
		ServiceContext.getConfiguration().getTaskRegistry().getRunningTasks().add(this);
		if (statistics != null)
			statistics.getConversionInfo().setStartDate(startDate);
	}

	/**
	 * Guarded by finished, so the body runs at most once even when cancel and run both call it.
	 */
	private void finish() {
		synchronized (stateLock) {
			if (finished) {
				return;
			}
			finished = true;
			metadata = new ConversionMetadata();
			if (error != null) {
				String err;
				// Known error types are logged by fault message; any other throwable is logged
				// with its full stack trace.
				if (error instanceof PDFreactorException || error instanceof IOException
						|| error instanceof TransformerException || error instanceof SAXException
						|| error instanceof WebserviceFault) {
					err = getFault().getMessage();
				} else {
					StringWriter sw = new StringWriter();
					PrintWriter pw = new PrintWriter(sw);
					error.printStackTrace(pw);
					err = sw.toString();
				}
				// The message goes into the task's own log when one exists, and to the service
				// logger otherwise.
				if (log != null) {
					log.addRecord(new LogRecord(Level.SEVERE, err));
				} else {
					ServiceContext.getLogger().severe(err);
				}
			}
			if (isFailed()) {
				metadata.setError(getFault().getFaultInfo().getError());
				metadata.setErrorId(getFault().getErrorId());
			}

			if (startDate != null) {
				metadata.setTimestamp(startDate.getTime());
			}
			if (renderer != null) {
				metadata.setNumberOfPages(renderer.getNumberOfPages(false));
				metadata.setNumberOfPagesLiteral(renderer.getNumberOfPages(true));
			}
			metadata.setLog(getLog());
			if (renderer != null) {
				metadata.setExceedingContents(WebserviceExceedingContent.createArray(renderer
						.getExceedingContents()));
			}
			metadata.setKeepDocument(keepDocument);
			metadata.setMultiImage(multiImage);

			// A failed task's output is deleted; because isFailed is true, a kept document is not
			// protected in this case.
			if (storagePlugin != null) {
				if (isFailed()) {
					deleteAll();
				} else if (multiImage) {
					for (int i = 1; i <= metadata.getNumberOfPagesLiteral(); i++) {
						storagePlugin.onConversionFinished(createContext(i));
					}
				} else {
					storagePlugin.onConversionFinished(getDocumentContext());
				}
				// Summary notification and backups apply only to asynchronous tasks.
				if (!sync) {
					storagePlugin.onConversionFinished(getSummaryContext());
				}

				if (!sync) {
					storagePlugin.backup(getSummaryContext());

					if (multiImage) {
						for (int i = 1; i <= metadata.getNumberOfPagesLiteral(); i++) {
							storagePlugin.backup(createContext(i));
						}
					} else {
						storagePlugin.backup(getDocumentContext());
					}
				}
			}
			// The renderer is dropped here, so later metadata and page counts come only from the
			// metadata built above.
			ServiceContext.getConfiguration().getTaskRegistry().getRunningTasks().remove(this);
			this.renderer = null;

			if (this.statistics != null) {
				this.statistics.getConversionInfo().setId(getTaskId().toString());
				this.statistics.getConversionInfo().setSync(this.sync);
				this.statistics.getConversionInfo().setEndDate(new Date());
				if (this.statistics.getConversionInfo().getStartDate() != null) {
					// Conversion time in milliseconds: a start of 1,000 and an end of 4,500 give
					// 3,500.
					this.statistics.getConversionInfo().setConversionTime(
							this.statistics.getConversionInfo().getEndDate().getTime()
									- this.statistics.getConversionInfo().getStartDate().getTime());
				}

				if (isFailed()) {
					this.statistics.getConversionInfo().setError(getErrorMessage());
					this.statistics.getConversionInfo().setSuccess(false);
				} else {
					this.statistics.getConversionInfo().setSuccess(true);
					this.statistics.getConversionInfo().setNumberOfPages(metadata.getNumberOfPages());
					this.statistics.getConversionInfo().setNumberOfPagesLiteral(
							metadata.getNumberOfPagesLiteral());
					this.statistics.getConversionInfo().setSize(
							fileSizes.toArray(new Long[fileSizes.size()]));
				}
			}

			ServiceContext.getConfiguration().getTaskRegistry().addFinishedTask(this);
		}
	}

	/**
	 * In BULK mode all captured records are published after the conversion while holding the
	 * shared logLock. Once the task is disposed the log is released.
	 */
	private void flushLogs() {
		if (log == null || log.getRecords().isEmpty()) {
			return;
		}
		if (processingMode == ServerLogModeSetting.Mode.BULK) {
			final DefaultHandler handler = new DefaultHandler(taskId.toString());
			synchronized (logLock) {
				for (final WebserviceLog.LogRecord record : log.getRecords()) {
					handler.publish(record.getLogRecord());
				}
			}
		}
		if (disposed) {
			log = null;
		}
	}

	/**
	 * Only asynchronous tasks track progress; sync tasks report 0 until they finish.
	 */
	private void attachProgressListener() {
		if (!sync) {
			renderer.addProgressEventListener(new ProgressEventListener() {

				@Override
				public void progress(ProgressEvent event) {
					synchronized (progressLock) {
						if (event.getProgressEndValue() != progressEnd) {
							progressEnd = event.getProgressEndValue();
						}
						progressValue = event.getProgressValue();
					}
				}
			});
		}
	}

	/**
	 * Copies each non-null protocol handler from the plugin into the renderer before rendering.
	 */
	private void registerUrlHandlers() {
		final UrlStreamHandlerPlugin plugin = (UrlStreamHandlerPlugin) ServiceContext
				.getPlugin(UrlStreamHandlerPlugin.class);
		if (plugin != null) {
			final Map<String, URLStreamHandler> handlers = plugin.getUrlStreamHandlers();
			if (handlers != null) {
				for (final String protocol : handlers.keySet()) {
					URLStreamHandler handler = handlers.get(protocol);
					if (handler != null) {
						renderer.addCustomUrlStreamHandler(protocol, handler);
					}
				}
			}
		}
	}

	/**
	 * Page 0 is the whole document, -1 the summary and 1 upward single pages; the current metadata
	 * is passed along, which is null until finish builds it.
	 */
	private DocumentContext createContext(int page) {
		return ServiceContext.getInstance().getDocumentContextFactory()
				.createDocumentContext(taskId.toString(), startDate, page, getMetadata());
	}

	private DocumentContext getDocumentContext() {
		return createContext(0);
	}

	private DocumentContext getSummaryContext() {
		return createContext(-1);
	}

	private void logInfo(String message) {
		ServiceContext.getLogger().info("[Task " + getTaskId() + "] " + message);
	}
}
