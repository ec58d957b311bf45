/*
 * Builds a style sheet InputSource for the given URI and has TextDecoder resolve its source with
 * the optional URL stream handler before returning it.
 */
package com.dallator.xml.core.model.dom;

import com.dallator.css.dom2.InputSourceFactory;
import com.dallator.util.text.decode.TextDecoder;
import com.dallator.w3c.css.sac.InputSource;

import java.io.IOException;
import java.net.URLStreamHandler;

public class EncodingHelper implements InputSourceFactory
{

	@Override
	public InputSource createInputSource(String uri_, URLStreamHandler optionalHandler) throws IOException
	{
		InputSource inputSource = new InputSource(uri_);
		TextDecoder.resolveStylesheetSource(inputSource, optionalHandler, null);
		return inputSource;
	}

}
