/*
 * Guards the connection factory with a flag that is fixed once, when the class loads. The client
 * counts as available only if the library is present and the system property selects "apache".
 * While it is unavailable, both creators return null instead of building anything, and
 * checkAvailable lets the library check log its result.
 */
package com.dallator.util.url.httpclient;

import com.dallator.security.UrlConnectionSecurityManager;
import com.dallator.util.Log;
import com.dallator.util.logging.LibraryToolkit;
import com.dallator.util.url.connection2.AuthParams;
import com.dallator.util.url.connection2.HostCredentials;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Public factory to generate the parts and pieces of a new connection using the selected http client library.
 */
public class HttpClientFactory {

  private static final String DEFAULT_CLIENT = "apache";
  private static final String HTTP_BEHAVIOR = "browser-like HTTP behavior";
  private static final boolean HTTP_CLIENT_AVAILABLE;

  static {
    // The property must equal "apache" exactly, including case; an unset property means "apache".
    // Changing the property after the class has loaded has no effect.
    String configuredClient = System.getProperty("com.dallator.pdfreactor.httpClient", DEFAULT_CLIENT);
    boolean selectedClient = DEFAULT_CLIENT.equals(configuredClient);

    HTTP_CLIENT_AVAILABLE = LibraryToolkit.isAvailable(LibraryToolkit.Lib.HTTP_CLIENT) && selectedClient;
  }

  public static HttpURLConnection createConnection(HttpSession connector, URL url, UrlConnectionSecurityManager securityManager) {
    if (!HTTP_CLIENT_AVAILABLE) {
      return null;
    }

    return ConnectionFactory.createConnection(connector, url, securityManager);
  }

  public static HttpSession createSession(UrlConnectionSecurityManager initialSecurityManager, List<AuthParams> presetCookies, boolean trustAllCerts, ConnectionPolicy policy, List<HostCredentials> hostCredentials, int maxConnections, Integer connectionTimeout) {
    if (!HTTP_CLIENT_AVAILABLE) {
      return null;
    }

    return ConnectionFactory.createSession(initialSecurityManager, presetCookies, trustAllCerts, policy, hostCredentials, maxConnections, connectionTimeout);
  }

  public static void checkAvailable(Log log) {
    // The boolean result is discarded; the call is made only for its logging.
    LibraryToolkit.isAvailable(LibraryToolkit.Lib.HTTP_CLIENT, log, HTTP_BEHAVIOR);
  }
}
