package com.dallator.util.urlhandler;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stream handler for one loading context: resolves every protocol like the default
 * {@link ChainedStreamHandler} and sets the request headers given with {@link #setHeader(String, String)}
 * (e.g. the User-Agent of a load) on each connection it opens.
 */
public class VirtualCell extends ChainedStreamHandler {

    private final Map<String, String> headers = new LinkedHashMap<String, String>();

    public VirtualCell() {
        super();
    }

    /**
     * Sets a request header for the connections opened from now on; a null value removes it.
     */
    public void setHeader(String name, String value) {
        synchronized (headers) {
            if (value == null) {
                headers.remove(name);
            } else {
                headers.put(name, value);
            }
        }
    }

    public String getHeader(String name) {
        synchronized (headers) {
            return headers.get(name);
        }
    }

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        URLConnection connection = super.openConnection(url);
        if (connection != null) {
            synchronized (headers) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
        }
        return connection;
    }
}
