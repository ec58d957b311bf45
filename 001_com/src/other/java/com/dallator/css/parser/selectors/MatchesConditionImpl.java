/*
 * Implements a :ro-matches(...) condition: an element is covered when the wrapped selector list
 * covers it, and the CSS text joins each listed selector's text.
 */
package com.dallator.css.parser.selectors;

import com.dallator.css.CSSConfiguration;
import com.dallator.css.parser.SelectorListImpl;

import java.util.Map;

import org.w3c.b.b.m;
import org.w3c.dom.Element;
import org.w3c.dom.events.MutationEvent;

public class MatchesConditionImpl extends ExtendedSelector implements ProprietaryCondition {

  private SelectorListImpl selectors;

  public MatchesConditionImpl(m selectors) {
    // The cast needs a SelectorListImpl; any other m implementation throws ClassCastException
    // here.
    this.selectors = (SelectorListImpl) selectors;
  }

  public SpecificityImpl getSpecificity() {
    // Returns the specificity of the first selector only
    return ((ExtendedSelector) selectors.item(0)).getSpecificity();
  }

  public boolean coversNode(Element element, MutationEvent modification, CSSConfiguration configuration, Map namespaceMap, String defaultLanguage) {
    // The modification argument is not passed on to the list.
    return selectors.coversNode(element, configuration, namespaceMap, defaultLanguage);
  }

  void appendSelectorText(StringBuffer text) {
    text.append(":ro-matches(");
    for (int i = 0; i < selectors.getLength(); i++) {
      ((ExtendedSelector) selectors.item(i)).appendSelectorText(text);
      // A separator goes only between items, so three selectors give "a, b, c".
      if (i < selectors.getLength() - 1) {
        text.append(", ");
      }
    }
    text.append(')');
  }

  public short getConditionType() {
    return 14;
  }

}
