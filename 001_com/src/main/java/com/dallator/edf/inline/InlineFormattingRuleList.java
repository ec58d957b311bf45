/*
 * Ordered list of InlineFormattingRule objects whose backing ArrayList exists only while it holds
 * at least one rule. Null rules are ignored, and removal drops the first equal entry.
 */
package com.dallator.edf.inline;

import java.util.ArrayList;

public class InlineFormattingRuleList {
    private ArrayList rules;

    public void addRule(InlineFormattingRule rule) {
        if (rule != null) {
            if (rules == null) {
                rules = new ArrayList();
            }
            rules.add(rule);
        }
    }

    public void removeRule(InlineFormattingRule rule) {
        if (rule != null && rules != null) {
            rules.remove(rule);
            if (rules.isEmpty()) {
                rules = null;
            }
        }
    }

    public int getRuleCount() {
        if (rules != null) {
            return rules.size();
        } else {
            return 0;
        }
    }

    /**
     * Returns null for any index when empty, but throws IndexOutOfBoundsException for a bad index
     * otherwise.
     */
    public InlineFormattingRule getRule(int index) {
        if (rules != null) {
            return (InlineFormattingRule) rules.get(index);
        } else {
            return null;
        }
    }
}
