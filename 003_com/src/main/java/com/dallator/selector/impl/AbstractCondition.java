/*
 * Base for selector conditions: every predicate returns false by default, so a subclass overrides
 * only the ones that hold for it. toString renders the condition's CSS text with no writer.
 */
package com.dallator.selector.impl;

import com.dallator.css.parser.selectors.SpecificityImpl;
import com.dallator.cssom.output.CssSerializable;
import com.dallator.cssom.output.CssWriter;
import com.dallator.cssom.selector.SacItem;
import com.dallator.w3c.css.sac.Condition;

public abstract class AbstractCondition extends SacItem implements Condition, CssSerializable
{

  public boolean isPositional()
  {
    return false;
  }

  public boolean isDynamicCondition()
  {
    return false;
  }

  public boolean isNegated()
  {
    return false;
  }

  public boolean isIdLike()
  {
    return false;
  }

  public boolean isUnsatisfiable()
  {
    return false;
  }
  
  /**
   * Each subclass supplies its own weight; AndCondition adds the values of its two parts.
   */
  public abstract SpecificityImpl specificity();

  @Override
  public String toString()
  {
    return getCssText((CssWriter) null);
  }

}
