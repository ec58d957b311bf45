/*
 * Parses a box's computed "string-set" property into a map from each named-string name to its
 * assembled text, and exposes those names as the scope names held by ScopeInfo. The constructor
 * runs the parse once. The value list is walked left to right: an identifier opens a new name, and
 * the strings, keywords and counters that follow are appended to that name's text. Keyword text
 * comes from the element's text content, from its before or after generated boxes, or from the
 * view root's counter manager. Both the map and the name array stay null when no name is set.
 */
package com.dallator.xml.core.view.css.scope.namedStrings;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.CounterImpl;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.scope.ScopeInfo;
import com.dallator.xml.core.view.css.scope.ScopeToolkit;
import com.dallator.xml.core.view.css.scope.counter.CounterManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.css.CSSPrimitiveValue;

public class NamedStringManipulatorInfo extends ScopeInfo {
  /**
   * Name-to-text map built once in the constructor; null when the property yields no names.
   */
  private Map<String,String> sets;

  public NamedStringManipulatorInfo(final BoxView box) {
    sets = parseStringSets(box);
    // The names come out in HashMap iteration order, not in the order they were declared.
    scopeNames = keysArray(sets);
  }

  /**
   * Walks the items in order, with `string` as the name being filled and `stringValue` as its
   * text. For example, the items `header "Ch " counter(chapter) title self` give header = "Ch "
   * plus the styled counter, then title = the element's text. Strings and counters that come
   * before the first name are ignored.
   */
  private HashMap<String,String> parseStringSets(final BoxViewNode box) {
    HashMap<String,String> result = null;

    final CSSValueImpl propertyValue = (CSSValueImpl)box.getComputedStyle().getPropertyCSSValueSimple("string-set");
    final int propertyValueLength = propertyValue.getLength();
    if (propertyValueLength > 0) {
      final Element element = box.getElementNode();
      String string = null;
      StringBuffer stringValue = new StringBuffer();
      for (int i = 0; i < propertyValueLength; i++) {
        final CSSValueImpl item = (CSSValueImpl)propertyValue.item(i);
        // Items that have children are skipped entirely.
        if (item.getChildCount() == 0) {
          if (item.isString()) {
            final String itemValue = item.getStringValue();
            switch (item.getPrimitiveType()) {
              case CSSPrimitiveValue.CSS_IDENT:
                if (string != null) {
                  // "none" stores the open name with empty text and closes it, so the next
                  // identifier starts a fresh name.
                  if (itemValue.equals("none")) {
                    if (result == null) {
                      result = new HashMap<String,String>();
                    }
                    result.put(string, "");
                    stringValue = new StringBuffer("");
                    string = null;
                  } else if (itemValue.equals("self")) {
                    stringValue.append(DOMToolkit.getTextContent(element));
                  } else if (itemValue.equals("first-letter")) {
                    final String textContent = DOMToolkit.getTextContent(element);
                    if (textContent != null && textContent.length() > 0) {
                      stringValue.append(textContent.charAt(0));
                    }
                  } else if (itemValue.equals("before")) {
                    stringValue.append(getGeneratedText(box, true));
                  } else if (itemValue.equals("after")) {
                    stringValue.append(getGeneratedText(box, false));
                  } else {
                    if (result == null) {
                      result = new HashMap<String,String>();
                    }
                    result.put(string, stringValue.toString());
                    stringValue = new StringBuffer("");
                    string = item.getStringValue();
                  }
                } else {
                  stringValue = new StringBuffer("");
                  string = item.getStringValue();
                }
                break;
              // Other string-typed values, such as quoted strings, are appended literally, but
              // only once a name is open.
              default:
                if (string != null) {
                  stringValue.append(item.getStringValue());
                }
                break;
            }
          } else {
            if (string != null) {
              // Among non-string items only counters add text; all others are dropped.
              switch (item.getPrimitiveType()) {
                case CSSPrimitiveValue.CSS_COUNTER:
                  final String contentCounter = getCounterText(box, (CounterImpl)item.getCounterValue());
                  stringValue.append(contentCounter);
                  break;
                default:
                  break;
              }
            }
          }
        }
      }
      // The last open name has no later identifier to store it, so it is flushed here.
      if (string != null) {
        if (result == null) {
          result = new HashMap<String,String>();
        }
        result.put(string, stringValue.toString());
      }
    }

    return result;
  }

  /**
   * Returns the joined text of the element's before or after generated boxes. Page and margin
   * boxes yield none. When the box is itself generated content on the opposite side, the lookup
   * moves to its parent so that the sibling generated boxes are found.
   */
  private String getGeneratedText(final BoxViewNode box, final boolean isBefore) {
    if (box.isPageMarginBox() || box.isPageBox()) {
                 return "";
    }
    String result = "";
    final Element element = box.getElementNode();
    if (element != null) {
      BoxViewNode theBox = box;
      if (box.isGeneratedContent()) {
        if (
            (box.isDOMBeforeGeneratedContent() && isBefore) ||
            (box.isDOMAfterGeneratedContent() && !isBefore)
        ) {
// a generated box on the requested side yields no text
          return "";
        }
        else {
                 theBox = box.getParent();          
        }
      }
      final List generatedChildren;
      if (isBefore) {
        generatedChildren = theBox.getBeforeGeneratedBoxes();
      } else {
        generatedChildren = theBox.getAfterGeneratedBoxes();
      }
      if (generatedChildren != null) {
        StringBuffer buffer = new StringBuffer();
        final int len = generatedChildren.size();
        for (int i = 0; i < len; i++) {
          // Each child is checked against the original element, so generated boxes of other
          // elements add nothing.
          buffer.append(getGeneratedTextOf((BoxViewNode)generatedChildren.get(i), element));
        }
        result = buffer.toString();
      }
    }
    return result;
  }

  /**
   * Only generated boxes of the same element count. An inline part contributes its cleaned
   * formatter text, and only when it holds content-generated text. A block part concatenates the
   * cleaned text of its direct inline children; deeper descendants are not visited.
   */
  private String getGeneratedTextOf(final BoxViewNode part, final Element element) {
    if (
        part == null ||
        !part.isGeneratedContent()
    ) {
      return "";
    }
    String result = "";

    final Element myElement = part.getElementNode();
    if (
        myElement != null &&
        myElement.equals(element)
    ) {
      if (part.isInline()) {
        if (part.isContentGeneratedText()) {
          final String stringValue = part.getTextData().getFormatterTextContentCleaned();
          if (stringValue != null && stringValue.length() > 0) {
            result = stringValue;
          }
        }
      } else if (part.isBlock()) {
        BoxViewNode childBox = part.getFirstChild();
        StringBuffer content = new StringBuffer();
        while (childBox != null) {
          if (childBox.isInline()) {
            final String stringValue = childBox.getTextData().getFormatterTextContentCleaned();
            if (stringValue != null && stringValue.length() > 0) {
              content.append(stringValue);
            }
          }
          childBox = childBox.getNextSibling();
        }
        result = content.toString();
      }
    }

    return result;
  }

  /**
   * The counter name is first resolved through attr parameters against the non-anonymous box. With
   * no separator, the value is the raw counter, or the total page count for "pages", styled with
   * the list style type. With a separator, all nested values are joined and styled, except for
   * "pages", which falls through to "0".
   */
  private String getCounterText(final BoxViewNode box, final CounterImpl item) {
    final ViewRoot viewRoot = box.getViewRoot();
    if (viewRoot == null) {
      return "0";
    }
    final String keyword = ScopeToolkit.resolveAttrParameter(item.getIdentifier(), item, (BoxView)box.getNonAnonymousBox());
    final String separator = item.getSeparator();
    final short listStyleType = item.getListStyleType();
    int value = 0;
    if (keyword != null) {
      final CounterManager counterManager = viewRoot.getCounterManager();
      if (separator == null || separator.length() == 0) {
        if (keyword.equals("pages")) {
          value = counterManager.getTotalPagesCounter();
        } else {
          value = counterManager.getValueRaw(box, keyword);
        }
        return counterManager.styleCounter(value, listStyleType);
      } else if (!keyword.equals("pages")) {
        return counterManager.getValuesStyled(box, keyword, separator, listStyleType);
      }
    }
    // Reached only when the name is unresolved or a separator is used with "pages"; value is still
    // 0 here, so the result is "0" unstyled.
    return Integer.toString(value);
  }

  /**
   * Copies the keys into an array in the map's iteration order. It returns null for a null or
   * empty map, which leaves scopeNames null.
   */
  private String[] keysArray(final Map<String,String> hash) {
    String[] result = null;
    if (hash != null && !hash.isEmpty()) {
      int i = 0;
      result = new String[hash.size()];
      final Set<String> keySet = hash.keySet();
      for (final String key : keySet) {
        result[i++] = key;
      }
    }

    return result;
  }

  /**
   * Returns the internal map itself, which is null when no names were set.
   */
  public Map<String,String> getSets() {
    return sets;
  }
}
