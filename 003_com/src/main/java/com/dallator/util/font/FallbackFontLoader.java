/*
 * Chains several font factories and returns the first font one of them creates. Loading from bytes
 * skips factories whose accepts rejects the data and stops at once on FontLoadError. Any other
 * failure is remembered, and the last one is rethrown with its checked type when no factory
 * succeeds. Loading by name tries the factories without an accepts check.
 */
package com.dallator.util.font;

import com.dallator.xml.core.util.FontFace2;
import com.dallator.xml.core.view.layout.ViewRoot;

import java.awt.FontFormatException;
import java.io.IOException;

public class FallbackFontLoader implements FontFactory2 {

	private final FontFactory2[] fonts;

	public FallbackFontLoader(FontFactory2... fonts) {
		this.fonts = fonts;
	}

	/**
	 * Returns null when no factory accepts the data and none threw.
	 */
	@Override
	public RenderableFont createFont(byte[] data, int fontFaceIndex, String postscriptName, RenderableFont.FontSubsetting fontSubsetting) throws FontLoadError, FontFormatException, IOException {
		Exception lastException = null;
		for(FontFactory2 factory: fonts) {
			try {
				if(!factory.accepts(data)) {
					continue;
				}
				return factory.createFont(data, fontFaceIndex, postscriptName, fontSubsetting);
			}
			catch(FontLoadError fle) {
				throw fle;
			}
			catch(Exception e) {
				lastException = e;
			}
		}
		if (lastException != null) {
			if(lastException instanceof FontFormatException) {
				throw (FontFormatException)lastException;
			}
			if(lastException instanceof IOException) {
				throw (IOException)lastException;
			}
			if(lastException instanceof RuntimeException) {
				throw (RuntimeException)lastException;
			}
			throw new RuntimeException(lastException);
		}
		return null;
	}

	/**
	 * The first factory that does not throw wins, even if it returns null.
	 */
	@Override
	public RenderableFont createFont(String postscriptName, float weight, boolean italic, FontFace2.FontStretch stretch, float size) {
		Exception lastException = null;
		for(FontFactory2 factory: fonts) {
			try {
				return factory.createFont(postscriptName, weight, italic, stretch, size);
			}
			catch(Exception e) {
				lastException = e;
			}
		}
		if (lastException != null) {
			if(lastException instanceof RuntimeException) {
				throw (RuntimeException)lastException;
			}
			throw new RuntimeException(lastException);
		}
		return null;
	}
	
	/**
	 * OpenType loading is tried before AWT.
	 */
	public static FontFactory2 create(ViewRoot graphicsViewer) {
		return new FallbackFontLoader(new OpenTypeFactory(graphicsViewer), new AwtFontFactory());
	}

}
