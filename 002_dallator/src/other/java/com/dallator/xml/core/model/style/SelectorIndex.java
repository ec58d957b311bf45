/*
 * Maps lowercased keys to lists of selectors, filled from a rule list or a selector list. Both
 * entry points clear the map first, then hand each selector to the subclass's indexSelector, which
 * chooses the keys and calls addSelector. Lookups go either by key or by a node's lowercased local
 * name.
 */
package com.dallator.xml.core.model.style;

import com.dallator.css.dom.CSSStyleRuleImpl;
import com.dallator.css.parser.selectors.ExtendedSimpleSelector;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.css.sac.SelectorList;
import org.w3c.dom.Node;
import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSRuleList;

/** Abstract class used to index <code>ExtendedSimpleSelector</code>s. */
abstract class SelectorIndex {
    /**
     * Keys are lowercased strings or null; values are StyleSelectorList buckets.
     */
    private Map index = new HashMap(4);

    public void clear() {
        index.clear();
    }

    public boolean isEmpty() {
        return index.isEmpty();
    }

    int size() {
        return index.size();
    }

    /**
     * Rules other than style rules, such as media or import rules, are skipped. Each style rule
     * must be a CSSStyleRuleImpl or the cast fails.
     */
    public final void indexRules(CSSRuleList rules) {
        clear();
        if (rules == null) {
            return;
        }
        int ruleCount = rules.getLength();
        if (ruleCount <= 0) {
            return;
        }
        CSSRule rule;
        for (int i = 0; i < ruleCount; ++i) {
            rule = rules.item(i);
            if (rule.getType() == CSSRule.STYLE_RULE) {
                indexStyleRule((CSSStyleRuleImpl) rule);
            }
        }
    }

    private void indexStyleRule(CSSStyleRuleImpl rule) {
        SelectorList selectors = rule.getSelectorList();
        int selectorCount = selectors.getLength();
        for (int i = 0; i < selectorCount; ++i) {
            // Every selector must be an ExtendedSimpleSelector, or this cast fails.
            indexSelector((ExtendedSimpleSelector) selectors.item(i));
        }
    }

    public final void indexSelectorList(SelectorList selectorList) {
        clear();
        if (selectorList == null) {
            return;
        }
        int selectorCount = selectorList.getLength();
        if (selectorCount <= 0) {
            return;
        }
        for (int i = 0; i < selectorCount; ++i) {
            indexSelector((ExtendedSimpleSelector) selectorList.item(i));
        }
    }

    abstract void indexSelector(ExtendedSimpleSelector selector);

    void putBucket(String key, StyleSelectorList bucket) {
        index.put(key, bucket);
    }

    /**
     * A null key is kept as null rather than lowercased. A selector identical to the bucket's last
     * entry is not added again, so indexing one selector twice in a row under "DIV" and "div"
     * leaves a single entry.
     */
    void addSelector(String key, ExtendedSimpleSelector selector) {
        if (key != null) {
            key = key.toLowerCase();
        }
        StyleSelectorList matchSelectors = (StyleSelectorList) index.get(key);
        if (matchSelectors == null) {
            matchSelectors = createBucket();
            putBucket(key, matchSelectors);
            matchSelectors.add(selector);
        } else {
            int selectorCount = matchSelectors.getLength();
            if (selectorCount <= 0 || matchSelectors.item(selectorCount - 1) != selector) {
                matchSelectors.add(selector);
            }
        }
    }

    /**
     * Subclasses can override this to seed new buckets.
     */
    StyleSelectorList createBucket() {
        return new StyleSelectorList();
    }

    final Iterator keyIterator() {
        return index.keySet().iterator();
    }

    public StyleSelectorList getBucketForNode(Node node) {
        return getBucket(node.getLocalName().toLowerCase());
    }

    /**
     * The key is used as given, so it must already be lowercase to find a bucket filled by
     * addSelector.
     */
    public StyleSelectorList getBucket(String key) {
        return (StyleSelectorList) index.get(key);
    }

    public boolean hasBucket(String key) {
        return index.containsKey(key.toLowerCase());
    }
}
