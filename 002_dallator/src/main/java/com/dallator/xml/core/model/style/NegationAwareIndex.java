/*
 * Extends the related-selector index with a bucket under the null key for selectors that name no
 * element, and keeps that bucket part of every lookup. Such selectors are added to each existing
 * bucket, and new buckets are built from the universal bucket. bucketFor falls back to the
 * universal bucket for unknown names. clear and isEmpty treat the map as empty while it holds only
 * that bucket.
 */
package com.dallator.xml.core.model.style;

import com.dallator.css.parser.selectors.ExtendedSimpleSelector;

import java.util.Iterator;

import com.dallator.w3c.css.sac.CombinatorCondition;
import com.dallator.w3c.css.sac.Condition;
import com.dallator.w3c.css.sac.ConditionalSelector;
import com.dallator.w3c.css.sac.NegativeSelector;
import com.dallator.w3c.css.sac.Selector;
import com.dallator.w3c.css.sac.SimpleSelector;

public class NegationAwareIndex extends RelatedSelectorIndex {
    /**
     * Always present in the map under the null key; clear empties it but puts the same object
     * back.
     */
    private SelectorBucket universalSelectors;

    public NegationAwareIndex(boolean includeRelated) {
        super(includeRelated);
        universalSelectors = new SelectorBucket();
        putBucket(null, universalSelectors);
    }

    @Override
    public void clear() {
        universalSelectors.clearSelectors();
        // When only the universal bucket is present, the map itself is left alone, since clearing
        // it would drop that bucket.
        if (size() > 1) {
            super.clear();
            putBucket(null, universalSelectors);
        }
    }

    @Override
    public boolean isEmpty() {
        return size() == 1 && universalSelectors.getLength() == 0;
    }

    @Override
    SelectorBucket createBucket() {
        return new SelectorBucket(universalSelectors);
    }

    @Override
    public final SelectorBucket bucketFor(String elementName) {
        SelectorBucket bucket = super.bucketFor(elementName);
        return (bucket != null) ? bucket : universalSelectors;
    }

    @Override
    void addToBucket(String elementName, ExtendedSimpleSelector selector) {
        if (elementName == null) {
            // A selector with no element name goes into every bucket, the universal one included.
            // The exception is a condition containing :not with a universal selector, in which
            // case the selector is not added anywhere. Example: with buckets for null and "p", a
            // selector like "[x]" is added to both.
            if (selector.getSelectorType() != Selector.SAC_CONDITIONAL_SELECTOR || !containsNegatedType(((ConditionalSelector) selector).getCondition())) {
                // the index always holds the universal bucket, so there is at least one key
                Iterator bucketKeys = keyIterator();
                do {
                    super.addToBucket((String) bucketKeys.next(), selector);
                } while (bucketKeys.hasNext());
            }
        } else {
            super.addToBucket(elementName, selector);
        }
    }

    /**
     * Recurses through AND conditions and returns true as soon as one part negates the any-node
     * selector; every other condition type gives false.
     */
    private static final boolean containsNegatedType(Condition condition) {
        switch (condition.getConditionType()) {
        case Condition.SAC_AND_CONDITION:
            CombinatorCondition combiCond = (CombinatorCondition) condition;
            return containsNegatedType(combiCond.getFirstCondition()) || containsNegatedType(combiCond.getSecondCondition());
        case Condition.SAC_NEGATIVE_CONDITION:
            SimpleSelector simpleSelector = ((NegativeSelector) condition).getSimpleSelector();
            return (simpleSelector != null) && (simpleSelector.getSelectorType() == Selector.SAC_ANY_NODE_SELECTOR);
        default:
            return false;
        }
    }
}
