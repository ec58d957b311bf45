/*
 * Collects the counters a box displays so that the box can be registered as a user of those
 * counters' scopes. The constructor reads the inline box's generated content and then its computed
 * 'string-set' value, and passes every counter-typed item to collectCounters. That method stores
 * the counter objects in a list read by getCounters, and their resolved names in the inherited
 * names array. Both stay null when no counter is found, so callers must test for null.
 */
package com.dallator.xml.core.view.css.scope.counter;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.dom.CounterImpl;
import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.InlineBoxView;
import com.dallator.xml.core.view.css.scope.ScopeHelper;
import com.dallator.xml.core.view.css.scope.ScopeNameHolder;

import org.w3c.dom.css.CSSPrimitiveValue;
import org.w3c.dom.css.CSSValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Class fetching and parsing counter information from the properties
 * 'content' and 'string-set'.
 */
public class CounterContent extends ScopeNameHolder {

  /**
   * Counter objects in the order found, or null until the first one is collected. This list can be
   * longer than names, because a single counter whose identifier resolves to null is added here
   * but not to names.
   */
  private List<CounterImpl> counters;

  public CounterContent(final Box box) {
    // The cast assumes every box handed in is a BoxView.
    parseContent((BoxView) box);
  }

  public List<CounterImpl> getCounters() {
    return counters;
  }

  private void parseContent(final BoxView box) {
    final ComputedCSSStyleDeclaration style = box.getComputedStyle();
    List<String> counterNames = null;

    CSSValueImpl content = null;
    // Only inline boxes supply generated content; any other box goes straight to the 'string-set'
    // check.
    if(box.isInline()) {
      content = ((InlineBoxView) box).getCSSContent();
    }
    if (content != null) {
      // A single primitive value is tested as one item, while a value list is scanned item by item
      // and its non-counter items are skipped.
      if (content.getCssValueType() == CSSValue.CSS_PRIMITIVE_VALUE) {
        if (isCounterType(content)) {
          counterNames = collectCounters(content, box, counterNames);
        }
      } else if (content.getCssValueType() == CSSValue.CSS_VALUE_LIST) {
        final int length = content.getLength();
        for (int i = 0; i < length; i++) {
          final CSSValueImpl value = (CSSValueImpl) content.item(i);
          if (isCounterType(value)) {
            counterNames = collectCounters(value, box, counterNames);
          }
        }
      }
    }

    // Counters found in 'string-set' are appended to the same name list that was built from the
    // content.
    final CSSValueImpl stringSet = (CSSValueImpl) style.getPropertyCSSValueSimple("string-set");
    if (stringSet != null) {
      if (stringSet.getCssValueType() == CSSValue.CSS_PRIMITIVE_VALUE) {
        // A single primitive 'string-set' adds nothing; the names found in the content so far are
        // stored before the early return.
        setCounterNames(counterNames);
        return;
      } else if (stringSet.getCssValueType() == CSSValue.CSS_VALUE_LIST) {
        final int length = stringSet.getLength();
        for (int i = 0; i < length; i++) {
          final CSSValueImpl value = (CSSValueImpl) stringSet.item(i);
          if (isCounterType(value)) {
            counterNames = collectCounters(value, box, counterNames);
          }
        }
      }
    }

    setCounterNames(counterNames);
  }

  /**
   * Converts the list into the inherited array. A null list leaves names null rather than an empty
   * array.
   */
  private void setCounterNames(final List<String> counterNames) {
    if (counterNames != null) {
      names = counterNames.toArray(new String[counterNames.size()]);
    } else {
      names = null;
    }
  }

  /**
   * Adds the counters in item to the counters field and their names to counterNames, creating
   * either list on first use. It returns the name list because the caller's reference may still be
   * null. For a single value, the identifier is resolved against the box and left out of the names
   * when it resolves to null. For a list, the raw identifier of each counter is added.
   */
  private List<String> collectCounters(final CSSValueImpl item, final BoxView box, List<String> counterNames) {
    if (item.getCssValueType() == CSSValue.CSS_PRIMITIVE_VALUE) {
      if(item.getPrimitiveType() != 32767) {
        final CounterImpl counter = (CounterImpl) item.getCounterValue();
        if (counters == null) {
          counters = new ArrayList<CounterImpl>(1);
        }
        if (counterNames == null) {
          counterNames = new ArrayList<String>(1);
        }
        counters.add(counter);
        final String resolvedIdentifier = ScopeHelper.resolveStringValue(counter.getIdentifier(), counter, box);
        if (resolvedIdentifier != null) {
          counterNames.add(resolvedIdentifier);
        }
      }
    } else if (item.getCssValueType() == CSSValue.CSS_VALUE_LIST) {
      final int length = item.getLength();
      if (counters == null) {
        counters = new ArrayList<CounterImpl>();
      }
      if (counterNames == null) {
        counterNames = new ArrayList<String>();
      }
      for (int i = 0; i < length; i++) {
        final CSSValueImpl value = (CSSValueImpl) item.item(i);
        if (isCounterType(value) && item.getPrimitiveType() != 32767) {
          final CounterImpl counter = (CounterImpl) value.getCounterValue();
          counters.add(counter);
          counterNames.add(counter.getIdentifier());
        }
      }
    }
    return counterNames;
  }

  /**
   * True only when the value's primitive type is the DOM CSS counter type.
   */
  private boolean isCounterType(final CSSValueImpl item) {
    return item.getPrimitiveType() == CSSPrimitiveValue.CSS_COUNTER;
  }

}
