/*
 * Descendant combinator: an ancestor selector followed by one simple selector. The two are written
 * separated by a space unless the simple part is a pseudo-element. Specificity is the sum of both
 * sides, and the dynamic, structural and pseudo-element checks are true if either side's is. The
 * locator follows the ancestor.
 */
package com.dallator.selector.impl;

import com.dallator.css.parser.selectors.SpecificityImpl;
import com.dallator.cssom.output.CssSerializable;
import com.dallator.cssom.output.CssWriter;
import com.dallator.cssom.selector.Locatable;
import com.dallator.w3c.css.sac.DescendantSelector;
import com.dallator.w3c.css.sac.Locator;
import com.dallator.w3c.css.sac.Selector;
import com.dallator.w3c.css.sac.SimpleSelector;

import java.io.Serializable;

public class DescendantCombinatorSelector extends AbstractSelector implements DescendantSelector, CssSerializable, Serializable
{
  private static final long SERIAL_VERSION = -3620467847449531232L;

  public void setAncestorSelector(Selector ancestorSelector)
  {
    // The cast means the ancestor must be an AbstractSelector or null.
    this.ancestorSelector = (AbstractSelector) ancestorSelector;
    // Same locator rule as AndCondition: copied from a Locatable ancestor, cleared for null, and
    // otherwise left as it was.
    if (ancestorSelector instanceof Locatable)
    {
      setLocator(((Locatable) ancestorSelector).getLocator());
    }
    else if (ancestorSelector == null)
    {
      setLocator((Locator) null);
    }

  }

  public void setSimpleSelector(SimpleSelector simpleSelector)
  {
    // The cast means the simple selector must be an AbstractSimpleSelector or null.
    this.simpleSelector = (AbstractSimpleSelector) simpleSelector;
  }

  private AbstractSelector ancestorSelector;

  private AbstractSimpleSelector simpleSelector;

  public DescendantCombinatorSelector(Selector ancestorSelector, SimpleSelector simpleSelector)
  {
    setAncestorSelector(ancestorSelector);
    setSimpleSelector(simpleSelector);
  }

  @Override
  public short getSelectorType()
  {
    return Selector.SAC_DESCENDANT_SELECTOR;
  }

  @Override
  public Selector getAncestorSelector()
  {
    return ancestorSelector;
  }

  @Override
  public AbstractSimpleSelector getSimpleSelector()
  {
    return simpleSelector;
  }

  @Override
  public void appendCssText(StringBuilder output, CssWriter writer)
  {
    // Example: ancestor div and simple selector p give "div p".
    if (null != ancestorSelector)
    {
      ancestorSelector.appendCssText(output, writer);
    }

    // no space before a pseudo-element selector (selector type 9)
    if (9 != getSimpleSelector().getSelectorType())
    {
      output.append(' ');
    }

    if (null != simpleSelector)
    {
      simpleSelector.appendCssText(output, writer);
    }

  }

  @Override
  public SpecificityImpl specificity()
  {
    // Dereferences both sides, so both must be set; "div p" gets two element-type weights added
    // together.
    return (SpecificityImpl.add(simpleSelector.specificity(), ancestorSelector.specificity()));
  }

  @Override
  public boolean isCombinator()
  {
    return true;
  }

  @Override
  public boolean isPseudoElementAncestor()
  {
    // Looks only at the ancestor side, not at the simple selector.
    return ancestorSelector.hasPseudoElement();
  }

  @Override
  public boolean hasDynamicPart()
  {
    return ancestorSelector.hasDynamicPart() || simpleSelector.hasDynamicPart();
  }

  @Override
  public boolean hasPseudoElement()
  {
    return ancestorSelector.hasPseudoElement() || simpleSelector.hasPseudoElement();
  }

  @Override
  public boolean hasStructuralPart()
  {
    return ancestorSelector.hasStructuralPart() || simpleSelector.hasStructuralPart();
  }
}
