/*
 * Keeps the rules that RuleFinder returns for one property name and value, and switches their
 * disabled flag together. setRules replaces the list and applies the current enabled state at
 * once. setEnabled applies the state only when it actually changes. The default constructor leaves
 * the toggle disabled, so rules set later are disabled immediately.
 */
package com.dallator.util.css;

import com.dallator.css.dom.AbstractCSSNode;
import com.dallator.css.dom.CSSNonOMRuleListImpl;
import com.dallator.css.dom.CSSStyleSheetImpl;

/**
 * Can be easily disabled and enabled.
 */
public class RuleToggle {

  // CSS rule list -----------------------------------------------------------

  private CSSNonOMRuleListImpl rules;

  private boolean enabled;

  // constructor -------------------------------------------------------------

  /**
   * Constructs new toggle.
   */
  public RuleToggle() {
  }

  /**
   * Constructs new toggle.
   *
   * @param enabled
   *          turn toggle on (off if <code>false</code>)
   */
  public RuleToggle(final boolean enabled) {
    // Routed through setEnabled, so passing false changes nothing and applies nothing.
    setEnabled(enabled);
  }

  // public methods ----------------------------------------------------------

  public void setRules(final CSSStyleSheetImpl sheet, final String name, final String value) {
    // All three arguments are required. If any is missing, the current list is cleared and
    // dropped, and the rules keep whatever disabled state they last received.
    if (sheet != null && name != null && value != null) {
      // findRules returns null when nothing matches, and applyEnabled skips a null list.
      rules = RuleFinder.findRules(sheet, name, value);
      applyEnabled();
    } else {
      if (rules != null) {
        rules.clear();
        rules = null;
      }
    }
  }

  public void clearRules() {
    setRules(null, null, null);
  }

  public void setEnabled(final boolean enabled) {
    if (enabled != this.enabled) {
      this.enabled = enabled;
      applyEnabled();
    }
  }

  public boolean isEnabled() {
    return enabled;
  }

  private void applyEnabled() {
    if (rules != null) {
      int len = rules.getLength();
      for (int i = 0; i < len; i++) {
        // Each found rule mirrors the toggle: enabled true makes every rule active, and false
        // disables them all.
        boolean disable = !enabled;
        ((AbstractCSSNode) rules.item(i)).setDisabled(disable);
      }
    }

  }

}
