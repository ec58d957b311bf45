/*
 * Carries out one HTTP callback to a configured URL and is the Callable the dispatcher's scheduler
 * runs. The constructor fixes timeouts and content type from the callback data and configuration.
 * writeEvent opens and configures the connection and writes the body; call then wraps connection
 * and event in a CallbackResult. complete waits for that result, logs it through the dispatcher,
 * drops the connection through cancelPending and, for periodic requests, submits itself again.
 * cancelPending clears started and connection together, so the next writeEvent opens a fresh
 * connection.
 */
package com.dallator.pdfreactor.webservice.callback;

import com.dallator.pdfreactor.webservice.ConversionTask;
import com.dallator.pdfreactor.webservice.WebserviceContext;
import com.dallator.pdfreactor.webservice.clients.ResponseBuilders;
import com.dallator.pdfreactor.webservice.clients.WebserviceUtils;
import com.dallator.pdfreactor.webservice.configuration.DefaultTimeoutParam;
import com.dallator.pdfreactor.webservice.configuration.MaxTimeoutParam;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceData;
import com.dallator.pdfreactor.webservice.plugin.event.CallbackEvent;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

@SuppressWarnings("Duplicates")
public class CallbackRequest implements Callable<CallbackResult> {

	private final static WebserviceData.ContentType defaultContentType = WebserviceData.ContentType.JSON;
	private final static String unsupportedContentTypeFormat = "Unsupported content type %s. Falling back to %s.";
	private final CallbackDispatcher dispatcher;
	private final int defaultTimeout;
	private final int maxTimeout;
	private final String url;
	private final int timeout;
	private final boolean hasTimeout;
	private final WebserviceData.ContentType contentType;
	private final WebserviceData.CallbackType callbackType;
	private final boolean hasOutput;
	private final long interval;
	/**
	 * Volatile because call reads it on the scheduler thread without taking this object's lock.
	 */
	private volatile HttpURLConnection connection = null;
	private Future<CallbackResult> future = null;
	private ConversionTask document = null;
	private CallbackEvent event = null;
	private boolean started = false;
	private String warning = null;

	CallbackRequest(final CallbackDispatcher aDispatcher, final WebserviceData.Callback aCallback,
					final boolean aHasOutput, final long aInterval) {
		dispatcher = aDispatcher;
		maxTimeout = WebserviceContext.getConfiguration()
				.getParam(MaxTimeoutParam.class).valueAsInteger();
		// A positive maximum caps the default, which is also held at zero or above: with maximum
		// 60000 and default 90000 the default becomes 60000, and a default of -1 becomes 0. A
		// maximum of zero or less sets no cap.
		if (maxTimeout > 0) {
			defaultTimeout = Math.max(
					Math.min(WebserviceContext.getConfiguration()
							.getParam(DefaultTimeoutParam.class).valueAsInteger(), maxTimeout), 0);
		} else {
			defaultTimeout = Math.max(WebserviceContext.getConfiguration()
					.getParam(DefaultTimeoutParam.class).valueAsInteger(), 0);
		}
		url = aCallback.getUrl();
		callbackType = aCallback.getType();
		hasOutput = aHasOutput;
		interval = aInterval;
		// A given timeout is clamped the same way, e.g. -5 becomes 0 and 120000 becomes 60000
		// under maximum 60000; 0 means no timeout in URLConnection.
		if (aCallback.getTimeout() != null) {
			if (maxTimeout > 0) {
				timeout = Math.min(Math.max(aCallback.getTimeout(), 0), maxTimeout);
			} else {
				timeout = Math.max(aCallback.getTimeout(), 0);
			}
			hasTimeout = true;
		} else {
			timeout = 0;
			hasTimeout = false;
		}
		// Only JSON and XML are kept as given; any other type falls back to JSON when output is
		// sent and to NONE otherwise, and records a warning that the dispatcher logs at start.
		if (aCallback.getContentType() != null) {
			switch (aCallback.getContentType()) {
				case JSON:
				case XML:
					contentType = aCallback.getContentType();
					break;
				default:
					if (aHasOutput) {
						contentType = defaultContentType;
					} else {
						contentType = WebserviceData.ContentType.NONE;
					}
					warning = String.format(unsupportedContentTypeFormat, aCallback.getContentType().name(),
							contentType.name());
					break;
			}
		} else {
			if (aHasOutput) {
				contentType = defaultContentType;
			} else {
				contentType = WebserviceData.ContentType.NONE;
			}
		}
	}

	public String getUrl() {
		return url;
	}

	public long getInterval() {
		return interval;
	}

	public String getWarning() {
		return warning;
	}

	public WebserviceData.CallbackType getType() {
		return callbackType;
	}

	public WebserviceData.ContentType getContentType() {
		return contentType;
	}

	public boolean hasOutput() {
		return hasOutput;
	}

	public boolean isPeriodic() {
		return interval > 0;
	}

	public boolean isBinary() {
		return getContentType() == WebserviceData.ContentType.BINARY ||
				getContentType() == WebserviceData.ContentType.BMP ||
				getContentType() == WebserviceData.ContentType.GIF ||
				getContentType() == WebserviceData.ContentType.PDF ||
				getContentType() == WebserviceData.ContentType.PNG ||
				getContentType() == WebserviceData.ContentType.TIFF;
	}

	public final synchronized void writeEvent(final CallbackEvent aEvent,
											  final ConversionTask aDocument) throws IOException {
		document = aDocument;
		event = aEvent;
		// Once a connection is open, later writes only swap the stored event and document until
		// cancelPending resets started, so the body goes out at most once per connection.
		if (!started) {
			ResponseBuilders.configureConnection(openConnection(), event);
			// The body is written only for non-binary events that provide a non-null entity, and
			// write failures surface as a CallbackException with the same message.
			if ((event.getContentType() != WebserviceData.ContentType.BINARY) &&
					event.providesData() && (event.getEntity() != null)) {
				try {
					WebserviceUtils.writeEntity(connection.getOutputStream(), event.getEntity(),
							event.getContentType());
				} catch (Exception e) {
					throw new CallbackException(e.getMessage());
				}
			}
		}
	}

	public synchronized void setFuture(final Future<CallbackResult> aFuture) {
		future = aFuture;
	}

	public synchronized Future<CallbackResult> getFuture() {
		return future;
	}

	public synchronized OutputStream getOutputStream() throws IOException {
		if (connection != null) {
			return connection.getOutputStream();
		} else {
			return null;
		}
	}

	public Object getKey() {
		return this;
	}

	public void finish() {
		complete(false);
	}

	/**
	 * future.get blocks until call has finished on the scheduler. A missing result or any
	 * exception is logged as an error, and the finally block runs even then, so the connection is
	 * always released and a periodic request is still resubmitted unless aSoft is set.
	 */
	public synchronized void complete(final boolean aSoft) {
		if (future != null) {
			CallbackResult result = null;
			try {
				result = future.get();
				dispatcher.logStatus(getType(), result.getStatusCode(), result.getMessage());
			} catch (Exception e) {
				if (result != null) {
					dispatcher.logError(getType(), e, result.getStatusCode(), result.getErrorMessage());
				} else {
					dispatcher.logError(getType(), e, 0, null);
				}
			} finally {
				cancelPending();
				// periodic callbacks are scheduled again unless completed softly
				if (!aSoft && isPeriodic()) {
					// Resubmitting needs the document stored by writeEvent, so it must not be
					// cleared by reset before this runs.
					dispatcher.submit(document.getId().toString(), document.getFault(), document,
							this);
				}
			}
		}
	}

	@Override
	public CallbackResult call() throws Exception {
		return new CallbackResult(connection, event);
	}

	/**
	 * A finished future has its result closed and the connection dropped. An unfinished one is
	 * cancelled with interruption; Future.cancel makes isDone true afterwards, so the recursive
	 * call takes the first branch once, and get then throws, which the empty catch absorbs.
	 */
	public synchronized void cancelPending() {
		if (future != null) {
			if (future.isDone()) {
				try {
					future.get().close();
				} catch (Exception e) {
				}
				future = null;
				started = false;
				connection = null;
			} else {
				future.cancel(true);
				cancelPending();
			}
		}
	}

	public synchronized void reset() {
		cancelPending();
		document = null;
	}

	// every host is currently trusted
	private boolean isTrustedHost(final URL aURL) {
		return true;
	}

	/**
	 * Opens at most one connection per cycle. started is set before the URL checks, so a failed
	 * open still counts as started until cancelPending runs. The local url shadows the field.
	 */
	private synchronized final HttpURLConnection openConnection() throws IOException {
		if (connection == null) {
			started = true;
			if (url == null) {
				throw new CallbackException("No URL specified.");
			}
			final URL url = new URL(this.url);
			if (!isTrustedHost(url)) {
				throw new CallbackException(url.getHost() + " is not a trusted host.");
			}
			final URLConnection c = url.openConnection();
			if (hasTimeout) {
				c.setConnectTimeout(timeout);
				c.setReadTimeout(timeout);
			} else {
				c.setConnectTimeout(defaultTimeout);
				c.setReadTimeout(defaultTimeout);
			}
			// Non-HTTP connections are rejected and leave connection null; output is enabled only
			// for requests that send a body.
			if (c instanceof HttpURLConnection) {
				connection = (HttpURLConnection) c;
				connection.setDoInput(true);
				if (hasOutput()) {
					connection.setDoOutput(true);
				}
			} else {
				throw new CallbackException("Only HTTP or HTTPS URLs are allowed.");
			}
		}
		return connection;
	}
}
