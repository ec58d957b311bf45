/*
 * Supplies the shared behaviour for CSS-aware document models: subclasses name the language,
 * class, ID and style attributes, and the methods here test DOM attributes against those names and
 * write or remove them on elements. Every attribute test goes through matchesAttribute, which
 * hands the name, the attribute and this configuration to SelectorEvaluationToolkit. It also keeps
 * configuration listeners that subclasses fire through notifyConfigurationChanged, and release
 * empties that list.
 */
package com.dallator.xml.core.model.style;

import com.dallator.apache.xerces.dom.AttrImpl;
import com.dallator.css.CSSConfiguration;
import com.dallator.css.parser.selectors.LangConditionImpl;
import com.dallator.css.parser.selectors.SelectorEvaluationToolkit;
import com.dallator.util.CopyOnWriteList;
import com.dallator.util.TextUtils;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

/**
 * Base class that implements {@link CssAttributeHandler}
 *
 */
public abstract class AbstractCssModel implements CssAttributeHandler, CSSConfiguration {
  
	private CopyOnWriteList<CssConfigurationListener> listeners = new CopyOnWriteList<CssConfigurationListener>();
	
  /**
   * Removes all listeners
   */
  public void release() {
  	listeners.clear();
  }

  /**
   * Name of the language attribute
   *
   * @return attribute name
   */
  public abstract String getLanguageAttributeName();

  /**
   * Name of the CSS class attribute
   *
   * @return attribute name
   */
  public abstract String getClassAttributeName();

  /**
   * Name of the ID attribute
   *
   * @return attribute name
   */
  public abstract String getIdAttributeName();

  /**
   * Name of the CSS style attribute
   *
   * @return attribute name
   */
  public abstract String getStyleAttributeName();

  @Override
  public String getLanguage(Element element, String fallback) {
    // Delegates with this model as the configuration and passes fallback through unchanged.
    return LangConditionImpl.determineLanguage(element, this, fallback);
  }

  @Override
  public boolean isLanguageAttribute(Attr attr) {
    return matchesAttribute(attr, getLanguageAttributeName());
  }

  protected boolean matchesAttribute(Attr attr, String attributeName) {
    // A null attribute or a null name from a subclass yields false, so a subclass can return null
    // from a name getter to have no attribute recognized in that role.
    if (attr != null && attributeName != null) {
      return SelectorEvaluationToolkit.matchString(attributeName, attr, this);
    }

    return false;
  }

  protected void setOrRemoveAttribute(Element element, String name, String value) {
    // A null or empty value removes the attribute, so an empty class or ID is never written as an
    // empty string.
    if (value != null && value.length() > 0) {
      element.setAttribute(name, value);
    } else {
      element.removeAttribute(name);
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

  /**
   * attr must be a non-null AttrImpl, since it is cast before any null check; when the DOM has not
   * flagged it as an ID, the configured ID attribute name decides.
   */
  @Override
  public boolean isIdAttribute(Attr attr) {
    // attributes already flagged as IDs by the DOM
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
  public void setStyleAttribute(Element element, String value) {
    // Unlike setOrRemoveAttribute, an empty value never removes the style attribute. If the
    // attribute exists it is set to the empty string, and if it is absent the element is left
    // untouched. Example: a null value on an element with style="color:red" gives style="".
    if(!TextUtils.isEmpty((CharSequence) value) || element.hasAttribute(getStyleAttributeName())) {
      element.setAttribute(getStyleAttributeName(), TextUtils.toStringOrEmpty((Object) value));
    }
  }

  @Override
  public void addCSSConfigurationChangedListener(CssConfigurationListener listener) {
  	listeners.add(listener);
  }
  
  @Override
  public boolean removeCSSConfigurationChangedListener(CssConfigurationListener listener) {
    return listeners.remove(listener);
  }
  
  protected void notifyConfigurationChanged() {
    // Calls onChanged on each registered listener in list order.
    listeners.forEach(l -> l.onChanged());
  }
}
