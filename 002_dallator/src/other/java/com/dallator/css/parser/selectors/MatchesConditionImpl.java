package com.dallator.css.parser.selectors;

import com.dallator.css.CSSConfiguration;
import com.dallator.css.parser.SelectorListImpl;

import java.util.Map;

import org.w3c.css.sac.SelectorList;
import org.w3c.dom.Element;
import org.w3c.dom.events.MutationEvent;

/**
 * Represent the css condition
 * <br> element:ro-matches(selector)
 * <p>
 * The matches condition yields true if the element matches the given nested selector
 */
public class MatchesConditionImpl extends ExtendedSelector implements ProprietaryCondition {

    public MatchesConditionImpl(SelectorList selectorList) {
        this.selectorList = (SelectorListImpl) selectorList;
    }

    /**
     * Computes specificity for this selector.
     * Returns the specificity of the first item of this condition's selector list.
     */
    @Override
    public SpecificityImpl getSpecificity()
    {
        // An empty selector list makes item(0) yield nothing usable, so at least one selector is
        // required.
        return ((ExtendedSelector) selectorList.item(0)).getSpecificity();
    }


    /**
     * Matches, if the nested selector list covers the element.
     */
    @Override
    public boolean coversNode(Element element, MutationEvent mutation, CSSConfiguration config, Map namespaces, String baseURI) {
        // The mutation is ignored, so the nested list is always matched against the current tree.
        return selectorList.coversNode(element, config, namespaces, baseURI);
    }

    @Override
    void appendSelectorText(StringBuffer target) {
        target.append(":ro-matches(");
        for(int i=0; i<selectorList.getLength(); i++) {
            ((ExtendedSelector)selectorList.item(i)).appendSelectorText(target);
            // The selectors are separated by ", ", with none after the last.
            if(i < selectorList.getLength()-1) target.append(", ");
        }
        target.append(')');
    }

    @Override
    public short getConditionType() {
        // This is a proprietary type code with no SAC constant.
        return 14;
    }

    private SelectorListImpl selectorList;
}
