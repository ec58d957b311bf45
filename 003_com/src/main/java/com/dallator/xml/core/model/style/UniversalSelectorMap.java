package com.dallator.xml.core.model.style;

import com.dallator.css.parser.selectors.ExtendedSimpleSelector;
import com.dallator.w3c.css.sac.CombinatorCondition;
import com.dallator.w3c.css.sac.Condition;
import com.dallator.w3c.css.sac.ConditionalSelector;
import com.dallator.w3c.css.sac.NegativeSelector;
import com.dallator.w3c.css.sac.SimpleSelector;

import java.util.Iterator;

/**
 * Map of all selectors in a selector list, indexed by a key (local name)
 * per selector chain (reguardless of how many 'next item' are in the chain);
 * allows quickly retrieving a bucket of selectors for a specific node's
 * local name bucket. The map contains also a special "universal" bucket (key == null)
 * for selectors that do not define a specific element.
 */
public class UniversalSelectorMap extends KeyedSelectorMap
{
  /**
   * Stored under the null key and put back by clear(), so the map always holds at least this
   * bucket and size() is never below 1.
   */
  private SelectorBucket universal = new SelectorBucket();

  public UniversalSelectorMap(final boolean indexRelated)
  {
    super(indexRelated);
    putBucket(null, universal);
  }

  @Override
  public void clear() {
    universal.clearSelectors();
    // The same universal instance is kept. The map is rebuilt only when keyed buckets exist beside
    // it.
    if (size() > 1) {
      super.clear();
      putBucket(null, universal);
    }
  }

  @Override
  public boolean isEmpty() {
    // Empty means only the universal bucket is present and it holds no selectors.
    return (size() == 1) && (universal.getLength() == 0);
  }

  @Override
  SelectorBucket createBucket() {
    // A new keyed bucket starts with the universal selectors indexed so far, so lookups by that
    // key also see them.
    return new SelectorBucket(universal);
  }

  @Override
  public final SelectorBucket bucketFor(String key) {
    // Unknown keys fall back to the universal bucket, so this override does not return null.
    SelectorBucket result = super.bucketFor(key);
    if (result == null) {
      result = universal;
    }
    return result;
  }

  @Override
  void addToBucket(String key, ExtendedSimpleSelector e) {
      // A null-key selector goes into every existing bucket, the universal one included. All these
      // keys already exist, so no bucket is created while iterating. It is skipped only for a
      // conditional selector whose condition has a universal part.
      if (key == null) {
        // selector type 0: conditional selector
        if ((e.getSelectorType() != 0) ||
            !hasUniversalCondition(((ConditionalSelector)e).getCondition())) {
          for (final Iterator iterator = keyIterator(); iterator.hasNext(); ) {
            super.addToBucket((String)iterator.next(), e);
          }
        }
      } else {
        super.addToBucket(key, e);
      }
    }

  // Can be negative or universal. Sic!
  private static final boolean hasUniversalCondition(final Condition condition) {
    // True when a negative condition anywhere in an AND chain wraps an any-node selector.
    switch (condition.getConditionType()) {
      case Condition.SAC_NEGATIVE_CONDITION:
        final SimpleSelector e = ((NegativeSelector)condition).getSimpleSelector();
        // selector type 1: any node selector
        return (e != null) && (e.getSelectorType() == 1);
      case Condition.SAC_AND_CONDITION:
        final CombinatorCondition combinator = (CombinatorCondition) condition;
        return hasUniversalCondition(combinator.getFirstCondition()) || hasUniversalCondition(combinator.getSecondCondition());
      default:
        return false;
    }
  }
}
