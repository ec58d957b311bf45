package com.dallator.util.text;

import com.dallator.util.charset.CssCharsetDetector;

import java.io.IOException;
import java.nio.charset.Charset;

import com.dallator.w3c.css.sac.InputSource;

/**
 * Loads a CSS source from a SAC input source.
 *
 */
public class CSSSourceLoader extends TextSourceLoader {
	/**
	 * Loads the CSS source from the SAC input source.
	 * 
	 * @param source the input source for loading
	 * @return the loaded CSS source
	 * @exception IOException Any input/output exception during the load process.
	 */
    public CSSSource loadCss(InputSource source) throws IOException {
	    getLog().finer("Start of CSS source loading.");
	    CSSSource  cssSource = (CSSSource)loadSource(source.getURI(), source.getByteStream(), source.getCharacterStream(), source.getEncoding());

	    cssSource.setTitle(source.getTitle());
		getLog().info("Title: " + cssSource.getTitle());	// $NON-NLS-MDL$
	    cssSource.setMedia(source.getMedia());
		getLog().info("Media: " + cssSource.getMedia());	// $NON-NLS-MDL$
	    getLog().finer("End of CSS source loading.");
	    return cssSource;
    }

	@Override
	TextSource createSource() {
		return(new CSSSource());
	}

	@Override
	Charset charsetForName(String htmlString) {
    	return(new CssCharsetDetector().detectFromString(htmlString));
	}

	@Override
	Charset charsetForBytes(byte[] rawBytes) {
    	Charset charset = new CssCharsetDetector().detectFromBytes(rawBytes);
    	
    	if (charset != null) {
    		return charset;
    	} else {
    		return super.charsetForBytes(rawBytes);
    	}
	}
}
