/*
 * Classifies connections and HTTP method names. The connection checks unwrap a wrapped connection
 * before testing its type, and the method checks compare the name against fixed arrays while
 * ignoring case. normalizeMethod turns a null method into GET and upper-cases only the standard
 * methods.
 */
package com.dallator.util.url.httpclient;

import com.dallator.util.url.WrappedUrlConnection;

import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;

public class AuthenticationDetector {

  public static final String GET = "GET";
  public static final String POST = "POST";
  public static final String DELETE = "DELETE";
  public static final String PUT = "PUT";
  public static final String HEAD = "HEAD";
  public static final String OPTIONS = "OPTIONS";
  public static final String PATCH = "PATCH";
  public static final String CONNECT = "CONNECT";
  public static final String TRACE = "TRACE";
  public static final String TRACK = "TRACK";

  public static final String[] ALL_METHODS = {GET, POST, PUT, DELETE, OPTIONS, HEAD, PATCH, CONNECT, TRACE, TRACK};
  public static final String[] STANDARD_METHODS = {DELETE, GET, HEAD, OPTIONS, POST, PUT};
  public static final String[] FORBIDDEN_METHODS = {CONNECT, TRACE, TRACK};
  public static final String[] SAFE_METHODS = {GET, HEAD, POST};

  /**
   * The connection is unwrapped first, so a wrapper around an HttpURLConnection counts as HTTP;
   * HttpsURLConnection is a subclass, so HTTPS connections pass this check too.
   */
  public static final boolean isHttpConnection(URLConnection conn) {
    return (WrappedUrlConnection.unwrap(conn) instanceof HttpURLConnection);

  }

  public static final boolean isHttpsConnection(URLConnection conn) {
    return (WrappedUrlConnection.unwrap(conn) instanceof HttpsURLConnection);
  }

  public static boolean isKnownMethod(String method) {
    return Arrays.stream(ALL_METHODS).anyMatch(method::equalsIgnoreCase);
  }

  public static boolean isForbiddenMethod(String method) {
    return Arrays.stream(FORBIDDEN_METHODS).anyMatch(method::equalsIgnoreCase);
  }

  /**
   * For example, "post" becomes "POST", while "patch" comes back as "patch" because PATCH is not
   * in STANDARD_METHODS.
   */
  public static String normalizeMethod(String method) {
    if (method == null) {
      return GET;
    }

    // upper-case standard methods
    if (isStandardMethod(method)) {
      return method.toUpperCase();
    }

    return method;
  }

  public static boolean isStandardMethod(String method) {
    return Arrays.stream(STANDARD_METHODS).anyMatch(method::equalsIgnoreCase);
  }
}
