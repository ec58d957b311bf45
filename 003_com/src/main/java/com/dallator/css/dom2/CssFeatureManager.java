/*
 * Contract for asking whether a feature set is enabled and whether it supports a given property
 * value, selector, page rule or preferences rule.
 */
package com.dallator.css.dom2;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSPageRuleImpl;
import com.dallator.css.dom.CssValueExt;
import com.dallator.css.dom.RoPreferencesRuleImpl;
import com.dallator.w3c.css.sac.Selector;

public interface CssFeatureManager {
    boolean isEnabled();
    boolean supportsValue(CssProperty property, CssValueExt value);
    boolean supportsSelector(Selector selector);
    boolean supportsPageRule(CSSPageRuleImpl pageRule);
    boolean supportsPreferencesRule(RoPreferencesRuleImpl preferencesRule);
}
