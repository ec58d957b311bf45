package com.dallator.xml.core.model.style;

import com.dallator.css.CSSConfiguration;

import org.w3c.dom.Element;

/**
 * Configuration for CSS styled views which notifies listeners about changes.
 */
public interface ViewCSSConfiguration extends CSSConfiguration {

    /**
     * Sets the style attribute of the specified element.
     * @param element The element to which to add the name/value pair.
     * @param value The new value of the style property or null.
     */
    public void setStyleAttribute(Element element, String value);

    /**
     * Sets the ID attribute of the specified element.
     */
    public void setIdAttribute(Element element, String value);
    
    /**
     * Sets the class attribute of the specified element.
     * @param element The element to which to add the name/value pair.
     * @param value The new value of the className property or null.
     */
    public void setClassAttribute(Element element, String value);
    
    /**
     * Adds a listener for changes in this configuration.
     * @param listener The listener to add.
     */
    public void addCSSConfigurationChangedListener(CSSConfigurationChangedEventListener listener);
    
    /**
     * Removes a listener for changes in this configuration.
     * @param listener The listener to remove.
     * @return true if the listener could be removed, false if it was not in the list of listeners.
     */
    public boolean removeCSSConfigurationChangedListener(CSSConfigurationChangedEventListener listener);

    /**
     * Listener for notification about ViewCSSConfiguration changes.
     */
    public interface CSSConfigurationChangedEventListener {
        
        /**
         * Called when the configuration has changed.
         */
        public void cssConfigurationChanged();
        
    }

}
