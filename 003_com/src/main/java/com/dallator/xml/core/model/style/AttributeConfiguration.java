package com.dallator.xml.core.model.style;

import com.dallator.css.CSSConfiguration;

import org.w3c.dom.Element;

/**
 * The configuration for certain attribute relevant for the style resolution and DOM initialization.<br>
 * The purpose of this configuration is to provide the required parameters for CSS rules
 * application and to provide default settings for the attributes.
 *
 * It also provides the {@linkplain ChangeListener2} in order to notify the listeners when the styles
 * settings of the configuration have been changed.
 */
public interface AttributeConfiguration extends CSSConfiguration{

    /**
     * Sets the style property or attribute for the given element.
     *
     * @param element
     *            the element to set the style property at
     * @param style
     *            the style string to set
     */
    void setStyleAttribute(Element element, String style);

    /**
     * Sets the ID property or attribute for the given element.
     *
     * @param element
     *            the element to set the ID property at
     * @param id
     *            the id string to set
     */
    void setIdAttribute(Element element, String id);

    /**
     * Sets the class property or attribute for the given element.
     *
     * @param element
     *            the element to set the class property at
     * @param className
     *            the class name to set
     */
    void setClassAttribute(Element element, String className);
    /**
     * Add a listener that will be called when the CSS configuration has been changed.
     *
     * @param listener ChangeListener2 to add
     */
    void addCSSConfigurationChangedListener(ChangeListener2 listener);

    /**
     * Removes a listener from the configuration.
     * @param listener ChangeListener2 to remove
     * @return {@code true} if the listener was removed, {@code false} if the listener is not
     * registered at the configuration
     */
    boolean removeCSSConfigurationChangedListener(ChangeListener2 listener);

    /**
     * Defines a change listener for the changes related to the CSS configuration.
     */
    interface ChangeListener2{

        /**
         * Notifies the listener on the CSS configuration change.
         */
        public void onConfigurationChanged();
    }
}
