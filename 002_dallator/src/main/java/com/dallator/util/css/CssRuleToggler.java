package com.dallator.util.css;

import com.dallator.css.dom.AbstractCSSNode;
import com.dallator.css.dom.CSSNonOMRuleListImpl;
import com.dallator.css.dom.CSSStyleSheetImpl;

/**
 * This class takes a CSS sheet and property value and toggles the rules that have
 * that property (and value) on and off.
 */
public class CssRuleToggler
{
    private CSSNonOMRuleListImpl matchedRules;
    private boolean enabled;

    public CssRuleToggler()
    {
    }

    public CssRuleToggler(boolean enabled)
    {
        setEnabled(enabled);
    }

    /**
     * Identify all rules that have a given property and value. If any argument is null,
     * the matched rules are cleared instead.
     * @param css the CSS sheet
     * @param property the name of the property to find
     * @param value the value of the property to match
     */
    public void applyFilter(CSSStyleSheetImpl css, String property, String value)
    {
        // Passing any null argument drops the matched rules without re-enabling them, so rules
        // already disabled stay disabled.
        if (css == null || property == null || value == null) {
            if (matchedRules != null) {
                matchedRules.clear();
                matchedRules = null;
            }
        } else {
            setRulesDisabled(false);
            // findMatchingRules returns null when nothing matches; refreshRules then does nothing.
            matchedRules = CssRuleMatcher.findMatchingRules(css, property, value);
            refreshRules();
        }
    }

    /**
     * Clear the list of matching rules.
     */
    public void reset()
    {
        applyFilter(null, null, null);
    }

    /**
     * Turn the matching rules on or off.
     * @param state true or false
     */
    public void setEnabled(boolean state)
    {
        // Rules are refreshed only when the state changes. The default state is false, so after
        // new CssRuleToggler(false) no rules are touched.
        if (state != enabled) {
            enabled = state;
            refreshRules();
        }
    }

    /**
     * Return the current "on/off" state of the rules.
     * @return true if matching rules are shown
     */
    public boolean isEnabled()
    {
        return enabled;
    }

    /**
     * Apply the enabled (true) or disabled (false) status to the matching rules.
     */
    private void refreshRules()
    {
        setRulesDisabled(!enabled);
    }

    /**
     * Set the disabled status of the matching rules.
     * @param disabled true to disable the rules, false to enable them
     */
    private void setRulesDisabled(boolean disabled)
    {
        if (matchedRules != null) {
            int len = matchedRules.getLength();
            for (int i = 0; i < len; i++) {
                ((AbstractCSSNode) matchedRules.item(i)).setDisabled(disabled);
            }
        }
    }
}
