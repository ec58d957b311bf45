/*
 * Maps element local names to numeric display and whitespace codes for the StyleProvider used when
 * saving. The display map is filled once, when the class loads, from the default HTML style sheet,
 * and then a fixed set of names is forced to 231. The whitespace set lists the names that get 401
 * instead of 6. Static fields initialise in textual order, so buildDisplayMap runs before the
 * static block, and each putDefaultDisplay entry overwrites any style sheet value for the same
 * name.
 */
package com.dallator.xml.html;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.CSSStyleRuleImpl;
import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.parser.SelectorListImpl;
import com.dallator.css.parser.selectors.ElementSelectorImpl;
import com.dallator.util.dom.NodeUtils;
import com.dallator.w3c.css.sac.Selector;
import com.dallator.w3c.css.sac.SelectorList;
import com.dallator.w3c.dom.css.CSSRule;
import com.dallator.w3c.dom.css.CSSRuleList;
import com.dallator.w3c.dom.css.CSSValue;
import com.dallator.xml.core.model.dom.save.StyleProvider;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;

import org.w3c.dom.Node;

final class CssStyleProvider implements StyleProvider {

  /**
   * Built when the class loads. If the default style sheet cannot be read, the wrapped IOException
   * makes class initialisation fail, and the class cannot be used afterwards.
   */
  private static final HashMap<String, Short> displayValues = buildDisplayMap();

  private static final HashSet<String> whitespaceElements = new HashSet<String>();

  static {
    addPreformattedNames();
    addDefaultDisplayNames();
  }

  private static void addDefaultDisplayNames() {
    putDefaultDisplay("attribute");
    putDefaultDisplay("class");
    putDefaultDisplay("change");
    putDefaultDisplay("commentbody");
    putDefaultDisplay("formatdescriptors");
    putDefaultDisplay("formatting");
    putDefaultDisplay("formattingchanges");
    putDefaultDisplay("generic");
    putDefaultDisplay("name");
    putDefaultDisplay("trackchanges");
    putDefaultDisplay("value");
  }

  private static void addPreformattedNames() {
    whitespaceElements.add("pre");
    whitespaceElements.add("script");
    whitespaceElements.add("style");
    whitespaceElements.add("xmp");
    whitespaceElements.add("plaintext");
    whitespaceElements.add("listing");
    whitespaceElements.add("nobr");

    // Matches only a node local name that lowercases to this exact string, colon included.
    whitespaceElements.add("textarea:-ro-static-form");
  }

  @Override
  public short getDisplayValue(Node node) {
    String name = NodeUtils.getNodeLocalName(node);
    if (name != null) {
      // The node name is lowercased before lookup, so "DIV" and "div" give the same result. A null
      // local name falls through to the default.
      Object re = displayValues.get(name.toLowerCase());

      if (re != null) {
        return ((Short) re).shortValue();
      }
    }
    // display value for elements without a known mapping
    return 230;
  }

  @Override
  public short getWhitespaceValue(Node node) {
    String name = NodeUtils.getNodeLocalName(node);
    if (name != null && whitespaceElements.contains(name.toLowerCase())) {
      return 401;
    } else {
      return 6;
    }
  }

  private static void putDefaultDisplay(String name) {
    putDisplay(name, (short) 231);
  }

  private static void putDisplay(String name, short displayValue) {
    displayValues.put(name, new Short(displayValue));
  }

  private static HashMap<String, Short> buildDisplayMap() {
    HashMap<String, Short> displayValues = new HashMap<String, Short>();
    CSSStyleSheetImpl styleSheet;
    try {
      styleSheet = HtmlDocumentUtil.loadDefaultStyleSheet();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    CSSRuleList rules = styleSheet.getCssRules();
    // Rules are read in sheet order and HashMap.put replaces existing keys, so when several rules
    // set display for one element name, the last one wins.
    for (int k = 0; k < rules.getLength(); k++) {
      CSSRule rule = rules.item(k);
      if (rule.getType() == CSSRule.STYLE_RULE) {
        CSSStyleRuleImpl styleRule = (CSSStyleRuleImpl) rule;
        CSSValue display = getDisplayProperty(styleRule, CssProperty.DISPLAY);
        short displayV = numericValue(display);
        // 0 means no primitive display value (see numericValue). 230 equals the fallback that
        // getDisplayValue already returns, so neither value is stored.
        if (displayV != 0 && displayV != 230) {
          SelectorList sels = styleRule.getSelectorList();
          for (int i = 0; i < sels.getLength(); i++) {
            String name = getElementSelectorName(displayValues, displayV, i, sels);
            if (name != null) {
              putDisplayValue(displayValues, displayV, name);
            }
          }
        }
      }
    }
    return displayValues;
  }

  private static String getElementSelectorName(HashMap<String, Short> displayValues, short displayV,
      int i, SelectorList sels) {
    Selector sel = ((SelectorListImpl) sels).item(i);
    // element selector
    if (sel.getSelectorType() == 4) {
      String name = ((ElementSelectorImpl) sel).getLocalName();
      return name;
    }
    return null;
  }

  private static void putDisplayValue(HashMap<String, Short> displayValues, short displayV,
      String name) {
    // Example: a rule that gives display code 1 for "p" stores 231 under "p", not 1.
    if (displayV == 1) {
      displayV = 231; // fall back
    }

    displayValues.put(name, displayV);
  }

  private static short numericValue(CSSValue value) {
    // A missing display property or a non-primitive value gives 0, which buildDisplayMap treats as
    // no display set.
    if (value == null || value.getCssValueType() != CSSValue.CSS_PRIMITIVE_VALUE) {
      return 0;
    } else {
      return ((CSSValueImpl) value).getNumericalStringValue();
    }
  }

  private static CSSValue getDisplayProperty(CSSStyleRuleImpl styleRule, CssProperty prop) {
    return getStyleDeclaration(styleRule).getPropertyCSSValue(CssProperty.DISPLAY);
  }

  private static CSSStyleDeclarationImpl getStyleDeclaration(CSSStyleRuleImpl styleRule) {
    return (CSSStyleDeclarationImpl) styleRule.getStyle();
  }

}
