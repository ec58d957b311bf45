/*
 * Connects the public factory to the Apache-based classes: a new session is an
 * ApacheHttpConnector, and a connection is made only for sessions of the AbstractHttpConnector
 * type.
 */
package com.dallator.util.url.httpclient;

import com.dallator.security.UrlConnectionSecurityManager;
import com.dallator.util.url.connection.AbstractHttpConnector;
import com.dallator.util.url.connection.ApacheHttpConnector;
import com.dallator.util.url.connection.HttpUrlConnection;
import com.dallator.util.url.connection2.AuthParams;
import com.dallator.util.url.connection2.HostCredentials;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Creates a new connection object against the given configuration.
 */
public class ConnectionFactory {

  public static HttpURLConnection createConnection(HttpSession session, URL url, UrlConnectionSecurityManager securityManager) {
    // whether or not a client's available is checked by HttpClientFactory before calling this method

    if (session != null && session instanceof AbstractHttpConnector) {
      // The redirect permission is read from the security manager once, when the connection is
      // created.
      return new HttpUrlConnection((AbstractHttpConnector) session, url, securityManager.isAllowRedirects());
    } else {
      // A null session, or a session of any other type, gives null.
      return null;
    }
  }

  public static HttpSession createSession(UrlConnectionSecurityManager initialSecurityManager, List<AuthParams> presetCookies, boolean trustAllCerts, ConnectionPolicy policy, List<HostCredentials> hostCredentials, int maxConnections, Integer connectionTimeout) {
    // The security manager is wrapped in a supplier that always returns this same instance.
    return new ApacheHttpConnector(() -> initialSecurityManager, presetCookies, trustAllCerts, policy, hostCredentials, maxConnections, connectionTimeout);
  }
}
