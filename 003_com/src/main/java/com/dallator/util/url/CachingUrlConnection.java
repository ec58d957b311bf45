/*
 * Extends the tracked connection so that, when the URL's protocol is anything but data, the
 * returned input stream is wrapped in a TeeInputStream together with an output stream that the
 * cache store returns for that URL.
 */
package com.dallator.util.url;

import com.dallator.util.ResourceType;
import com.dallator.util.TeeInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.List;

public class CachingUrlConnection extends TrackedUrlConnection {

	private static final String DATA_PROTOCOL = "data";
	private final DebugResourceZip cacheStore;

	public CachingUrlConnection(URLConnection connection, List<ConnectionListener> listeners, ResourceType resourceType, DebugResourceZip cacheStore) {
		super(connection, listeners, resourceType);
		this.cacheStore = cacheStore;
	}

    @Override
    public InputStream getInputStream() throws IOException {
        InputStream ret = super.getInputStream();
        if (!DATA_PROTOCOL.equals(getURL().getProtocol())) {
        	OutputStream os = cacheStore.addResource(getURL());
        	// The cache store may return null for a URL; the tracked stream is then returned
        	// unwrapped.
        	if (os != null) {
        		ret = new TeeInputStream(ret, os);
        	}
        }
        return ret;
    }
}
