package com.dallator.xml.core.model.style;

import com.dallator.apache.xerces.dom.AttrImpl;
import com.dallator.css.parser.selectors.AttributeConditionImpl;
import com.dallator.css.parser.selectors.LangConditionImpl;
import com.dallator.util.ListenerList;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

/**
 * Abstract base implementation of the <code>ViewCSSConfiguration</code> 
 * interface.
 */
public abstract class AbstractViewCSSConfiguration implements ViewCSSConfiguration {
    
    /**
     * One handler instance is shared by every configuration, because it keeps no state and only
     * forwards the call to each listener.
     */
    private static final ConfigurationChangedHandler changeHandler = new ConfigurationChangedHandler();
    
    /**
     * Releases all resources used by this object.
     */
    public void release() {
        // Only the listener registrations are dropped. After this call, later changes notify no
        // one until listeners are added again.
        listeners.clear();
    }
    
    /**
     * Returns the name of the language attribute or <code>null</code>.
     * @return the name of the language attribute or <code>null</code>
     */
    public abstract String getLanguageAttributeName();
    
    /**
     * Returns the name of the class attribute or <code>null</code>.
     * @return the name of the class attribute or <code>null</code>
     */
    protected abstract String getClassAttributeName();
    
    /**
     * Returns the name of the id attribute or <code>null</code>.
     * @return the name of the id attribute or <code>null</code>
     */
    protected abstract String getIdAttributeName();
    
    /**
     * Returns tne name of the style attribute or <code>null</code>.
     * @return tne name of the style attribute or <code>null</code>
     */
    protected abstract String getStyleAttributeName();
    
    /**
     * Returns the language (xml:lang) of the given element.
     * @param element the element for which the language (xml-lang) is requested
     * @param defaultLanguage the default value that is returned if no language 
     * was found
     * @return the xml:lang value or <code>defaultLanguage</code> if none was 
     * found
     */
    public String getLanguage(Element element, String defaultLanguage) {
        // The lookup passes this configuration along, so the element's language is read through
        // this configuration's language attribute rule.
        return LangConditionImpl.determineLanguage(element, this, 
                defaultLanguage);
    }
    
    /**
     * Determines if the given attribute is the language attribute. This can
     * be the specified language attribute name but must not be.
     * @param attr the attribute that is to be check if it is a language 
     * attribute
     * @return <code>true</code> if and only if the given attribute is the 
     * language attribute
     */
    public boolean isLanguageAttribute(Attr attr) {
        return isAttributeName(attr, getLanguageAttributeName());
    }
    
    /**
     * Determines if the given attributes name matches the given name.
     * @param attr the attribute that is checked for a name
     * @param name the name to check for
     * @return <code>true</code> if and only if the attributes name is identical
     * with the given name
     */
    protected boolean isAttributeName(Attr attr, String name) {
        // A null name means the subclass defines no such attribute, so the test is false for every
        // attribute. A null attribute also gives false.
        return ((attr != null) && (name != null)
                && AttributeConditionImpl.matchString(name, attr, this));
    }
    
    /**
     * Sets the attribute with the given local name to the specified value.
     * @param elem the element that holds the attribute
     * @param localName the attributes local name
     * @param value the attributes value
     */
    protected void setAttribute(Element elem, String localName, String value) {
        // A null or empty value removes the attribute rather than storing an empty string. Setting
        // "" therefore leaves the element without that attribute.
        if ((value != null) && (value.length() > 0)) {
            elem.setAttribute(localName, value);
        } else {
            elem.removeAttribute(localName);
        }
    }
    
    /**
     * Determines if the given attribute is a class attribute. This can only
     * be the case when <code>getClassAttributeName()</code> does not return
     * <code>null</code>.
     * @param attr the attribute that is to be checked
     * @return <code>true</code>, if and only if the given attribute is a class
     * attribute
     */
    public boolean isClassAttribute(Attr attr) {
        return isAttributeName(attr, getClassAttributeName());
    }
    
    /**
     * Sets the class name of the given element.
     * @param elem the element that is to be set
     * @param classes the new class names of the given element
     */
    public void setClassAttribute(Element elem, String classes) {
        setAttribute(elem, getClassAttributeName(), classes);
    }
    
    /**
     * Determines if the given attribute is an id attribute. This is 
     * <code>true</code> if the attribute is flagged as an ID attribute
     * or if <code>getIdAttributeName()</code> does not return
     * <code>null</code> and matches the given attributes name.
     * @param attr the attribute that is to be checked
     * @return <code>true</code>, if and only if the given attribute is an id
     * attribute
     */
    public boolean isIdAttribute(Attr attr) {
        // An attribute flagged as an ID counts even when its name differs from
        // getIdAttributeName(), or when that name is null. The cast requires the attribute to be
        // an AttrImpl.
        if (((AttrImpl) attr).isId()) {
            return true;
        }
        // Otherwise the attribute counts only if its name matches the configured id name.
        return isAttributeName(attr, getIdAttributeName());
    }
    
    /**
     * Sets the id attribute of the given element.
     * @param elem the element that is to be set
     * @param id the new id of the given element
     */
    public void setIdAttribute(Element elem, String id) {
        setAttribute(elem, getIdAttributeName(), id);
    }
    
    /**
     * Determines if the given attribute is a style attribute. This can
     * only be the case when <code>getStyleAttributeName()</code> does 
     * not return <code>null</code>.
     * @param attr the attribute that is to be checked
     * @return <code>true</code>, if and only if the given attribute is a style
     * attribute
     */
    public boolean isStyleAttribute(Attr attr) {
        return isAttributeName(attr, getStyleAttributeName());
    }
    
    /**
     * Sets the style attribute of the given element.
     * @param elem the element that is to be set
     * @param style the new style of the given element
     */
    public void setStyleAttribute(Element elem, String style) {
        setAttribute(elem, getStyleAttributeName(), style);
    }
    
    /**
     * The list that store all registered listeners.
     */
    private ListenerList listeners = new ListenerList();
    
    /**
     * Adds the given listener that is notified if the style sheet
     * configuration changes.
     * @param listener the listener that is to be added
     */
    public void addCSSConfigurationChangedListener( 
            CSSConfigurationChangedEventListener listener) {
        // The listener is stored as given. Whether a duplicate is kept twice depends on
        // ListenerList.
        listeners.add(listener);
    }
    
    /**
     * Removes the given listener that is notified if the style sheet
     * configuration changes.
     * @param listener the listener that is to be removed
     * @return <code>true</code>, if and only if the listener was removed
     */
    public boolean removeCSSConfigurationChangedListener( 
            CSSConfigurationChangedEventListener listener) {
        // The result reports whether the list held the listener.
        return listeners.remove(listener);
    }
    
    /**
     * Notifies all listeners that the CSS configuration has changed.
     */
    protected void notifyConfigurationChange() {
        // Each registered listener receives cssConfigurationChanged() through the shared handler.
        listeners.fireEvent(changeHandler);
    }
    
    private static final class ConfigurationChangedHandler implements 
            ListenerList.ZeroParamHandler {
        
        /**
         * Every object in the list must be a CSSConfigurationChangedEventListener. Only the add
         * method here puts entries in, and it accepts only that type.
         */
        public void handleEvent(Object listener) {
            ((CSSConfigurationChangedEventListener) listener)
                .cssConfigurationChanged();
        }
        
    }
    
}
