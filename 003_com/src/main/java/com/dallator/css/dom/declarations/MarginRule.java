/*
 * Holds a margin rule's cascaded declarations together with its specificity and an optional list
 * of page side pseudo-classes. Constructors either take a given specificity, derive one from side
 * names, or copy from a parsed margin rule or from another MarginRule. PageDeclarations reads
 * getSides to pick the left or right sidenote and adds getSpecificity to the page's own
 * specificity.
 */
package com.dallator.css.dom.declarations;

import com.dallator.css.dom.CSSMarginRuleImpl;
import com.dallator.css.parser.selectors.SpecificityImpl;

import java.util.ArrayList;

/**
 * The declarations of a {@link com.dallator.css.dom.CSSMarginRuleImpl} together with
 * its specificity and page side pseudo classes.
 * It is cascaded into a {@link PageDeclarations}.
 */
public class MarginRule extends CascadedStyle
  {

  private final String[] sides;
  private SpecificityImpl specificity;

  protected static String[] extractPseudoClasses(CSSMarginRuleImpl marginRule)
    {
    // Returns null rather than an empty array when the parsed rule has no pseudo-classes, and
    // skips any entry that is not a String.
    if (marginRule.getPseudoClasses() == null)
      return null;
    ArrayList<String> strings = new ArrayList<>();
    for (Object pseudoClass : marginRule.getPseudoClasses())
      if (pseudoClass instanceof String)
        strings.add((String)pseudoClass);
    return strings.toArray(new String[strings.size()]);
    }

  public MarginRule(ValueFactoryImpl context, SpecificityImpl specificity)
    {
    super(context);
    this.specificity = specificity;
    this.sides = null;
    }

  public MarginRule(ValueFactoryImpl context, SpecificityImpl specificity, String[] sides)
    {
    super(context);
    this.specificity = specificity;
    this.sides = sides;
    }

  public MarginRule(String[] sides, ValueFactoryImpl context)
    {
    super(context);
    // Starts from the null specificity and adds SPECIFICITY_B once per recognised side name. So
    // {"left"} yields null plus B, {"left", "recto"} adds B twice, and unknown names add nothing.
    this.specificity = SpecificityImpl.SPECIFICITY_NULL;
    this.sides = sides;
    if (sides != null)
      for (String side : sides)
        switch (side)
          {
          case "left":
          case "right":
          case "verso":
          case "recto":
          case "inside":
          case "outside":
            this.specificity = SpecificityImpl.add(this.specificity, SpecificityImpl.SPECIFICITY_B);
            break;
          default:
            break;
          }
    }

  public MarginRule(CSSMarginRuleImpl marginRule, ValueFactoryImpl context)
    {
    // The parsed pseudo-classes become the sides, and the parsed style's declarations are then
    // copied in.
    this(context, marginRule.getSpecificity(), extractPseudoClasses(marginRule));
    putAllFrom(marginRule.getStyle());
    }

  public MarginRule(MarginRule other)
    {
    super(other);
    // The sides array is shared with the source rather than copied.
    this.specificity = other.specificity;
    this.sides = other.sides;
    copyFrom(other);
    }

  @Override
  public MarginRule clone()
    {
    return new MarginRule(this);
    }

  public SpecificityImpl getSpecificity()
    {
    return specificity;
    }

  public String[] getSides()
    {
    return sides;
    }

  @Override
  public boolean isPseudoRoot()
    {
    // A margin rule counts as a pseudo root if any of its ancestors is one.
    for (CascadedStyle rule = getParent(); rule != null; rule = rule.getParent())
      if (rule.isPseudoRoot())
        return true;
    return super.isPseudoRoot();
    }

  }
