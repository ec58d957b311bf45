package com.dallator.util.url;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.HashMap;
import java.util.Map;

/**
 * Registry for URL handlers, allowing to dynamically resolve URL handlers for protocols.
 */
public class HandlerRegistry implements URLStreamHandlerFactory {

    /**
     * Keys are protocols, with null as the default handler; a raw map allows the null key.
     */
    private Map handlers = null;

    /**
     * {@inheritDoc}
     */
    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        return lookupHandler(protocol);
    }

    /**
     * Lookup a protocol handler for a given protocol.
     * 
     * @param protocol The protocol to lookup the handler.
     * @return The handler for the protocol, or the default handler (registered under the
     *         null key) if protocol was not found, or null if no default handler was installed.
     */
    private URLStreamHandler lookupHandler(String protocol) {
        URLStreamHandler rc = null;
        if (handlers != null) {
            // An empty map is reset to null so later lookups skip it until a registration
            // recreates it.
            if (!handlers.isEmpty()) {
                rc = (URLStreamHandler)handlers.get(protocol);
                if (rc == null) {
                    // No protocol-specific entry falls back to the default handler under null.
                    rc = (URLStreamHandler)handlers.get(null);
                }
            }
            else {
                handlers = null;
            }
        }
        return rc;
    }

    /**
     * Registers a base handler and all protocols it supports.
     * 
     * @param handler The handler to register.
     */
    public void registerProvider(BaseURLHandler handler) {
        registerProtocols(handler.getProtocols(), handler);
    }

    /**
     * Registers a set of protocols for a given base handler.
     * 
     * @param protocols An array of protocols that should be associated to the handler.
     * @param hndlr The handler for the protocols registered.
     */
    public void registerProtocols(String[] protocols, URLStreamHandler hndlr) {
        if (protocols != null) {
            // The increment clause performs each registration; a later entry for a protocol
            // replaces the earlier one.
            for (int i = 0; i < protocols.length; registerProtocol(protocols[i++], hndlr)) {
                 
            }
        }
    }

    /**
     * Registers a protocol handler for a single protocol.
     * 
     * @param protocol The protocol to register.
     * @param hndlr The handler associated with the protocol.
     */
    public void registerProtocol(String protocol, URLStreamHandler hndlr) {
        if (handlers == null) {
            handlers = new HashMap(4);
        }

        handlers.put(protocol, hndlr);
    }

    /**
     * Unregisters a previously registered base handler for all protocols it supports.
     * 
     * @param handler The handler to unregister.
     */
    public void unregisterProvider(BaseURLHandler handler) {
        String[] protocols = handler.getProtocols();
        if (protocols != null && handlers != null) {
            // Stops early once the map is empty, since nothing remains to remove.
            for (int i = 0; i < protocols.length && !handlers.isEmpty(); unregisterProtocol(protocols[i++], handler)) {
                
            }
        }
    }

    /**
     * Unregisters previously registered protocol/handler combination. Will return false, if the registered handler for
     * the protocol differs from the indicated one.
     * 
     * @param protocol The protocol for which to unregister the previously registered handler.
     * @param hndlr The handler expected to be associated with the protocol.
     */
    private boolean unregisterProtocol(String protocol, URLStreamHandler hndlr) {
        // Identity, not equals: an entry replaced by another handler is kept.
        if (handlers.get(protocol) == hndlr) {
            handlers.remove(protocol);
            return true;
        }
        return false;
    }

    /**
     * Removes the handler currently registered for the given protocol from the registry.
     * 
     * @param protocol The protocol for which the handler shall be removed.
     * @return the removed handler or null if no entry for the given protocol was found.
     */
    public URLStreamHandler removeHandler(String protocol) {
        // Returns null if nothing has been registered yet.
        if (handlers == null) {
            return null;
        }
        return (URLStreamHandler) handlers.remove(protocol);
    }
}
