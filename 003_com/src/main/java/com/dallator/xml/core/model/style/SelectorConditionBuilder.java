/*
 * Indexes selectors under the names of the attributes their conditions test, and bucketForNode
 * returns the selectors indexed for an attribute node. Id, lang and class conditions are stored
 * under the fixed names "id", "lang" and "class"; attribute conditions are stored under their
 * local name. And-conditions and negations are walked recursively. On lookup, an attribute that
 * the configuration marks as class, id or language also gets the selectors stored under the fixed
 * name merged in.
 */
package com.dallator.xml.core.model.style;

import com.dallator.css.DomStyleHelper;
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
 * A {@link SelectorMap} that indexes selectors by the names of the attributes
 * their conditions refer to (e.g. "class", "id", "lang" or the attribute name
 * of an attribute condition).
 */
public class SelectorConditionBuilder extends SelectorMap
{
    private DomStyleHelper cssConfig;

    private static final String CLASS_ATTRIBUTE = "class";

    private static final String ID_ATTRIBUTE = "id";

    private static final String LANG_ATTRIBUTE = "lang";

    /**
     * The main part of a relationship selector is always indexed. The related part is indexed only
     * when this is true.
     */
    private final boolean matchRelated;

    public SelectorConditionBuilder(boolean matchRelated)
    {
        this.matchRelated = matchRelated;
    }

    void setConfig(DomStyleHelper cssConfig)
    {
        this.cssConfig = cssConfig;
    }

    @Override
    void indexSelector(ExtendedSimpleSelector simpleSelector)
    {
        // The whole selector is both the value stored in the buckets and the start of the walk.
        collectConditions(simpleSelector, simpleSelector);
    }

    private void collectConditions(ExtendedSimpleSelector selector, ExtendedSimpleSelector simpleSelector)
    {
        // selector type 0: conditional selector
        if (simpleSelector.getSelectorType() == 0)
        {
            // Other selector types that are not relationship selectors add nothing to the index.
            collectCondition(selector, ((ConditionalSelector) simpleSelector).getCondition());
        }
        else if (simpleSelector instanceof RelationshipSelector)
        {
            RelationshipSelector relationshipSelector = (RelationshipSelector) simpleSelector;
            // The outer selector is passed down unchanged, so every bucket holds the complete
            // selector rather than its parts.
            collectConditions(selector, relationshipSelector.getMainSelector());
            if (matchRelated)
            {
                collectConditions(selector, relationshipSelector.getRelatedSelector());
            }
        }
    }

    private void collectCondition(ExtendedSimpleSelector selector, Condition condition)
    {
        String normalizedCondition;
        switch (condition.getConditionType())
        {
            case 0: // and condition
                CombinatorCondition combinatorCondition = (CombinatorCondition) condition;
                collectCondition(selector, combinatorCondition.getFirstCondition());
                collectCondition(selector, combinatorCondition.getSecondCondition());
                return;
            case 2: // negative condition
                // Both the condition and the selector inside a negation are indexed, because the
                // attribute they test matters even when negated.
                NegativeConditionImpl negativeCondition = (NegativeConditionImpl) condition;
                Condition cond = negativeCondition.getCondition();
                SimpleSelector simpleSel = negativeCondition.getSimpleSelector();
                if (cond != null)
                {
                    collectCondition(selector, cond);
                }
                if (simpleSel != null)
                {
                    collectConditions(selector, (ExtendedSimpleSelector) simpleSel);
                }
                return;
            case 5: // id condition
                normalizedCondition = ID_ATTRIBUTE;
                break;
            case 6: // lang condition
                normalizedCondition = LANG_ATTRIBUTE;
                break;
            case 9: // class condition
                normalizedCondition = CLASS_ATTRIBUTE;
                break;
            default:
                // Condition types not listed and not attribute conditions are left out of the
                // index.
                if (!(condition instanceof AttributeConditionImpl))
                {
                    return;
                }
                AttributeConditionImpl attributeCondition = (AttributeConditionImpl) condition;
                normalizedCondition = attributeCondition.getLocalName();
                break;
        }
        addToBucket(normalizedCondition, selector);
    }

    @Override
    public SelectorBucket bucketForNode(Node node)
    {
        // The node must be an attribute node; anything else fails this cast. Its local name is
        // lowercased before lookup.
        Attr attr = (Attr) node;
        final String nodeAttributeName = attr.getLocalName().toLowerCase();

        String alternativeAttributeName = null;
        SelectorBucket mainBucket = bucketFor(nodeAttributeName);
        SelectorBucket alternativeBucket;
        if (cssConfig != null)
        {
            // The checks run in order class, id, language, and the first match supplies the fixed
            // name.
            if (cssConfig.isClassAttribute(attr))
            {
                alternativeAttributeName = CLASS_ATTRIBUTE;
            }
            else if (cssConfig.isIdAttribute(attr))
            {
                alternativeAttributeName = ID_ATTRIBUTE;
            }
            else if (cssConfig.isLanguageAttribute(attr))
            {
                alternativeAttributeName = LANG_ATTRIBUTE;
            }
            // Note this is a reference comparison, not using .equals().
            //noinspection StringEquality
            if (alternativeAttributeName != null && nodeAttributeName != alternativeAttributeName)
            {
                // merge with other attributes
                alternativeBucket = bucketFor(alternativeAttributeName);
                // When only the fixed-name bucket exists, it is returned. When both exist, a new
                // bucket holding the main entries followed by the fixed-name entries is returned,
                // leaving the stored buckets unchanged.
                if (mainBucket == null)
                {
                    return alternativeBucket;
                }
                else if (alternativeBucket != null)
                {
                    SelectorBucket allSelectors = new SelectorBucket(mainBucket);
                    allSelectors.appendAll(alternativeBucket);
                    return allSelectors;
                }
            }
        }
        return mainBucket;
    }
}
