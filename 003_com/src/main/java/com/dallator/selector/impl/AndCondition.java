/*
 * Joins two conditions that must both hold (the SAC and-condition), as in a compound such as
 * a.b#c. Serialization writes the two parts back to back with no separator, and specificity adds
 * theirs. The id-like, dynamic and positional flags are true if either part's flag is. The object
 * takes its locator from the first condition.
 */
package com.dallator.selector.impl;

import com.dallator.css.parser.selectors.SpecificityImpl;
import com.dallator.cssom.output.CssSerializable;
import com.dallator.cssom.output.CssWriter;
import com.dallator.cssom.selector.Locatable;
import com.dallator.w3c.css.sac.CombinatorCondition;
import com.dallator.w3c.css.sac.Condition;
import com.dallator.w3c.css.sac.Locator;

import java.io.Serializable;

public class AndCondition extends AbstractCondition implements CombinatorCondition, CssSerializable, Serializable
{
  private static final long SERIAL_VERSION = -3180583860092672742L;

  public AndCondition(Condition firstCondition, Condition secondCondition)
  {
    // Both arguments are cast to AbstractCondition, so a Condition of any other kind fails here
    // with ClassCastException.
    setFirstCondition((AbstractCondition) firstCondition);
    setSecondCondition((AbstractCondition) secondCondition);
  }

  private AbstractCondition firstCondition;

  private AbstractCondition secondCondition;

  public void setFirstCondition(AbstractCondition firstCondition)
  {
    this.firstCondition = firstCondition;

    // The locator is copied only from a Locatable condition and cleared for null; for any other
    // condition the previous locator stays.
    if (firstCondition instanceof Locatable)
    {
      setLocator(firstCondition.getLocator());
    }
    else if (firstCondition == null)
    {
      setLocator((Locator) null);
    }
  }

  public void setSecondCondition(AbstractCondition secondCondition)
  {
    this.secondCondition = secondCondition;
  }

  @Override
  public short getConditionType()
  {
    return Condition.SAC_AND_CONDITION;
  }

  @Override
  public Condition getFirstCondition()
  {
    return firstCondition;
  }

  @Override
  public Condition getSecondCondition()
  {
    return secondCondition;
  }

  @Override
  public void appendCssText(StringBuilder output, CssWriter writer)
  {
    // Each part writes itself, so a class part b and an id part c give ".b#c"; a null part is
    // skipped.
    Condition firstCondition = getFirstCondition();
    if (null != firstCondition)
    {
      ((CssSerializable) firstCondition).appendCssText(output, writer);
    }

    Condition secondCondition = getSecondCondition();
    if (null != secondCondition)
    {
      ((CssSerializable) secondCondition).appendCssText(output, writer);
    }
  }

  @Override
  public SpecificityImpl specificity()
  {
    // This method and the three flag methods below dereference both parts, so both must be
    // non-null.
    return (SpecificityImpl.add(firstCondition.specificity(), secondCondition.specificity()));
  }

  @Override
  public boolean isIdLike()
  {
    return firstCondition.isIdLike() || secondCondition.isIdLike();
  }

  @Override
  public boolean isDynamicCondition()
  {
    return firstCondition.isDynamicCondition() || secondCondition.isDynamicCondition();
  }

  @Override
  public boolean isPositional()
  {
    return firstCondition.isPositional() || secondCondition.isPositional();
  }

}
