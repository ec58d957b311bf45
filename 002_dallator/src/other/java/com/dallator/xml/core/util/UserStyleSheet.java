/*
 * Keeps a user style sheet, parsed from a URL, installed on a renderer's styled document while the
 * renderer runs. A UserRendererListener registered by the constructors reparses the URL on every
 * rendererStarted and clears the sheet on rendererStopped. setStyleSheet removes the previous
 * sheet from the document, adds the new one and fires PROPERTY_STYLE_SHEET. close detaches from
 * the renderer and removes the current sheet without clearing the field.
 */
package com.dallator.xml.core.util;

import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.css.parser.CSSOMParser;
import com.dallator.util.GeneralUtils;
import com.dallator.util.beans.BeanObject;
import com.dallator.xml.core.CSSRenderer;
import com.dallator.xml.core.RendererStateListener;

import java.net.URL;

import org.w3c.css.sac.InputSource;

public class UserStyleSheet extends BeanObject {

    public static final String PROPERTY_URL = "url";
    public static final String PROPERTY_STYLE_SHEET = "styleSheet";

    private CSSRenderer renderer;
    private RendererStateListener rendererListener;
    URL url;
    private CSSStyleSheetImpl styleSheet;

    public UserStyleSheet(CSSRenderer renderer) {
        setRenderer(renderer);
    }

    public UserStyleSheet(CSSRenderer renderer, URL url) {
        setRenderer(renderer);
        setURL(url);
    }

    /**
     * Stops listening and takes the sheet off the document, but keeps the renderer and the
     * styleSheet field. Because the listener is cleared, a second call does nothing, and later
     * renderer starts no longer reload the sheet.
     */
    public void close() {
        if (renderer != null) {
            if (rendererListener != null) {
                renderer.removeRendererStateListener(rendererListener);
                rendererListener = null;
                if (styleSheet != null) {
                    renderer.getStyledDocument().removeUserStyleSheet(styleSheet);
                }
            }
        }
    }

    /**
     * Rewires the listener only when GeneralUtils.isEqual finds the renderer changed, so at most
     * one renderer notifies this object.
     */
    private void setRenderer(CSSRenderer renderer) {
        if (!GeneralUtils.isEqual(renderer, this.renderer)) {
            CSSRenderer oldRenderer = this.renderer;
            this.renderer = renderer;
            if (oldRenderer != null) {
                oldRenderer.removeRendererStateListener(rendererListener);
                rendererListener = null;
            }
            if (renderer != null) {
                rendererListener = new UserRendererListener();
                renderer.addRendererStateListener(rendererListener);
            }
        }
    }

    public CSSRenderer getRenderer() {
        return renderer;
    }

    /**
     * The sheet is not reloaded here; the new address takes effect on the next rendererStarted.
     */
    public void setURL(URL url) {
        if (!GeneralUtils.isEqual(url, this.url)) {
            URL oldUrl = this.url;
            this.url = url;
            firePropertyChange(PROPERTY_URL, oldUrl, this.url);
        }
    }

    public URL getURL() {
        return url;
    }

    /**
     * Both the removal and the addition go through the renderer's styled document, so a renderer
     * must be set whenever either sheet is non-null.
     */
    final void setStyleSheet(CSSStyleSheetImpl styleSheet) {
        if (!GeneralUtils.isEqual(styleSheet, this.styleSheet)) {
            CSSStyleSheetImpl oldStyleSheet = this.styleSheet;
            this.styleSheet = styleSheet;
            if (oldStyleSheet != null) {
                renderer.getStyledDocument().removeUserStyleSheet(oldStyleSheet);
            }
            if (styleSheet != null) {
                renderer.getStyledDocument().addUserStyleSheet(styleSheet);
            }
            firePropertyChange(PROPERTY_STYLE_SHEET, oldStyleSheet, styleSheet);
        }
    }

    public CSSStyleSheetImpl getStyleSheet() {
        return styleSheet;
    }

    final class UserRendererListener implements RendererStateListener {

        @Override
        public void rendererStarted() {
            // Opens the URL afresh on each start; any failure is printed and leaves the previous
            // sheet installed.
            try {
                InputSource source = new InputSource();
                source.setByteStream(url.openStream());
                setStyleSheet((CSSStyleSheetImpl)new CSSOMParser().parseStyleSheet(source));
            }
            catch (Throwable e) {
                e.printStackTrace();
            }
        }

        @Override
        public void rendererStopped() {
            try {
                setStyleSheet(null);
            }
            catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }
}
