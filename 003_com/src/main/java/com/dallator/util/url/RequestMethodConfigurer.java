/*
 * Connection configurer that sets the HTTP request method on each connection it configures,
 * defaulting to GET; non-HTTP connections and a null method are left untouched.
 */
package com.dallator.util.url;

import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URLConnection;

@Deprecated
public class RequestMethodConfigurer implements URLConnectionHooks.ConnectionConfigurer {
  public static final String GET = "GET";
  public static final String POST = "POST";
  public static final String HEAD = "HEAD";
  public static final String OPTIONS = "OPTIONS";
  public static final String PUT = "PUT";
  public static final String DELETE = "DELETE";
  public static final String TRACE = "TRACE";

  private String method = null;

  public RequestMethodConfigurer() {
    this(GET);
  }

  public RequestMethodConfigurer(String method) {
    setMethod(method);
  }

  public String getMethod() {
    return method;
  }

  public void setMethod(String method) {
    this.method = method;
  }

  @Override
  public void configure(URLConnection connection) {
    String method = getMethod();
    // setRequestMethod throws ProtocolException for a method it rejects or once the connection is
    // open; that exception is dropped, so the connection keeps its earlier method.
    if (method != null && connection instanceof HttpURLConnection) {
      try {
        ((HttpURLConnection) connection).setRequestMethod(method);
      } catch (ProtocolException e) {
        // ignore
      }
    }
  }
}
