/*
 * Abstract protocol handler whose subclasses report the protocol names they serve.
 */
package com.dallator.util.url;

import java.net.URLStreamHandler;

@Deprecated
public abstract class BaseURLHandler extends ProtocolHandler {
	public abstract String[] getProtocols();
}
