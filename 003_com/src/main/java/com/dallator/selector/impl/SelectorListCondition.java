/*
 * Condition wrapping a selector list for :is, :where, :not and the matches form. The type is
 * checked once at construction; it then decides both the specificity rule and the function name
 * written around the list's own CSS text.
 */
package com.dallator.selector.impl;

import com.dallator.css.parser.selectors.SpecificityImpl;
import com.dallator.cssom.output.CssSerializable;
import com.dallator.cssom.output.CssWriter;
import com.dallator.css.parser2.SelectorGroup;
import com.dallator.w3c.css.sac.Selector;

public class SelectorListCondition extends AbstractCondition implements SelectorConditionTypes, CssSerializable
{
  private final short conditionType;
  private final SelectorGroup selectors;

  public SelectorListCondition(final short conditionType, final SelectorGroup selectors)
  {
    // Any type other than the four list types fails here with IllegalArgumentException, so later
    // code can assume one of them.
    this.conditionType = validateType(conditionType);
    this.selectors = selectors;
  }

  private short validateType(short type)
  {
    if (type == SelectorConditionTypes.isSelectorType || type == SelectorConditionTypes.notSelectorType || type == SelectorConditionTypes.whereSelectorType || type == SelectorConditionTypes.matchesSelectorType)
    {
      return type;
    }
    else
    {
      throw new IllegalArgumentException("Tried to create a SelectorCondition with an illegal type (" + type + ")");
    }
  }

  public SelectorGroup getSelectors()
  {
    return selectors;
  }

  @Override
  public short getConditionType()
  {
    return conditionType;
  }

  @Override
  public SpecificityImpl specificity()
  {
    if (conditionType == 2 || conditionType == SelectorConditionTypes.isSelectorType)
    {
      SpecificityImpl max = SpecificityImpl.SPECIFICITY_NULL;
      // Takes the largest specificity among the list entries that are AbstractSelector instances;
      // other entries are skipped, and an empty list gives SPECIFICITY_NULL.
      for (int i = 0; i < selectors.getLength(); i++)
      {
        Selector s = selectors.item(i);
        if (s instanceof AbstractSelector)
        {
          SpecificityImpl s2 = ((AbstractSelector) s).specificity();
          if (s2.compareTo(max) > 0)
          {
            max = s2;
          }
        }
      }
      return max;
    }
    else if (conditionType == SelectorConditionTypes.whereSelectorType)
    {
      // The where type always contributes null specificity, whatever the list holds.
      return SpecificityImpl.SPECIFICITY_NULL;
    }
    else
    {
      // The remaining types, not and matches, use only the first entry, which must exist and be an
      // AbstractSelector.
      return ((AbstractSelector) selectors.item(0)).specificity();
    }
  }

  @Override
  public void appendCssText(StringBuilder output, CssWriter writer)
  {
    output.append(":");
    if (conditionType == SelectorConditionTypes.notSelectorType)
    {
      output.append("not");
    }
    else if (conditionType == SelectorConditionTypes.isSelectorType)
    {
      output.append("is");
    }
    else if (conditionType == SelectorConditionTypes.whereSelectorType)
    {
      output.append("where");
    }
    else
    {
      // After validation, a type that is not not, is or where can only be matches, which is
      // written with this prefixed name.
      output.append("-ro-matches");
    }
    output.append("(");
    selectors.appendCssText(output, writer);
    output.append(")");

  }

}
