package com.dallator.util.url;

import com.dallator.security.UrlConnectionSecurityManager;

/**
 * A {@link com.dallator.util.url.ConnectionWrapper} which requires the security manager in the wrapping.
 *
 */
public interface SecurityAwareConnectionHandler extends ConnectionWrapper {

  /**
   * Sets the security manager.
   *
   * @param security the security manager
   */
  public void setSecurityManager(UrlConnectionSecurityManager security);
}
