/*
 * Applies a fixed allowUserInteraction value to each connection it sets up, unless switched off.
 * Both flags default to true, so a new handler calls setAllowUserInteraction(true).
 */
package com.dallator.util.url;

import java.net.URLConnection;

public class URLAllowUserInteractionHandler implements URLManager.URLConnectionSetupHandler {
  /** Flag for setAllowUserInteraction */
  private boolean userInteractionSet = true;

  /** setAllowUserInteraction value */
  private boolean allowUserInteraction = true;

  public boolean isSetUserInteraction() {
    return userInteractionSet;
  }

  public void setSetUserInteraction(boolean userInteractionSet) {
    this.userInteractionSet = userInteractionSet;
  }

  public boolean isAllowUserInteraction() {
    return allowUserInteraction;
  }

  void setAllowUserInteraction(boolean allowUserInteraction) {
    this.allowUserInteraction = allowUserInteraction;
  }

  /**
   * @param connection the URL connection.
   */
  public void setupConnection(URLConnection connection) {
    // This must run before the connection connects, because URLConnection throws
    // IllegalStateException once connected. With the flag off, the connection keeps the JDK
    // default.
    if (isSetUserInteraction()) connection.setAllowUserInteraction(isAllowUserInteraction());
  }
}
