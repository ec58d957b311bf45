/*
 * Checks that the Apache HttpClient 5 classic client, core HTTP types, authentication schemes and
 * the SLF4J logger factory can all be loaded, by resolving a class literal for each.
 */
package com.dallator.util.dependencies;

import org.apache.hc.client5.http.auth.AuthScope;
import org.apache.hc.client5.http.auth.UsernamePasswordCredentials;
import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.client5.http.cookie.Cookie;
import org.apache.hc.client5.http.impl.auth.BasicScheme;
import org.apache.hc.client5.http.impl.auth.DigestScheme;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpRequest;
import org.apache.hc.core5.http.HttpResponse;
import org.apache.hc.core5.http.protocol.HttpContext;
import org.slf4j.LoggerFactory;

/**
 * Utility class to help test for HttpClient dependencies.
 */
class HttpClientAvailability {

	public static boolean isAvailable() {
		try {
			Header.class.getCanonicalName();
			HttpRequest.class.getCanonicalName();
			HttpResponse.class.getCanonicalName();
			HttpContext.class.getCanonicalName();
			Cookie.class.getCanonicalName();
			HttpClient.class.getCanonicalName();
			AuthScope.class.getCanonicalName();
			UsernamePasswordCredentials.class.getCanonicalName();
			BasicScheme.class.getCanonicalName();
			DigestScheme.class.getCanonicalName();
			// SLF4J is checked here too, so a missing logging library makes HTTP support report
			// unavailable.
			LoggerFactory.class.getCanonicalName();
		} catch (LinkageError|Exception e) {
			// The first class that fails to load ends the check; the classes after it are not
			// tried.
			return false;
		}
		return true;
	}

}
