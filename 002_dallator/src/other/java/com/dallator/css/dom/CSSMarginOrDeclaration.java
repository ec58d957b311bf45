package com.dallator.css.dom;

import java.util.Iterator;

/**
 * Extended interface for CSS style declarations including {@link CSSMarginRule}
 * subrules.
 */
public interface CSSMarginOrDeclaration {

  /**
   * Add a margin rule.
   * 
   * @param marginRule The margin rule to add.
   */
  void addMarginRule(CSSMarginRuleImpl marginRule);

  /**
   * Retrieve the number of properties.
   *
   * @return the number of properties.
   */
  int getLength();

  /**
   * Retrieves an iterator over all property and margin definitions.
   *
   * @return iterator over {@link CSSStyleDeclaration.Property} and {@link CSSMarginRule} objects.
   */
  Iterator getPropertyIterator();

  /**
   * Retrieves an iterator over the property and margin definition map entries.
   *
   * @return an iterator over the property and margin definition map entries.
   * @see CSSStyleDeclarationImpl#getPropertyEntryIterator()
   */
  Iterator getPropertyEntryIterator();

  /**
   * Retrieves an iterator over all margin definitions.
   *
   * @return iterator over {@link CSSMarginRule} objects.
   */
  Iterator getMarginIterator();

  /**
   * Retrieve the {@link CSSMarginRule} for a specific margin.
   * 
   * @param margin The margin name.
   * @return the associated {@link CSSMarginRule} for a specific margin.
   */
  CSSMarginRuleImpl getMarginRule(String margin);

}
