/*
 * Sends HTTP callbacks about one conversion task for the start, progress and finish events, each
 * as a CallbackRequest. The constructor builds at most one request per type and, if any were
 * built, starts a one-thread executor that runs a TaskScheduler. start stores the task and log,
 * logs any content-type warnings, fires start and progress, and hands the progress request to the
 * scheduler. stop takes progress off the scheduler, fires finish, completes every outstanding
 * request softly, shuts the scheduler and executor down and clears all state. Each submit writes
 * the event onto the request's connection first and only then schedules the request, whose future
 * complete reads later.
 */
package com.dallator.pdfreactor.webservice.callback;

import com.dallator.pdfreactor.webservice.ConversionTask;
import com.dallator.pdfreactor.webservice.WebserviceContext;
import com.dallator.pdfreactor.webservice.exceptions.WebserviceFault;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceData;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceInfo;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceLog;
import com.dallator.pdfreactor.webservice.tasks.TaskScheduler;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class CallbackDispatcher {

	private static final String errorFormat = "Error in callback '%s'";
	private static final String statusFormat = "Callback '%s' responded with status code %s";
	private static final long poolSize = 1;
	private final Map<WebserviceData.CallbackType, CallbackRequest> callbacksByType;
	private final TaskScheduler scheduler;
	private final ExecutorService executor;
	private WebserviceLog log;
	private ConversionTask document;

	/**
	 * A later callback of an already seen type replaces the earlier one in the map, and types
	 * other than these three are skipped.
	 */
	public CallbackDispatcher(final WebserviceData.Callback... aCallbacks) {
		if (aCallbacks != null) {
			callbacksByType = new HashMap<WebserviceData.CallbackType, CallbackRequest>();
			final CallbackFactory callbackFactory = new CallbackFactory(this);
			for (final WebserviceData.Callback callback : aCallbacks) {
				switch (callback.getType()) {
					case FINISH:
					case START:
						callbacksByType
								.put(callback.getType(), callbackFactory.create(callback));
						break;
					case PROGRESS:
						// Progress requests are always given an interval of at least one, e.g. 0
						// becomes 1, so isPeriodic holds for them and complete submits them again
						// after each round.
						callbacksByType.put(callback.getType(),
								callbackFactory.create(callback,
										Math.max(callback.getInterval(), 1L)));
						break;
				}
			}
		} else {
			callbacksByType = null;
		}
		// The scheduler exists only when at least one request was built, so submit must never be
		// reached with an empty map.
		if (callbacksByType != null && (callbacksByType.size() > 0)) {
			executor = Executors.newFixedThreadPool((int) poolSize);
			scheduler = new TaskScheduler(WebserviceContext.getConfiguration());
			executor.submit(scheduler);
		} else {
			executor = null;
			scheduler = null;
		}
	}

	@SuppressWarnings("unused")
	public CallbackDispatcher() {
		callbacksByType = null;
		executor = null;
		scheduler = null;
	}

	public WebserviceLog getLog() {
		return log;
	}

	/**
	 * Must run before any fire method, since they read the id and fault of the document stored
	 * here.
	 */
	public synchronized void start(final ConversionTask aDocument, final WebserviceLog aLog) {
		if (callbacksByType != null) {
			log = aLog;
			document = aDocument;
			for (CallbackRequest callback : callbacksByType.values()) {
				if (callback.getWarning() != null) {
					logCallbackError(callback);
				}
			}
			fireStartAndProgress();
			if (scheduler != null) {
				scheduler.submit(getCallback(WebserviceData.CallbackType.PROGRESS));
			}
		}
	}

	public synchronized void stop() {
		if (scheduler != null) {
			scheduler.remove(getCallback(WebserviceData.CallbackType.PROGRESS));
		}
		// Finish is fired before completeAll so its future is also waited on and logged in the
		// same pass.
		fireFinish();
		// Soft completion stops periodic requests from submitting themselves again while the
		// dispatcher shuts down.
		completeAll(true);
		if (scheduler != null) {
			scheduler.destroy();
		}
		if (executor != null) {
			try {
				executor.shutdownNow();
			} catch (final Exception e) {

			}
		}
		if (callbacksByType != null) {
			for (final CallbackRequest request : callbacksByType.values()) {
				if (request != null) {
					request.reset();
				}
			}
			callbacksByType.clear();
		}
		document = null;
		log = null;
	}

	public synchronized OutputStream getOutputStream() {
		return null;
	}

	public void fireStartAndProgress() {
		final CallbackRequest startCallback = getCallback(WebserviceData.CallbackType.START);
		if (startCallback != null) {
			submit(document.getId().toString(), null, document, startCallback);
		}
		final CallbackRequest progressCallback = getCallback(
				WebserviceData.CallbackType.PROGRESS);
		if (progressCallback != null) {
			submit(document.getId().toString(), document.getFault(), document,
					progressCallback);
		}
	}

	public void fireFinish() {
		final CallbackRequest finishCallback = getCallback(
				WebserviceData.CallbackType.FINISH);
		if (finishCallback != null) {
			submit(document.getId().toString(), document.getFault(), document,
					finishCallback);
		}
	}

	/**
	 * Only requests that already have a future are completed; each complete blocks on that future,
	 * so this waits for every pending callback in turn.
	 */
	private synchronized void completeAll(final boolean aSoft) {
		if (callbacksByType != null) {
			for (final CallbackRequest request : callbacksByType.values()) {
				if (request != null) {
					if (request.getFuture() != null) {
						synchronized (request) {
							request.complete(aSoft);
						}
					}
				}
			}
		}
	}

	private CallbackRequest getCallback(final WebserviceData.CallbackType aType) {
		CallbackRequest result = null;
		if (callbacksByType != null) {
			result = callbacksByType.get(aType);
			if (result != null) {
				return result;
			}
		}
		return result;
	}

	private void logCallbackError(final CallbackRequest aCallback) {
		final StringBuilder message = new StringBuilder();
		message.append(String.format(errorFormat, aCallback.getType()));
		message.append(": ");
		message.append(aCallback.getWarning());
		if (getLog() != null) {
			getLog().addRecord(new LogRecord(Level.WARNING, message.toString()));
		}
	}

	private synchronized void fireEvent(final String aId, final WebserviceFault aFault,
										final Object aContentData,
										final CallbackRequest aRequest) throws Exception {
		aRequest.writeEvent(WebserviceContext.getInstance().getEventFactory()
				.createCallbackEvent(aId, aContentData, aFault, aRequest), document);
	}

	/**
	 * Locks the dispatcher and then the request, so a request cannot be written and scheduled
	 * twice at once. Any failure in writing or scheduling yields null and leaves the request's
	 * earlier future unchanged.
	 */
	public synchronized Future<CallbackResult> submit(final String aId,
													  final WebserviceFault aFault,
													  final ConversionTask aTask,
													  final CallbackRequest aRequest) {
		synchronized (aRequest) {
			try {
				fireEvent(aId, aFault, buildInfo(aRequest, aTask), aRequest);
				aRequest.setFuture(scheduler.submit(aRequest));
				return aRequest.getFuture();
			} catch (Exception e) {
				return null;
			}
		}
	}

	/**
	 * TEXT content yields a plain string: the task id for start and finish, progress text for
	 * progress. Any other content yields an info object carrying the callback URL, and an
	 * unmatched type yields null.
	 */
	private Object buildInfo(final CallbackRequest aRequest, final ConversionTask aTask) {
		WebserviceInfo info = null;
		switch (aRequest.getType()) {
			case START:
				if (aRequest.getContentType() == WebserviceData.ContentType.TEXT) {
					return aTask.getId().toString();
				} else {
					info = WebserviceContext.getConfiguration()
							.getConversionManager().getInfoFactory().createStartInfo(aTask);
				}
				break;
			case PROGRESS:
				if (aRequest.getContentType() == WebserviceData.ContentType.TEXT) {
					return WebserviceContext.getConfiguration().getConversionManager()
							.getInfoFactory().createProgressText(aTask);
				} else {
					info = WebserviceContext.getConfiguration()
							.getConversionManager().getInfoFactory().createProgressInfo(aTask);
				}
				break;
			case FINISH:
				if (aRequest.getContentType() == WebserviceData.ContentType.TEXT) {
					return aTask.getId().toString();
				} else {
					info = WebserviceContext.getConfiguration()
							.getConversionManager().getInfoFactory().createFinishInfo(aTask);
				}
				break;
		}
		if (info != null) {
			info.setCallbackUrl(aRequest.getUrl());
		}
		return info;
	}

	public void logStatus(final WebserviceData.CallbackType aType, final int aStatusCode,
						  final String aMessage) {
		final String type = aType.name();
		final StringBuilder message = new StringBuilder();
		message.append(String.format(statusFormat, type, aStatusCode));
		if (aMessage != null) {
			message.append(": ");
			message.append(aMessage);
		}
		if (getLog() != null) {
			getLog().addRecord(new LogRecord(Level.FINE, message.toString()));
		}
	}

	public void logError(final WebserviceData.CallbackType aType, final Exception aE) {
		logError(aType, aE, 0, null);
	}

	/**
	 * A positive status picks the status wording, otherwise the error wording. E.g. FINISH, 500,
	 * "x" gives "Callback 'FINISH' responded with status code 500: x", while FINISH, 0, null with
	 * an IOException saying "refused" gives "Error in callback 'FINISH' (IOException): refused".
	 */
	public void logError(final WebserviceData.CallbackType aType, final Exception aE,
						 final int aStatusCode, final String aMessage) {
		final String type = aType.name();
		final StringBuilder message = new StringBuilder();
		if (aStatusCode > 0) {
			message.append(String.format(statusFormat, type, aStatusCode));
		} else {
			message.append(String.format(errorFormat, type));
		}
		if (aMessage != null) {
			message.append(": ");
			message.append(aMessage);
		} else {
			message.append(" (");
			message.append(aE.getClass().getSimpleName());
			message.append("): ");
			message.append(aE.getMessage());
		}
		if (getLog() != null) {
			getLog().addRecord(new LogRecord(Level.WARNING, message.toString()));
		}
	}
}
