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
 * Map with specific selectors.
 */
public class AttributeSelectorMap extends SelectorMap {
    
    /**
     * The name of the class attribute.
     */
    private static final String classAttributeName = "class";
    
    /**
     * The name of the id attribute.
     */
    private static final String idAttributeName = "id";
    
    /**
     * The name of the language attribute.
     */
    private static final String langAttributeName = "lang";
    
    /**
     * The configuration for the CSS style.
     */
    private CSSConfiguration configuration;
    
    /**
     * Indicates if selectors of related objects are included in this map.
     */
    private final boolean includeRelated;
    
    /**
     * Creates a new instance of this selector map.
     * @param includeRelated <code>true</code>, if and only if selectors of 
     * related objects should be included in this map as well
     */
    public AttributeSelectorMap(boolean includeRelated) {
        // This flag is fixed at construction. It decides whether the related side of relationship
        // selectors is indexed too.
        this.includeRelated = includeRelated;
    }
    
    // inherited javadoc
    void addSelector(ExtendedSimpleSelector selector) {
        // The whole selector is both the entry to store and the starting part to inspect, so every
        // attribute it depends on maps back to the full selector.
        addSelectorPart(selector, selector);
    }
    
    /**
     * Adds all necessary selector parts of the given selector to the selector 
     * map.
     * @param selector the selector that is the basis for the selectors parts 
     * that need to be added
     * @param selectorPart the part of the given selector that might need to be 
     * added
     */
    private void addSelectorPart(ExtendedSimpleSelector selector, ExtendedSimpleSelector selectorPart) {
        // type 0: conditional selector
        if (selectorPart.getSelectorType() == 0) {
            // Selector type 0 is a conditional selector. Its conditions name the attributes that
            // the selector depends on.
            addConditionSelectors(selector, ((ConditionalSelector) selectorPart).getCondition());
        } else if (selectorPart instanceof RelationshipSelector) {
            RelationshipSelector relationshipSelector = (RelationshipSelector) selectorPart;
            // The main selector is always indexed. The related one, for example an ancestor in "a
            // b", is indexed only when includeRelated is set.
            addSelectorPart(selector, relationshipSelector.getMainSelector());
            if (includeRelated) {
                addSelectorPart(selector, relationshipSelector.getRelatedSelector());
            }
        }
    }
    
    /**
     * Sets the CSS configuration that is used when retrieving styles.
     * @param configuration the CSS configuration that is to be used
     */
    void setConfiguration(CSSConfiguration configuration) {
        this.configuration = configuration;
    }
    
    /**
     * Adds the selectors of a specific condition.
     * @param selector the selector object whose condition is score
     * @param condition the condition for which selectors are to be added
     */
    private void addConditionSelectors(ExtendedSimpleSelector selector, Condition condition) {
        String specificName = null;
        switch (condition.getConditionType()) {
        case 0:     // and condition
            CombinatorCondition andCondition = (CombinatorCondition) condition;
            // Both halves of an and condition are indexed, so the selector is found when either
            // attribute is involved.
            addConditionSelectors(selector, andCondition.getFirstCondition());
            addConditionSelectors(selector, andCondition.getSecondCondition());
            return;
        case 2:     // negative condition
            NegativeConditionImpl negativeCondition = (NegativeConditionImpl) condition;
            Condition negCondition = negativeCondition.getCondition();
            SimpleSelector negSelector = negativeCondition.getSimpleSelector();
            // A negation still depends on the attributes it tests, so its inner condition and
            // inner selector are indexed as well.
            if (negCondition != null) {
                addConditionSelectors(selector, negCondition);
            }
            if (negSelector != null) {
                addSelectorPart(selector, (ExtendedSimpleSelector) negSelector);
            }
            return;
        case 5:     // id condition
            specificName = idAttributeName;
            break;
        case 6:     // lang condition
            specificName = langAttributeName;
            break;
        case 9:     // class condition
            specificName = classAttributeName;
            break;
        default:
            // Conditions that do not concern attributes (types other than the ones above that are
            // not attribute conditions) add nothing.
            if (!(condition instanceof AttributeConditionImpl)) {
                return;
            }
            // Attribute conditions are keyed by their local name as written in the style sheet.
            specificName = ((AttributeConditionImpl) condition).getLocalName();
            break;
        }
        // Id, lang and class conditions are stored under fixed keys. Attributes that the
        // configuration maps to these roles are matched to those keys later.
        addSelectorForName(specificName, selector);
    }
    
    /**
     * Retrieves the selectors registered for the lowercase local name of the
     * given attribute. If the CSS configuration identifies the attribute as
     * a class, id or language attribute, the selectors registered for that
     * name are added as well; if both lists exist, a new 
     * <code>NonOMSelectorListImpl</code> is created that contains both.
     * @param attr the attribute for which selectors are determined that are 
     * defined by the name(s) of this attribute in a style sheet
     * @return the final set of selectors that has to be checked for the
     * given node
     */
    public NonOMSelectorListImpl getStyleSimpleSelectors(Node attr) {
        // The lookup key is the lowercased local name. For example, an attribute "CLASS" is looked
        // up as "class".
        String localName = ((Attr) attr).getLocalName().toLowerCase();
        NonOMSelectorListImpl styleSelectors = getStyleSimpleSelectors(localName);
        if (configuration != null) {
            String className = null;
            // The checks run in this order, so an attribute that counts as both a class and an id
            // attribute is treated as a class attribute only.
            if (configuration.isClassAttribute((Attr) attr)) {
                className = classAttributeName;
            } else if (configuration.isIdAttribute((Attr) attr)) {
                className  = idAttributeName;
            } else if (configuration.isLanguageAttribute((Attr) attr)) {
                className  = langAttributeName;
            }
            // The role key is used only when it differs from the attribute's own name, so the same
            // list is not merged with itself.
            if (className != null && localName != className) {
                NonOMSelectorListImpl classSelectors = 
                    getStyleSimpleSelectors(className);
                // If only one list exists, it is returned as is. Either result may be null.
                if (styleSelectors == null) {
                    styleSelectors = classSelectors;
                } else if (classSelectors != null) {
                    // When both lists exist, they are combined in a new list, so the role key's
                    // entries are not added to the list returned for the name.
                    styleSelectors = new NonOMSelectorListImpl(styleSelectors);
                    styleSelectors.add(classSelectors);
                }
            }
        }
        return styleSelectors;
    }
    
}
