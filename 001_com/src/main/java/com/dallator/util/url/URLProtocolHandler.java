/*
 * Abstract URLStreamHandler subclass that adds one abstract method returning a string array.
 */
package com.dallator.util.url;

import java.net.URLStreamHandler;

public abstract class URLProtocolHandler extends URLStreamHandler {

    public URLProtocolHandler() {

    }

    public abstract String[] protocolsHandled();

}
