/*
 * A CSSObject backed by a plain list of selectors that can be copied, merged with other lists or
 * pruned. getStyle folds the parent rule of each selector into a style model, in list order. Every
 * other CSSObject operation shown throws UnsupportedOperationException, so the object serves only
 * for per-element style lookup.
 */
package com.dallator.xml.core.model.style;

import com.dallator.css.CSSConfiguration;
import com.dallator.css.MediaAcceptor;
import com.dallator.css.dom.CSSNonOMRuleListImpl;
import com.dallator.css.dom.CSSObject;
import com.dallator.css.dom.CSSStyleRuleImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.parser.SelectorListImpl;
import com.dallator.css.parser.selectors.ExtendedSimpleSelector;
import com.dallator.css.parser.selectors.PseudoClassCombination;

import java.util.Map;

import com.dallator.w3c.css.sac.Selector;
import org.w3c.dom.Element;

public class StyleSelectorList extends SelectorListImpl implements CSSObject {
    public StyleSelectorList() {
    }

    public StyleSelectorList(final StyleSelectorList list) {
        // Copies the selector references, so both lists share the same selector objects.
        selectors.addAll(list.selectors);
    }

    public final void clearSelectors() {
        selectors.clear();
    }

    @Override
    public final void add(final Selector selector) {
        selectors.add(selector);
    }

    public final void addSelectors(final StyleSelectorList selectorList) {
        if (selectorList != null) {
            selectors.addAll(selectorList.selectors);
        }
    }

    public final void removeSelectors(final StyleSelectorList selectorList) {
        if (selectorList != null) {
            // Removes every element that is also contained in the given list.
            selectors.removeAll(selectorList.selectors);
        }
    }

    @Override
    public void setParentStyleRule(final CSSStyleRuleImpl parentRule) {
        // Selectors keep their own parent rules, which getStyle reads, so a parent rule cannot be
        // set on the list.
        throw new UnsupportedOperationException();
    }

    @Override
    public ComputedCSSStyleDeclaration getStyle(ComputedCSSStyleDeclaration styleModel,
                                                final Element element,
                                                final PseudoClassCombination pseudoElement,
                                                final CSSConfiguration configuration,
                                                final MediaAcceptor mediaAcceptor,
                                                final String language) {
        // The model is threaded through each call, so later selectors are applied on top of
        // earlier ones and order matters; an empty list returns the given model unchanged, even
        // when it is null.
        final int end = getLength();
        for (int i = 0; i < end; i++) {
            // Every item must be an ExtendedSimpleSelector, otherwise the cast throws
            // ClassCastException.
            final ExtendedSimpleSelector current = (ExtendedSimpleSelector) item(i);
            styleModel = CSSStyleRuleImpl.determineStyleFromStyleRule(styleModel, element, pseudoElement, current.getSelectorList().getParentStyleRule(), current, configuration, language);
        }
        return styleModel;
    }

    @Override
    public CSSNonOMRuleListImpl getApplyingRules(final CSSNonOMRuleListImpl ruleList,
                                                 final CSSConfiguration configuration,
                                                 final MediaAcceptor mediaAcceptor) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map getPageStyles(final Map pageStyles, final CSSConfiguration configuration, final MediaAcceptor mediaAcceptor) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<String, ComputedCSSStyleDeclaration> getFontFaceStyles(final Map<String, ComputedCSSStyleDeclaration> fontFaces,
            final CSSConfiguration configuration,
            final MediaAcceptor mediaAcceptor) {
        throw new UnsupportedOperationException();
    }

}
