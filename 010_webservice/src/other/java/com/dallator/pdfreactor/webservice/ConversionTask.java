/*
 * Runs one document conversion, meant for a worker thread, and keeps its outcome for later
 * retrieval. run() sets up logging, progress tracking and custom URL stream handlers on the
 * converter. It then renders the source either into one stream or into per-page byte arrays, and
 * keeps the output in memory or writes it through the storage plugin. Failures are recorded in a
 * field instead of being thrown. finish() copies the page counts and exceeding content out of the
 * converter and then drops it, so a later run() does nothing. Getters then serve the document or
 * its pages, discardResults and close release them, and abortOnTimeout cancels the pending future.
 */
package com.dallator.pdfreactor.webservice;

import com.dallator.pdfreactor.Exceptions.PDFreactorException;
import com.dallator.pdfreactor.events.DefaultHandler;
import com.dallator.pdfreactor.events.ProgressEvent;
import com.dallator.pdfreactor.events.ProgressEventListener;
import com.dallator.pdfreactor.exceedingcontent.ExceedingContent;
import com.dallator.pdfreactor.legacy.PDFreactor;
import com.dallator.pdfreactor.webservice.configuration.internal.Settings;
import com.dallator.pdfreactor.webservice.exceptions.ConversionAbortedFault;
import com.dallator.pdfreactor.webservice.exceptions.UnprocessableConfigurationFault;
import com.dallator.pdfreactor.webservice.exceptions.WebserviceFault;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceLog;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceResult;
import com.dallator.pdfreactor.webservice.plugin.StoragePlugin;
import com.dallator.pdfreactor.webservice.plugin.UrlStreamHandlerPlugin;
import com.dallator.pdfreactor.webservice.plugin.context.DocumentContext;
import com.dallator.pdfreactor.webservice.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URLStreamHandler;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.xml.transform.TransformerException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * setInMemory and setOutput should be called before the task is submitted, because run() reads
 * both when it decides where output goes and whether to track progress.
 */
public class ConversionTask implements Runnable {
	/**
	 * Static, so BULK-mode publishing from different tasks cannot interleave records.
	 */
	private static final Object logLock = new Object();

	private PDFreactor converter;
	private final String source;
	private final UUID taskId;
	private final StoragePlugin storage;
	private WebserviceLog log;
	private final int logLevel;

	private final boolean perPage;
	private final boolean persistent;
	private final Date created;
	private final Settings.Mode mode;

	/**
	 * Guards progressEnd and progressValue together; a progressEnd of 0 means no progress event
	 * has arrived yet.
	 */
	private final Object progressLock = new Object();
	private volatile int progressEnd = 0;
	private volatile int progressValue = 0;

	private volatile boolean finished = false;
	private volatile boolean discarded = false;
	/**
	 * Holds the first recorded failure; only abortOnTimeout replaces an existing one.
	 */
	private volatile Exception error = null;

	/**
	 * In seconds, as getDeadline multiplies it by 1000; 0 or less means no deadline.
	 */
	private volatile int timeout = 0;

	private boolean inMemory = false;
	/**
	 * result holds the whole document's bytes and pageResults holds one array per page; each is
	 * filled only when output stays in memory.
	 */
	private byte[] result = null;
	private byte[][] pageResults = null;
	/**
	 * Stream supplied by the caller; run() writes into it but never closes it.
	 */
	private OutputStream output = null;

	private int pageCount = 0;
	private int totalPages = 0;
	private ExceedingContent[] exceedingContents = null;

	private boolean closed = false;

	private Future<ConversionTask> future = null;

	/**
	 * Null persistent or perPage default to false; mode and timeout come from the configuration,
	 * and setTimeout can replace the timeout later.
	 */
	public ConversionTask(UUID taskId, PDFreactor converter, int logLevel, String source, Boolean persistent, Boolean perPage) {
		this.converter = converter;
		// Trimmed so that surrounding whitespace never reaches source-type detection or the
		// converter.
		this.source = source.trim();
		this.taskId = taskId;
		this.storage = PluginRegistry.getPlugin(StoragePlugin.class);
		this.logLevel = logLevel;
		this.created = new Date();

		this.mode = PluginRegistry.getInstance().getConfiguration().getMode();
		this.timeout = PluginRegistry.getInstance().getConfiguration().getTimeout();

		if (persistent != null)
			this.persistent = persistent;
		else
			this.persistent = false;

		if (perPage != null)
			this.perPage = perPage;
		else
			this.perPage = false;
	}

	@Override
	public void run() {
		// The converter is null once finish() has run, so a repeated run() or a run() after
		// abortOnTimeout returns at once.
		if (this.converter == null)
			return;

		try {
			// At level 4 or above no logger is attached and log stays null, so getLog returns
			// null.
			if (this.logLevel < 4) {
				this.log = new WebserviceLog();
				Logger logger = Logger.getAnonymousLogger();
				logger.setLevel(Utils.levelFromCode(this.logLevel));
				// Keeps records out of the parent handlers; they reach only the task log and, in
				// LIVE mode, the DefaultHandler.
				logger.setUseParentHandlers(false);
				// collects the converter's log records into the task's log
				logger.addHandler(new Handler() {
					@Override
					public void publish(LogRecord record) {
						// log can be cleared by flushLog after close, so late records are dropped.
						if (log != null)
							log.addRecord(record);
					}

					@Override
					public void flush() {
					}

					@Override
					public void close() throws SecurityException {
					}
				});
				// LIVE publishes records as they arrive; BULK publishes them all at once in
				// flushLog.
				if (this.mode == Settings.Mode.LIVE)
					logger.addHandler(new DefaultHandler(this.taskId.toString()));
				this.converter.setLogger(logger);
			}

			this.addProgressListener();
			this.registerUrlStreamHandlers();

			// A caller's stream wins. Otherwise a memory buffer is used when there is no storage,
			// inMemory is set, or perPage is set (pages are stored one by one). Failing all three,
			// output goes to the storage entry for context 0, the whole document.
			OutputStream os = output;
			if (os == null) {
				if (this.storage == null || this.inMemory || this.perPage)
					os = new ByteArrayOutputStream();
				else
					os = this.storage.save(createDocumentContext());
			}

			Utils.SourceType type;
			type = Utils.detectSourceType(this.source);

			if (this.perPage) {
				try {
					byte[][] resultArray = null;

					switch (type) {
					case URL:
						resultArray = converter.renderDocumentFromURLAsArray(source);
						break;
					case BASE64:
						resultArray = converter.renderDocumentFromByteArrayAsArray(Utils.decodeBase64(source));
						break;
					default:
						resultArray = converter.renderDocumentFromContentAsArray(source);
					}

					// Storage pages are numbered from 1 so that they never collide with context 0;
					// three pages are saved as contexts 1, 2 and 3.
					if (this.inMemory || this.storage == null) {
						this.pageResults = resultArray;
					}
					else {
						for (int i = 0; i < resultArray.length; i++) {
							byte[] bs = resultArray[i];
							OutputStream output = this.storage.save(this.createPageContext(i + 1));
							output.write(bs);
							output.close();
						}
					}
				}
				catch (PDFreactorException e) {
					this.setError(e);
				}
				catch (SAXException e) {
					this.setError(e);
				}
				catch (IOException e) {
					this.setError(e);
				}
				catch (TransformerException e) {
					this.setError(e);
				}
			}
			else {

				// Stays null on a malformed URL, which skips rendering and leaves that error
				// recorded.
				InputSource inputSource = null;

				try {
					inputSource = Utils.toInputSource(this.source, type);
				}
				catch (MalformedURLException e) {
					this.setError(e);
				}

				if (os != null && inputSource != null) {
					try {
						this.converter.renderDocument(inputSource, os);
					}
					catch (PDFreactorException pe) {
						this.setError(pe);
					}
					catch (SAXException se) {
						this.setError(se);
					}
					catch (IOException ie) {
						this.setError(ie);
					}
					catch (TransformerException te) {
						this.setError(te);
					}

					// Only streams the task opened itself are closed; the caller's stream stays
					// open for the caller.
					if (this.output == null) {
						try {
							os.flush();
							os.close();
						}
						catch (IOException e) {
							this.setError(e);
						}
					}

					// Storage-backed output keeps its bytes in storage, so result stays null in
					// that case.
					if ((this.storage == null || this.inMemory) && os instanceof ByteArrayOutputStream) {
						this.result = ((ByteArrayOutputStream) os).toByteArray();
						os = null;
					}
				}
			}
		}
		catch (Exception e) {
			this.setError(e);
		}
		finally {
			// finally guarantees finished is set and the converter released even when an
			// unexpected exception escapes.
			this.finish();
			this.flushLog();

			if (PluginRegistry.getConfiguration().isTaskLoggingEnabled())
				this.logInfo("Done");
		}
	}

	private void setError(Exception exception) {
		this.setErrorOverride(exception, false);
	}

	/**
	 * override lets the timeout fault replace an earlier error so callers see the abort.
	 */
	private void setErrorOverride(Exception exception, boolean override) {
		if (override || this.error == null)
			this.error = exception;
	}

	public long getCreatedTime() {
		return this.created.getTime();
	}

	public long getDeadline() {
		// For example, a timeout of 30 gives the creation time plus 30000 ms; a timeout of 0 gives
		// -1.
		return this.timeout > 0 ? this.getCreatedTime() + 1000 * this.timeout : -1;
	}

	public long getElapsedTime() {
		return new Date().getTime() - this.getCreatedTime();
	}

	public UUID getTaskId() {
		return this.taskId;
	}

	public boolean isFinished() {
		return this.finished;
	}

	public boolean hasError() {
		return error != null;
	}

	public String getErrorMessage() {
		if (hasError()) {
			return this.getFault().getMessage();
		}
		else {
			return null;
		}
	}

	/**
	 * Once finished this reports 1; before that it reports the ratio capped at 1, so 5 of 20 gives
	 * 0.25.
	 */
	public float getProgress() {
		synchronized (this.progressLock) {
			if (finished)
				return 1;
			if (progressEnd == 0)
				return 0;
			return Math.min((float) progressValue / (float) progressEnd, 1);
		}
	}

	public WebserviceLog getLog() {
		// A clone, so callers cannot alter the task's own log.
		return this.log != null ? this.log.clone() : null;
	}

	public int getPageCount() {
		return this.pageCount;
	}

	public int getTotalPages() {
		return this.totalPages;
	}

	public ExceedingContent[] getExceedingContents() {
		return this.exceedingContents;
	}

	public WebserviceResult toResult() {
		return new WebserviceResult(this.getFault().getMessage(), this.getLog());
	}

	public void setInMemory(boolean inMemory) {
		this.inMemory = inMemory;
	}

	public void setOutput(OutputStream output) {
		this.output = output;
	}

	public byte[] getDocument(OutputStream outputStream) throws UnprocessableConfigurationFault {
		// Page 0 is the context used for the whole document.
		return this.getPage(outputStream, 0);
	}

	/**
	 * Checks run in this order: an error throws its fault; in-memory page arrays give null (they
	 * are read with getPages); an in-memory document is returned whatever the page number; page 0
	 * of a per-page task gives null. Otherwise the page is loaded from storage into a new buffer,
	 * or into the caller's stream, in which case null is returned.
	 */
	public byte[] getPage(OutputStream outputStream, int pageNumber) throws UnprocessableConfigurationFault {
		if (this.isFailed())
			throw this.getFault();

		if (this.pageResults != null)
			return null;

		if (this.result != null)
			return this.result;

		if (this.perPage && pageNumber == 0)
			return null;

		byte[] result = null;

		try {
			if (outputStream == null) {
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				this.copyPageTo(buffer, pageNumber);
				result = buffer.toByteArray();
			}
			else {
				this.copyPageTo(outputStream, pageNumber);
			}
		}
		catch (IOException ie) {
			throw UnprocessableConfigurationFault.create(ie, this.getLog());
		}

		return result;
	}

	public byte[] getDocumentBytes() throws UnprocessableConfigurationFault {
		return this.getDocument(null);
	}

	public byte[][] getPages() throws UnprocessableConfigurationFault {
		// Pages stored in storage are loaded one by one from page 1 to getTotalPages().
		if (!this.perPage || this.result != null) {
			return null;
		}
		if (this.pageResults != null) {
			return this.pageResults;
		}

		byte[][] buffer = new byte[this.getTotalPages()][];
		for (int i = 0; i < this.getTotalPages(); i++) {
			buffer[i] = this.getPage(null, i + 1);
		}

		return buffer;
	}

	public boolean discard() {
		return this.discardResults(false);
	}

	/**
	 * With a caller's stream and inMemory set, there is nothing to release, so the task is only
	 * marked discarded. Persistent results are kept unless force is set or the task failed.
	 * In-memory results are dropped; otherwise the storage entries are deleted, either pages 1 to
	 * totalPages or context 0.
	 */
	public boolean discardResults(boolean force) {
		if (this.hasOutput() && this.inMemory) {
			this.discarded = true;
			return this.discarded;
		}

		if (!this.persistent || force || this.isFailed()) {
			if (this.result != null || this.pageResults != null) {
				this.result = null;
				this.pageResults = null;
			}
			else if (this.storage != null) {
				if (this.perPage) {
					for (int i = 1; i <= this.getTotalPages(); i++) {
						this.storage.delete(this.createPageContext(i));
					}
				}
				else {
					this.storage.delete(this.createDocumentContext());
				}
			}

			this.discarded = true;
			return this.discarded;
		}
		else {
			return false;
		}
	}

	/**
	 * Runs only once, and force-discards even persistent results.
	 */
	public synchronized void close() {
		if (this.closed)
			return;

		if (!this.discarded)
			this.discardResults(true);
		this.result = null;
		this.closed = true;
	}

	/**
	 * Returns null when nothing failed; other exceptions are wrapped together with the current
	 * log.
	 */
	public UnprocessableConfigurationFault getFault() {
		if (this.error == null)
			return null;

		if (this.error instanceof UnprocessableConfigurationFault)
			return (UnprocessableConfigurationFault) this.error;
		else
			return UnprocessableConfigurationFault.create(this.error, this.getLog());
	}

	public boolean isFailed() {
		return this.error != null;
	}

	private boolean hasOutput() {
		return this.output != null;
	}

	private void finish() {
		if (this.finished)
			return;

		// Stack traces are logged only for unexpected exception types; converter and webservice
		// faults are left to the fault message.
		if (this.error != null && !(error instanceof PDFreactorException) && !(error instanceof WebserviceFault)) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			this.error.printStackTrace(pw);
			PluginRegistry.getInstance().getLogger().severe(sw.toString());
		}

		// Read before the converter is dropped, since nothing can query it afterwards.
		this.pageCount = converter.getNumberOfPages(false);
		this.totalPages = converter.getNumberOfPages(true);
		this.exceedingContents = converter.getExceedingContents();

		this.converter = null;

		this.finished = true;
	}

	private void flushLog() {
		// In BULK mode every record is published in one block under the shared logLock.
		if (this.log != null && !this.log.getRecords().isEmpty()) {
			if (this.mode == Settings.Mode.BULK) {
				DefaultHandler handler = new DefaultHandler(this.taskId.toString());
				synchronized (logLock) {
					for (WebserviceLog.LogRecord record : this.log.getRecords()) {
						handler.publish(record.getLogRecord());
					}
				}
			}

			// After close the log is released, since no caller will read it again.
			if (this.closed)
				this.log = null;
		}
	}

	private void addProgressListener() {
		// No listener is added for in-memory tasks, so getProgress stays 0 until finish() runs.
		if (this.inMemory)
			return;

		this.converter.addProgressEventListener(new ProgressEventListener() {
			@Override
			public void progress(ProgressEvent event) {
				synchronized (progressLock) {
					if (event.getProgressEndValue() != progressEnd)
						progressEnd = event.getProgressEndValue();
					progressValue = event.getProgressValue();
				}
			}
		});
	}

	/**
	 * Each non-null handler is registered under its protocol key so the converter can resolve
	 * those URL schemes.
	 */
	private void registerUrlStreamHandlers() {
		UrlStreamHandlerPlugin plugin = PluginRegistry.getPlugin(UrlStreamHandlerPlugin.class);
		if (plugin != null) {
			Map<String, URLStreamHandler> map = plugin.getUrlStreamHandlers();
			if (map != null) {
				for (String protocol : map.keySet()) {
					URLStreamHandler handler = map.get(protocol);
					if (handler != null) {
						this.converter.addCustomUrlStreamHandler(protocol, handler);
					}
				}
			}
		}
	}

	/**
	 * Returns false on a recorded error, a null stream, or a missing storage entry; otherwise
	 * copies in 4096-byte chunks. The target is flushed and the input closed even when the copy
	 * throws.
	 */
	private boolean copyPageTo(OutputStream outputStream, int pageNumber) throws IOException {
		if (this.hasError() || outputStream == null)
			return false;

		InputStream inputStream = null;
		try {
			inputStream = this.storage.load(this.createPageContext(pageNumber));
			if (inputStream == null)
				return false;

			byte[] b = new byte[4096];
			int n = 0;
			while ((n = inputStream.read(b)) != -1) {
				outputStream.write(b, 0, n);
			}
		}
		finally {
			if (outputStream != null)
				outputStream.flush();
			if (inputStream != null)
				inputStream.close();
		}

		return true;
	}

	/**
	 * Storage contexts are keyed by task id, creation date and page number.
	 */
	private DocumentContext createPageContext(int pageNumber) {
		return PluginRegistry.getInstance().getContextFactory().createStorageContext(this.taskId.toString(), this.created, pageNumber);
	}

	private DocumentContext createDocumentContext() {
		return this.createPageContext(0);
	}

	private void logInfo(String message) {
		PluginRegistry.getLogger().info("[Task " + this.getTaskId() + "] " + message);
	}

	public void setFuture(Future<ConversionTask> future) {
		// Only the first future is kept; later calls are ignored.
		if (this.future != null)
			return;

		this.future = future;
	}

	/**
	 * Blocks until the conversion finishes; it does nothing if no future was set.
	 */
	public void awaitFuture() throws InterruptedException, ExecutionException {
		if (this.future != null)
			this.future.get();
	}

	/**
	 * Synchronized and skipped once finished. The timeout fault overrides any earlier error,
	 * finish() records the counts and drops the converter, and cancel(true) interrupts the worker.
	 * That worker's own finish() later returns early because finished is already true.
	 */
	public synchronized void abortOnTimeout() {
		if (this.finished)
			return;

		if (PluginRegistry.getConfiguration().isTaskLoggingEnabled())
			this.logInfo("Cancelling due to timeout (" + this.timeout + "s)");

		this.setErrorOverride(ConversionAbortedFault.create(this.timeout, this.getLog()), true);
		this.finish();
		if (this.future != null)
			this.future.cancel(true);
	}

	/**
	 * Changes only what getDeadline reports; the conversion itself never reads it.
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
}
