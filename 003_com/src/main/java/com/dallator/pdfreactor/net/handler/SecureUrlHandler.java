package com.dallator.pdfreactor.net.handler;

import com.dallator.security.UrlConnectionSecurityManager;
import com.dallator.util.url.httpclient.ConnectionPolicy;
import com.dallator.util.url.connection.ApacheHttpConnector;
import com.dallator.util.url.connection2.AuthParams;
import com.dallator.util.url.connection2.HostCredentials;

import java.io.IOException;
import java.util.List;
import java.util.function.Supplier;

public class SecureUrlHandler extends ApacheHttpConnector implements ConnectionCloser {

	public SecureUrlHandler(Supplier<UrlConnectionSecurityManager> securityManager, List<AuthParams> authParams, boolean authRequired, ConnectionPolicy policy,
	                  List<HostCredentials> hostCredentials, int poolSize, Integer timeout) {
		super(securityManager, authParams, authRequired, policy, hostCredentials, poolSize, timeout);
	}

	/**
	 * Does nothing on purpose: callers that call close() leave the handler open, and only
	 * close2() reaches the inherited close().
	 */
	@Override
	public synchronized void close() {
		// do not close anything
	}

	@Override
	public synchronized void close2() throws IOException {
		// Calls the superclass close() directly, because this class's own close() is a no-op.
		super.close();
	}
}
