/*
 * Session policies; DISABLED with no preset cookies leaves a session with no cookie store.
 */
package com.dallator.util.url.httpclient;

public enum ConnectionPolicy {
  RELAXED,
  STRICT,
  DISABLED
}
