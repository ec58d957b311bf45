/*
 * Supplies HTTP sessions for URL connections through a cache registry that can be shared between
 * instances. createSession returns the registry's session, creating it lazily under double-checked
 * locking as a SecureUrlHandler built from this handler's inherited auth, policy, credential, pool
 * size and timeout settings. Before each connection is opened the security manager is stored in
 * the registry, and the SecureUrlHandler receives HttpCacheRegistry::getSecurityManager as a
 * supplier instead of a fixed manager.
 */
package com.dallator.pdfreactor.net.handler;

import com.dallator.pdfreactor.cache.HttpCacheRegistry;
import com.dallator.pdfreactor.cache.client.ConfiguredCacheHandler;
import com.dallator.security.UrlConnectionSecurityManager;
import com.dallator.util.url.httpclient.ConnectionPolicy;
import com.dallator.util.url.httpclient.HttpSession;
import com.dallator.util.url.connection2.AuthParams;
import com.dallator.util.url.connection2.HostCredentials;
import com.dallator.util.url.connection2.HttpConnectionImpl;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class ManagedUrlHandler extends HttpConnectionImpl {

    private final HttpCacheRegistry context;

    public ManagedUrlHandler(UrlConnectionSecurityManager securityManager,
                             HttpCacheRegistry context, int poolSize) {
        super(securityManager, poolSize);
        this.context = context;
    }

    @Override
    protected final HttpSession createSession(UrlConnectionSecurityManager securityManager, List<AuthParams> authParams, boolean authRequired, ConnectionPolicy policy,
                                              List<HostCredentials> hostCredentials, int poolSize, Integer timeout) {
        // The per-call arguments are passed along, but the session is built from the inherited
        // getters, so once created it does not vary with them.
        return getSharedContext(authParams, authRequired, policy, hostCredentials, poolSize, timeout);
    }

    protected HttpSession getSharedContext(List<AuthParams> authParams, boolean authRequired, ConnectionPolicy policy, List<HostCredentials> hostCredentials, int poolSize,
                                           Integer timeout) {
        // The second check inside the lock keeps two threads from each creating a handler; the
        // lock is a class object, so creation is serialized across all instances.
        if (context.getHttpCache() == null) {
            synchronized (ConfiguredCacheHandler.class) {
                if (context.getHttpCache() == null) {
                    context.setHttpCache(createSecureHandler());
                }
            }
        }
        return context.getHttpCache();
    }

    @Override
    protected final HttpURLConnection createUrlConnection(HttpSession httpSession, URL url, UrlConnectionSecurityManager securityManager) {
        // The registry must hold the manager before the connection is opened, so the session's
        // supplier can return it.
        HttpCacheRegistry.setSecurityManager(securityManager);
        return openConnectionDirect(httpSession, url, securityManager);
    }

    /**
     * Overriding this hook does not skip the registry update, because createUrlConnection is
     * final.
     */
    protected HttpURLConnection openConnectionDirect(HttpSession httpSession, URL url, UrlConnectionSecurityManager securityManager) {
        return super.createUrlConnection(httpSession, url, securityManager);
    }

    protected HttpCacheRegistry getContext() {
        return context;
    }

    protected HttpSession createSecureHandler() {
		return new SecureUrlHandler(HttpCacheRegistry::getSecurityManager, getAuthParams(), isAuthRequired(), getPolicy(), getHostCredentials(), getPoolSize(), getTimeout());
	}
}
