/*
 * A font registry that is filled by a FontFaceProvider through its inner listener. Each font-face
 * rule the provider reports is added to the registry, and the registry is cleared once a load
 * finishes.
 */
package com.dallator.xml.core.util;

import java.net.URLStreamHandler;
import java.util.logging.Logger;

public class FontFamilyRegistry extends FontRegistry {

	private RegistryListener listener;

	public FontFamilyRegistry(URLStreamHandler urlStreamHandler, Logger logger) {
		super(urlStreamHandler, logger);

		listener = new RegistryListener();
	}

	@Override
	public FontFaceProvider.FontFaceListener getListener() {
		return listener;
	}

	private class RegistryListener implements FontFaceProvider.FontFaceListener {

		@Override
		public void onFontAdded(FontFaceRule rule) {
			addFont(rule);
		}

		@Override
		public void onLoadStarted() {}

		@Override
		public void onLoadFinished() {
			clear();
		}

	}// end class

}// end class
