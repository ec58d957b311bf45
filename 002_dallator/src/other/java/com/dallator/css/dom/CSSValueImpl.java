/*
 * Holds one CSS value in the single untyped field value, which can be a SAC lexical unit, a parsed
 * RGB colour, rect or counter, a FunctionImpl wrapper, or an ArrayList of nested CSSValueImpl
 * items. The constructors pick that form. getCssValueType and getPrimitiveType read it back with
 * instanceof checks, and the typed getters throw DOMExceptions when the form does not match. The
 * setters (setFloatValue, setStringValue, setCssText, setItem) replace the stored object and fire
 * a StyleChangeEvent. Text goes in through a shared static CSSOMParser and comes out through
 * buildCssText, with line breaks escaped both ways. Most remaining methods are predicates that
 * classify the value by primitive-type ranges or by numeric string codes, plus helpers that
 * resolve relative lengths and URIs into new or updated values.
 */
package com.dallator.css.dom;

import com.dallator.css.CSSPropertyConstants;
import com.dallator.css.dom.events.StyleChangeEvent;
import com.dallator.css.dom.util.CSSStyleDeclarationImplStatics;
import com.dallator.css.dom.util.CSSUnitConversion;
import com.dallator.css.parser.CSSOMParser;
import com.dallator.css.parser.InputSourceExt;
import com.dallator.css.parser.LexicalUnitImpl;
import com.dallator.xml.core.bom.script.annotations.HideFromJs;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;

import org.w3c.css.sac.LexicalUnit;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.css.CSSPrimitiveValue;
import org.w3c.dom.css.CSSValue;
import org.w3c.dom.css.CSSValueList;
import org.w3c.dom.css.Counter;
import org.w3c.dom.css.RGBColor;
import org.w3c.dom.css.Rect;

/**
 * Implementation of a single CSS value.<p>
 * <p>
 * CSSPrimitiveValue: http://www.w3.org/TR/DOM-Level-2-Style/css.html#CSS-CSSPrimitiveValue
 * CSSValue: http://www.w3.org/TR/DOM-Level-2-Style/css.html#CSS-CSSValue
 * CSSValueList: http://www.w3.org/TR/DOM-Level-2-Style/css.html#CSS-CSSValueList
 * LexicalUnit: http://www.w3.org/TR/REC-CSS2/grammar.html//scanner
 * </p>
 *
 * @see    CSSPrimitiveValue, CSSValue, CSSValueList, LexicalUnit
 */
public class CSSValueImpl extends AbstractCSSNode
        implements CSSPrimitiveValue, CSSValueList, CSSPropertyConstants, CSSFunctionConstants, Serializable {

    @Override
    public int getCSSOMType() {
        // Every instance reports this same node-kind code, whether value holds a list or a single
        // unit.
        return 7;
    }

    private static final long serialVersionUID = 4098970608284345356L;

    /**
     * Size of 'ex' relative to 'em': ex = em * .4
     */
    public static final float EX_SIZE = .4f;

    /**
     * Lists the function names that the constructor wraps in a FunctionImpl. Any other
     * SAC_FUNCTION unit stays a raw lexical unit. The lookup is an exact, case-sensitive HashSet
     * match, so "translateX" is wrapped but "translatex" is not.
     */
    private static HashSet<String> createFunctionNameSet() {
        HashSet<String> set = new HashSet<String>();
        set.add("xhtml");
        set.add("-ro-linear-gradient");
        set.add("-ro-radial-gradient");
        set.add("-ro-repeating-linear-gradient");
        set.add("-ro-repeating-radial-gradient");
        set.add("linear-gradient");
        set.add("radial-gradient");
        set.add("repeating-linear-gradient");
        set.add("repeating-radial-gradient");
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
        set.add("ro-attr");
        set.add("ro-attr-date");
        return set;
    }

    /**
     * Built once when the class loads and only read afterwards.
     */
    private static final HashSet<String> functionNames = createFunctionNameSet();

    /**
     * Owning property returned by getParent. Only setParent changes it.
     */
    private Property parentProperty = null;
    /**
     * Package-private so the copy constructor and related classes can read another instance's
     * representation directly. Its runtime class decides every type query in this class.
     */
    Object value = null;
    /**
     * Property name that setFloatValue passes in its change event.
     */
    private static final String valueProperty = "_value";
    /**
     * Property name that setStringValue passes in its change event.
     */
    private static final String stringValueProperty = "stringValue";
    /**
     * Created lazily on the first setCssText call and then reused by every instance.
     */
    private static CSSOMParser parser = null;

    /**
     * Creates a value from a chain of lexical units.
     *
     * @param lu       The LexicalUnit to be used as value
     * @param hardplug If true, lu is taken as a single value even if further units follow
     */
    public CSSValueImpl(LexicalUnit lu, boolean hardplug) {
        // With hardplug set, the unit is kept as one value even though it still links to the rest
        // of the chain. The list branch below uses this so each item keeps its neighbours, which
        // getFirstLexicalUnit, buildCssText and isFontLineHeight walk later.
        if (hardplug || lu.getNextLexicalUnit() == null) {
            // usual case: there's only one lexical unit
            if (lu.getParameters() != null) {
                // Structured types are only built when the unit carries parameters. A
                // parameterless unit of any type is stored as is by the else branch.
                switch (lu.getLexicalUnitType()) {
                    case LexicalUnit.SAC_RGBCOLOR:
                        value = new RGBColorImpl(lu.getParameters());
                        break;
                    case LexicalUnit.SAC_RECT_FUNCTION:
                        value = new RectImpl(lu.getParameters());
                        break;
                    case LexicalUnit.SAC_COUNTER_FUNCTION:
                        value = new CounterImpl(false, lu.getParameters());
                        break;
                    case LexicalUnit.SAC_COUNTERS_FUNCTION:
                        value = new CounterImpl(true, lu.getParameters());
                        break;
                    // Unknown function names stay as the raw lexical unit, so getPrimitiveType
                    // maps them through lexicalTypeToPrimitiveType instead of the FunctionImpl
                    // branch.
                    case LexicalUnit.SAC_FUNCTION:
                        value = lu;
                        if (functionNames.contains(lu.getFunctionName())) {
                            value = new FunctionImpl(lu);
                        }
                        break;
                    default:
                        value = lu;
                }
            } else {
                value = lu;
            }
        } else {

            // several lexical units: one value per unit, skipping commas and inherit
            ArrayList<CSSPrimitiveValue> arr = new ArrayList<CSSPrimitiveValue>(4);
            // For the chain "10px , 20px inherit", the comma and inherit units are dropped and the
            // list holds two items. The inherit unit is not kept anywhere in this form.
            LexicalUnit l = lu;
            while (l != null) {
                if (l.getLexicalUnitType() != LexicalUnit.SAC_OPERATOR_COMMA
                        && l.getLexicalUnitType() != LexicalUnit.SAC_INHERIT) {
                    // hardplug true stops each item from splitting its own tail into another list.
                    arr.add(new CSSValueImpl(l, true));
                }
                l = l.getNextLexicalUnit();
            }
            value = arr;
        }
    }

    public CSSValueImpl(LexicalUnit lu) {
        // Without hardplug, a chain of more than one unit becomes a list value.
        this(lu, false);
    }

    public CSSValueImpl(float f, short unitType) {
        // The unit type picks the factory in setFloatValue, which also fires a change event while
        // the object is still being constructed.
        setFloatValue(unitType, f);
    }

    private CSSValueImpl(RectImpl r) {
        // Used by resolveRelativeValue to wrap the resolved rect as a new value.
        value = r;
    }

    public CSSValueImpl(CSSPrimitiveValue v1, CSSPrimitiveValue v2) {
        // These two items are not linked to each other as lexical units, so buildCssText takes its
        // space-joining path for this form.
        ArrayList<CSSPrimitiveValue> list = new ArrayList<CSSPrimitiveValue>(2);
        list.add(v1);
        list.add(v2);
        value = list;
    }

    /**
     * Used to return a new CSSValueImpl with the same contents (but not
     * the same style declaration).
     */
    public CSSValueImpl(CSSValueImpl base) {
        // Lists are copied item by item through recursive copies, so the new list can be changed
        // without touching base's list. Each element must be a CSSValueImpl or the cast below
        // fails.
        if (base.value instanceof ArrayList) {
            ArrayList arr = (ArrayList) base.value;
            int l = arr.size();
            ArrayList<Object> newarr = new ArrayList<Object>(l);
            value = newarr;
            for (int i = 0; i < l; i++) {
                CSSValueImpl nv = new CSSValueImpl((CSSValueImpl) arr.get(i));
                nv.setParent((Property) getParent());
                newarr.add(nv);
            }
        } else {
            // Non-list forms are shared by reference, so base and the copy point at the same unit
            // or structure.
            value = base.value;
        }
    }

    public CSSValueImpl(String uri) {
        // The argument is parsed as arbitrary CSS text, not only as a URI. A parse failure
        // surfaces as a SYNTAX_ERR DOMException from setCssText.
        setCssText(uri);
    }

    /**
     * Returns the head of the lexical chain behind this value, or null when there is none. A
     * FunctionImpl value is itself cast to CSSValueImpl and asked recursively.
     */
    public LexicalUnit getFirstLexicalUnit() {
        if (value instanceof LexicalUnit) {
            return (LexicalUnit) value;
        } else if (value instanceof FunctionImpl) {
            return ((CSSValueImpl) value).getFirstLexicalUnit();
        } else if (value instanceof ArrayList) {
            ArrayList list = (ArrayList) value;
            int l = list.size();
            Object v = null;
            int i;
            // Finds the first item whose stored form is a raw lexical unit. The index i records
            // how many items came before it.
            for (i = 0; i < l; i++) {
                v = ((CSSValueImpl) list.get(i)).value;
                if (v instanceof LexicalUnit) {
                    break;
                }
            }
            // No item holds a raw unit (for example all are colours or rects), so no chain head
            // can be found.
            if (i >= list.size()) {
                return null;
            }
            LexicalUnit lu = (LexicalUnit) v;
            // Walks back the same number of units as the item's index to reach the head of the
            // chain. With items [a, b, c] where only b is lexical, i is 1 and one step back
            // reaches a. This only works when every item came from one unit of a single unbroken
            // chain. Commas and inherit, which are skipped when the list is built, are passed
            // over without counting as a step.
            while (i > 0 && lu != null) {
                lu = lu.getPreviousLexicalUnit();
                if (lu != null && lu.getLexicalUnitType() != LexicalUnit.SAC_OPERATOR_COMMA
                        && lu.getLexicalUnitType() != LexicalUnit.SAC_INHERIT) {
                    i--;
                }
            }
            return lu;
        }
        return null;
    }

    @Override
    void appendCssText(StringBuffer buf) {
        // Serialised text goes through the same newline escaping that setCssText applies to its
        // input.
        buf.append(escapeCssString(buildCssText()));
    }

    private CharSequence buildCssText() {
        // Lists are rebuilt from the lexical chain when one exists, not from their item objects.
        if (getCssValueType() == CSSValue.CSS_VALUE_LIST) {
            StringBuffer buf = new StringBuffer();
            LexicalUnit lu = getFirstLexicalUnit();
            // True when the list has items but none is lexical, or when the head unit has no
            // successor yet the list holds two or more items. That second case is a list assembled
            // from unlinked values, such as the pair constructor's.
            boolean lexicalIsLeaf = value instanceof ArrayList
                    && (lu == null && ((ArrayList) value).size() > 0
                    || lu.getNextLexicalUnit() == null && ((ArrayList) value).size() > 1);

            if (lexicalIsLeaf) {
                // items are not chained as lexical units: join their texts with spaces
                for (Object object : (ArrayList) value) {
                    // Depends on each item's toString to produce its CSS text.
                    buf.append(object);
                    buf.append(" ");
                }
                // Drops the trailing separator. Both cases of lexicalIsLeaf guarantee at least one
                // item, so at least one separator was added.
                buf.deleteCharAt(buf.length() - 1);
            } else {
                // Adds a space between units, except before a comma or slash and after a slash. "a
                // , b" serialises as "a, b" and "12px / 1.5" as "12px/1.5".
                LexicalUnit pre = null;
                while (lu != null) {
                    ((LexicalUnitImpl) lu).appendString(buf);
                    pre = lu;
                    lu = lu.getNextLexicalUnit();
                    if (lu != null && lu.getLexicalUnitType() != LexicalUnit.SAC_OPERATOR_COMMA &&
                            lu.getLexicalUnitType() != LexicalUnit.SAC_OPERATOR_SLASH
                            && pre.getLexicalUnitType() != LexicalUnit.SAC_OPERATOR_SLASH) {
                        buf.append(" ");
                    }
                }
            }
            return buf;
        } else if (value instanceof FunctionImpl) {
            // A wrapped function serialises from its original function unit, parameters included.
            return ((LexicalUnitImpl) ((FunctionImpl) value).functionUnit).toStringBuffer();
        } else {
            // Single units, colours, rects and counters rely on their own toString.
            return value.toString();
        }
    }

    @Override
    public void setCssText(String cssText) throws DOMException {
        try {
            InputSourceExt source = new InputSourceExt();
            // Escapes literal line breaks before parsing, so the text reaches the parser as CSS
            // escapes.
            source.setCharacterStream(escapeCssString(cssText).toString());
            if (parser == null) {
                parser = new CSSOMParser();
            }
            // Only the parsed representation is taken, so this instance keeps its own parent and
            // identity. The event is fired after the new value is in place.
            value = ((CSSValueImpl) parser.parsePropertyValue(source)).value;
            fireEvent(new StyleChangeEvent(this, (short) 1, null));
        } catch (Exception e) {
            // Any failure, parse errors included, becomes a SYNTAX_ERR DOMException carrying the
            // original message.
            throw new DOMExceptionImpl(DOMException.SYNTAX_ERR, 0, e.getMessage());
        }
    }

    /**
     * Turns each line feed or carriage return into the CSS escape "\A". The default branch also
     * starts the buffer at the first character, so any non-empty input returns a new StringBuffer,
     * and only empty input comes back as the same object.
     */
    private static final CharSequence escapeCssString(final CharSequence str) {
        final int l = str.length();
        StringBuffer sb = null;
        for (int i = 0; i < l; i++) {
            final char c = str.charAt(i);
            switch (c) {
                case '\n':
                case '\r':
                    if (sb == null) {
                        sb = new StringBuffer(l + 10);
                        sb.append(str.subSequence(0, i).toString());
                    }
                    sb.append("\\A");
                    // \r\n becomes a single escape; after \n a space ends the escape before a hex digit
                    if (i + 1 < l) {
                        // A CRLF pair is consumed as one escape. After a line feed, a following
                        // hex digit would be read as part of the escape, so a space ends it:
                        // "a\n1" becomes "a\A 1", while "a\nz" becomes "a\Az".
                        final char next = str.charAt(i + 1);
                        if (c == '\r') {
                            if (next == '\n') {
                                i++;
                            }
                        } else {
                            if (Character.digit(next, 16) >= 0) {
                                sb.append(' ');
                            }
                        }
                    }
                    break;
                default:
                    if (sb == null) {
                        sb = new StringBuffer(l + 10);
                        sb.append(str.subSequence(0, i).toString());
                    }
                    sb.append(c);
            }
        }
        return sb != null ? sb : str;
    }

    @Override
    final public short getCssValueType() {
        if (value instanceof LexicalUnit) {
            // An inherit unit is the only case reported as CSS_INHERIT. A list of several units
            // never is, because the list constructor drops inherit units.
            return ((LexicalUnit) value).getLexicalUnitType() == LexicalUnit.SAC_INHERIT ?
                    CSSValue.CSS_INHERIT : CSSValue.CSS_PRIMITIVE_VALUE;
        }
        // CSS_CUSTOM is never returned here, and the method is final, so isCustom is false for
        // every instance.
        return value instanceof ArrayList ? CSSValue.CSS_VALUE_LIST : CSSValue.CSS_PRIMITIVE_VALUE;
    }

    final public boolean isPrimitiveValue() {
        return getCssValueType() == CSSValue.CSS_PRIMITIVE_VALUE;
    }

    final public boolean isValueList() {
        return getCssValueType() == CSSValue.CSS_VALUE_LIST;
    }

    final public boolean isCustom() {
        return getCssValueType() == CSSValue.CSS_CUSTOM;
    }

    final public boolean isInherit() {
        return getCssValueType() == CSSValue.CSS_INHERIT;
    }

    /**
     * Maps SAC unit types to DOM primitive types. Inherit is reported as an identifier.
     * Function-like units get Short.MAX_VALUE, a marker that isColor and isGradientFunction test
     * for. Operators and any other unlisted type give CSS_UNKNOWN.
     */
    final private static short lexicalTypeToPrimitiveType(short lu) {
        switch (lu) {
            case LexicalUnit.SAC_INHERIT:
                return CSSPrimitiveValue.CSS_IDENT;
            case LexicalUnit.SAC_INTEGER:
            case LexicalUnit.SAC_REAL:
                return CSSPrimitiveValue.CSS_NUMBER;
            case LexicalUnit.SAC_PERCENTAGE:
                return CSSPrimitiveValue.CSS_PERCENTAGE;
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
            case LexicalUnit.SAC_URI:
                return CSSPrimitiveValue.CSS_URI;
            case LexicalUnit.SAC_ATTR:
                return CSSPrimitiveValue.CSS_ATTR;
            case LexicalUnit.SAC_UNICODERANGE:
            case LexicalUnit.SAC_SUB_EXPRESSION:
            case LexicalUnit.SAC_FUNCTION:
                // function-like values
                return Short.MAX_VALUE;
            case LexicalUnit.SAC_IDENT:
                return CSSPrimitiveValue.CSS_IDENT;
            case LexicalUnit.SAC_STRING_VALUE:
                return CSSPrimitiveValue.CSS_STRING;
            case LexicalUnit.SAC_DIMENSION:
                return CSSPrimitiveValue.CSS_DIMENSION;
            default:
                return CSSPrimitiveValue.CSS_UNKNOWN;
        }
    }

    @Override
    final public short getPrimitiveType() {
        // A list has no primitive type and falls through to CSS_UNKNOWN.
        if (value instanceof LexicalUnit) {
            return lexicalTypeToPrimitiveType(((LexicalUnit) value).getLexicalUnitType());
        } else if (value instanceof FunctionImpl) {
            // Wrapped functions get the same Short.MAX_VALUE marker as raw function units.
            return Short.MAX_VALUE;
        } else if (value instanceof RGBColorImpl) {
            return CSSPrimitiveValue.CSS_RGBCOLOR;
        } else if (value instanceof CounterImpl) {
            return CSSPrimitiveValue.CSS_COUNTER;
        } else if (value instanceof RectImpl) {
            return CSSPrimitiveValue.CSS_RECT;
        }
        return CSSPrimitiveValue.CSS_UNKNOWN;
    }

    @Override
    public void setFloatValue(short unitType, float floatValue) throws DOMException {
        // Replaces any current form, a list included, with a fresh standalone unit. The previous
        // object is kept only for the change event.
        Object old = value;
        switch (unitType) {
            case CSSPrimitiveValue.CSS_IN:
                value = LexicalUnitImpl.createInch(null, floatValue);
                break;
            case CSSPrimitiveValue.CSS_EMS:
                value = LexicalUnitImpl.createEm(null, floatValue);
                break;
            case CSSPrimitiveValue.CSS_EXS:
                value = LexicalUnitImpl.createEx(null, floatValue);
                break;
            case CSSPrimitiveValue.CSS_PX:
                value = LexicalUnitImpl.createPixel(null, floatValue);
                break;
            case CSSPrimitiveValue.CSS_CM:
                value = LexicalUnitImpl.createCentimeter(null, floatValue);
                break;
            case CSSPrimitiveValue.CSS_MM:
                value = LexicalUnitImpl.createMillimeter(null, floatValue);
                break;
            case CSSPrimitiveValue.CSS_PT:
                value = LexicalUnitImpl.createPoint(null, floatValue);
                break;
            case CSSPrimitiveValue.CSS_PC:
                value = LexicalUnitImpl.createPica(null, floatValue);
                break;
            case CSSPrimitiveValue.CSS_DEG:
                value = LexicalUnitImpl.createDegree(null, floatValue);
                break;
            case CSSPrimitiveValue.CSS_RAD:
                value = LexicalUnitImpl.createRadian(null, floatValue);
                break;
            case CSSPrimitiveValue.CSS_S:
                value = LexicalUnitImpl.createSecond(null, floatValue);
                break;
            case CSSPrimitiveValue.CSS_MS:
                value = LexicalUnitImpl.createMillisecond(null, floatValue);
                break;
            case CSSPrimitiveValue.CSS_HZ:
                value = LexicalUnitImpl.createHertz(null, floatValue);
                break;
            case CSSPrimitiveValue.CSS_KHZ:
                value = LexicalUnitImpl.createKiloHertz(null, floatValue);
                break;
            case CSSPrimitiveValue.CSS_NUMBER:
                value = LexicalUnitImpl.createNumber(null, floatValue);
                break;
            case CSSPrimitiveValue.CSS_PERCENTAGE:
                value = LexicalUnitImpl.createPercentage(null, floatValue);
                break;
            default:
                // setFloatValue(CSS_GRAD, 50) therefore stores the number 50, and getPrimitiveType
                // then reports CSS_NUMBER instead of grads.
                value = LexicalUnitImpl.createNumber(null, floatValue); // other unit types fall back to a plain number
                break;

        }
        fireEvent(new StyleChangeEvent(this, valueProperty, old, value));
    }

    /**
     * Converts this float value to the denoted unit type.
     *
     * @return the converted value; a DOMException is thrown if the conversion fails
     */
    final public float getFloatValue(short unitType, float resourceLength) throws DOMException {
        // NaN marks failure. A non-lexical value never reaches the conversion and throws, as does
        // any conversion that returns NaN.
        float ret = Float.NaN;
        if (value instanceof LexicalUnit) {
            LexicalUnit lu = (LexicalUnit) value;
            ret = CSSUnitConversion.convertUnit(lu.getFloatValue(),
                    lexicalTypeToPrimitiveType(lu.getLexicalUnitType()), unitType, resourceLength);
        }
        if (Float.isNaN(ret)) {
            throw new DOMExceptionImpl(DOMException.INVALID_ACCESS_ERR, 12);
        }
        return ret;
    }

    /**
     * Converts this float value to the denoted unit type without a resource length.
     */
    @Override
    final public float getFloatValue(short unitType) throws DOMException {
        // Passing NaN supplies no reference length, so any conversion that then yields NaN throws
        // INVALID_ACCESS_ERR.
        return getFloatValue(unitType, Float.NaN);
    }

    /**
     * Returns true if the float value can be converted to the denoted
     * unit type, false otherwise.
     */
    public boolean isFloatValue(short unitType, float resourceLength) {
        // Runs the same conversion as getFloatValue but reports failure as false instead of
        // throwing.
        return (value instanceof LexicalUnit) &&
                !Float.isNaN(CSSUnitConversion.convertUnit(((LexicalUnit) value).getFloatValue(),
                        lexicalTypeToPrimitiveType(((LexicalUnit) value).getLexicalUnitType()),
                        unitType, resourceLength));
    }

    @Override
    public void setStringValue(short stringType, String stringValue) throws DOMException {
        // The exception cases throw before value is assigned, so a rejected call leaves the value
        // and listeners untouched.
        Object old = value;
        switch (stringType) {
            case CSSPrimitiveValue.CSS_ATTR:
                throw new DOMExceptionImpl(DOMException.NOT_SUPPORTED_ERR, 21);
            case CSSPrimitiveValue.CSS_IDENT:
                value = LexicalUnitImpl.createIdent(null, stringValue);
                break;
            case CSSPrimitiveValue.CSS_STRING:
                value = LexicalUnitImpl.createString(null, stringValue);
                break;
            case CSSPrimitiveValue.CSS_URI:
                value = LexicalUnitImpl.createURI(null, stringValue);
                break;
            default:
                throw new DOMExceptionImpl(DOMException.INVALID_ACCESS_ERR, 13);
        }
        fireEvent(new StyleChangeEvent(this, stringValueProperty, old, value));
    }

    @Override
    public String getStringValue() throws DOMException {
        // Lexical units of any type not listed below fall out of the switch to the final throw.
        if (value instanceof LexicalUnit) {
            LexicalUnit lu = (LexicalUnit) value;
            switch (lu.getLexicalUnitType()) {
                case LexicalUnit.SAC_INHERIT:
                case LexicalUnit.SAC_URI:
                case LexicalUnit.SAC_IDENT:
                case LexicalUnit.SAC_STRING_VALUE:
                    return lu.getStringValue();
                case LexicalUnit.SAC_ATTR:
                case LexicalUnit.SAC_FUNCTION:
                    return lu.getFunctionName();
            }
        } else if (value instanceof FunctionImpl) {
            return ((FunctionImpl) value).functionUnit.getFunctionName();
        } else if (value instanceof CounterImpl) {
            return ((CounterImpl) value).getIdentifier();
        } else if (value instanceof ArrayList) {
            // A list concatenates its items' strings with no separator, so items "a" and "b" give
            // "ab". One item without a string value makes the whole call throw.
            StringBuffer result = new StringBuffer();
            ArrayList list = (ArrayList) value;
            for (int i = 0, len = list.size(); i < len; i++) {
                CSSValueImpl item = (CSSValueImpl) list.get(i);
                result.append(item.getStringValue());
            }
            return result.toString();
        }
        throw new DOMExceptionImpl(DOMException.INVALID_ACCESS_ERR, 13);
    }

    /**
     * Returns the numeric code of the string value of a lexical unit,
     * -2 for a list and 0 otherwise.
     */
    @HideFromJs
    public final short getNumericalStringValue() {
        // Only LexicalUnitImpl instances carry a code. The -2 for lists and 0 for everything else
        // never fall inside the positive code ranges tested by the predicates below.
        return value instanceof LexicalUnitImpl ? ((LexicalUnitImpl) value).getStringNumericalValue() :
                value instanceof ArrayList ? (short) -2 : (short) 0;
    }

    /**
     * Returns the parameter with the given index
     */
    public LexicalUnit getParameter(int index) {
        LexicalUnit lu = null;
        // A wrapped function whose own value is a list returns the head unit of the indexed item.
        // Otherwise it returns its first unit whatever the index.
        if (value instanceof FunctionImpl) {
            FunctionImpl fc = (FunctionImpl) value;
            if (fc.getCssValueType() == CSS_VALUE_LIST) {
                lu = ((CSSValueImpl) ((FunctionImpl) value).item(index)).getFirstLexicalUnit();
            } else {
                lu = fc.getFirstLexicalUnit();
            }
        } else if (value instanceof LexicalUnit) {
            lu = ((LexicalUnit) value).getParameters();
            // Each step advances past every unit whose type code is at or below
            // SAC_OPERATOR_TILDE, so all SAC operator units are skipped. For parameters "1 , 2 ,
            // 3", index 2 lands on 3. An index past the end gives null.
            while (lu != null && index > 0) {
                while ((lu = lu.getNextLexicalUnit()) != null &&
                        lu.getLexicalUnitType() <= LexicalUnit.SAC_OPERATOR_TILDE)
                    ; // skip operators
                index--;
            }
        }
        return lu;
    }

    public final String getParameterString(int index) {
        LexicalUnit parm = getParameter(index);
        // Uses the unit's own toString as its text.
        return parm != null ? parm.toString() : null;
    }

    /**
     * Reads the attribute named by the first parameter from the given element.
     */
    private final String attributeValue(Element context) {
        // The attribute name is the text of the first parameter, for example the first argument of
        // a ro-attr function.
        String name = getParameterString(0);
        return context.getAttribute(name);
    }

    public final CSSValueImpl getAttributeCSSValue(Element context) {
        // The attribute text is always wrapped as an identifier, whatever it contains.
        return new CSSValueImpl(LexicalUnitImpl.createIdent(null,
                attributeValue(context)));
    }

    @Override
    public Counter getCounterValue() throws DOMException {
        if (value instanceof Counter) {
            return (Counter) value;
        }
        throw new DOMExceptionImpl(DOMException.INVALID_ACCESS_ERR, 14);
    }

    @Override
    public Rect getRectValue() throws DOMException {
        if (value instanceof Rect) {
            return (Rect) value;
        }
        throw new DOMExceptionImpl(DOMException.INVALID_ACCESS_ERR, 15);
    }

    @Override
    public RGBColor getRGBColorValue() throws DOMException {
        if (value instanceof RGBColor) {
            return (RGBColor) value;
        }
        throw new DOMExceptionImpl(DOMException.INVALID_ACCESS_ERR, 16);
    }

    public FunctionImpl getFunctionValue() {
        // Unlike the DOM getters above, a non-function value gives null instead of an exception.
        if (value instanceof FunctionImpl) {
            return (FunctionImpl) value;
        }
        return null;
    }

    /**
     * Interface for CSSValueList
     */

    /**
     * The length of this <code>CSSValueList</code>.
     */
    @Override
    final public int getLength() {
        // Any non-list value, single units included, reports length 0.
        return value instanceof ArrayList ? ((ArrayList) value).size() : 0;
    }


    /**
     * Used to retrieve a <code>CSSValue</code> by ordinal index. The order in
     * this collection represents the order of the values in the CSS style
     * property.
     *
     * @param index Index into the collection.
     * @return The <code>CSSValue</code> at the corresponding position in the
     *         <code>CSSValueList</code>, or <code>null</code> if this value
     *         is not a list.
     */
    @Override
    final public CSSValue item(int index) {
        // Indexes are checked by ArrayList, so an out-of-range index throws
        // IndexOutOfBoundsException instead of returning null.
        return value instanceof ArrayList ? (CSSValue) ((ArrayList) value).get(index) : null;
    }

    public void setItem(int index, CSSValue item) {
        ((ArrayList) value).set(index, item);
        fireEvent(new StyleChangeEvent(this, (short) 1, null));
    }

    @Override
    public boolean equals(Object that) {
        if (that == this) {
            return true;
        } else if (that == null || !(that instanceof CSSValueImpl)) {
            return false;
        }
        // Two values are equal when their serialised CSS text matches exactly, whatever their
        // internal forms.
        return getCssText().equals(((CSSValueImpl) that).getCssText());
    }

    final CSSValueImpl scaleValue(float factor) {
        // Only plain lexical units are scaled, into a new value. Every other form returns this
        // unchanged.
        return value instanceof LexicalUnitImpl ?
                new CSSValueImpl(((LexicalUnitImpl) value).scaleLexicalUnit(factor)) : this;
    }

    /**
     * Resolves em, ex and percentage values against the given font size.
     */
    CSSValueImpl resolveRelativeValue(CSSValueImpl fontSize) {
        // rect(): resolve its components
        if (value instanceof RectImpl) {
            // A rect returns a new value built from its resolved components. The original rect is
            // left as it was.
            return new CSSValueImpl(((RectImpl) value).resolveRelativeValues(fontSize));
        }
        // list: resolve each item in place
        else if (value instanceof ArrayList) {
            // List items are replaced inside this instance's own list, so the list is mutated. The
            // list itself is not relative, so the check below then returns this.
            ArrayList vl = (ArrayList) value;
            int l = vl.size();
            for (int i = 0; i < l; i++) {
                Object vli = vl.get(i);
                Object r = null;
                if (vli instanceof CSSValueImpl) {
                    r = ((CSSValueImpl) vli).resolveRelativeValue(fontSize);
                } else if (vli instanceof RectImpl) {
                    r = ((RectImpl) vli).resolveRelativeValues(fontSize);
                }
                if (r != null) {
                    vl.set(i, r);
                }
            }
        }
        // now we're only concerned with single values
        if (!isRelativeLengthOrPercentage()) {
            return this;
        }
        // For a relative unit, converting to its own type returns the stored number unchanged.
        short pt = getPrimitiveType();
        float oldFs = getFloatValue(pt);
        // percent -> scale factor
        if (pt == CSSPrimitiveValue.CSS_PERCENTAGE) {
            // 150% gives factor 1.5. 2ex gives 2 × 0.4 = 0.8. 1em gives exactly 1, so the given
            // font size object itself is returned rather than a scaled copy.
            oldFs /= 100f;
        } else if (pt == CSSPrimitiveValue.CSS_EXS) {
            oldFs *= CSSValueImpl.EX_SIZE;
        }
        if (oldFs != 1f) {
            return fontSize.scaleValue(oldFs);
        }
        return fontSize;
    }

    /**
     * Resolve potentially relative URI values found in this property
     * against the given base uri.
     */
    final CSSValueImpl resolveUriString(String baseURI) {
        // A null or empty base leaves the value unresolved and returns this same instance.
        if (baseURI == null || baseURI.length() <= 0) {
            return this;
        }
        URL baseURL;
        try {
            baseURL = new URL(baseURI);
        } catch (MalformedURLException e) {
            baseURL = null;
        }
        return resolveUrls(baseURL);
    }

    private CSSValueImpl resolveUrls(URL baseURL) {
        // Callers must pass a usable base URL.
        assert baseURL != null && !baseURL.toExternalForm().equals("");
        switch (getCssValueType()) {
            case CSSValue.CSS_PRIMITIVE_VALUE:
                // A wrapped function is resolved inside its own value, so this instance is updated
                // in place.
                if (value instanceof FunctionImpl) {
                    ((CSSValueImpl) value).resolveUrls(baseURL);
                    return this;
                } else if (this instanceof FunctionImpl) {
                    // When this object is itself a FunctionImpl, its string value is resolved and
                    // value is replaced by a URI unit in place. If the resolved URL is malformed,
                    // the old value is kept.
                    try {
                        value = LexicalUnitImpl.createURI(null, new URL(baseURL, getStringValue()).toString());
                    } catch (MalformedURLException e) {
                        // do nothing
                    }
                    return this;
                } else if (isURI()) {
                    try {
                        // A plain URI resolves into a new value, leaving this one untouched. If
                        // the URL is malformed, control falls through to the copy returned at the
                        // end.
                        URL urlUrl = new URL(baseURL, getStringValue());
                        return new CSSValueImpl(LexicalUnitImpl.createURI(null, urlUrl.toString()));
                    } catch (MalformedURLException e) {
                        // fail silently
                    }
                }
                break;
            case CSSValue.CSS_VALUE_LIST: {
                CSSValueImpl cv = null;
                // Works on a copy of the list. Items whose resolution returns a different object
                // replace the copy's entries; the others keep the copied items.
                CSSValueImpl cv2 = new CSSValueImpl(this);
                for (int i = getLength() - 1; i >= 0; i--) {
                    CSSValueImpl starval = (CSSValueImpl) item(i);
                    CSSValueImpl nv = starval.resolveUrls(baseURL);
                    if (nv != starval) {
                        cv2.setItem(i, nv);
                        cv = null;
                    }
                }
                return cv2;
            }
        }
        // Inherit values, and primitives left unchanged, return a copy instead of this.
        return new CSSValueImpl(this);
    }

    final public CSSValueImpl getPixelConvertedValue() {
        // Takes the number obtained by converting to CSS_NUMBER and stores it with a px unit. It
        // throws whenever getFloatValue would.
        return new CSSValueImpl(LexicalUnitImpl.createPixel(null, getFloatValue(CSSPrimitiveValue.CSS_NUMBER)));
    }

    final public boolean isNumericalStringValue(short cssPropertyValue) {
        return getNumericalStringValue() == cssPropertyValue;
    }

    private static final boolean isInRange(short value, short from, short to) {
        // Both bounds are inclusive.
        return value >= from && value <= to;
    }

    final public boolean isNumericalString(short from, short to) {
        // isNumericalString(166, 169) accepts the codes 166 through 169.
        return isInRange(getNumericalStringValue(), from, to);
    }

    private static final boolean containsValue(short value, short[] list) {
        // Code 0 means no code, so it never matches, even if the list contains 0.
        if (value == 0) {
            return false;
        }
        for (int i = 0; i < list.length; i++) {
            if (list[i] == value) {
                return true;
            }
        }
        return false;
    }

    private final boolean numericalStringIn(final short[] list) {
        return containsValue(getNumericalStringValue(), list);
    }


    final public boolean isURI() {
        return getPrimitiveType() == CSSPrimitiveValue.CSS_URI;
    }

    public boolean containsURI() {
        // Lists search their items recursively. Inherit values are reported as containing no URI.
        switch (getCssValueType()) {
            case CSS_VALUE_LIST:
                for (int i = getLength() - 1; i >= 0; i--) {
                    CSSValueImpl ci = (CSSValueImpl) item(i);
                    if (ci.containsURI()) {
                        return true;
                    }
                }
                break;
            case CSS_PRIMITIVE_VALUE:
                // A wrapped function counts when any URI is found inside it.
                if (value instanceof FunctionImpl && ((FunctionImpl) value).containsURI()) {
                    return true;
                }
                return isURI();
        }
        return false;
    }


    final public boolean isIdentifier() {
        return getPrimitiveType() == CSSPrimitiveValue.CSS_IDENT;
    }

    final public boolean isString() {
        final short cssPrimitiveType = getPrimitiveType();
        // Identifiers count as strings here.
        return cssPrimitiveType == CSSPrimitiveValue.CSS_STRING || cssPrimitiveType == CSSPrimitiveValue.CSS_IDENT;
    }

    final public boolean isLength() {
        final short cssPrimitiveType = getPrimitiveType();
        // Depends on the DOM constant order, where CSS_EMS through CSS_PC are the consecutive
        // length units. A unitless number counts only when it is exactly zero, so "0" is a length
        // and "5" is not. The cast is valid because CSS_NUMBER only comes from lexical units.
        return cssPrimitiveType >= CSSPrimitiveValue.CSS_EMS && cssPrimitiveType <= CSSPrimitiveValue.CSS_PC ||
                (cssPrimitiveType == CSSPrimitiveValue.CSS_NUMBER && ((LexicalUnit) value).getFloatValue() == 0f);
    }

    final public boolean isLengthOrPercentage() {
        final short cssPrimitiveType = getPrimitiveType();
        // Extends isLength by one constant down to CSS_PERCENTAGE, so percentages are also
        // accepted.
        return cssPrimitiveType >= CSSPrimitiveValue.CSS_PERCENTAGE && cssPrimitiveType <= CSSPrimitiveValue.CSS_PC ||
                (cssPrimitiveType == CSSPrimitiveValue.CSS_NUMBER && ((LexicalUnit) value).getFloatValue() == 0f);
    }

    final public boolean isAbsoluteLength() {
        final short cssPrimitiveType = getPrimitiveType();
        // Starts at CSS_PX, so em and ex are excluded, while a unitless zero is still accepted.
        return cssPrimitiveType >= CSSPrimitiveValue.CSS_PX && cssPrimitiveType <= CSSPrimitiveValue.CSS_PC ||
                (cssPrimitiveType == CSSPrimitiveValue.CSS_NUMBER && ((LexicalUnit) value).getFloatValue() == 0f);
    }

    final public boolean isRelativeLengthOrPercentage() {
        final short cssPrimitiveType = getPrimitiveType();
        // Covers exactly percentages, em and ex, the units resolveRelativeValue rewrites.
        return cssPrimitiveType >= CSSPrimitiveValue.CSS_PERCENTAGE &&
                cssPrimitiveType <= CSSPrimitiveValue.CSS_EXS;
    }

    final protected boolean isFontRelativeLength() {
        final short cssPrimitiveType = getPrimitiveType();
        // Covers only em and ex.
        return cssPrimitiveType >= CSSPrimitiveValue.CSS_EMS &&
                cssPrimitiveType <= CSSPrimitiveValue.CSS_EXS;
    }

    public boolean isAngle() {
        switch (getPrimitiveType()) {
            case CSSPrimitiveValue.CSS_DEG:
            case CSSPrimitiveValue.CSS_GRAD:
            case CSSPrimitiveValue.CSS_RAD:
                return true;
            default:
                return false;
        }
    }


    final public boolean isFloated() {
        // Matches three fixed codes. Lists and non-lexical values give -2 or 0 and never match.
        switch (getNumericalStringValue()) {
            case 160:
            case 162:
            case 380:
                return true;
        }
        return false;
    }

    final public boolean isBackgroundAttachment() {
        final short sv = getNumericalStringValue();
        // Matches either of two fixed codes.
        return sv == 165 || sv == 164;
    }

    final public boolean isColorOrTransparent() {
        // A colour, or the fixed code 157.
        return isColor() || isNumericalStringValue((short) 157);
    }

    final public boolean isImage() {
        // A URI, the fixed code 1, or a gradient function.
        return isURI() || isNumericalStringValue((short) 1) || isGradientFunction();
    }

    private final boolean isGradientFunction() {
        // Only function-like values are checked. Their name is compared case-insensitively against
        // GRADIENT_FUNCTION_NAMES.
        if (getPrimitiveType() == Short.MAX_VALUE) {
            final String name = getStringValue();
            final int l = GRADIENT_FUNCTION_NAMES.length;
            for (int i = 0; i < l; i++) {
                if (GRADIENT_FUNCTION_NAMES[i].equalsIgnoreCase(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    final public boolean isLoadableDestination() {
        // A URI must also carry no numeric code. A string or identifier must in addition have
        // non-blank text, so an all-space string is rejected.
        if (isURI()) {
            return isNumericalStringValue((short) 0);
        }
        if (isString()) {
            final String str = getStringValue();
            return str == null || str.trim().length() == 0 ? false : isNumericalStringValue((short) 0);
        }
        return false;
    }

    final public boolean isAutoBackgroundSize() {
        // Any coded keyword counts as auto. Otherwise only a positive length or percentage is not
        // auto: "10px" and "50%" give false, "0px" gives true.
        if (!isNumericalStringValue((short) 0)) {
            return true;
        }
        final short cssPrimitiveType = getPrimitiveType();
        // The range checks short-circuit, so getFloatValue is only reached for types
        // CSS_PERCENTAGE through CSS_PC, where it converts to the value's own unit.
        return cssPrimitiveType < CSSPrimitiveValue.CSS_PERCENTAGE ||
                cssPrimitiveType > CSSPrimitiveValue.CSS_PC ||
                getFloatValue(cssPrimitiveType) <= 0f;
    }

    /**
     * Keyword codes accepted by isBackgroundSinglePosition alongside lengths and percentages.
     */
    private static final short[] backgroundPositionValues = new short[]{
            163, 159, 162, 161, 160
    };

    final public boolean isBackgroundSinglePosition() {
        return isLengthOrPercentage() || numericalStringIn(backgroundPositionValues);
    }

    final public boolean isBackgroundRepeat() {
        // Accepts the inclusive code range 166 to 169.
        return isNumericalString((short) 166, (short) 169);
    }

    /**
     * Keyword codes accepted by isBorderWidth alongside lengths and percentages.
     */
    private static final short[] borderWidthValues = new short[]{
            181, 182, 183
    };

    final boolean isBorderWidth() {
        return isLengthOrPercentage() || numericalStringIn(borderWidthValues);
    }

    final boolean hasBorderStyle() {
        return isBorderStyle(getNumericalStringValue());
    }

    final static public boolean isBorderStyle(final short nsv) {
        // Code 1, code 305, or the inclusive range 173 to 180.
        return nsv == 1 || nsv == 305 ||
                isInRange(nsv, (short) 173, (short) 180);
    }

    final public boolean isBorderPropertyType(short type) {
        // The selector means 0 width, 1 style, 2 colour, 4 length/percentage or code 2, and 5
        // length/percentage only. Any other selector, 3 included, gives false.
        return (type == 2 && isColorOrTransparent()) ||
                (type == 0 && isBorderWidth()) ||
                (type == 1 && hasBorderStyle()) ||
                (type == 4 && (isLengthOrPercentage() || isNumericalStringValue((short) 2))) ||
                (type == 5 && isLengthOrPercentage());
    }

    final public short getBorderType() {
        // Width is tested first, so a value that qualifies as both width and colour reports 0. -1
        // means none matched.
        if (isBorderWidth()) {
            return 0;
        } else if (hasBorderStyle()) {
            return 1;
        } else if (isColorOrTransparent()) {
            return 2;
        }
        return -1;
    }

    final public boolean isColor() {
        // A colour object always counts. A function-like value whose name appears in
        // COLOR_FUNCTION_NAMES counts only if the parameter at its expected component count minus
        // one exists: a name listed with three components needs getParameter(2) to be non-null.
        // Unmatched names fall through to the keyword tests below.
        switch (getPrimitiveType()) {
            case CSSPrimitiveValue.CSS_RGBCOLOR:
                return true;
            case Short.MAX_VALUE:
                final String name = getStringValue();
                final int l = COLOR_FUNCTION_NAMES.length;
                for (int i = 0; i < l; i++) {
                    final String colorFunctionName = COLOR_FUNCTION_NAMES[i];
                    if (colorFunctionName.equalsIgnoreCase(name)) {
                        // found the color function with its name, so check its parameters:
                        final LexicalUnit lu = getParameter(COLOR_FUNCTION_COMPONENTS[i] - 1);
                        return lu != null;
                    }
                }
        }
        return isCSSColorString() || isSystemColorString();
    }

    final public boolean isCSSColorString() {
        // Accepts codes 7 through 156 inclusive.
        return isNumericalString((short) 7, (short) 156);
    }

    final public boolean isSystemColorString() {
        final short pt = getPrimitiveType();
        // Only identifiers and strings are checked, by name, against the system colour table.
        return (pt == CSSPrimitiveValue.CSS_IDENT || pt == CSSPrimitiveValue.CSS_STRING) &&
                CSSStyleDeclarationImplStatics.isSystemColorName(getStringValue());
    }

    final public boolean isFontStyle() {
        final short sv = getNumericalStringValue();
        return sv == 4 || sv == 234 || sv == 235;
    }

    final public boolean isFontVariant() {
        final short sv = getNumericalStringValue();
        return sv == 4 || sv == 236;
    }

    private static final short[] fontWeightValues = new short[]{
            238, 239, 237, 4
    };

    final public boolean isFontWeight() {
        // Every unitless number qualifies, not only multiples of 100, so 3 is accepted like 400.
        return getPrimitiveType() == CSSPrimitiveValue.CSS_NUMBER ||
                numericalStringIn(fontWeightValues);
    }

    final public boolean isFontLineHeight() {
        // line-height requires a bit more scanning.
        // This function expects only a primitive value.
        LexicalUnit previous = ((LexicalUnit) value).getPreviousLexicalUnit();
        return (previous != null && previous.getLexicalUnitType() == LexicalUnit.SAC_OPERATOR_SLASH &&
                getPrimitiveType() == CSSPrimitiveValue.CSS_NUMBER) || isLengthOrPercentage();
    }

    final public boolean isFontSize() {
        // A length, percentage, code 182, or a code from 226 through 233.
        return isLengthOrPercentage() || isNumericalStringValue((short) 182) ||
                isNumericalString((short) 226, (short) 233);
    }

    final public boolean isSystemFont() {
        // Accepts codes 240 through 245 inclusive.
        return isNumericalString((short) 240, (short) 245);
    }

    final public boolean isListStyleType() {
        final short sv = getNumericalStringValue();
        // Code 1 or a code from 247 through 299 inclusive.
        return sv == 1 || isInRange(sv, (short) 247, (short) 299);
    }

    final public boolean isListStylePosition() {
        // Accepts codes 300 and 301.
        return isNumericalString((short) 300, (short) 301);
    }

    public final boolean isStringList() {
        short primitive = this.getPrimitiveType();
        if (primitive != CSSPrimitiveValue.CSS_STRING && primitive != CSSPrimitiveValue.CSS_IDENT) {
            return false;
        }
        // The cast holds because CSS_STRING and CSS_IDENT are only reported for lexical units.
        // "Arial, serif" passes; "Arial 12px" fails at the 12px unit.
        LexicalUnit cur = ((LexicalUnit) value).getNextLexicalUnit(); // ignore the first value (done above).
        while (cur != null) {
            short unitType = cur.getLexicalUnitType();
            if (unitType != LexicalUnit.SAC_STRING_VALUE && unitType != LexicalUnit.SAC_IDENT &&
                    unitType != LexicalUnit.SAC_OPERATOR_COMMA) {
                return false;
            }
            cur = cur.getNextLexicalUnit();
        }
        return true;
    }

    @Override
    public AbstractCSSNode getParent() {
        // Returns the property set through setParent. The constructors leave it null.
        return parentProperty;
    }

    /**
     * Package-private, so only code in this package can attach a value to its property.
     */
    void setParent(Property parent) {
        parentProperty = parent;
    }


    @Override
    public AbstractCSSNode getFirstChild() {
        // Values are leaf nodes in the CSS node tree: every child and sibling accessor below
        // returns null.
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
}
