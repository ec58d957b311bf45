/*
 * Gives a user style sheet the same per-layout lifecycle as a user agent sheet. When each layout
 * of the host begins, the sheet at the URL is resolved through the host's URL stream handler and
 * parsed with the parser's default settings. It is then added with addUserAgentSheet and removed
 * when the layout ends. The url and styleSheet changes are announced as property events.
 */
package com.dallator.xml.core.util;

import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.css.parser.CssParser;
import com.dallator.util.ClassNames;
import com.dallator.util.beans.BeanObject;
import com.dallator.util.text.decode.TextDecoder;
import com.dallator.w3c.css.sac.InputSource;
import com.dallator.xml.core.model.style.CSSStyledDocument;
import com.dallator.xml.core.view.layout.LayoutListener;
import com.dallator.xml.core.view.layout.ViewRoot;

import java.io.IOException;
import java.net.URL;

public class UserStyleSheet extends BeanObject
{
    public static final String URL_PROPERTY         = "url";
    public static final String STYLE_SHEET_PROPERTY = "styleSheet";

    private final ViewRoot host;
    private SheetLifecycleListener listener;
    private CSSStyledDocument sheetRegistry;
    URL url;
    private CSSStyleSheetImpl styleSheet;


    public UserStyleSheet(ViewRoot h)
    {
        host = h;
        listener = new SheetLifecycleListener();
        // Registering in the constructor means the host must be non-null; release detaches again.
        host.addLayoutListener(listener);
    }

    public UserStyleSheet(ViewRoot h, URL u)
    {
        this(h);
        setURL(u);
    }

    public void setURL(URL value)
    {
        if (!ClassNames.areEqual(value, url)) {
            URL o = url;
            url = value;
            firePropertyChange(URL_PROPERTY, o, url);
        }
    }

    public URL getURL()
    {
        return url;
    }

    public CSSStyleSheetImpl getStyleSheet()
    {
        return styleSheet;
    }
    public void release()
    {
        // Unloads before detaching; after this, load refuses to run because the listener is null.
        unload();
        if (listener != null) {
            host.removeLayoutListener(listener);
            listener = null;
        }
    }

    final void load()
    {
        try {
            // Loads only when nothing is loaded and release has not run, so at most one sheet is
            // registered per layout.
            if (styleSheet == null && sheetRegistry == null && listener != null) {
                final CssParser cssParser = new CssParser();

                // A null URL throws here; the exception is caught below like any other load
                // failure.
                InputSource htmlStyleDecl = TextDecoder.resolveStylesheetSource(
                    new InputSource(url.toExternalForm()), host.getURLStreamHandler(), null);

                CSSStyleSheetImpl sheet = (CSSStyleSheetImpl)(cssParser.parse(htmlStyleDecl));
                CSSStyledDocument model = host.getModel();

                model.addUserAgentSheet(sheet);

                styleSheet = sheet;
                sheetRegistry = model;
                firePropertyChange(STYLE_SHEET_PROPERTY, null, sheet);
            }
        } catch (IOException | RuntimeException e) {
            // Failures leave both fields null, so the next beginLayout retries the load.
            e.printStackTrace();
        }
    }

    final void unload()
    {
        try {
            if (styleSheet != null) {
                CSSStyleSheetImpl old = styleSheet;
                // Removes the sheet from the stored registry, the same model it was added to.
                sheetRegistry.removeUserAgentSheet(styleSheet);
                sheetRegistry = null;
                styleSheet = null;
                firePropertyChange(STYLE_SHEET_PROPERTY, old, null);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    final class SheetLifecycleListener implements LayoutListener
    {
        @Override
        public void beginLayout()
        {
            load();
        }

        @Override
        public void endLayout()
        {
            unload();
        }
    }
}
