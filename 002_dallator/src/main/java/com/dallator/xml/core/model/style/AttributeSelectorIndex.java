/*
 * Indexes CSS selectors by the attribute names their conditions test, so that an attribute node
 * can be mapped to the selectors that may depend on it. indexSelector walks a selector's chain and
 * its conditions. It files the whole top-level selector under each key it finds: "id", "class",
 * "lang", or an attribute condition's local name. bucketForNode looks up an attribute's own
 * lowercased name. Once setConfiguration has supplied a configuration, it also merges in the
 * bucket for the standard name that the configuration assigns to that attribute.
 */
package com.dallator.xml.core.model.style;

import com.dallator.css.CSSConfiguration;
import com.dallator.css.parser.selectors.AttributeConditionImpl;
import com.dallator.css.parser.selectors.ExtendedSimpleSelector;
import com.dallator.css.parser.selectors.NegativeConditionImpl;
import com.dallator.css.parser.selectors.RelationshipSelector;

import com.dallator.w3c.css.sac.CombinatorCondition;
import com.dallator.w3c.css.sac.Condition;
import com.dallator.w3c.css.sac.ConditionalSelector;
import com.dallator.w3c.css.sac.Selector;
import com.dallator.w3c.css.sac.SimpleSelector;
import org.w3c.dom.Attr;
import org.w3c.dom.Node;

public class AttributeSelectorIndex extends SelectorMap {
    private static final String classAttrName = "class";
    private static final String idAttrName = "id";
    private static final String langAttrName = "lang";
    /**
     * When true, selectors on the related side of a relationship are scanned as well, and their
     * conditions are filed under the same top-level selector.
     */
    private final boolean includeRelated;
    /**
     * Null until setConfiguration is called; while it is null, bucketForNode looks up only the
     * attribute's own name.
     */
    private CSSConfiguration configuration;

    public AttributeSelectorIndex(boolean includeRelated) {
        this.includeRelated = includeRelated;
    }

    @Override
    void indexSelector(ExtendedSimpleSelector selector) {
        indexSelectorChain(selector, selector);
    }

    /**
     * mainSelector stays fixed through the recursion and is what gets stored, while
     * selectorInChain is the part currently being scanned. Selectors that are neither conditional
     * nor relationships add no keys.
     */
    private void indexSelectorChain(ExtendedSimpleSelector mainSelector, ExtendedSimpleSelector selectorInChain) {
        if (selectorInChain.getSelectorType() == Selector.SAC_CONDITIONAL_SELECTOR) {
            indexCondition(mainSelector, ((ConditionalSelector) selectorInChain).getCondition());
        } else if (selectorInChain instanceof RelationshipSelector) {
            RelationshipSelector chainedSelector = (RelationshipSelector) selectorInChain;
            indexSelectorChain(mainSelector, chainedSelector.getMainSelector());
            if (includeRelated) {
                indexSelectorChain(mainSelector, chainedSelector.getRelatedSelector());
            }
        }
    }

    void setConfiguration(CSSConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * Keys for id, class and lang conditions are the fixed names rather than the configured
     * attribute names; bucketForNode bridges the two.
     */
    private void indexCondition(ExtendedSimpleSelector mainSelector, Condition condition) {
        String key = null;
        switch (condition.getConditionType()) {
        case Condition.SAC_ID_CONDITION:
            key = idAttrName;
            break;
        case Condition.SAC_CLASS_CONDITION:
            key = classAttrName;
            break;
        case Condition.SAC_LANG_CONDITION:
            key = langAttrName;
            break;
        // Both halves of an AND are indexed, so a selector like "p.a[title]" is filed under both
        // "class" and "title".
        case Condition.SAC_AND_CONDITION:
            CombinatorCondition combiCond = (CombinatorCondition) condition;
            indexCondition(mainSelector, combiCond.getFirstCondition());
            indexCondition(mainSelector, combiCond.getSecondCondition());
            return;
        // A negated condition still names an attribute the selector depends on, so :not([x]) is
        // indexed under "x" just like [x].
        case Condition.SAC_NEGATIVE_CONDITION:
            NegativeConditionImpl negativeCondition = (NegativeConditionImpl) condition;
            Condition cond = negativeCondition.getCondition();
            SimpleSelector negatedSelector =  negativeCondition.getSimpleSelector();
            if (cond != null) {
                indexCondition(mainSelector, cond);
            }
            if (negatedSelector != null) {
                indexSelectorChain(mainSelector, (ExtendedSimpleSelector) negatedSelector);
            }
            return;
        // Any other condition type, such as a pseudo-class, adds nothing unless it is an attribute
        // condition.
        default:
            if (!(condition instanceof AttributeConditionImpl)) {
                return;
            }
            key = (((AttributeConditionImpl) condition).getLocalName());
            break;
        }
        addToBucket(key, mainSelector);
    }

    @Override
    public SelectorBucket bucketForNode(Node node) {
        Attr attr = (Attr) node;
        String attrName = attr.getLocalName().toLowerCase();
        SelectorBucket bucket = bucketFor(attrName); 
        if (configuration != null) {
            String secondaryName = null;
            // Only the first matching role is used, tested in the order class, id, lang.
            if (configuration.isClassAttribute(attr)) {
                secondaryName = classAttrName;
            } else if (configuration.isIdAttribute(attr)) {
                secondaryName = idAttrName;
            } else if (configuration.isLanguageAttribute(attr)) {
                secondaryName = langAttrName;
            }
            if (secondaryName != null && attrName != secondaryName) {
                SelectorBucket secondaryBucket = bucketFor(secondaryName);
                if (bucket == null) {
                    bucket = secondaryBucket;
                } else if (secondaryBucket != null) {
                    // Both buckets are merged into a new bucket built from the primary one, so
                    // appendAll acts on that new object rather than on the one bucketFor returned.
                    // Example: with the class attribute configured as "styleclass", that attribute
                    // gets the selectors filed under "styleclass" followed by those filed under
                    // "class".
                    bucket = new SelectorBucket(bucket);
                    bucket.appendAll(secondaryBucket);
                }
            }
        }
        return bucket;
    }
}
