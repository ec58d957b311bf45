package com.dallator.util.url.handler;

import com.dallator.security.UrlConnectionSecurityManager;
import com.dallator.util.url.DebugResourceZip;
import com.dallator.util.url.DefaultURLHandler;
import com.dallator.util.url.connection2.HttpConnectionImpl;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * A handler with its own pool of HTTP(S) connections, checked by its security manager; {@link #close()}
 * releases the pool. Connections follow redirects only when maxRedirects is positive.
 */
public class CloseableUrlHandler extends DefaultURLHandler {

    private static final int POOL_SIZE = 32;

    private final int maxRedirects;

    public CloseableUrlHandler(UrlConnectionSecurityManager security, boolean allowUrlParsingWithUnknownProtocol, int maxRedirects) {
        this(security, null, allowUrlParsingWithUnknownProtocol, maxRedirects, null);
    }

    public CloseableUrlHandler(UrlConnectionSecurityManager security, DebugResourceZip resourceStore,
            boolean allowUrlParsingWithUnknownProtocol, int maxRedirects, Integer connectTimeout) {
        super(security, resourceStore, allowUrlParsingWithUnknownProtocol, new HttpConnectionImpl(security, POOL_SIZE));
        this.maxRedirects = maxRedirects;
        if (connectTimeout != null) {
            getHttpManager().setTimeout(connectTimeout);
            setConnectTimeout(connectTimeout);
        }
    }

    public int getMaxRedirects() {
        return maxRedirects;
    }

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        final URLConnection connection = super.openConnection(url);
        if (connection instanceof HttpURLConnection) {
            ((HttpURLConnection) connection).setInstanceFollowRedirects(maxRedirects > 0);
        }
        return connection;
    }
}
