package com.dallator.util.url.connection2;

import com.dallator.security.TrustingSecurityManager;
import com.dallator.security.UrlConnectionSecurityManager;
import com.dallator.util.url.httpclient.ConnectionPolicy;
import com.dallator.util.url.httpclient.HttpSession;

import java.util.List;

/**
 * An {@link HttpConnectionImpl} using the {@link TrustingSecurityManager} and a single shared session.
 */
public class TrustingUrlConnection extends HttpConnectionImpl {
	
	public static final TrustingUrlConnection INSTANCE = new TrustingUrlConnection();
	
	/**
	 * Used as the pool size of the shared session.
	 */
	private static final int DEFAULT_POOL_SIZE = 128;
	
	/** The shared session, closed when the VM shuts down */
	public static HttpSession sharedSession = null;
	
	/**
	 * Make sure to close any resources once the VM is shutting down.
	 */
	static {
		// Locks the class monitor, the same one createSession uses to assign the session.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			synchronized (TrustingUrlConnection.class) {
				if (sharedSession != null) {
					sharedSession.close();
				}
			}
		}));
	}

	private TrustingUrlConnection() {
		super(TrustingSecurityManager.INSTANCE, DEFAULT_POOL_SIZE);
	}

	/**
	 * Returns the shared session, creating it without authentication, with the disabled connection policy
	 * and a timeout of 60000 milliseconds.
	 */
	@Override
	protected HttpSession createSession(UrlConnectionSecurityManager securityManager, List<AuthParams> authParams, boolean authRequired, ConnectionPolicy policy, List<HostCredentials> credentials, int poolSize, Integer timeout) {
		if (sharedSession == null) {
			//Synchronize to protect shared session
			synchronized (TrustingUrlConnection.class) {
				// The given auth params, policy, credentials and timeout are ignored. Only the
				// pool size (128) passes through.
				sharedSession = super.createSession(securityManager, null, false, ConnectionPolicy.DISABLED, null, poolSize, 60000);
			}
		}
		return sharedSession;
	}
	
	@Override
	public synchronized void close() {
		//The shared session is only closed by the shutdown hook
	}

}
