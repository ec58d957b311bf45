/*
 * Maps protocol names to stream handlers and serves them as a URL stream handler factory. A
 * handler registered under the null key answers any protocol not registered by name. Providers
 * register under every protocol they list and unregister only the entries that still point to
 * them.
 */
package com.dallator.util.urlhandler;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unchecked")
public class StreamHandlerRegistry implements URLStreamHandlerFactory {
    /**
     * Created on the first register and reset to null when a lookup finds it empty. While it is
     * null, every lookup returns null.
     */
    private Map handlers = null;

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        return findHandler(protocol);
    }

    private URLStreamHandler findHandler(String protocol) {
        URLStreamHandler handler = null;
        if (handlers != null) {
            if (handlers.isEmpty()) {
                handlers = null;
            } else {
                handler = (URLStreamHandler) handlers.get(protocol);
                if (handler == null) {
                    // HashMap accepts a null key, so after register(null, h), h answers for
                    // example "ftp" when "ftp" has no entry of its own.
                    handler = (URLStreamHandler) handlers.get(null);
                }
            }
        }
        return handler;
    }

    public void registerProvider(ProtocolStreamHandler provider) {
        registerAll(provider.getProtocols(), provider);
    }

    public void registerAll(String[] protocols, URLStreamHandler handler) {
        int i;
        if (protocols != null) {
            for (i = 0; i < protocols.length; i++) {
                register(protocols[i], handler);
            }
        }
    }

    public void register(String protocol, URLStreamHandler handler) {
        if (handlers == null) {
            handlers = new HashMap(4);
        }
        // Registering a protocol again replaces its previous handler.
        handlers.put(protocol, handler);
    }

    public void unregisterProvider(ProtocolStreamHandler provider) {
        String[] protocols = provider.getProtocols();
        int i;
        if (protocols != null) {
            if (handlers == null) {
                return;
            }
            for (i = 0; i < protocols.length; i++) {
                if (handlers.isEmpty()) {
                    break;
                }
                unregisterIfSame(protocols[i], provider);
            }
        }
    }

    private boolean unregisterIfSame(String protocol, URLStreamHandler handler) {
        // Compares by identity, so a protocol re-registered to another handler keeps that handler
        // when the provider is removed.
        if (handlers.get(protocol) == handler) {
            handlers.remove(protocol);
            return true;
        }
        return false;
    }

    /**
     * Returns the removed handler, or null if none was registered (the map is created lazily).
     */
    public URLStreamHandler unregister(String protocol) {
        if (handlers == null) {
            return null;
        }
        return (URLStreamHandler) handlers.remove(protocol);
    }
}
