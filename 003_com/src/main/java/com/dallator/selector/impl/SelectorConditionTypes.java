package com.dallator.selector.impl;

import com.dallator.w3c.css.sac.Condition;

/**
 * SelectorListCondition accepts only these four values and rejects any other.
 */
public interface SelectorConditionTypes extends Condition
{
  /** A is(selector-list) condition. */
  short isSelectorType = 14;

  /** A where(selector-list) condition. */
  short whereSelectorType = 15;

  /** A matches(selector-list) condition. */
  short matchesSelectorType = 16;

  /** A not(selector-list) condition. */
  short notSelectorType = 17;

}
