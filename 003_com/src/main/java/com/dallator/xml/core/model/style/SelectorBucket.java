/*
 * Holds the selectors filed under one key of a selector map, in the order they were added, and
 * lets the whole bucket act as a CSS object: getStyle runs the rule of each selector over the
 * style in that order. add does not check for duplicates; the selector map's addToBucket compares
 * against the last entry itself before adding.
 */
package com.dallator.xml.core.model.style;

import com.dallator.css.CSSConfiguration;
import com.dallator.css.MediaAcceptor;
import com.dallator.css.dom.CSSObject;
import com.dallator.css.dom.CSSStyleRuleImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.parser.SelectorListImpl;
import com.dallator.css.parser.selectors.ExtendedSimpleSelector;
import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.w3c.css.sac.Selector;

import org.w3c.dom.Element;

/**
 * Bucket of selectors stored under one key of a selector map.
 */
  public class SelectorBucket extends SelectorListImpl implements CSSObject
  {

    public SelectorBucket() {
      super(8);
    }

    public SelectorBucket(final int capacity) {
      super(capacity);
    }

    /**
     * The copy starts sized to the other bucket's selector count and takes its selectors in the
     * same order.
     */
    public SelectorBucket(final SelectorBucket other) {
      super(other.selectors.size());
      selectors.addAll(other.selectors);
    }

    public final void clearSelectors() {
      selectors.clear();
    }

    @Override
    public final void add(Selector s) {
      selectors.add(s);
    }

    public final void appendAll(SelectorBucket other) {
      if (other != null) {
        selectors.addAll(other.selectors);
      }
    }

    public final void removeAll(SelectorBucket other) {
      if (other != null) {
        selectors.removeAll(other.selectors);
      }
    }    

    /**
     * Applies each selector's rule to the style in bucket order, each step building on the style the step before
     * returned; a selector's rule is the parent rule of its selector list.
     */
    @Override
    public ComputedCSSStyleDeclaration getStyle(ComputedCSSStyleDeclaration styleModel, final Element element,
        final PseudoClassCombination pseudoElement, final CSSConfiguration configuration, final MediaAcceptor mediaAcceptor,
        final String language) {
      final int end = getLength();
      for (int i = 0; i < end; i++) {
        // Every item is cast to ExtendedSimpleSelector, so the bucket must hold only such
        // selectors; the rule comes from the selector's own list, not from the bucket.
        final ExtendedSimpleSelector current = (ExtendedSimpleSelector) item(i);
        styleModel = CSSStyleRuleImpl.determineStyleFromStyleRule(styleModel, element, pseudoElement,
            current.getSelectorList().getParentRule(), current, configuration, language);
      }
      return styleModel;
    }

    @Override
    public void setParentRule(final CSSStyleRuleImpl rule) {
      // A bucket mixes selectors of many rules and has no single parent rule, so setting one is
      // refused.
      throw new UnsupportedOperationException();
    }

  }
