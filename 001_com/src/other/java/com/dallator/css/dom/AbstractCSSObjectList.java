package com.dallator.css.dom;

import com.dallator.css.CSSConfiguration;
import com.dallator.css.MediaAcceptor;
import com.dallator.css.parser.selectors.PseudoClassCombination;

import java.io.Serializable;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Common abstract superclass of classes which have styling information.
 */
public abstract class AbstractCSSObjectList extends AbstractCSSNode implements CSSObject,
                                                                               Serializable {
    /**
     * Together with getItem, this gives indexed access in place of linked siblings.
     */
    abstract int getLength();

    abstract AbstractCSSNode getItem(int index);
    /**
     * Implementation of the CSSObject interface.
     *
     * @param ruleList The list to put the applying rules into
     * @param configuration The CSS configuration
     * @param mediaAcceptor
     *
     * @return CSSNonOMRuleListImpl the ruleList parameter
     **/
    public CSSNonOMRuleListImpl getApplyingRules(CSSNonOMRuleListImpl ruleList,
                                                 CSSConfiguration configuration, MediaAcceptor mediaAcceptor) {
        // Every CSSObject item receives the result of the item before it, in list order, so later
        // items build on what earlier ones added.
        for (int i = 0, l = getLength(); i < l; ++i) {
            AbstractCSSNode node = getItem(i);

            if (node instanceof CSSObject) {
                ruleList = ((CSSObject)node).getApplyingRules(ruleList,
                                                              configuration, mediaAcceptor);
            }
        }

        return ruleList;
    }

    /**
     * Implementation of the CSSObject interface.
     *
     * @param style The style to put the properties in
     * @param configuration The CSS configuration
     * @param mediaAcceptor
     * @param pageName
     */
    public ComputedCSSStyleDeclaration getStyle(ComputedCSSStyleDeclaration style,
                                                Element element, PseudoClassCombination pseudoClass,
                                                CSSConfiguration configuration,
                                                MediaAcceptor mediaAcceptor,
                                                String pageName) {
        // Items are applied in list order, so a later item can override what an earlier one set in
        // the style.
        for (int i = 0, l = getLength(); i < l; ++i) {
            AbstractCSSNode node = getItem(i);

            if (node instanceof CSSObject) {
                style = ((CSSObject)node).getStyle(style, element,
                                                   pseudoClass,
                                                   configuration, mediaAcceptor,
                                                   pageName);
            }
        }

        return style;
    }

    /**
     * Implementation of the CSSObject interface.
     *
     * @param styles The styles to put the page styles in
     * @param configuration The CSS configuration
     * @param mediaAcceptor
     *
     * @return Map the styles parameter
     */
    public Map getPageStyles(Map styles, CSSConfiguration configuration,
                             MediaAcceptor mediaAcceptor) {
        // The map is passed along in list order in the same way.
        for (int i = 0, l = getLength(); i < l; ++i) {
            AbstractCSSNode node = getItem(i);

            if (node instanceof CSSObject) {
                styles = ((CSSObject)node).getPageStyles(styles,
                                                         configuration, mediaAcceptor);
            }
        }

        return styles;
    }

    /**
     * Lists have no siblings, so a list is always reached through its parent.
     */
    public AbstractCSSNode getNextSibling() {
        return null;
    }

    public AbstractCSSNode getPreviousSibling() {
        return null;
    }
}
