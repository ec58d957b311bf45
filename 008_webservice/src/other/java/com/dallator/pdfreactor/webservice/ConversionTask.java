/*
 * Runs one document conversion on a worker thread and then holds its outcome, so the result can be
 * fetched or deleted later. `create` builds a runnable task. `restore` rebuilds an already
 * finished one from a stored context, and running it does nothing. `run` calls `prepare`, converts
 * the document into a callback stream, a caller stream, the storage provider or memory, and always
 * ends in `finish`, which fills the metadata, notifies storage and statistics and deregisters the
 * task. `cancel`, `cancelOnTimeout`, `deleteStored`, `dispose` and `finish` share
 * `conversionLock`, so they run one at a time.
 */
package com.dallator.pdfreactor.webservice;

import com.dallator.pdfreactor.Configuration;
import com.dallator.pdfreactor.Exceptions.PDFreactorException;
import com.dallator.pdfreactor.PDFreactor;
import com.dallator.pdfreactor.Result;
import com.dallator.pdfreactor.events.ProgressEvent;
import com.dallator.pdfreactor.events.ProgressEventListener;
import com.dallator.pdfreactor.webservice.callback.CallbackDispatcher;
import com.dallator.pdfreactor.webservice.clients.AssetPackage;
import com.dallator.pdfreactor.webservice.clients.ConversionContext;
import com.dallator.pdfreactor.webservice.clients.CountingOutputStream;
import com.dallator.pdfreactor.webservice.clients.WebserviceUtils;
import com.dallator.pdfreactor.webservice.configuration.ConfigurationParams.ServerLogModeParam;
import com.dallator.pdfreactor.webservice.exceptions.DocumentNotFoundFault;
import com.dallator.pdfreactor.webservice.exceptions.FaultFactory;
import com.dallator.pdfreactor.webservice.exceptions.UnprocessableConfigurationFault;
import com.dallator.pdfreactor.webservice.exceptions.WebserviceFault;
import com.dallator.pdfreactor.webservice.jaxb.ConversionMetadata;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceConnection;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceExceedingContent;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceLog;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceMissingResource;
import com.dallator.pdfreactor.webservice.plugin.StorageProvider;
import com.dallator.pdfreactor.webservice.plugin.UrlStreamHandlerProvider;
import com.dallator.pdfreactor.webservice.plugin.event.DocumentInfo;
import com.dallator.pdfreactor.webservice.statistics.ConversionRecord;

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

import org.xml.sax.SAXException;

public class ConversionTask implements Runnable {
    /**
     * Shared by every task so that bulk log flushes from different tasks publish their records
     * without interleaving.
     */
    private static final Object bulkLogLock = new Object();

    private final UUID taskId;
    private final StorageProvider storageProvider;
    private final boolean multiImage;
    private final boolean keepDocument;
    private final ServerLogModeParam.Mode serverLogMode;
    /**
     * Guards the pair `progressEnd`/`progressValue`, so `getProgress` never divides a value by the
     * end value of a different event.
     */
    private final Object progressLock = new Object();
    /**
     * Serializes the state changes from finishing, cancelling, deleting and disposing, which can
     * come from the worker thread, the watchdog or request threads.
     */
    private final Object conversionLock = new Object();
    /**
     * Taken from `System.nanoTime`, so it only gives the task's age relative to other nanoTime
     * readings, not a wall-clock time.
     */
    private final long createdNanos;
    private volatile int progressEnd = 0;
    private volatile int progressValue = 0;
    private volatile boolean finished = false;
    private volatile boolean documentDeleted = false;
    /**
     * Page numbers (1-based) already removed from storage, so `deleteStored` can tell when every
     * page is gone and skip pages it already deleted.
     */
    private volatile Set<Integer> deletedPages = new HashSet<Integer>();
    /**
     * Holds the first recorded failure only, unless a later `recordError` call asks to override
     * it.
     */
    private volatile Throwable error = null;
    /**
     * Limit in seconds. Zero or less means no deadline.
     */
    private volatile int timeLimit = 0;
    private volatile ConversionMetadata metadata = null;
    /**
     * Non-null only between `create` and `prepare`. `run` returns at once when it is null.
     */
    private volatile ConversionContext request = null;
    private volatile PDFreactor converter = null;
    private volatile Configuration configuration = null;
    private volatile Result result = null;
    private volatile String documentUrl = null;
    private volatile Configuration.LogLevel logLevel = Configuration.LogLevel.NONE;
    private volatile Date startDate = null;
    private volatile Date endDate = null;
    private volatile CallbackDispatcher completionHook = null;
    private volatile AssetPackage preProcessor = null;
    private WebserviceLog log = null;
    private ConversionRecord statistics = null;
    private boolean sync = false;
    /**
     * In-memory output of a single-document conversion, kept when there is no storage provider or
     * the conversion is synchronous.
     */
    private byte[] documentBytes = null;
    /**
     * In-memory pages of a multi-image conversion, kept when the pages were not written to
     * storage.
     */
    private byte[][] documentArray = null;
    private OutputStream outputStream = null;
    private boolean disposed = false;
    private Future<ConversionTask> future = null;
    /**
     * Byte counts of each written output, one per page for stored multi-image results, reported to
     * the statistics record on success.
     */
    private List<Long> documentSizes = new LinkedList<Long>();

    /**
     * Only this factory sets `request`, so only tasks built here actually convert when run.
     */
    public static ConversionTask create(ConversionContext request) {
        ConversionTask task = new ConversionTask(request);
        task.request = request;
        return task;
    }

    /**
     * Rebuilds a task that is already finished, for example from persisted state. `request` stays
     * null, so `run` is a no-op, and the task is reported to the conversion manager as finished at
     * once.
     */
    public static ConversionTask restore(ConversionContext context) {
        ConversionTask task = new ConversionTask(context);
        task.finished = true;
        task.sync = false;
        task.metadata = context.getMetadata();
        task.startDate = context.getCreationDate();
        WebserviceContext.getConfiguration().getConversionManager().taskFinished(task);
        // Pages listed in the context are marked as deleted, so later deletions skip them and
        // count them toward "all pages gone".
        if (context.getMetadata().isMultiImage()) {
            task.deletedPages.addAll(context.getPageSet());
        }

        // The stored error is turned back into an exception so that `isFailed` and `getFault`
        // behave as they did before. A plain `Exception` carrying the stored message is the
        // fallback when no specific type can be rebuilt.
        if (context.getMetadata().getErrorId() != null && context.getMetadata().getError() != null) {
            Exception ex = WebserviceUtils.createException(context.getMetadata());
            if (ex == null) {
                ex = new Exception(context.getMetadata().getError());
            }
            task.error = ex;
        }
        return task;
    }

    /**
     * Reads the server-wide storage provider, log mode and default time limit, and starts metadata
     * with the conversion name, this task's id and the content type.
     */
    private ConversionTask(ConversionContext context) {
        this.taskId = context.getUuid();
        this.storageProvider = WebserviceContext.getProvider2(StorageProvider.class);
        this.serverLogMode = WebserviceContext.getConfiguration().getServerLogModeParam();
        this.timeLimit = WebserviceContext.getConfiguration().getTimeLimit();
        this.createdNanos = System.nanoTime();
        this.keepDocument = context.isKeepDocument();
        this.multiImage = context.isMultiImage();
        this.metadata = new ConversionMetadata();
        metadata.setConversionName(context.getConversionName());
        metadata.setDocumentId(getId().toString());
        metadata.setContentType(context.getContentType());
    }

    public long getCreatedNanos() {
        return createdNanos;
    }

    /**
     * All failures are stored through `recordError` instead of being thrown. The `finally` block
     * runs even after the early `return` in the catch, so `finish` and `flushLog` happen on every
     * path past `prepare`.
     */
    public void run() {
        if (request == null) {
            return;
        }

        // `prepare` clears `request`, so a second call to `run` stops at the guard above.
        prepare();

        OutputStream os = null;
        try {
            // The per-task log collects records for the client. In LIVE mode records also go
            // straight to a server handler, while in BULK mode they are published later by
            // `flushLog`.
            if (logLevel != Configuration.LogLevel.NONE) {
                log = new WebserviceLog();
                Logger logger = WebserviceUtils.getLogger(WebserviceUtils.toLevel(logLevel));
                logger.addHandler(new Handler() {
                    public void publish(LogRecord record) {
                        // The null check matters because `log` can be replaced with null by
                        // `flushLog` after disposal while the logger still holds this handler.
                        if (log != null) {
                            log.addRecord(record);
                        }
                    }

                    public void flush() {
                    }

                    public void close() throws SecurityException {
                    }
                });
                if (serverLogMode == ServerLogModeParam.Mode.LIVE) {
                    logger.addHandler(WebserviceContext.getConfiguration().getHandlerFactory().createHandler(taskId.toString()));
                }
                configuration.setLogger(logger);
            }

            attachProgressListener();
            attachUrlHandlers();

            completionHook.start(this, log);

            if (preProcessor != null) {
                preProcessor.configure(configuration);
            }

            // Output target priority: the callback's stream, then a stream set through
            // `setOutputStream`, then a storage file for single documents, and otherwise an
            // in-memory buffer.
            os = completionHook.getOutputStream();
            if (os == null) {
                os = outputStream;
            }
            if (os == null) {
                if (storageProvider != null && !multiImage) {
                    DocumentInfo documentInfo = getWholeDocumentInfo();
                    os = storageProvider.save(documentInfo);
                } else {
                    os = new ByteArrayOutputStream();
                }
            }

            WebserviceUtils.ReferenceKind kind = WebserviceUtils.getReferenceKind(documentUrl);

            // A path or relative reference is rejected by throwing. The outer catch records it as
            // the task's error, and `finish` still runs.
            if(kind == WebserviceUtils.ReferenceKind.PATH) {
                throw new PDFreactorException(String.format("Relative URLs or file system paths as input documents cannot be converted (document path: \"%s\"). Use an absolute URL (e.g. starting with \"http://\" to load a document from the network or \"file://\" to load it from the file system).", WebserviceUtils.toFilePath(documentUrl)));
            }

            configuration.setDocument(documentUrl);

            // Multi-image results come back as one byte array per page from `getDocumentArray`, so
            // `os` is not used on this branch.
            if (multiImage) {
                try {
                    byte[][] documentArray = null;
                    switch(kind) {
                        case URL:
                            result = converter.convert(configuration);
                            documentArray = result.getDocumentArray();
                            break;
                        case BASE64:
                            configuration.setDocument(WebserviceUtils.extractBase64(documentUrl));
                            result = converter.convert(configuration);
                            documentArray = result.getDocumentArray();
                            break;
                        default:
                            result = converter.convert(configuration);
                            documentArray = result.getDocumentArray();
                            break;
                    }
                    // Asynchronous conversions with storage write each page to its own storage
                    // entry, numbered from 1, and record its size. Otherwise the pages stay in
                    // memory for `getDocumentArray`.
                    if (!sync && storageProvider != null) {
                        for (int i = 0; i < documentArray.length; i++) {
                            byte[] in = documentArray[i];
                            DocumentInfo documentInfo = getDocumentInfo(i + 1);
                            OutputStream pageStream = new CountingOutputStream(storageProvider.save(documentInfo));
                            pageStream.write(in);
                            pageStream.close();
                            documentSizes.add(((CountingOutputStream) pageStream).getCount());
                        }
                    } else {
                        this.documentArray = documentArray;
                    }
                } catch (PDFreactorException ex) {
                    recordError(ex);
                } catch (SAXException ex) {
                    recordError(ex);
                } catch (IOException ex) {
                    recordError(ex);
                } catch (TransformerException ex) {
                    recordError(ex);
                }
            } else {
                // Wrapping counts the bytes written, so the document size can be reported to
                // statistics.
                if(os != null) {
                    os = new CountingOutputStream(os);
                }
                try {
                    configuration.setDocument(WebserviceUtils.toUrl(documentUrl, kind));
                } catch (MalformedURLException ex) {
                    recordError(ex);
                    configuration.setDocument((String) null);
                }
                if (os != null && configuration.getDocument() != null) {
                    try {
                        result = converter.convert(configuration, os);
                    } catch (PDFreactorException ex) {
                        ex.printStackTrace();
                        recordError(ex);
                    } catch (SAXException ex) {
                        recordError(ex);
                    } catch (IOException ex) {
                        recordError(ex);
                    } catch (TransformerException ex) {
                        recordError(ex);
                    }
                    // When the output went to the in-memory buffer, the bytes are copied out for
                    // `writeDocument`. Clearing `os` then skips the size recording below.
                    if ((storageProvider == null || sync) && os instanceof CountingOutputStream && ((CountingOutputStream) os).getWrapped() instanceof ByteArrayOutputStream) {
                        documentBytes = ((ByteArrayOutputStream) ((CountingOutputStream) os).getWrapped()).toByteArray();
                        os = null;
                    }

                    if(os instanceof CountingOutputStream) {
                        this.documentSizes.add(((CountingOutputStream)os).getCount());
                    }

                }
            }
        } catch (Throwable t) {
            recordError(t);
            return;
        } finally {
            // Only file-backed streams, bare or inside the counting wrapper, are closed here.
            // Callback, caller and storage streams are left to whoever supplied them.
            if (os != null && (os instanceof FileOutputStream || os instanceof CountingOutputStream && ((CountingOutputStream) os).getWrapped() instanceof FileOutputStream)) {
                try { os.close(); } catch (Exception e) { }
            }
            finish();
            flushLog();
            if (WebserviceContext.getConfiguration().getDebugParam()) {
                // Example: added 2.5 s ago and ran for 1.2 s gives "Done (added 2.5 seconds ago,
                // ran for 1.2 seconds)".
                log("Done (added " + ((System.nanoTime() - getCreatedNanos()) / 1E09F) + " seconds ago, " + (getElapsedMillis() > 0 ? "ran for " + (getElapsedMillis() / 1000.0f) + " seconds" : "did not run") + ")");
            }
        }
    }

    /**
     * Returns -1 until `prepare` has stamped the start date.
     */
    public long getStartMillis() {
        if(startDate != null) {
            return startDate.getTime();
        } else {
            return -1;
        }
    }

    /**
     * Example: a 30-second limit and a start at 1,000,000 ms give a deadline of 1,030,000 ms. The
     * result is -1 when there is no limit or the task has not started.
     */
    public long getDeadlineMillis() {
        if (timeLimit > 0 && getStartMillis() > 0) {
            return getStartMillis() + timeLimit * 1000;
        } else {
            return -1;
        }
    }

    /**
     * Returns -1 before the task starts, and the debug message in `run` reports that case as "did
     * not run".
     */
    public long getElapsedMillis() {
        if(getStartMillis() > 0) {
            return new Date().getTime() - getStartMillis();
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
        return error != null;
    }

    /**
     * Returns the message of the wrapped fault from `getFault`, not the raw throwable's message.
     */
    public String getErrorMessage() {
        if (hasError()) {
            return getFault().getMessage();
        } else {
            return null;
        }
    }

    /**
     * Capped just below 1 while running, so only a finished task, including a failed or cancelled
     * one, reports 1. Example: value 50 and end 40 give min(1.25, 0.9999) = 0.9999. Before the
     * first progress event, or for sync tasks with no listener, it reports 0.
     */
    public float getProgress() {
        synchronized (progressLock) {
            if (finished) {
                return 1;
            }
            if (progressEnd == 0) {
                return 0;
            }
            return Math.min(((float) progressValue / (float) progressEnd), 0.9999F);
        }
    }

    /**
     * Returns a clone, so callers do not hold the live log that the handler keeps appending to.
     */
    public WebserviceLog getLogSnapshot() {
        return log != null ? log.clone() : null;
    }

    public void setSync2(boolean sync) {
        this.sync = sync;
    }

    public void setOutputStream(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    public void setStatistics(ConversionRecord statistics) {
        this.statistics = statistics;
    }

    public ConversionRecord getStatistics() {
        return statistics;
    }

    public byte[] writeDocument(OutputStream out) throws UnprocessableConfigurationFault, DocumentNotFoundFault {
        return writeDocumentPart(out, 0);
    }

    /**
     * Checks run in order: failure throws the fault, in-memory pages return null (use
     * `getDocumentArray`), and in-memory bytes are returned whatever `page` is. A multi-image
     * request for page 0 returns null. Otherwise the stored entry is streamed. With a null `out`
     * the stored bytes are returned, and with a non-null `out` they are written there and null is
     * returned.
     */
    public byte[] writeDocumentPart(OutputStream out, int page) throws UnprocessableConfigurationFault, DocumentNotFoundFault {
        if (isFailed()) {
            throw getFault();
        }
        if (documentArray != null) {
            return null;
        }
        if (documentBytes != null) {
            return documentBytes;
        }

        if (multiImage && page == 0) {
            return null;
        }

        // This local shadows the field on purpose, so reading from storage never caches the bytes
        // on the task.
        byte[] documentBytes = null;

        boolean success;

        try {
            if (out == null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                success = copyStored(baos, page);
                documentBytes = baos.toByteArray();
            } else {
                success = copyStored(out, page);
            }
        } catch (IOException e) {
            throw FaultFactory.createUnprocessableConfigurationFaultWithLog(metadata, e, getLogSnapshot());
        }
        // A missing stored entry, or a task that failed meanwhile, makes `copyStored` return false
        // and becomes a not-found fault naming the page.
        if (!success) {
            throw FaultFactory.createIndexedDocumentNotFoundFault(getId().toString(), page);
        }

        return documentBytes;
    }

    public byte[] getDocumentBytes() throws UnprocessableConfigurationFault, DocumentNotFoundFault {
        return writeDocument(null);
    }

    /**
     * Returns null for single-document tasks or when in-memory bytes exist. Otherwise the pages
     * come from memory or are loaded one by one from storage. Example: 3 literal pages fill
     * indices 0 to 2 from stored pages 1 to 3.
     */
    public byte[][] getDocumentArray() throws UnprocessableConfigurationFault, DocumentNotFoundFault {
        if (multiImage && documentBytes == null) {
            if (documentArray != null) {
                return documentArray;
            } else {
                byte[][] result = new byte[getMetadata().getNumberOfPagesLiteral()][];
                for (int i = 0; i < getMetadata().getNumberOfPagesLiteral(); i++) {
                    byte[] pageBytes = writeDocumentPart(null, i + 1);
                    result[i] = pageBytes;
                }
                return result;
            }
        } else {
            return null;
        }
    }

    public boolean deleteDocument() {
        return deleteStored(0, false);
    }

    public boolean deletePage(int page) {
        return deleteStored(page, false);
    }

    public boolean deleteDocument(boolean force) {
        return deleteStored(0, force);
    }

    /**
     * Returns whether the whole document now counts as deleted. Page 0 means the whole document,
     * and `ignoreKeepDocument` forces deletion of all pages even when the document is marked to be
     * kept.
     */
    public boolean deleteStored(int page, boolean ignoreKeepDocument) {
        synchronized(conversionLock) {
            // A synchronous task that wrote to a caller stream has nothing stored, so it is only
            // marked deleted.
            if (hasOutputStream() && sync) {
                documentDeleted = true;
                return documentDeleted;
            }
            // Kept documents survive a normal delete unless the conversion failed.
            if (keepDocument && !ignoreKeepDocument && !isFailed()) {
                return false;
            }
            // In-memory results are dropped. The return value still reflects whatever
            // `documentDeleted` already was.
            if (documentBytes != null || documentArray != null) {
                documentBytes = null;
                documentArray = null;
            } else {
                if (storageProvider != null) {
                    if (multiImage) {
                        // A single page is removed only for a normal delete of a positive page on
                        // a successful task. Any other call removes every page from 1 to the
                        // literal page count.
                        if (!ignoreKeepDocument && page > 0 && !isFailed()) {
                            storageProvider.delete(getDocumentInfo(page));
                            deletedPages.add(page);
                        } else {
                            for (int i = 1; i <= getMetadata().getNumberOfPagesLiteral(); i++) {
                                storageProvider.delete(getDocumentInfo(i));
                                deletedPages.add(i);
                            }
                        }
                        // Once every page is gone, the whole-document entry (page 0) is removed
                        // too, and the document counts as deleted.
                        if (deletedPages.size() == getMetadata().getNumberOfPagesLiteral()) {
                            storageProvider.delete(getDocumentInfo(0));
                            documentDeleted = true;
                        }
                    } else {
                        storageProvider.delete(getWholeDocumentInfo());
                        documentDeleted = true;
                    }
                    // For asynchronous tasks the merged entry (page -1) and any pages not yet
                    // recorded as deleted are also removed.
                    if ((ignoreKeepDocument || !keepDocument) && !sync && documentDeleted) {
                        storageProvider.delete(getMergedDocumentInfo());
                        for (int i = 1; i <= getMetadata().getNumberOfPagesLiteral(); i++) {
                            if (!deletedPages.contains(i)) {
                                storageProvider.delete(getDocumentInfo(i));
                            }
                        }
                        documentDeleted = true;
                    }
                }
            }
            return documentDeleted;
        }
    }

    public void dispose() {
        dispose(false);
    }

    /**
     * Idempotent through `disposed`. Without `force`, stored output that has not already been
     * deleted is removed first, ignoring `keepDocument`. Then the in-memory results, converter and
     * metadata are released.
     */
    public void dispose(boolean force) {
        synchronized (conversionLock) {
            if (disposed) {
                return;
            }
            if (!force && !documentDeleted) {
                deleteStored(0, true);
            }
            documentBytes = null;
            documentArray = null;
            converter = null;
            metadata = null;
            disposed = true;
        }
    }

    /**
     * A stored fault is returned as is. Any other throwable is wrapped with the metadata and a log
     * snapshot, building a new fault on each call.
     */
    public UnprocessableConfigurationFault getFault() {
        if (error == null) {
            return null;
        }
        if (error instanceof UnprocessableConfigurationFault) {
            return (UnprocessableConfigurationFault) error;
        } else {
            return FaultFactory.createUnprocessableConfigurationFaultWithLog(metadata, error, getLogSnapshot());
        }
    }

    public boolean isFailed() {
        return error != null;
    }

    /**
     * Only the first future is kept, so later calls cannot swap the future that `cancel`
     * interrupts.
     */
    public void setFuture(Future<ConversionTask> future) {
        if (this.future == null) {
            this.future = future;
        }
    }

    /**
     * Blocks until the conversion's future completes. It does nothing when no future was set.
     */
    public void awaitFuture() throws InterruptedException, ExecutionException {
        if (future != null) {
            future.get();
        }
    }

    /**
     * The abort fault overrides any earlier error, so a timed-out task always reports the timeout.
     * A task that already finished is left untouched.
     */
    public void cancelOnTimeout() {
        synchronized(conversionLock) {
            if (finished) {
                return;
            }
            if (WebserviceContext.getConfiguration().getDebugParam()) {
                log("Cancelling due to timeout (" + timeLimit + "s)");
            }
            recordError(FaultFactory.createConversionAbortedFault(metadata, timeLimit, getLogSnapshot()), true);
            cancel();
        }
    }

    /**
     * Finishes the task first, so metadata and storage are settled, and then interrupts the worker
     * through the future. Calling it again, or after completion, does nothing.
     */
    public void cancel() {
        synchronized (conversionLock) {
            if (finished) {
                return;
            }
            if (WebserviceContext.getConfiguration().getDebugParam()) {
                log("Cancelling now");
            }
            finish();
            if (future != null) {
                future.cancel(true);
            }
        }
    }

    public void setTimeLimit(int timeLimit) {
        this.timeLimit = timeLimit;
    }

    public ConversionMetadata getMetadata() {
        return metadata;
    }

    @Override
    public String toString() {
        return "Task " + getId() + " (Started: " + new Date(createdNanos) + ")";
    }

    private void recordError(Throwable error) {
        recordError(error, false);
    }

    /**
     * By default the first error wins, so follow-up failures do not hide the root cause.
     */
    private void recordError(Throwable error, boolean overrideError) {
        if (overrideError || this.error == null) {
            this.error = error;
        }
    }

    /**
     * Returns false instead of throwing when the task has failed, `out` is null or storage has no
     * entry for the page. The caller's stream is flushed but not closed, while the stored input is
     * closed.
     */
    private boolean copyStored(OutputStream out, int pageIndex) throws IOException, DocumentNotFoundFault {
        if (hasError() || out == null) {
            return false;
        }

        InputStream in = null;
        try {
            in = storageProvider.load(getDocumentInfo(pageIndex));
            if (in == null) {
                return false;
            }
            in = new BufferedInputStream(in);
            out = new BufferedOutputStream(out);
            byte[] buf = new byte[8192];
            int off = 0;
            int i;
            while ((i = in.read(buf)) != -1) {
                out.write(buf, off, i);
            }
        } finally {
            // The buffered wrapper must be flushed, or bytes still in its buffer would never reach
            // the caller's stream.
            if (out != null) {
                out.flush();
            }
            if (in != null) {
                in.close();
            }
        }

        return true;
    }

    private boolean hasOutputStream() {
        return outputStream != null;
    }

    /**
     * Copies everything `run` needs out of the request and then drops it. Debug mode forces
     * PERFORMANCE logging whatever log level the request asked for.
     */
    private void prepare() {
        request.prepareConfiguration();

        startDate = new Date();
        converter = new PDFreactor();
        configuration = request.getConfiguration();
        logLevel = (request.isDebugMode() ? Configuration.LogLevel.PERFORMANCE : request.getLogLevel());
        completionHook = request.getCallbacks();
        preProcessor = request.getAssetPackage();
        metadata.setStartDate(startDate);

        if (request.getDocument() != null) {
            documentUrl = request.getDocument().trim();
        } else {
            documentUrl = null;
        }

        request = null;

        // Registration comes after the start date is set, because `getDeadlineMillis` returns -1
        // without it.
        WebserviceContext.getConfiguration().getConversionManager().getWatchdog().watch(this);

        if (statistics != null) {
            statistics.getRecord().setStartDate(startDate);
            statistics.getRecord().setId(getId().toString());
            WebserviceContext.getStatisticsManager2().onConversionStarted(getId().toString(), statistics, metadata);
        }
    }

    /**
     * Runs at most once, whether reached through `run` or `cancel`. It settles the error log
     * entry, the metadata, the storage notifications, the watchdog, the statistics and the
     * callbacks, in that order.
     */
    private void finish() {
        synchronized(conversionLock) {
            if (finished) {
                return;
            }

            endDate = new Date();
            finished = true;

            if(error != null) {
                String message = null;

                // Known conversion and fault types are logged with the fault message. Anything
                // else is logged with its full stack trace.
                if (error instanceof PDFreactorException || error instanceof IOException || error instanceof TransformerException || error instanceof SAXException || error instanceof WebserviceFault) {
                    message = getFault().getMessage();
                } else {
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    error.printStackTrace(pw);
                    message = sw.toString();
                }
                if (log != null) {
                    log.addRecord(new LogRecord(Level.SEVERE, message));
                } else {
                    WebserviceContext.getLogger2().severe(message);
                }
            }

            if (isFailed()) {
                metadata.setError(getFault().getFaultInfo().getError());
                metadata.setErrorId(getFault().getErrorId());
            }

            if(startDate != null) {
                metadata.setTimestamp(startDate.getTime());
            }
            metadata.setEndDate(endDate);
            // Page counts are copied from the result before the storage loops below, which rely on
            // `getNumberOfPagesLiteral`.
            if (result != null) {
                metadata.setNumberOfPages(result.getNumberOfPages());
                metadata.setNumberOfPagesLiteral(result.getNumberOfPagesLiteral());
                metadata.setJavaScriptExports(result.getJavaScriptExports());
                metadata.setExceedingContents(WebserviceExceedingContent.createArray(result.getExceedingContents()));
                metadata.setMissingResources(WebserviceMissingResource.createArray(result.getMissingResources()));
                metadata.setConnections(WebserviceConnection.createArray(result.getConnections()));
            }
            metadata.setLog(getLogSnapshot());
            metadata.setKeepDocument(keepDocument);
            metadata.setMultiImage(multiImage);

            if (storageProvider != null) {
                // Failed output is deleted, and since the task has failed, `keepDocument` does not
                // prevent it.
                if (isFailed()) {
                    deleteDocument();
                } else {
                    if (multiImage) {
                        for (int i = 1; i <= metadata.getNumberOfPagesLiteral(); i++) {
                            storageProvider.onDocumentFinished(getDocumentInfo(i));
                        }
                    } else {
                        storageProvider.onDocumentFinished(this.getWholeDocumentInfo());
                    }
                }
                // Asynchronous results have a merged entry (page -1) that is finished and backed
                // up together with the page or whole-document entries.
                if (!this.sync) {
                    DocumentInfo mergedInfo = this.getMergedDocumentInfo();
                    storageProvider.onDocumentFinished(mergedInfo);
                }
                if (!this.sync) {
                    DocumentInfo mergedInfo = this.getMergedDocumentInfo();
                    storageProvider.backup(mergedInfo);
                    if (multiImage) {
                        for (int i = 1; i <= metadata.getNumberOfPagesLiteral(); i++) {
                            storageProvider.backup(getDocumentInfo(i));
                        }
                    } else {
                        storageProvider.backup(getWholeDocumentInfo());
                    }
                }
            }

            WebserviceContext.getConfiguration().getConversionManager().getWatchdog().unwatch(this);
            converter = null;

            if (statistics != null) {
                statistics.getRecord().setSync(sync);
                statistics.getRecord().setEndDate(new Date());
                statistics.getRecord().setContentType(metadata.getContentType());
                if (statistics.getRecord().getStartDate() != null && statistics.getRecord().getEndDate() != null) {
                    statistics.getRecord().setConversionTime(statistics.getRecord().getEndDate().getTime() - statistics.getRecord().getStartDate().getTime());
                }
                if (isFailed()) {
                    statistics.getRecord().setError(getErrorMessage());
                    statistics.getRecord().setSuccess(false);
                } else {
                    statistics.getRecord().setSuccess(true);
                    statistics.getRecord().setNumberOfPages(metadata.getNumberOfPages());
                    statistics.getRecord().setNumberOfPagesLiteral(metadata.getNumberOfPagesLiteral());
                    statistics.getRecord().setSize(documentSizes.toArray(new Long[documentSizes.size()]));
                }
                WebserviceContext.getStatisticsManager2().onConversionFinished(getId().toString(), statistics, metadata);
            }

            WebserviceContext.getConfiguration().getConversionManager().taskFinished(this);

            // The callback is stopped before the asset package is released. Both steps are skipped
            // when `prepare` never ran.
            if (completionHook != null) {
                completionHook.stop();
                if (preProcessor != null) {
                    preProcessor.release(true);
                }
            }
        }
    }

    /**
     * In BULK mode the collected records go to a per-task server handler in one batch under the
     * shared lock. After disposal the log is dropped, since nothing can read it any more.
     */
    private void flushLog() {
        if (log != null && !log.getRecords().isEmpty()) {
            if (serverLogMode == ServerLogModeParam.Mode.BULK) {
                Handler logHandler = WebserviceContext.getConfiguration().getHandlerFactory().createHandler(taskId.toString());
                synchronized(bulkLogLock) {
                    for (WebserviceLog.LogRecord record : log.getRecords()) {
                        logHandler.publish(record.getLogRecord());
                    }
                }
            }
            if (disposed) {
                log = null;
            }
        }
    }

    /**
     * Only asynchronous tasks get a listener, because their progress can be polled while they run.
     */
    private void attachProgressListener() {
        if(!sync) {
            configuration.getProgressEventListeners().add(new ProgressEventListener() {
                public void progress(ProgressEvent event) {
                    synchronized (progressLock) {
                        if(event.getProgressEndValue() != progressEnd) {
                            progressEnd = event.getProgressEndValue();
                        }
                        progressValue = event.getProgressValue();
                    }
                }
            });
        }
    }

    /**
     * Adds each non-null handler from the provider to this conversion under its protocol name. It
     * does nothing when no provider or map is available.
     */
    private void attachUrlHandlers() {
        UrlStreamHandlerProvider provider = WebserviceContext.getProvider2(UrlStreamHandlerProvider.class);
        if(provider != null) {
            Map<String, URLStreamHandler> handlers = provider.getUrlStreamHandlers();
            if(handlers != null) {
                for (String protocol : handlers.keySet()) {
                    URLStreamHandler handler = handlers.get(protocol);
                    if (handler != null) {
                        configuration.getCustomUrlStreamHandlers().add(new Configuration.CustomUrlStreamHandler().setProtocol(protocol).setHandler(handler));
                    }
                }
            }
        }
    }

    /**
     * Page numbers used as storage keys: 0 is the whole document, -1 the merged entry, and 1
     * upward the single pages.
     */
    private DocumentInfo getDocumentInfo(int pageNumber) {
        return WebserviceContext.getInstance().getDocumentInfoFactory().createDocumentInfo(taskId.toString(), startDate, pageNumber, getMetadata());
    }

    private DocumentInfo getWholeDocumentInfo() {
        return getDocumentInfo(0);
    }

    private DocumentInfo getMergedDocumentInfo() {
        return getDocumentInfo(-1);
    }

    private void log(String message) {
        WebserviceContext.getLogger2().info("[Task " + getId() + "] " + message);
    }
}
