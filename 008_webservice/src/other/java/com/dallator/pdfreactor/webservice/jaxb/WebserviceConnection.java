/*
 * Holds a Connection's URL, protocol, error, status, method, connected flag, timing and headers as
 * a plain bean that JAXB and Jackson can serialize. The copying constructor reads each scalar
 * value from the Connection once, so later changes to that Connection do not show here, and
 * createArray wraps a whole array in order. JAXB binds through getter and setter pairs (PROPERTY
 * access). Jackson writes properties in alphabetical order, omits empty ones and ignores unknown
 * properties when reading.
 */
package com.dallator.pdfreactor.webservice.jaxb;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.dallator.pdfreactor.api.Expose;
import com.dallator.pdfreactor.contentobserver.Connection;
import com.dallator.pdfreactor.webservice.clients.WebserviceUtils;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Container class to contain all information of the {@link Connection} but
 * compatible with JAXB and Jackson.
 * 
 */

@XmlRootElement(name = WebserviceConnection.ELEMENT_NAME)
@XmlType(name = WebserviceConnection.CLASS_NAME)
@XmlAccessorType(XmlAccessType.PROPERTY)
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder(alphabetic = true)
public class WebserviceConnection {

    public static final String CLASS_NAME = "Connection";

    public static final String ELEMENT_NAME = "connection";

    /**
     * Each field stays null, zero or false until set, which is all the no-argument constructor
     * leaves behind.
     */
    private String url;
    private String error;
    private String protocol;
    private int statusCode;
    private String statusMessage;
    private String method;
    private boolean connected;
    private long timestamp;
    private long duration;
    private WebserviceData.KeyValuePair[] requestHeaders;
    private WebserviceData.KeyValuePair[] responseHeaders;

    /**
     * JAXB and Jackson need this constructor to create an instance before filling it through the
     * setters when reading.
     */
    public WebserviceConnection() {
    }

    public WebserviceConnection(final Connection connection) {
	setUrl(connection.getUrl());
	setProtocol(connection.getProtocol());
	setError(connection.getError());
	setStatusCode(connection.getStatusCode());
	setStatusMessage(connection.getStatusMessage());
	setMethod(connection.getMethod());
	setConnected(connection.isConnected());
	setTimestamp(connection.getTimestamp());
	setDuration(connection.getDuration());

	// Header collections are converted to KeyValuePair arrays by WebserviceUtils instead of being
	// stored in the form Connection returns them.
	setRequestHeaders(WebserviceUtils.toKeyValuePairs(connection
		.getRequestHeaders()));
	setResponseHeaders(WebserviceUtils.toKeyValuePairs(connection
		.getResponseHeaders()));
    }

    /**
     * Returns null rather than an empty array when connections is null or has no elements; with
     * NON_EMPTY inclusion, a property holding that null is left out of the JSON. For three
     * connections the result holds three wrappers, index for index.
     */
    public static WebserviceConnection[] createArray(
	    final Connection[] connections) {
	if (connections != null && connections.length > 0) {
	    WebserviceConnection[] wconnections = new WebserviceConnection[connections.length];
	    for (int i = 0; i < connections.length; i++) {
		wconnections[i] = new WebserviceConnection(connections[i]);
	    }
	    return wconnections;
	} else {
	    return null;
	}
    }

    /**
     * @see Connection#getUrl()
     */
    @Expose
    public String getUrl() {
	return url;
    }

    /**
     * Setters are plain assignments; with PROPERTY access, JAXB needs a setter for each exposed
     * getter.
     */
    public void setUrl(final String url) {
	this.url = url;
    }

    /**
     * @see Connection#getError()
     */
    @Expose
    public String getError() {
	return error;
    }

    public void setError(final String error) {
	this.error = error;
    }

    /**
     * @see Connection#getStatusCode()
     */
    @Expose
    public int getStatusCode() {
	return statusCode;
    }

    public void setStatusCode(final int statusCode) {
	this.statusCode = statusCode;
    }

    /**
     * @see Connection#getStatusMessage()
     */
    @Expose
    public String getStatusMessage() {
	return statusMessage;
    }

    public void setStatusMessage(final String statusMessage) {
	this.statusMessage = statusMessage;
    }

    /**
     * @see Connection#getMethod()
     */
    @Expose
    public String getMethod() {
	return method;
    }

    public void setMethod(final String method) {
	this.method = method;
    }

    /**
     * @see Connection#isConnected()
     */
    @Expose
    public boolean isConnected() {
	return connected;
    }

    public void setConnected(final boolean connected) {
	this.connected = connected;
    }

    /**
     * @see Connection#getTimestamp()
     */
    @Expose
    public long getTimestamp() {
	return timestamp;
    }

    public void setTimestamp(final long timestamp) {
	this.timestamp = timestamp;
    }

    /**
     * @see Connection#getRequestHeaders()
     */
    @Expose
    public WebserviceData.KeyValuePair[] getRequestHeaders() {
	return requestHeaders;
    }

    /**
     * Stores the given array itself, so later changes to its elements show through
     * getRequestHeaders.
     */
    public void setRequestHeaders(final WebserviceData.KeyValuePair[] requestHeaders) {
	this.requestHeaders = requestHeaders;
    }

    /**
     * @see Connection#getResponseHeaders()
     */
    @Expose
    public WebserviceData.KeyValuePair[] getResponseHeaders() {
	return responseHeaders;
    }

    public void setResponseHeaders(final WebserviceData.KeyValuePair[] responseHeaders) {
	this.responseHeaders = responseHeaders;
    }

    /**
     * @see Connection#getProtocol()
     */
    @Expose
    public String getProtocol() {
	return protocol;
    }

    public void setProtocol(final String protocol) {
	this.protocol = protocol;
    }

    /**
     * @see Connection#getDuration()
     */
    @Expose
    public long getDuration() {
	return duration;
    }

    public void setDuration(final long duration) {
	this.duration = duration;
    }
}
