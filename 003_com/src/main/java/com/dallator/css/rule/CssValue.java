/*
 * Models one CSS value whose meaning lives entirely in the single `value` field. That field holds
 * one of four things: a parser lexical unit (usually CssFunctionParameters), an ArrayList of child
 * CssValue items for a multi-part value, a wrapper (RectValue, RgbValue, CounterValue,
 * CalcFunctionValue) built from a function unit, or null while a deferred value is unset.
 * Constructors pick the form either from a lexical chain or by running text through
 * CssParserFactory and keeping only the parsed object's field. Every accessor then dispatches on
 * the runtime kind of `value`, and typed getters throw CssDomException when the kind does not
 * match. List children are linked back with setParent(this), and the parse and float setters fire
 * StyleChangeEvent.
 */
package com.dallator.css.rule;

import com.dallator.css.ColorSpaces2;
import com.dallator.css.CssFunction;
import com.dallator.css.CssKeyword;
import com.dallator.css.CssKeywords;
import com.dallator.css.CssUnit;
import com.dallator.css.CssUnits;
import com.dallator.css.dom.CalcTree;
import com.dallator.css.dom.CounterExt;
import com.dallator.css.dom.CssValueExt;
import com.dallator.css.dom.RGBColorExt;
import com.dallator.css.dom.RectExt;
import com.dallator.css.dom.support.UnitConverter;
import com.dallator.css.parser.PositionedInputSource;
import com.dallator.cssom.core.PropertyKeys;
import com.dallator.css.parser2.CssFunctionParameters;
import com.dallator.css.parser2.CssParserFactory;
import com.dallator.css.rule.event.StyleChangeEvent;
import com.dallator.cssom.serialization.CssSerializable;
import com.dallator.cssom.serialization.CssWriter;
import com.dallator.cssom.util.CssObjectUtils;
import com.dallator.w3c.css.sac.InputSource;
import com.dallator.w3c.css.sac.LexicalUnit;
import com.dallator.w3c.css.sac.Locator;
import com.dallator.w3c.dom.css.CSSPrimitiveValue;
import com.dallator.w3c.dom.css.CSSValue;
import com.dallator.w3c.dom.css.CSSValueList;
import com.dallator.xml.core.bom.script.annotations.HideFromJs;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.w3c.dom.DOMException;

public class CssValue extends AbstractCssObject implements CssValueExt, CSSValueList, CssSerializable {

	private static final long serialVersionUID = 406281136418322579L;

	/**
	 * Shared parser used only by parseCssText; setCssText builds its own factory on each call
	 * instead.
	 */
	private static final CssParserFactory parser = new CssParserFactory();

	/**
	 * Function types that the lexical-unit constructor wraps in CalcFunctionValue when they arrive
	 * with parameters; any other generic function stays a raw lexical unit.
	 */
	private static final EnumSet<CssFunction> supportedFunctionTypes = EnumSet.of(CssFunction.XHTML, CssFunction.RO_LINEAR_GRADIENT,
			CssFunction.RO_RADIAL_GRADIENT,
			CssFunction.RO_REPEATING_LINEAR_GRADIENT, CssFunction.RO_REPEATING_RADIAL_GRADIENT, CssFunction.LINEAR_GRADIENT,
			CssFunction.RADIAL_GRADIENT, CssFunction.REPEATING_LINEAR_GRADIENT,
			CssFunction.REPEATING_RADIAL_GRADIENT, CssFunction.MATRIX, CssFunction.TRANSLATE, CssFunction.TRANSLATEX,
			CssFunction.TRANSLATEY, CssFunction.SCALE, CssFunction.SCALEX, CssFunction.SCALEY, CssFunction.ROTATE, CssFunction.SKEW,
			CssFunction.SKEWX, CssFunction.SKEWY, CssFunction.RO_ATTR, CssFunction.RO_ATTR_DATE, CssFunction.CALC, CssFunction.MINMAX,
			CssFunction.FIT_CONTENT, CssFunction.REPEAT, CssFunction.SYMBOLS);

	/**
	 * Property key carried by the StyleChangeEvent that setUnitValue fires, paired with the old
	 * and new value objects.
	 */
	private static final String VALUE_KEY = "_value";

	/**
	 * Pseudo primitive-type code tested by isFunction, isFunctionValue and isColor. The lexical
	 * switch in getPrimitiveType never returns it, so it can only come from
	 * getUnit().getTypeCode().
	 */
	public static final short FUNCTION_TYPE = 32767;

	/**
	 * Pseudo primitive-type code behind isSubExpression. Like FUNCTION_TYPE it can only come from
	 * a unit's type code, because the lexical switch maps SAC_SUB_EXPRESSION to CSS_STRING.
	 */
	public static final short SUB_EXPRESSION_TYPE = 32766;

	/**
	 * Read by every method through instanceof checks, so a new kind stored here must also be
	 * handled in getPrimitiveType, getCssValueType and serialize.
	 */
	private Object value;

	public Object getValue() {
		return value;
	}

	/**
	 * Replaces the content directly; unlike the constructors it neither sets a parent nor fires a
	 * change event.
	 */
	public void setValue(Object value) {
		this.value = value;
	}

	/**
	 * pInList true, or a unit with no successor, makes this value stand for that single unit;
	 * otherwise the whole chain from the unit onward becomes a list. For "1px solid red" with
	 * pInList false, parseUnitList builds three children, each with pInList true so they do not
	 * split again.
	 */
	public CssValue(LexicalUnit lexicalUnit, boolean pInList) {
		LexicalUnit firstParam = null;
		try {
			// Some units throw here instead of returning null; that case is treated as having no
			// parameters, so the unit is stored unwrapped.
			firstParam = lexicalUnit.getParameters();
		} catch (IllegalStateException e) {
			// parameters not available; treated as none
		}
		if (pInList || lexicalUnit.getNextLexicalUnit() == null) {
			// Only units that have parameters are wrapped. The casts require the parser's
			// CssFunctionParameters implementation.
			if (firstParam != null) {
				switch (lexicalUnit.getLexicalUnitType()) {
				case LexicalUnit.SAC_RECT_FUNCTION:
					value = new RectValue((CssFunctionParameters) lexicalUnit, (CssFunctionParameters) firstParam);
					break;
				case LexicalUnit.SAC_COUNTER_FUNCTION:
					value = new CounterValue(false, (CssFunctionParameters) lexicalUnit, (CssFunctionParameters) firstParam);
					break;
				case LexicalUnit.SAC_COUNTERS_FUNCTION:
					value = new CounterValue(true, (CssFunctionParameters) lexicalUnit, (CssFunctionParameters) firstParam);
					break;
				case LexicalUnit.SAC_RGBCOLOR:
					value = new RgbValue((CssFunctionParameters) lexicalUnit, (CssFunctionParameters) firstParam);
					break;
				// A generic function is first kept as the raw unit and is replaced by a
				// CalcFunctionValue only when its type is in supportedFunctionTypes. For example,
				// calc(...) is wrapped, while a function with no recognised type stays a lexical
				// unit.
				case LexicalUnit.SAC_FUNCTION:
					value = lexicalUnit;
					CssFunction functionType = ((CssFunctionParameters) value).getFunctionType();
					if (functionType != null && supportedFunctionTypes.contains(functionType)) {
						value = new CalcFunctionValue((CssFunctionParameters) value);
					}
					break;
				default:
					value = lexicalUnit;
				}
			} else {
				value = lexicalUnit;
			}
		} else {
			value = parseUnitList(lexicalUnit);
		}
		// CalcFunctionValue is a CssValue (getLexicalUnit casts it to one), so a wrapped
		// calc-style function is attached here as this value's child.
		if (value instanceof CssValue) {
			((CssValue) value).setParent(this);
		}
		// Copies the source position from the original unit into this object's properties, so it
		// survives even when the unit is replaced by a wrapper or list.
		if (lexicalUnit instanceof CssFunctionParameters) {
			Locator loc = ((CssFunctionParameters) lexicalUnit).getLocator();
			if (loc != null) {
				putProperty(PropertyKeys.LOCATOR, loc);
			}
		}
	}

	/**
	 * Builds an identifier unit from the keyword's toString and then follows the single-unit path.
	 */
	public CssValue(CssKeyword pIdent) {
		this(CssFunctionParameters.createIdent(null, pIdent.toString()), false);
	}

	public CssValue(LexicalUnit value) {
		this(value, false);
	}

	/**
	 * Goes through setUnitValue, so a change event is already fired while the object is being
	 * constructed.
	 */
	public CssValue(float argValue, short primitiveType) {
		setFloatValue(primitiveType, argValue);
	}

	/**
	 * Same path as the short-code variant, but it skips the unit lookup.
	 */
	public CssValue(float argValue, CssUnit unit) {
		setUnitValue(unit, argValue);
	}

	/**
	 * Two-item list. Both instanceof tests pass for any non-null argument, and a null argument is
	 * still added to the list but is not parented.
	 */
	public CssValue(CssValue val, CssValue val2) {
		List<CssValue> l = new ArrayList<CssValue>(2);
		l.add(val);
		l.add(val2);
		if (val instanceof CssValue) {
			((CssValue) val).setParent(this);
		}
		if (val2 instanceof CssValue) {
			((CssValue) val2).setParent(this);
		}
		value = l;
	}

	/**
	 * Copy constructor. A list is rebuilt item by item through recursive copies, and every list
	 * built in this class is an ArrayList, so the first branch covers them all.
	 */
	public CssValue(CssValue otherValue) {
		Object oval = otherValue.value;
		if (oval instanceof ArrayList) {
			@SuppressWarnings("unchecked")
			List<CssValue> l = (List<CssValue>) oval;
			int sz = l.size();
			List<CssValue> createdList = new ArrayList<CssValue>(sz);
			value = createdList;
			for (int i = 0; i < sz; i++) {
				CssValue createdValue = new CssValue(l.get(i));
				createdValue.setParent(this);
				createdList.add(createdValue);
			}
		} else if (oval instanceof CssFunctionParameters) {
			// Parameter units are duplicated with no preceding unit, and the copy takes the
			// source's parent rather than becoming its child.
			value = CssFunctionParameters.copy((LexicalUnit) null, (CssFunctionParameters) oval);
			setParent(otherValue.getParent());
		} else {
			// Any other content, such as a rect or colour wrapper, is shared by reference. A
			// nested CssValue is re-parented to this copy, so the source's child then points at
			// the copy as its parent.
			value = oval;
			if (value instanceof CssValue) {
				setParent(otherValue.getParent());
				((CssValue) value).setParent(this);
			}
		}
	}

	/**
	 * Adopts the given items as they are, without copying, and re-parents each one; a null element
	 * throws NullPointerException at setParent.
	 */
	public CssValue(CssValue[] values) {
		int ln = values.length;
		List<CssValue> l = new ArrayList<CssValue>(ln);
		value = l;
		for (int i = 0; i < ln; i++) {
			l.add(values[i]);
			values[i].setParent(this);
		}
	}

	/**
	 * Flattens the arguments: each one contributes its items, and a non-list contributes itself
	 * through getItemAt. With comma true, a comma unit goes between argument groups but not after
	 * the last. For example, [a b] and [c] give a, b, ",", c.
	 */
	public CssValue(CssValue[] values, boolean comma) {
		int ln = values.length;
		List<CssValue> l = new ArrayList<CssValue>(ln);
		value = l;
		for (int i = 0; i < ln; i++) {
			CssValue aValue = values[i];
			for (int j = 0; j < aValue.getItemCount(); j++) {
				CssValue singleValue = aValue.getItemAt(j);
				l.add(singleValue);
				singleValue.setParent(this);
			}
			if (comma && i < ln - 1) {
				CssValue commaVal = new CssValue(CssFunctionParameters.createComma(null));
				l.add(commaVal);
				commaVal.setParent(this);
			}
		}
	}

	/**
	 * Parses immediately; null or empty text becomes an empty unit instead of an error.
	 */
	public CssValue(String pText) {
		parseCssText(pText, false);
	}

	public CssValue() {
		this(false);
	}

	/**
	 * pDeferred true leaves `value` null, so isEmpty reports true until content is set; false
	 * stores an empty unit.
	 */
	public CssValue(boolean pDeferred) {
		if (!pDeferred) {
			parseCssText(null, false);
		}
	}

	public CssValue(String pText, boolean pList) {
		parseCssText(pText, pList);
	}

	/**
	 * Walks the successor chain starting at lu. Each child is built with pInList true so it wraps
	 * only its own unit, and each child's parent is this value.
	 */
	private List<CssValue> parseUnitList(LexicalUnit lu) {
		List<CssValue> vl = new ArrayList<>();
		while (lu != null) {
			CssValue val = new CssValue(lu, true);
			vl.add(val);
			val.setParent(this);
			lu = lu.getNextLexicalUnit();
		}
		return vl;
	}

	@Override
	public void setCssText(String pText) throws DOMException {
		try {
			StringReader sr = new StringReader(pText);
			InputSource is = new InputSource(sr);
			CssParserFactory fac = new CssParserFactory();
			CssValue val = fac.parseValue(is);
			this.value = val.value;
			fireChange(val.getLastEvent());
		} catch (Exception e) {
			throw new CssDomException(DOMException.SYNTAX_ERR, CssErrorCode.SYNTAX_ERROR, e.getMessage());
		}
	}

	/**
	 * pList chooses list parsing over single-value parsing. In both cases the result is cast to
	 * CssValue and only its `value` field is kept. Parser failures are wrapped as SYNTAX_ERR.
	 */
	private void parseCssText(String pText, boolean pList) throws DOMException {
		try {
			if (pText == null || pText.isEmpty()) {
				value = CssFunctionParameters.createEmpty(null);
			} else {
				PositionedInputSource srcTakingParser = new PositionedInputSource();
				srcTakingParser.setText(pText);
				CssValue val;
				if (pList) {
					val = (CssValue) parser.parseValueList(srcTakingParser);
				} else {
					val = (CssValue) parser.parseValue(srcTakingParser);
				}
				value = val.value;
			}
			// Fired after every successful parse, including the empty-text case.
			StyleChangeEvent evt = new StyleChangeEvent(this, (short) 1, null);
			fireChange(evt);
		} catch (Exception e) {
			throw new CssDomException(DOMException.SYNTAX_ERR, CssErrorCode.SYNTAX_ERROR, e.getMessage());
		}
	}

	@Override
	public short getCssValueType() {
		if (value instanceof List) {
			return CSSValue.CSS_VALUE_LIST;
		}
		if (value instanceof LexicalUnit) {
			LexicalUnit lu = (LexicalUnit) value;
			if (lu.getLexicalUnitType() == LexicalUnit.SAC_INHERIT) {
				return CSSValue.CSS_INHERIT;
			}
			return CSSValue.CSS_PRIMITIVE_VALUE;
		}
		return CSSValue.CSS_PRIMITIVE_VALUE;
	}

	@Override
	public short getPrimitiveType() {
		if (getUnit() != null) {
			return getUnit().getTypeCode();
		}
		if (value instanceof LexicalUnit) {
			LexicalUnit lUnit = (LexicalUnit) value;
			switch (lUnit.getLexicalUnitType()) {
			// inherit is reported as an identifier here, although getCssValueType gives it its own
			// category.
			case LexicalUnit.SAC_INHERIT:
				return CSSPrimitiveValue.CSS_IDENT;
			case LexicalUnit.SAC_INTEGER:
			case LexicalUnit.SAC_REAL:
				return CSSPrimitiveValue.CSS_NUMBER;
			case LexicalUnit.SAC_EM:
				return CSSPrimitiveValue.CSS_EMS;
			case LexicalUnit.SAC_EX:
				return CSSPrimitiveValue.CSS_EXS;
			case LexicalUnit.SAC_PIXEL:
				return CSSPrimitiveValue.CSS_PX;
			case LexicalUnit.SAC_INCH:
				return CSSPrimitiveValue.CSS_IN;
			case LexicalUnit.SAC_CENTIMETER:
				return CSSPrimitiveValue.CSS_CM;
			case LexicalUnit.SAC_MILLIMETER:
				return CSSPrimitiveValue.CSS_MM;
			case LexicalUnit.SAC_POINT:
				return CSSPrimitiveValue.CSS_PT;
			case LexicalUnit.SAC_PICA:
				return CSSPrimitiveValue.CSS_PC;
			case LexicalUnit.SAC_PERCENTAGE:
				return CSSPrimitiveValue.CSS_PERCENTAGE;
			case LexicalUnit.SAC_URI:
				return CSSPrimitiveValue.CSS_URI;
			case LexicalUnit.SAC_COUNTER_FUNCTION:
				return CSSPrimitiveValue.CSS_COUNTER;
			case LexicalUnit.SAC_DEGREE:
				return CSSPrimitiveValue.CSS_DEG;
			case LexicalUnit.SAC_GRADIAN:
				return CSSPrimitiveValue.CSS_GRAD;
			case LexicalUnit.SAC_RADIAN:
				return CSSPrimitiveValue.CSS_RAD;
			case LexicalUnit.SAC_MILLISECOND:
				return CSSPrimitiveValue.CSS_MS;
			case LexicalUnit.SAC_SECOND:
				return CSSPrimitiveValue.CSS_S;
			case LexicalUnit.SAC_HERTZ:
				return CSSPrimitiveValue.CSS_HZ;
			case LexicalUnit.SAC_KILOHERTZ:
				return CSSPrimitiveValue.CSS_KHZ;
			case LexicalUnit.SAC_IDENT:
				return CSSPrimitiveValue.CSS_IDENT;
			case LexicalUnit.SAC_STRING_VALUE:
				return CSSPrimitiveValue.CSS_STRING;
			case LexicalUnit.SAC_ATTR:
				return CSSPrimitiveValue.CSS_ATTR;
			case LexicalUnit.SAC_UNICODERANGE:
			// Unicode ranges, sub-expressions and generic functions all share the string code, so
			// isString is also true for them.
			case LexicalUnit.SAC_SUB_EXPRESSION:
			case LexicalUnit.SAC_FUNCTION:
				return CSSPrimitiveValue.CSS_STRING;
			case LexicalUnit.SAC_DIMENSION:
				return CSSPrimitiveValue.CSS_DIMENSION;
			default:
				return CSSPrimitiveValue.CSS_UNKNOWN;
			}
		}
		// Wrappers are tested only after the LexicalUnit branch, which returns in every case.
		if (value instanceof RectValue) {
			return CSSPrimitiveValue.CSS_RECT;
		}
		if (value instanceof RgbValue) {
			return CSSPrimitiveValue.CSS_RGBCOLOR;
		}
		if (value instanceof CounterValue) {
			return CSSPrimitiveValue.CSS_COUNTER;
		}
		return CSSPrimitiveValue.CSS_UNKNOWN;
	}

	@Override
	public void setFloatValue(short unitType, float floatValue) throws DOMException {
		CssUnit u = CssUnits.unitByCssType(unitType);
		setUnitValue(u, floatValue);
	}

	/**
	 * Always replaces the content with a fresh unit, so a previous list or wrapper is dropped. The
	 * event carries both the old and the new object.
	 */
	public void setUnitValue(CssUnit u, float floatValue) throws DOMException {
		Object old = value;
		if (u != null) {
			value = CssFunctionParameters.createFloat(null, floatValue, u);
		} else {
			value = CssFunctionParameters.createNumber(null, floatValue);
		}
		StyleChangeEvent evt = new StyleChangeEvent(this, VALUE_KEY, old, value);
		fireChange(evt);
	}

	@Override
	public float getFloatValue(short unitType) throws DOMException {
		CssUnit u = CssUnits.unitByCssType(unitType);
		return getFloatValue(u, Float.NaN);
	}

	@Override
	public void setStringValue(short stringType, String stringValue) throws DOMException {
		switch (stringType) {
		case CSSPrimitiveValue.CSS_IDENT:
			value = CssFunctionParameters.createIdent(null, stringValue);
			break;
		case CSSPrimitiveValue.CSS_ATTR:
			throw new CssDomException(DOMException.NOT_SUPPORTED_ERR, CssErrorCode.NOT_IMPLEMENTED);
		case CSSPrimitiveValue.CSS_URI:
			value = CssFunctionParameters.createUri(null, stringValue);
			break;
		case CSSPrimitiveValue.CSS_STRING:
			value = CssFunctionParameters.createString(null, stringValue);
			break;
		default:
			throw new CssDomException(DOMException.INVALID_ACCESS_ERR, CssErrorCode.STRING_ERROR);
		}
	}

	@Override
	public String getStringValue() throws DOMException {
		if (value instanceof LexicalUnit) {
			LexicalUnit lUnit = (LexicalUnit) value;
			if (lUnit.getLexicalUnitType() == LexicalUnit.SAC_IDENT || lUnit.getLexicalUnitType() == LexicalUnit.SAC_STRING_VALUE
					|| lUnit.getLexicalUnitType() == LexicalUnit.SAC_URI || lUnit.getLexicalUnitType() == LexicalUnit.SAC_INHERIT
					|| lUnit.getLexicalUnitType() == LexicalUnit.SAC_ATTR) {
				return lUnit.getStringValue();
			} else if (lUnit.getLexicalUnitType() == LexicalUnit.SAC_FUNCTION) {
				return lUnit.toString();
			}
		} else if (value instanceof List) {
			return null;
		}
		throw new CssDomException(DOMException.INVALID_ACCESS_ERR, CssErrorCode.STRING_ERROR);
	}

	@Override
	public CounterExt getCounterValue() throws DOMException {
		if (value instanceof CounterExt) {
			return (CounterExt) value;
		}
		throw new CssDomException(DOMException.INVALID_ACCESS_ERR, CssErrorCode.COUNTER_ERROR);
	}

	@Override
	public RectExt getRectValue() throws DOMException {
		if (value instanceof RectExt) {
			return (RectExt) value;
		}
		throw new CssDomException(DOMException.INVALID_ACCESS_ERR, CssErrorCode.RECT_ERROR);
	}

	@Override
	public RGBColorExt getRGBColorValue() throws DOMException {
		if (value instanceof RGBColorExt) {
			return (RGBColorExt) value;
		}
		throw new CssDomException(DOMException.INVALID_ACCESS_ERR, CssErrorCode.RGBCOLOR_ERROR);
	}

	@Override
	public int getLength() {
		if (value instanceof List) {
			return ((List<?>) value).size();
		}
		return 0;
	}

	@Override
	public CSSValue item(int index) {
		if (value instanceof List) {
			return (CSSValue) ((List<?>) value).get(index);
		}
		return null;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if ((obj instanceof CSSValue) == false) {
			return false;
		}

		CSSValue cv = (CSSValue) obj;
		return super.equals(obj) && getCssValueType() == cv.getCssValueType() && CssObjectUtils.isEqual(getCssText(), cv.getCssText());
	}

	@Override
	public int hashCode() {
		// Combines the superclass hash with the content object's own hash.
		return CssObjectUtils.combineHash(super.hashCode(), value);
	}

	@SuppressWarnings("unchecked")
	@HideFromJs
	public LexicalUnit getLexicalUnit() {
		if (value instanceof LexicalUnit) {
			return (LexicalUnit) value;
		}
		if (value instanceof CalcFunctionValue) {
			return ((CssValue) value).getLexicalUnit();
		}
		if (value instanceof ArrayList) {
			// find the first item backed by a lexical unit and walk back from it
			// to the unit at the start of the list
			ArrayList<CssValue> vals = (ArrayList<CssValue>) value;
			int ln = vals.size();
			int i = 0;
			Object aVal = null;
			for (; i < ln; i++) {
				aVal = vals.get(i).value;
				// A calc wrapper item is looked through to its function parameters, so it counts
				// as backed by a unit.
				if (aVal instanceof CalcFunctionValue) {
					aVal = ((CalcFunctionValue) aVal).functionParameters;
				}
				if (aVal instanceof LexicalUnit) {
					break;
				}
			}
			if (i >= vals.size()) {
				// no lexical unit in the list
				return null;
			}
			// Steps back once per preceding item, assuming the items came from one linked chain.
			// For example, if the first unit-backed item is at index 1, one getPreviousLexicalUnit
			// call returns the chain's start. A broken link yields null.
			LexicalUnit currentUnit = (LexicalUnit) aVal;
			while (i > 0 && currentUnit != null) {
				currentUnit = currentUnit.getPreviousLexicalUnit();
				i--;
			}
			return currentUnit;
		}
		return null;
	}

	@Override
	public OperatorType getOperator() {
		if (getLexicalUnit() == null) {
			return null;
		}
		switch (getLexicalUnit().getLexicalUnitType()) {
		case LexicalUnit.SAC_OPERATOR_COMMA:
			return OperatorType.COMMA;
		case LexicalUnit.SAC_OPERATOR_PLUS:
			return OperatorType.PLUS;
		case LexicalUnit.SAC_OPERATOR_MINUS:
			return OperatorType.MINUS;
		case LexicalUnit.SAC_OPERATOR_MULTIPLY:
			return OperatorType.MULTIPLY;
		case LexicalUnit.SAC_OPERATOR_SLASH:
			return OperatorType.SLASH;
		default:
			return null;
		}
	}

	@Override
	public float getFloatValue(CssUnit requestedUnit) {
		return getFloatValue(requestedUnit, Float.NaN);
	}

	@Override
	public float getFloatValue(CssUnit requestedUnit, float inherited) throws DOMException {
		float res = Float.NaN;
		if (value instanceof CssFunctionParameters) {
			CssFunctionParameters functionParams = (CssFunctionParameters) value;
			float floatVal = functionParams.getFloatValue();
			CssUnit u = functionParams.getUnit();
			res = UnitConverter.convertUnitsWithDpi(floatVal, u, requestedUnit, inherited);
		}
		if (Float.isNaN(res)) {
			throw new CssDomException(DOMException.INVALID_ACCESS_ERR, CssErrorCode.FLOAT_ERROR);
		}
		return res;
	}

	@Override
	public CssFunction getFunctionType() {
		int primType = getPrimitiveType();
		switch (primType) {
		case CSSPrimitiveValue.CSS_ATTR:
			return CssFunction.ATTR;
		case CSSPrimitiveValue.CSS_COUNTER: {
			CounterValue cv = (CounterValue) value;
			return cv.getFunctionType();
		}
		case CSSPrimitiveValue.CSS_RECT:
			return CssFunction.RECT;
		case CSSPrimitiveValue.CSS_RGBCOLOR:
			return CssFunction.RGB;
		default:
			if (value instanceof CalcFunctionValue) {
				return ((CalcFunctionValue) value).functionParameters.getFunctionType();
			}
			if (value instanceof FunctionValue) {
				return ((FunctionValue) value).getFunctionType();
			}
			return isFunction() ? ((CssFunctionParameters) value).getFunctionType() : null;
		}
	}

	@Override
	public String getFunctionName() {
		if (value instanceof CalcFunctionValue) {
			return ((CalcFunctionValue) value).functionParameters.getFunctionName();
		}
		if (value instanceof FunctionValue) {
			return ((FunctionValue) value).getFunctionName();
		}
		if (isFunctionValue() == false) {
			return null;
		}
		if (isFunction()) {
			return ((CssFunctionParameters) value).getFunctionName();
		}
		CssFunction type = getFunctionType();
		if (type != null) {
			return type.toString().toLowerCase();
		}
		return null;
	}

	/**
	 * Returns the parameter unit at a zero-based index, or null when out of range or when the
	 * content is neither a calc wrapper nor a unit.
	 */
	public LexicalUnit getLexicalUnitAt(int index) {
		LexicalUnit lu = null;
		if (value instanceof CalcFunctionValue) {
			CalcFunctionValue fv = (CalcFunctionValue) value;
			if (index >= fv.getItemCount()) {
				return null;
			}

			// For list-shaped calc content, index counts only items that are not commas. For
			// example, items a, ",", b with index 1 return b.
			if (fv.isValueList()) {
				int itemIndex = 0;
				int len = fv.getItemCount();
				for (int i = 0; i < len; i++) {
					CssValue valItem = (CssValue) fv.item(i);
					if (valItem.getOperator() != OperatorType.COMMA) {
						if (itemIndex == index) {
							return valItem.getLexicalUnit();
						}
						itemIndex++;
					}
				}
				return null;
			}
			return fv.getLexicalUnit();
		} else if (value instanceof LexicalUnit) {
			// Each pass of the do-while advances at least one unit, then keeps skipping units
			// whose type code is 11 or less.
			lu = ((LexicalUnit) value).getParameters();
			while (lu != null && index > 0) {
				// skip operator units between parameters
				do {
					lu = lu.getNextLexicalUnit();
				} while (lu != null && lu.getLexicalUnitType() <= 11);
				index--;
			}
		}
		return lu;
	}

	@HideFromJs
	public CssFunctionParameters getFunctionUnit() {
		if (value instanceof CalcFunctionValue) {
			return ((CalcFunctionValue) value).functionParameters;
		}
		return isFunction() ? (CssFunctionParameters) value : null;
	}

	@Override
	public CssValueExt getFunctionParams() {
		CssValue val = null;
		int pType = getPrimitiveType();
		if (pType == CSSPrimitiveValue.CSS_ATTR) {
			val = new CssValue(getLexicalUnitAt(0));
		} else {
			CssFunctionParameters fu = getFunctionUnit();
			if (fu != null) {
				LexicalUnit lu = fu.getParameters();
				val = lu != null ? new CssValue(lu) : null;
			} else if (value != null) {
				if (value instanceof FunctionValue) {
					val = new CssValue(((FunctionValue) value).getParameters());
				}
			}
		}
		if (val != null) {
			val.setParent(this);
		}
		return val;
	}

	@Override
	public CssKeyword getIdentValue() {
		return value instanceof CssFunctionParameters ? ((CssFunctionParameters) value).getIdentValue() : null;
	}

	@Override
	public CssKeyword getIdentValue(CssKeyword fallback) {
		// Returns the fallback whenever this value has no keyword.
		return CssKeywords.firstNonNull(getIdentValue(), fallback);
	}

	@Override
	public int getIntegerValue(int defaultValue) {
		if (isInteger()) {
			return getLexicalUnit().getIntegerValue();
		}
		return defaultValue;
	}

	@Override
	public int getIntegerValueRounded() {
		if (isInteger()) {
			return getLexicalUnit().getIntegerValue();
		} else {
			return (int) Math.round(getFloatValue(CssUnit.NUMBER));
		}
	}

	@Override
	public CssValue getItemAt(int i) {
		return isValueList() ? (CssValue) item(i) : this;
	}

	@Override
	public int getItemCount() {
		return isValueList() ? getLength() : 1;
	}

	@Override
	public boolean isSubExpression() {
		return getPrimitiveType() == SUB_EXPRESSION_TYPE;
	}

	@Override
	public float getRawFloatValue() {
		if (value instanceof LexicalUnit) {
			return ((LexicalUnit) value).getFloatValue();
		}
		return 0.0f;
	}

	@Override
	public CssValueExt getSubExpression() {
		if (isSubExpression()) {
			return getFunctionParams();
		}
		return null;
	}

	@Override
	public CssValueExt[] getSubList(int pIndex, OperatorType pType) {
		if (isValueList() && value instanceof List) {
			if (pIndex >= getLength()) {
				return null;
			}
			int vcnt = 0;
			int cnt = getItemCount();
			// collect the items of the pIndex-th group between separators of type pType
			List<CssValue> vl = new ArrayList<CssValue>();

			for (int i = 0; i < cnt; i++) {
				CssValue val = getItemAt(i);
				OperatorType op = val.getOperator();
				if (op != pType) {
					if (vcnt == pIndex) {
						vl.add(val);
					}
				} else {
					vcnt++;
					if (vcnt > pIndex) {
						break;
					}
				}
			}
			return vl.isEmpty() ? null : (CssValueExt[]) vl.toArray(new CssValue[vl.size()]);
		}
		return null;
	}

	@Override
	public int getSubListCount(OperatorType pType) {
		if (isValueList() == false) {
			return 0;
		} else {
			int cnt = getLength();
			int realCnt = 1;
			cnt--;
			for (int i = 0; i < cnt; i++) {
				CssValue val = (CssValue) item(i);
				OperatorType op = val.getOperator();
				if (op == pType) {
					realCnt++;
				}
			}
			return realCnt;
		}
	}

	@Override
	public CssValueExt getSquareBracketGroup() {
		if (isSquareBracketGroup()) {
			LexicalUnit val = ((LexicalUnit) value).getParameters();
			if (val != null) {
				CssValue vala = new CssValue(val);
				vala.setParent(this);
				return vala;
			}
		}
		return null;
	}

	@Override
	public CssUnit getUnit() {
		if (value instanceof CssFunctionParameters) {
			return ((CssFunctionParameters) value).getUnit();
		} else {
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public ArrayList<CssValueExt> getValueList(boolean pFilterOut) {
		if ((value instanceof ArrayList) == false) {
			return null;
		}
		if (pFilterOut == false) {
			return (ArrayList<CssValueExt>) value;
		}
		ArrayList<CssValueExt> vals = (ArrayList<CssValueExt>) value;
		ArrayList<CssValueExt> avl = new ArrayList<CssValueExt>();
		for (CssValueExt aVal : vals) {
			if (aVal.getOperator() == null) {
				avl.add(aVal);
			}
		}
		return avl;
	}

	@Override
	public CalcTree getCalcTree() {
		if (isCalcFunction()) {
			return ((CalcFunctionValue) value).getCalcTree();
		}
		return null;
	}

	@Override
	public boolean isColor() {
		switch (getPrimitiveType()) {
		case CSSPrimitiveValue.CSS_RGBCOLOR:
			return true;
		case FUNCTION_TYPE:
			CssFunction ft = getFunctionType();
			if (ft != null) {
				if (ColorSpaces2.colorSpaces.contains(ft)) {
					Integer cnt = ColorSpaces2.componentCounts.get(ft);
					return cnt != null && getLexicalUnitAt((int) cnt - 1) != null;
				}
			}
		}
		boolean result = isIdentValue(CssKeyword.CURRENTCOLOR);
		if (!result) {
			result = isCSSColorString();
		}
		if (!result) {
			result = isSystemColorString();
		}
		return result;
	}

	@Override
	public boolean isFloatValue(CssUnit pUnit, float pInherited) {
		if (pUnit == null) {
			return false;
		}
		float res = Float.NaN;
		if (value instanceof CssFunctionParameters) {
			CssFunctionParameters functionParams = (CssFunctionParameters) value;
			float floatVal = functionParams.getFloatValue();
			CssUnit u = functionParams.getUnit();
			res = UnitConverter.convertUnitsWithDpi(floatVal, u, pUnit, pInherited);
		}
		return !Float.isNaN(res);
	}

	@Override
	public boolean isFunction() {
		return getPrimitiveType() == FUNCTION_TYPE;
	}

	@HideFromJs
	public boolean isFunctionValue() {
		switch (getPrimitiveType()) {
		case CSSPrimitiveValue.CSS_ATTR:
		case CSSPrimitiveValue.CSS_COUNTER:
		case CSSPrimitiveValue.CSS_RECT:
		case CSSPrimitiveValue.CSS_RGBCOLOR:
		case FUNCTION_TYPE:
			return true;
		}

		return false;
	}

	@Override
	public boolean isFunction(CssFunction type) {
		if (isFunctionValue()) {
			return getFunctionType() == type;
		}
		return false;
	}

	@Override
	public boolean isIdent() {
		return getPrimitiveType() == CSSPrimitiveValue.CSS_IDENT;
	}

	@Override
	public boolean isInherit() {
		return getCssValueType() == CSSValue.CSS_INHERIT;
	}

	@Override
	public boolean isSquareBracketGroup() {
		return value instanceof LexicalUnit && ((LexicalUnit) value).getLexicalUnitType() == 9060;
	}

	@Override
	public boolean isString() {
		return getPrimitiveType() == CSSPrimitiveValue.CSS_STRING;
	}

	@Override
	public boolean isStringOrIdent() {
		short st = getPrimitiveType();
		return st == CSSPrimitiveValue.CSS_STRING || st == CSSPrimitiveValue.CSS_IDENT;
	}

	@Override
	public boolean isURI() {
		return getPrimitiveType() == CSSPrimitiveValue.CSS_URI;
	}

	@Override
	public boolean isValueList() {
		return getCssValueType() == CSSValue.CSS_VALUE_LIST;
	}

	@Override
	public boolean isZeroDimension() {
		return value instanceof CssFunctionParameters && isNumber() == false && ((CssFunctionParameters) value).getDimensionUnitText()
				.isEmpty() == false ? ((CssFunctionParameters) value).getFloatValue() == 0.0f : false;
	}

	@Override
	public boolean isEmpty() {
		if (value instanceof LexicalUnit) {
			return ((LexicalUnit) value).getLexicalUnitType() == 9001;
		}
		return value == null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void serialize(StringBuilder sb, CssWriter pCssWriter) {
		OperatorType ot = getOperator();
		if (ot != null) {
			sb.append(ot.toString());
		} else if (getCssValueType() == CSSValue.CSS_VALUE_LIST) {
			List<Object> vals = (List<Object>) value;
			boolean written = false;
			for (Object aVal : vals) {
				CssValue aNode = (CssValue) aVal;
				if (written) {
					if (aNode.value instanceof LexicalUnit) {
						LexicalUnit lu = (LexicalUnit) aNode.value;
						if (lu.getLexicalUnitType() != LexicalUnit.SAC_OPERATOR_COMMA) {
							sb.append(" ");
						}
					} else {
						sb.append(" ");
					}
				}
				if (aNode.value instanceof CssSerializable) {
					((CssSerializable) aNode.value).serialize(sb, pCssWriter);
				} else {
					sb.append(aVal.toString());
				}
				written = true;
			}
		} else {
			if (value instanceof CssSerializable) {
				((CssSerializable) value).serialize(sb, pCssWriter);
			} else if (value != null) {
				sb.append(value.toString());
			}
		}
	}

	@Override
	public StyleNode getChild(int pIndex) {
		return null;
	}

	@Override
	public int getChildCount() {
		return 0;
	}

}
