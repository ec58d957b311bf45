package com.dallator.util.urlhandler.protocols;

import com.dallator.util.urlhandler.ProtocolStreamHandler;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Fallback provider of {@link com.dallator.util.urlhandler.ChainedStreamHandler}: registered under
 * the null protocol key, it serves every protocol that no other provider claims by opening the
 * connection through the Java runtime's own handler for that protocol.
 */
public class DefaultProtocolHandler extends ProtocolStreamHandler {

    @Override
    public String[] getProtocols() {
        // The null key is the registry's fallback entry.
        return new String[] { null };
    }

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        // Rebuilt from its text, the URL gets the runtime's handler instead of this one.
        return new URL(url.toExternalForm()).openConnection();
    }
}
