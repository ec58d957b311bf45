package com.dallator.util.url;

import java.net.URLConnection;

/**
 * Transforms a connection.
 * This allows to wrap/transform an URLConnection, for example allowing to decode some encoded contents.
 */
public interface ConnectionWrapper {

    /**
     * Wraps an URLConnection.
     * 
     * @param connection the URLConnection to be wrapped.
     * @return a (potentially) transformed URLConnection
     */
    URLConnection wrap(URLConnection connection);
}
