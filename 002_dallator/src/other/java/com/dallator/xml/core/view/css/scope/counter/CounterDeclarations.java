/*
 * Reads a box's computed counter properties into three maps keyed by counter name, and stores the
 * union of their keys as the inherited names array. The constructor must build all three maps
 * before calling getCounterNames, which reads the fields. In the standard reset and increment
 * lists, entries named "pages" or "footnotes" are dropped. The -ro- variants are then merged over
 * them, so for the same name the -ro- value wins. Each map is null rather than empty when nothing
 * is declared.
 */
package com.dallator.xml.core.view.css.scope.counter;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.scope.ScopeNameHolder;

import org.w3c.dom.css.CSSPrimitiveValue;
import org.w3c.dom.css.CSSValue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Class fetching and parsing counter information from the properties
 * 'counter-reset', '-ro-counter-reset', 'counter-increment',
 * '-ro-counter-increment', and '-ro-counter-set'.
 */
public class CounterDeclarations extends ScopeNameHolder {

  /**
   * Reset value per name; a name given without a number gets 0.
   */
  private Map<String, Integer> counterResets;
  /**
   * For each name, either [value] or [value, comparison code, comparison value], with the code
   * produced by parseComparison.
   */
  private Map<String, Integer[]> counterSets;
  /**
   * Increment per name; repeated names in one list are summed.
   */
  private Map<String, Integer> counterIncrements;

  public CounterDeclarations(final Box box) {
    final ComputedCSSStyleDeclaration style = box.getComputedStyle();
    counterResets = parseCounterResets(style);
    counterSets = parseCounterSets(style);
    counterIncrements = parseCounterIncrements(style);
    names = getCounterNames();
  }

  /**
   * Example: counter-reset "pages 1 a 2" with -ro-counter-reset "a 5" yields {a=5}, because
   * "pages" is removed and the -ro- entry replaces a.
   */
  Map<String, Integer> parseCounterResets(final ComputedCSSStyleDeclaration style) {
    Map<String, Integer> resets = parseCounterList(style, "counter-reset");
    removeDefaultCounters(resets);
    final Map<String, Integer> readOnlyResets = parseCounterList(style, "-ro-counter-reset");
    if (readOnlyResets != null) {
      if (resets == null) {
        resets = readOnlyResets;
      } else {
        resets.putAll(readOnlyResets);
      }
    }
    return resets;
  }

  /**
   * Maps each identifier to the number directly after it, or to 0. For example, "x 3 y" gives
   * {x=3, y=0}. Number items never become keys, and a repeated identifier keeps its last value.
   * The result is null when the property is missing, when isNumericalStringValue reports true for
   * numbers, or when no identifier is found.
   */
  private Map<String, Integer> parseCounterList(final ComputedCSSStyleDeclaration style,
      final String propertyName) {
    Map<String, Integer> resets = null;
    final CSSValueImpl resetValue = (CSSValueImpl) style.getPropertyCSSValueSimple(propertyName);
    if (resetValue == null) {
      return resets;
    }
    final short type = resetValue.getCssValueType();
    if (resetValue.isNumericalStringValue(CSSPrimitiveValue.CSS_NUMBER)) {
      return resets;
    }

    if (type == CSSValue.CSS_PRIMITIVE_VALUE &&
        resetValue.getPrimitiveType() == CSSPrimitiveValue.CSS_IDENT) {
      resets = new HashMap<String, Integer>(1);
      resets.put(resetValue.getStringValue(), new Integer(0));
    } else if (type == CSSValue.CSS_VALUE_LIST) {
      for (int i = 0; i < resetValue.getLength(); i++) {
        final CSSValueImpl item = (CSSValueImpl) resetValue.item(i);
        if (item.getCssValueType() == CSSValue.CSS_PRIMITIVE_VALUE &&
            item.getPrimitiveType() == CSSPrimitiveValue.CSS_IDENT) {
          int resetValueValue = 0;
          final String key = item.getStringValue();
          if (key != null && i + 1 < resetValue.getLength()) {
            final CSSValueImpl next = (CSSValueImpl) resetValue.item(i + 1);
            if (next.getCssValueType() == CSSValue.CSS_PRIMITIVE_VALUE &&
                next.getPrimitiveType() == CSSPrimitiveValue.CSS_NUMBER) {
              // The int cast truncates toward zero, so 2.7 becomes 2.
              resetValueValue = (int) next.getFloatValue(CSSPrimitiveValue.CSS_NUMBER);
            }
          }
          if (resets == null) {
            resets = new HashMap<String, Integer>();
          }
          resets.put(key, new Integer(resetValueValue));
        }
      }
    }

    return resets;
  }

  Map<String, Integer> parseCounterIncrements(final ComputedCSSStyleDeclaration style) {
    Map<String, Integer> increments = parseIncrementList(style, "counter-increment");
    removeDefaultCounters(increments);
    final Map<String, Integer> readOnlyIncrements = parseIncrementList(style, "-ro-counter-increment");
    if (readOnlyIncrements != null) {
      if (increments == null) {
        increments = readOnlyIncrements;
      } else {
        increments.putAll(readOnlyIncrements);
      }
    }
    return increments;
  }

  /**
   * Works like parseCounterList, with three differences: the default is 1, "none" is skipped
   * inside lists, and repeats are summed through addCounterValue. For example, "a b 2 a 3" gives
   * {a=4, b=2}.
   */
  private Map<String, Integer> parseIncrementList(final ComputedCSSStyleDeclaration style,
      final String propertyName) {
    final CSSValueImpl incrementValue =
        (CSSValueImpl) style.getPropertyCSSValueSimple(propertyName);
    Map<String, Integer> increments = null;
    if (incrementValue == null) {
      return increments;
    }
    if (incrementValue.isNumericalStringValue(CSSPrimitiveValue.CSS_NUMBER)) {
      return increments;
    }

    final short type = incrementValue.getCssValueType();
    if (type == CSSValue.CSS_PRIMITIVE_VALUE &&
        incrementValue.getPrimitiveType() == CSSPrimitiveValue.CSS_IDENT) {
      final String key = incrementValue.getStringValue();
      increments = new HashMap<String, Integer>(1);
      // The map was just created, so this always stores 1.
      increments.put(key, addCounterValue(increments, key, 1));
    } else if (type == CSSValue.CSS_VALUE_LIST) {
      for (int i = 0; i < incrementValue.getLength(); i++) {
        final CSSValueImpl item = (CSSValueImpl) incrementValue.item(i);
        if (item.getCssValueType() == CSSValue.CSS_PRIMITIVE_VALUE &&
            item.getPrimitiveType() == CSSPrimitiveValue.CSS_IDENT) {
          final String key = item.getStringValue();
          // The test on key also guards the later put, which uses the same string re-read from the
          // item.
          if (key != null && !key.equalsIgnoreCase("none")) {
            int incrementValueValue = 1;
            if (i + 1 < incrementValue.getLength()) {
              final CSSValueImpl next = (CSSValueImpl) incrementValue.item(i + 1);
              if (next.getCssValueType() == CSSValue.CSS_PRIMITIVE_VALUE &&
                  next.getPrimitiveType() == CSSPrimitiveValue.CSS_NUMBER) {
                incrementValueValue = (int) next.getFloatValue(CSSPrimitiveValue.CSS_NUMBER);
              }
            }
            final String counterName = item.getStringValue();
            if (increments == null) {
              increments = new HashMap<String, Integer>();
            }
            increments.put(counterName, addCounterValue(increments, counterName, incrementValueValue));
          }
        }
      }
    }

    return increments;
  }

  /**
   * Returns the running total for the name plus incrementValue, or just incrementValue for a new
   * name. It does not store the result; the caller does.
   */
  private Integer addCounterValue(final Map<String, Integer> increments,
      final String counterName, final int incrementValue) {
    final Integer current = increments.get(counterName);
    if (current != null) {
      return new Integer(current.intValue() + incrementValue);
    }
    return new Integer(incrementValue);
  }

  /**
   * Applied only to the standard property lists, before the -ro- values are merged in.
   */
  private void removeDefaultCounters(final Map<String, Integer> counters) {
    if (counters != null) {
      counters.remove("pages");
      counters.remove("footnotes");
    }
  }

  /**
   * Each identifier takes the number after it, or 0. A comparison function directly after that
   * number adds its code and parameter. For example, "x 5 -ro-less(10)" gives x -> [5, 1, 10], and
   * a lone "y" gives y -> [0].
   */
  private Map<String, Integer[]> parseCounterSets(final ComputedCSSStyleDeclaration style) {
    Map<String, Integer[]> sets = null;
    final CSSValueImpl setValue = (CSSValueImpl) style.getPropertyCSSValueSimple("-ro-counter-set");
    if (setValue == null) {
      return sets;
    }
    if (setValue.isNumericalStringValue(CSSPrimitiveValue.CSS_NUMBER)) {
      return sets;
    }

    final short type = setValue.getCssValueType();

    if (type == CSSValue.CSS_PRIMITIVE_VALUE
        && setValue.getPrimitiveType() == CSSPrimitiveValue.CSS_IDENT) {
      final String key = setValue.getStringValue();
      sets = new HashMap<String, Integer[]>(1);
      // The fresh map is passed in and reused, so it ends up holding key -> [0].
      sets = putCounterSet(sets, key, 0);
    } else if (type == CSSValue.CSS_VALUE_LIST) {
      final int length = setValue.getLength();
      for (int i = 0; i < length; i++) {
        final CSSValueImpl item = (CSSValueImpl) setValue.item(i);
        if (item.getCssValueType() == CSSValue.CSS_PRIMITIVE_VALUE &&
            item.getPrimitiveType() == CSSPrimitiveValue.CSS_IDENT) {
          final String key = item.getStringValue();
          int setValueValue = 0;
          if (key != null && i + 1 < length) {
            final CSSValueImpl next = (CSSValueImpl) setValue.item(i + 1);
            if (next.getCssValueType() == CSSValue.CSS_PRIMITIVE_VALUE &&
                next.getPrimitiveType() == CSSPrimitiveValue.CSS_NUMBER) {
              setValueValue = (int) next.getFloatValue(CSSPrimitiveValue.CSS_NUMBER);
              // A comparison is looked for only directly after the number, not after a bare
              // identifier.
              if (i + 2 < length) {
                final CSSValueImpl comparison = (CSSValueImpl) setValue.item(i + 2);
                // a function value such as -ro-less(n) following the number
                if (comparison.getCssValueType() == CSSValue.CSS_PRIMITIVE_VALUE
                    && comparison.getPrimitiveType() == 32767) {
                  sets = putCounterSetWithComparison(sets, key, setValueValue,
                      parseComparison(comparison), parseComparisonValue(comparison));
                } else {
                  sets = putCounterSet(sets, key, setValueValue);
                }
              } else {
                sets = putCounterSet(sets, key, setValueValue);
              }
            } else {
              sets = putCounterSet(sets, key, setValueValue);
            }
          } else if (key != null) {
            sets = putCounterSet(sets, key, setValueValue);
          }
        }
      }
    }

    return sets;
  }

  /**
   * Stores a one-element array, replacing any earlier entry for the name. A null map is replaced
   * by a new one, which is returned to the caller.
   */
  private Map<String, Integer[]> putCounterSet(final Map<String, Integer[]> sets, final String name,
      final int value) {
    final Integer[] setValue = new Integer[1];
    setValue[0] = new Integer(value);
    final Map<String, Integer[]> result = sets == null ? new HashMap<String, Integer[]>() : sets;
    result.put(name, setValue);
    return result;
  }

  private Map<String, Integer[]> putCounterSetWithComparison(
      final Map<String, Integer[]> sets, final String name, final int value,
      final int comparison, final int comparisonValue) {
    final Integer[] setValue = new Integer[3];
    setValue[0] = new Integer(value);
    setValue[1] = new Integer(comparison);
    setValue[2] = new Integer(comparisonValue);
    final Map<String, Integer[]> result = sets == null ? new HashMap<String, Integer[]>() : sets;
    result.put(name, setValue);
    return result;
  }

  /**
   * Maps the function name to a code, ignoring case: less is 1, equal is 2, greater is 3, and any
   * other name is 0.
   */
  private int parseComparison(final CSSValueImpl comparison) {
    final String functionName = comparison.getStringValue();
    if ("-ro-less".equalsIgnoreCase(functionName)) {
      return 1;
    } else if ("-ro-equal".equalsIgnoreCase(functionName)) {
      return 2;
    } else if ("-ro-greater".equalsIgnoreCase(functionName)) {
      return 3;
    } else {
      return 0;
    }
  }

  /**
   * Reads the function's first parameter as an integer, for example 10 for -ro-less(10).
   */
  private int parseComparisonValue(final CSSValueImpl comparison) {
    return comparison.getParameter(0).getIntegerValue();
  }

  /**
   * Unions the keys of all three maps, so a name declared in several maps appears once. The order
   * follows HashSet iteration and so is unspecified. Returns null when no name is declared.
   */
  private String[] getCounterNames() {
    Set<String> counters = null;
    if (counterResets != null) {
      counters = new HashSet<String>();
      counters.addAll(counterResets.keySet());
    }
    if (counterSets != null) {
      if (counters == null) {
        counters = new HashSet<String>();
      }
      counters.addAll(counterSets.keySet());
    }
    if (counterIncrements != null) {
      if (counters == null) {
        counters = new HashSet<String>();
      }
      counters.addAll(counterIncrements.keySet());
    }

    if (counters != null && counters.size() > 0) {
      final String[] countersArray = new String[counters.size()];
      int i = 0;
      final Iterator<String> it = counters.iterator();
      while (it.hasNext()) {
        countersArray[i] = (String) it.next();
        i++;
      }
      return countersArray;
    } else {
      return null;
    }
  }

  /**
   * The getters return the internal maps themselves, any of which may be null.
   */
  public Map<String, Integer> getCounterResets() {
    return counterResets;
  }

  public Map<String, Integer[]> getCounterSets() {
    return counterSets;
  }

  public Map<String, Integer> getCounterIncrements() {
    return counterIncrements;
  }

}
