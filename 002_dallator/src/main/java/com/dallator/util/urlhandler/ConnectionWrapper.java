/*
 * Takes a URLConnection and returns a connection to use in its place.
 */
package com.dallator.util.urlhandler;

import java.net.URLConnection;

public interface ConnectionWrapper {
    URLConnection wrap(URLConnection hurlc);
}
