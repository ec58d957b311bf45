/*
 * Adds a User-Agent request header to each connection passed to setupConnection, unless no agent
 * string has been set.
 */
package com.dallator.util.url;

import java.net.URLConnection;

public class URLUserAgentHandler implements URLManager.URLConnectionSetupHandler {

	private String userAgent;

	public URLUserAgentHandler() {
		super();
	}

	public URLUserAgentHandler(String userAgent) {
		this();
		setUserAgent(userAgent);
	}

	/**
	 * These accessors are package-private, so only code in this package can read or change the
	 * agent after construction.
	 */
	String getUserAgent() {
		return userAgent;
	}

	void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public void setupConnection(URLConnection urlc) {
		if (userAgent != null) {
			urlc.setRequestProperty("User-Agent", userAgent);
		}
	}
}
