/*
 * Lets any URL be created but refuses every attempt to open a connection by throwing
 * ConnectionSecurityException, and reports redirects as not allowed. It keeps no per-instance
 * state, so the single INSTANCE can be shared by every handler that uses it.
 */
package com.dallator.security;

import com.dallator.util.annotations.SecurityAware;
import com.dallator.util.exceptions.ConnectionSecurityException;

import java.net.URL;
import java.net.URLConnection;

@SecurityAware(enabled = true)
public class NonConnectingSecurityManager implements UrlConnectionSecurityManager {
    
  public static final NonConnectingSecurityManager INSTANCE
      = new NonConnectingSecurityManager();
  
  private static final String AGENT = "Internal Security Manager";
  
  private static final String MESSAGE = "Security context could not be verified";

  // Creating URLs is allowed; only opening connections is refused.
  @Override
  public void enforceUrlCreationSecurity(URL url)
      throws ConnectionSecurityException {
  }
  
  @Override
  public void enforceUrlConnectionSecurity(URLConnection connection)
      throws ConnectionSecurityException {
    // The exception carries only the two fixed strings, so it does not say which connection was
    // refused.
    throw new ConnectionSecurityException(AGENT, MESSAGE);
  }
  
  @Override
  public boolean isAllowRedirects() {
    return false;
  }
  
}
