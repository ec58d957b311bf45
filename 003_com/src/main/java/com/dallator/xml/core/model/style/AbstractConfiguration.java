package com.dallator.xml.core.model.style;

import com.dallator.apache.xerces.dom.AttrImpl;
import com.dallator.css.CSSConfiguration;
import com.dallator.css.parser.selectors.SelectorEvaluationToolkit;
import com.dallator.css.parser.selectors.LangConditionImpl;
import com.dallator.util.ListenerList;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

/**
 * Base for attribute configurations. Names are matched through SelectorEvaluationToolkit with this
 * configuration, so its case rules apply.
 */
public abstract class AbstractConfiguration implements CssAttributeHandler, CSSConfiguration {
    
    /**
     * The notifier for the configuration changes
     */
    private final static ConfigurationNotifier configurationNotifier = new ConfigurationNotifier();

    private ListenerList<CssConfigurationListener> listeners = new ListenerList<CssConfigurationListener>();
    
    /**
     * Release resources allocated in this context when the context is
     * about to be disposed.
     */
    public void release(){
        // After release the configuration still works but notifies nobody.
        this.listeners.clear();
    }

    public abstract String getLanguageAttributeName();

    public abstract String getClassAttributeName();

    public abstract String getIdAttributeName();

    public abstract String getStyleAttributeName();

    @Override
    public String getLanguage(Element element, String languageCode) {
        return LangConditionImpl.determineLanguage(element, this, languageCode);
    }

    @Override
    public boolean isLanguageAttribute(Attr atr) {
        return matchesAttribute(atr, getLanguageAttributeName());
    }

    protected boolean matchesAttribute(Attr atr, String attributeName) {
        // A null attribute or a null configured name never matches.
        return (atr != null) && (attributeName != null) && SelectorEvaluationToolkit.matchString(attributeName, atr, this);
    }

    protected void setAttributeValue(Element context, String name, String value) {
        // A null or empty value removes the attribute rather than setting it empty.
        if((value == null) || (value.length() <= 0)){
            context.removeAttribute(name);
        }else{
            context.setAttribute(name, value);
        }
    }

    /**
     * {@inheritDoc}
     * @return {@code true} if the {@code attr} represents a class attribute
     * as defined by {@linkplain #getClassAttributeName() }, {@code false} otherwise
     *
     */
    @Override
    public boolean isClassAttribute(Attr atr) {
        return matchesAttribute(atr, getClassAttributeName());
    }

    /**
     * Sets the value of the attribute specified by
     * {@linkplain #getClassAttributeName()
     * getClassAttributeName()} for the given element.
     *
     * @param element
     *            the element to set the {@linkplain #getClassAttributeName()
     * class property} at
     * @param clazz
     *            the class attribute to set
     */
    @Override
    public void setClassAttribute(Element element, String clazz) {
        setAttributeValue(element, getClassAttributeName(), clazz);
    }

    /**
     * Checks if the supplied attribute is a identification attribute.<br>
     * Uses {@linkplain AttrImpl#isId() } and {@linkplain #getIdAttributeName() } to match the attribute.
     *
     * @param atr Attr to check
     * @return {@code true} if {@code atr} represents a identification attribute, {@code false} otherwise
     */
    @Override
    public boolean isIdAttribute(Attr atr) {
        // The attribute must be an AttrImpl. An attribute the DOM marks as an ID counts whatever
        // the configured name is.
        AttrImpl attr = (AttrImpl) atr;
        if (attr.isId()) {
            return true;
        } else {
            return matchesAttribute(atr, getIdAttributeName());
        }
    }

    /**
     * Sets the value of the attribute specified by
     * {@linkplain #getIdAttributeName()
     * getIdAttributeName()} for the given element.<br>
     *
     * @param element
     *            the element to set the {@linkplain #getIdAttributeName()
     * id property} at
     * @param id
     *            the id attribute value to set
     */
    @Override
    public void setIdAttribute(Element element, String id) {
        setAttributeValue(element, getIdAttributeName(), id);
    }

    /**
     * {@inheritDoc}
     * @return {@code true} if the {@code attr} represents a style attribute
     * as defined by {@linkplain #getStyleAttributeName() }, {@code false} otherwise
     */
    @Override
    public boolean isStyleAttribute(Attr style) {
        return matchesAttribute(style, getStyleAttributeName());
    }

    /**
     * Sets the value of the attribute specified by
     * {@linkplain #getStyleAttributeName()
     * getStyleAttributeName()} for the given element.
     *
     * @param element
     *            the element to set the {@linkplain #getStyleAttributeName()
     * style property} at
     * @param styleDefinition
     *            the style attribute value to set
     */
    @Override
    public void setStyleAttribute(Element element, String styleDefinition) {
        setAttributeValue(element, getStyleAttributeName(), styleDefinition);
    }
    
    /**
     * Adds a {@linkplain CssConfigurationListener} to this configuration.<br>
     * The listeners are called when the styles settings of this configuration have been changed.
     * 
     * @param listener The {@code listener} to add
     * @see #removeCSSConfigurationChangedListener(com.dallator.xml.core.model.style.CssAttributeHandler.CssConfigurationListener)
     * @see #notifyChanged() 
     */
    @Override
    public void addCSSConfigurationChangedListener(CssConfigurationListener listener) {
        this.listeners.add(listener);
    }
    
    /**
     * Removes a {@linkplain CssConfigurationListener} from this configuration.
     * 
     * @param listener The {@code listener} to remove
     * @return {@code true} if the listener was successfully removed, {@code false} otherwise
     */
    @Override
    public boolean removeCSSConfigurationChangedListener(CssConfigurationListener listener){
        return this.listeners.remove(listener);
    }
    
   /**
    * Notifies the listeners added to this CSS configuration through
    * {@linkplain #addCSSConfigurationChangedListener(com.dallator.xml.core.model.style.CssAttributeHandler.CssConfigurationListener) }
    * that the changes of this configuration have been applied.
    */ 
    protected void notifyChanged(){
        // Listeners are called from within the setter, before it returns.
        listeners.fireEvent(null, configurationNotifier);
    }
    
  /**
   * The notifier for the configuration changes
   */
    private final static class ConfigurationNotifier implements ListenerList.Notifier<CssConfigurationListener>{

        @Override
        public void notifyListener(CssConfigurationListener listener) {
            listener.onChanged();
        }
    }
}
