/*
 * Holds one configured callback and sends it to its URL as an HTTP POST for a conversion job. The
 * constructor fixes the URL and type, clamps the timeouts and settles the content type. deliver
 * opens the connection, writes the event body and reads the status code on the calling thread,
 * logging the result to the job's loggers. call then only wraps that connection and event in a
 * CallbackResponse for the Future that CallbackManager stores through setFuture. complete waits on
 * that Future, logs through the manager and releases the connection; for tasks with an interval,
 * it asks the manager to send again.
 */
package com.dallator.pdfreactor.webservice.callback;

import com.dallator.pdfreactor.util.Toolkit;
import com.dallator.pdfreactor.webservice.configuration.parameters.CallbackMaxTimeoutParameter;
import com.dallator.pdfreactor.webservice.configuration.parameters.CallbackTimeoutParameter;
import com.dallator.pdfreactor.webservice.ServiceContext;
import com.dallator.pdfreactor.webservice.ConversionTask;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceData;
import com.dallator.pdfreactor.webservice.plugin.event.CallbackEvent;
import com.dallator.pdfreactor.webservice.util.ResponseCreator;
import com.dallator.pdfreactor.webservice.util.WebserviceToolkit;
import com.dallator.security.SecurityContext;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CallbackTask implements Callable<CallbackResponse> {

    private static final WebserviceData.ContentType defaultContentType = WebserviceData.ContentType.JSON;

    private static final String unsupportedContentTypeMessage = "Unsupported content type %s. Falling back to %s.";

    private final CallbackManager manager;

    /**
     * Default timeout in milliseconds, clamped to 0..maxTimeout when maxTimeout is positive.
     */
    private final int defaultTimeout;

    /**
     * A value of 0 or below means neither timeout has an upper limit.
     */
    private final int maxTimeout;

    private final String url;

    private final int timeout;

    /**
     * True when the callback gave its own timeout, which then replaces defaultTimeout.
     */
    private final boolean hasTimeout;

    private final WebserviceData.ContentType contentType;

    private final WebserviceData.CallbackType type;

    private final boolean bodyEnabled;

    private final long interval;

    /**
     * Opened lazily by openConnection and cleared by release. It is volatile because call reads it
     * without taking the task's lock.
     */
    private volatile HttpURLConnection connection = null;

    private Future<CallbackResponse> future = null;

    private ConversionTask job = null;

    private CallbackEvent event = null;

    /**
     * Set when openConnection begins and cleared only by release. While it is set, deliver stores
     * the new job and event and sends nothing.
     */
    private boolean connecting = false;

    /**
     * Set when the requested content type is unsupported; CallbackManager.start logs it as a
     * warning.
     */
    private String errorMessage = null;

    CallbackTask(CallbackManager manager, final WebserviceData.Callback callback, boolean bodyEnabled, long interval) {
        this.manager = manager;
        maxTimeout = ServiceContext.getConfiguration().getParam(CallbackMaxTimeoutParameter.class).valueAsInteger();
        // For example, maxTimeout 10000 and a configured timeout of 30000 give 10000, and a
        // negative configured value gives 0.
        if (maxTimeout > 0) {
            defaultTimeout = Math.max(Math.min(ServiceContext.getConfiguration().getParam(CallbackTimeoutParameter.class).valueAsInteger(), maxTimeout), 0);
        } else {
            defaultTimeout = Math.max(ServiceContext.getConfiguration().getParam(CallbackTimeoutParameter.class).valueAsInteger(), 0);
        }
        url = callback.getUrl();
        type = callback.getType();
        this.bodyEnabled = bodyEnabled;
        this.interval = interval;
        if (callback.getTimeout() != null) {

            // A per-callback timeout is clamped the same way: -5 becomes 0, and 60000 with
            // maxTimeout 10000 becomes 10000. A URLConnection treats 0 as no timeout.
            if (maxTimeout > 0) {
                timeout = Math.min(Math.max(callback.getTimeout(), 0), maxTimeout);
            } else {
                timeout = Math.max(callback.getTimeout(), 0);
            }
            hasTimeout = true;
        } else {
            timeout = 0;
            hasTimeout = false;
        }
        if (callback.getContentType() != null) {
            // Only JSON and XML are kept. Any other type falls back to JSON when a body is sent,
            // or to NONE when not, and the fallback is recorded in errorMessage.
            switch (callback.getContentType()) {
                case JSON:
                case XML:
                    contentType = callback.getContentType();
                    break;
                default:
                    if (bodyEnabled) {
                        contentType = defaultContentType;
                    } else {
                        contentType = WebserviceData.ContentType.NONE;
                    }
                    errorMessage = String.format(unsupportedContentTypeMessage, callback.getContentType().name(), contentType.name());
                    break;
            }
        } else if (bodyEnabled) {
            contentType = defaultContentType;
        } else {
            contentType = WebserviceData.ContentType.NONE;
        }
    }

    public String getUrl() {
        return url;
    }

    public long getInterval() {
        return interval;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public WebserviceData.CallbackType getType() {
        return type;
    }

    public WebserviceData.ContentType getContentType() {
        return contentType;
    }

    public boolean isBodyEnabled() {
        return bodyEnabled;
    }

    /**
     * complete uses this to decide whether the task is sent again after each completion.
     */
    public boolean hasInterval() {
        return interval > 0;
    }

    public boolean isBinaryContent() {
        return getContentType() == WebserviceData.ContentType.BINARY ||
                getContentType() == WebserviceData.ContentType.BMP ||
                getContentType() == WebserviceData.ContentType.GIF ||
                getContentType() == WebserviceData.ContentType.PDF ||
                getContentType() == WebserviceData.ContentType.PNG ||
                getContentType() == WebserviceData.ContentType.TIFF;
    }

    /**
     * While a connection is open, only job and event are stored, so each task has at most one
     * request in flight; that early return also skips logging. job must be non-null, because its
     * loggers are read in the finally block.
     */
    public final synchronized void deliver(CallbackEvent event, ConversionTask job) {
        this.job = job;
        this.event = event;
        if (connecting) {
            return;
        }
        Level level = Level.FINE;
        String message = null;
        try {
            ResponseCreator.addHeaders(openConnection(), event);
            // The body is written only for non-BINARY content whose event provides an entity.
            // Marshalling errors are reported with the connection URL.
            if (event.getContentType() != WebserviceData.ContentType.BINARY && event.providesData() && event.getEntity() != null) {
                try {
                    WebserviceToolkit.marshal(connection.getOutputStream(), event.getEntity(), event.getContentType());
                } catch (Exception e) {
                    throw new CallbackException(describeException(e), type, connection.getURL());
                }
            }

            int statusCode = 0;
            try {
                statusCode = connection.getResponseCode();
            } catch (IOException e) {
                // retry once
                try {
                    statusCode = connection.getResponseCode();
                } catch (IOException ex) {
                    // ignore
                }
            }

            String status = "Received status code " + statusCode;
            // Codes from 400 upward become a CallbackException, which the catch below turns into a
            // WARNING.
            if (statusCode >= 400) {
                throw new CallbackException(status, type, connection.getURL());
            }
            message = formatMessage(status, type, connection.getURL(), false);
        } catch (CallbackException ex) {
            level = Level.WARNING;
            message = ex.getMessage();
        } finally {
            // Without job loggers, the service logger is used and lines are prefixed with the job
            // id, e.g. "[Task 7] Callback <START>: ...".
            Logger[] loggers = job.getLoggers();
            String prefix = "";
            if (loggers == null) {
                loggers = new Logger[]{ServiceContext.getLogger()};
                prefix = "[Task " + this.job.getId().toString() + "] ";
            }
            for (Logger logger : loggers) {
                logger.log(level, prefix + message);
            }
        }
    }

    public synchronized void setFuture(Future<CallbackResponse> future) {
        this.future = future;
    }

    public synchronized Future<CallbackResponse> getFuture() {
        return future;
    }

    /**
     * Returns null until openConnection has run, and again after release.
     */
    public synchronized OutputStream getRequestStream() throws IOException {
        if (connection != null) {
            return connection.getOutputStream();
        }
        return null;
    }

    public Object self() {
        return this;
    }

    public void awaitCompletion() {
        complete(false);
    }

    /**
     * Blocks until the Future finishes, then logs the status code and body at FINE or the failure
     * at WARNING, and releases. When not stopping and the task has an interval, it is resent
     * through submitCallback, which delivers again and stores a new Future; job must already have
     * been set by deliver.
     */
    public synchronized void complete(boolean stopping) {
        if (future != null) {
            CallbackResponse response = null;
            try {
                response = future.get();
                manager.logStatus(getType(), response.getStatusCode(), response.getBody());
            } catch (Exception ex) {
                // response is non-null here only if get succeeded and logStatus then threw.
                if (response != null) {
                    manager.logFailure(getType(), ex, response.getStatusCode(), response.getErrorBody());
                } else {
                    manager.logFailure(getType(), ex, 0, null);
                }
            } finally {
                release();
                if (!stopping && hasInterval()) {
                    manager.submitCallback(job.getId().toString(), job.getFault(), job, this);
                }
            }
        }
    }

    /**
     * The request was already sent in deliver; the Future only wraps the current connection and
     * event.
     */
    @Override
    public CallbackResponse call() throws Exception {

        return new CallbackResponse(connection, event);
    }

    /**
     * A finished Future's response is closed and the state is cleared, so the next deliver opens a
     * new connection. An unfinished Future is cancelled first; after cancel, isDone is true, so
     * the recursive call takes the first branch, where get throws a CancellationException that is
     * ignored.
     */
    public synchronized void release() {
        if (future != null) {
            if (future.isDone()) {
                try {
                    future.get().close();
                } catch (Exception ex) {
                    // ignore
                }
                future = null;
                connecting = false;
                connection = null;
            } else {
                future.cancel(true);
                release();
            }
        }
    }

    /**
     * Called by CallbackManager.stop after all Futures have been awaited; it also drops the job
     * reference.
     */
    public synchronized void reset() {
        release();
        job = null;
    }

    private boolean isTrustedHost(URL url) {
        return true;
    }

    /**
     * Reuses an existing connection. Otherwise it builds the URL through the security context with
     * the configured URL handler, applies the chosen timeout in milliseconds to both connect and
     * read, and accepts only an HttpURLConnection. The request is a POST that reads a response and
     * enables output only when a body is sent.
     */
    private synchronized HttpURLConnection openConnection() throws CallbackException {
        if (connection == null) {
            connecting = true;
            if (url == null) {
                throw new CallbackException("No URL specified.", type, null);
            }
            try {
                URL u = SecurityContext.untrusted().newURL(url, ServiceContext.getConfiguration().getSecureUrlHandler());
                if (!isTrustedHost(u)) {
                    throw new CallbackException(u.getHost() + " is not a trusted host.", type, u);
                }
                URLConnection urlConnection = u.openConnection();
                if (hasTimeout) {
                    urlConnection.setConnectTimeout(timeout);
                    urlConnection.setReadTimeout(timeout);
                } else {
                    urlConnection.setConnectTimeout(defaultTimeout);
                    urlConnection.setReadTimeout(defaultTimeout);
                }
                if (urlConnection instanceof HttpURLConnection) {
                    connection = (HttpURLConnection) urlConnection;
                } else {
                    throw new CallbackException("Only HTTP or HTTPS URLs are supported.", type, u);
                }
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                if (isBodyEnabled()) {
                    connection.setDoOutput(true);
                }
            } catch (CallbackException ex) {
                throw ex;
            } catch (IOException e) {
                // IOExceptions from creating or opening the URL are wrapped without a URL in the
                // message.
                throw new CallbackException(describeException(e), type, null);
            }
        }
        return connection;
    }

    /**
     * If Toolkit returns non-empty text, the exception message is appended after ": " when
     * present; otherwise the bare message is used, which may be null.
     */
    private String describeException(Exception e) {
        String readableException = Toolkit.getReadableException(e);
        if (readableException != null && readableException.length() > 0) {
            if (e.getMessage() != null) {
                readableException += ": " + e.getMessage();
            }
        } else {
            readableException = e.getMessage();
        }
        return readableException;
    }

    /**
     * Builds "Callback <TYPE>: message", or "Invalid callback <TYPE>: message" when invalid is
     * true, followed by " | URL: " and the URL's external form when url is not null. For example,
     * the "No URL specified." exception for FINISH reads "Invalid callback <FINISH>: No URL
     * specified.".
     */
    public static String formatMessage(String message, WebserviceData.CallbackType type, URL url, boolean invalid) {
        return (invalid ? "Invalid callback" : "Callback") + " <" + type.name() + ">: " + message + (url != null ? " | URL: " + url.toExternalForm() : "");
    }
}
