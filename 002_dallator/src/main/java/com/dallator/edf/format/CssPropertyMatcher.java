package com.dallator.edf.format;

import com.dallator.util.StringUtils;
import com.dallator.util.dom.DomUtil;

import org.w3c.dom.Node;
import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.css.CSSValue;
import org.w3c.dom.css.ElementCSSInlineStyle;

/**
 * Utility class used to apply and look for specific CSS style attributes. This specialized <code>NodeProperty</code>
 * has the capability to test existence and value of a style property in a given node's associated CSS element style.
 * <p>
 * If the <em>tokenizer</em> flag is set, tests are performed using DomUtil's token add/remove methods. Associated
 * values are then delimited by spaces.
 * <p>
 * If the flag is not set, a CSS property is set as <em>name-attribute:value;</em> in the existing CSS text of the
 * node, and removals remove the <em>name-attribute</em>.
 *
 * @see com.dallator.util.dom.DomUtil
 * @see #CssPropertyMatcher(String,String,boolean,boolean)
 */
public final class CssPropertyMatcher
        extends NodeProperty {

   private final String propertyName;
   private final String propertyValue;
   private final boolean ignoreValueCase;
   private final boolean tokenize;

   private int cachedHashCode;

   /**
    * Constructs a new <code>CssPropertyMatcher</code> for the given property and value, ignoring value case and without tokenizing.
    *
    * @param propertyName the name of an attribute in a node style to match
    * @param propertyValue the value of the style attribute
    */
   public CssPropertyMatcher(String propertyName, String propertyValue) {
      this(propertyName, propertyValue, true);
   }

   /**
    * Constructs a new <code>CssPropertyMatcher</code> for the given property and value without tokenizing.
    *
    * @param propertyName the name of an attribute in a node style to match
    * @param propertyValue the value of the style attribute
    * @param ignoreValueCase if <code>true</code> value case can be ignored
    */
   public CssPropertyMatcher(String propertyName, String propertyValue, boolean ignoreValueCase) {
      this(propertyName, propertyValue, ignoreValueCase, false);
   }

   /**
    * Constructs a new <code>CssPropertyMatcher</code> for the given property and value.
    * <p>
    * The <code>tokenize</code> flag controls whether values are assigned directly to the property, replacing
    * existing values, or whether they are added/removed as tokens separated by spaces.
    *
    * @param propertyName the name of an attribute in a node style to match
    * @param propertyValue the value of the style attribute, may be <code>null</code> to indicate elements using the property are formatted
    * @param ignoreValueCase if <code>true</code> value case can be ignored
    * @param tokenize if <code>true</code> tokenizer mode is on
    */
   public CssPropertyMatcher(String propertyName, String propertyValue, boolean ignoreValueCase, boolean tokenize) {
      // Rejects null and empty names at construction, so later code may dereference propertyName
      // freely.
      super(4);
      if (StringUtils.isEmpty(propertyName)) {
         throw new RuntimeException("property name must be specified");
      }
      this.propertyName = propertyName;
      this.propertyValue = propertyValue;
      this.ignoreValueCase = ignoreValueCase;
      this.tokenize = tokenize;
   }

   /**
    * Returns the property name.
    *
    * @return name of the CSS attribute relevant for this instance - cannot be <code>null</code>
    */
   public String getPropertyName() {
      return propertyName;
   }

   /**
    * Returns the CSS attribute's value as a String.
    *
    * @return CSS attribute's value, may be <code>null</code> to indicate elements using the property are formatted
    */
   public String getPropertyValue() {
      return propertyValue;
   }

   /**
    * Defines whether <code>propertyValue</code> checks are case-sensitive.
    *
    * @return <code>false</code> if value case has to match exactly
    */
   public boolean isIgnoreValueCase() {
      return ignoreValueCase;
   }

   /**
    * Returns the tokenizer flag - meaning this instance treats values as lists of tokens.
    *
    * @return <code>true</code> if the tokenizer flag is on
    */
   public boolean isTokenize() {
      return tokenize;
   }

   /**
    * Determines whether the node has a value for the the attached style property.
    * <p>
    * Name and value of the property are tested.  If a value was defined using the constructor
    * values are also checked for the node's parsed CSS style value.
    *
    * @param node the target element getting involved in a span operation
    * @return <code>true</code> if the node contains the style property attached to this instance
    */
   @Override
   public boolean matches(Node node) {
      if (node instanceof ElementCSSInlineStyle) {
         CSSStyleDeclaration style = ((ElementCSSInlineStyle)node).getStyle();
         if (style != null) {
            // The property must be present for a match; a null propertyValue then matches any
            // value of it.
            CSSValue value = style.getPropertyCSSValue(propertyName);
            if (value != null) {
               if (propertyValue != null) {
                  // test value only if defined
                  if (tokenize) {
                     // Token checks are always case-insensitive, whatever ignoreValueCase says.
                     return DomUtil.containsStyleToken(node, propertyName, propertyValue, true);
                  } else {
                     return StringUtils.stringsEqual(propertyValue, value.getCssText(), ignoreValueCase);
                  }
               } else {
                  return true;
               }
            }
         }
      }
      return false;
   }

   /**
    * Applies the attached CSS property and value to the given node.
    * <p>
    * In tokenizer mode the value is appended as a token, otherwise the property's value is set.
    *
    * @param node the target element getting involved in a span operation
    */
   @Override
   public void applyTo(Node node) {
      if (tokenize) {
         DomUtil.appendStyleToken(node, propertyName, propertyValue);
      } else {
         DomUtil.setStyleProperty(node, propertyName, propertyValue, null);
      }
   }

   /**
    * Removes the attached CSS property and value from the given node, if present.
    * <p>
    * In tokenizer mode only the value token is removed, otherwise the whole property is removed regardless of its value.
    *
    * @param node the element to remove the property or token from
    */
   @Override
   public void removeFrom(Node node) {
      if (tokenize) {
         DomUtil.removeStyleToken(node, propertyName, propertyValue);
      } else {
         // Removes the whole property regardless of its value, so a non-tokenized matcher can also
         // clear a value it never set.
         DomUtil.removeStyleProperty(node, propertyName);
      }
   }

   @Override
   public boolean equals(Object obj) {
      if (obj == this) {
         return true;
      } else if (obj instanceof CssPropertyMatcher) {
         CssPropertyMatcher other = (CssPropertyMatcher)obj;
         // Property names compare case-insensitively, while values compare case-insensitively only
         // when ignoreValueCase is set.
         return other.ignoreValueCase == ignoreValueCase
                && other.tokenize == tokenize
                && StringUtils.stringsEqualOrSame(propertyValue, other.propertyValue, ignoreValueCase)
                && StringUtils.stringsEqualOrSame(propertyName, other.propertyName, true);
      }
      return false;
   }

   @Override
   public int hashCode() {
      if (cachedHashCode == 0) {
         // Names are lowercased and values are lowercased only when case is ignored, matching the
         // case rules of equals, so equal instances hash alike.
         int result = propertyName.toLowerCase().hashCode();
         if (propertyValue != null) {
            if (ignoreValueCase) {
               result = result * 2011 + propertyValue.toLowerCase().hashCode();
            } else {
               result = result * 2011 + propertyValue.hashCode();
            }
         }
         if (tokenize) {
            // Inverting separates tokenized from plain matchers that share name and value.
            result = ~result;
         }
         // Zero is the "not cached" sentinel, so a real zero hash is replaced by 1.
         if (result == 0) {
            result = 1;
         }
         cachedHashCode = result;
      }
      return cachedHashCode;
   }

   @Override
   public String toString() {
      StringBuffer result = new StringBuffer();
      result.append("[style=\"");
      result.append(propertyName);
      result.append("\",value=\"");
      result.append(propertyValue);
      result.append("\",ignoreValueCase=");
      result.append(ignoreValueCase);
      result.append(",tokenize=");
      result.append(tokenize);
      result.append("]");
      return result.toString();
   }

}
