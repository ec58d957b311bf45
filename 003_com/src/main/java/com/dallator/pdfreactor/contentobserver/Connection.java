/*
 * Read-only record of one resource request, exposed through @Expose getters. It is built in two
 * steps. The first constructor captures the request and response details and sets duration and
 * both sizes to zero. The copying constructor later takes every field from an existing Connection
 * and supplies the error, duration and sizes once the download has ended. No field can change
 * after construction, so completing a download means replacing the object.
 */
package com.dallator.pdfreactor.contentobserver;

import com.dallator.pdfreactor.Configuration;
import com.dallator.pdfreactor.api.Expose;
import com.dallator.util.annotations.CodeMarker;

@CodeMarker(enabled = true)
@Expose(readOnly = true)
public class Connection {

    private final String url;
    private final String error;
    private final int statusCode;
    private final String statusMessage;
    private final String method;
    private final String protocol;
    private final boolean connected;
    /**
     * Start time as a long. ConnectionObserver passes Date.getTime() here, in milliseconds.
     */
    private final long timestamp;
    /**
     * Zero until the copying constructor provides a value.
     */
    private final long duration;
    /**
     * Read back through getContentSize rather than a getter named after the field.
     */
    private final long inSize;
    /**
     * Read back through getRequestContentSize.
     */
    private final long outSize;
    /**
     * Held by reference. ConnectionObserver passes null when there were no headers.
     */
    private final Configuration.KeyValuePair[] requestHeaders;
    private final Configuration.KeyValuePair[] responseHeaders;
    private final boolean cached;
    private final String cacheStatus;
    private final ResourceType resourceType;

    Connection(String url,
                      long timestamp,
                      boolean connected,
                      String protocol,
                      String method,
                      int statusCode,
                      String statusMessage,
                      String error,
                      Configuration.KeyValuePair[] requestHeaders,
                      Configuration.KeyValuePair[] responseHeaders,
                      boolean cached,
                      String cacheStatus,
                      ResourceType resourceType) {
        this.url = url;
        this.connected = connected;
        this.protocol = protocol;
        this.method = method;
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
        this.requestHeaders = requestHeaders;
        this.responseHeaders = responseHeaders;
        this.timestamp = timestamp;
        this.cached = cached;
        this.cacheStatus = cacheStatus;
        this.resourceType = resourceType;
        this.error = error;
        // Only the copying constructor supplies real values for these three, so a connection that
        // never finishes keeps zeros.
        this.duration = 0;
        this.inSize = 0;
        this.outSize = 0;
    }

    Connection(Connection object,
                      String error,
                      long duration,
                      long inSize,
                      long outSize) {
        // Field values are taken over by reference, so the header arrays are shared with the
        // source object.
        this.url = object.getUrl();
        this.connected = object.isConnected();
        this.protocol = object.getProtocol();
        this.method = object.getMethod();
        this.statusCode = object.getStatusCode();
        this.statusMessage = object.getStatusMessage();
        this.requestHeaders = object.getRequestHeaders();
        this.responseHeaders = object.getResponseHeaders();
        this.timestamp = object.getTimestamp();
        this.cached = object.getCached();
        this.cacheStatus = object.getCacheStatus();
        this.resourceType = object.getResourceType();
        // The given error replaces the source's error outright, and passing null clears it.
        this.error = error;
        this.duration = duration;
        this.inSize = inSize;
        this.outSize = outSize;
    }

    @Expose
    public String getUrl() {
        return url;
    }

    @Expose
    public String getProtocol() {
        return protocol;
    }

    @Expose
    public String getError() {
        return error;
    }

    @Expose
    public String getMethod() {
        return method;
    }

    @Expose
    public int getStatusCode() {
        return statusCode;
    }

    @Expose
    public String getStatusMessage() {
        return statusMessage;
    }

    @Expose
    public boolean isConnected() {
        return connected;
    }

    @Expose
    public long getTimestamp() {
        return timestamp;
    }

    @Expose
    public Configuration.KeyValuePair[] getRequestHeaders() {
        return requestHeaders;
    }

    @Expose
    public Configuration.KeyValuePair[] getResponseHeaders() {
        return responseHeaders;
    }

    @Expose
    public long getDuration() {
        return duration;
    }

    @Expose
    public boolean getCached() {
        return cached;
    }

    @Expose
    public String getCacheStatus() {
        return cacheStatus;
    }

    @Expose
    public long getContentSize() {
        return inSize;
    }

    @Expose
    public long getRequestContentSize() {
        return outSize;
    }

    @Expose
    public ResourceType getResourceType() {
        return resourceType;
    }
}
