/*
 * Font pool fed by a font-face manager through the listener it exposes: each added description
 * goes into the pool through add, and a release clears the pool.
 */
package com.dallator.xml.core.util;

import java.net.URLStreamHandler;
import java.util.logging.Logger;

public class WebFontPool extends FontPool {

    private CSSFontsListener cssFontsListener;

    public WebFontPool(URLStreamHandler streamHandler, final Logger log) {
        super(streamHandler, log);

        cssFontsListener = new CSSFontsListener();
    }

    public FontFaceManager.FontFaceListener getFontFaceListener() {
        return cssFontsListener;
    }

    /**
     * Inner class so its callbacks reach the enclosing pool's add and clear; handleInit does
     * nothing.
     */
    private class CSSFontsListener implements FontFaceManager.FontFaceListener {
        @Override
        public void handleInit() {
        }

        @Override
        public void handleAdded(FontDescription description) {
            add(description);
        }

        @Override
        public void handleRelease() {
            clear();
        }
    }

}
