/*
 * Base for stream handlers that name the URL schemes they serve and say whether they persist,
 * which by default they do not.
 */
package com.dallator.util.url;

import java.net.URLStreamHandler;

@Deprecated
public abstract class ProtocolHandler extends URLStreamHandler {
  public abstract String[] getProtocols();

  public boolean isPersistent() {
    return false;
  }
}
