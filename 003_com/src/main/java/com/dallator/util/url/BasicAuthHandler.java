package com.dallator.util.url;

import com.dallator.util.StringUtils;

import java.net.URLConnection;

/**
 * A connection handler that adds a standard BasicAuth 'Authorization' header
 * to an {@link java.net.URLConnection} provided with user name and password.
 */
@Deprecated
public class BasicAuthHandler implements URLConnectionHooks.ConnectionConfigurer {

  private String authorizationHeader = null;

  public BasicAuthHandler() {
  }

  public BasicAuthHandler(String username, String password) {
    this();
    setCredentials(username, password);
  }

  /**
   * Sets the credentials to be used.
   *
   * @param username The username to be used with client application
   * @param password The password to be used with client application
   */
  public void setCredentials(String username, String password) {
    if (username != null) {
      String usernamePassword = username;
      if (password != null) {
        usernamePassword += (':' + password);
      }
      authorizationHeader = "Basic " + StringUtils.encodeBase64(usernamePassword.getBytes());
    } else {
      authorizationHeader = null;
    }
  }

  /* ConnectionConfigurer implementation */

  @Override
  public void configure(URLConnection connection) {
    if (authorizationHeader != null) {
      connection.setRequestProperty("Authorization", authorizationHeader);
    }
  }
}
