/*
 * Builds two lookup tables once, when the class loads, for every property in the strict property
 * list. One holds the value parsed from the property's initial-value text; the other holds the
 * computed form made by the plain value factory. The lookup methods read these maps directly and
 * return null for properties that are not in them.
 */
package com.dallator.css.dom.support;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.CssValueFactory;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.css.dom.declarations.ValueFactoryImpl;
import com.dallator.css.properties.CssPropertyValidator;

import java.util.EnumMap;

/**
 * Holds the initial values of CSS properties, both as parsed CSS values and as computed values. They are built once when the class is loaded.
 */
public class InitialValues2 {
	
    public static final EnumMap<CssProperty, CSSValueImpl> INITIAL_VALUES;
    
    public static final EnumMap<CssProperty, ComputedValue> COMPUTED_VALUES;
    
    static {
    	EnumMap<CssProperty, CSSValueImpl> lInitialValues = null;
    	EnumMap<CssProperty, ComputedValue> lComputedValues = null;
    	try {
    		lInitialValues = new EnumMap<CssProperty, CSSValueImpl>(CssProperty.class);
    		lComputedValues = new EnumMap<CssProperty, ComputedValue>(CssProperty.class);

    		// Both maps are filled in the same loop, so a property appears in either map only if
    		// parsing and conversion both got that far.
    		for(CssProperty lProperty : CssPropertyValidator.getStrictProperties()) {
    			String lInitialValueString = lProperty.getInitialValue();
    			CSSValueImpl lInitialCssValue  = CssValueFactory.INSTANCE.parseValue(lInitialValueString, lProperty);
    			lInitialValues.put(lProperty, lInitialCssValue);
    			ComputedValue lComputedValue = ValueFactoryImpl.plainFactory.createValue(lInitialCssValue, lProperty);
    			if(lComputedValue != null) {
    				lComputedValues.put(lProperty, lComputedValue);
    			} else {
    				// InternalError is an Error, not an Exception, so the catch below does not
    				// take it and class initialization fails.
    				throw new InternalError("During initialization of default values, the value '" + lInitialCssValue + "' could not be converted to a computed value.");
    			}
    		}
    	} catch(Exception e) {
    		// After any other exception, the maps keep only the entries added before the failure.
    		e.printStackTrace();
    	}
    	INITIAL_VALUES = lInitialValues;
    	COMPUTED_VALUES = lComputedValues;
    }

    /*
     * Get initial values for a list of css properties.
     * @param aCssPropertyArray
     * @return
     */
    public static final CSSValueImpl[] getInitialValues(CssProperty[] aCssPropertyArray) {
        // Entries keep the order of the input array. The reverse loop does not change the result.
        CSSValueImpl[] lResult = new CSSValueImpl[aCssPropertyArray.length];
        for (int i = aCssPropertyArray.length - 1; i >= 0; i--) {
            lResult[i] = forSpecifiedStyle(aCssPropertyArray[i]);
        }
        return lResult;
    }

    /**
     * Get initial value for a single css property.
     * @param aProperty
     * @return
     */
    public static CSSValueImpl forSpecifiedStyle(CssProperty aProperty) {
        	return INITIAL_VALUES.get(aProperty);
    }

    public static ComputedValue getInitialValue(CssProperty aProperty) {
        	return COMPUTED_VALUES.get(aProperty);
    }
}
