package com.dallator.util.url;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.HashMap;
import java.util.Map;

/**
 * A repository of API compatible <code>URLStreamHandler</code>s.
 *
 */
public class StreamHandlerRegistry implements URLStreamHandlerFactory {

    /**
     * A <code>Map</code> of protocols to handlers.
     */
    private Map handlers = null;


	// /////////////////////////////////////////////////////////////////////////
	// URLStreamHandlerFactory methods
	// /////////////////////////////////////////////////////////////////////////
    
    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
    	// Per the URLStreamHandlerFactory contract, a null result means this registry has no
    	// handler for the protocol.
    	return findHandler(protocol);
    }

	// /////////////////////////////////////////////////////////////////////////
	// Other public methods
	// /////////////////////////////////////////////////////////////////////////
	
    /**
     * Finds the correct handler for a given protocol.  If no registered protocol 
     * directly matches the provided value, any assigned default handler will be 
     * return instead.
     */
    private URLStreamHandler findHandler(String protocol) {
	    URLStreamHandler handler = null;
	    if (handlers != null) {
	        if (!handlers.isEmpty()) {
	            // HashMap accepts a null key, so the default handler is stored under null, and a
	            // null protocol finds the default directly.
	            handler = (URLStreamHandler) handlers.get(protocol);
	            if (handler == null) {
	            	// Check to see if there is a default (null) handler.
	                handler = (URLStreamHandler) handlers.get(null);
	            }
	        }
	        else {
	            // An emptied map is dropped so later lookups return straight away; addProtocol
	            // creates a new one when needed.
	            handlers = null;
	        }
	    }
	    return handler;
    }
    
    /**
     * Registers a protocol handler.  The information contained in the handler 
     * will dictate under which protocols it is registered.  An exact protocol 
     * name may be provided, or a <code>null</code> value may be provided to 
     * designate that the argument is to be used as the default.  <b>Only one default 
     * handler is supported.</b>
     */
    public void addHandler(ProtocolHandler handler) {
        addProtocols(handler.getProtocols(), handler);
    }

    /**
     * A null array registers nothing, and each null entry registers the handler as the default.
     */
    public void addProtocols(String[] protocols, URLStreamHandler handler) {
        if (null != protocols) {
	        int cnt = 0;
	        while (cnt < protocols.length) {
	            addProtocol(protocols[cnt++], handler);
	        }
        }
    }

    public void addProtocol(String protocol, URLStreamHandler handler) {
        if (handlers == null) {
            handlers = new HashMap<String,URLStreamHandler>(4);
        }
        // A second registration for the same protocol replaces the first, so only one default
        // (null key) can exist.
        handlers.put(protocol, handler);
    }

    /**
     * Unregisters a protocol handler.  Iterates over the list of protocols as if 
     * they are registrations for the given handler and, if the handler is 
     * found for any protocol, it will be removed.  Note that this method requires 
     * the handler instance in order to make the determination; the <code>equals()</code> 
     * method is not used.
     */
    public void removeHandler(ProtocolHandler handler) {
        String[] protocols = handler.getProtocols();
        if (null != protocols && handlers != null) {
            int cnt = 0;
            // Stops early once the map is empty, since no later protocol can match.
            while (cnt < protocols.length && !handlers.isEmpty()) {
                removeIfSame(protocols[cnt++], handler);
            }
        }
    }

    private boolean removeIfSame(String protocol, URLStreamHandler handler) {
        // Compares by identity, so a protocol now mapped to a different handler instance stays
        // registered.
        if (handlers.get(protocol) == handler) {
            handlers.remove(protocol);
            return true;
        }
        else {
            return false;
        }
    }

    public URLStreamHandler removeProtocol(String protocol) {
        if (handlers == null) {
            return null;
        }
        // Returns the handler that was removed, or null if none was registered.
        return (URLStreamHandler)handlers.remove(protocol);
    }

}
