/*
 * Collects the counter() and counters() values that a box uses in its generated content and in its
 * string-set property. The CounterExt objects go into a list, and their identifiers go into the
 * inherited names array. The constructor runs this collection once, and getCounters returns the
 * list. The list stays null when no counter function was found.
 */
package com.dallator.xml.core.view.counter;

import com.dallator.css.CssFunction;
import com.dallator.css.CssProperty;
import com.dallator.css.dom.CounterExt;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.inline.InlineTextBox;
import com.dallator.xml.core.view.scope.NameHolder;

import java.util.ArrayList;
import java.util.List;

public class CounterList extends NameHolder {

  private List<CounterExt> counters;

  public CounterList(LayoutBox element) {
    initCounters(element);
  }

  /**
   * Returns null when neither the content nor string-set held a counter or counters function.
   */
  public List<CounterExt> getCounters() {
    return counters;
  }

  private void initCounters(LayoutBox element) {
    List<String> counterNames = null;
    ComputedValue contentValue = null;
    // Only inline boxes are read for content, and any inline box is treated as an InlineTextBox.
    if (element.isInline()) {
      contentValue = ((InlineTextBox) element).getContent();
    }

    // The content value is checked as a whole and then item by item, so a counter function nested
    // directly in a value list is also picked up.
    if (contentValue != null) {
      if (isCounterFunction(contentValue)) {
        counterNames = collectCounters(contentValue, counterNames);
      }
      if (contentValue.isValueList()) {
        int max = contentValue.getItemCount();
        for (int i = 0; i < max; i++) {
          ComputedValue arg = contentValue.getItemAt(i);
          if (isCounterFunction(arg)) {
            counterNames = collectCounters(arg, counterNames);
          }
        }
      }
    }

    // Only list items of string-set are scanned; a single non-list value contributes no counters.
    ComputedValue stringSetValue = element.getCssValue(CssProperty.STRING_SET);
    if (stringSetValue != null) {
      if (stringSetValue.isValueList()) {
        int max = stringSetValue.getItemCount();
        for (int i = 0; i < max; i++) {
          ComputedValue arg = stringSetValue.getItemAt(i);
          if (isCounterFunction(arg)) {
            counterNames = collectCounters(arg, counterNames);
          }
        }
      }
      else {
        setCounterNames(counterNames);
        return;
      }
    }

    setCounterNames(counterNames);
  }

  /**
   * A null list clears the names rather than leaving the previous array in place.
   */
  private void setCounterNames(List<String> list) {
    if (list != null) {
      names = list.toArray(new String[list.size()]);
    }
    else {
      names = null;
    }
  }

  /**
   * Creates both lists lazily, so they stay null until a counter function is seen. In the list
   * branch every identifier is added, even a null one. In the single-value branch a null
   * identifier is skipped, so names can end up shorter than counters.
   */
  private List<String> collectCounters(ComputedValue value, List<String> counterNames) {
    if (value.isValueList()) {
      int max = value.getItemCount();
      if (counters == null) {
        counters = new ArrayList<CounterExt>();
      }
      if (counterNames == null) {
        counterNames = new ArrayList<String>();
      }
      for (int i = 0; i < max; i++) {
        ComputedValue arg = value.getItemAt(i);
        if (isCounterFunction(arg)) {
          CounterExt counter = arg.getCounterValue();
          counters.add(counter);
          String identifier = counter.getIdentifier();
          counterNames.add(identifier);
        }
      }
    }
    else if (isCounterFunction(value)) {
      CounterExt counter = value.getCounterValue();
      if (counters == null) {
        counters = new ArrayList<CounterExt>(1);
      }
      if (counterNames == null) {
        counterNames = new ArrayList<String>(1);
      }
      counters.add(counter);
      String identifier = counter.getIdentifier();
      if (identifier != null) {
        counterNames.add(identifier);
      }
    }
    return counterNames;
  }

  private boolean isCounterFunction(ComputedValue value) {
    CssFunction funcType = value.getFunctionType();
    return funcType == CssFunction.COUNTER || funcType == CssFunction.COUNTERS;
  }
}
