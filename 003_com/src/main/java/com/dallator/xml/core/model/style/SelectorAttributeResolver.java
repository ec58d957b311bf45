/*
 * Indexes selectors by the attribute names their conditions test and, for an attribute node,
 * returns the bucket of selectors that may depend on it. addSelector walks a selector: conditional
 * selectors yield their conditions, relationship selectors yield their main selector and, when
 * includeRelatedSelectors is set, their related selector. Class, id and lang conditions are filed
 * under fixed names and other attribute conditions under their local name. getGroupForNode looks
 * up the attribute's lower-cased local name and, when a configuration is set and recognises the
 * attribute as class, id or language, merges in the bucket of the fixed name.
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
import com.dallator.w3c.css.sac.SimpleSelector;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;

/**
 * A special implementation of the {@link SelectorIndex2} that provides means to use {@link AttributeConditionImpl}
 * for resolving selectors form the selector index, insted of the requested attribute's local name.<br>
 * This implementation also considers the modifications made by the configurations.
 */
public class SelectorAttributeResolver extends SelectorIndex2 {

    /**
     * Fixed bucket keys for class, id and lang selectors; getGroupForNode maps configured
     * attributes back onto these names.
     */
    private static final String classAttributeName = "class";

    private static final String idAttributeName = "id";

    private static final String languageAttributeName = "lang";

    private final boolean includeRelatedSelectors;

    /**
     * Null until setConfiguration is called; while null, getGroupForNode uses the local name
     * alone.
     */
    private CSSConfiguration configuration;

    /**
     * @param includeRelatedSelectors {@code true} makes the {@linkplain #getGroupForNode(org.w3c.dom.Node) } 
     * include the selectors that aren't directly
     * referenced by the requested.<br>
     * This is usually the case when using descendant selectors.<br>
     * However, since these may include more then the requested attribute, it may affect the performance 
     * in a negative manner.
     */
    public SelectorAttributeResolver(boolean includeRelatedSelectors) {
        this.includeRelatedSelectors = includeRelatedSelectors;
    }


    @Override
    void addSelector(ExtendedSimpleSelector extendedSimpleSelector) {
        // The top-level selector is both the entry to file and the starting point of the walk, so
        // nested parts are filed under the whole selector.
        collectSelectorPair(extendedSimpleSelector,extendedSimpleSelector);
    }

    private void collectSelectorPair(ExtendedSimpleSelector extendedSimpleSelector, ExtendedSimpleSelector selector) {
        // Selectors that are neither conditional nor relationship selectors add no entry.
        if(selector.getSelectorType() == ConditionalSelector.SAC_CONDITIONAL_SELECTOR){
            collectCondition(extendedSimpleSelector,((ConditionalSelector)selector).getCondition());
        }else if(selector instanceof RelationshipSelector){
            RelationshipSelector relationshipSelector = (RelationshipSelector)selector;
            collectSelectorPair(extendedSimpleSelector, relationshipSelector.getMainSelector());
            if(this.includeRelatedSelectors){
                collectSelectorPair(extendedSimpleSelector, relationshipSelector.getRelatedSelector());
            }
        }
    }
    
    void setConfiguration(CSSConfiguration configuration) {
        this.configuration = configuration;
    }

    private void collectCondition(ExtendedSimpleSelector selector, Condition condition) {
        String attributeName = null;
        switch (condition.getConditionType()) {
            case Condition.SAC_CLASS_CONDITION:
                attributeName = classAttributeName;
                
                break;
            case Condition.SAC_ID_CONDITION:
                attributeName = idAttributeName;
                break;
            case Condition.SAC_LANG_CONDITION:
                attributeName = languageAttributeName;
                break;
            // Both sides of a compound condition are filed, so .a#b lands in both the class and
            // the id bucket.
            case Condition.SAC_AND_CONDITION: {
                CombinatorCondition combinatorCondition = (CombinatorCondition) condition;
                collectCondition(selector, combinatorCondition.getFirstCondition());
                collectCondition(selector, combinatorCondition.getSecondCondition());
                return;
            }
            // Negated conditions are indexed like positive ones, so :not(.x) is filed under the
            // class name as well.
            case Condition.SAC_NEGATIVE_CONDITION: {
                NegativeConditionImpl negativeCondition = (NegativeConditionImpl) condition;
                Condition simpleCondition = negativeCondition.getCondition();
                SimpleSelector simpleSelector = negativeCondition.getSimpleSelector();
                
                if(simpleCondition != null) {
                    collectCondition(selector, simpleCondition);
                }
                if (simpleSelector != null) {
                    collectSelectorPair(selector, (ExtendedSimpleSelector) simpleSelector);
                }
                return;
            }
            default:
                // Conditions of other types that are not AttributeConditionImpl return without
                // adding any entry.
                if(condition instanceof AttributeConditionImpl){
                    attributeName = ((AttributeConditionImpl)condition).getLocalName();
                }else{
                    return;
                }
                break;
        }
        // The selector is filed once per collected name, so a selector testing several attributes
        // appears in several buckets.
        addSelectorForName(attributeName, selector);
    }

    @Override
    public SelectorBucket getGroupForNode(Node predicate) {
        Attr attr = (Attr)predicate;
        // Lower-casing the local name means an attribute written CLASS finds the same bucket as
        // class.
        String name = attr.getLocalName().toLowerCase();
        SelectorBucket bucket = getGroup(name);        
        if(configuration != null){
            String configuredName = null;
            // The checks run in a fixed order, class then id then language, and the first match
            // decides the fixed name.
            if (configuration.isClassAttribute(attr)) {
                configuredName = classAttributeName;
            } else if (configuration.isIdAttribute(attr)) {                
                configuredName = idAttributeName;
            } else if (configuration.isLanguageAttribute(attr)) {
                configuredName = languageAttributeName;
            }
            if((configuredName != null) && (name != configuredName)){
                SelectorBucket rootBucket = getGroup(configuredName);
                // With no bucket for the local name the fixed-name bucket is returned as is, and
                // null is returned when neither exists.
                if(bucket == null){
                    bucket = rootBucket;
                }else if(rootBucket != null){
                    // appendAll is called on a new SelectorBucket built from the name bucket, not
                    // on the bucket returned by getGroup.
                    bucket = new SelectorBucket(bucket);
                    bucket.appendAll(rootBucket);
                }
            }
        }
        return bucket;
    }


}
