/*
 * Base for configurations that decide which DOM attributes act as the language, class, id and
 * style attributes, with subclasses supplying the names. Each isXxx test matches an attribute
 * against the subclass name through AttributeConditionImpl.matchString, passing this configuration
 * along. Each setter writes the named attribute on an element or removes it. Registered listeners
 * are told of changes through notifyConfigurationChanged, which subclasses can call; release drops
 * all listeners.
 */
package com.dallator.xml.core.model.style;

import com.dallator.apache.xerces.dom.AttrImpl;
import com.dallator.css.parser.selectors.AttributeConditionImpl;
import com.dallator.css.parser.selectors.LangConditionImpl;
import com.dallator.util.ObserverList;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

public abstract class BaseCSSConfiguration implements DomAttributeConfiguration {
    /**
     * Stateless, so one shared instance serves every configuration; it calls
     * onConfigurationChanged on each listener.
     */
    private final static ListenerInvoker invoker = new ListenerInvoker();

    private ObserverList listeners = new ObserverList();

    public void release() {
        listeners.clear();
    }

    public abstract String getLanguageAttributeName();

    protected abstract String getClassAttributeName();

    protected abstract String getIdAttributeName();
    
    protected abstract String getStyleAttributeName();

    @Override
    public String getLanguage(Element element, String defaultLang) {
        return LangConditionImpl.determineLanguage(element, this, defaultLang);
    }

    @Override
    public boolean isLanguageAttribute(Attr attr) {
        return matchesAttribute(attr, getLanguageAttributeName());
    }
    
    /**
     * Returns false when either the attribute or the configured name is null, so a subclass can
     * return null for a name to switch that role off.
     */
    protected boolean matchesAttribute(Attr attr, String attributeName) {
        return attr != null && attributeName != null && AttributeConditionImpl.matchString(attributeName, attr, this);
    }

    /**
     * A null or empty value removes the attribute instead of setting it to an empty string.
     */
    protected void setOrRemoveAttribute(Element element, String attributeName, String value) {
        if (value != null && value.length() > 0) {
            element.setAttribute(attributeName, value);
        } else {
            element.removeAttribute(attributeName);
        }
    }
    
    @Override
    public boolean isClassAttribute(Attr attr) {
        return matchesAttribute(attr, getClassAttributeName());
    }

    @Override
    public void setClassAttribute(Element element, String value) {
        setOrRemoveAttribute(element, getClassAttributeName(), value);
    }

    @Override
    public boolean isIdAttribute(Attr attr) {
        // An attribute the DOM has flagged as an ID counts as the id attribute whatever its name.
        // This cast requires every attribute passed in to be an AttrImpl.
        if (((AttrImpl) attr).isId()) {
            return true;
        }
        return matchesAttribute(attr, getIdAttributeName());
    }

    @Override
    public void setIdAttribute(Element element, String value) {
        setOrRemoveAttribute(element, getIdAttributeName(), value);
    }

    @Override
    public boolean isStyleAttribute(Attr attr) {
        return matchesAttribute(attr, getStyleAttributeName());
    }

    @Override
    public void setStyleAttribute(Element element, String style) {
        setOrRemoveAttribute(element, getStyleAttributeName(), style);
    }
    
    @Override
    public void addCSSConfigurationChangedListener(ConfigurationListener listener) {
        listeners.add(listener);
    }

    @Override
    public boolean removeCSSConfigurationChangedListener(ConfigurationListener listener) {
        return listeners.remove(listener);
    }

    /**
     * Each listener receives only the callback, with no detail of which name changed.
     */
    protected void notifyConfigurationChanged() {
        listeners.notifyEach(invoker);
    }

    private final static class ListenerInvoker implements ObserverList.ItemVisitor {
        @Override
        public void accept(Object item) {
            ((ConfigurationListener) item).onConfigurationChanged();
        }
    }
}
