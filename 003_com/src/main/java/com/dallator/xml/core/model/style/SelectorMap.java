package com.dallator.xml.core.model.style;

import com.dallator.css.dom.CSSStyleRuleImpl;
import com.dallator.css.parser.selectors.ExtendedSimpleSelector;
import com.dallator.w3c.css.sac.SelectorList;
import com.dallator.w3c.dom.css.CSSRule;
import com.dallator.w3c.dom.css.CSSRuleList;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * Map of all selectors in a selector list, indexed by a key (local name)
 * per selector chain (reguardless of how many 'next item' are in the chain);
 * allows quickly retrieving a bucket of selectors for a specific node's
 * local name bucket. The map contains also a special "universal" bucket (key == null)
 * for selectors that do not define a specific element.
 */
abstract class SelectorMap {

    private Map buckets = new HashMap(4);

    public void clear() {
        buckets.clear();
    }

    public boolean isEmpty() {
        return buckets.isEmpty();
    }

    int size() {
        return buckets.size();
    }

    /**
     * Clears first, so re-indexing replaces the previous content. Only style rules are indexed.
     * Every selector must be an ExtendedSimpleSelector, or the cast fails.
     */
    public final void indexRules(final CSSRuleList rules) {
        clear();
        if (rules == null) {
            return;
        }
        final int length = rules.getLength();
        if (length <= 0) {
            return;
        }
        for (int i = 0; i < length; i++) {
            final CSSRule rule = rules.item(i);
            if (rule.getType() == CSSRule.STYLE_RULE) {
                indexStyleRule((CSSStyleRuleImpl) rule);
            }
        }
    }

    private void indexStyleRule(final CSSStyleRuleImpl rule) {
        final SelectorList selectorList = rule.getSelectorList();
        final int length = selectorList.getLength();
        for (int i = 0; i < length; i++) {
            indexSelector((ExtendedSimpleSelector) selectorList.item(i));
        }
    }

    public final void indexSelectors(final SelectorList selectors) {
        clear();
        if (selectors == null) {
            return;
        }
        final int length = selectors.getLength();
        if (length <= 0) {
            return;
        }
        for (int i = 0; i < length; i++) {
            indexSelector((ExtendedSimpleSelector) selectors.item(i));
        }
    }

    abstract void indexSelector(final ExtendedSimpleSelector e);

    void putBucket(final String key, final SelectorBucket bucket) {
        buckets.put(key, bucket);
    }

    // key == null indicates universal
    void addToBucket(String key, final ExtendedSimpleSelector e) {
        if (key != null) {
            key = key.toLowerCase();
        }
        final SelectorBucket bucket = (SelectorBucket) buckets.get(key);
        if (bucket == null) {
            // Subclasses may return a pre-filled bucket, so e is added after any selectors already
            // in it.
            final SelectorBucket newBucket = createBucket();
            putBucket(key, newBucket);
            newBucket.add(e);
        } else {
            final int len = bucket.getLength();
            // Only the last item is compared, so a selector filed twice in a row under one key is
            // kept once. Duplicates that are not adjacent remain.
            if ((len <= 0) || (bucket.item(len - 1) != e)) {
                bucket.add(e);
            }
        }
    }

    SelectorBucket createBucket() {
        return new SelectorBucket();
    }

    /**
     * Keys may include null for the universal bucket.
     */
    final Iterator keyIterator() {
        return buckets.keySet().iterator();
    }

    public SelectorBucket bucketForNode(final Node node) {
        // The node must have a local name; otherwise this throws.
        return bucketFor(node.getLocalName().toLowerCase());
    }

    public SelectorBucket bucketFor(final String key) {
        return (SelectorBucket) buckets.get(key);
    }

    public boolean hasBucket(final String key) {
        return buckets.containsKey(key.toLowerCase());
    }


}
