/*
 * Loads a CSS style sheet from a URL when each layout of the host view begins and registers it as
 * a user agent sheet on the host's model. The sheet is removed again when that layout ends. The
 * layout listener drives load and unload, and styleSheet and sheetRegistry are set and cleared
 * together. Property change events announce URL and sheet changes. release ends the cycle for
 * good.
 */
package com.dallator.xml.core.util;

import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.css.parser.CssParser;
import com.dallator.security.SecurityContext;
import com.dallator.util.ClassNames;
import com.dallator.util.StyleSheetCache;
import com.dallator.util.beans.BeanObject;
import com.dallator.util.text.decode.TextDecoder;
import com.dallator.w3c.css.sac.InputSource;
import com.dallator.xml.core.model.style.CSSStyledDocument;
import com.dallator.xml.core.view.layout.LayoutListener;
import com.dallator.xml.core.view.layout.ViewRoot;

import java.io.IOException;
import java.net.URL;

public class UserAgentStyleSheet extends BeanObject implements StyleSheetSource
{
    public static final String URL_PROPERTY         = "url";
    public static final String STYLE_SHEET_PROPERTY = "styleSheet";

    private final ViewRoot host;
    private SheetLifecycleListener listener;
    private CSSStyledDocument sheetRegistry;
    URL url;
    private final boolean loadDirectly;
    private final boolean trusting;
    private CSSStyleSheetImpl styleSheet;


    /**
     * The shorter constructors default to parsing rather than direct loading, and to the trusting
     * URL handler.
     */
    public UserAgentStyleSheet(ViewRoot h){
        this(h, null, false, true);

    }
    public UserAgentStyleSheet(ViewRoot h, URL u){
        this(h, u, false, true);
    }

    public UserAgentStyleSheet(ViewRoot h, URL u, boolean direct){
        this(h, u, direct, true);

    }
    public UserAgentStyleSheet(ViewRoot h, URL u, boolean direct, boolean trusting){
        host = h;
        setURL(u);
        loadDirectly = direct;
        this.trusting = trusting;
        listener = new SheetLifecycleListener();
        // Registering here means the host must be non-null, and release is needed to detach again.
        host.addLayoutListener(listener);
    }

    public void setURL(URL value)
    {
        // An event fires only when the value differs by ClassNames.areEqual, so setting the same
        // URL twice fires once.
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
        unload();
        if (listener != null) {
            host.removeLayoutListener(listener);
            listener = null;
        }
    }

    final void load()
    {
        try {
            // Loads only when nothing is loaded and release has not run. With unload at layout
            // end, this keeps at most one sheet registered per layout.
            if (styleSheet == null && sheetRegistry == null && listener != null) {
                final CssParser cssParser = new CssParser();
                // The validation mode is read from the host document on every load.
                cssParser.setValidationMode(host.getDocument().getCssValidationMode());

                CSSStyleSheetImpl sheet;
                InputSource htmlStyleDecl = null;

                if (loadDirectly) {
                    sheet = StyleSheetCache.load(url);
                } else {
                    // trusting selects SecurityContext.TRUSTING_URL_HANDLER; otherwise the host's
                    // own handler resolves the URL.
                    htmlStyleDecl = TextDecoder.resolveStylesheetSource(
                            toInputSource(), (trusting) ? SecurityContext.TRUSTING_URL_HANDLER : host.getURLStreamHandler(),
                            null);
                    sheet = (CSSStyleSheetImpl)(cssParser.parse(htmlStyleDecl));
                }
                final CSSStyledDocument model = host.getModel();

                // The sheet is registered before the fields are set, so if registration throws,
                // both fields stay null and the next beginLayout tries again.
                model.addUserAgentSheet(sheet);

                styleSheet = sheet;
                sheetRegistry = model;
                firePropertyChange(STYLE_SHEET_PROPERTY, null, sheet);
            }
        } catch (IOException | RuntimeException e) {
            // Failures are printed and leave the object unloaded. This includes a null URL on the
            // parse path, which throws in toInputSource. The next layout then retries.
            e.printStackTrace();
        }
    }

    private InputSource toInputSource()
    {
        return new InputSource(url.toExternalForm());
    }

    final void unload()
    {
        try {
            if (styleSheet != null) {
                CSSStyleSheetImpl old = styleSheet;
                // Removes the sheet from the stored registry, the same model it was added to, even
                // if the host now returns another model.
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
