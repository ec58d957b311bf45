package com.dallator.css.exposer;

import com.dallator.w3c.css.sac.InputSource;

import java.io.IOException;
import java.net.URLStreamHandler;

/**
 * Exposer interface for the encoding helper.<br>
 * <br>
 * Provides access to some otherwise package private or protected methods.<br>
 */
public interface EncodingHelperExposer {

	/**
	 * May throw IOException when the resource behind href cannot be opened.
	 */
	public InputSource createInputSource(final String href, final URLStreamHandler urlStreamHandler) throws IOException;
}
