/*
 * Holds a style sheet URL for one editor component and keeps the sheet loaded from it attached to
 * the component's styled document, as an author sheet, while the component's view exists. A
 * listener registered on the component loads the sheet before view initialization and detaches it
 * after the view closes. setStyleSheet swaps the old sheet for the new one in the document and
 * fires a property change. Changing the URL only fires a property change; the new URL is first
 * read at the next view initialization.
 */
package com.dallator.edf;

import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.util.ResourceToolkit;
import com.dallator.util.SystemToolkit;
import com.dallator.util.beans.BeanObject;
import com.dallator.xml.core.util.StyleSheetSource;

import java.net.URL;

/**
 * A user agent style sheet that is loaded from a URL and attached to the
 * styled document of a component while its view exists.
 */
public class UserAgentStyleSheet
        extends BeanObject implements StyleSheetSource {
    public final static String URL_PROPERTY_NAME = "url";
    public final static String STYLE_SHEET_PROPERTY_NAME = "styleSheet";

    private EditorComponent component;
    private ComponentDocumentListener documentListener;
    /**
     * Read by the document listener when a view is initialized; a change takes effect only then.
     */
    URL url;
    private CSSStyleSheetImpl styleSheet;

    public UserAgentStyleSheet(final EditorComponent component) {
        setComponent(component);
    }

    public UserAgentStyleSheet(final EditorComponent component, final URL url) {
        setComponent(component);
        setURL(url);
    }

    /**
     * Moves the listener from the old component to the new one; passing an equal component does
     * nothing.
     */
    private void setComponent(final EditorComponent component) {
        if (!SystemToolkit.objectEquals(component, this.component)) {
            final EditorComponent oldValue = this.component;

            this.component = component;

            if (oldValue != null) {
                oldValue.removeDocumentListener(documentListener);
                documentListener = null;
            }

            if (component != null) {
                documentListener = new ComponentDocumentListener();
                component.addDocumentListener(documentListener);
            }
        }
    }

    public EditorComponent getComponent() {
        return component;
    }

    public void setURL(final URL url) {
        if (!SystemToolkit.objectEquals(url, this.url)) {
            final URL oldValue = this.url;

            this.url = url;

            firePropertyChange(URL_PROPERTY_NAME, oldValue, this.url);
        }
    }

    public URL getURL() {
        return url;
    }

    /**
     * Removes the old sheet before adding the new one, so the document does not hold both; a
     * change needs a non-null component.
     */
    final void setStyleSheet(final CSSStyleSheetImpl styleSheet) {
        if (!SystemToolkit.objectEquals(styleSheet, this.styleSheet)) {
            final CSSStyleSheetImpl oldValue = this.styleSheet;

            this.styleSheet = styleSheet;

            if (oldValue != null) {
                component.getStyledDocument().removeAuthorSheet(oldValue);
            }

            if (styleSheet != null) {
                component.getStyledDocument().addAuthorSheet(styleSheet);
            }

            firePropertyChange(STYLE_SHEET_PROPERTY_NAME, oldValue, styleSheet);
        }
    }

    public CSSStyleSheetImpl getStyleSheet() {
        return styleSheet;
    }

    final class ComponentDocumentListener
            implements DocumentListener {
        /**
         * Loads the style sheet from the URL and attaches it to the document.
         */
        public void preViewInitialization() {
            try {
                // Any Throwable from loading or from the cast is printed and leaves the previous
                // sheet attached.
                setStyleSheet((CSSStyleSheetImpl) ResourceToolkit.getCSSStyleSheet(url));
            } catch (final Throwable x) {
                x.printStackTrace();
            }
        }

        public void afterViewInitialization() {
        }


        public void preViewClosing() {
        }

        /**
         * Detaches the style sheet from the document.
         */
        public void afterViewClosing() {
            try {
                // Passing null removes the attached sheet from the document and fires a change to
                // null.
                setStyleSheet(null);
            } catch (final Throwable x) {
                x.printStackTrace();
            }
        }
    }
}
