/*
 * Represents one callback URL and its HTTP exchange. The constructor settles the timeouts and
 * content type from the server configuration and the request. write opens the connection and sends
 * headers and a marshalled body, and call, run later on the caller's thread, reads the reply into
 * a CallbackResponse. complete waits on the stored Future, logs the outcome through the manager,
 * resets the task and, for tasks with an interval, fires the next event, which is how PROGRESS
 * repeats. Most state is guarded by the task's monitor; connection is volatile because call reads
 * it on another thread without the lock.
 */
package com.dallator.pdfreactor.webservice.callback;

import com.dallator.pdfreactor.webservice.ConversionTask;
import com.dallator.pdfreactor.webservice.WebserviceRuntime;
import com.dallator.pdfreactor.webservice.configuration.parameters.CallbackDefaultTimeoutParameter;
import com.dallator.pdfreactor.webservice.configuration.parameters.CallbackMaxTimeoutParameter;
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

/**
 * Sends a single callback request to its URL.
 */
public class CallbackTask implements Callable<CallbackResponse> {

    private static final WebserviceData.ContentType DEFAULT_CONTENT_TYPE = WebserviceData.ContentType.JSON;

    private static final String UNSUPPORTED_CONTENT_TYPE_MESSAGE = "Unsupported content type %s. Falling back to %s.";

    private final CallbackManager manager;
    /**
     * Fallback timeout taken from the server default. It is used only when the callback gives no
     * timeout of its own.
     */
    private final int connectTimeout;
    /**
     * Server-wide maximum; a value of 0 or less means there is no cap.
     */
    private final int maxTimeout;
    private final String url;
    /**
     * Timeout requested by the callback, clamped the same way. hasTimeout records whether one was
     * given at all, since 0 is a valid clamped value.
     */
    private final int timeout;
    private final boolean hasTimeout;
    private final WebserviceData.ContentType contentType;
    private final WebserviceData.CallbackType callbackType;
    private final boolean async;
    private final long interval;

    /**
     * Opened lazily by write and cleared by reset, so each event goes out on a fresh connection.
     */
    private volatile HttpURLConnection connection = null;
    private Future<CallbackResponse> future = null;
    private ConversionTask response = null;
    private CallbackEvent event = null;
    /**
     * Set when openConnection starts. While it is true, write sends nothing until reset clears it.
     */
    private boolean connecting = false;

    private String errorMessage = null;

    CallbackTask(final CallbackManager manager, final WebserviceData.Callback callback, final boolean async,
            final long interval) {
        this.manager = manager;

        // For example a maximum of 30 and a default of 60 give 30; a maximum of 0 and a default of
        // -5 give 0.
        this.maxTimeout = WebserviceRuntime.getConfiguration().getParam(CallbackMaxTimeoutParameter.class).valueAsInteger();
        if (this.maxTimeout > 0) {
            this.connectTimeout = Math.max(
                    Math.min(
                            WebserviceRuntime.getConfiguration().getParam(CallbackDefaultTimeoutParameter.class).valueAsInteger(), this.maxTimeout), 0);
        } else {
            this.connectTimeout = Math.max(WebserviceRuntime.getConfiguration().getParam(CallbackDefaultTimeoutParameter.class).valueAsInteger(), 0);
        }

        this.url = callback.getUrl();
        this.callbackType = callback.getType();
        this.async = async;
        this.interval = interval;

        int timeout;
        boolean hasExplicitTimeout;
        if (callback.getTimeout() != null) {
            if (this.maxTimeout > 0) {
                // For example a request of 100 with a maximum of 30 gives 30, and a request of -1
                // gives 0.
                timeout = Math.min(Math.max(callback.getTimeout().intValue(), 0), this.maxTimeout);
            } else {
                timeout = Math.max(callback.getTimeout().intValue(), 0);
            }
            hasExplicitTimeout = true;
        } else {
            timeout = 0;
            hasExplicitTimeout = false;
        }
        this.timeout = timeout;
        this.hasTimeout = hasExplicitTimeout;

        WebserviceData.ContentType type;
        if (callback.getContentType() != null) {
            // Only JSON and XML are kept. Any other type falls back to JSON for async tasks (NONE
            // otherwise) and records a warning that CallbackManager.begin logs. When no type was
            // requested, the same fallback applies without a warning.
            switch (callback.getContentType()) {
                case JSON:
                case XML:
                    type = callback.getContentType();
                    break;
                default:
                    type = async ? DEFAULT_CONTENT_TYPE : WebserviceData.ContentType.NONE;
                    this.errorMessage = String.format(UNSUPPORTED_CONTENT_TYPE_MESSAGE, callback.getContentType().name(), type.name());
            }
        } else {
            type = async ? DEFAULT_CONTENT_TYPE : WebserviceData.ContentType.NONE;
        }
        this.contentType = type;
    }

    public String getUrl() {
        return this.url;
    }

    public long getInterval() {
        return this.interval;
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }

    public WebserviceData.CallbackType getCallbackType() {
        return this.callbackType;
    }

    public WebserviceData.ContentType getContentType() {
        return this.contentType;
    }

    public boolean isAsync() {
        return this.async;
    }

    public boolean hasInterval() {
        return this.interval > 0;
    }

    public boolean isBinaryContent() {
        return (getContentType() == WebserviceData.ContentType.BINARY) ||
            (getContentType() == WebserviceData.ContentType.BMP) ||
            (getContentType() == WebserviceData.ContentType.GIF) ||
            (getContentType() == WebserviceData.ContentType.PDF) ||
            (getContentType() == WebserviceData.ContentType.PNG) ||
            (getContentType() == WebserviceData.ContentType.TIFF);
    }

    /**
     * Stores the event and conversion for later use by call and complete. It then opens the
     * connection and adds headers, and marshals the entity in the event's content type unless the
     * event is BINARY, provides no data or has no entity. Marshalling errors become a
     * CallbackException with the same message.
     */
    public final synchronized void write(final CallbackEvent event, final ConversionTask response) throws IOException {
        this.response = response;
        this.event = event;

        if (!this.connecting) {
            ResponseCreator.addHeaders(openConnection(), event);

            if (event.getContentType() != WebserviceData.ContentType.BINARY && event.providesData() && event.getEntity() != null) {
                try {
                    WebserviceToolkit.marshal(this.connection.getOutputStream(), event.getEntity(), event.getContentType());
                } catch (Exception ex) {
                    throw new CallbackException(ex.getMessage());
                }
            }
        }
    }

    public synchronized void setFuture(final Future<CallbackResponse> future) {
        this.future = future;
    }

    public synchronized Future<CallbackResponse> getFuture() {
        return this.future;
    }

    public synchronized OutputStream getOutputStream() throws IOException {
        if (this.connection != null) {
            return this.connection.getOutputStream();
        }

        return null;
    }

    public Object getSelf() {
        return this;
    }

    public void finish() {
        complete(false);
    }

    /**
     * Blocks on the Future until call has read the reply, then logs the status and body at FINE
     * level; any exception while waiting is logged as a warning. The finally block always resets
     * the task so that the next event opens a new connection. Unless skipProgress is set, a task
     * with an interval then fires again through the manager with the stored conversion and its
     * current fault.
     */
    public synchronized void complete(final boolean skipProgress) {
        if (this.future != null) {
            CallbackResponse response = null;
            try {
                response = this.future.get();
                this.manager.logStatus(getCallbackType(), response.getStatusCode(), response.getBody());
            } catch (Exception ex) {
                if (response != null) {
                    this.manager.logError(getCallbackType(), ex, response.getStatusCode(), response.getErrorBody());
                } else {
                    this.manager.logError(getCallbackType(), ex, 0, null);
                }
            } finally {
                reset();
                if (!skipProgress && hasInterval()) {
                    this.manager.fire(this.response.getTaskId().toString(), this.response.getFault(), this.response, this);
                }
            }
        }
    }

    /**
     * Constructing CallbackResponse finishes the request and reads the reply. It throws if write
     * never opened a connection.
     */
    @Override
    public CallbackResponse call() throws Exception {
        return new CallbackResponse(this.connection, this.event);
    }

    /**
     * A finished Future has its response closed, with failures ignored, and the connection state
     * cleared. An unfinished one is cancelled with interruption and handled again by the recursive
     * call, since a cancelled Future reports done.
     */
    public synchronized void reset() {
        if (this.future != null) {
            if (this.future.isDone()) {
                try {
                    this.future.get().close2();
                } catch (Exception ex) {
                    // just run over
                }

                this.future = null;
                this.connecting = false;
                this.connection = null;
            } else {
                this.future.cancel(true);
                reset();
            }
        }
    }

    /**
     * Called from CallbackManager.stop. It also drops the conversion, so complete has no
     * conversion left to fire from.
     */
    public synchronized void release() {
        reset();
        this.response = null;
    }

    private boolean isTrustedHost(final URL url) {
        // every host is accepted
        return true;
    }

    /**
     * Returns an existing connection unchanged. connecting is set before any check, so it stays
     * true even when a check throws. The URL is built through SecurityContext.untrusted() with the
     * configuration's secure URL handler. An explicit callback timeout overrides the configured
     * default for both the connect and read timeouts. Non-HTTP connections are rejected, and
     * output is enabled only for async tasks.
     */
    private final synchronized HttpURLConnection openConnection() throws IOException {
        if (this.connection == null) {
            this.connecting = true;
            if (this.url != null) {
                final URL url = SecurityContext.untrusted().newURL(this.url, WebserviceRuntime.getConfiguration().getSecureUrlHandler());

                if (isTrustedHost(url)) {
                    final URLConnection connection = url.openConnection();
                    if (this.hasTimeout) {
                        connection.setConnectTimeout(this.timeout);
                        connection.setReadTimeout(this.timeout);
                    } else {
                        connection.setConnectTimeout(this.connectTimeout);
                        connection.setReadTimeout(this.connectTimeout);
                    }

                    if (connection instanceof HttpURLConnection) {
                        this.connection = (HttpURLConnection) connection;
                        this.connection.setDoInput(true);
                        if (isAsync()) {
                            this.connection.setDoOutput(true);
                        }
                    } else {
                        throw new CallbackException("Only HTTP or HTTPS URLs are allowed.");
                    }
                } else {
                    throw new CallbackException(url.getHost() + " is not a trusted host.");
                }
            } else {
                throw new CallbackException("No URL specified.");
            }
        }

        return this.connection;
    }
}
