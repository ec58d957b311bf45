/*
 * Sets the follow-redirects flag on HTTP connections, as one of the setup handlers a URL manager
 * runs on each connection it opens. One flag decides whether the handler acts at all; the other is
 * the value it applies.
 */
package com.dallator.util.url;

import java.net.HttpURLConnection;
import java.net.URLConnection;

public class HttpURLFollowRedirectsHandler implements URLManager.URLConnectionSetupHandler {
  private boolean redirectionEnabled;
  private boolean followRedirects;

  public HttpURLFollowRedirectsHandler(){
   this(true, true);
  }
  public HttpURLFollowRedirectsHandler(boolean redirectionHandlerEnabled, boolean followRedirects){
    redirectionEnabled = redirectionHandlerEnabled;
    this.followRedirects = followRedirects;
  }


  public boolean redirectionHandlerEnabled() {
    return redirectionEnabled;
  }

  public void setEnableRedicrectionHandler(boolean enabled) {
    redirectionEnabled = enabled;
  }

  public boolean isFollowRedirects() {
    return followRedirects;
  }

  public void setFollowRedirects(boolean newFollowRedirects) {
    followRedirects = newFollowRedirects;
  }

  public void setupConnection(URLConnection connection) {
    // Non-HTTP connections, and all connections while the handler is off, keep the JDK default
    // from HttpURLConnection.getFollowRedirects().
    if (redirectionHandlerEnabled() && connection instanceof HttpURLConnection) ((HttpURLConnection) connection).setInstanceFollowRedirects(isFollowRedirects());
  }
}
