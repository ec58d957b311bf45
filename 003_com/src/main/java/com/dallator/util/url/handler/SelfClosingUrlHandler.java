package com.dallator.util.url.handler;

import com.dallator.security.UrlConnectionSecurityManager;
import com.dallator.util.url.DefaultURLHandler;

/**
 * The handler of the public API's default: it holds no pooled connections (HTTP goes through the
 * Java runtime), so nothing needs to be closed and close does nothing.
 */
public class SelfClosingUrlHandler extends DefaultURLHandler {

    public SelfClosingUrlHandler(UrlConnectionSecurityManager security, boolean allowUrlParsingWithUnknownProtocol) {
        super(security, allowUrlParsingWithUnknownProtocol);
    }

    @Override
    public void close() {
        // no resources of its own
    }
}
