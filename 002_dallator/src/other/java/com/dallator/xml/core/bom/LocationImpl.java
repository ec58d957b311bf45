/*
 * Read-only location object for a fixed URL. Every URL-part getter delegates to a URLUtilsImpl,
 * whose provider returns the URL given to the constructor. toString returns the href. assign,
 * replace and reload do nothing.
 */
package com.dallator.xml.core.bom;

import com.dallator.xml.core.bom.interfaces.URLUtils;

/**
 * Implementation of the location browser object model object.
 */
public class LocationImpl extends AbstractBomObject implements URLUtils {

  private final String url;
  private final URLUtilsImpl urlUtils;

  public LocationImpl(String url) {
    this.url = url;
    // The provider reads the final url field, so every getter works on the same unchanging URL.
    this.urlUtils = new URLUtilsImpl(new URLProvider() {
      public String getURL() {
        return LocationImpl.this.url;
      }
    });
  }

  public String getHash() {
    return urlUtils.getHash();
  }

  public String getHostname() {
    return urlUtils.getHostname();
  }

  public String getHost() {
    return urlUtils.getHost();
  }

  public String getHref() {
    return urlUtils.getHref();
  }

  public String getPathname() {
    return urlUtils.getPathname();
  }

  public String getPort() {
    return urlUtils.getPort();
  }

  public String getProtocol() {
    return urlUtils.getProtocol();
  }

  public String getSearch() {
    return urlUtils.getSearch();
  }

  public String getOrigin() {
    return urlUtils.getOrigin();
  }

  public String getUsername() {
    return urlUtils.getUsername();
  }

  public String getPassword() {
    return urlUtils.getPassword();
  }

  public URLSearchParams getSearchParams() {
    return urlUtils.getSearchParams();
  }

  public String toString() {
    return getHref();
  }

  public void assign(String url) {
  }

  public void replace(String url) {
  }

  public void reload() {
  }
}
