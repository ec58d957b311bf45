/*
 * Base for selectors: the structural, dynamic, combinator and pseudo-element predicates default to
 * false. Text output is built by filling a fresh StringBuilder through the subclass's
 * appendCssText, which both getCssText and the final toString use.
 */
package com.dallator.selector.impl;

import com.dallator.css.parser.selectors.SpecificityImpl;
import com.dallator.cssom.output.CssSerializable;
import com.dallator.cssom.output.CssWriter;
import com.dallator.cssom.selector.SacItem;
import com.dallator.w3c.css.sac.Selector;

import java.util.HashSet;
import java.util.Set;

public abstract class AbstractSelector extends SacItem implements CssSerializable, Selector
{
  public boolean hasDynamicPart()
  {
    return false;
  }

  public boolean hasStructuralPart()
  {
    return false;
  }

  /**
   * Returns the given set unchanged, or a new empty HashSet with initial capacity 4 when it is
   * null, so callers can add to the result without a null check.
   */
  static final <T> Set<T> nonNullSet(final Set<T> set)
  {
    if (set != null)
    {
      return set;
    }
    return new HashSet<T>(4);
  }

  public boolean isCombinator()
  {
    return false;
  }

  public boolean hasPseudoElement()
  {
    return false;
  }

  public boolean isPseudoElementAncestor()
  {
    return false;
  }

  public abstract SpecificityImpl specificity();

  /**
   * Compares two booleans - returns 0 if both are false or true, 1 if first is false and second
   * true; -1 if first is true and second false.
   */
  static final int compareBooleans(boolean b1, boolean b2)
  {
    if (b1 != b2)
    {
      return b2 ? 1 : -1;
    }
    return 0;
  }

  public final String toString()
  {
    return getCssText((CssWriter) null);
  }

  /**
   * Subclasses only need to implement appendCssText; this collects its output from an empty buffer
   * into the returned string.
   */
  @Override
  public String getCssText(CssWriter writer)
  {
    StringBuilder sb = new StringBuilder();
    appendCssText(sb, writer);
    return sb.toString();
  }

}
