/*
 * Mirrors one connection recorded by a content-observer Connection as a JAXB and Jackson bean, so
 * it can be returned in XML or JSON results. The copying constructor reads every value of the
 * Connection, converting header arrays through WebserviceToolkit and the resource type by enum
 * name. createArray applies that constructor element by element. The no-argument constructor and
 * setters let the binding frameworks rebuild instances from serialized data.
 */
package com.dallator.pdfreactor.webservice.jaxb;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.dallator.pdfreactor.api.Expose;
import com.dallator.pdfreactor.contentobserver.Connection;
import com.dallator.pdfreactor.webservice.util.WebserviceToolkit;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Jackson leaves out null and empty values, so null header arrays, an unset url or error, and a
 * null connections array from createArray are absent from JSON output, where properties come out
 * in alphabetical order.
 */
@XmlRootElement(name = WebserviceConnection.ELEMENT_NAME)
@XmlType(name = WebserviceConnection.CLASS_NAME)
@XmlAccessorType(value = XmlAccessType.PROPERTY)
/**
 * These annotations configure serialization for results in output formats other than XML
 */
@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder(alphabetic = true)
public class WebserviceConnection {

  /**
   * The name of the class of this element.
   */
  public static final String CLASS_NAME = "Connection";

  /**
   * The name of this XML element.
   */
  public static final String ELEMENT_NAME = "connection";

  private String url;
  private String error;
  private String protocol;
  private int statusCode;
  private String statusMessage;
  private String method;
  private boolean connected;
  private long timestamp;
  private long duration;
  /**
   * Filled from the connection's headers by WebserviceToolkit.transformKeyValuePairs, whose return
   * value is stored as is.
   */
  private WebserviceData.KeyValuePair[] requestHeaders;
  private WebserviceData.KeyValuePair[] responseHeaders;
  private long contentSize;
  private long requestContentSize;
  /**
   * Service-side enum that mirrors the observer's resource type by constant name.
   */
  private WebserviceResourceType resourceType;

  /**
   * Needed by JAXB and Jackson to create instances before applying setters; all fields start at
   * null, zero or false.
   */
  public WebserviceConnection() {
  }

  /**
   * Copies field by field, so a new Connection property shows up in results only once it is copied
   * here and given a getter and setter for property binding.
   */
  public WebserviceConnection(Connection connection) {
    this.setUrl(connection.getUrl());
    this.setProtocol(connection.getProtocol());
    this.setError(connection.getError());
    this.setStatusCode(connection.getStatusCode());
    this.setStatusMessage(connection.getStatusMessage());
    this.setMethod(connection.getMethod());
    this.setConnected(connection.isConnected());
    this.setTimestamp(connection.getTimestamp());
    this.setDuration(connection.getDuration());
    this.setRequestHeaders(
        WebserviceToolkit.transformKeyValuePairs(connection.getRequestHeaders()));
    this.setResponseHeaders(
        WebserviceToolkit.transformKeyValuePairs(connection.getResponseHeaders()));
    this.setContentSize(connection.getContentSize());
    this.setRequestContentSize(connection.getRequestContentSize());
    // Maps by constant name, so each observer resource type needs a WebserviceResourceType
    // constant of the same name or valueOf throws IllegalArgumentException; a null resource type
    // throws NullPointerException here.
    this.setResourceType(WebserviceResourceType.valueOf(connection.getResourceType().name()));
  }

  /**
   * Converts connections in order, index for index; a null or empty array gives null rather than
   * an empty array, so callers must accept null.
   */
  public static WebserviceConnection[] createArray(Connection[] connections) {
    if (connections != null && connections.length > 0) {
      WebserviceConnection[] webserviceConnections;
      webserviceConnections = new WebserviceConnection[connections.length];
      for (int i = 0; i < connections.length; i++) {
        // Elements must be non-null, since the constructor reads from each one directly.
        webserviceConnections[i] = new WebserviceConnection(connections[i]);
      }
      return webserviceConnections;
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

  @Expose
  public long getTimestamp() {
    return timestamp;
  }

  public void setTimestamp(long timestamp) {
    this.timestamp = timestamp;
  }

  @Expose
  public WebserviceData.KeyValuePair[] getRequestHeaders() {
    return requestHeaders;
  }

  public void setRequestHeaders(WebserviceData.KeyValuePair[] requestHeaders) {
    this.requestHeaders = requestHeaders;
  }

  @Expose
  public WebserviceData.KeyValuePair[] getResponseHeaders() {
    return responseHeaders;
  }

  public void setResponseHeaders(WebserviceData.KeyValuePair[] responseHeaders) {
    this.responseHeaders = responseHeaders;
  }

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

  @Expose
  public long getContentSize() {
    return contentSize;
  }

  public void setContentSize(long contentSize) {
    this.contentSize = contentSize;
  }

  @Expose
  public long getRequestContentSize() {
    return requestContentSize;
  }

  public void setRequestContentSize(long requestContentSize) {
    this.requestContentSize = requestContentSize;
  }

  @Expose
  public WebserviceResourceType getResourceType() {
    return resourceType;
  }

  public void setResourceType(WebserviceResourceType resourceType) {
    this.resourceType = resourceType;
  }
}
