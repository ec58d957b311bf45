package com.dallator.util.url;

import com.dallator.apache.xerces.impl.dv.util.Base64;

import java.net.URLConnection;

/**
 * Sets up basic authentication on a URL connection.
 */
public class URLBasicAuthenticator implements URLManager.URLConnectionSetupHandler {
  /**
   * Null means no Authorization header is added.
   */
  private String authorization;

  public URLBasicAuthenticator(){
    authorization = null;
  }

  public URLBasicAuthenticator(String user, String password){
    this();
    setAuthentication(user, password);
  }

  /**
   * Sets the authentication.
   *
   * @param user     the user.
   * @param password the password.
   */
  public void setAuthentication(String user, String password) {
    if (user != null){
    String authString = user;
    // A null password yields "user" alone, without the colon, before encoding.
    if (password != null) authString += ':' + password;

    // getBytes uses the platform default charset, so non-ASCII credentials encode differently
    // across platforms.
    authorization = "Basic " + Base64.encode(authString.getBytes());
    } else authorization = null;
  }

  /**
   * Basic authentication setup the connection.
   *
   * @param connection the URL conncetion.
   * @see com.dallator.util.url.URLManager.URLConnectionSetupHandler#setupConnection(java.net.URLConnection)
   */
  public void setupConnection(URLConnection connection) {
    if (authorization != null) connection.setRequestProperty("Authorization", authorization);
  }
}
