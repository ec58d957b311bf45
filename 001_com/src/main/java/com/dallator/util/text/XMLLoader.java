package com.dallator.util.text;

import com.dallator.util.encoding.XMLDetector;

import java.io.IOException;
import java.nio.charset.Charset;

import org.xml.sax.InputSource;

/**
 * The loader for XML and HTML documents.
 * 
 */
public class XMLLoader extends TextLoader {

	private boolean xhtml = false;

	/**
	 * Sets whether an xhtml document is loaded.
	 * @param xhtml True if an xhtml document is loaded.
	 */
	public void setXHTML(boolean xhtml) {
		this.xhtml = xhtml;
	}
	
	/**
	 * Returns true if the xhtml document is loaded.
	 * @return True if the xhtml document is loaded.
	 */
	public boolean isXHTML() {
		return xhtml;
	}

	/**
	 * The cast holds because newSource returns an XMLSource; the public id is set after load
	 * clears the source.
	 */
	public XMLSource load(
		InputSource inputSource
	) throws IOException {
		getLog().finer("Start of XML source loading.");

		XMLSource source = (XMLSource) load(
			inputSource.getSystemId(),
			inputSource.getByteStream(),
			inputSource.getCharacterStream(),
			inputSource.getEncoding());
		
		source.setPublicId(inputSource.getPublicId());
		getLog().info("Public Id: " + source.getPublicId());

		getLog().finer("End of XML source loading.");

		return source;
	}

	TextSource newSource() {
		return new XMLSource();
	}

	/**
	 * The XML detector runs only in XHTML mode, and its exceptions are ignored so the base
	 * detector still gets a turn.
	 */
	Charset detectCharset(String buffer) {
		Charset charset = null;

		try {
			// Only for XHTML.
			if (xhtml) {
				// Try the XML detector.
				charset = new XMLDetector().detect(buffer, getLog());
				if (charset != null) {
					return charset;
				}
			}
		}
		catch (Throwable e) {
			// Ignore.
		}
		
		return super.detectCharset(buffer);
	}

	/**
	 * Same order for bytes: XML detector in XHTML mode, then the generic byte detector.
	 */
	Charset detectCharset(byte[] buffer) {
		Charset charset = null;

		try {
			// Only for XHTML.
			if (xhtml) {
				// Try the XML detector.
				charset = new XMLDetector().detect(buffer, getLog());
				if (charset != null) {
					return charset;
				}
			}
		}
		catch (Throwable e) {
			// Ignore.
		}
		
		return super.detectCharset(buffer);
	}
	
}
