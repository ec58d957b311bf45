/*
 * Parses a box's cascaded counter-reset, ro-counter-reset, counter-set, ro-counter-set and
 * counter-increment values into per-name maps, all in the constructor. Resets are parsed first,
 * and that parse also fills reversedResets. The read-only sets, sets and increments follow, and
 * the list of names comes last from the keys of the four maps. A map stays null when its property
 * is missing or none. CounterApplier reads the maps through the getters, and equality covers the
 * parsed maps only.
 */
package com.dallator.xml.core.view.counter;

import com.dallator.css.CssFunction;
import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.dom.declarations.CascadedStyle;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.util.CollectionUtils;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.scope.NameHolder;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * <p>
 * Counter resets, sets and increments of a layout box.
 * </p>
 */
public class CounterData extends NameHolder {

    /**
     * Name to start value, from counter-reset without the predefined names, merged with
     * ro-counter-reset.
     */
    private Map<String, Integer> resets;
    /**
     * Names reset by reversed(name) without a value; their start is counted from their scope.
     */
    private Set<String> reversedResets;
    /**
     * Each entry is either [value] or [value, condition type, condition value], as written by
     * putRoSet and putRoCondition.
     */
    private Map<String, Integer[]> roSets;
    private Map<String, Integer> sets;
    private Map<String, Integer> increments;

    public CounterData(LayoutBox node) {
        CascadedStyle style = node.getBoxInfo();
        resets = parseResets(style);
        roSets = parseRoSets(style);
        sets = parseSets(style);
        increments = parseIncrements(node, style);
        // Must run after the four maps are assigned, since it reads all of them.
        names = collectNames();
    }


    private Map<String, Integer> parseResets(CascadedStyle style) {
        Map<String, Integer> defaultResets =
                parseCounterMap(style, CssProperty.COUNTER_RESET);

        // Only the standard property loses "pages" and "footnotes"; the ro-counter-reset map below
        // keeps them.
        removeDefaults(defaultResets);

        Map<String, Integer> roResets =
                parseCounterMap(style, CssProperty.RO_COUNTER_RESET);

        // Either map can be null here, because parseCounterMap returns null for none or an absent
        // value.
        return CollectionUtils.mergeMaps(defaultResets, roResets);
    }

    /**
     * A single identifier resets to 0. In a list, each name or reversed(name) may be followed by a
     * number giving its start value, and a name without one starts at 0.
     */
    private Map<String, Integer> parseCounterMap(CascadedStyle style,
                                                 CssProperty property) {
        Map<String, Integer> resets = null;
        ComputedValue value = style.getValue(property);
        if(value != null && !value.isIdentValue(CssKeyword.NONE)) {
            if(value.isIdent()) {
                resets = new LinkedHashMap<String, Integer>(1);
                String name = value.getStringValue();
                resets.put(name, 0);
            } else if(value.isValueList() || value.isFunction(CssFunction.REVERSED)) {
                for(int j = 0; j < value.getItemCount(); j++) {
                    ComputedValue counterValue = value.getItemAt(j);
                    boolean reversed = counterValue.isFunction(CssFunction.REVERSED);
                    if(counterValue.isIdent() || reversed) {

                        int setValue = 0;

                        // For reversed(name) the name is taken from the function's parameters.
                        String name = (reversed ? counterValue.getFunctionParams() : counterValue).getStringValue();
                        if(name != null && j + 1 <
                                value.getItemCount()) {
                            counterValue = value.getItemAt(j + 1);
                            if(counterValue.isNumber()) {
                                setValue =
                                        counterValue.
                                                getIntegerValueRounded();
                                // An explicit number cancels the reversed flag, so "reversed(c) 5
                                // d" stores c=5 as a plain reset and d=0, and c does not enter
                                // reversedResets.
                                reversed = false;
                                j++;
                            }
                        }
                        if(resets == null) {
                            resets = new LinkedHashMap<String, Integer>();
                        }
                        if(reversed) {
                            if(reversedResets == null) {
                                reversedResets = new LinkedHashSet<String>();
                            }
                            reversedResets.add(name);
                        } else if(reversedResets != null) {
                            // A later plain reset of a name that was reversed earlier clears the
                            // flag, so the last mention decides both the start value and the
                            // reversal.
                            reversedResets.remove(name);
                        }
                        resets.put(name, setValue);
                    }
                }
            }
        }

        return resets;
    }

    private Map<String, Integer> parseIncrements(LayoutBox node,
                                                 CascadedStyle style) {
        Map<String, Integer> listIncrement = listItemIncrement(node, style);

        Map<String, Integer> defaultIncrements =
                parseIncrementMap(style, CssProperty.COUNTER_INCREMENT);
        // Drops "pages" and "footnotes" from counter-increment only; the box's own footnotes
        // increment in listIncrement and any ro-counter-increment entries are untouched.
        removeDefaults(defaultIncrements);

        Map<String, Integer> roIncrements =
                parseIncrementMap(style, CssProperty.RO_COUNTER_INCREMENT);

        return CollectionUtils.mergeMaps(listIncrement, defaultIncrements,
                roIncrements);
    }


    /**
     * A single identifier increments by 1. In a list, a name followed by a number uses that number
     * and otherwise 1, and repeated names add up, so "a 2 a" gives a=3.
     */
    private Map<String, Integer> parseIncrementMap(CascadedStyle style,
                                                   CssProperty property) {
        ComputedValue value = style.getValue(property);
        Map<String, Integer> increments = null;
        if(value != null && !value.isIdentValue(CssKeyword.NONE)) {
            if(value.isIdent()) {
                String name = value.getStringValue();
                increments = new LinkedHashMap<String, Integer>(1);
	            // The map was just created, so the total here is always 1.
	            Integer total = addCounter(increments, name, 1);
                increments.put(name, total);
            } else if(value.isValueList()) {
                int n = value.getItemCount();
                for(int j = 0; j < n; j++) {
                    ComputedValue element = value.getItemAt(j);
                    // A none keyword inside a list is skipped rather than taken as a name.
                    if(element.isIdent() && !element.isIdentValue(CssKeyword.NONE)) {
                        int inc = 1;
                        if(j + 1 < n) { // we have a next element
                            ComputedValue elementNext = value.getItemAt(j + 1);
                            if(elementNext.isNumber()) {
                                inc = elementNext.getIntegerValueRounded();
                                j++;
                            }
                        }
                        String name = element.getStringValue();
                        if(increments == null) {
                            increments = new LinkedHashMap<String, Integer>();
                        }
                        Integer total = addCounter(increments, name, inc);
                        increments.put(name, total);
                    }
                }
            }
        }
        return increments;
    }

    // the list-item, page and footnotes counters
    private Map<String, Integer> listItemIncrement(LayoutBox node,
                                                   CascadedStyle style) {
        Map<String, Integer> increments = null;

        if(node.isListItem()) {
            if(increments == null) {
                increments = new LinkedHashMap<String, Integer>();
            }
            increments.put("list-item", 1);
        }
        // each page increments the page counter by one; a counter-increment of page in its style
        // replaces this (merged later)
        if(node.isPage2()) {
            if(increments == null) {
                increments = new LinkedHashMap<String, Integer>();
            }
            increments.put("page", 1);
        }
        // each footnote call counts itself in the footnotes counter, which its ::footnote-call
        // and its body's ::footnote-marker show
        if(node.isFootnoteCall()) {
            if(increments == null) {
                increments = new LinkedHashMap<String, Integer>();
            }
            increments.put("footnotes", 1);
        }

        return increments;
    }

    /**
     * Returns the stored amount plus increment, or just increment when the key is absent, without
     * storing it; a stored 2 plus 3 returns 5.
     */
    private Integer addCounter(Map<String, Integer> increments,
	                          String key, int increment) {
        Integer start = increments.get(key);
        if(start != null) {
            return start + increment;
        }
        return increment;
    }

    // removes predefined counters
    private void removeDefaults(Map<String, Integer> map) {
        if(map != null) {
            map.remove("pages");
            map.remove("footnotes");
        }
    }

    // a value may be followed by a condition function
    private Map<String, Integer[]> parseRoSets(CascadedStyle style) {
        // In list form each name takes an optional number, and after the number an optional
        // function that becomes a condition. "a 3 ro-less(5) b" gives a=[3, CONDITION_LESS, 5] and
        // b=[0].
        Map<String, Integer[]> conditionalSets = null;
        ComputedValue sets = style.getValue(CssProperty.RO_COUNTER_SET);
        if(sets != null && !sets.isIdentValue(CssKeyword.NONE)) {
            if(sets.isIdent()) {
                String name = sets.getStringValue();
                conditionalSets = new LinkedHashMap<String, Integer[]>(1);
                putRoSet(conditionalSets, name, 0);
            } else if(sets.isValueList()) {
                int n = sets.getItemCount();
                for(int j = 0; j < n; j++) {
                    ComputedValue element = sets.getItemAt(j);
                    if(element.isIdent()) {
                        String name = element.getStringValue();
                        int setValue = 0;
                        if(name != null) {
                            if(j + 1 < n && sets.getItemAt(j + 1).isNumber()) {
                                ComputedValue elementNext = sets.getItemAt(j + 1);
                                setValue = elementNext.getIntegerValueRounded();
                                if(j + 2 < n) {
                                    ComputedValue elementPlus = sets.getItemAt(j + 2);
                                    // Any function counts here; one that conditionType does not
                                    // know is stored as KIND_NONE, which CounterValue.setCondition
                                    // treats as no condition.
                                    if(elementPlus.isFunction()) {
                                        conditionalSets = putRoCondition(conditionalSets,
                                                name, setValue,
                                                conditionType(elementPlus),
                                                conditionValue(elementPlus));
                                        // Together with the j++ below, this skips both the number
                                        // and the function.
                                        j++;
                                    } else {
                                        conditionalSets = putRoSet(conditionalSets,
                                                name, setValue);
                                    }
                                } else {
                                    conditionalSets = putRoSet(conditionalSets, name,
                                            setValue);
                                }
                                j++;
                            } else {
                                // a name not followed by a number, or the last item, is set to 0
                                conditionalSets = putRoSet(conditionalSets, name,
                                        setValue);
                            }
                        }
                    }
                }
            }
        }
        return conditionalSets;
    }

    /**
     * Creates the map on first use and returns it, so callers must keep the returned reference.
     */
    private Map<String, Integer[]> putRoSet(Map<String, Integer[]> roSets, String name,
                                            int setValue) {
        Integer[] setValueArray = new Integer[1];
        setValueArray[0] = setValue;
        if(roSets == null) {
            roSets = new LinkedHashMap<String, Integer[]>();
        }
        roSets.put(name, setValueArray);
        return roSets;
    }

    private Map<String, Integer[]> putRoCondition(Map<String, Integer[]> roSets, String name,
                                                  int setValue,
                                                  int conditionType,
                                                  int conditionValue) {
        Integer[] setValueArray = new Integer[3];
        setValueArray[0] = setValue;
        setValueArray[1] = conditionType;
        setValueArray[2] = conditionValue;
        if(roSets == null) {
            roSets = new LinkedHashMap<String, Integer[]>();
        }
        roSets.put(name, setValueArray);
        return roSets;
    }

    private int conditionType(ComputedValue function) {
        if(function.isFunction(CssFunction.RO_LESS)) {
            return CounterValue.CONDITION_LESS;
        } else if(function.isFunction(CssFunction.RO_EQUAL)) {
            return CounterValue.CONDITION_EQUAL;
        } else if(function.isFunction(CssFunction.RO_GREATER)) {
            return CounterValue.CONDITION_GREATER;
        }
        return CounterValue.KIND_NONE;
    }

    private int conditionValue(ComputedValue function) {
        ComputedValue params = function.getFunctionParams();
        // Only the first parameter of the condition function is read.
        return params.getItemAt(0).getIntegerValue(0);
    }


    /**
     * Same pattern as the read-only sets without conditions: a single identifier, or a listed name
     * without a following number, is set to 0.
     */
    private Map<String, Integer> parseSets(CascadedStyle style) {
        Map<String, Integer> sets = null;
        ComputedValue value = style.getValue(CssProperty.COUNTER_SET);
        if(value != null && !value.isIdentValue(CssKeyword.NONE)) {
            if(value.isIdent()) {
                String name = value.getStringValue();
                sets = putSet(sets, name, 0);
            } else if(value.isValueList()) {
                int n = value.getItemCount();
                for(int j = 0; j < n; j++) {
                    ComputedValue element = value.getItemAt(j);
                    if(element.isIdent()) {
                        String name = element.getStringValue();
                        int setValue = 0;
                        if(name != null) {
                            if(j + 1 < n) {
                                ComputedValue elementNext = value.getItemAt(j + 1);
                                if(elementNext.isNumber()) {
                                    setValue = elementNext.getIntegerValueRounded();
                                    j++;
                                }
                            }
                            sets = putSet(sets, name, setValue);
                        }
                    }
                }
            }
        }

        return sets;
    }

    private Map<String, Integer> putSet(Map<String, Integer> sets, String name, int setValue) {
        if(sets == null) {
            sets = new LinkedHashMap<String, Integer>();
        }
        sets.put(name, setValue);
        return sets;
    }

    /**
     * Union of the keys in insertion order: resets, read-only sets, sets, then increments. A name
     * found in several maps appears once.
     */
    private String[] collectNames() {
        Set<String> names = null;
        if(resets != null) {
            names = new LinkedHashSet<String>();
            names.addAll(resets.keySet());
        }
        if(roSets != null) {
            if(names == null) {
                names = new LinkedHashSet<String>();
            }
            names.addAll(roSets.keySet());
        }
        if(sets != null) {
            if(names == null) {
                names = new LinkedHashSet<String>();
            }
            names.addAll(sets.keySet());
        }
        if(increments != null) {
            if(names == null) {
                names = new LinkedHashSet<String>();
            }
            names.addAll(increments.keySet());
        }
        if(names != null && names.size() > 0) {
            String[] result = new String[names.size()];
            int count = 0;
            for(String aString : names) {
                result[count] = aString;
                count++;
            }

            return result;
        }
        // Null instead of an empty array when no map has entries; CounterApplier checks for both.
        return null;
    }

    public Map<String, Integer> getResets() {
        return resets;
    }

    public boolean isReversedReset(String name) {
        return reversedResets != null && reversedResets.contains(name);
    }

    public Map<String, Integer[]> getRoSets() {
        return roSets;
    }

    public Map<String, Integer> getSets() {
        return sets;
    }

    public Map<String, Integer> getIncrements() {
        return increments;
    }


    /**
     * Uses only the four parsed maps and the reversed resets, since names is derived from them.
     */
    @Override
    public int hashCode() {
        return Objects.hash(increments, resets, reversedResets, roSets, sets);
    }


    @Override
    public boolean equals(Object obj) {
        if(this == obj) return true;
        if(obj == null) return false;
        if(getClass() != obj.getClass()) return false;
        CounterData other = (CounterData) obj;
        // Compares the same fields as hashCode, so equal objects hash alike.
        return Objects.equals(increments, other.increments) && Objects.equals(resets, other.resets) &&
                Objects.equals(reversedResets, other.reversedResets) &&
                Objects.equals(roSets, other.roSets) && Objects.equals(sets, other.sets);
    }

}
