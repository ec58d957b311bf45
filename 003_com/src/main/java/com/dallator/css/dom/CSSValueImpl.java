/*
 * Wraps one parsed CSS value for the style object model. The value field holds one of three
 * things: a single lexical unit, a specialised object such as a colour, rect, counter or function
 * wrapper, or an ArrayList of child values. Constructors and setCssText build that field from a
 * lexical-unit chain; a chained sequence is split into child items, and the separators between
 * them go into a parallel delimiters array. Nearly every getter and type test dispatches on the
 * runtime class of value, so results change after setFloatValue, setStringValue or setCssText
 * replaces it, and those mutators fire a StyleChangeEvent. getDelimiter, getSubList and
 * CSSValueSubList read the delimiters to split a list into comma- or slash-separated groups.
 */
package com.dallator.css.dom;

import com.dallator.css.CSSPropertyConstants;
import com.dallator.css.CssFunction;
import com.dallator.css.CssKeyword;
import com.dallator.css.CssKeywords;
import com.dallator.css.CssUnit;
import com.dallator.css.CssUnits;
import com.dallator.css.dom.event.StyleChangeEvent;
import com.dallator.css.dom.util.CSSStyleDeclarationImplStatics;
import com.dallator.css.dom.util.CSSUnitConversion;
import com.dallator.css.parser.CssParser;
import com.dallator.css.parser.InputSourceExt;
import com.dallator.css.parser.LexicalUnitImpl;
import com.dallator.w3c.css.sac.LexicalUnit;
import com.dallator.w3c.dom.css.CSSPrimitiveValue;
import com.dallator.w3c.dom.css.CSSValue;
import com.dallator.w3c.dom.css.CSSValueList;
import com.dallator.w3c.dom.css.Counter;
import com.dallator.w3c.dom.css.RGBColor;
import com.dallator.w3c.dom.css.Rect;
import com.dallator.xml.core.bom.script.annotations.HideFromJs;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

/**
 * @exclude
 */
@SuppressWarnings("JavaDoc")
public class CSSValueImpl extends AbstractCSSNode implements CssValueExt, CSSValueList, CSSPropertyConstants, CSSFunctionConstants, Serializable {

	private static final long serialVersionUID = 4098970608284345356L;

	/**
	 * Keyword codes accepted by isFontWeight besides plain numbers; they are compared against
	 * getNumericalStringValue one by one, so their order does not matter.
	 */
	private static final short fontWeightValues[] = {263, 264, 262, 6};

	/**
	 * Function names that the lexical-unit constructor wraps in FunctionImpl; lookup is an exact,
	 * case-sensitive HashSet match, so only the spellings added in createFunctionNameSet qualify.
	 */
	private static final HashSet<String> functionNames = createFunctionNameSet();

	/**
	 * Created on the first setCssText call and then reused by every instance of this class.
	 */
	private static CssParser parser = null;

	/**
	 * Property names passed to the StyleChangeEvent fired by setFloatValue and setStringValue,
	 * together with the old and new value.
	 */
	private static final String valueProperty = "_value";

	private static final String stringValueProperty = "stringValue";

	/**
	 * Primitive type codes for units the DOM interface has no constant for. toPrimitiveType maps
	 * lexical unit types onto these, and setFloatValue maps them back to CssUnit values. The two
	 * numbering schemes differ: lexical type 9002, for example, becomes CSS_CH, which is 9004.
	 */
	public static final short CSS_DPI = 9001;

	public static final short CSS_DPCM = 9002;

	public static final short CSS_DPPX = 9003;

	public static final short CSS_CH = 9004;

	public static final short CSS_REM = 9005;

	public static final short CSS_VW = 9006;

	public static final short CSS_VH = 9007;

	public static final short CSS_VMIN = 9008;

	public static final short CSS_VMAX = 9009;

	public static final short RO_PW = 9010;

	public static final short RO_PH = 9011;

	public static final short RO_PMIN = 9012;

	public static final short RO_PMAX = 9013;

	public static final short RO_BW = 9014;

	public static final short RO_BH = 9015;

	public static final short RO_BMIN = 9016;

	public static final short RO_BMAX = 9017;

	public static final short RO_LH = 9018;

	public static final short RO_RLH = 9019;

	public static final short RO_CAP = 9020;

	public static final short RO_IC = 9021;

	public static final short CSS_FR = 9022;

	public static final short CSS_Q = 9023;

	public static final short CSS_TURN = 9024;

	/**
	 * Built afresh from the current value on each call, so it always reflects the latest setter.
	 */
	@Override
	public String getCssText() {
		return buildCssText().toString();
	}

	/**
	 * Appends the same text as getCssText to a builder shared by the enclosing serialisation.
	 */
	@Override
	void appendCssText(final StringBuilder target) {
		target.append(buildCssText());
	}

	/**
	 * For a list, writes the leading delimiter (position -1) first, then each item followed by the
	 * delimiter recorded after it. The last item's delimiter is null, so no trailing separator
	 * appears. Items a, b, c with delimiters [null, COMMA, SLASH] give "a" ", " "b" " / " "c",
	 * that is "a, b / c". A function wrapper prints its own lexical unit, and any other value uses
	 * its toString.
	 */
	private CharSequence buildCssText() {
		if (getCssValueType() == CSS_VALUE_LIST) {
			final StringBuffer sb = new StringBuffer();
			final DelimiterType delimiter = getDelimiter(-1);
			if (delimiter != null) {
				sb.append(delimiter.toString());
			}
			for (int i = 0; i < getLength(); i++) {
				sb.append(item(i));
				final DelimiterType delimiter2 = getDelimiter(i);
				if (delimiter2 != null) {
					sb.append(delimiter2.toString());
				}
			}
			return sb;
		} else {
			if (value instanceof FunctionImpl) {
				return ((FunctionImpl) value).lexicalUnit.toString();
			} else {
				return value.toString();
			}
		}
	}

	/**
	 * Parses as an ordinary property value; the two-argument form handles custom property text.
	 */
	@Override
	public void setCssText(final String cssText) throws DOMException {
		setCssText(cssText, false);
	}

	/**
	 * Parses cssText with the shared parser and takes over the parsed value and delimiters array.
	 * This instance therefore keeps its identity and parent while its content changes. The change
	 * event carries no old value. Any exception is rethrown as a DOMException with SYNTAX_ERR and
	 * the original message, whether it comes from parsing, the cast or fireEvent. If fireEvent
	 * throws, value and delimiters have already been replaced.
	 */
	public void setCssText(final String cssText, final boolean isCustom) throws DOMException {
		try {
			final InputSourceExt source = new InputSourceExt();
			source.setCharacterStream(cssText);
			if (parser == null) {
				parser = new CssParser();
			}
			// The cast expects the parser to return a CSSValueImpl; any other result fails here
			// and surfaces through the catch as a syntax error.
			final CSSValueImpl p = (CSSValueImpl) (isCustom ? parser.parseCustomPropertyValue(source) : parser.parsePropertyValue(source));
			value = p.value;
			delimiters = p.getDelimiters();
			fireEvent(new StyleChangeEvent(this, (short) 1, null));
		} catch (final Exception e) {
			throw new DOMExceptionImpl(DOMException.SYNTAX_ERR, 0, e.getMessage());
		}
	}

	/**
	 * @return The CSS value type of this value.
	 */
	@Override
	public final short getCssValueType() {
		// Only a bare lexical unit of type SAC_INHERIT counts as inherit, and an ArrayList is a
		// list. Everything else is primitive, including colour, rect, counter and function
		// objects.
		if (value instanceof LexicalUnit) {
			return ((LexicalUnit) value).getLexicalUnitType() == LexicalUnit.SAC_INHERIT ? CSSValue.CSS_INHERIT : CSSValue.CSS_PRIMITIVE_VALUE;
		} else if (value instanceof ArrayList) {
			return CSSValue.CSS_VALUE_LIST;
		} else {
			return CSSValue.CSS_PRIMITIVE_VALUE;
		}
	}

	public final boolean isPrimitiveValue() {
		return getCssValueType() == CSSValue.CSS_PRIMITIVE_VALUE;
	}

	public final boolean isValueList() {
		return getCssValueType() == CSSValue.CSS_VALUE_LIST;
	}

	public final boolean isCustom() {
		return getCssValueType() == CSSValue.CSS_CUSTOM;
	}

	public final boolean isInherit() {
		return getCssValueType() == CSSValue.CSS_INHERIT;
	}


	// primitive values

	static final short toPrimitiveType(final short lexicalUnitType) {
		// Translates a SAC lexical unit type into the primitive code used by getPrimitiveType.
		// Integers and reals both become CSS_NUMBER; inherit, identifiers and unicode ranges all
		// become CSS_IDENT. Sub-expressions and functions get 32766 and 32767, the codes
		// isSubExpression and isFunction test for. Any unlisted type gives CSS_UNKNOWN.
		switch (lexicalUnitType) {
			case LexicalUnit.SAC_PIXEL:
				return CSSPrimitiveValue.CSS_PX;
			case LexicalUnit.SAC_MILLIMETER:
				return CSSPrimitiveValue.CSS_MM;
			case LexicalUnit.SAC_CENTIMETER:
				return CSSPrimitiveValue.CSS_CM;
			case LexicalUnit.SAC_INCH:
				return CSSPrimitiveValue.CSS_IN;
			case LexicalUnit.SAC_POINT:
				return CSSPrimitiveValue.CSS_PT;
			case LexicalUnit.SAC_PICA:
				return CSSPrimitiveValue.CSS_PC;
			case LexicalUnit.SAC_RADIAN:
				return CSSPrimitiveValue.CSS_RAD;
			case LexicalUnit.SAC_GRADIAN:
				return CSSPrimitiveValue.CSS_GRAD;
			case LexicalUnit.SAC_DEGREE:
				return CSSPrimitiveValue.CSS_DEG;
			case LexicalUnit.SAC_EX:
				return CSSPrimitiveValue.CSS_EXS;
			case LexicalUnit.SAC_EM:
				return CSSPrimitiveValue.CSS_EMS;
			case LexicalUnit.SAC_HERTZ:
				return CSSPrimitiveValue.CSS_HZ;
			case LexicalUnit.SAC_KILOHERTZ:
				return CSSPrimitiveValue.CSS_KHZ;
			case LexicalUnit.SAC_REAL:
				return CSSPrimitiveValue.CSS_NUMBER;
			case LexicalUnit.SAC_SECOND:
				return CSSPrimitiveValue.CSS_S;
			case LexicalUnit.SAC_MILLISECOND:
				return CSSPrimitiveValue.CSS_MS;
			case LexicalUnit.SAC_INTEGER:
				return CSSPrimitiveValue.CSS_NUMBER;
			case LexicalUnit.SAC_DIMENSION:
				return CSSPrimitiveValue.CSS_DIMENSION;
			case LexicalUnit.SAC_PERCENTAGE:
				return CSSPrimitiveValue.CSS_PERCENTAGE;
			case LexicalUnit.SAC_STRING_VALUE:
				return CSSPrimitiveValue.CSS_STRING;
			case LexicalUnit.SAC_INHERIT:
			case LexicalUnit.SAC_IDENT:
			case LexicalUnit.SAC_UNICODERANGE:
				return CSSPrimitiveValue.CSS_IDENT;
			case LexicalUnit.SAC_URI:
				return CSSPrimitiveValue.CSS_URI;
			case LexicalUnit.SAC_ATTR:
				return CSSPrimitiveValue.CSS_ATTR;
			case LexicalUnit.SAC_SUB_EXPRESSION:
				return 32766;
			case LexicalUnit.SAC_FUNCTION:
				return 32767;

			// extensions (lexical unit types of LexicalUnitImpl)
			case 9023:
				// The extension lexical codes are not the primitive codes they map to. Lexical
				// 9023 yields CSS_DPI (9001) and lexical 9008 yields CSS_Q (9023), so the two
				// tables must not be mixed up.
				return CSS_DPI;
			case 9024:
				return CSS_DPCM;
			case 9025:
				return CSS_DPPX;
			case 9002:
				return CSS_CH;
			case 9003:
				return CSS_REM;
			case 9004:
				return CSS_VW;
			case 9005:
				return CSS_VH;
			case 9006:
				return CSS_VMIN;
			case 9007:
				return CSS_VMAX;
			case 9009:
				return RO_PW;
			case 9010:
				return RO_PH;
			case 9011:
				return RO_PMIN;
			case 9012:
				return RO_PMAX;
			case 9013:
				return RO_BW;
			case 9014:
				return RO_BH;
			case 9015:
				return RO_BMIN;
			case 9016:
				return RO_BMAX;
			case 9017:
				return RO_LH;
			case 9018:
				return RO_RLH;
			case 9019:
				return RO_CAP;
			case 9020:
				return RO_IC;
			case 9021:
				return CSS_FR;
			case 9008:
				return CSS_Q;
			case 9022:
				return CSS_TURN;
		}

		return CSSPrimitiveValue.CSS_UNKNOWN;
	}

	/**
	 * Lexical units go through toPrimitiveType, and the wrapper objects built by the constructor
	 * map to fixed codes; FunctionImpl uses the same 32767 as a raw function unit. An ArrayList or
	 * null yields CSS_UNKNOWN, so list values fail every primitive type test below.
	 */
	@Override
	public final short getPrimitiveType() {
		if (value instanceof LexicalUnit) {
			return toPrimitiveType(((LexicalUnit) value).getLexicalUnitType());
		} else if (value instanceof FunctionImpl) {
			return 32767;
		} else if (value instanceof RGBColorImpl) {
			return CSSPrimitiveValue.CSS_RGBCOLOR;
		} else if (value instanceof CounterImpl) {
			return CSSPrimitiveValue.CSS_COUNTER;
		} else if (value instanceof RectImpl) {
			return CSSPrimitiveValue.CSS_RECT;
		} else {
			return CSSPrimitiveValue.CSS_UNKNOWN;
		}
	}

	/**
	 * Replaces value with a new single lexical unit in the requested unit, discarding any previous
	 * list, object or function. Fires a change event carrying the old and new value. The
	 * delimiters array is left as it was.
	 */
	@Override
	public void setFloatValue(final short unitType, final float floatValue) throws DOMException {
		final Object oldValue = value;
		// The default branch stands before the extension cases, but Java matches cases by value,
		// so only a unit type absent from every case falls back to a plain real number.
		// setFloatValue(CSS_STRING, 3), for example, stores the number 3.
		switch (unitType) {
			case CSSPrimitiveValue.CSS_PERCENTAGE:
				value = LexicalUnitImpl.createPercentage(null, floatValue);
				break;
			case CSSPrimitiveValue.CSS_EMS:
				value = LexicalUnitImpl.createUnitValue(null, floatValue, CssUnit.EM);
				break;
			case CSSPrimitiveValue.CSS_EXS:
				value = LexicalUnitImpl.createUnitValue(null, floatValue, CssUnit.EX);
				break;
			case CSSPrimitiveValue.CSS_PX:
				value = LexicalUnitImpl.createPixel(null, floatValue);
				break;
			case CSSPrimitiveValue.CSS_CM:
				value = LexicalUnitImpl.createUnitValue(null, floatValue, CssUnit.CM);
				break;
			case CSSPrimitiveValue.CSS_MM:
				value = LexicalUnitImpl.createUnitValue(null, floatValue, CssUnit.MM);
				break;
			case CSSPrimitiveValue.CSS_IN:
				value = LexicalUnitImpl.createUnitValue(null, floatValue, CssUnit.IN);
				break;
			case CSSPrimitiveValue.CSS_PT:
				value = LexicalUnitImpl.createPoint(null, floatValue);
				break;
			case CSSPrimitiveValue.CSS_PC:
				value = LexicalUnitImpl.createUnitValue(null, floatValue, CssUnit.PC);
				break;
			case CSSPrimitiveValue.CSS_DEG:
				value = LexicalUnitImpl.createUnitValue(null, floatValue, CssUnit.DEG);
				break;
			case CSSPrimitiveValue.CSS_RAD:
				value = LexicalUnitImpl.createUnitValue(null, floatValue, CssUnit.RAD);
				break;
			case CSSPrimitiveValue.CSS_MS:
				value = LexicalUnitImpl.createUnitValue(null, floatValue, CssUnit.MS);
				break;
			case CSSPrimitiveValue.CSS_S:
				value = LexicalUnitImpl.createUnitValue(null, floatValue, CssUnit.S);
				break;
			case CSSPrimitiveValue.CSS_HZ:
				value = LexicalUnitImpl.createUnitValue(null, floatValue, CssUnit.HZ);
				break;
			case CSSPrimitiveValue.CSS_KHZ:
				value = LexicalUnitImpl.createUnitValue(null, floatValue, CssUnit.KHZ);
				break;
			default:
				value = LexicalUnitImpl.createReal(null, floatValue);
				break;
			// extensions
			case CSS_DPI:
				value = LexicalUnitImpl.createUnitValue(null, floatValue, CssUnit.DPI);
				break;
			case CSS_DPCM:
				value = LexicalUnitImpl.createUnitValue(null, floatValue, CssUnit.DPCM);
				break;
			case CSS_DPPX:
				value = LexicalUnitImpl.createUnitValue(null, floatValue, CssUnit.DPPX);
				break;
			case CSS_CH:
				value = LexicalUnitImpl.createUnitValue(null, floatValue, CssUnit.CH);
				break;
			case CSS_REM:
				value = LexicalUnitImpl.createUnitValue(null, floatValue, CssUnit.REM);
				break;
			case CSS_VW:
				value = LexicalUnitImpl.createUnitValue(null, floatValue, CssUnit.VW);
				break;
			case CSS_VH:
				value = LexicalUnitImpl.createUnitValue(null, floatValue, CssUnit.VH);
				break;
			case CSS_VMIN:
				value = LexicalUnitImpl.createUnitValue(null, floatValue, CssUnit.VMIN);
				break;
			case CSS_VMAX:
				value = LexicalUnitImpl.createUnitValue(null, floatValue, CssUnit.VMAX);
				break;
			case RO_PW:
				value = LexicalUnitImpl.createUnitValue(null, floatValue, CssUnit.RO_PW);
				break;
			case RO_PH:
				value = LexicalUnitImpl.createUnitValue(null, floatValue, CssUnit.RO_PH);
				break;
			case RO_PMIN:
				value = LexicalUnitImpl.createUnitValue(null, floatValue, CssUnit.RO_PMIN);
				break;
			case RO_PMAX:
				value = LexicalUnitImpl.createUnitValue(null, floatValue, CssUnit.RO_PMAX);
				break;
			case RO_BW:
				value = LexicalUnitImpl.createUnitValue(null, floatValue, CssUnit.RO_BW);
				break;
			case RO_BH:
				value = LexicalUnitImpl.createUnitValue(null, floatValue, CssUnit.RO_BH);
				break;
			case RO_BMIN:
				value = LexicalUnitImpl.createUnitValue(null, floatValue, CssUnit.RO_BMIN);
				break;
			case RO_BMAX:
				value = LexicalUnitImpl.createUnitValue(null, floatValue, CssUnit.RO_BMAX);
				break;
			case RO_LH:
				value = LexicalUnitImpl.createUnitValue(null, floatValue, CssUnit.RO_LH);
				break;
			case RO_RLH:
				value = LexicalUnitImpl.createUnitValue(null, floatValue, CssUnit.RO_RLH);
				break;
			case RO_CAP:
				value = LexicalUnitImpl.createUnitValue(null, floatValue, CssUnit.RO_CAP);
				break;
			case RO_IC:
				value = LexicalUnitImpl.createUnitValue(null, floatValue, CssUnit.RO_IC);
				break;
			case CSS_FR:
				value = LexicalUnitImpl.createUnitValue(null, floatValue, CssUnit.FR);
				break;
			case CSS_Q:
				value = LexicalUnitImpl.createUnitValue(null, floatValue, CssUnit.Q);
				break;
			case CSS_TURN:
				value = LexicalUnitImpl.createUnitValue(null, floatValue, CssUnit.TURN);
				break;
		}
		fireEvent(new StyleChangeEvent(this, valueProperty, oldValue, value));
	}

	/**
	 * Converts the stored number from its own unit into unitType through CSSUnitConversion, with
	 * basisSize as the reference value for conversions that use one. If the value is not a lexical
	 * unit, or the conversion yields NaN, this throws INVALID_ACCESS_ERR rather than returning
	 * NaN.
	 */
	public final float getFloatValue(final short unitType, final float basisSize) throws DOMException {
		float value2 = Float.NaN;

		if (value instanceof LexicalUnit) {
			final LexicalUnit v = (LexicalUnit) value;
			value2 = CSSUnitConversion.convertUnit(v.getFloatValue(), toPrimitiveType(v.getLexicalUnitType()), unitType, basisSize);
		}

		if (Float.isNaN(value2)) {
			throw new DOMExceptionImpl(DOMException.INVALID_ACCESS_ERR, 12);
		}

		return value2;
	}

	/**
	 * Passes NaN as the basis size, so the conversion gets no reference value to work from.
	 */
	@Override
	public final float getFloatValue(final short unitType) throws DOMException {
		return getFloatValue(unitType, Float.NaN);
	}

	/**
	 * Same test as getFloatValue without throwing: true only for a lexical unit whose conversion
	 * gives a number other than NaN.
	 */
	public boolean isFloatValue(final short unitType, final float basisSize) {
		if (value instanceof LexicalUnit) {
			final LexicalUnit v = (LexicalUnit) value;
			return !Float.isNaN(CSSUnitConversion.convertUnit(v.getFloatValue(), toPrimitiveType(v.getLexicalUnitType()), unitType, basisSize));
		} else {
			return false;
		}
	}

	/**
	 * Returns the number as stored, in its own unit and unconverted. Anything that is not a
	 * lexical unit gives 0, so the result cannot tell a zero from a non-number.
	 */
	@HideFromJs
	public float getRawFloatValue() {
		if (value instanceof LexicalUnit) {
			return ((LexicalUnit) value).getFloatValue();
		} else {
			return 0.0f;
		}
	}

	/**
	 * Only integer-typed units (SAC_INTEGER) count, so a real such as 2.0 returns defaultValue.
	 * The value is read as a plain number and rounded; an infinite or NaN result also yields
	 * defaultValue.
	 */
	@HideFromJs
	public int getIntegerValue(final int defaultValue) {
		if (isInteger()) {
			final float fv = getFloatValue(CSSPrimitiveValue.CSS_NUMBER);
			return Float.isFinite(fv) ? Math.round(fv) : defaultValue;
		}
		return defaultValue;
	}

	/**
	 * Accepts only string, URI and identifier types. attr raises NOT_SUPPORTED_ERR and every other
	 * type raises INVALID_ACCESS_ERR before value is touched, so a rejected call leaves the value
	 * unchanged and fires no event.
	 */
	@Override
	public void setStringValue(final short stringType, final String stringValue) throws DOMException {
		final Object oldValue = value;
		switch (stringType) {
			case CSSPrimitiveValue.CSS_STRING:
				value = LexicalUnitImpl.createString(null, stringValue);
				break;
			case CSSPrimitiveValue.CSS_URI:
				value = LexicalUnitImpl.createURI(null, stringValue);
				break;
			case CSSPrimitiveValue.CSS_IDENT:
				value = LexicalUnitImpl.createIdent(null, stringValue);
				break;
			case CSSPrimitiveValue.CSS_ATTR:
				throw new DOMExceptionImpl(DOMException.NOT_SUPPORTED_ERR, 21);
			default:
				throw new DOMExceptionImpl(DOMException.INVALID_ACCESS_ERR, 13);
		}
		fireEvent(new StyleChangeEvent(this, stringValueProperty, oldValue, value));
	}

	/**
	 * For lexical units, text-like types return their string, attr and functions return their
	 * function name, and a sub-expression returns its full text; numeric units fall through to the
	 * exception. Function wrappers give their name and counters their identifier. A list joins
	 * each item's string value with the delimiter after it, so idents a and b with a comma give
	 * "a, b". One item without a string value makes the whole call throw.
	 */
	@Override
	public String getStringValue() throws DOMException {
		if (value instanceof LexicalUnit) {
			final LexicalUnit v = (LexicalUnit) value;
			switch (v.getLexicalUnitType()) {
				case LexicalUnit.SAC_INHERIT:
				case LexicalUnit.SAC_URI:
				case LexicalUnit.SAC_IDENT:
				case LexicalUnit.SAC_STRING_VALUE:
				case LexicalUnit.SAC_UNICODERANGE:
					return v.getStringValue();
				case LexicalUnit.SAC_ATTR:
				case LexicalUnit.SAC_FUNCTION:
					return v.getFunctionName();
				case LexicalUnit.SAC_SUB_EXPRESSION:
					return v.toString();
				default:
					break;
			}
		} else if (this.isFunction()) {
			return getFunctionName();
		} else if (value instanceof CounterImpl) {
			return ((CounterImpl) value).getIdentifier();
		} else if (value instanceof ArrayList) {
			final StringBuffer sb = new StringBuffer();
			final ArrayList values = (ArrayList) value;
			final int len = values.size();
			for (int i = 0; i < len; i++) {
				sb.append(((CSSValueImpl) values.get(i)).getStringValue());
				final DelimiterType delim = getDelimiter(i);
				if (delim != null) {
					sb.append(delim);
				}
			}
			return sb.toString();
		}
		throw new DOMExceptionImpl(DOMException.INVALID_ACCESS_ERR, 13);
	}

	/**
	 * Returns the keyword code that LexicalUnitImpl reports for the stored unit; a list gives -2
	 * and any other value 0. The per-property tests below compare against these codes.
	 */
	@HideFromJs
	public final short getNumericalStringValue() {
		return value instanceof LexicalUnitImpl ? ((LexicalUnitImpl) value).getStringNumericalValue() : value instanceof ArrayList ? (short) -2 : (short) 0;
	}

	/**
	 * A function wrapper holding a list returns the first lexical unit of item i; a wrapper
	 * without a list returns its own first unit, whatever i is. For a raw lexical unit, walks the
	 * parameter chain and skips operator units (SAC types up to SAC_OPERATOR_TILDE) between
	 * parameters. For rgb(1, 2, 3) with i = 2 the walk starts at 1, passes the comma to 2, then
	 * the next comma to 3. Returns null when there are too few parameters.
	 */
	public LexicalUnit getParameter(final int i) {
		LexicalUnit unit = null;
		if (value instanceof FunctionImpl) {
			final FunctionImpl func = (FunctionImpl) value;
			if (func.getCssValueType() == CSS_VALUE_LIST) {
				return ((CSSValueImpl) func.item(i)).getFirstLexicalUnit();
			}
			return func.getFirstLexicalUnit();
		} else if (value instanceof LexicalUnit) {
			unit = ((LexicalUnit) value).getParameters();
			for (int j = i; unit != null && j > 0; j--) {
				// skip operator units between parameters
				do {
					unit = unit.getNextLexicalUnit();
				} while (unit != null && unit.getLexicalUnitType() <= LexicalUnit.SAC_OPERATOR_TILDE);
			}
		}
		return unit;
	}

	public final String getParameterString(final int i) {
		final LexicalUnit unit = getParameter(i);
		return unit != null ? unit.toString() : null;
	}

	/**
	 * Reads the element attribute named by the first parameter's text; context must not be null.
	 */
	private final String getAttributeValue(final Element context) {
		return context.getAttribute(getParameterString(0));
	}

	/**
	 * Wraps the attribute text, whatever it contains, as an identifier value without parsing it.
	 */
	public final CSSValueImpl getAttributeCSSValue(final Element context) {
		return new CSSValueImpl(LexicalUnitImpl.createIdent(null, getAttributeValue(context)));
	}

	// objects

	@Override
	public CounterExt getCounterValue() throws DOMException {
		// Each typed object getter returns the stored object only when value has that type.
		// Otherwise it throws INVALID_ACCESS_ERR with its own detail code.
		if (value instanceof CounterExt) {
			return (CounterExt) value;
		}
		throw new DOMExceptionImpl(DOMException.INVALID_ACCESS_ERR, 14);
	}

	@Override
	public RectExt getRectValue() throws DOMException {
		if (value instanceof RectExt) {
			return (RectExt) value;
		}
		throw new DOMExceptionImpl(DOMException.INVALID_ACCESS_ERR, 15);
	}

	@Override
	public RGBColorExt getRGBColorValue() throws DOMException {
		if (value instanceof RGBColorExt) {
			return (RGBColorExt) value;
		}
		throw new DOMExceptionImpl(DOMException.INVALID_ACCESS_ERR, 16);
	}

	// functions

	@HideFromJs
	public String getFunctionName() {
		// Function wrappers and function-like objects report their own name. A raw lexical unit
		// reports one only if it is a plain function unit, so attr and non-functions give null.
		if (value instanceof FunctionImpl) {
			return ((FunctionImpl) value).lexicalUnit.getFunctionName();
		} else if (value instanceof FunctionLikeValue) {
			return ((FunctionLikeValue) value).getFunctionName();
		} else {
			return isFunction() ? ((LexicalUnitImpl) value).getFunctionName() : null;
		}
	}

	@HideFromJs
	public LexicalUnitImpl getFunctionLexicalUnit() {
		// Returns the wrapper's lexical unit, or the stored unit itself for a raw function or
		// attr(). Every other value gives null, including colour, rect and counter objects.
		if (value instanceof FunctionImpl) {
			return ((FunctionImpl) value).lexicalUnit;
		} else {
			// attr() is a function unit of its own type (SAC_ATTR) with its parameters
			return isFunction() || getPrimitiveType() == CSSPrimitiveValue.CSS_ATTR ? (LexicalUnitImpl) value : null;
		}
	}

	@HideFromJs
	public LexicalUnitImpl getFunctionParamsLexicalUnit() {
		// Null when there is no function unit, or when it has no parameters.
		final LexicalUnitImpl lu = getFunctionLexicalUnit();
		return lu != null ? lu.getParameters() : null;
	}

	@HideFromJs
	public CSSValueImpl getFunctionParams() {
		// Wraps the first parameter unit without check, so a chain of several parameter units
		// becomes a list value and a single parameter stays a single value. Function-like objects
		// such as colours supply their raw parameters instead.
		final LexicalUnitImpl lu = getFunctionLexicalUnit();
		if (lu != null) {
			final LexicalUnitImpl firstParamLexicalUnit = lu.getParameters();
			return firstParamLexicalUnit != null ? new CSSValueImpl(firstParamLexicalUnit) : null;
		} else if (value != null && value instanceof FunctionLikeValue) {
			return new CSSValueImpl(((FunctionLikeValue) value).getRawParameters());
		} else {
			return null;
		}
	}

	// list of values

	@Override
	public final int getLength() {
		// Zero for every non-list value, so loops over items simply do nothing on them.
		return value instanceof ArrayList ? ((ArrayList) value).size() : 0;
	}

	@HideFromJs
	public final ArrayList getValueList() {
		// Hands out the live backing list rather than a copy; changes made through it fire no
		// change event, unlike setItem.
		return value instanceof ArrayList ? (ArrayList) value : null;
	}

	@Override
	public final CSSValue item(final int i) {
		// The index is not checked: an out-of-range i on a list throws IndexOutOfBoundsException,
		// while a non-list returns null for any i.
		return value instanceof ArrayList ? (CSSValue) ((ArrayList) value).get(i) : null;
	}

	// The following methods are not part of the interface

	/**
	 * Returns the number of items of this value list, or 1 if this value is not a list.
	 *
	 * @return The item count of this value.
	 */
	@HideFromJs
	public final int getItemCount() {
		return isValueList() ? getLength() : 1;
	}

	/**
	 * Returns the item at the given index if this value is a list, otherwise this value itself.
	 *
	 * @param i The index of the item.
	 * @return The item at the given index i.
	 */
	@HideFromJs
	public final CSSValueImpl getItemAt(final int i) {
		// Lets callers treat single values and lists alike: a single value returns itself for
		// every index.
		return isValueList() ? (CSSValueImpl) item(i) : this;
	}

	/**
	 * Expects a list value; on anything else the cast throws ClassCastException. The change event
	 * uses the same code 1 as setCssText.
	 */
	@SuppressWarnings("unchecked")
	public void setItem(final int i, final CSSValue newValue) {
		((ArrayList<CSSValue>) value).set(i, newValue);
		fireEvent(new StyleChangeEvent(this, (short) 1, null));
	}

	/**
	 * Values of different primitive types are never equal. Identifiers are compared by keyword
	 * code when either side has one, so two keywords match on code alone. Functions compare name
	 * and parameter values, and Objects.equals on the parameters recurses into this method.
	 * Everything else, including identifiers without codes, is compared by serialised text.
	 */
	@Override
	public boolean equals(final Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof CSSValueImpl)) {
			return false;
		}

		final CSSValueImpl v = (CSSValueImpl) o;
		final short pt = getPrimitiveType();
		if (pt != v.getPrimitiveType()) {
			return false;
		}

		switch (pt) {
			case CSSPrimitiveValue.CSS_IDENT:
				final short t1 = getNumericalStringValue();
				final short t2 = v.getNumericalStringValue();
				if (t1 != 0 || t2 != 0) {
					return t1 == t2;
				}
				break;
			case 32767:
				return Objects.equals(getFunctionName(), v.getFunctionName()) && Objects.equals(getFunctionParams(), v.getFunctionParams());
			case CSSValue.CSS_VALUE_LIST:
				if (getLength() != v.getLength()) {
					return false;
				}
			default:
				break;
		}

		return getCssText().equals(v.getCssText());
	}

	// some convenience methods

	@HideFromJs
	public final CSSValueImpl getScaledValue(final float factor) {
		// Only a LexicalUnitImpl is scaled, and the result is a new value. Lists, objects and
		// function wrappers come back as this same instance, unscaled.
		return value instanceof LexicalUnitImpl ? new CSSValueImpl(((LexicalUnitImpl) value).scale(factor)) : this;
	}

	@HideFromJs
	public final CSSValueImpl getAbsoluteLengthValue(final ComputedCSSStyleDeclaration.RelativeUnitResolver valueResolver) {
		if (value instanceof RectImpl) {
			return new CSSValueImpl(((RectImpl) value).toAbsolute(valueResolver));
		} else if (value instanceof ArrayList) {
			final ArrayList values = (ArrayList) value;
			final int len = values.size();
			for (int i = 0; i < len; i++) {
				final Object o = values.get(i);
				Object v = null;
				if (o instanceof CSSValueImpl) {
					v = ((CSSValueImpl) o).getAbsoluteLengthValue(valueResolver);
				} else if (o instanceof RectImpl) {
					v = ((RectImpl) o).toAbsolute(valueResolver);
				}
				if (v != null) {
					values.set(i, v);
				}
			}
		}
		if (isRelativeLengthOrPercentage()) {
			final LexicalUnitImpl value2 = (LexicalUnitImpl) ((LexicalUnitImpl) getFirstLexicalUnit()).resolveRelativeLength(valueResolver, true);
			return new CSSValueImpl(value2, true);
		} else {
			return this;
		}
	}

	/**
	 * Returns the first lexical unit of this value.
	 *
	 * @return The first lexical unit contained in this list.
	 */
	@HideFromJs
	public LexicalUnit getFirstLexicalUnit() {
		// A list finds the first item holding a raw lexical unit. It then steps back one previous
		// unit for each preceding item, to reach the unit the list started from. With items [rgb
		// object, 2px], the loop stops at index 1 and steps back once from the 2px unit. Separator
		// units in the chain count as units in that walk. Null when no item holds a lexical unit.
		if (value instanceof LexicalUnit) {
			return (LexicalUnit) value;
		} else {
			if (value instanceof FunctionImpl) {
				return ((CSSValueImpl) value).getFirstLexicalUnit();
			} else if (value instanceof ArrayList) {
				final ArrayList items = (ArrayList) value;
				final int len = items.size();
				Object o = null;
				int i;
				for (i = 0; i < len; i++) {
					o = ((CSSValueImpl) items.get(i)).value;
					if (o instanceof LexicalUnit) {
						break;
					}
				}
				if (i >= items.size()) {
					return null;
				}
				LexicalUnit unit = (LexicalUnit) o;
				while (i > 0 && unit != null) {
					unit = unit.getPreviousLexicalUnit();
					i--;
				}
				return unit;
			} else {
				return null;
			}
		}
	}

	/**
	 * True for a URI, for a function wrapper that reports a URI inside it, and for a list when any
	 * item qualifies; lists are scanned from the last item.
	 */
	final boolean hasUriValue() {
		switch (getCssValueType()) {
			case CSSValue.CSS_PRIMITIVE_VALUE:
				if (value instanceof FunctionImpl && ((FunctionImpl) value).hasUriValue()) {
					return true;
				}
				return isURI();
			case CSSValue.CSS_VALUE_LIST:
				for (int i = getLength() - 1; i >= 0; i--) {
					if (((CSSValueImpl) item(i)).hasUriValue()) {
						return true;
					}
				}
		}
		return false;
	}

	/**
	 * A null or empty base returns this value untouched. A base that is not a valid URL is
	 * replaced by null, so only URIs that are already absolute resolve; relative ones stay as they
	 * were.
	 */
	final CSSValueImpl resolveUrls(final String baseUri) {
		if (baseUri != null && baseUri.length() > 0) {
			try {
				final URL base = new URL(baseUri);
				return resolveAgainst(base);
			} catch (final MalformedURLException e) {
				final URL base = null;
				return resolveAgainst(base);
			}
		}
		return this;
	}

	/**
	 * A single URI yields a new value holding the absolute URL. A FunctionImpl instance rewrites
	 * its own value in place, and a value wrapping a function resolves inside the wrapper and
	 * returns itself. A list is deep-copied first, and only the copy's items are replaced, so the
	 * original list stays as it was. Any other primitive, and a URI whose URL cannot be built,
	 * gets a shallow copy; as that is a new object, the list loop replaces such items too.
	 */
	private CSSValueImpl resolveAgainst(final URL base) {
		switch (getCssValueType()) {
			case CSSValue.CSS_PRIMITIVE_VALUE:
				if (value instanceof FunctionImpl) {
					((CSSValueImpl) value).resolveAgainst(base);
					return this;
				} else if (this instanceof FunctionImpl) {
					try {
						value = LexicalUnitImpl.createURI(null, new URL(base, getStringValue()).toString());
					} catch (final MalformedURLException e) {/* forget it */}
					return this;
				} else if (this.isURI()) {
					try {
						final URL url = new URL(base, getStringValue());
						return new CSSValueImpl(LexicalUnitImpl.createURI(null, url.toString()));
					} catch (final MalformedURLException e) {/* forget it */}
				}
				break;
			case CSSValue.CSS_VALUE_LIST:
				final CSSValueImpl copy = new CSSValueImpl(this);
				for (int i = getLength() - 1; i >= 0; i--) {
					final CSSValueImpl value = (CSSValueImpl) item(i);
					final CSSValueImpl newValue = value.resolveAgainst(base);
					if (newValue != value) {
						copy.setItem(i, newValue);
					}
				}
				return copy;
		}
		return new CSSValueImpl(this);
	}

	/**
	 * Reads the value as a plain number, which throws INVALID_ACCESS_ERR if that conversion fails,
	 * and relabels the number as pixels.
	 */
	public final CSSValueImpl getPixelConvertedValue() {
		return new CSSValueImpl(LexicalUnitImpl.createPixel(null, getFloatValue(CSSPrimitiveValue.CSS_NUMBER)));
	}

	// ---- methods for quick string type tests

	public final boolean isNumericalStringValue(final short valueType) {
		// Passing 0 matches every value without a keyword code; isLoadableDestination relies on
		// this.
		return getNumericalStringValue() == valueType;
	}

	private static final boolean isInRange(final short value, final short min, final short max) {
		// Both bounds are inclusive.
		return value >= min && value <= max;
	}

	/**
	 * Inclusive range test on the keyword code; (326, 327) matches exactly those two codes.
	 */
	public final boolean isNumericalString(final short min, final short max) {
		return isInRange(getNumericalStringValue(), min, max);
	}

	private static final boolean isOneOf(final short numericalStringValue, final short[] compareValues) {
		// A value without a keyword code (0) never matches, whatever compareValues holds.
		if (numericalStringValue == 0) {
			return false;
		}
		final int len = compareValues.length;
		for (int i = 0; i < len; i++) {
			if (compareValues[i] == numericalStringValue) {
				return true;
			}
		}
		return false;
	}

	private final boolean isNumericalStringIn(final short[] compareValues) {
		return isOneOf(getNumericalStringValue(), compareValues);
	}

	// ---- methods for certain data types

	public final boolean isNumber() {
		// Integer and real units both count, since toPrimitiveType maps both to CSS_NUMBER.
		return getPrimitiveType() == CSSPrimitiveValue.CSS_NUMBER;
	}

	public final boolean isInteger() {
		// Tells integers apart within CSS_NUMBER by the lexical type of the first unit.
		if (isNumber()) {
			final LexicalUnit lu = getFirstLexicalUnit();
			return lu != null && lu.getLexicalUnitType() == LexicalUnit.SAC_INTEGER;
		}
		return false;

	}

	public final boolean isURI() {
		return getPrimitiveType() == CSSPrimitiveValue.CSS_URI;
	}

	public final boolean isIdentifier() {
		return getPrimitiveType() == CSSPrimitiveValue.CSS_IDENT;
	}

	public final boolean isString() {
		final short pt = getPrimitiveType();
		// Identifiers count as strings here; isStringValue is the test for quoted strings only.
		return pt == CSSPrimitiveValue.CSS_STRING || pt == CSSPrimitiveValue.CSS_IDENT;
	}

	public final boolean isStringValue() {
		return getPrimitiveType() == CSSPrimitiveValue.CSS_STRING;
	}

	public final boolean isLength() {
		return isAbsoluteLength() || isRelativeLength();
	}

	public final boolean isLengthOrPercentage() {
		return isLength() || isPercentage();
	}

	public final boolean isAbsoluteLength() {
		// Checks for LexicalUnit but casts to LexicalUnitImpl, so every lexical unit stored in
		// value must be a LexicalUnitImpl for this and the other unit tests.
		return value instanceof LexicalUnit && ((LexicalUnitImpl) value).isAbsoluteLength();
	}

	public final boolean isRelativeLength() {
		return value instanceof LexicalUnitImpl && CssUnits.isRelativeLength(((LexicalUnitImpl) value).getUnitType());
	}

	public final boolean isPercentage() {
		return value instanceof LexicalUnit && ((LexicalUnitImpl) value).isPercentage();
	}

	public final boolean isRelativeLengthOrPercentage() {
		return isRelativeLength() || isPercentage();
	}

	@HideFromJs
	public boolean isFlexibleLength() {
		// Only the fr unit counts as flexible.
		return value instanceof LexicalUnitImpl && ((LexicalUnitImpl) value).getUnitType() == CssUnit.FR;
	}

	public boolean isAngle() {
		return value instanceof LexicalUnit && ((LexicalUnitImpl) value).isAngle();
	}

	public boolean isFrequency() {
		return value instanceof LexicalUnitImpl && CssUnits.isFrequency(((LexicalUnitImpl) value).getUnitType());
	}

	public boolean isTime() {
		return value instanceof LexicalUnit && ((LexicalUnitImpl) value).isTime();
	}

	public boolean isResolution() {
		// Resolution units count only with a value above zero, so 0dpi or a negative value is
		// rejected.
		switch (getPrimitiveType()) {
			case CSS_DPCM:
			case CSS_DPPX:
			case CSS_DPI:
				return ((LexicalUnitImpl) value).getFloatValue() > 0;
			default:
				return false;
		}
	}

	public boolean isFunction() {
		// Covers raw function units and function wrappers, which share code 32767. attr, colours,
		// rects and counters are not functions here.
		return getPrimitiveType() == 32767;
	}

	@HideFromJs
	public boolean isFunctionLike() {
		// Adds colour, rect and counter objects to the function test, since the constructor builds
		// them from function notation.
		switch (getPrimitiveType()) {
			case CSSPrimitiveValue.CSS_COUNTER:
			case CSSPrimitiveValue.CSS_RECT:
			case CSSPrimitiveValue.CSS_RGBCOLOR:
			case 32767:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Returns whether this value is a function of the given name.
	 * <p>
	 * <b>Note:</b> The given name must be in exactly the same case as the function
	 * name of the function value.
	 *
	 * @param name The name of the function to test on. This must be in exactly
	 *             the same case as the function name of this value has.
	 * @return Whether this value is a function of the given name or not.
	 */
	public boolean isFunction(final String name) {
		if (isFunction()) {
			final String funktionName = getFunctionName();
			return funktionName != null && funktionName.equals(name);
		}
		return false;
	}

	public boolean isCalcFunction() {
		// The name test is case-sensitive, so a function spelled CALC does not match.
		return isFunction("calc");
	}

	// ---- per property tests

	public final boolean isFloated() {
		// A value without a keyword code gives 0 and matches neither case.
		switch (getNumericalStringValue()) {
			case 164:
			case 166:
				return true;
			default:
				return false;
		}
	}

	public final boolean isBackgroundAttachment() {
		final short sv = getNumericalStringValue();
		return sv == 179 || sv == 178;
	}

	public final boolean isImage() {
		// Accepts a URI, the keyword with code 1, or a function whose name matches a gradient name
		// regardless of case.
		return isURI() || isNumericalStringValue((short) 1) || isGradientFunction();
	}

	private final boolean isGradientFunction() {
		// For function values getStringValue returns the function name, so the loop compares names
		// against GRADIENT_FUNCTION_NAMES ignoring case.
		if (getPrimitiveType() == 32767) {
			final String function = getStringValue();
			final int len = GRADIENT_FUNCTION_NAMES.length;
			for (int i = 0; i < len; i++) {
				if (GRADIENT_FUNCTION_NAMES[i].equalsIgnoreCase(function)) {
					return true;
				}
			}
		}
		return false;
	}

	public final boolean isLoadableDestination() {
		// A URI, or a non-blank string or identifier, qualifies only when it has no keyword code.
		// A blank string never qualifies.
		if (isURI()) {
			return isNumericalStringValue((short) 0);
		} else if (isString()) {
			final String s = getStringValue();
			return s == null || s.trim().length() == 0 ? false : isNumericalStringValue((short) 0);
		} else {
			return false;
		}
	}

	private static final short backgroundPositionValues[] = {167, 163, 166, 165, 164};

	public final boolean isBackgroundSinglePosition() {
		// Accepts a length or percentage, one of the five position keyword codes, or calc().
		return isLengthOrPercentage() || isNumericalStringIn(backgroundPositionValues) || isCalcFunction();
	}

	private static final short coverContainValues[] = {190, 191};

	public final boolean isCoverOrContain() {
		return isNumericalStringIn(coverContainValues);
	}

	public final boolean isBackgroundSingleSize() {
		// The sign check on the first unit rejects negative lengths and percentages. Keyword code
		// 2 and the cover/contain codes are accepted as well.
		return (isLengthOrPercentage() && getFirstLexicalUnit().getFloatValue() >= 0) || getNumericalStringValue() == 2 || isCoverOrContain();
	}

	public final boolean isBackgroundRepeat() {
		return isNumericalString((short) 180, (short) 184) || isNumericalStringValue((short) 208);
	}

	public final boolean isBoxArea() {
		// Two inclusive code ranges: 185 to 187 and 575 to 576.
		return isNumericalString((short) 185, (short) 187) || isNumericalString((short) 575, (short) 576);
	}

	private static final short borderWidthValues[] = {200, 201, 202};

	final boolean isBorderWidth() {
		return isLengthOrPercentage() || isNumericalStringIn(borderWidthValues);
	}

	final boolean isBorderStyleValue() {
		return isBorderStyle(getNumericalStringValue());
	}

	public static final boolean isBorderStyle(final short numValue) {
		return numValue == 1 || numValue == 331 || isInRange(numValue, (short) 192, (short) 199);
	}

	public final boolean isBorderPropertyType(final short borderPropertyType) {
		// borderPropertyType selects the test. 0 uses isBorderWidth or calc, 1 isBorderStyleValue,
		// and 2 isColor. 4 accepts a length, percentage, keyword code 2 or calc, and 5 a length,
		// percentage or calc. Any other number gives false. getBorderType returns codes from the
		// same numbering.
		return borderPropertyType == 2 && isColor() || borderPropertyType == 0 && (isBorderWidth() || isCalcFunction())
				|| borderPropertyType == 1 && isBorderStyleValue() || borderPropertyType == 4 && (isLengthOrPercentage() || isNumericalStringValue((short) 2) || isCalcFunction())
				|| borderPropertyType == 5 && (isLengthOrPercentage() || isCalcFunction());
	}

	public final short getBorderType() {
		// Tests width, then style, then colour, and returns 0, 1 or 2 for the first that matches,
		// or -1 if none does. A value passing more than one test gets the earlier type.
		return isBorderWidth() || isCalcFunction() ? (short) 0 : isBorderStyleValue() ? (short) 1 : isColor() ? (short) 2 : (short) -1;
	}

	public final boolean isColor() {
		// A function named in COLOR_FUNCTION_NAMES (compared ignoring case) is a colour only if it
		// has a parameter at index COLOR_FUNCTION_COMPONENTS[i] - 1, that is, at least that many
		// parameters. With two parameters where three are listed, getParameter(2) is null and the
		// answer is false. Other values fall through to the keyword, named-colour and
		// system-colour checks.
		switch (getPrimitiveType()) {
			case CSSPrimitiveValue.CSS_RGBCOLOR:
				return true;
			case 32767:
				final String function = getStringValue();
				final int len = COLOR_FUNCTION_NAMES.length;
				for (int i = 0; i < len; i++) {
					if (COLOR_FUNCTION_NAMES[i].equalsIgnoreCase(function)) {
						return getParameter(COLOR_FUNCTION_COMPONENTS[i] - 1) != null;
					}
				}
		}
		return isNumericalStringValue((short) 162) || isCSSColorString() || isSystemColorString();
	}

	public final boolean isCSSColorString() {
		// Colour keywords are recognised by code alone: 9 to 159 inclusive, or 160.
		return isNumericalString((short) 9, (short) 159) || isNumericalStringValue((short) 160);
	}

	public final boolean isSystemColorString() {
		final short primitive = getPrimitiveType();
		// System colour names are looked up by their text, not by keyword code, and only for
		// identifiers and strings.
		return (primitive == CSSPrimitiveValue.CSS_IDENT || primitive == CSSPrimitiveValue.CSS_STRING) && CSSStyleDeclarationImplStatics.isSystemColorName(getStringValue());
	}

	public final boolean isFontStretch() {
		// Code 6 is also accepted by isFontStyle, isFontVariant and isFontWeight.
		switch (getNumericalStringValue()) {
			case 6:
			case 477:
			case 478:
			case 479:
			case 480:
			case 481:
			case 482:
			case 483:
			case 484:
				return true;
			default:
				return false;
		}
	}

	public final boolean isFontStyle() {
		final short stv = getNumericalStringValue();
		return stv == 6 || stv == 259 || stv == 260;
	}

	public final boolean isFontVariant() {
		final short stv = getNumericalStringValue();
		return stv == 6 || stv == 261;
	}

	public final boolean isFontWeight() {
		// Any number counts, without a range check, as do the keyword codes in fontWeightValues.
		return getPrimitiveType() == CSSPrimitiveValue.CSS_NUMBER || isNumericalStringIn(fontWeightValues);
	}

	public final boolean isFontLineHeight() {
		// Non-lexical values are rejected first. A bare number counts only when the unit before it
		// is a slash operator, as with the 1.5 in 12px/1.5. Lengths and percentages count
		// anywhere.
		if (!(value instanceof LexicalUnit)) {
			return false;
		}
		final LexicalUnit prevLU = ((LexicalUnit) value).getPreviousLexicalUnit();
		return prevLU != null && prevLU.getLexicalUnitType() == LexicalUnit.SAC_OPERATOR_SLASH && getPrimitiveType() == CSSPrimitiveValue.CSS_NUMBER || isLengthOrPercentage();
	}

	public final boolean isFontSize() {
		return isLengthOrPercentage() || isNumericalStringValue((short) 201) || isNumericalString((short) 251, (short) 258);
	}

	public final boolean isSystemFont() {
		return isNumericalString((short) 265, (short) 270);
	}

	public final boolean isListStyleType() {
		final short numericalValue = getNumericalStringValue();
		return numericalValue == 1 || isInRange(numericalValue, (short) 272, (short) 325);
	}

	public final boolean isListStylePosition() {
		return isNumericalString((short) 326, (short) 327);
	}


	// ---- methods for special types

	public final boolean isStringList() {
		// The value must itself be an identifier or string, which getPrimitiveType reports only
		// for a raw lexical unit, so the cast holds. Every following unit in its chain must then
		// be an identifier, string or comma. Arial, "Times New Roman", serif passes, while a
		// number anywhere after the first unit fails.
		final short type = getPrimitiveType();
		if (type != CSSPrimitiveValue.CSS_IDENT && type != CSSPrimitiveValue.CSS_STRING) {
			return false;
		}
		LexicalUnit unit = ((LexicalUnit) value).getNextLexicalUnit();
		while (unit != null) {
			final short stringType = unit.getLexicalUnitType();
			if (stringType != LexicalUnit.SAC_IDENT && stringType != LexicalUnit.SAC_STRING_VALUE && stringType != LexicalUnit.SAC_OPERATOR_COMMA) {
				return false;
			}
			unit = unit.getNextLexicalUnit();
		}
		return true;
	}

	@HideFromJs
	public final boolean isSquareBracketGroup() {
		// Lexical type 9031 marks a square bracket group; its members are held as its parameters.
		return value instanceof LexicalUnit && ((LexicalUnit) value).getLexicalUnitType() == 9031;
	}

	@HideFromJs
	public final CSSValueImpl getSquareBracketGroup() {
		// Null for anything that is not a group, and for a group with no members.
		if (isSquareBracketGroup()) {
			final LexicalUnit params = ((LexicalUnit) value).getParameters();
			return params != null ? new CSSValueImpl(params) : null;
		} else {
			return null;
		}
	}

	// Object instance members

	Object value = null;

	/**
	 * The property this value belongs to, as returned by getParent.
	 */
	private Property parent = null;

	// build the property

	public CSSValueImpl(final LexicalUnit lu, final boolean check) {
		// With check set, or when lu is the last unit of its chain, lu becomes a single value.
		// Otherwise lu and every unit after it are split into list items. Passing check stops
		// units that are still chained, such as list items, from being split again.
		if (check || lu.getNextLexicalUnit() == null) {
			// Only units with parameters become objects: rgb becomes RGBColorImpl, rect RectImpl,
			// counter and counters CounterImpl, and functions whose exact name is in functionNames
			// FunctionImpl. Functions with other names, and units without parameters, are stored
			// as the raw unit.
			final LexicalUnit v = lu.getParameters();
			if (v != null) {
				switch (lu.getLexicalUnitType()) {
					case LexicalUnit.SAC_RGBCOLOR:
						value = new RGBColorImpl((LexicalUnitImpl) lu, (LexicalUnitImpl) v);
						break;
					case LexicalUnit.SAC_RECT_FUNCTION:
						value = new RectImpl((LexicalUnitImpl) lu, (LexicalUnitImpl) v);
						break;
					case LexicalUnit.SAC_COUNTER_FUNCTION:
						value = new CounterImpl(false, (LexicalUnitImpl) lu, (LexicalUnitImpl) v);
						break;
					case LexicalUnit.SAC_COUNTERS_FUNCTION:
						value = new CounterImpl(true, (LexicalUnitImpl) lu, (LexicalUnitImpl) v);
						break;
					case LexicalUnit.SAC_FUNCTION:
						value = lu;
						if (functionNames.contains(lu.getFunctionName())) {
							value = new FunctionImpl((LexicalUnitImpl) lu);
						}
						break;
					default:
						value = lu;
						break;
				}
			} else {
				value = lu;
			}
		} else {
			// list of values
			final ArrayList vals = new ArrayList(4);
			final ArrayList delims = new ArrayList();
			LexicalUnit lu2 = lu;
			// delims runs one entry ahead of the items. The first item adds a null for the leading
			// slot, unless a separator came first. Each item then appends a space, and a comma or
			// slash overwrites the last entry, replacing the space after the preceding item.
			while (lu2 != null) {
				if (lu2.getLexicalUnitType() == LexicalUnit.SAC_OPERATOR_COMMA || lu2.getLexicalUnitType() == LexicalUnit.SAC_OPERATOR_SLASH) {
					if (delims.isEmpty()) {
						delims.add(lu2.toString().charAt(0));
					} else {
						delims.set(delims.size() - 1, lu2.toString().charAt(0));
					}
				} else {
					// Each item is built with check, so it stays a single value even though its
					// unit is still linked to the rest of the chain.
					vals.add(new CSSValueImpl(lu2, true));
					if (delims.isEmpty()) {
						delims.add(null);
					}
					delims.add(' ');
				}
				lu2 = lu2.getNextLexicalUnit();
			}
			value = vals;
			// The trailing entry after the last item is dropped. For a, b / c, delims ends as
			// [null, ',', '/', ' '] and delimiters becomes [null, COMMA, SLASH]; index 0 is the
			// leading slot and index k+1 follows item k. A leading comma, as in ", a", gives
			// [COMMA] in the leading slot.
			if (!delims.isEmpty()) {
				delimiters = new DelimiterType[delims.size() - 1];
				for (int i = 0; i < getDelimiters().length; i++) {
					final Character c = (Character) delims.get(i);
					getDelimiters()[i] = c != null ? DelimiterType.fromChar(c) : null;
				}
			}
		}
	}

	public CSSValueImpl(final LexicalUnit lu) {
		this(lu, false);
	}

	/**
	 * An empty value.
	 */
	public CSSValueImpl() {
		// Uses check so the empty unit is stored directly as a single value.
		this(LexicalUnitImpl.createEmpty(null), true);
	}

	public CSSValueImpl(final CssKeyword ident) {
		// The keyword becomes an identifier unit built from its text form.
		this(LexicalUnitImpl.createIdent(null, ident.toString()), true);
	}

	public CSSValueImpl(final float floatValue, final CssUnit unit) {
		this(LexicalUnitImpl.createUnitValue(null, floatValue, unit), true);
	}

	public CSSValueImpl(final float floatValue, final short floatUnitType) {
		// Goes through setFloatValue, so its unit mapping and plain-number fallback apply, and a
		// change event fires during construction.
		setFloatValue(floatUnitType, floatValue);
	}

	/**
	 * Used by getAbsoluteLengthValue to wrap a resolved rect.
	 */
	private CSSValueImpl(final RectImpl rect) {
		value = rect;
	}

	public CSSValueImpl(final CSSPrimitiveValue val1, final CSSPrimitiveValue val2) {
		// Builds a two-item, space-separated list and stores the items as given. Item-based
		// methods cast them to CSSValueImpl, so they must be instances of it.
		final ArrayList vals = new ArrayList(2);
		vals.add(val1);
		vals.add(val2);
		value = vals;

		delimiters = new DelimiterType[]{null, DelimiterType.SPACE};
	}

	public CSSValueImpl(final CSSValueImpl valueParent) {
		// List children are copied recursively, giving the copy its own ArrayList; a non-list
		// value object is shared with the source. The delimiters array is shared by reference, not
		// cloned.
		if (valueParent.value instanceof ArrayList) {
			final ArrayList values = (ArrayList) valueParent.value;
			final int len = values.size();
			final ArrayList newValues = new ArrayList(len);
			value = newValues;
			for (int i = 0; i < len; i++) {
				final CSSValueImpl oldChild = (CSSValueImpl) values.get(i);
				final CSSValueImpl newChild = new CSSValueImpl(oldChild);
				newChild.setParent((Property) getParent());
				newValues.add(newChild);
			}
		} else {
			value = valueParent.value;
		}
		delimiters = valueParent.getDelimiters();
	}

	public CSSValueImpl(final CSSValueImpl[] values, final DelimiterType[] delimiters) {
		// Stores the items by reference and clones the delimiters array, which must be non-null
		// and use getDelimiter's layout with the leading slot first.
		final int len = values.length;
		final ArrayList vals = new ArrayList(len);
		value = vals;
		for (int i = 0; i < len; i++) {
			vals.add(values[i]);
		}
		this.delimiters = delimiters.clone();
	}

	public CSSValueImpl(final CSSValueImpl[] values, final boolean commaList) {
		// Nested lists are flattened: their items are joined by spaces, and the top-level values
		// by commas or spaces as commaList says. For [(a b), c] with commaList true, the items
		// become a, b, c with delimiters [null, SPACE, COMMA], printed as "a b, c". With a single
		// input value no delimiters are stored, and getDelimiter then reports a space between the
		// flattened items.
		final int len = values.length;
		final ArrayList vals = new ArrayList(len);

		final ArrayList delims = new ArrayList();

		value = vals;
		for (int i = 0; i < len; i++) {
			final CSSValueImpl value = values[i];
			if (value.isValueList()) {
				for (int j = 0; j < value.getLength(); j++) {
					vals.add((CSSValueImpl) value.item(j));
					if (j < value.getLength() - 1) {
						delims.add(DelimiterType.SPACE);
					}
				}
			} else {
				vals.add(value);
			}
			if (i < len - 1) {
				delims.add(commaList ? DelimiterType.COMMA : DelimiterType.SPACE);
			}
		}

		if (len > 1) {
			final int size = delims.size();
			delimiters = new DelimiterType[size + 1];
			getDelimiters()[0] = null;
			for (int i = 0; i < size; i++) {
				getDelimiters()[i + 1] = (DelimiterType) delims.get(i);
			}
		}
	}

	public CSSValueImpl(final String propertyValue) {
		// Parses the text as an ordinary property value; a syntax error surfaces from the
		// constructor as a DOMException.
		setCssText(propertyValue);
	}

	public CSSValueImpl(final String propertyValue, final boolean isCustom) {
		setCssText(propertyValue, isCustom);
	}

	@Override
	public AbstractCSSNode getParent() {
		return parent;
	}

	void setParent(final Property propertyImpl) {
		parent = propertyImpl;
	}

	@Override
	public AbstractCSSNode getFirstChild() {
		// A value is a leaf of the style node tree, with no children or siblings.
		return null;
	}

	@Override
	public AbstractCSSNode getLastChild() {
		return getFirstChild();
	}

	@Override
	public AbstractCSSNode getNextSibling() {
		return null;
	}

	@Override
	public AbstractCSSNode getPreviousSibling() {
		return null;
	}

	@Override
	public int getCSSOMType() {
		return 7;
	}

	// the typed accessors of CssValueExt, read from the lexical unit this value holds

	@HideFromJs
	public OperatorType getOperator() {
		// the separators of a list are kept beside its items (see getDelimiter); getValueList hands the
		// comma and slash ones on as operator values
		if (value instanceof LexicalUnitImpl) {
			// Only a raw comma or slash unit reports an operator; every other value gives null.
			switch (((LexicalUnitImpl) value).getLexicalUnitType()) {
				case LexicalUnit.SAC_OPERATOR_COMMA:
					return OperatorType.COMMA;
				case LexicalUnit.SAC_OPERATOR_SLASH:
					return OperatorType.SLASH;
			}
		}
		return null;
	}

	@HideFromJs
	public float getFloatValue(final CssUnit unit) {
		// Delegates through the unit's type code, so it throws just like the short form when the
		// conversion fails.
		return getFloatValue(unit.getTypeCode());
	}

	@HideFromJs
	public float getFloatValue(final CssUnit unit, final float def) throws DOMException {
		// Returns def instead of throwing when the value cannot be read in that unit without a
		// basis size.
		return isFloatValue(unit, Float.NaN) ? getFloatValue(unit) : def;
	}

	@HideFromJs
	public boolean isFloatValue(final CssUnit unit, final float basisSize) {
		return isFloatValue(unit.getTypeCode(), basisSize);
	}

	@HideFromJs
	public CssFunction getFunctionType() {
		// Uses the function reference stored on the lexical unit when there is one. Otherwise it
		// matches the function name, ignoring case, against the names of the CssFunction values.
		// Non-functions and unknown names give null.
		final LexicalUnitImpl lu = getFunctionLexicalUnit();
		if (lu != null && lu.getFunctionRef() != null) {
			return lu.getFunctionRef();
		}
		final String name = lu != null ? lu.getFunctionName() : getFunctionName();
		if (name != null) {
			for (final CssFunction function : CssFunction.values()) {
				if (function.toString().equalsIgnoreCase(name)) {
					return function;
				}
			}
		}
		return null;
	}

	@HideFromJs
	public boolean isFunction(final CssFunction function) {
		// Requires a real function, so attr and colour objects never match, even when their name
		// would.
		return isFunction() && getFunctionType() == function;
	}

	@HideFromJs
	public CssKeyword getIdentValue() {
		// Only identifiers and inherit values have keywords. A keyword already attached to the
		// unit wins; otherwise the text is lowercased before lookup, so INHERIT and inherit give
		// the same result.
		if (!isIdentifier() && !isInherit()) {
			return null;
		}
		if (value instanceof LexicalUnitImpl && ((LexicalUnitImpl) value).getPattern() != null) {
			return ((LexicalUnitImpl) value).getPattern();
		}
		final String ident = getStringValue();
		return ident != null ? CssKeywords.findKeyword(ident.toLowerCase(), true) : null;
	}

	@HideFromJs
	public CssKeyword getIdentValue(final CssKeyword defaultValue) {
		// Falls back to defaultValue when no keyword is found.
		return CssKeywords.firstNonNull(getIdentValue(), defaultValue);
	}

	@HideFromJs
	public boolean isIdent() {
		return isIdentifier();
	}

	@HideFromJs
	public boolean isStringOrIdent() {
		return isString();
	}

	@HideFromJs
	public int getIntegerValueRounded() {
		// Rounds the raw, unconverted number; non-lexical values give 0.
		return Math.round(getRawFloatValue());
	}

	@HideFromJs
	public CssUnit getUnit() {
		// Prefers the unit stored on the lexical unit. Other lexical units map their primitive
		// type back to a unit, and non-lexical values have no unit.
		if (value instanceof LexicalUnitImpl && ((LexicalUnitImpl) value).getUnitType() != null) {
			return ((LexicalUnitImpl) value).getUnitType();
		}
		return value instanceof LexicalUnit ? CssUnits.unitByCssType(getPrimitiveType()) : null;
	}

	@HideFromJs
	public boolean isZeroDimension() {
		// Tests the raw number, so 0px, 0deg and 0fr all count as zero dimensions.
		return (isLength() || isAngle() || isTime() || isFrequency() || isResolution() || isFlexibleLength()) && getRawFloatValue() == 0;
	}

	@HideFromJs
	public boolean isEmpty() {
		// A list is never empty here, even with no items, since it is neither null nor a lexical
		// unit.
		return value == null || (value instanceof LexicalUnit && ((LexicalUnit) value).getLexicalUnitType() == 9001);
	}

	@HideFromJs
	public boolean isSubExpression() {
		return getPrimitiveType() == 32766;
	}

	@HideFromJs
	public CSSValueImpl getSubExpression() {
		// Only a sub-expression unit (code 32766) has sub-values; they are wrapped without check,
		// so several units become a list.
		final LexicalUnit sub = isSubExpression() ? ((LexicalUnitImpl) value).getSubValues() : null;
		return sub != null ? new CSSValueImpl(sub) : null;
	}

	@HideFromJs
	public CalcTree getCalcTree() {
		// Builds a new CalcTree from calc()'s parameter chain on each call; any other value gives
		// null.
		return isCalcFunction() ? new CalcTree(getFunctionParamsLexicalUnit()) : null;
	}

	@HideFromJs
	@SuppressWarnings("unchecked")
	public ArrayList<CssValueExt> getValueList(final boolean includeSquareBracketGroups) {
		// Builds a new list on each call. A comma or slash recorded after item i-1 is inserted as
		// an operator value before item i, so a, b / c yields a, comma, b, slash, c. The leading
		// delimiter slot is not emitted. When square bracket groups are left out, the operator
		// before a skipped group is still added.
		if (!(value instanceof ArrayList)) {
			return null;
		}
		final ArrayList<CssValueExt> items = (ArrayList<CssValueExt>) value;
		final ArrayList<CssValueExt> values = new ArrayList<CssValueExt>(items.size());
		for (int i = 0; i < items.size(); i++) {
			// a comma or slash before the item stands in the list as an operator value, as a computed list holds it
			final DelimiterType delimiter = i > 0 ? getDelimiter(i - 1) : null;
			if (delimiter == DelimiterType.COMMA || delimiter == DelimiterType.SLASH) {
				values.add(new CSSValueImpl(delimiter == DelimiterType.COMMA ? LexicalUnitImpl.createComma(null) : LexicalUnitImpl.createDivide(null)));
			}
			if (includeSquareBracketGroups || !items.get(i).isSquareBracketGroup()) {
				values.add(items.get(i));
			}
		}
		return values;
	}

	@HideFromJs
	public CssValueExt[] getSubList(final int start, final OperatorType type) {
		// Converts the operator's character into a delimiter and delegates; null when that group
		// does not exist.
		final CSSValueSubList subList = getSubList(start, DelimiterType.fromChar(type.getCharacter()));
		return subList != null ? subList.toArray() : null;
	}

	@HideFromJs
	public int getSubListCount(final OperatorType type) {
		return getSubListCount(DelimiterType.fromChar(type.getCharacter()));
	}

	// some special internal methods for long values with delimiters

	private DelimiterType[] delimiters = new DelimiterType[0];

	@HideFromJs
	public final DelimiterType[] getDelimiters() {
		// Returns the live array: index 0 is the leading slot and index k+1 the separator after
		// item k. It may be shorter than the list; getDelimiter fills the gap.
		return delimiters;
	}

	/**
	 * Counts groups separated by the given delimiter and returns the item range of group number
	 * index, counted from zero. For a b, c d with COMMA, the comma after b ends group 0, so index
	 * 1 covers items 2 to 3. Returns null for non-lists, for an index at or beyond the item count,
	 * and when there are fewer than index + 1 groups.
	 */
	public CSSValueSubList getSubList(final int index, final DelimiterType delimiter) {
		if (!isValueList() || !(value instanceof List)) {
			return null;
		}
		int start = -1;
		int end = -1;
		if (index >= getLength()) {
			return null;
		}
		int currentIndex = 0;
		for (int i = 0; i < getLength(); i++) {
			if (currentIndex == index) {
				if (start < 0) {
					start = i;
				}
				end = i;
			}
			final DelimiterType delim = getDelimiter(i);
			if (delim == delimiter) {
				currentIndex++;
				if (currentIndex > index) {
					break;
				}
			}
		}
		return start >= 0 && end >= 0 ? new CSSValueSubList(start, end, this) : null;
	}

	public CSSValueSubList getSingleItemSubList() {
		// Covers index 0 only: the value itself for a single value, or the first item of a list.
		return new CSSValueSubList(this);
	}

	/**
	 * The group count is one more than the number of matching delimiters between items; a b, c d
	 * with COMMA gives 2. Non-lists give 0, not 1.
	 */
	public int getSubListCount(final DelimiterType delimiter) {
		if (isValueList()) {
			int count = 1;
			final int len = getLength() - 1;
			for (int i = 0; i < len; i++) {
				final DelimiterType delim = getDelimiter(i);
				if (delim == delimiter) {
					count++;
				}
			}
			return count;
		} else {
			return 0;
		}
	}

	/**
	 * Returns the separator after item pos, with pos -1 meaning the leading slot. Positions
	 * covered by the array read entry pos + 1. Positions beyond the array but before the last item
	 * default to a space, and the last item or anything later gives null. With delimiters [null,
	 * SPACE] on two items, pos 0 gives SPACE and pos 1 gives null.
	 */
	public DelimiterType getDelimiter(final int pos) {
		if (pos >= getLength()) {
			return null;
		} else if (pos < getDelimiters().length - 1) {
			return getDelimiters()[pos + 1];
		} else if (pos < getLength() - 1) {
			return DelimiterType.SPACE;
		} else {
			return null;
		}
	}

	/**
	 * Returns a set of all function names recognized and supported by this CSS
	 * value class.
	 *
	 * @return A set of all supported function names.
	 */
	private static HashSet<String> createFunctionNameSet() {
		// Membership decides, in the constructor, whether a function unit is wrapped in
		// FunctionImpl. Names are matched exactly, so mixed-case names such as translateX must be
		// spelled as here.
		final HashSet<String> set = new HashSet<String>();

		set.add("xhtml");

		// gradients
		set.add("-ro-linear-gradient");
		set.add("-ro-radial-gradient");
		set.add("-ro-repeating-linear-gradient");
		set.add("-ro-repeating-radial-gradient");
		set.add("linear-gradient");
		set.add("radial-gradient");
		set.add("repeating-linear-gradient");
		set.add("repeating-radial-gradient");

		// transforms
		set.add("matrix");
		set.add("matrix3d");
		set.add("translate");
		set.add("translate3d");
		set.add("translateX");
		set.add("translateY");
		set.add("translateZ");
		set.add("scale");
		set.add("scale3d");
		set.add("scaleX");
		set.add("scaleY");
		set.add("scaleZ");
		set.add("rotate");
		set.add("rotate3d");
		set.add("rotateX");
		set.add("rotateY");
		set.add("rotateZ");
		set.add("skew");
		set.add("skewX");
		set.add("skewY");
		set.add("perspective");

		// functional notations
		set.add("-ro-attr");
		set.add("-ro-attr-date");

		// calc() function
		set.add("calc");

		// grid value notations
		set.add("minmax");
		set.add("fit-content");
		set.add("repeat");

		return set;
	}

	//----------------------------------------------------------------------------------------------------------------------

	public class CSSValueSubList {

		/**
		 * Inclusive index range into value's item list; for a single value both are 0.
		 */
		public final int start;

		public final int end;

		public final CSSValueImpl value;

		/**
		 * Filled by the first toArray call and returned from then on, so later changes to the list
		 * are not reflected.
		 */
		private CSSValueImpl[] cache = null;

		public CSSValueSubList(final int start, final int end, final CSSValueImpl value) {
			this.start = start;
			this.end = end;
			this.value = value;
		}

		public CSSValueSubList(final CSSValueImpl value) {
			this.value = value;
			start = end = 0;
		}

		public CSSValueImpl getFirstValue() {
			// A single value stands in as the only item.
			return value.isValueList() ? (CSSValueImpl) value.item(start) : value;
		}

		public CSSValueImpl get(final int i) {
			// i counts from start. Out-of-range indexes and single values give null, unlike
			// getFirstValue.
			return i >= 0 && value.isValueList() && i < length() ? (CSSValueImpl) value.item(start + i) : null;
		}

		public int length() {
			// The range is inclusive, so start 2 and end 3 give a length of 2.
			return end - start + 1;
		}

		public short getFirstNumericalStringValue() {
			return getFirstValue().getNumericalStringValue();
		}

		public CSSValueImpl[] toArray() {
			if (cache == null) {
				// For a single value every slot holds the value itself; with start = end = 0 that
				// is one slot.
				cache = new CSSValueImpl[end - start + 1];
				for (int i = 0; i < cache.length; i++) {
					if (value.isValueList()) {
						cache[i] = (CSSValueImpl) value.item(start + i);
					} else {
						cache[i] = value;
					}
				}
			}
			return cache;
		}

		@Override
		public String toString() {
			// Prints the items from start to end with the separators between them, but none after
			// end.
			StringBuilder sb = new StringBuilder();
			sb.append(getClass().getSimpleName()).append(": ").append(start).append('-').append(end).append(" [");
			if (value.isValueList()) {
				for (int i = start; i <= end; i++) {
					sb.append(value.item(i));
					final DelimiterType delim;
					if (i < end && (delim = getDelimiter(i)) != null) {
						sb.append((delim));
					}
				}
			} else {
				sb.append(value);
			}
			sb.append(']');
			return sb.toString();
		}

	}

	//----------------------------------------------------------------------------------------------------------------------

	public enum DelimiterType {

		/**
		 * The text forms used in serialisation put a space after a comma and around a slash, so a
		 * list prints as "a, b / c".
		 */
		COMMA(',', ", "),

		SLASH('/', " / "),

		SPACE(' ');

		private final String text;

		private final char character;

		/**
		 * Returns the matching enum value for the given delimiter character.
		 *
		 * @param character The character to determine the delimiter from.
		 * @return null if the given delimiter character cannot be matched to a Delimiter enum.
		 */
		public static DelimiterType fromChar(final char character) {
			// Any other character yields null, which the lexical-unit constructor stores as an
			// empty slot.
			switch (character) {
				case ',':
					return COMMA;
				case '/':
					return SLASH;
				case ' ':
					return SPACE;
			}
			return null;
		}

		private DelimiterType(final char character) {
			// A space prints as its own character.
			this(character, String.valueOf(character));
		}

		private DelimiterType(final char character, final String text) {
			this.character = character;
			this.text = text;
		}

		public char getCharacter() {
			return character;
		}

		@Override
		public String toString() {
			return text;
		}

	}


}
