package com.dallator.security;

import com.dallator.util.annotations.CodeMarker;
import com.dallator.util.exceptions.ConnectionSecurityException;

import java.net.URI;
import java.net.URL;
import java.net.URLConnection;

/**
 * Interface to vet URLs and URLConnections.
 *
 */
@CodeMarker(enabled = true)
public interface UrlConnectionSecurityManager
{
  /**
   * Vets a URL connection.
   * 
   * @param conn            the URL connection
   * 
   * @throws ConnectionSecurityException  if not allowed
   */
  public void enforceUrlConnectionSecurity(URLConnection conn) throws ConnectionSecurityException;

  /**
   * Vets new URL.
   * 
   * @param url             the URL
   * 
   * @throws ConnectionSecurityException  if not allowed
   */
  public void enforceUrlCreationSecurity(URL url) throws ConnectionSecurityException;

  /**
   * Vets a URL against redirected URLs. By default, does nothing.
   * 
   * @param url             the final URL
   * @param redirectingUri  the URI that ended up redirecting to the final URL
   * 
   * @throws ConnectionSecurityException  if not allowed
   */
  default public void vetUrl(URL url, URI redirectingUri) throws ConnectionSecurityException
  {
    // Do nothing by default.
  }

  /**
   * Whether requests should allow redirects.
   * 
   * @return true if allowed
   */
  public boolean isAllowRedirects();
}
