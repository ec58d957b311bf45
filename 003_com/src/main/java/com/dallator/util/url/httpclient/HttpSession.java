/*
 * Base type for HTTP sessions, whose only required operation is close.
 */
package com.dallator.util.url.httpclient;

public abstract class HttpSession {
  public abstract void close();
}
