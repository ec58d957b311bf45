/*
 * Builds an Authorization header from a WWW-Authenticate challenge with Apache HttpClient's Basic
 * or Digest scheme and sets it on the given connection, which must not have connected yet.
 */
package com.dallator.pdfreactor.http;

import java.net.URLConnection;
import java.util.StringTokenizer;

import org.apache.http.Header;
import org.apache.http.auth.ContextAwareAuthScheme;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.auth.DigestScheme;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.protocol.BasicHttpContext;

public class BasicAuthenticator {

	private static final String basicScheme = "basic";

	public static URLConnection authenticate(URLConnection connection, String authenticateHeader, String username, String password, boolean allowDigest) throws Exception {
		ContextAwareAuthScheme scheme = null;
		// allowDigest true always selects Basic; otherwise the challenge's first word decides, so
		// "Digest realm=..." lowercases to "digest" and picks DigestScheme.
		if (allowDigest || new StringTokenizer(authenticateHeader).nextToken().toLowerCase().equals(basicScheme)) {
			scheme = new BasicScheme();
		} else {
			scheme = new DigestScheme();
		}

		scheme.processChallenge(new BasicHeader("WWW-Authenticate", authenticateHeader));
		// The request line supplies the method and URI that Digest hashes, while Basic only
		// encodes the credentials.
		Header authorizationHeader = scheme.authenticate(
			new UsernamePasswordCredentials(username, password),
			new BasicHttpRequest("GET", connection.getURL().toExternalForm()),
			new BasicHttpContext());
		connection.setRequestProperty(authorizationHeader.getName(), authorizationHeader.getValue());

		return connection;
	}
}
