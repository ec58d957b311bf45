/*
 * Extends the DOM style helper with setters that write style, id and class values onto elements,
 * and with registration of listeners whose onChanged is invoked when the CSS configuration
 * changes.
 */
package com.dallator.xml.core.model.style;

import com.dallator.css.DomStyleHelper;

import org.w3c.dom.Element;

public interface CssAttributeHandler extends DomStyleHelper
{
    public void setStyleAttribute(Element element, String style);

    public void setIdAttribute(Element element, String id);

    public void setClassAttribute(Element element, String className);

    interface CssConfigurationListener
    {
        void onChanged();
    }

    public void addCSSConfigurationChangedListener(CssConfigurationListener listener);

    public boolean removeCSSConfigurationChangedListener(CssConfigurationListener listener);
}
