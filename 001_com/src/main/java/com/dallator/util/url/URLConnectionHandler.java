/*
 * Defines a single-method callback that takes a URLConnection and returns a URLConnection.
 */
package com.dallator.util.url;

import java.net.URLConnection;

public interface URLConnectionHandler {

    public URLConnection setupConnection(URLConnection urlConnection);

}
