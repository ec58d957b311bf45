/*
 * Base class for immutable computed CSS values. Every setter throws UnsupportedOperationException.
 * The other accessors return neutral answers (null, false, 0 or the supplied default) or throw
 * DOMExceptionImpl, so each subclass overrides only what applies to it. The hash is fixed when the
 * object is built and hashCode is final, so each subclass must pass a hash that agrees with its
 * own equals. A non-list value presents itself as a one-item list through getItemAt and
 * getItemCount. containsUri walks lists, function parameters and bracket groups recursively
 * through those overrides.
 */
package com.dallator.css.dom.declarations;

import com.dallator.css.CssFunction;
import com.dallator.css.CssKeyword;
import com.dallator.css.CssUnit;
import com.dallator.css.dom.CalcTree;
import com.dallator.css.dom.CssValueExt;
import com.dallator.css.dom.DOMExceptionImpl;
import com.dallator.css.dom.RGBColorExt;
import com.dallator.css.dom.RelativeValueResolver;

import java.util.ArrayList;

import org.w3c.dom.DOMException;

/**
 * Represents a resolved value.
 */
public abstract class ComputedValue implements CssValueExt {

    /**
     * Computed once by the subclass constructor and returned as is by hashCode, so any two values
     * equal under equals must receive the same hash here.
     */
    protected final int hash;

    public ComputedValue(int hash) {
        this.hash = hash;
    }

    @Override
    public final short getPrimitiveType() {
        // Final and constant, so no subclass reports a primitive type code through this method;
        // unit information comes from getUnit and the CssUnit overloads instead.
        return 0;
    }

    @Override
    public final void setFloatValue(short unitType, float floatValue) throws DOMException {
        throw new UnsupportedOperationException("The value of a computed value can not be changed.");
    }

    @Override
    public float getFloatValue(short unitType) throws DOMException {
        // Default for values with no numeric form; IntegerValue overrides this to convert its
        // value.
        throw new DOMExceptionImpl((short) 15, 12);
    }

    @Override
    public String getStringValue() throws DOMException {
        throw new DOMExceptionImpl((short) 15, 13);
    }

    @Override
    public final void setStringValue(short stringType, String stringValue) throws DOMException {
        throw new UnsupportedOperationException("The value of a computed value can not be changed.");
    }

    @Override
    public FunctionValue3.CounterData getCounterValue() throws DOMException {
        return null;
    }

    @Override
    public String toString() {
        return getCssText();
    }

    @Override
    public abstract String getCssText();

    @Override
    public final void setCssText(String cssText) throws DOMException {
        throw new UnsupportedOperationException("The value of a computed value can not be changed.");
    }

    /**
     * A list is CSS_VALUE_LIST; anything else, with a unit or without, is CSS_PRIMITIVE_VALUE.
     */
    @Override
    public final short getCssValueType() {
        if (isValueList()) {
            return CSS_VALUE_LIST;
        }
        return CSS_PRIMITIVE_VALUE;
    }

    public ComputedValue resolveRelative(RelativeValueResolver resolver) {
        // Default for values with nothing relative to resolve: the same instance comes back
        // unchanged.
        return this; 
    }

    @Override
    public float getFloatValue(CssUnit unit) throws DOMException {
        throw new DOMExceptionImpl((short) 15, 12);
    }

    @Override
    public float getFloatValue(CssUnit unit, float defaultValue) throws DOMException {
        // The second argument is returned as is here, but IntegerValue's override of this same
        // overload treats it as a DPI and passes it to the unit converter.
        return defaultValue;
    }

    @Override
    public CssFunction getFunctionType() {
        return null;
    }

    @Override
    public String getFunctionName() {
        var functionType = getFunctionType();
        // A value with no function type yields a null name rather than the text "null".
        return functionType != null ? functionType.toString() : null;
    }

    @Override
    public ComputedValue getFunctionParams() {
        return null;
    }

    @Override
    public CssKeyword getIdentValue() {
        return null;
    }

    @Override
    public CssKeyword getIdentValue(CssKeyword defaultValue) {
        return defaultValue;
    }

    @Override
    public int getIntegerValue(int defaultValue) {
        return defaultValue;
    }

    @Override
    public int getIntegerValueRounded() {
        // Converts to NUMBER and rounds to the nearest int. In this base class
        // getFloatValue(CssUnit) throws, so this throws unless a subclass overrides one of the
        // two.
        return Math.round(getFloatValue(CssUnit.NUMBER));
    }

    @Override
    public ComputedValue getItemAt(int itemIndex) {
        // A scalar acts as a one-item list: index 0 is the value itself and any other index gives
        // null, matching getItemCount of 1.
        return itemIndex == 0 ? this : null; 
    }

    @Override
    public int getItemCount() {
        return 1; 
    }

    @Override
    public OperatorType getOperator() {
        return null;
    }

    @Override
    public boolean isSubExpression() {
        return false;
    }

    @Override
    public float getRawFloatValue() {
        return 0f; 
    }

    @Override
    public FunctionValue3.RectData getRectValue() {
        return null;
    }

    @Override
    public RGBColorExt getRGBColorValue() {
        return null;
    }

    public ComputedValue scale(float factor, ValueFactoryImpl context) {
        // Default ignores the factor and returns this; IntegerValue overrides it to build a scaled
        // dimension.
        return this;
    }
    
    @Override
    public ComputedValue getSubExpression() {
        return null;
    }

    @Override
    public ComputedValue[] getSubList(int operatorIndex, OperatorType operatorType) {
        return null;
    }

    @Override
    public int getSubListCount(OperatorType operatorType) {
        return 0;
    }

    @Override
    public ComputedValue getSquareBracketGroup() {
        return null;
    }

    @Override
    public CssUnit getUnit() {
        return null;
    }

    @Override
    public ArrayList<CssValueExt> getValueList(boolean skipOperators) {
        return null;
    }

    @Override
    public CalcTree getCalcTree() {
        return null;
    }

    @Override
    public boolean isColor() {
        return false;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public boolean isFloatValue(CssUnit unit, float defaultDpi) {
        return false;
    }

    @Override
    public boolean isFunction() {
        return false;
    }

    @Override
    public boolean isFunction(CssFunction type) {
        return false;
    }

    @Override
    public boolean isIdent() {
        return false;
    }

    @Override
    public boolean isInherit() {
        return isIdentValue(CssKeyword.INHERIT);
    }

    @Override
    public boolean isSquareBracketGroup() {
        return false;
    }

    @Override
    public boolean isString() {
        return false;
    }

    @Override
    public boolean isStringOrIdent() {
        return false;
    }

    @Override
    public boolean isURI() {
        return false;
    }

    @Override
    public boolean isValueList() {
        return false;
    }

    @Override
    public boolean isZeroDimension() {
        return false;
    }

    @Override
    public final int hashCode() {
        // Final, so the hash given to the constructor is the only hash a value can report.
        return hash;
    }

    @Override
    public abstract boolean equals(Object obj);

    /**
     * Recursive search for a url value; a node that is a URI answers true at once, without looking
     * inside it.
     */
    boolean containsUri() {
        if (isURI()) {
            return true;
        } else if (isValueList()) {
            // Stops at the first item that contains a URI; an empty list falls through to false.
            for (var index = 0; index < getItemCount(); index++) {
                if (getItemAt(index).containsUri()) {
                    return true;
                }
            }
        } else if (isFunction()) {
            var params = getFunctionParams();
            // Only the parameters are searched; a function with null parameters holds no URI.
            return params != null ? params.containsUri() : false;
        } else if (isSquareBracketGroup()) {
            var sbgContent = getSquareBracketGroup();
            // A bracket group is searched through its content value; null content counts as no
            // URI.
            return sbgContent != null ? sbgContent.containsUri() : false;
        }
        return false;
    }

}
