/*
 * Reads a box's counter-reset, -ro-counter-reset, counter-increment, -ro-counter-increment and
 * -ro-counter-set values into three insertion-ordered maps keyed by counter name, then adds the
 * implicit page and footnotes increments. It then derives the names array inherited from
 * ScopeNameHolder. All parsing runs once in the constructor, and names must be filled last because
 * it is the union of the three maps' keys. A map stays null when its properties yield nothing, so
 * readers test for null before reading entries. Equality and hashing use only the three maps.
 */
package com.dallator.xml.core.view.css.scope.counter;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.scope.ScopeNameHolder;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Parsed counter-reset, -ro-counter-set and counter-increment values of one box; names is the
 * insertion-ordered union of their counter names, or null when none apply.
 */
public class CounterDeclarations extends ScopeNameHolder {

    /**
     * Counter name to reset value. A name with no numeric item after it maps to 0, and a
     * -ro-counter-reset entry replaces a counter-reset entry of the same name.
     */
    private Map<String, Integer>  resets;
    /**
     * Counter name to either a one-element array {value} for a plain set, or a three-element array
     * {value, relation, parameter} when a function item follows the number; readers tell the two
     * forms apart by the array's length.
     */
    private Map<String, Integer[]> sets;
    /**
     * Counter name to total increment. A name repeated within one property has its amounts summed;
     * for example "a 2 a 3" gives a=5.
     */
    private Map<String, Integer>  increments;

    public CounterDeclarations(BlockBox box) {
        ComputedCSSStyleDeclaration computedStyle = box.getComputedStyle();
        resets = parseResets(computedStyle);
        sets = parseSets(computedStyle);
        increments = parseIncrements(computedStyle);
        // Every page counts itself in the page counter, unless its style increments that counter.
        if (box.isPageBox() && (increments == null || !increments.containsKey("page"))) {
            if (increments == null) {
                increments = new LinkedHashMap<String, Integer>(1);
            }
            increments.put("page", 1);
        }
        // Every footnote call counts itself in the footnotes counter, which its content and its
        // footnote's marker show.
        if (box.isDOMGeneratedFootnoteCallPseudoElement()) {
            if (increments == null) {
                increments = new LinkedHashMap<String, Integer>(1);
            }
            // This puts 1 even when -ro-counter-increment supplied another footnotes amount, since
            // only counter-increment is stripped of that name.
            increments.put("footnotes", 1);
        }
        // Runs after the page and footnotes entries are added, so those names are part of the
        // union.
        names = getCounterNames();
    }

    /**
     * Counter-reset is parsed first and loses the pages and footnotes names, then
     * -ro-counter-reset entries are added over it. The result is null only when neither property
     * yields a map. It can be an empty map when counter-reset named nothing but pages or
     * footnotes.
     */
    Map<String, Integer> parseResets(ComputedCSSStyleDeclaration computedStyle) {
        Map<String, Integer> cssc = this.parseResetProperty(computedStyle, CssProperty.COUNTER_RESET);
        // Stripping before the merge affects only the standard property, so a -ro-counter-reset of
        // footnotes is kept.
        this.removeDefaultCounters(cssc);
        Map<String, Integer> roCssc = this.parseResetProperty(computedStyle, CssProperty.RO_COUNTER_RESET);
        if (roCssc != null) {
            if (cssc == null) {
                cssc = roCssc;
            } else {
                // On a LinkedHashMap, putAll replaces values for existing keys without moving
                // them, so an overridden name keeps its first position.
                cssc.putAll(roCssc);
            }
        }
        return cssc;
    }

    /**
     * A single value of type 1 and primitive type 21 resets that name to 0. A list value (type 2)
     * is scanned item by item. Each item of primitive type 21 becomes a key, and its reset is the
     * next item's float value when that item has primitive type 1, else 0. For "a 3 b" the result
     * is a=3, b=0. The numeric item itself fails the primitive-type check and adds no entry.
     */
    private Map<String, Integer> parseResetProperty(ComputedCSSStyleDeclaration computedStyle, CssProperty cssProperty) {
        Map<String, Integer> resets = null;

        CSSValueImpl countersVal = computedStyle.getPropertyCSSValueSimple(cssProperty);
        // When isNumericalStringValue((short)1) holds for the whole value, the property
        // contributes nothing and null is returned.
        if (countersVal != null && !countersVal.isNumericalStringValue((short)1)) {
            CSSValueImpl value = countersVal;
            short type = value.getCssValueType();
            if (type == 1 && value.getPrimitiveType() == 21) {
                resets = new LinkedHashMap(1);
                resets.put(value.getStringValue(), 0);
            } else if (type == 2) {
                for (int i = 0; i < value.getLength(); ++i) {
                    CSSValueImpl item = (CSSValueImpl)value.item(i);
                    if (item.getCssValueType() == 1 && item.getPrimitiveType() == 21) {
                        int reset = 0;
                        String key = item.getStringValue();
                        if (key != null && i + 1 < value.getLength()) {
                            CSSValueImpl countVal = (CSSValueImpl)value.item(i + 1);
                            if (countVal.getCssValueType() == 1 && countVal.getPrimitiveType() == 1) {
                                // The cast truncates toward zero, so 2.7 becomes 2 and -2.7
                                // becomes -2.
                                reset = (int)countVal.getFloatValue((short)1);
                            }
                        }

                        if (resets == null) {
                            resets = new LinkedHashMap();
                        }

                        // A repeated name overwrites its earlier reset. Increments, by contrast,
                        // are summed.
                        resets.put(key, reset);
                    }
                }
            }
        }

        return resets;
    }

    /**
     * Uses the same merge as parseResets. Counter-increment is stripped of pages and footnotes,
     * and -ro-counter-increment entries then replace same-named amounts rather than adding to
     * them.
     */
    Map<String, Integer> parseIncrements(ComputedCSSStyleDeclaration computedStyle) {
        Map<String, Integer> cssci = this.parseIncrementProperty(computedStyle, CssProperty.COUNTER_INCREMENT);
        this.removeDefaultCounters(cssci);
        Map<String, Integer> roCssci = this.parseIncrementProperty(computedStyle, CssProperty.RO_COUNTER_INCREMENT);
        if (roCssci != null) {
            if (cssci == null) {
                cssci = roCssci;
            } else {
                cssci.putAll(roCssci);
            }
        }
        return cssci;
    }

    /**
     * Works like parseResetProperty, with three differences: the default amount is 1; in lists,
     * names equal to none in any letter case are skipped; and a repeated name accumulates through
     * sumCounter. The single-value branch stores its name with 1 as it stands.
     */
    private Map<String, Integer> parseIncrementProperty(ComputedCSSStyleDeclaration computedStyle, CssProperty cssProperty) {
        CSSValueImpl countersVal = computedStyle.getPropertyCSSValueSimple(cssProperty);
        Map<String, Integer> increments = null;
        if (countersVal != null && !countersVal.isNumericalStringValue((short)1)) {
            CSSValueImpl value = countersVal;
            short valueType = countersVal.getCssValueType();
            CSSValueImpl countVal;
            if (valueType == 1 && countersVal.getPrimitiveType() == 21) {
                String name = countersVal.getStringValue();
                increments = new LinkedHashMap(1);
                // The map was just created, so sumCounter finds nothing stored and returns 1.
                increments.put(name, this.sumCounter(increments, name, 1));
            } else if (valueType == 2) {
                for (int i = 0; i < countersVal.getLength(); ++i) {
                    value = (CSSValueImpl)countersVal.item(i);
                    if (value.getCssValueType() == 1 && value.getPrimitiveType() == 21) {
                        String name = value.getStringValue();
                        if (name != null && !name.equalsIgnoreCase("none")) {
                            int increment = 1;
                            if (i + 1 < countersVal.getLength()) {
                                countVal = (CSSValueImpl)countersVal.item(i + 1);
                                if (countVal.getCssValueType() == 1 && countVal.getPrimitiveType() == 1) {
                                    increment = (int)countVal.getFloatValue((short)1);
                                }
                            }

                            String key = value.getStringValue();
                            if (increments == null) {
                                increments = new LinkedHashMap();
                            }

                            // Keys keep the order of first appearance; later repeats only change
                            // the stored total.
                            increments.put(key, this.sumCounter(increments, key, increment));
                        }
                    }
                }
            }
        }

        return increments;
    }

    /**
     * Returns the stored amount plus increment, or increment alone when nothing is stored. For
     * example, stored 2 with increment -1 gives 1.
     */
    private Integer sumCounter(Map<String, Integer> counters, String name, int increment) {
        Integer count = counters.get(name);
        return count != null ? count + increment : increment;
    }

    /**
     * Accepts null, so callers can pass a property's parse result without checking it first.
     */
    private void removeDefaultCounters(Map<String, Integer> counters) {
        if (counters != null) {
            counters.remove("pages");
            counters.remove("footnotes");
        }
    }

    /**
     * Only -ro-counter-set is read. A single name value sets that counter to 0. In a list, each
     * name item takes the next numeric item as its value, and when the item after that has
     * primitive type 32767, parseRelation and parseCounterParam read it into a three-element
     * entry. For "a 5 X", where X has string value -ro-greater and first parameter 10, a maps to
     * {5, 3, 10}.
     */
    private Map<String, Integer[]> parseSets(ComputedCSSStyleDeclaration computedStyle) {
        Map<String, Integer[]> sets = null;

        // look only at -ro-counter-set property
        CSSValueImpl countersVal = computedStyle.getPropertyCSSValueSimple(CssProperty.RO_COUNTER_SET);
        if (countersVal != null && !countersVal.isNumericalStringValue((short)1)) {
            CSSValueImpl value = countersVal;
            short type = value.getCssValueType();
            CSSValueImpl valInvoke;
            String key;
            int innerResult;
            if (type == 1 && value.getPrimitiveType() == 21) {
                sets = new LinkedHashMap<String, Integer[]>(1);
                // The map was just created here, so the returned reference is the same one and
                // need not be kept.
                this.putSimpleSet(sets, value.getStringValue(), 0);
            } else if (type == 2) {
                int len = value.getLength();

                for(int i = 0; i < len; ++i) {
                    CSSValueImpl item = (CSSValueImpl)value.item(i);
                    if (item.getCssValueType() == 1 && item.getPrimitiveType() == 21) {
                        key = item.getStringValue();
                        innerResult = 0;
                        // A name that is the last item is set to 0, as a lone identifier is.
                        if (key != null && i + 1 < len) {
                            valInvoke = (CSSValueImpl)value.item(i + 1);
                            if (valInvoke.getCssValueType() == 1 && valInvoke.getPrimitiveType() == 1) {
                                innerResult = (int)valInvoke.getFloatValue((short)1);
                                if (i + 2 < len) {
                                    CSSValueImpl valInvoke2 = (CSSValueImpl)value.item(i + 2);
                                    if (valInvoke2.getCssValueType() == 1 && valInvoke2.getPrimitiveType() == 32767) {
                                        sets = this.putSet(sets, key, innerResult, this.parseRelation(valInvoke2), this.parseCounterParam(valInvoke2));
                                    } else {
                                        sets = this.putSimpleSet(sets, key, innerResult);
                                    }
                                } else {
                                    sets = this.putSimpleSet(sets, key, innerResult);
                                }
                            } else {
                                sets = this.putSimpleSet(sets, key, innerResult);
                            }
                        } else if (key != null) {
                            sets = this.putSimpleSet(sets, key, innerResult);
                        }
                    }
                }
            }
        }

        return sets;
    }

    /**
     * Creates the map on first use and returns it, so callers must reassign their variable from
     * the result. A repeated name replaces its earlier entry.
     */
    private Map<String, Integer[]> putSimpleSet(Map<String, Integer[]> sets, String name, int value) {
        Integer[] simpleSet = new Integer[] {value};
        if (sets == null) {
            sets = new LinkedHashMap();
        }

        sets.put(name, simpleSet);
        return sets;
    }

    /**
     * Stores the three-element form, which CounterValueHandler reads as set value, relation and
     * range parameter.
     */
    private Map<String, Integer[]> putSet(Map<String, Integer[]> sets, String name, int value, int relation, int param) {
        Integer[] set = new Integer[] {value, relation, param};
        if (sets == null) {
            sets = new LinkedHashMap();
        }

        sets.put(name, set);
        return sets;
    }

    // 1 = less, 2 = equal, 3 = greater, 0 = unknown relation
    private int parseRelation(CSSValueImpl invokeFunctionVal) {
        String name = invokeFunctionVal.getStringValue();
        if ("-ro-less".equalsIgnoreCase(name)) {
            return 1;
        }
        if ("-ro-equal".equalsIgnoreCase(name)) {
            return 2;
        }
        if ("-ro-greater".equalsIgnoreCase(name)) {
            return 3;
        }

        return 0;
    }

    /**
     * Reads only the first parameter of the function item, as an integer; any further parameters
     * are ignored.
     */
    private int parseCounterParam(CSSValueImpl invokeFunctionVal) {
        return invokeFunctionVal.getParameter(0).getIntegerValue();
    }

    /**
     * Merges reset, set and increment names in that order, keeping each name once at its first
     * position. For example, resets {a} with increments {b, a} gives [a, b]. Returns null rather
     * than an empty array when no map has a key.
     */
    private String[] getCounterNames() {
        Set names = null;
        if (resets != null) {
            names = new LinkedHashSet();
            names.addAll(resets.keySet());
        }

        if (sets != null) {
            if (names == null) {
                names = new LinkedHashSet();
            }

            names.addAll(sets.keySet());
        }

        if (increments != null) {
            if (names == null) {
                names = new LinkedHashSet();
            }

            names.addAll(increments.keySet());
        }

        // The size check also covers maps that exist but are empty, such as a counter-reset that
        // named only pages.
        if (names != null && names.size() > 0) {
            String[] result = new String[names.size()];
            int index = 0;

            String name;
            for(Iterator iterator = names.iterator(); iterator.hasNext(); result[index++] = name) {
                name = (String)iterator.next();
            }

            return result;
        } else {
            return null;
        }
    }

    public Map<String, Integer> getResets() {
        return resets;
    }

    public Map<String, Integer[]> getSets() {
        return sets;
    }

    public Map<String, Integer> getIncrements() {
        return increments;
    }

    @Override
    public int hashCode() {
        // Hash and equality depend only on the three maps; names is derived from them.
        return Objects.hash(new Object[]{this.increments, this.resets, this.sets});
    }

    /**
     * Requires the exact same class. The sets values are Integer arrays, whose equals is identity,
     * so two instances that each built their own sets entries compare unequal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (this.getClass() != obj.getClass()) {
            return false;
        } else {
            CounterDeclarations other = (CounterDeclarations)obj;
            return Objects.equals(this.increments, other.increments) && Objects.equals(this.resets, other.resets) && Objects.equals(this.sets, other.sets);
        }
    }
}
