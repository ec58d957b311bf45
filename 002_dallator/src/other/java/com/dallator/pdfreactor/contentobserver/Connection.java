/*
 * Holds the recorded details of one connection in final fields: URL, protocol, method, status,
 * error text, request and response headers, timestamp, duration and a cached flag. The constructor
 * is package-private, so only code in this package builds instances, and each value is read
 * through an @Expose getter. The header arrays are stored and returned as given, so every holder
 * shares the same array.
 */
package com.dallator.pdfreactor.contentobserver;

import com.dallator.pdfreactor.Configuration;
import com.dallator.pdfreactor.api.Expose;
import com.dallator.util.annotations.SecurityAware;

@Expose
@SecurityAware(enabled = true)
public class Connection {

  private final String url;
  private final String error;
  private final int statusCode;
  private final String statusMessage;
  private final String method;
  private final String protocol;
  private final boolean connected;
  private final long timestamp;
  private final long duration;
  private final Configuration.KeyValuePair[] requestHeaders;
  private final Configuration.KeyValuePair[] responseHeaders;
  private final boolean cached;

  /**
   * The argument order differs from the field order, with timestamp second and duration last, so
   * positional calls must follow this signature and not the field list.
   */
  Connection(String url, long timestamp, boolean connected, String protocol, String method, int statusCode, String statusMessage, String error, Configuration.KeyValuePair[] requestHeaders, Configuration.KeyValuePair[] responseHeaders, boolean cached, long duration) {
    this.url = url;
    this.connected = connected;
    this.protocol = protocol;
    this.method = method;
    this.statusCode = statusCode;
    this.statusMessage = statusMessage;
    this.error = error;
    this.requestHeaders = requestHeaders;
    this.responseHeaders = responseHeaders;
    this.duration = duration;
    this.timestamp = timestamp;
    this.cached = cached;
  }

  @Expose
  public String getUrl() {
    return this.url;
  }

  @Expose
  public String getProtocol() {
    return this.protocol;
  }

  @Expose
  public String getError() {
    return this.error;
  }

  @Expose
  public String getMethod() {
    return this.method;
  }

  @Expose
  public int getStatusCode() {
    return this.statusCode;
  }

  @Expose
  public String getStatusMessage() {
    return this.statusMessage;
  }

  @Expose
  public boolean isConnected() {
    return this.connected;
  }

  @Expose
  public long getTimestamp() {
    return this.timestamp;
  }

  /**
   * Returns the stored array itself, so a change made by one caller is seen by every other holder.
   */
  @Expose
  public Configuration.KeyValuePair[] getRequestHeaders() {
    return this.requestHeaders;
  }

  @Expose
  public Configuration.KeyValuePair[] getResponseHeaders() {
    return this.responseHeaders;
  }

  @Expose
  public long getDuration() {
    return this.duration;
  }

  /**
   * A boolean getter with the get prefix, unlike isConnected.
   */
  @Expose
  public boolean getCached() {
    return this.cached;
  }
}
