package com.dallator.xml.core.util;

import java.net.URLStreamHandler;
import java.util.logging.Logger;

public class UrlResource extends FontRegistry2 {
	
	private Listener listener = new Listener();

	public UrlResource(final URLStreamHandler handler, final String baseUrl, final Logger log) {
		super(handler, baseUrl, log);
	}

	@Override
	public FontRegistry.Listener getListener() {
		return listener;
	}
	
	/**
	 * Feeds registry events into this registry: added faces are registered, a clear start empties
	 * it.
	 */
	private class Listener implements FontRegistry.Listener {

		@Override
		public void onFontAdded(final FontFace fontFace) {
			addFont(fontFace);
		}

		@Override
		public void onClearStart() {
			clear();
		}

		@Override
		public void onLoadStart() {
			// nothing to do on load start
		}
	}
}
