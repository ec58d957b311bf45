/*
 * Shared handler whose two factory methods both return null, so
 * ManagedUrlConnection.openConnection falls back to the JRE's default handler for every URL.
 */
package com.dallator.util.url.connection2;

import com.dallator.security.UrlConnectionSecurityManager;
import com.dallator.util.url.httpclient.ConnectionPolicy;
import com.dallator.util.url.httpclient.HttpSession;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Singleton without a session, so connections fall back to the JRE's default handler.
 */
public class DisabledUrlConnection extends ManagedUrlConnection {
	
	public static final ManagedUrlConnection DISABLED = new DisabledUrlConnection();
	
	/**
	 * Private constructor for the singleton.
	 */
	private DisabledUrlConnection() {
		// There is no security manager, and the -1 pool size goes only to createSession, which
		// ignores it.
		super(null, -1);
	}

	@Override
	protected HttpSession createSession(UrlConnectionSecurityManager securityManager, List<AuthParams> authParams,
			boolean authRequired, ConnectionPolicy policy, List<HostCredentials> credentials, int poolSize, Integer timeout) {
		return null;
	}

	@Override
	protected HttpURLConnection createUrlConnection(HttpSession delegate, URL url, UrlConnectionSecurityManager securityManager) {
		return null;
	}

	/**
	 * Nothing to release, because no session is ever created.
	 */
	@Override
	public synchronized void close() {
		//Do nothing
	}

}
