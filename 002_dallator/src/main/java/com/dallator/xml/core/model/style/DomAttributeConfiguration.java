/*
 * Extends the CSS configuration with setters that write the style, id and class attributes on an
 * element, and with registration of listeners that are told when the configuration changes.
 */
package com.dallator.xml.core.model.style;

import com.dallator.css.CSSConfiguration;

import org.w3c.dom.Element;

public interface DomAttributeConfiguration extends CSSConfiguration {
    public void setStyleAttribute(Element element, String value);
    
    public void setIdAttribute(Element element, String value);

    public void setClassAttribute(Element element, String value);

    public void addCSSConfigurationChangedListener(ConfigurationListener listener);

    public boolean removeCSSConfigurationChangedListener(ConfigurationListener listener);

    /**
     * Called with no arguments when the configuration reports a change.
     */
    public interface ConfigurationListener {
        public void onConfigurationChanged();
    }
}
