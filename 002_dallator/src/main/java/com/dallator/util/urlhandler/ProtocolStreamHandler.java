/*
 * A stream handler that names the protocols it serves, so it can be registered under each.
 */
package com.dallator.util.urlhandler;

import java.net.URLStreamHandler;

public abstract class ProtocolStreamHandler extends URLStreamHandler {
    public abstract String[] getProtocols();
}
