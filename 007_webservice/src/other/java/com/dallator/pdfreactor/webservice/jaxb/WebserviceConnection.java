/*
 * Snapshots one observed connection for XML or JSON output. The converting constructor copies each
 * value from a Connection once, turning its request and response headers into KeyValuePair arrays
 * through WebserviceToolkit, and createArray applies it to a whole array in order. Unlike a
 * wrapper, later changes to the Connection's scalar values do not reach this object.
 */
package com.dallator.pdfreactor.webservice.jaxb;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.dallator.pdfreactor.api.Expose;
import com.dallator.pdfreactor.contentobserver.Connection;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceData.KeyValuePair;
import com.dallator.pdfreactor.webservice.util.WebserviceToolkit;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB element for an observed connection during conversion.
 * 
 * 
 */
@XmlRootElement(name = WebserviceConnection.ELEMENT_NAME)
@XmlType(name = WebserviceConnection.CLASS_NAME)
@XmlAccessorType(XmlAccessType.PROPERTY)
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder(alphabetic = true)
public class WebserviceConnection {

    public static final String ELEMENT_NAME = "connection";
    public static final String CLASS_NAME = "Connection";

    private String url;
    private String error;
    private String protocol;
    private int statusCode;
    private String statusMessage;
    private String method;
    private boolean connected;
    private long timestamp;
    private long duration;
    private KeyValuePair[] requestHeaders;
    private KeyValuePair[] responseHeaders;

    /**
     * JAXB and Jackson create instances through this; all fields start at null, zero or false
     * until setters run.
     */
    public WebserviceConnection() {
        super();
    }

    /**
     * connection must not be null, since its first getter call would throw NullPointerException.
     * The header arrays are whatever transformKeyValuePairs returns for each header collection.
     */
    public WebserviceConnection(Connection connection) {
        this();
        setUrl(connection.getUrl());
        setProtocol(connection.getProtocol());
        setError(connection.getError());
        setStatusCode(connection.getStatusCode());
        setStatusMessage(connection.getStatusMessage());
        setMethod(connection.getMethod());
        setConnected(connection.isConnected());
        setTimestamp(connection.getTimestamp());
        setDuration(connection.getDuration());
        setRequestHeaders(WebserviceToolkit.transformKeyValuePairs(connection.getRequestHeaders()));
        setResponseHeaders(WebserviceToolkit.transformKeyValuePairs(connection.getResponseHeaders()));
    }
    
    /**
     * Returns null for a null or zero-length input rather than an empty array. Example: three
     * connections give three snapshots at indices 0 to 2; a null element throws
     * NullPointerException in the constructor.
     */
    public static WebserviceConnection[] createArray(Connection[] connections) {
        if ((connections != null) && (connections.length > 0)) {
            WebserviceConnection[] array = new WebserviceConnection[connections.length];
            for (int i = 0; i < connections.length; i++) {
                array[i] = new WebserviceConnection(connections[i]);
            }
            return array;
        }
        return null;
    }
    
    @Expose
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Expose
    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    /**
     * Zero when unset, as after the no-argument constructor; a copied Connection supplies its own
     * value.
     */
    @Expose
    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    @Expose
    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    @Expose
    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    @Expose
    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    /**
     * timestamp and duration are copied unchanged from the Connection; no unit conversion is done
     * here.
     */
    @Expose
    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Returns the stored array itself, so a caller changing its elements changes this object's
     * headers.
     */
    @Expose
    public KeyValuePair[] getRequestHeaders() {
        return requestHeaders;
    }

    public void setRequestHeaders(KeyValuePair[] requestHeaders) {
        this.requestHeaders = requestHeaders;
    }

    @Expose
    public KeyValuePair[] getResponseHeaders() {
        return responseHeaders;
    }

    public void setResponseHeaders(KeyValuePair[] responseHeaders) {
        this.responseHeaders = responseHeaders;
    }

    /**
     * protocol is set before error in the constructor, but the order has no effect because each
     * setter writes only its own field.
     */
    @Expose
    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    @Expose
    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

}
