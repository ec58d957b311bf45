package com.dallator.xml.core.view.css.scope.counter;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.scope.ScopeInfo;

import org.w3c.dom.css.CSSPrimitiveValue;
import org.w3c.dom.css.CSSValue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Information about scope affects of one -ro-counter-manipulator
 */
public class CounterManipulatorInfo extends ScopeInfo
{
    /**
     * Map that stores all counters reset at this manipulator.
     * key: scope name, value: reset value
     */
    private Map<String, Integer> resets;

    /**
     * Map that stores all counters for which a "set request" needs to be
     * handled at this manipulator.
     * key: scope name, value: set value
     */
    private Map<String, Integer[]> sets;

    /**
     * Map that stores all counters of which a "increment request" needs to be
     * handled at this manipulator.
     * key: scope name, value: increment value
     */
    private Map<String, Integer> increments;

    /**
     * Constructor
     * 
     * @param manipulator The manipulator for which this info was created.
     */
    public CounterManipulatorInfo(BoxViewNode manipulator)
    {
        ComputedCSSStyleDeclaration declaration = manipulator.getComputedStyle();
        this.resets = parseResets(declaration);
        this.sets = parseSets(declaration);
        this.increments = parseIncrements(declaration);
        // This must run after resets, sets and increments are parsed, because the names are
        // collected from those three maps.
        this.scopeNames = getScopeNames2();
    }

    /**
     * Parse the 'counter-reset' or '-ro-counter-reset' value.
     */
    Map<String, Integer> parseResets(ComputedCSSStyleDeclaration declaration)
    {
        Map<String, Integer> map = parseResetValues(declaration, "counter-reset");
        // Reserved names are removed only from the standard property. The -ro- property may still
        // set "pages" and "footnotes".
        removeReservedCounters(map);

        Map<String, Integer> roMap = parseResetValues(declaration, "-ro-counter-reset");
        if (roMap != null)
        {
            if (map == null)
            {
                map = roMap;
            }
            else
            {
                // For a counter named in both properties, the -ro- value replaces the standard
                // one.
                map.putAll(roMap);
            }
        }

        return map;
    }

    /**
     * Parse the given declaration for the requested property, returning the
     * contained values.
     *
     * @return Map with entries of the values, or null if no such property was
     *         set.
     */
    private Map<String, Integer> parseResetValues(ComputedCSSStyleDeclaration declaration, String propertyName)
    {
        Map<String, Integer> map = null;
        
        CSSValueImpl resetValue =
                (CSSValueImpl)declaration.getPropertyCSSValueSimple(propertyName);

        // A value that is a plain number string is ignored completely.
        if ((resetValue != null) && !resetValue.isNumericalStringValue(CSSPrimitiveValue.CSS_NUMBER))
        {
            CSSValueImpl cssValue = resetValue;
            short cssValueType = cssValue.getCssValueType();
            
            if (cssValueType == CSSValue.CSS_PRIMITIVE_VALUE && cssValue.getPrimitiveType() == CSSPrimitiveValue.CSS_IDENT)
            {
                map = new HashMap<String, Integer>(1);
                // A lone identifier resets that counter to 0.
                map.put(cssValue.getStringValue(), new Integer(0));
            }
            else if (cssValueType == CSSValue.CSS_VALUE_LIST)
            {
                for (int i = 0; i < cssValue.getLength(); i++)
                {
                    CSSValueImpl resetItem = (CSSValueImpl)cssValue.item(i);
                    if (resetItem.getCssValueType() == CSSValue.CSS_PRIMITIVE_VALUE && resetItem.getPrimitiveType() == CSSPrimitiveValue.CSS_IDENT)
                    {
                        String resetCounterName = resetItem.getStringValue();

                        int resetCounterValue = 0;
                        // A number that follows an identifier is its reset value, truncated to
                        // int, so "a 2.7" gives 2. A name without a number gets 0.
                        if (resetCounterName != null && i+1 < cssValue.getLength())
                        {
                            CSSValueImpl nextResetItem = (CSSValueImpl)cssValue.item(i+1);
                            if (nextResetItem.getCssValueType() == CSSValue.CSS_PRIMITIVE_VALUE && nextResetItem.getPrimitiveType() == CSSPrimitiveValue.CSS_NUMBER)
                            {
                                resetCounterValue = (int)nextResetItem.getFloatValue((short)CSSPrimitiveValue.CSS_NUMBER);
                            }
                        }

                        if (map == null)
                        {
                            map = new HashMap<String, Integer>();
                        }

                        // When a name appears twice, the later entry wins: "a 1 a 5" resets a to
                        // 5.
                        map.put(resetCounterName, new Integer(resetCounterValue));
                    }
                }
            }
        }

        return map;
    }

    /**
     * Parse the 'counter-increment' or '-ro-counter-increment' value.
     */
    Map<String, Integer> parseIncrements(ComputedCSSStyleDeclaration declaration)
    {
        Map<String, Integer> map = parseIncrementValues(declaration, "counter-increment");
        // As with resets, only the standard property is stripped of the reserved names.
        removeReservedCounters(map);

        Map<String, Integer> roMap = parseIncrementValues(declaration, "-ro-counter-increment");
        if (roMap != null)
        {
            if (map == null)
            {
                map = roMap;
            }
            else
            {
                // An -ro- increment replaces the standard increment for the same name; the two are
                // not added together.
                map.putAll(roMap);
            }
        }

        return map;
    }

    /**
     * Parse the given declaration for the requested property, returning the
     * contained values.
     *
     * @return Map with entries of the values, or null if no such property was
     *         set.
     */
    private Map<String, Integer> parseIncrementValues(ComputedCSSStyleDeclaration declaration, String propertyName)
    {
        Map<String, Integer> map = null;

        CSSValueImpl incrementValue = (CSSValueImpl)declaration.getPropertyCSSValueSimple(propertyName);
        if ((incrementValue != null) && !incrementValue.isNumericalStringValue(CSSPrimitiveValue.CSS_NUMBER))
        {
            CSSValueImpl cssValue = incrementValue;
            short cssValueType = cssValue.getCssValueType();

            if (cssValueType == CSSValue.CSS_PRIMITIVE_VALUE && cssValue.getPrimitiveType() == CSSPrimitiveValue.CSS_IDENT)
            {
                String incrementCounterName = cssValue.getStringValue();

                int incrementCounterValue = 1;
                
                map = new HashMap<String, Integer>(1);
                // The map was just created, so the sum here is always the default of 1.
                map.put(incrementCounterName, sumCounterValue(map, incrementCounterName, incrementCounterValue));
            }
            else if (cssValueType == CSSValue.CSS_VALUE_LIST)
            {
                for (int i = 0; i < cssValue.getLength(); i++)
                {
                    CSSValueImpl resetItem = (CSSValueImpl)cssValue.item(i);
                    if (resetItem.getCssValueType() == CSSValue.CSS_PRIMITIVE_VALUE && resetItem.getPrimitiveType() == CSSPrimitiveValue.CSS_IDENT)
                    {
                        int incrementCounterValue = 1;

                        String incrementCounterName = resetItem.getStringValue();
                        // "none" is skipped only inside a list. A lone identifier "none" would be
                        // stored as a counter name.
                        if (incrementCounterName != null && !incrementCounterName.equalsIgnoreCase("none"))
                        {
                            if (i+1 < cssValue.getLength())
                            {
                                CSSValueImpl nextincrementItem = (CSSValueImpl)cssValue.item(i+1);
                                if (nextincrementItem.getCssValueType() == CSSValue.CSS_PRIMITIVE_VALUE && nextincrementItem.getPrimitiveType() == CSSPrimitiveValue.CSS_NUMBER)
                                {
                                    incrementCounterValue = (int)nextincrementItem.getFloatValue((short)CSSPrimitiveValue.CSS_NUMBER);
                                }
                            }
                            incrementCounterName = resetItem.getStringValue();
                            
                            if (map == null)
                            {
                                map = new HashMap<String, Integer>();
                            }

                            // Repeated names add up: "a 2 a 3" increments a by 5, and "a a" by 2.
                            map.put(incrementCounterName, sumCounterValue(map, incrementCounterName, incrementCounterValue));
                        }
                    }
                }
            }
        }

        return map;
    }

    /**
     * If map contains a value for name, add it to the given integer.
     * Otherwise return the given integer.
     * 
     * @param map Map with keys to String and values to Integer objects.
     * @param name The key to search for in the map.
     * @param sum The number to add to the found integer.
     */
    private Integer sumCounterValue(Map<String, Integer> map, String name, int sum)
    {
        // Missing names count as 0; the map is not changed here.
        Integer integer = (Integer)map.get(name);
        if (integer != null)
        {
            return new Integer(integer.intValue() + sum);
        }
        else
        {
            return new Integer(sum);
        }
    }

    /**
     * Remove all counters from the map that hold a reserved counter name.
     */
    private void removeReservedCounters(Map<String, Integer> incrementMap)
    {
        if (incrementMap != null)
        {
            // "pages" and "footnotes" are managed internally, so author rules cannot change them
            // through this property.
            incrementMap.remove(CounterManager.TOTAL_PAGES_COUNTER_NAME);
            incrementMap.remove(CounterManager.FOOTNOTE_COUNTER_NAME);
        }
    }

    /**
     * Parse the '-ro-counter-set' value.
     */
    private Map<String, Integer[]> parseSets(ComputedCSSStyleDeclaration declaration)
    {
        Map<String, Integer[]> setMap = null;

        CSSValueImpl setValue = (CSSValueImpl)declaration.getPropertyCSSValueSimple("-ro-counter-set");
        if ((setValue != null) && !setValue.isNumericalStringValue(CSSPrimitiveValue.CSS_NUMBER))
        {
            CSSValueImpl cssValue = setValue;
            short cssValueType = cssValue.getCssValueType();
            if (cssValueType == CSSValue.CSS_PRIMITIVE_VALUE && cssValue.getPrimitiveType() == CSSPrimitiveValue.CSS_IDENT)
            {
                setMap = new HashMap<String, Integer[]>(1);
                // A lone identifier sets the counter to 0 without any comparison.
                setMap = addSetValue(setMap, setValue.getStringValue(), 0);
            }
            else if (cssValueType == CSSValue.CSS_VALUE_LIST)
            {
                int listLength = cssValue.getLength(); 
                for (int i = 0; i < listLength; i++)
                {
                    CSSValueImpl setItem = (CSSValueImpl)cssValue.item(i);
                    if (setItem.getCssValueType() == CSSValue.CSS_PRIMITIVE_VALUE && setItem.getPrimitiveType() == CSSPrimitiveValue.CSS_IDENT)
                    {
                        String setCounterName = setItem.getStringValue();
                        
                        int setCounterValue = 0;

                        if (setCounterName != null)
                        {
                            // Inside a list, a name in the last position is dropped, so "a 1 b"
                            // sets only a.
                            if (i+1 < listLength)
                            {
                                CSSValueImpl nextSetItem = (CSSValueImpl)cssValue.item(i+1);
                                if (nextSetItem.getCssValueType() == CSSValue.CSS_PRIMITIVE_VALUE && nextSetItem.getPrimitiveType() == CSSPrimitiveValue.CSS_NUMBER)
                                {
                                    setCounterValue = (int)nextSetItem.getFloatValue((short)CSSPrimitiveValue.CSS_NUMBER); 

                                    CSSValueImpl setFunction = null;
                                    if (i+2 < listLength)
                                    {
                                        CSSValueImpl setChScontrolItem = (CSSValueImpl)cssValue.item(i+2);
                                        // The third item is taken as the condition only when its
                                        // primitive type code matches this value; otherwise the
                                        // set has no condition.
                                        if (setChScontrolItem.getCssValueType() == CSSValue.CSS_PRIMITIVE_VALUE && setChScontrolItem.getPrimitiveType() == 32767)
                                        {
                                            setFunction = setChScontrolItem;
                                        }
                                    }

                                    if (setFunction != null)
                                    {
                                        int comparison = parseComparison(setFunction);
                                        int setCheckValue = parseComparisonValue(setFunction);
                                        
                                        setMap = addSetValueWithComparison(setMap, setCounterName, setCounterValue, comparison, setCheckValue);
                                    }
                                    else
                                    {
                                        setMap = addSetValue(setMap, setCounterName, setCounterValue);
                                    }
                                }
                                else
                                {
                                    setMap = addSetValue(setMap, setCounterName, setCounterValue);
                                }
                            }

                        }
                    }
                }
            }
        }

        return setMap;
    }

    /**
     * Add or replace the given set-request.
     * 
     * @param setMap The data structure that contains all requested set values.
     * @param name Name of the counter.
     * @param value The value this counter should be set to.
     */
    private Map<String, Integer[]> addSetValue(Map<String, Integer[]> setMap, String name, int value)
    {
        // A set without a condition is stored as one element, the target value. Later code tells
        // the two forms apart by the array length.
        Integer[] values = new Integer[1];
        values[0] = new Integer(value);
        if (setMap == null)
        {
            setMap = new HashMap<String, Integer[]>();
        }

        setMap.put(name, values);
        
        return setMap;
    }

    /**
     * Store the requested data in a structure accessible through the name of
     * the -ro-counter.
     * 
     * @param setMap The data structure that contains all requested set values.
     * @param name Name of the counter.
     * @param value The value this counter should be set to.
     * @param comparison The code of the comparison operator.
     * @param comparisonValue The value to compare with.
     */
    private Map<String, Integer[]> addSetValueWithComparison(Map<String, Integer[]> setMap, String name, int value, int comparison, int comparisonValue)
    {
        // Layout of the array: [0] target value, [1] comparison code from parseComparison, [2]
        // value compared against.
        Integer[] values = new Integer[3];
        values[0] = new Integer(value);
        values[1] = new Integer(comparison);
        values[2] = new Integer(comparisonValue);

        if (setMap == null)
        {
            setMap = new HashMap<String, Integer[]>();
        }
        setMap.put(name, values);

        return setMap;
    }

    /**
     * Parse the comparison operator for the -ro-counter-set function.
     * Returns 1 for -ro-less, 2 for -ro-equal, 3 for -ro-greater and 0
     * otherwise.
     *
     * @param roCounterSetFunction  Reference to the function. Mustn't be null.
     */
    private int parseComparison(CSSValueImpl roCounterSetFunction)
    {
        String comparisonValue = roCounterSetFunction.getStringValue();
        if ("-ro-less".equalsIgnoreCase(comparisonValue))
        {
            return 1;
        }
        else if ("-ro-equal".equalsIgnoreCase(comparisonValue))
        {
            return 2;
        }
        else if ("-ro-greater".equalsIgnoreCase(comparisonValue))
        {
            return 3;
        }

        // An unknown operator gives 0, but the set is still stored with a condition.
        return 0;
    }

    /**
     * Parse the comparison value for the -ro-counter-set function.
     * 
     * @param roCounterSetFunction The parsed representation of '-ro-counter-set'.  
     */
    private int parseComparisonValue(CSSValueImpl roCounterSetFunction)
    {
        return roCounterSetFunction.getParameter(0).getIntegerValue();
    }

    /**
     * Return the names of scopes used by this manipulator.
     */
    private String[] getScopeNames2()
    {
        Set<String> nameSet = null;
        
        if (this.resets != null)
        {
            nameSet = new HashSet<String>();
            nameSet.addAll(this.resets.keySet());
        }

        if (this.sets != null)
        {
            if (nameSet == null)
            {
                nameSet = new HashSet<String>();
            }
            nameSet.addAll(this.sets.keySet());
        }

        if (this.increments != null)
        {
            if (nameSet == null)
            {
                nameSet = new HashSet<String>();
            }
            nameSet.addAll(this.increments.keySet());
        }

        // Returns null instead of an empty array when this manipulator names no counter.
        if (nameSet != null && nameSet.size() > 0)
        {
            String[] result = new String[nameSet.size()];
            int index = 0;
            Iterator<String> it = nameSet.iterator();
            while (it.hasNext())
            {
                result[index] = ((String)it.next());
                index++;
            }
            return result;
        }
        return null;
    }

    //
    // Accessors
    //
    /**
     * Return the resets defined by this manipulator.
     */
    public Map<String, Integer> getResets()
    {
        return this.resets;
    }

    /**
     * Return the sets defined by this manipulator.
     */
    public Map<String, Integer[]> getSets()
    {
        return this.sets;
    }

    /**
     * Return the increments defined by this manipulator.
     */
    public Map<String, Integer> getIncrements()
    {
        return this.increments;
    }

}
