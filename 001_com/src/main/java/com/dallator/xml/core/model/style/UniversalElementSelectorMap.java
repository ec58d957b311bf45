package com.dallator.xml.core.model.style;

import com.dallator.css.parser.selectors.ExtendedSimpleSelector;

import java.util.Iterator;

import org.w3c.b.b.k;
import org.w3c.b.b.o;
import org.w3c.b.b.x;
import org.w3c.b.b.y;

/**
 * A selector map that maps all selectors into hashes partitioned by element
 * name keys. Selectors whose left-most condition specifies names are mapped
 * into one entry for each name. Otherwise, they are mapped into one entry
 * associated with a <code>null</code> key (not <code>""</code>).
 */
public class UniversalElementSelectorMap extends ElementSelectorMap {

  //======================================================================
  // Member Variables

  private NonOMSelectorListImpl universalSelectors = new NonOMSelectorListImpl();

  //======================================================================
  // "Structors

  /**
   * Constructs instance.
   */
  public UniversalElementSelectorMap(boolean chainSelectors) {
    super(chainSelectors);
    // The universal list sits under the null key, so the base map is never empty; size() of 1
    // means only that entry exists.
    putSelectorList(null, universalSelectors);
  }

  //======================================================================
  // Public Methods - Overrides

  /**
   * {@inheritDoc #clear}
   */
  public void clear() {
    // The shared universal list is emptied in place, so the null entry stays valid; the map is
    // rebuilt only when named entries exist.
    universalSelectors.clear();
    if (size() > 1) {
      super.clear();
      putSelectorList(null, universalSelectors);
    }
  }

  /**
   * {@inheritDoc #isEmpty}
   */
  public boolean isEmpty() {
    return size() == 1 && universalSelectors.getLength()==0;
  }

  //======================================================================
  // Public Methods - Overrides

  /**
   * {@inheritDoc #createSelectorList}
   */
  NonOMSelectorListImpl createSelectorList() {
    // Each new named list starts with every universal selector added so far, so a named lookup
    // also returns earlier universal rules.
    return new NonOMSelectorListImpl(universalSelectors);
  }

  /**
   * {@inheritDoc #getStyleSimpleSelectors}
   */
  public final NonOMSelectorListImpl getStyleSimpleSelectors(String name) {
    NonOMSelectorListImpl result = super.getStyleSimpleSelectors(name);
    // Names with no entry of their own fall back to the universal list.
    return result != null ? result : universalSelectors;
  }

  /**
   * {@inheritDoc #addSelectorForName(String, ExtendedSimpleSelector)}
   */
  void addSelectorForName(String name,
                          ExtendedSimpleSelector simpleSelector) {
    if (name == null) {
      // Unnamed selectors go into every existing list, including the universal one, except a
      // selector of type 0 whose condition contains a universal condition, which is not added at
      // all. Named lists created later only get copies through createSelectorList.
      if (simpleSelector.getSelectorType() != 0 ||
          !containsUniversalCondition(((y)simpleSelector).getCondition())) {
        Iterator keyIter = keyIterator();
        // do-while is valid because the null key is always present, so the iterator has at least
        // one entry.
        do {
          super.addSelectorForName((String) keyIter.next(), simpleSelector);
        } while (keyIter.hasNext());
      }
    } else {
      super.addSelectorForName(name, simpleSelector);
    }
  }

  private static final boolean containsUniversalCondition(x condition) {
    switch (condition.getConditionType()) {
      case 0: {
          // Combination conditions are searched on both sides.
          k combinationCondition = (k) condition;
          return containsUniversalCondition(combinationCondition.getFirstCondition()) ||
              containsUniversalCondition(combinationCondition.getSecondCondition());
        }
      case 2: {
          // True when the nested simple selector has type 1.
          return ((o)condition).getSimpleSelector().getSelectorType() == 1;
        }
    }
    return false;
  }

}
