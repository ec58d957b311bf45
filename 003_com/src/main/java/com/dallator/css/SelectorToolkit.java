/*
 * Checks CSS selectors from the SAC API and reads pseudo-class data from the parser's own
 * condition classes. getConditionPseudoClass picks a condition's pseudo-class by its condition
 * type code. The three isValidInsideMatchesPseudoClass overloads call one another recursively: a
 * list checks each selector, a conditional selector checks its simple selector and its condition,
 * and a combinator condition checks both parts. The recursion ends at element selectors or at
 * attribute and language conditions.
 */
package com.dallator.css;

import com.dallator.css.parser.selectors.AndConditionImpl;
import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.css.parser.selectors.PseudoClassConditionImpl;
import com.dallator.css.parser.selectors.PseudoElementSelectorImpl;
import com.dallator.w3c.css.sac.AttributeCondition;
import com.dallator.w3c.css.sac.CombinatorCondition;
import com.dallator.w3c.css.sac.Condition;
import com.dallator.w3c.css.sac.ConditionalSelector;
import com.dallator.w3c.css.sac.ElementSelector;
import com.dallator.w3c.css.sac.LangCondition;
import com.dallator.w3c.css.sac.Selector;
import com.dallator.w3c.css.sac.SelectorList;
import com.dallator.w3c.css.sac.SimpleSelector;

public class SelectorToolkit {

  /**
   * Type 10 is cast to PseudoClassConditionImpl and type 0 to AndConditionImpl; any other type, or
   * a null condition, gives null.
   */
  public final static PseudoClassCombination getConditionPseudoClass (final Condition condition) {
    if (condition != null) {
      switch (condition.getConditionType ()) {
        case 10: // pseudo-class condition
          return ((PseudoClassConditionImpl) condition).pseudoClass ();
        case 0: // and condition
          return ((AndConditionImpl) condition).pseudoClass ();
      };
    }
    return null;
  }

  public static boolean isValidInsideMatchesPseudoClass (final SelectorList pqSelector) {
    // A non-empty list is valid only if each of its selectors is valid.
    if (pqSelector.getLength () > 0) {
      for (int mAln = 0; mAln < pqSelector.getLength (); mAln++) {
        if (!isValidInsideMatchesPseudoClass (pqSelector.item (mAln))) return false;
      };
      return true;
    } else return false;
  }

  public static boolean isValidInsideMatchesPseudoClass (final Selector selector) {
    boolean isGood = false;
    // Only simple selectors can pass. Any other selector, or a simple one that matches none of the
    // three branches, stays false. Element selectors pass unless they are pseudo-elements.
    if (selector instanceof SimpleSelector) {
      if (selector instanceof ElementSelector) {
        isGood = !(selector instanceof PseudoElementSelectorImpl);
      }
      else if (selector instanceof Condition) {
        isGood = isValidInsideMatchesPseudoClass ((Condition) selector);
      }
      else if (selector instanceof ConditionalSelector) {
        final ConditionalSelector conditionalSelector = (ConditionalSelector) selector;
        isGood = isValidInsideMatchesPseudoClass (conditionalSelector.getSimpleSelector ()) && isValidInsideMatchesPseudoClass (conditionalSelector.getCondition ());
      };
    };
    return isGood;
  }

  public static boolean isValidInsideMatchesPseudoClass (final Condition condition) {
    boolean isGood = false;
    if (condition instanceof CombinatorCondition) {
      final CombinatorCondition combinatorCondition = (CombinatorCondition) condition;
      // Both parts are cast to Selector and checked through the Selector overload, so each part
      // must be a SimpleSelector that passes there.
      isGood = isValidInsideMatchesPseudoClass ((Selector) combinatorCondition.getFirstCondition ()) && isValidInsideMatchesPseudoClass ((Selector) combinatorCondition.getSecondCondition ());
    }
    else if (condition instanceof AttributeCondition || condition instanceof LangCondition) {
      // A PseudoClassConditionImpl passes only when isPseudoClass() is true, other attribute or
      // lang conditions pass outright, and any other kind of condition is false.
      if (condition instanceof PseudoClassConditionImpl) isGood = ((PseudoClassConditionImpl) condition).isPseudoClass ();
      else isGood = true;
    };
    return isGood;
  }

}
