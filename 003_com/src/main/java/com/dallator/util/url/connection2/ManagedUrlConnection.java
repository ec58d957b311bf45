package com.dallator.util.url.connection2;

import com.dallator.security.UrlConnectionSecurityManager;
import com.dallator.util.url.ProtocolHandler;
import com.dallator.util.url.httpclient.ConnectionPolicy;
import com.dallator.util.url.httpclient.HttpSession;

import java.io.Closeable;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

/**
 * Protocol handler for HTTP(S) that opens connections through a lazily created {@link HttpSession},
 * configured with authentication and connection settings.
 */
public abstract class ManagedUrlConnection extends ProtocolHandler implements Closeable {
	
	/** Protocol for unsecured connections */
	public static String HTTP = "http";
	/** Protocol for secure connections */
	public static String HTTPS = "https";
	
	private final int poolSize;
	private final UrlConnectionSecurityManager securityManager;
	
	/**
	 * Null until the first openConnection, and null again after close.
	 */
	private HttpSession delegate;
	
	/**
	 * Once initialized or closed is set, ensureConnected never creates another session.
	 */
	private volatile boolean initialized = false;
	private volatile boolean closed = false;
	
	/**
	 * These settings are read only when the session is created. Changes after the first
	 * openConnection have no effect.
	 */
	private List<AuthParams> authParams;
	private List<HostCredentials> hostCredentials;
	private boolean authRequired;
	private ConnectionPolicy policy;
	private Integer timeoutMillis;
	private boolean multiThreaded = true;
	
	/**
	 * @param securityManager the security manager to vet each URL against and access credentials
	 * @param poolSize the connection pool size
	 */
	public ManagedUrlConnection(UrlConnectionSecurityManager securityManager, int poolSize) {
		this.securityManager = securityManager;
		this.poolSize = poolSize;
	}
	
	@Override
	public final String[] getProtocols() {
		// A new array on each call, so a caller cannot alter the handled protocols.
		return new String[] { HTTP, HTTPS };
	}

	@Override
	protected final URLConnection openConnection(URL url) throws IOException {
		ensureConnected();
		
		// delegate may be null here, after close or when createSession returned null.
		// Implementations must accept that.
		HttpURLConnection connection = createUrlConnection(delegate, url, securityManager);
		//Fall back to the JRE's default handler
		if (connection == null) {
			// The cast holds because this handler serves only http and https.
			connection = (HttpURLConnection) new URL(null, url.toExternalForm()).openConnection();
		}
		
		return connection;
	}
	
	@Override
	public synchronized void close() {
		// Closes the session at most once; later calls do nothing.
		if (!closed && delegate != null) {
			closed = true;
			delegate.close();
			delegate = null;
		}
	}
	
	/**
	 * Create a new connection requiring the expertise of the specific HTTP client implementation.
	 * 
	 * @param delegate the session created for this handler
	 * @param url the URL to obtain a connection for
	 * @param securityManager the security manager to vet each URL against
	 * @return a URL connection for the specified URL, or null to use the JRE's default handler
	 */
	protected abstract HttpURLConnection createUrlConnection(HttpSession delegate, URL url, UrlConnectionSecurityManager securityManager);
	
	/**
	 * Subclasses must override this to construct the HTTP client session that is used for subsequent connections.
	 * 
	 * @param securityManager the security manager to vet each URL against
	 * @param authParams the authentication parameters to support
	 * @param authRequired whether authentication should be required
	 * @param policy the connection policy
	 * @param credentials the host credentials
	 * @param poolSize the connection pool size
	 * @param timeoutMillis the timeout in milliseconds
	 * @return the session that creates the URL connections
	 */
	protected abstract HttpSession createSession(UrlConnectionSecurityManager securityManager, List<AuthParams> authParams, boolean authRequired, ConnectionPolicy policy, List<HostCredentials> credentials, int poolSize, Integer timeoutMillis);
	
	public List<AuthParams> getAuthParams() {
		return authParams;
	}

	public void setAuthParams(List<AuthParams> authParams) {
		this.authParams = authParams;
	}

	public List<HostCredentials> getHostCredentials() {
		return hostCredentials;
	}

	public void setHostCredentials(List<HostCredentials> hostCredentials) {
		this.hostCredentials = hostCredentials;
	}

	public boolean isAuthRequired() {
		return authRequired;
	}

	public void setAuthRequired(boolean authRequired) {
		this.authRequired = authRequired;
	}

	public ConnectionPolicy getPolicy() {
		return policy;
	}

	public void setPolicy(ConnectionPolicy policy) {
		this.policy = policy;
	}

	public Integer getTimeout() {
		return timeoutMillis;
	}

	public void setTimeout(Integer timeoutMillis) {
		this.timeoutMillis = timeoutMillis;
	}

	public int getPoolSize() {
		return poolSize;
	}

	/**
	 * @param multiThreaded false to let the session open one connection at a time (a pool of 1)
	 */
	public void setMultiThreaded(boolean multiThreaded) {
		this.multiThreaded = multiThreaded;
	}

	/**
	 * The outer check skips locking once the session exists. The inner check stops two threads
	 * from each creating a session.
	 */
	private final void ensureConnected() {
		if (!initialized && !closed && delegate == null) {
			synchronized (this) {
				if (!initialized && !closed && delegate == null) {
					delegate = createSession(securityManager, authParams, authRequired, policy, hostCredentials, multiThreaded ? poolSize : 1, timeoutMillis);
					
					// Set even when createSession returns null, so a null session is not requested
					// again on every call.
					initialized = true;
				}
			}
		}
	}

}
