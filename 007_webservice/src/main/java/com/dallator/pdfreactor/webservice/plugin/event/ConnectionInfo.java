/*
 * Immutable pair of connect and read timeouts for UrlStreamHandlerProvider; both values are stored
 * as given, without range checks.
 */
package com.dallator.pdfreactor.webservice.plugin.event;

public class ConnectionInfo {
	
	private final int connectTimeout;
	private final int readTimeout;

	ConnectionInfo(int connectTimeout, int readTimeout) {
		this.connectTimeout = connectTimeout;
		this.readTimeout = readTimeout;
	}

	public int getConnectTimeout() {
		return connectTimeout;
	}

	public int getReadTimeout() {
		return readTimeout;
	}

}
