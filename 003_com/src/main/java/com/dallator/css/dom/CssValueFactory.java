/*
 * Builds non-computed CSSValueImpl values for the StyleValueFactory contract through one shared
 * instance. Creation methods either call a CSSValueImpl constructor directly or first build a
 * LexicalUnitImpl and pass it through createValue(LexicalUnit). Inputs typed as CssValueExt must
 * already be CSSValueImpl: ensureValue, createValueList and toImplArray throw otherwise, while
 * createValue(CssValueExt) returns null instead. Property and function context arguments are
 * accepted but ignored.
 */
package com.dallator.css.dom;

import com.dallator.css.CssFunction;
import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.CssUnit;
import com.dallator.css.parser.LexicalUnitImpl;
import com.dallator.w3c.css.sac.LexicalUnit;

/**
 * A simple implementation of <code>StyleValueFactory</code> that creates non-computed <code>CSSValueImpl</code> values.
 */
public class CssValueFactory implements StyleValueFactory {

  /**
   * The only instance, since the constructor is private.
   */
  public static final CssValueFactory INSTANCE = new CssValueFactory();

  private CssValueFactory() {
  }

  @Override public final boolean isComputedStylesProvider() {
    return false;
  }

  /**
   * Returns its argument unchanged when it is a CSSValueImpl. Any other value, including null,
   * fails the instanceof test and is rejected as a computed value.
   */
  @Override public CssValueExt ensureValue(CssValueExt value) {
    if (!(value instanceof CSSValueImpl)) {
      throw new IllegalStateException("Converting from computed to non-computed");
    }
    return value;
  }

  @Override public CSSValueImpl createEmptyValue() {
    return new CSSValueImpl();
  }

  @Override public CSSValueImpl createIdent(CssKeyword ident) {
    return new CSSValueImpl(ident);
  }

  /**
   * Creates a value from a lexical unit.
   */
  public CSSValueImpl createValue(LexicalUnit lexicalUnit) {
    return new CSSValueImpl(lexicalUnit);
  }

  @Override public CSSValueImpl createDimension(float floatValue, CssUnit unit) {
    return new CSSValueImpl(floatValue, unit);
  }

  /**
   * Both parts must be CSSValueImpl, and null also fails the instanceof test; they go to the
   * two-argument constructor.
   */
  @Override public CSSValueImpl createValueList(CssValueExt value1, CssValueExt value2) {
    if (!(value1 instanceof CSSValueImpl) || !(value2 instanceof CSSValueImpl)) {
      throw new IllegalArgumentException("Can not create a CSS value using computed values");
    }
    return new CSSValueImpl((CSSValueImpl) value1, (CSSValueImpl) value2);
  }

  /**
   * Delegates with commas off and no context.
   */
  @Override public CSSValueImpl createValueList(CssValueExt[] values) {
    return createValueList(values, false, (CssProperty) null);
  }

  /**
   * The context is ignored; only includeCommas reaches the constructor.
   */
  @Override public CSSValueImpl createValueList(CssValueExt[] values, boolean includeCommas, CssProperty context) {
    CSSValueImpl[] valueList = toImplArray(values);
    return new CSSValueImpl(valueList, includeCommas);
  }

  /**
   * Drops the function context and reuses the property overload.
   */
  @Override public CSSValueImpl createValueList(CssValueExt[] values, boolean includeCommas, CssFunction context) {
    return createValueList(values, includeCommas, (CssProperty) null);
  }

  /**
   * A CSSValueImpl[] array is returned as is, so the result shares the caller's array. Otherwise
   * each element is checked and placed into a new array, and the first element that is not a
   * CSSValueImpl, including null, aborts with IllegalArgumentException.
   */
  private CSSValueImpl[] toImplArray(CssValueExt[] values) {
    CSSValueImpl[] valueList;
    if (values instanceof CSSValueImpl[]) {
      valueList = (CSSValueImpl[]) values;
    } else {
      valueList = new CSSValueImpl[values.length];
      for (int i=0; i<values.length; i++) {
        CssValueExt value = values[i];
        if( (value instanceof CSSValueImpl) ) {
          valueList[i] = (CSSValueImpl)value;
        } else {
          throw new IllegalArgumentException("Tried to create a CSSValueImpl from an array that contains non-CSSValueImpl items.");
        }
      }
    }
    return valueList;
  }

  /**
   * The context is ignored; the text goes straight to the String constructor.
   */
  @Override public CSSValueImpl parseValue(String cssAsText, CssProperty context) {
    return new CSSValueImpl(cssAsText);
  }

  @Override public CSSValueImpl createIdentAuto() {
    return createIdent(CssKeyword.AUTO);
  }

  @Override public CSSValueImpl createIdentNone() {
    return createIdent(CssKeyword.NONE);
  }

  /**
   * Unlike the CssValueExt overload, this performs no type checks and builds its result from
   * lexical units.
   */
  @Override public CssValueExt createValueList(CssKeyword value1, CssKeyword value2) {
    // Both keywords become identifier units. The second is created with identImpl1 as its first
    // argument, and the value is built starting from identImpl1.
    final LexicalUnitImpl identImpl1 = LexicalUnitImpl.createIdent(null, value1.toString());
    LexicalUnitImpl.createIdent(identImpl1, value2.toString());
    return createValue(identImpl1);
  }

  /**
   * Input that is not a CSSValueImpl, including null, yields null rather than an exception;
   * otherwise a new CSSValueImpl is constructed from it.
   */
  @Override public CssValueExt createValue(CssValueExt value) {
    if( !(value instanceof CSSValueImpl) ){
      return null;
    } else {
      return new CSSValueImpl((CSSValueImpl) value);
    }
  }

  @Override public CssValueExt createValue(CssValueExt value, CssProperty context) {
    return createValue(value);
  }

  @Override public CssValueExt createValue(CssValueExt value, CssFunction context) {
    return createValue(value);
  }

  @Override public CssValueExt createString(String value) {
    return createValue(LexicalUnitImpl.createString(null, value));
  }

  @Override public CssValueExt createURI(String uri) {
    return createValue(LexicalUnitImpl.createURI(null, uri));
  }

  @Override public CssValueExt createInteger(int value) {
    return createValue(LexicalUnitImpl.createInteger(null, value));
  }

  /**
   * Unlike createInteger, this skips the lexical unit and uses the dimension constructor with
   * CssUnit.NUMBER, the same as createDimension(value, CssUnit.NUMBER).
   */
  @Override public CssValueExt createNumber(float value) {
    return new CSSValueImpl(value, CssUnit.NUMBER);
  }

  @Override public CssValueExt createCustomIdent(String value) {
    return createValue(LexicalUnitImpl.createIdent(null, value));
  }
}
