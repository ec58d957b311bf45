/*
 * Switches a group of style sheet rules, all chosen by one property name and value, on or off
 * together through each rule's disabled flag. select fetches the group via CSSOMToolkit after
 * re-enabling the previous group, and setEnabled pushes the current flag onto whichever group is
 * held.
 */
package com.dallator.util.css;

import com.dallator.css.dom.AbstractCSSNode;
import com.dallator.css.dom.CSSNonOMRuleListImpl;
import com.dallator.css.dom.CSSStyleSheetImpl;

public class AlternateRule {

  //************************************************************************
  //*** Attributes
  //************************************************************************

  private CSSNonOMRuleListImpl rules;
  /**
   * Starts false, so a no-arg instance disables the rules it selects until setEnabled(true) is
   * called.
   */
  private boolean enabled;

  //************************************************************************
  //*** Constructors
  //************************************************************************

  public AlternateRule() {
  }

  public AlternateRule(boolean enabled) {
    setEnabled(enabled);
  }

  //************************************************************************
  //*** Public Methods
  //************************************************************************

  public void select(CSSStyleSheetImpl ss, String propertyName, String propertyValue) {
    // The old group is re-enabled before it is replaced, so rules that drop out of the selection
    // never stay disabled.
    if (rules != null) {
      for (int i=0; i < rules.getLength(); i++) {
        ((AbstractCSSNode) rules.item(i)).setDisabled(false);
      }
    }
    if ((ss != null) && (propertyName != null) && (propertyValue != null)) {
      rules = CSSOMToolkit.getStyleRulesByProperty(ss, propertyName, propertyValue);
      applyEnabledState();
    }
    else {
      // Any null argument clears the selection, which is how unselect works.
      if (rules != null) {
        rules.clear();
        rules = null;
      }
    }
  }

  public void unselect() {
    select(null, null, null);
  }

  public void setEnabled(boolean enabled) {
    // An unchanged value skips the pass over the rules.
    if (enabled != this.enabled) {
      this.enabled = enabled;
      applyEnabledState();
    }
  }

  public boolean isEnabled() {
    return enabled;
  }

  private void applyEnabledState() {
    if (rules != null) {
      int len=rules.getLength();

      for (int i=0; i < len; i++) {
        AbstractCSSNode r = (AbstractCSSNode) rules.item(i);

        r.setDisabled(!enabled);
      }
    }
  }
}
