/*
 * Runs HTTP authentication only when the optional HttpCore, HttpClient and Commons Codec classes
 * could be loaded, which it checks once when the class initialises. The library types are used
 * only in BasicAuthenticator, and authenticate reaches it only when available is true.
 */
package com.dallator.pdfreactor.http;

import com.dallator.util.Log;

import java.net.URLConnection;

public class HttpAuthenticator {

	private static final String libraryNames = "httpcore.jar, httpclient.jar and commons-codec.jar";
	private static final String featureDescription = "HTTP authentication";
	private static final boolean available;

	// Checks whether the optional HTTP libraries can be loaded
	static {
		// Referencing each class literal makes the JVM resolve it, so a missing jar shows up as a
		// LinkageError such as NoClassDefFoundError and is caught here.
		boolean loaded = true;
		try {
			org.apache.http.Header.class.getSimpleName();
			org.apache.http.auth.AUTH.class.getSimpleName();
			org.apache.http.auth.AuthenticationException.class.getSimpleName();
			org.apache.http.auth.ContextAwareAuthScheme.class.getSimpleName();
			org.apache.http.auth.MalformedChallengeException.class.getSimpleName();
			org.apache.http.auth.UsernamePasswordCredentials.class.getSimpleName();
			org.apache.http.impl.auth.BasicScheme.class.getSimpleName();
			org.apache.http.impl.auth.DigestScheme.class.getSimpleName();
			org.apache.http.message.BasicHeader.class.getSimpleName();
			org.apache.http.message.BasicHttpRequest.class.getSimpleName();
			org.apache.http.protocol.BasicHttpContext.class.getSimpleName();
			Class.forName("org.apache.commons.codec.binary.Base64");
		} catch (LinkageError | Exception e) {
			loaded = false;
		}
		available = loaded;
	}

	/**
	 * With the libraries missing, the connection comes back without credentials and a warning goes
	 * through warningNonRepeating; log is dereferenced on this path, so it must not be null then.
	 */
	public static URLConnection authenticate(URLConnection connection, String authenticateHeader, String username, String password, boolean allowDigest, Log log) throws Exception {
		if (!available) {
			log.warningNonRepeating(String.format("Missing library %s required for %s.", libraryNames, featureDescription), HttpAuthenticator.class);
			return connection;
		} else {
			return BasicAuthenticator.authenticate(connection, authenticateHeader, username, password, allowDigest);
		}
	}
}
