package com.dallator.util.url.connection2;

import com.dallator.security.UrlConnectionSecurityManager;
import com.dallator.util.url.httpclient.ConnectionPolicy;
import com.dallator.util.url.httpclient.HttpClientFactory;
import com.dallator.util.url.httpclient.HttpSession;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * An implementation that creates sessions and HTTP connections through the {@link HttpClientFactory}.
 */
public class HttpConnectionImpl extends ManagedUrlConnection {
	
	/**
	 * Create a new instance to manage HTTP(S) URL connections.
	 * 
	 * @param securityManager the security manager to vet each URL against and access credentials
	 * @param poolSize the connection pool size
	 */
	public HttpConnectionImpl(UrlConnectionSecurityManager securityManager, int poolSize) {
		super(securityManager, poolSize);
	}

	@Override
	protected HttpURLConnection createUrlConnection(HttpSession session, URL url, UrlConnectionSecurityManager securityManager) {
		// A null result makes openConnection fall back to the JRE's default handler.
		return HttpClientFactory.createConnection(session, url, securityManager);
	}

	@Override
	protected HttpSession createSession(UrlConnectionSecurityManager securityManager, List<AuthParams> authParams,
			boolean authRequired, ConnectionPolicy policy, List<HostCredentials> hostCredentials, int poolSize, Integer timeout) {
		// Called once, lazily on the first openConnection; all settings are passed through
		// unchanged.
		return HttpClientFactory.createSession(securityManager, authParams, authRequired, policy, hostCredentials, poolSize, timeout);
	}

}
