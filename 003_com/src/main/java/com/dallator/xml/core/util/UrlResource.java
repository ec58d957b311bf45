package com.dallator.xml.core.util;

import java.net.URLStreamHandler;
import java.util.logging.Logger;

public class UrlResource extends FontRegistry2 {
	
	private Listener listener = new Listener();

	public UrlResource(final URLStreamHandler handler, final String baseUrl, final Logger log) {
		super(handler, baseUrl, log);
	}

	public FontRegistry2.FontListener getListener() {
		return listener;
	}
	
	/**
	 * Feeds registry events into this registry: added faces are registered, a clear empties
	 * it.
	 */
	private class Listener implements FontRegistry2.FontListener {

		@Override
		public void onFontAddedEvent(final FontFace fontFace) {
			addFont(fontFace);
		}

		@Override
		public void onRegistryCleared() {
			clear();
		}

		@Override
		public void onRegistryStarted() {
			// nothing to do on load start
		}

		@Override
		public void onRegistryStopped() {
		}

		@Override
		public void onFontRemovedEvent(final FontFace fontFace) {
		}

		@Override
		public void onFontUpdated(final FontFace fontFace) {
		}
	}
}
