/*
 * Adds HTTP credentials to outgoing URL connections, using either configured credentials or those
 * in the URL's user info. With configured credentials on an HTTP connection, wrap first connects
 * to see whether the server answers 401. If it does, wrap authenticates a fresh copy of the
 * connection against the server's challenge through HttpAuthenticator. With user info instead, a
 * Basic header is set on the still unconnected connection. Request properties are read through the
 * security manager given to setSecurityManager before any connect, so that copyConnection can
 * rebuild a connection the probe has already used.
 */
package com.dallator.pdfreactor.http;

import com.dallator.security.SecurityContext;
import com.dallator.security.UrlConnectionSecurityManager;
import com.dallator.util.Log;
import com.dallator.util.StringUtils;
import com.dallator.util.exceptions.ConnectionSecurityException;
import com.dallator.util.url.SecurityAwareConnectionHandler;
import com.dallator.util.url.WrappedUrlConnection;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AuthConnectionWrapper implements SecurityAwareConnectionHandler {

	private static final String charset = "utf-8";
	private static final String basicScheme = "basic";
	private static final String authenticateHeader = "WWW-Authenticate";

	private final String username;
	private final String password;

	private Log log = null;
	private UrlConnectionSecurityManager securityManager = null;

	public AuthConnectionWrapper(String username, String password, Log log) {
		// Empty strings are stored as null, so wrap only has to test for null, and both must be
		// set for the probe path.
		this.username = StringUtils.isEmpty(username) ? null : username;
		this.password = StringUtils.isEmpty(password) ? null : password;
		this.log = log;
	}

	@Override
	public void setSecurityManager(UrlConnectionSecurityManager securityManager) {
		this.securityManager = securityManager;
	}

	@Override
	public URLConnection wrap(URLConnection connection) {
		URL url = connection.getURL();
		String userInfo = url.getUserInfo();

		Map<String, List<String>> requestProperties = null;
		try {
			if ((username != null) && (password != null) && (WrappedUrlConnection.isHttp(connection))) {
				// The properties must be read before connect, since a connected URLConnection
				// refuses to report them; the copy made after a probe replays these headers.
				requestProperties = fetchRequestProperties(connection, securityManager);
				connection.connect();
				// Any status other than 401, or a 401 without a challenge, falls through to the
				// reset below, which replaces the used connection with a copy.
				if (((HttpURLConnection) connection).getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
					String authenticateHeaderValue = connection.getHeaderField(authenticateHeader);
					if (!StringUtils.isEmpty(authenticateHeaderValue)) {
						// allowDigest is false here, so BasicAuthenticator picks Basic or Digest
						// from the first word of the server's challenge.
						return HttpAuthenticator.authenticate(copyConnection(connection, requestProperties), authenticateHeaderValue, username, password, false, log);
					}
				}
			} else if (userInfo != null) {
				requestProperties = fetchRequestProperties(connection, securityManager);
				// The limit of 2 keeps colons inside the password: user info "jo:pa:ss" gives "jo"
				// and "pa:ss".
				String[] parts = userInfo.split(":", 2);
				// Each configured value overrides its URL counterpart on its own, and URL parts
				// are percent-decoded, so "%40" becomes "@".
				String effUsername = (username != null) ? username : URLDecoder.decode(parts[0], charset);
				String effPassword = (password != null) ? password : ((parts.length > 1) ? URLDecoder.decode(parts[1], charset) : null);
				if (StringUtils.isNotEmpty(effUsername) && StringUtils.isNotEmpty(effPassword)) {
					// No challenge has been received, so the text "basic" is passed as the
					// challenge and allowDigest true forces Basic; this branch never connects.
					return HttpAuthenticator.authenticate(connection, basicScheme, effUsername, effPassword, true, log);
				}
			} else {
				return connection;
			}
		} catch (ConnectionSecurityException cse) {
			return connection;
		} catch (Exception e) {
			if (log != null) {
				// Credentials in the URL are left out of the log
				String loggedUrl = (userInfo != null) ? url.toString().replace(userInfo + "@", "") : url.toString();
				log.warning("Could not authenticate at " + loggedUrl + "(" + e + ")");
			}
		}

		try {
			// This call throws once the connection has connected, so success means the connection
			// can still be returned as is.
			connection.getRequestProperties();
		} catch (Exception ce) {
			// If the error came before the snapshot, requestProperties is null and the copy
			// carries no headers; if copying fails, the used connection is returned.
			try {
				// Reset connection for reuse
				connection = copyConnection(connection, requestProperties);
			} catch (MalformedURLException mue) {
				if (log != null) {
					log.throwable(mue, "Could not reset connection (Malformed URL)", false);
				}
			} catch (IOException ioe) {
				if (log != null) {
					log.throwable(ioe, "Could not reset connection (IO)", false);
				}
			} catch (Exception e) {
				if (log != null) {
					log.throwable(e, "Could not reset connection");
				}
			}
		}

		return connection;
	}

	/**
	 * Joins multiple header values with commas, so Accept ["text/html", "application/xml"] becomes
	 * "text/html,application/xml", and an empty list becomes "". A null connection yields null.
	 */
	private URLConnection copyConnection(URLConnection connection, Map<String, List<String>> requestProperties) throws MalformedURLException, IOException {
		URLConnection conn = null;
		if (connection != null) {
			conn = SecurityContext.trusted().newURL(connection.getURL().toExternalForm()).openConnection();
			if ((requestProperties != null) && (!requestProperties.isEmpty())) {
				Iterator<Map.Entry<String, List<String>>> rpit = requestProperties.entrySet().iterator();
				do {
					Map.Entry<String, List<String>> property = rpit.next();
					Object valueObj = property.getValue();
					if (valueObj instanceof List<?>) {
						List<?> valueList = (List<?>) valueObj;
						valueObj = "";
						int size = valueList.size();
						if (size > 0) {
							// Values of a request Property are usually seperated by Commas
							valueObj = (valueList.get(0)) + "";
							if (size > 1) {
								StringBuffer strBuffer = new StringBuffer((String) valueObj);
								for (int i=1; i<size; i++ ) {
									strBuffer.append(',').append((valueList.get(i)) + "");
								}
								valueObj = strBuffer.toString();
							}
						}
					}
					conn.setRequestProperty(property.getKey() + "", valueObj + "");
				} while (rpit.hasNext());
			}
		}
		return conn;
	}

	private Map<String, List<String>> fetchRequestProperties(URLConnection connection, UrlConnectionSecurityManager securityManager) throws IOException {
		// A refused connection throws ConnectionSecurityException here, and wrap then returns it
		// unchanged without logging.
		securityManager.enforceUrlConnectionSecurity(connection);
		return connection.getRequestProperties();
	}
}
