package com.dallator.pdfreactor.webservice;

import com.dallator.pdfreactor.Configuration;
import com.dallator.pdfreactor.Exceptions.PDFreactorException;
import com.dallator.pdfreactor.Exceptions.TerminationException;
import com.dallator.pdfreactor.Log;
import com.dallator.pdfreactor.PDFreactor;
import com.dallator.pdfreactor.Result;
import com.dallator.pdfreactor.events.ProgressEvent;
import com.dallator.pdfreactor.events.ProgressEventListener;
import com.dallator.pdfreactor.webservice.configuration.parameters.ServerLogModeParam;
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
import com.dallator.pdfreactor.webservice.plugin.StorageProvider;
import com.dallator.pdfreactor.webservice.plugin.UrlStreamHandlerProvider;
import com.dallator.pdfreactor.webservice.plugin.event.DocumentInfo;
import com.dallator.pdfreactor.webservice.statistics.StatisticsRecord;
import com.dallator.pdfreactor.webservice.util.AssetPackage;
import com.dallator.pdfreactor.webservice.util.ConfigurationHolder;
import com.dallator.pdfreactor.webservice.util.CountingOutputStream;
import com.dallator.pdfreactor.webservice.util.WebserviceToolkit;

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
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * This is an extended type of {@link Runnable}, used by PDFreactor
 * Web Service for processing conversion requests.
 */
public class ConversionTask implements Runnable {
    private static final Object dbLock = new Object();
    
    private final Object progressLock = new Object();
    private final Object stateLock = new Object();
    
    private final long createdNanos;
    
    private volatile int progressEnd = 0;
    private volatile int progressValue = 0;
    private volatile boolean finished = false;
    private volatile boolean documentsDeleted = false;
    private volatile Set<Integer> deletedPages = new HashSet<>();

    private volatile Throwable failure = null;
    
    private volatile int timeLimit = 0;
    private volatile ConversionMetadata metadata = null;
    private volatile ConfigurationHolder request = null;
    private volatile PDFreactor pdfreactor = null;
    private volatile Configuration configuration = null;
    private volatile Result result = null;
    private volatile String documentSource = null;
    private volatile Configuration.LogLevel logLevel = Configuration.LogLevel.NONE;
    private volatile Date startDate = null;
    private volatile Date endDate = null;
    private volatile CallbackManager outputHandler = null;
    private volatile AssetPackage postProcessor = null;

    private WebserviceLog log = null;
    private StatisticsRecord statistics = null;
    
    private final boolean multiImage;
    private final boolean keepDocument;
    private final ServerLogModeParam.LogMode serverLogMode;
    private boolean sync = false;
    private final UUID taskId;
    private final StorageProvider storage;

    private byte[] resultBytes = null;
    private byte[][] resultArrays = null;
    private OutputStream outputStream = null;
    
    private boolean disposed = false;
	private Future<ConversionTask> future = null;

    private List<Long> documentSizes = new LinkedList<>(); 


    /**
     * Creates a new ConversionTask from a ConfigurationHolder.
     * This is the regular way used for conversions.
     * 
     * @param request The ConfigurationHolder object wrapping the PDFreactor configuration.
     * @return The new ConversionTask object.
     */
    public static ConversionTask fromRequest(ConfigurationHolder request) {
    	ConversionTask task = new ConversionTask(request);
        task.request = request;
        return task;
    }


    /**
     * Creates a new ConversionTask from the metadata of a previous task.
     * Page-level operations can be performed on this task, such as querying
     * and deleting outputs.
     * 
     * @param holder The ConfigurationHolder wrapping the previous task's metadata.
     * @return The new ConversionTask object.
     */
    public static ConversionTask fromMetadata(ConfigurationHolder holder) {
        // A task rebuilt from stored metadata counts as already finished and asynchronous. It is
        // reported to the conversion manager at once, so it only serves queries on and deletion of
        // its stored outputs.
        ConversionTask task = new ConversionTask(holder);
        task.finished = true;
        task.sync = false;
        task.metadata = holder.getMetadata();
        task.startDate = holder.getStartDate();
        WebserviceRuntime.getConfiguration().getConversionManager().taskFinished(task);
        
        if(holder.getMetadata().isMultiImage()) {
            task.deletedPages.addAll(holder.getDeletedPages());
        }
        
        // A failure is restored only when both the error ID and the message are present. If the
        // fault cannot be rebuilt, a plain exception carrying the stored message is used instead.
        if(holder.getMetadata().getErrorId() != null && holder.getMetadata().getError() != null) {
        	Exception restored = WebserviceToolkit.restoreFault(holder.getMetadata());
        	task.failure = restored != null ? restored : new Exception(holder.getMetadata().getError());
        }
        
        return task;
    }
    
    private ConversionTask(ConfigurationHolder holder) {
    	this.taskId = holder.getTaskId();
    	this.storage = (StorageProvider) WebserviceRuntime.getProvider(StorageProvider.class);
    	this.serverLogMode = WebserviceRuntime.getConfiguration().getServerLogModeParam();
    	this.timeLimit = WebserviceRuntime.getConfiguration().getTimeLimit();
    	this.createdNanos = System.nanoTime();
        this.keepDocument = holder.isKeepDocument();
        this.multiImage = holder.isMultiImage();
        
        metadata = new ConversionMetadata();
        metadata.setConversionName(holder.getConversionName());
        metadata.setDocumentId(getTaskId().toString());
        metadata.setContentType(holder.getContentType());    	
    }
    
    public long getCreatedNanos() {
    	return createdNanos;
    }
    
    @Override
    public void run() {
        // Tasks restored from metadata have no request, so running them does nothing. A request is
        // also consumed by initialize, so a second run returns at once as well.
        if(request == null) return;
    	initialize();

    	OutputStream stream = null;
    	
        try {
        	
		    if(logLevel != Configuration.LogLevel.NONE) {
		    	log = new WebserviceLog();
		    	// Records go into the task's own log, and are also sent to the server handler as
		    	// they occur when live logging is enabled.
		    	Logger logger = WebserviceToolkit.createLogger(WebserviceToolkit.createLogLevel(logLevel));
		    	logger.addHandler(new Handler() {

					@Override public void flush() {}
					@Override public void close() throws SecurityException {}

					@Override
					public void publish(LogRecord record) {
						// The log may be dropped after release, so each record is checked before
						// it is added.
						if(log != null) {
							log.addRecord(record);
						}
					}
		    	});
		        
		        if(serverLogMode == ServerLogModeParam.LogMode.LIVE) {
		        	logger.addHandler(WebserviceRuntime.getConfiguration().getHandlerFactory().createHandler(taskId.toString()));
		        }
	        	
		        configuration.setLogger(logger);
		    }

		    attachProgressListener();
		    registerUrlStreamHandlers();

		    outputHandler.begin(this, log);
		    if(postProcessor != null) {
		    	postProcessor.configure(configuration);
		    }
		    stream = outputHandler.getOutputStream();

		    if(stream == null) {
		    	stream = outputStream;
		    }
		    
		    // Streams are chosen in a fixed order: the callback handler first, then the caller's
		    // stream, then storage. Multi-image output is never streamed to storage in one piece;
		    // its pages are saved one by one after conversion.
		    if(stream == null) { // if custom storage provider is available and no callback stream was provided, use storage provider
		    	if(storage != null && !multiImage) {
		    		stream = storage.save(getDocumentInfo());
		    	} else { // if no storage provider is available or multi-image content is requested, pre-buffer result into byte array
		    		stream = new ByteArrayOutputStream();
		    	}
		    }
		    
		    // Relative paths are rejected before any conversion starts, because only absolute
		    // URLs, Base64 content and other recognised sources can be converted.
		    WebserviceToolkit.ConversionSource conversionSource = WebserviceToolkit.getConversionSource(documentSource);

		    if(conversionSource == WebserviceToolkit.ConversionSource.PATH) {
		    	throw new PDFreactorException(String.format("Relative URLs or file system paths as input documents cannot be converted (document path: \"%s\"). " +
		    			"Use an absolute URL (e.g. starting with \"http://\" to load a document from the network or \"file://\" to " +
		    			"load it from the file system).", 
		    			WebserviceToolkit.getInputDocumentPath(documentSource)));
		    }
		    
		    configuration.setDocument(documentSource);

		    if(multiImage) {
		    	try {
		    		byte[][] arrays = null;
		    		
		    		switch(conversionSource) {
		    		case URL:
		    			result = pdfreactor.convert(configuration);
		    			arrays = result.getDocumentArray();
		    			break;
		    		case BASE64:
		    			// Base64 input is decoded to raw bytes first, so the converter receives
		    			// the document content rather than the encoded text.
		    			configuration.setDocument(WebserviceToolkit.decodeBase64(documentSource));
		    			result = pdfreactor.convert(configuration);
		    			arrays = result.getDocumentArray();
		    			break;
		    		default:
		    			result = pdfreactor.convert(configuration);
		    			arrays = result.getDocumentArray();
		    		}
		    		
		    		// Pages stay in memory for sync tasks or when there is no storage. Otherwise
		    		// each page is saved under its 1-based page number, and its byte count is
		    		// recorded for statistics.
		    		if(sync || storage == null) {
		    			this.resultArrays = arrays;
		    		} else {
		    			for(int i = 0;i < arrays.length;i++) {
		    				byte[] docArray = arrays[i];
		    				CountingOutputStream temp = new CountingOutputStream(storage.save(getPageInfo(i+1)));
		    				temp.write(docArray);
		    				temp.close();
		    				documentSizes.add(temp.getByteCount());
		    			}
		    		}
		    	} catch (PDFreactorException | IOException e) {
		    		recordFailure(e);
		    	}
		    } else {
		    	
		    	if(stream != null) {
		    		// Wrapping the stream in a counter lets the document size be reported to
		    		// statistics once the conversion has ended.
		    		stream = new CountingOutputStream(stream);
		    	}
		    	
	    		try {
	    			configuration.setDocument(WebserviceToolkit.createInputSource(documentSource, conversionSource));
	    		} catch(MalformedURLException e) {
	    			recordFailure(e);
	    			// After a malformed URL, the document is cleared so the conversion below is
	    			// skipped. The recorded failure then becomes the task's result.
	    			configuration.setDocument((String) null);
	    		}

			    if(stream != null && configuration.getDocument() != null) {
			    	try {
			    		this.result = pdfreactor.convert(configuration, stream);
			    	} catch(PDFreactorException e) {
			    		recordFailure(e);
			    	}
			    	
			    	// if no storage provider is available or sync requested, pre-buffer into byte array
			    	if((storage == null || sync) && stream instanceof CountingOutputStream && ((CountingOutputStream) stream).getWrappedStream() instanceof ByteArrayOutputStream) {
			    		// In sync mode, or without a storage provider, the converted bytes are
			    		// kept in memory. Clearing the stream afterwards keeps its size from being
			    		// counted below, and keeps it from being closed in the finally block.
			    		this.resultBytes = ((ByteArrayOutputStream) ((CountingOutputStream) stream).getWrappedStream()).toByteArray();
			    		stream = null;
			    	}
			    	
			    	if(stream instanceof CountingOutputStream) {
			    		documentSizes.add(((CountingOutputStream)stream).getByteCount());
			    	}
			    }
		    }
        } catch(Throwable t) {
            recordFailure(t);
        } finally {
        	// Only file-backed streams, bare or wrapped in a counter, are closed here. Streams
        	// from the callback handler, the caller or the storage provider are left open for
        	// their owners to close.
        	if(stream != null && (stream instanceof FileOutputStream || (stream instanceof CountingOutputStream && ((CountingOutputStream) stream).getWrappedStream() instanceof FileOutputStream))) {
        		try {
        			stream.close();
        		} catch(Exception e) {
        		}
        	}
        	finish();
        	publishLogs();
        	if(WebserviceRuntime.getConfiguration().getDebugParam()) logInfo("Done (added " + (System.nanoTime() - getCreatedNanos())/1000000000f + " seconds ago, " + (getElapsedMillis() > 0 ? "ran for " + (getElapsedMillis()/1000f) + " seconds" : "did not run") + ")");
        }
    }
    
    public long getStartMillis() {
    	return startDate != null ? startDate.getTime() : -1;
    }
    
    public long getDeadlineMillis() {
    	// Deadline is the start time plus the limit in seconds, so a task started at 1000 ms with
    	// a 30 second limit has a deadline of 31000 ms. A limit of 0 or less, or a task that has
    	// not started, yields -1.
    	return timeLimit > 0 && getStartMillis() > 0 ? getStartMillis() + timeLimit * 1000 : -1;
    }

    public long getElapsedMillis() {
    	return getStartMillis() > 0 ? (new Date().getTime() - getStartMillis()) : -1;
    }
    
    /**
     * The ID of this task, which can be used to address it.
     * @return the ID.
     */
    public UUID getTaskId() {
		return taskId;
	}
    
    /**
     * Whether this task is generating multi-image content.
     * @return true if multi-image.
     */
    public boolean isMultiImage() {
		return multiImage;
	}

    
    /**
     * Whether this task is processed synchronously.
     * @return true if synchronously, otherwise false.
     */
    public boolean isSync() {
    	return sync;
    }

    /**
     * Whether this task failed during processing.
     * @return true if failed.
     */
    public boolean isFailed() {
		return failure != null;
	}
    
    /**
     * Returns an error message if the task failed during processing. 
     * @return An error message, or <code>null</code> if the task did not fail.
     */
    public String getErrorMessage() {
    	if(isFailed()) return getFault().getMessage();
    	return null;
    }
    
    /**
     * Returns the progress of the running task (0 to 1).
     * If the task did not start conversion yet or has already
     * finished, it returns 0 or 1, respectively.
     * @return the progress (0 to 1).
     */
    public float getProgress() {
    	synchronized(progressLock) {
	    	if(finished) return 1;
	    	// Before the first progress event arrives, the end value is 0; returning 0 here avoids
	    	// dividing by zero.
	    	if(progressEnd == 0) return 0;
	    	// Progress is capped just below 1 so that only a finished task reports exactly 1. For
	    	// example, 50 of 50 steps reports 0.9999, not 1.
	    	return Math.min(((float)progressValue) / progressEnd, 0.9999f);
    	}
    }
    
    /**
     * Returns a clone of the WebserviceLog, containing all log records of the task
     * that were logged until the request to this method.
     * @return the WebserviceLog, or <code>null</code> if the task does not log.
     */
	public WebserviceLog getLog() {
		return log != null ? log.clone() : null;
	}


	/**
	 * Used to indicate whether this task is processed synchronously.
	 * 
	 * @param value true if synchronous.
	 */
	public void setSync(boolean value) {
		this.sync = value;
	}


	/**
	 * Used to specify an {@link OutputStream} to which the converted document or image will be written.
	 * 
	 * @param outputStream The {@link OutputStream} that will be used during task processing.
	 */
	public void setOutputStream(OutputStream outputStream) {
		this.outputStream = outputStream;
	}


	/**
	 * @param statistics Statistics recorded for this conversion.
	 */
	public void setStatistics(StatisticsRecord statistics) {
		this.statistics = statistics;
	}


	/**
	 * @return Statistics recorded for this conversion.
	 */
	public StatisticsRecord getStatistics() {
		return statistics;
	}



    /**
     * Reads the generated output of this task into the provided <code>OutputStream</code>.
     * Note that this stream will not get closed. If you use a stream other than <code>ByteArrayOutputStream</code>,
     * remember to close it after reading the output.
     * @param stream The stream to which the document will be written. If <code>null</code>, the task result will be
     * returned as byte array. This method will also return <code>null</code> if the task was multi-image. Use getPageArrays in that case.
     * @return the document as byte array, or <code>null</code> if it was written to the given stream or was multi-image.
     * @exception UnprocessableConfigurationFault
     *              If the task result could not be generated (i.e. task processing was not successful).
     * @exception DocumentNotFoundFault
     *              If the task result was not found in storage.
     */
    public byte[] writeDocument(OutputStream stream) throws UnprocessableConfigurationFault, DocumentNotFoundFault {
    	return this.writeDocumentPart(stream, 0);
    }


    /**
     * Reads the generated output of this task into the provided <code>OutputStream</code>.
     * Note that this stream will not get closed. If you use a stream other than <code>ByteArrayOutputStream</code>,
     * remember to close it after reading the output.
     * @param stream The stream to which the document will be written. If <code>null</code>, the task result will be
     * returned as byte array. This method will also return <code>null</code> if the task was multi-image. Use getPageArrays in that case.
     * @param pageNumber Page number to read or 0 if the complete document is to be read.
     * @return the document as byte array, or <code>null</code> if it was written to the given stream or was multi-image.
     * @exception UnprocessableConfigurationFault
     *              If the task result could not be generated (i.e. task processing was not successful).
     * @exception DocumentNotFoundFault
     *              If the task result was not found in storage.
     */
    public byte[] writeDocumentPart(OutputStream stream, int pageNumber) throws UnprocessableConfigurationFault, DocumentNotFoundFault {

    	if(hasError()) {
    		throw getFault();
    	}
    	
    	// Results held in memory short-circuit storage lookups. Multi-image results return null
    	// here and must be read with getPageArrays.
    	if(this.resultArrays != null) {
    		return null;
    	}

    	if(this.resultBytes != null) {
    		return resultBytes;
    	}
    	
    	// Page 0 means the whole document, and multi-image output has no single whole document to
    	// return.
    	if(multiImage && pageNumber == 0) {
    		return null;
    	}
    	
        byte[] bytes = null;
        boolean writeOK = true;
        
        try {
            if(stream == null) {
                ByteArrayOutputStream boas = new ByteArrayOutputStream();
                writeOK = copyDocumentTo(boas, pageNumber);
                bytes = boas.toByteArray();
            } else {
                writeOK = copyDocumentTo(stream, pageNumber);
            }
        } catch(IOException e) {
            throw FaultFactory.newUnprocessableConfigurationFault(metadata, e, getLog());
        }
        
        if(!writeOK) {
			throw FaultFactory.newDocumentNotFoundFault(getTaskId().toString(), pageNumber);
        }
        
        return bytes;
    }
    

    /**
     * Returns the generated output of this task as a byte array.
     * @return the document as byte array.
     * @exception UnprocessableConfigurationFault
     *              If the task result could not be generated (i.e. task processing was not successful).
     * @exception DocumentNotFoundFault
     *              If the task result was not found in storage.
     */
    public byte[] getDocumentBytes() throws UnprocessableConfigurationFault, DocumentNotFoundFault {
        return writeDocument(null);
    }
    
    /**
     * Returns the generated output of this task as an array of byte arrays.
     * @return the document as array of byte arrays.
     * @exception UnprocessableConfigurationFault
     *              If the task result could not be generated (i.e. task processing was not successful).
     * @exception DocumentNotFoundFault
     *              If the task result was not found in storage.
     */
    public byte[][] getPageArrays() throws UnprocessableConfigurationFault, DocumentNotFoundFault {
        
    	// For non-multi-image tasks, or when a single document was kept in memory, there are no
    	// page arrays, so null is returned.
    	if(!multiImage || resultBytes != null) {
    		return null;
    	}
    	
    	if(resultArrays != null) {
    		return resultArrays;
    	}

        // Pages are read one by one from storage using 1-based page numbers.
        byte[][] result = new byte[this.getMetadata().getNumberOfPagesLiteral()][];
        
        for(int i = 0;i < this.getMetadata().getNumberOfPagesLiteral();i++) {
            result[i] = this.writeDocumentPart(null, i+1);
        }

        return result;
    }


    /**
     * Deletes the stored output of the task. After calling this method,
     * the task's generated outputs (documents, multi-image content) will
     * not be available anymore. Operations will throw <code>DocumentNotFoundFault</code>
     * faults.
     * @return <code>true</code> if the deletion could be performed successfully.
     */
    public boolean deleteOutput() {
    	return deletePages(0, false);
	}
    

    /**
     * Deletes a single page of multi-image content. After calling this method
     * with 0 as page parameter (or <code>deleteOutput()</code> without parameters),
     * the task's generated outputs (documents, multi-image content) will
     * not be available anymore. Operations will throw <code>DocumentNotFoundFault</code>
     * faults.
     * @param page The page number to delete, or 0 for the total document.
     * @return <code>true</code> if the deletion could be performed successfully.
     */
    public boolean deletePage(int page) {
    	return deletePages(page, false);
    }


    
    /**
     * Deletes the result of the task, overriding the keepDocument setting.
     * @param force if <code>true</code>, the keepDocument setting will be ignored and
     * the output will be deleted.
     * @return <code>true</code> if the deletion could be performed successfully.
     */
    public boolean deleteOutputs(boolean force) {
    	return deletePages(0, force);
    }
    
    /**
     * Deletes page(s) of multi-image content.
     * @param page The page number to delete, or 0 to delete the total document.
     * @param force If <code>true</code>, the keepDocument setting will be ignored.
     * @return <code>true</code> if the deletion could be performed successfully.
     */
    public boolean deletePages(int page, boolean force) {
    	synchronized(stateLock) {
	    	// An output stream combined with sync mode means nothing was written to storage, so
	    	// deletion counts as successful with nothing to remove.
	    	if(hasOutputStream() && sync) {
	    		// if an output stream is set and the task is sync, no stored files were used,
	    		// so no cleanup is done
	    		documentsDeleted = true;
	    		return true;
	    	}
	    	
	    	// With keepDocument set, outputs are deleted only when forced or when the task failed.
	    	// Otherwise the method returns false.
	    	if(!keepDocument || force || hasError()) {

		    	// Results held in memory are simply dropped; stored files are touched only when
		    	// nothing was kept in memory.
		    	if(resultBytes != null || resultArrays != null) {
		    		resultBytes = null;
		    		resultArrays = null;
		    	} else if(storage != null) {
		    		if(multiImage) {
		    			// Forcing, page 0 or below, or a failed task removes every page. Otherwise
		    			// only the given 1-based page is removed.
		    			if(force || page <= 0 || hasError()) {
		    				for(int i = 1;i <= getMetadata().getNumberOfPagesLiteral();i++) {
		    					storage.delete(getPageInfo(i));
		    					deletedPages.add(i);
		    				}
		    			} else {
		    				storage.delete(getPageInfo(page));
		    				deletedPages.add(page);
		    			}
		    			// The document entry at page 0 is removed only once every page has been
		    			// deleted. Only then does the output count as deleted.
		    			if(deletedPages.size() == getMetadata().getNumberOfPagesLiteral()) {
		    				storage.delete(getPageInfo(0));
		    				documentsDeleted = true;
		    			}
		    		} else {
		    			storage.delete(getDocumentInfo());
		    			documentsDeleted = true;
		    		}

		    		// For asynchronous tasks whose outputs are gone, the summary entry and any
		    		// pages not yet deleted are also removed from storage.
		    		if((force || !keepDocument) && !sync && documentsDeleted) {
		    			storage.delete(getSummaryInfo());
		    			for(int i = 1;i <= getMetadata().getNumberOfPagesLiteral();i++) {
		    				if(!deletedPages.contains(i)) {
		    					storage.delete(getPageInfo(i));
		    				}
		    			}
		    			documentsDeleted = true;
		    		}
		    	}

		    	return documentsDeleted;
	    	}

	    	return false;
    	}
	}


    /**
     * Releases all local resources associated with this task and,
     * unless they were already deleted, deletes its stored outputs,
     * ignoring the keepDocument setting.
     */
	public void release() {
		releaseResources(false);
	}


	/**
	 * Releases all local resources associated with this task.
	 * Unless <code>keepFiles</code> is <code>true</code> or the outputs were
	 * already deleted, all work files associated with this task are also
	 * deleted (as with {@link ConversionTask#deleteOutputs(boolean)}
	 * with <code>true</code> as parameter).
	 * @param keepFiles if <code>true</code>, no stored documents will be deleted.
	 */
	public void releaseResources(boolean keepFiles) {
		synchronized(stateLock) {
			// Release runs at most once. A second call returns at once, even if it asks to keep
			// files.
			if(disposed) return;
			// Deleting outputs must happen before the metadata is cleared, because the storage
			// keys and the page count are taken from the metadata.
			if(!keepFiles && !documentsDeleted) {
				deletePages(0, true);
			}

			resultBytes = null;
			resultArrays = null;
			pdfreactor = null;
			metadata = null;
			
			disposed = true;
		}
	}
	

	/**
     * When {@link ConversionTask#hasError()} returns true, this
     * can be used to obtain the failure's cause in form of a WebserviceFault.
     * @return The fault or <code>null</code> if the task did not fail.
     */
    public WebserviceFault getFault() {
    	if(failure == null) {
    		return null;
    	} else if(failure instanceof UnprocessableConfigurationFault) {
    		return (UnprocessableConfigurationFault)failure;
		} else if(failure instanceof TerminationException) {
    		return FaultFactory.newConversionAbortedFault(metadata, failure.getMessage(), getLog());
    	} else {
    		return FaultFactory.newUnprocessableConfigurationFault(metadata, failure, getLog());
    	}
    }

    /**
     * Whether this task has a fatal error.
     * @return true if the task failed to generate a valid result.
     */
    public boolean hasError() {
    	return failure != null;
    }

	/**
	 * Internal method used to associate this task and its future object.
	 * @param future The future associated with this task.
	 */
	public void setFuture(Future<ConversionTask> future) {
		// Only the first future is kept; later calls are ignored.
		if(this.future == null)
			this.future = future;
	}
	
	/**
	 * Waits for the task to finish.
	 * The underlying future's get() method is used.
	 * @see Future#get()
	 * @throws InterruptedException when the wait is interrupted.
	 * @throws ExecutionException when an exception occurs in get(). 
	 */
	public void awaitCompletion() throws InterruptedException, ExecutionException {
		if(future != null) {
			future.get();
		}
	}
	
	/**
	 * Should be called when the task times out. 
	 * The task will be stopped and the exception is recorded.
	 */
    public void cancelOnTimeout() {
    	synchronized(stateLock) {
	    	if(finished) return;
	    	if(WebserviceRuntime.getConfiguration().getDebugParam()) logInfo("Cancelling due to timeout (" + timeLimit + "s)");
	    	// This runs under the state lock, so finish cannot record the task as done between the
	    	// check and the failure being set.
	    	setFailure(FaultFactory.newConversionAbortedFault(metadata, timeLimit, getLog()), true);
	    	cancel();
    	}
    }

    /**
     * Cancels the task: it is finished and its associated future,
     * if any, is cancelled.
     */
    public void cancel() {
    	synchronized(stateLock) {
	    	if(finished) return;
	    	if(WebserviceRuntime.getConfiguration().getDebugParam()) logInfo("Cancelling now");
	    	finish();
	    	if(future != null) future.cancel(true);
    	}
    }


	/**
	 * Sets a time limit in seconds for this task.
	 * @param timeLimit the timeLimit to set
	 */
	public void setTimeLimit(int timeLimit) {
		this.timeLimit = timeLimit;
	}
	
	/**
	 * Returns the metadata of this task.
	 * @return the metadata.
	 */
	public ConversionMetadata getMetadata() {
		return metadata;
	}

	@Override
	public String toString() {
		return "Task " + getTaskId() + " (Started: " + new Date(createdNanos) + ")";
	}
    
    private void recordFailure(Throwable t) {
    	setFailure(t, false);
    }
    
    /**
     * The first failure wins unless override is set. A timeout uses override so it replaces any
     * error recorded earlier.
     */
    private void setFailure(Throwable t, boolean override) {
    	if(override || failure == null) {
    		failure = t;
    	}
    }
    
    private boolean copyDocumentTo(OutputStream os, int pageNumber) throws IOException, DocumentNotFoundFault {
        // A failed task or a missing target stream produces no output; the caller reports this as
        // a missing document.
        if(isFailed() || os == null) return false;
        InputStream stream = null;
        
        try {
        	stream = storage.load(getPageInfo(pageNumber));
        	
        	if(stream == null) {
	        	return false;
        	}
        	
        	stream = new BufferedInputStream(stream);
        	// The target stream is flushed in the finally block but never closed, so the caller
        	// stays responsible for closing it.
        	os = new BufferedOutputStream(os);
        	
            byte[] buffer = new byte[8*1024];
            int count = 0;
            
            while((count = stream.read(buffer)) != -1){
                os.write(buffer, 0, count);
            } 
        } finally {
            if(os != null) {
            	os.flush();
            }
            if(stream != null) {
            	stream.close();
            }
        }
        
        return true;
    }
    
    private boolean hasOutputStream() {
    	return outputStream != null;
    }

    private void initialize() {
    	request.prepare();
        startDate = new Date();
        pdfreactor = new PDFreactor();
        configuration = request.getConfiguration();
        // Performance logging overrides the requested log level.
        logLevel = request.isPerformanceLogging() ? Configuration.LogLevel.PERFORMANCE : request.getLogLevel();
		outputHandler = request.getCallbackManager();
		postProcessor = request.getAssetPackage();
		
        metadata.setStartDate(startDate);
        
        if(request.getDocument() != null) {
        	documentSource = request.getDocument().trim();
        } else {
        	documentSource = null;
        }

        // Dropping the request here marks the task as started; any later call to run returns
        // immediately.
        request = null;
        
        // The timeout watcher starts timing only after the start date is set, because the deadline
        // is measured from it.
        WebserviceRuntime.getConfiguration().getConversionManager().getTimeoutWatcher().watch(this);
        
        if(statistics != null) {
        	statistics.getConversionInfo().setStartDate(startDate);
        	statistics.getConversionInfo().setId(getTaskId().toString());
			WebserviceRuntime.getStatisticsManager().conversionStarted(getTaskId().toString(), statistics, metadata);
        }
    }
    
    private void finish() {
    	synchronized(stateLock) {
	        // Finishing is idempotent: both cancel and the end of run call it, and only the first
	        // call records results.
	        if(finished) return;
	        endDate = new Date();
	        finished = true;
	        String errorMessage = null;
	        
	        if(failure != null) {
	            // Conversion and web service faults are reported by their message; any other
	            // throwable is reported with its full stack trace.
	            if(failure instanceof PDFreactorException || failure instanceof WebserviceFault) {
	            	errorMessage = getFault().getMessage();
	            } else {
	            	errorMessage = WebserviceToolkit.getStackTrace(failure);
		        }

	            if(log != null) {
	            	log.addRecord(new LogRecord(Level.SEVERE, errorMessage));
	            } else {
	            	WebserviceRuntime.getLogger().severe(errorMessage);
	            }
	        }

            // The error must be stored in the metadata before storage cleanup below, because a
            // failed task deletes all of its outputs.
            if(hasError()) {
            	metadata.setError(getFault().getFaultInfo().getError());
            	metadata.setErrorId(getFault().getErrorId());
            }

            if(startDate != null) {
                metadata.setTimestamp(startDate.getTime());
            }
            
            metadata.setEndDate(endDate);
	        
	        if(result != null) {
		        metadata.setNumberOfPages(result.getNumberOfPages());
		        metadata.setNumberOfPagesLiteral(result.getNumberOfPagesLiteral());
		        metadata.setJavaScriptExports(result.getJavaScriptExports());
		        metadata.setExceedingContents(WebserviceExceedingContent.createArray(result.getExceedingContents()));
		        metadata.setMissingResources(WebserviceMissingResource.createArray(result.getMissingResources()));
		        metadata.setConnections(WebserviceConnection.createArray(result.getConnections()));
	        }

	        WebserviceLog log = getLog();
	        
	        if(result != null) {
		    	Log pdfLog = result.getLog();
		        if(log != null && pdfLog != null) {
		        	log.setRecordsJavaScript(WebserviceLog.convertArray(pdfLog.getRecordsJavaScript()));
		        	log.setRecordsCss(WebserviceLog.convertArray(pdfLog.getRecordsCss()));
		        }
	        }
	
	        metadata.setLog(log);
	        metadata.setKeepDocument(keepDocument);
	        metadata.setMultiImage(multiImage);
	        
	        if(storage != null) {
	        	if(hasError()) {
	        		// delete all in case of error
	        		deleteOutput();
				} else if(multiImage) {
					for(int i = 1;i <= metadata.getNumberOfPagesLiteral();i++) {
	        			storage.onDocumentFinished(getPageInfo(i));
	        		}
	        	} else {
	        		storage.onDocumentFinished(getDocumentInfo());
	        	}
	        	
	        	// Summary entries exist only for asynchronous tasks, so sync tasks neither finish
	        	// nor back up a summary.
	        	if(!sync) {
	        		storage.onDocumentFinished(getSummaryInfo());
	        	}

	        	if(!sync) {
		        	storage.backup(getSummaryInfo());
		        	if(multiImage) {
		        		for(int i = 1;i <= metadata.getNumberOfPagesLiteral();i++) {
		        			storage.backup(getPageInfo(i));
		        		}
		        	} else {
		        		storage.backup(getDocumentInfo());
		        	}
	        	}
	        }

        	// The task is removed from the timeout watcher so it cannot be cancelled after it has
        	// finished.
        	WebserviceRuntime.getConfiguration().getConversionManager().getTimeoutWatcher().unwatch(this);
        	pdfreactor = null;
	        
	        if(statistics != null) {
	        	statistics.getConversionInfo().setSync(sync);
	        	statistics.getConversionInfo().setEndDate(new Date());
				statistics.getConversionInfo().setContentType(metadata.getContentType());
	        	if(statistics.getConversionInfo().getStartDate() != null && statistics.getConversionInfo().getEndDate() != null)
	        		statistics.getConversionInfo().setConversionTime(statistics.getConversionInfo().getEndDate().getTime() - statistics.getConversionInfo().getStartDate().getTime());
	        	
		        if(hasError()) {
	        		statistics.getConversionInfo().setError(getErrorMessage());
	        		statistics.getConversionInfo().setSuccess(false);
		        } else {
	        		statistics.getConversionInfo().setSuccess(true);
		        	statistics.getConversionInfo().setNumberOfPages(metadata.getNumberOfPages());
		        	statistics.getConversionInfo().setNumberOfPagesLiteral(metadata.getNumberOfPagesLiteral());
		        	statistics.getConversionInfo().setSize(documentSizes.toArray(new Long[documentSizes.size()]));
		        }
	
	        	WebserviceRuntime.getStatisticsManager().conversionFinished(getTaskId().toString(), statistics, metadata);
	        }

	        // The manager is told of completion only after the metadata, storage and statistics
	        // have been updated.
	        WebserviceRuntime.getConfiguration().getConversionManager().taskFinished(this);
	
	        if(outputHandler != null) {
	        	outputHandler.stop();
	            if(postProcessor != null) {
	            	postProcessor.dispose(true);
	            }
	        }
    	}
    }
    
    private void publishLogs() {
        if(log != null && !log.getRecords().isEmpty()) {
            if(serverLogMode == ServerLogModeParam.LogMode.BULK) {
            	Handler handler = WebserviceRuntime.getConfiguration().getHandlerFactory().createHandler(taskId.toString());
                // A shared lock across all tasks keeps the bulk records of different tasks from
                // interleaving in the shared handler.
                synchronized(dbLock) {
                	for(WebserviceLog.Record r : log.getRecords()) {
                		handler.publish(r.getLogRecord());
                	}
                }
            }
            
            // Once the task has been released, the log is dropped after publishing, because
            // nothing can read it any more.
            if(disposed) {
            	log = null;
            }
        }
    }

	private void attachProgressListener() {
		// Progress is tracked only for asynchronous tasks; sync callers do not poll for progress.
		if(!sync) {
			configuration.getProgressEventListeners().add(new ProgressEventListener() {
				@Override
				public void progress(ProgressEvent progressEvent) {
					synchronized(progressLock) {
						// The end value is taken from every event, because the converter may
						// change the total while running.
						if(progressEvent.getProgressEndValue() != progressEnd) {
							progressEnd = progressEvent.getProgressEndValue();
						}
	
						progressValue = progressEvent.getProgressValue();
					}
				}
			});
		}
	}

	private void registerUrlStreamHandlers() {
		UrlStreamHandlerProvider urlStreamHandlerProvider = (UrlStreamHandlerProvider) WebserviceRuntime.getProvider(UrlStreamHandlerProvider.class);
		if(urlStreamHandlerProvider != null) {
			Map<String, URLStreamHandler> handlers = urlStreamHandlerProvider.getUrlStreamHandlers(WebserviceRuntime.getInstance().getPluginFactory().createConnectionInfo(configuration.getResourceConnectTimeoutInt(), configuration.getResourceReadTimeoutInt()));
			if(handlers != null) {
				for(String protocol : handlers.keySet()) {
					URLStreamHandler handler = handlers.get(protocol);
					if(handler != null)
						configuration.getCustomUrlStreamHandlers().add(new Configuration.CustomUrlStreamHandler().setProtocol(protocol).setHandler(handler));
				}
			}
		}
	}
	
	/**
	 * Page 0 addresses the whole document, -1 addresses the summary, and 1 or more addresses a
	 * single page.
	 */
	private DocumentInfo getPageInfo(int page) {
		return WebserviceRuntime.getInstance().getPluginFactory().createDocumentInfo(taskId.toString(), startDate, page, getMetadata());
	}
	
	private DocumentInfo getDocumentInfo() {
		return getPageInfo(0);
	}

	private DocumentInfo getSummaryInfo() {
		return getPageInfo(-1);
	}

	private void logInfo(String message) {
		WebserviceRuntime.getLogger().info("[Task " + getTaskId() + "] " + message);
	}
}
