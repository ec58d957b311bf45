/*
 * Supplies URL handlers whose HTTP connections go through a file-backed caching client instead of
 * plain connections. The client is built from the handler's inherited authentication, policy, pool
 * and timeout settings plus the user agent's cache settings. Each connection opened afterwards
 * wraps whatever cache session the shared registry currently holds.
 */
package com.dallator.pdfreactor.cache.client;

import com.dallator.pdfreactor.cache.HttpCacheRegistry;
import com.dallator.pdfreactor.net.handler.ManagedUrlHandler;
import com.dallator.pdfreactor.useragent.HttpCacheSettings;
import com.dallator.security.UrlConnectionSecurityManager;
import com.dallator.util.url.httpclient.HttpSession;
import com.dallator.util.url.connection.AbstractHttpConnector;

import java.net.HttpURLConnection;
import java.net.URL;

public class ConfiguredCacheHandler extends ManagedUrlHandler {
    private final HttpCacheSettings cacheSettings;

    public ConfiguredCacheHandler(UrlConnectionSecurityManager s, HttpCacheSettings cacheSettings,
                                  HttpCacheRegistry context, int cachedConnections) {
        super(s, context, cachedConnections);
        this.cacheSettings = cacheSettings;
    }

    @Override
    protected HttpURLConnection openConnectionDirect(HttpSession sess, URL url,
                                                     UrlConnectionSecurityManager s) {
        // The passed session is not used. The registry's current cache is cast to
        // FileCachingClient, so that cache must be of that type (or null) when a connection is
        // opened. Redirect handling follows the security manager's setting.
        return new CachedHttpConnection((FileCachingClient)getContext().getHttpCache(), url, s.isAllowRedirects());
    }

    @Override
    protected AbstractHttpConnector<?> createSecureHandler() {
        // Entry and object-size limits that are zero or negative are replaced by
        // FileCachingClient's own defaults.
        return new FileCachingClient(getAuthParams(), isAuthRequired(),
                getPolicy(), getHostCredentials(),
                cacheSettings.getDirectory(), cacheSettings.getMaxEntriesInt(),
                cacheSettings.getMaxObjectSizeLong(), getPoolSize(), getTimeout());
    }
}
