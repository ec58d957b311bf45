/*
 * Loads a CSS style sheet through the shared loading in TextLoader into a CSSSource, then copies
 * the title and media from the SAC input source onto it. For byte content the CSS detector picks
 * the charset first, and the inherited detector is used only when it finds nothing.
 */
package com.dallator.util.text;

import com.dallator.util.encoding.CSSDetector;

import java.io.IOException;
import java.nio.charset.Charset;

import com.dallator.w3c.css.sac.InputSource;

/**
 * The loader for CSS documents.
 * 
 */
public class CSSLoader extends TextLoader {

	public CSSSource load(InputSource cssSource) throws IOException {
		getLog().finer("Start of CSS source loading.");

		// The inherited load builds its container with newSource, which returns a CSSSource here,
		// so the cast holds.
		CSSSource source = (CSSSource) load(
			cssSource.getURI(),
			cssSource.getByteStream(),
			cssSource.getCharacterStream(),
			cssSource.getEncoding());
		
		source.setTitle(cssSource.getTitle());
		getLog().info("Title: " + source.getTitle());

		source.setMedia(cssSource.getMedia());
		getLog().info("Media: " + source.getMedia());

		getLog().finer("End of CSS source loading.");

		return source;
	}

	TextSource newSource() {
		return new CSSSource();
	}

	Charset detectCharset(String buffer) {
		return new CSSDetector().detect(buffer);
	}

	Charset detectCharset(byte[] buffer) {
		Charset charset = null;

		// Try the CSS detector.
		charset = new CSSDetector().detect(buffer);
		if (charset != null) {
			return charset;
		}
		
		return super.detectCharset(buffer);
	}
	
}
