package com.dallator.xml.core.bom;

import com.dallator.util.TextUtils;
import com.dallator.util.dom.NodeUtils;
import com.dallator.xml.core.bom.script.annotations.HideFromJs;
import com.dallator.xml.core.model.dom.PSVIElementNSImplExt;

import java.lang.ref.WeakReference;
import java.util.TreeSet;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

/**
 * Implements the DOM {@code DOMStringMap} interface.
 */
public class DOMStringMap {

  private final String dataPrefix = "data-";

  /**
   * Held weakly so this map does not keep its element alive. Once the element is collected,
   * lookups return null, false or an empty array, and setters do nothing.
   */
  private WeakReference<PSVIElementNSImplExt> elementRef;

  /**
   * Constructs a new {@code DOMStringMap} object
   * for the given element.
   * 
   * @param elementImpl a {@code PSVIElementNSImplExt}.
   */
  public DOMStringMap(PSVIElementNSImplExt elementImpl) {
    elementRef = new WeakReference<PSVIElementNSImplExt>(elementImpl);
  }

  private PSVIElementNSImplExt getElement() {
    return elementRef.get();
  }

  private boolean isDataAttribute(String name) {
    // The name must be longer than the prefix, so a bare "data-" is not counted as a data
    // attribute.
    return (name != null) && (name.length() > dataPrefix.length()) && name.startsWith(dataPrefix);
  }

  /**
   * When toHyphenated rejects the name, setters throw SYNTAX_ERR. Other callers fall back to the
   * raw name without the "data-" prefix.
   */
  private String toAttributeName(String name, boolean forSetter) {
    String attrName = TextUtils.toHyphenated(name, true);
    if (attrName == null) {
      if (forSetter) {
        throw new DOMException(DOMException.SYNTAX_ERR, "name \"" + name + "\" is invalid.");
      } else {
        return name;
      }
    }
    return dataPrefix + attrName;
  }

  /**
   * Returns the value for this element with the given name.
   * This is either the value of the corresponding attribute
   * or, in case the attribute does not exist, the specified
   * default value.
   * 
   * @param name a {@code String}
   * @return a {@code String} or {@code null}
   */
  @HideFromJs
  public String getPropertyValue(String name) {
    PSVIElementNSImplExt element = getElement();
    String attrName = toAttributeName(name, false);
    if (element != null) {
      if (element.hasAttribute(attrName)) {
        return element.getAttribute(attrName);
      } else {
        // A default value is consulted only when the attribute is absent. An empty default counts
        // as no value.
        String defaultValue = NodeUtils.getAttributeValueOrDefault(element, attrName, (String) null, true);
        if (!TextUtils.isEmpty((CharSequence)defaultValue)) {
          return defaultValue;
        }
      }
    }
    return null;
  }

  /**
   * Sets the attribute with the given name to the given value.
   * 
   * @param name a {@code String}
   * @param value a {@code String}
   */
  @HideFromJs
  public void setProperty(String name, String value) {
    PSVIElementNSImplExt element = getElement();
    if (element != null) {
      String attrName = toAttributeName(name, true);
      element.setAttribute(attrName, value);
    }
  }

  /**
   * Removes the attribute with the given name.
   * 
   * @param name a {@code String}
   */
  @HideFromJs
  public void removeProperty(String name) {
    PSVIElementNSImplExt element = getElement();
    if (element != null) {
      String attrName = toAttributeName(name, false);
      element.removeAttribute(attrName);
    }
  }

  /**
   * Returns {@code true} if the specified attribute or
   * a default value exists; returns {@code false} otherwise.
   * 
   * @param name a {@code String}
   * @return a {@code boolean}
   */
  @HideFromJs
  public boolean hasProperty(String name) {
    PSVIElementNSImplExt element = getElement();
    if (element != null) {
      // An element with no attributes at all reports false before any name conversion.
      if (!element.hasAttributes()) {
        return false;
      }
      String attrName = toAttributeName(name, false);
      if (TextUtils.isEmpty((CharSequence)attrName)) {
        return false;
      }
      if (element.hasAttribute(attrName)) {
        return true;
      } else {
        String defaultValue = NodeUtils.getAttributeValueOrDefault(element, attrName, (String) null, true);
        if (!TextUtils.isEmpty((CharSequence)defaultValue)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Returns all camelCased attribute names.
   * 
   * @return an {@code Array}
   */
  @HideFromJs
  public String[] getProperties() {
    // The TreeSet returns names sorted and drops duplicates, such as two attributes that map to
    // the same camelCase name.
    TreeSet ts = new TreeSet();
    PSVIElementNSImplExt element = getElement();
    if (element != null) {
      if (!element.hasAttributes()) {
        return new String[] {};
      }
      NamedNodeMap attrs = element.getAttributes();
      String attrName;
      String name;
      for (int i = 0; i < attrs.getLength(); i++) {
        // Local names are compared, so a namespace prefix on the attribute is ignored.
        attrName = attrs.item(i).getLocalName();
        if (attrName == null) {
          attrName = attrs.item(i).getNodeName();
        }
        if (isDataAttribute(attrName)) {
          // The "data-" prefix is stripped before conversion. For example, "data-foo-bar" is
          // converted from "foo-bar".
          name = TextUtils.toCamelCase(attrName.substring(dataPrefix.length()), true);
          if (!TextUtils.isEmpty((CharSequence)name)) {
            ts.add(name);
          }
        }
      }
    }
    return (String[])ts.toArray(new String[ts.size()]);
  }

}
