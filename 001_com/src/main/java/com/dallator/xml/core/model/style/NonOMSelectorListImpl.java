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

import org.w3c.b.b.q;
import org.w3c.dom.Element;

/**
 * A extended version of class SelectorListImpl with additional methods in non
 * OM context.
 */
public class NonOMSelectorListImpl extends SelectorListImpl implements CSSObject {
  //======================================================================
  // "Structors

  /**
   * Constructs instance.
   */
  public NonOMSelectorListImpl() {
  }

  /**
   * Constructs instance.
   */
  public NonOMSelectorListImpl(NonOMSelectorListImpl other) {
    // Copies selector references only; the selectors themselves are shared with other.
    this._selectors.addAll(other._selectors);
  }

  //======================================================================
  // Public Methods

  /**
   * Clears all selectors contained in this this selector list.
   */
  public final void clear() {
    this._selectors.clear();
  }

  /**
   * Adds an additional selector to the selector list.
   * @param selector the new selector.
   */
  public final void add(q selector) {
    // Duplicates are not filtered here; SelectorMap only skips a selector equal to the last one
    // added.
    _selectors.add(selector);
  }

  /**
   * Adds an additional selectors to the selector list.
   * @param other the other selector list whose selectors must be copied.
   */
  public final void add(NonOMSelectorListImpl other) {
    if(other!=null) {
      this._selectors.addAll(other._selectors);
    }
  }

  /**
   * Removes selectors from this selector list.
   * @param other the other selector list whose selectors must be removed.
   */
  public final void remove(NonOMSelectorListImpl other) {
    if(other!=null) {
      // removeAll drops every occurrence of each of other's selectors, not just one per selector.
      this._selectors.removeAll(other._selectors);
    }
  }

  //======================================================================
  // "Overriding

  /**
   * {@inheritDoc #setParentStyleRule}
   */
  protected void setParentStyleRule(CSSStyleRuleImpl rule) {
    // This list is built directly from selectors and never belongs to a single style rule.
    throw new UnsupportedOperationException();
  }

  //======================================================================
  // Public Methods - Implements CSSObject

  /**
   * {@inheritDoc #getStyle}
   */
  public ComputedCSSStyleDeclaration getStyle(ComputedCSSStyleDeclaration computedStyle,
                                              Element element,
                                              PseudoClassCombination pseudoClass,
                                              CSSConfiguration configuration,
                                              MediaAcceptor mediaAcceptor,
                                              String declarationType) {
    // Rules are applied in list order and each result is passed to the next call, so later
    // selectors see the style produced by earlier ones. mediaAcceptor is not consulted here.
    for (int i=0,l=getLength();i<l;++i) {
      ExtendedSimpleSelector ss = (ExtendedSimpleSelector) item(i);
      // The rule comes from the selector's own list, because these selectors may come from many
      // different rules.
      computedStyle = CSSStyleRuleImpl.determineStyleFromStyleRule(computedStyle,
                                                                   element,
                                                                   pseudoClass,
                                                                   ss.getSelectorList().getParentStyleRule(),
                                                                   ss, configuration, declarationType);
    }
    return computedStyle;
  }


  /**
   * {@inheritDoc #getApplyingRules}
   */
  public CSSNonOMRuleListImpl getApplyingRules(CSSNonOMRuleListImpl ruleList,
                                               CSSConfiguration configuration,
                                               MediaAcceptor mediaAcceptor) {
    //todo non OM
    throw new UnsupportedOperationException();
  }

  /**
   * {@inheritDoc #getPageStyles}
   */
  public Map getPageStyles(Map pageStyleMap,
                           CSSConfiguration configuration,
                           MediaAcceptor mediaAcceptor) {
    //todo non OM
    throw new UnsupportedOperationException();
  }

}
