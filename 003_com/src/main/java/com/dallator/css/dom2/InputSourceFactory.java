/*
 * Builds a CSS parser input source for a URL string and stream handler, possibly failing with
 * IOException.
 */
package com.dallator.css.dom2;

import com.dallator.w3c.css.sac.InputSource;

import java.io.IOException;
import java.net.URLStreamHandler;

public interface InputSourceFactory {
    InputSource createInputSource(String url, URLStreamHandler handler) throws IOException;
}
