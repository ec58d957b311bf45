package com.dallator.util.url.handler;

import com.dallator.security.UrlConnectionSecurityManager;
import com.dallator.util.url.ConnectionListener;
import com.dallator.util.url.ConnectionWrapper;
import com.dallator.util.url.DefaultURLHandler;
import com.dallator.util.url.UrlRewriter;

import java.net.URLStreamHandler;
import java.util.Map;

/**
 * A handler shared by all callers (the constants of the security context): its settings can't be
 * changed and closing it does nothing.
 */
public class ImmutableUrlHandler extends DefaultURLHandler {

    public ImmutableUrlHandler(UrlConnectionSecurityManager security, boolean allowUrlParsingWithUnknownProtocol) {
        super(security, allowUrlParsingWithUnknownProtocol);
    }

    private static UnsupportedOperationException immutable() {
        return new UnsupportedOperationException("This URL handler is shared and can't be changed");
    }

    @Override
    public URLStreamHandler putStreamHandler(String name, URLStreamHandler handler) {
        throw immutable();
    }

    @Override
    public String putRequestProperty(String key, String value) {
        throw immutable();
    }

    @Override
    public void putAllRequestProperties(Map<String, String> properties) {
        throw immutable();
    }

    @Override
    public void addConnectionHandler(ConnectionWrapper connectionHandler) {
        throw immutable();
    }

    @Override
    public void addConnectionListener(ConnectionListener l) {
        throw immutable();
    }

    @Override
    public void setUrlRewriter(UrlRewriter rewriter) {
        throw immutable();
    }

    @Override
    public void setConnectTimeout(int connectTimeout) {
        throw immutable();
    }

    @Override
    public void setReadTimeout(int readTimeout) {
        throw immutable();
    }

    @Override
    public void close() {
        // shared: never closed
    }
}
