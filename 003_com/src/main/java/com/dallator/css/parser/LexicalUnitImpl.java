/*
 * Represents one CSS value token as a node in a doubly linked chain, where functions, rgb colors,
 * bracket lists and parenthesized groups hold a further chain of sub-values. Static factories
 * build nodes; every constructor links a new node after the given previous node, and linkNext
 * joins two detached nodes. appendTo writes a node as CSS text and, through appendUnits, its
 * sub-value chain, putting spaces only between non-operator neighbours. resolveRelativeLength
 * turns font-, line-, viewport-, page- and bleed-relative units into font-size or pixel values,
 * and resolveRelativeChain applies it to a whole chain by building copies, leaving the source
 * chain unchanged.
 */
package com.dallator.css.parser;

import com.dallator.css.ColorSpaces2;
import com.dallator.css.CSSPropertyConstantsUtil;
import com.dallator.css.CssFunction;
import com.dallator.css.CssKeyword;
import com.dallator.css.CssKeywords;
import com.dallator.css.CssUnit;
import com.dallator.css.CssUnits;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.dom.support.CssValueUtils;
import com.dallator.util.CssSerializer;
import com.dallator.w3c.css.sac.LexicalUnit;
import com.dallator.xml.core.bom.script.annotations.HideFromJs;

import java.io.Serializable;

/**
 * An implementation of {@link LexicalUnit}.
 * 
 * @see LexicalUnit
 */
public class LexicalUnitImpl implements LexicalUnit, Serializable {
    
    /**
     * Type codes of this class start at 9001; the switch statements below mix them with SAC_
     * constants and raw literals, and Java rejects duplicate case labels, so a new code must not
     * collide with any of them.
     */
    public static final short emptyValue = 9001;

    public static final short dimension = 9002;

    public static final short hexColor = 9003;

    public static final short url = 9004;

    public static final short uri = 9005;

    public static final short stringLiteral = 9006;

    public static final short ident = 9007;

    public static final short unicodeRange = 9008;

    public static final short rangeValue = 9009;

    public static final short calcFunction = 9010;

    public static final short rgbFunction = 9011;

    public static final short varFunction = 9012;

    public static final short mediaNot = 9013;

    public static final short mediaOnly = 9014;

    public static final short mediaAnd = 9015;

    public static final short percentageSign = 9016;

    public static final short fraction = 9017;

    public static final short matchingToken = 9018;

    public static final short lowerBound = 9019;

    public static final short resolution = 9020;

    public static final short priority = 9021;

    public static final short variableRef = 9022;

    public static final short quantity = 9023;

    public static final short signedNumber = 9024;

    public static final short separatorToken = 9025;

    public static final short escapeChar = 9026;

    public static final short keyword = 9027;

    public static final short hashToken = 9028;

    public static final short relativeZero = 9029;

    public static final short wrapped = 9030;

    public static final short charSequence = 9031;

    public static final short bracketStart = 9032;

    public static final short funcStart = 9033;

    public static final short xQuery = 9034;

    public static final short unitRange = 9035;

    public static final short operatorSymbol = 9036;

    public static final short whitespace = 9037;

    public static final short versionSymbol = 9038;

    public static final short counterType = 9039;

    public static final short atRule = 9040;

    public static final short mediaType = 9041;

    public static final short wildcard = 9042;

    public static final short greaterThan = 9043;

    public static final short quoteToken = 9044;

    public static final short namespaceToken = 9045;

    public static final short dataToken = 9046;

    public static final short jumpToken = 9047;

    public static final short arithmetic = 9048;

    public static final short pseudoRef = 9049;

    public static final short resultSign = 9050;

    public static final short intValue = 9051;

    public static final short unitSet = 9052;

    public static final short tokenSet = 9053;

    public static final short labelSet = 9054;

    public static final short colorRef = 9055;

    public static final short jsonValue = 9056;

    public static final short hashSymbol = 9057;

    public static final short openBracket = 9058;

    public static final short closeBracket = 9059;

    public static final short bracketedValue = 9060;

    /**
     * comma, plusOperator and minusOperator take the codes 0, 1 and 2, the same literals
     * createComma, createAdd and createSubtract pass; the further operators use the raw codes 3 to
     * 11 in appendTo and isOperatorLike.
     */
    public static final short comma = 0;

    public static final short plusOperator = 1;

    public static final short minusOperator = 2;

    /**
     * Constructors set both links at once, but only linkNext checks that neither end is already
     * linked; a constructor given a previous unit that already has a next one replaces that link.
     */
    private LexicalUnit nextUnit;

    private LexicalUnit previousUnit;

    /**
     * First unit of a separate chain for function parameters, rgb components, bracket contents or
     * a wrapped group; null for plain values.
     */
    private LexicalUnit subValues;

    private final short type;

    /**
     * Fixed at construction, from the type code or given directly; appendTo, scale and
     * resolveRelativeLength treat null as a value without a unit.
     */
    private final CssUnit unitType;

    private float floatValue;

    /**
     * Raw unit text, set only by the dimension constructor; getDimensionUnitText returns it for
     * SAC_DIMENSION units.
     */
    private String dimensionUnit;

    private String stringValue;

    /**
     * Null for units built without text; otherwise whatever CssKeywords.findKeyword returned for
     * stringValue.
     */
    private CssKeyword pattern = null;

    private String functionName;

    /**
     * Derived from functionName through ColorSpaces2.parseColorSpace; when it is not null,
     * appendTo writes it instead of functionName.
     */
    private CssFunction functionRef;

    /**
     * 0 for ordinary units; wrapSequence sets 1 and wrapParenthesized sets 2, and appendTo writes
     * parentheses only for 2.
     */
    private short groupKind = 0;

    /**
     * Set only when an int is too large for a float to hold exactly; otherwise null, and
     * getIntegerValue then rounds floatValue.
     */
    private Integer integerValue = null;

    /**
     * Copies other's values and, recursively, its whole sub-value chain, but not other's next
     * siblings; the new unit is linked after previousUnit, which must be null or a LexicalUnitImpl
     * for the cast below.
     */
    protected LexicalUnitImpl(LexicalUnit previousUnit,
                              LexicalUnitImpl other) {
        type = other.getLexicalUnitType();
        this.previousUnit = previousUnit;
        unitType = other.getUnitType();
        floatValue = other.floatValue;
        dimensionUnit = other.dimensionUnit;
        stringValue = other.stringValue;
        pattern = other.pattern;
        functionName = other.functionName;
        functionRef = other.functionRef;
        groupKind = other.groupKind;
        integerValue = other.integerValue;
        if (other.subValues instanceof LexicalUnitImpl) {
            LexicalUnitImpl sub = (LexicalUnitImpl) other.subValues;
            // subValues is still null here, so the first copied sub-value gets no previous unit;
            // each later copy is passed the previous copy, whose link in the constructor chains
            // them together.
            LexicalUnitImpl copy = (LexicalUnitImpl) subValues;
            while (sub != null) {
                copy = new LexicalUnitImpl(copy, sub);
                if (subValues == null) subValues = copy;
                sub = (LexicalUnitImpl) sub.getNextLexicalUnit();
            }
        }
        if (previousUnit != null) {
            ((LexicalUnitImpl)previousUnit).nextUnit = this;
        }
    }

    protected LexicalUnitImpl(LexicalUnit previousUnit,
                              short type) {
        this.type = type;
        this.previousUnit = previousUnit;
        // Integer and real types get the INTEGER and NUMBER units here; any other type takes
        // whatever unit CssUnits.unitBySacType maps it to.
        if (type == SAC_INTEGER) {
            unitType = CssUnit.INTEGER;
        } else
        if (type == SAC_REAL) {
            unitType = CssUnit.NUMBER;
        } else {
        unitType = CssUnits.unitBySacType(type);
        }
        // Setting the previous unit's next link here is what appends each new unit to a chain, so
        // factories can build a chain by passing the last unit built.
        if (previousUnit != null) {
            ((LexicalUnitImpl)previousUnit).nextUnit = this;
        }
    }

    /**
     * Used for unit values such as pixels and percentages; the type code comes from the unit
     * rather than from the caller.
     */
    protected LexicalUnitImpl(LexicalUnit previousUnit,
                              CssUnit unitType) {
        this.type = unitType.getAltTypeCode();
        this.unitType = unitType;
        this.previousUnit = previousUnit;
        if (previousUnit != null) {
            ((LexicalUnitImpl)previousUnit).nextUnit = this;
        }
    }

    protected LexicalUnitImpl(LexicalUnit previousUnit, int value) {
        this(previousUnit, SAC_INTEGER);
        // Values beyond the exact range of a float keep their integer form
        if (value >= 1 << 24 || value <= -(1<<24)) {
            // For example, 16777217 is stored here, while floatValue below becomes 16777216.0f,
            // the nearest float.
            integerValue = value;
        }
        floatValue = value;
    }

    protected LexicalUnitImpl(LexicalUnit previousUnit,
                              short type,
                              float floatValue) {
        this(previousUnit, type);
        this.floatValue = floatValue;
    }

    protected LexicalUnitImpl(LexicalUnit previousUnit,
                              CssUnit type,
                              float floatValue) {
        this(previousUnit, type);
        this.floatValue = floatValue;
    }

    /**
     * Used for dimensions: empty unit text turns the value into a plain integer or real (see
     * chooseNumberType), so createDimension(null, 3f, "") yields an SAC_INTEGER unit. The unit
     * text must not be null, since isEmpty is called on it.
     */
    protected LexicalUnitImpl(LexicalUnit previousUnit,
                              short type,
                              String dimensionUnit,
                              float floatValue) {
        this(previousUnit, chooseNumberType(floatValue, dimensionUnit, type));
        this.dimensionUnit = dimensionUnit;
        this.floatValue = floatValue;
    }

    /**
     * Used for identifiers, strings and URIs; the keyword lookup runs once here, so getPattern is
     * only a field read.
     */
    protected LexicalUnitImpl(LexicalUnit previousUnit,
                              short type,
                              String stringValue) {
        this(previousUnit, type);
        this.stringValue = stringValue;
        pattern = CssKeywords.findKeyword(stringValue, false);
    }

    /**
     * Used for functions and bracket lists; params becomes the sub-value chain as given, without
     * copying, and functionRef is looked up from the name.
     */
    protected LexicalUnitImpl(LexicalUnit previousUnit,
                              short type,
                              String fName,
                              LexicalUnit params) {
        this(previousUnit, type);
        functionName = fName;
        functionRef = ColorSpaces2.parseColorSpace(functionName, false);
        subValues = params;
    }

    /**
     * Adds a sibling to the current value.
     *
     * @param toAdd The sibling to add.
     * @return The new sibling.
     */
    LexicalUnitImpl linkNext(LexicalUnitImpl toAdd) {
        // Both ends must be unlinked on the side being joined, so no existing link is cut.
        // Returning toAdd lets a.linkNext(b).linkNext(c) build a chain.
        if (nextUnit != null) {
            throw new IllegalStateException("lexical unit has already a next sibling");
        }
        if (toAdd.previousUnit != null) {
            throw new IllegalStateException("specified sibling has already a previous sibling");
        }
        nextUnit = toAdd;
        toAdd.previousUnit = this;
        return toAdd;
    }

    /**
     * Returns the code of the current unit, one of the SAC lexical
     * unit codes or one of the codes defined here.
     */
    @Override
    public final short getLexicalUnitType() {
        return type;
    }

    @HideFromJs
    public final CssUnit getUnitType() {
        return unitType;
    }

    @Override
    public final LexicalUnit getNextLexicalUnit() {
        return nextUnit;
    }

    @Override
    public final LexicalUnit getPreviousLexicalUnit() {
        return previousUnit;
    }

    @Override
    public final int getIntegerValue() {
        // A large int kept exactly takes precedence; otherwise the float is rounded half up, so
        // 2.5f gives 3 and -2.5f gives -2.
        if (integerValue != null) return integerValue;
        return Math.round(floatValue);
    }

    @Override
    public final float getFloatValue() {
        return floatValue;
    }

    @Override
    public final String getDimensionUnitText() {
        // SAC_DIMENSION units report the unit text as parsed, the dimension code reports its
        // CssUnit's text, and every other type reports the unit mapped from its type code, or an
        // empty string if there is none.
        switch (type) {
            case SAC_DIMENSION:
                return dimensionUnit;
            case dimension:
                return unitType.toString();
            default:
                CssUnit unit = CssUnits.unitBySacType(type);
                if (unit != null) return unit.toString();
                return "";
        }
    }

    @Override
    public final String getFunctionName() {
        return functionName;
    }

    public final CssFunction getFunctionRef() {
        return functionRef;
    }

    @Override
    public final LexicalUnitImpl getParameters() {
        // Reads the same field as getSubValues, cast to this class; sub-values of another
        // LexicalUnit implementation would make the cast fail.
        return (LexicalUnitImpl) subValues;
    }

    @Override
    public final  String getStringValue() {
        return stringValue;
    }

    public final CssKeyword getPattern() {
        return pattern;
    }

    @Override
    public final LexicalUnit getSubValues() {
        return subValues;
    }

    public final short getGroupKind() {
        return groupKind;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        appendTo(sb);
        return sb.toString();
    }

    public void appendTo(StringBuilder result) {
        // Writes this unit only: sub-value chains are written through appendUnits, and next
        // siblings are never written here.
        switch (type) {
            case SAC_INTEGER:
                result.append(String.valueOf(getIntegerValue()));
                break;
            case SAC_REAL:
                result.append(CssSerializer.formatFloat(getFloatValue()));
                break;
            case SAC_IDENT:
                CssSerializer.appendIdentifier(getStringValue(), result);
                break;
            case SAC_STRING_VALUE:
                CssSerializer.appendQuoted(getStringValue(), result);
                break;
            case comma:
                // The comma and the plus and minus operators carry their own spaces; the other
                // operator codes are written bare, and appendUnits adds no space next to any of
                // them.
                result.append(", ");
                break;
            case plusOperator:
                result.append(" + ");
                break;
            case minusOperator:
                result.append(" - ");
                break;
            case 3:
                result.append("*");
                break;
            case 4:
                result.append("/");
                break;
            case 5:
                result.append("%");
                break;
            case 6:
                result.append("^");
                break;
            case 7:
                result.append("<");
                break;
            case 8:
                result.append(">");
                break;
            case 9:
                result.append("<=");
                break;
            case 10:
                result.append(">=");
                break;
            case 11:
                result.append("~");
                break;
            case SAC_INHERIT: result.append("inherit");
                break;
            case SAC_ATTR:
                result.append("attr(");
                appendUnits(result, subValues);
                result.append(")");
                break;
            case SAC_COUNTER_FUNCTION:
                result.append("counter(");
                appendUnits(result, subValues);
                result.append(")");
                break;
            case SAC_COUNTERS_FUNCTION:
                result.append("counters(");
                appendUnits(result, subValues);
                result.append(")");
                break;
            case SAC_RECT_FUNCTION:
                result.append("rect(");
                appendUnits(result, subValues);
                result.append(")");
                break;
            case SAC_RGBCOLOR:
                result.append("rgb(");
                appendUnits(result, subValues);
                result.append(")");
                break;
            case SAC_SUB_EXPRESSION:
                // groupKind 2, from wrapParenthesized, is written with parentheses; a sequence
                // from wrapSequence (groupKind 1) is written as its bare units.
                if (groupKind == 2) result.append("(");
                appendUnits(result, subValues);
                if (groupKind == 2) result.append(")");
                break;
            case SAC_FUNCTION:
                // functionRef takes precedence over the stored name, so a name that ColorSpaces2
                // recognises is written from that object's string form.
                if (getFunctionRef() != null) {
                    result.append(getFunctionRef());
                } else {
                    result.append(getFunctionName());
                }
                result.append("(");
                appendUnits(result, subValues);
                result.append(")");
                break;
            case SAC_URI:
                CssSerializer.appendUrl(getStringValue(), result);
                break;
            case 39:
                result.append(getStringValue());
                break;
            case SAC_DIMENSION:
            case dimension:
                // For example, createDimension(null, 2.5f, "foo") keeps type SAC_DIMENSION because
                // the unit text is not empty, and it is written as the formatted 2.5 followed by
                // foo.
                result.append(CssSerializer.formatFloat(getFloatValue())).append(getDimensionUnitText());
                break;
            case openBracket:
                result.append("[");
                break;
            case closeBracket:
                result.append("]");
                break;
            case bracketedValue:
                // An empty bracket list writes nothing at all, not even the brackets.
                if (subValues != null) {
                    result.append("[");
                    appendUnits(result, subValues);
                    result.append("]");
                }
                break;
            default:
                // Unit values such as pixels land here; a unit whose unit type is null writes
                // nothing.
                CssUnit unit = this.getUnitType();
                if (unit != null) {
                    result.append(CssSerializer.formatFloat(getFloatValue())).append(getDimensionUnitText());
                }
        }
    }

    /**
     * Writes a chain separated by single spaces, leaving out the space on either side of an
     * operator-like unit. For the chain 1, 2, comma, 3 it writes 1, then a space because neither
     * neighbour is an operator, then 2, then ", " with no added spaces, then 3, giving "1 2, 3".
     */
    private void appendUnits(StringBuilder buffer,
                             LexicalUnit first) {
        LexicalUnit current = first;
        // lastOperator records whether the unit just written was operator-like, so each gap tests
        // only the pair of units on its two sides.
        boolean lastOperator = isOperatorLike(current);
        while (current != null) {
            ((LexicalUnitImpl)current).appendTo(buffer);
            LexicalUnit next = current.getNextLexicalUnit();
            boolean operator = isOperatorLike(next);
            if (next != null && !lastOperator && !operator) {
                buffer.append(' ');
            }
            current = next;
            lastOperator = operator;
        }
    }

    /**
     * The codes 0 to 11 and the two single-bracket codes count as operators; bracketedValue does
     * not, so a whole bracket list is spaced like any other value.
     */
    private boolean isOperatorLike(LexicalUnit unit) {
        if (unit != null) {
            switch (unit.getLexicalUnitType()) {
                case comma:
                case plusOperator:
                case minusOperator:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case openBracket:
                case closeBracket:
                    return true;
            }
        }
        return false;
    }

    /**
     * The numeric code of this unit's keyword (see CSSPropertyConstantsUtil); 3 for inherit and 0
     * for a unit that is no known keyword.
     */
    @HideFromJs
    public final short getStringNumericalValue() {
        // Any type other than SAC_INHERIT and SAC_IDENT, and an identifier with null text, gives
        // 0.
        if (type == SAC_INHERIT) {
            return 3;
        }
        return type == SAC_IDENT && stringValue != null ? CSSPropertyConstantsUtil.getCSSNumericalValue(stringValue) : 0;
    }

    /**
     * A copy of this unit (without its next siblings) in which every relative length among its
     * sub-values, such as a function's parameters, is resolved as by resolveRelativeLength.
     */
    @HideFromJs
    public LexicalUnitImpl resolveRelativeFunction(ComputedCSSStyleDeclaration.RelativeUnitResolver resolver) {
        return resolveRelativeUnit(null, resolver);
    }

    /**
     * A copy of the given chain with its relative lengths resolved, sub-values included.
     */
    @HideFromJs
    public static LexicalUnitImpl resolveRelativeChain(LexicalUnitImpl chain, ComputedCSSStyleDeclaration.RelativeUnitResolver resolver) {
        // Each resolved copy is built with the previous copy as its previous unit, which links the
        // new chain as it grows; a null chain gives null.
        LexicalUnitImpl first = null;
        LexicalUnitImpl last = null;
        for (LexicalUnitImpl unit = chain; unit != null; unit = (LexicalUnitImpl) unit.getNextLexicalUnit()) {
            last = unit.resolveRelativeUnit(last, resolver);
            if (first == null) {
                first = last;
            }
        }
        return first;
    }

    private LexicalUnitImpl resolveRelativeUnit(LexicalUnit previous, ComputedCSSStyleDeclaration.RelativeUnitResolver resolver) {
        // A unit with sub-values is copied without resolving its own value, and the copy's
        // sub-values are then replaced by a resolved copy of the original chain, discarding the
        // plain copy the constructor made.
        if (subValues instanceof LexicalUnitImpl) {
            LexicalUnitImpl copy = new LexicalUnitImpl(previous, this);
            copy.subValues = resolveRelativeChain((LexicalUnitImpl) subValues, resolver);
            return copy;
        }
        // resolveRelativeLength may return this unit, still linked into the source chain, or a new
        // detached one; copying either one places a fresh unit after previous without changing the
        // source.
        return new LexicalUnitImpl(previous, (LexicalUnitImpl) resolveRelativeLength(resolver, false));
    }

    /**
     * Resolves a font-, line-, viewport-, page- or bleed-relative length (and a percentage of the
     * font size when resolvePercentage is set) to a new detached unit: in the font size's unit, or
     * in pixels for the viewport, page and bleed units. Any other unit is returned as it is.
     */
    @HideFromJs
    public LexicalUnit resolveRelativeLength(ComputedCSSStyleDeclaration.RelativeUnitResolver resolver, boolean resolvePercentage) {
        final CssUnit unit = getUnitType();
        CSSValueImpl fontSize = resolver.getFontSize();
        // Returning this is the no-change result; a caller that needs a separate unit, such as
        // resolveRelativeUnit, copies it.
        if (unit == null || (unit == CssUnit.PERCENTAGE && !resolvePercentage) || fontSize == null) {
            return this;
        }
        final ComputedCSSStyleDeclaration.RelativeUnitsContainer relative = resolver.getRelativeUnitsContainer();
        // factor starts as the unit's number and becomes a multiple of the font size; the cases
        // that break out of the switch multiply the font size by it at the end.
        float factor = getFloatValue();
        switch (unit) {
            case PERCENTAGE:
                // For example, 150% with a 16px font size gives factor 1.5 and a result of 24px.
                factor /= 100;
                break;
            case EM:
                // An em is the font size itself, so 2em with a 12pt font gives 24pt.
                break;
            // Without a units container, ex and ch use the ratio 0.5, ic uses 1 and cap uses
            // 0.6666667; so 2ex with a 16px font and no container gives 16px.
            case EX:
                factor *= relative != null ? relative.getExUnit(resolver.getFontFamily(), fontSize, resolver.getFontWeight(), resolver.getFontStyle(), resolver.getFontStretch()) : 0.5f;
                break;
            case CH:
                factor *= relative != null ? relative.getChUnit(resolver.getFontFamily(), fontSize, resolver.getFontWeight(), resolver.getFontStyle(), resolver.getFontStretch()) : 0.5f;
                break;
            case IC:
            case RO_IC:
                factor *= relative != null ? relative.getIcUnit(resolver.getFontFamily(), fontSize, resolver.getFontWeight(), resolver.getFontStyle(), resolver.getFontStretch()) : 1f;
                break;
            case CAP:
            case RO_CAP:
                factor *= relative != null ? relative.getCapUnit(resolver.getFontFamily(), fontSize, resolver.getFontWeight(), resolver.getFontStyle(), resolver.getFontStretch()) : 0.6666667f;
                break;
            case REM:
                // REM uses the root font size when the container holds one; otherwise it falls
                // back to the element's own font size, like EM.
                if (relative != null && relative.rootFontSize != null) {
                    fontSize = relative.rootFontSize;
                }
                break;
            // Viewport, page and bleed units multiply the number by the matching container size
            // and return pixels at once, skipping the font-size step; with no container the size
            // is 1, so 50vw becomes 50px.
            case VW: case VI: case LVW: case LVI: case SVW: case SVI: case DVW: case DVI:
                return createPixel(null, factor * (relative != null ? relative.viewportWidth : 1));
            case VH: case VB: case LVH: case LVB: case SVH: case SVB: case DVH: case DVB:
                return createPixel(null, factor * (relative != null ? relative.viewportHeight : 1));
            case VMIN: case LVMIN: case SVMIN: case DVMIN:
                return createPixel(null, factor * (relative != null ? relative.viewportMin : 1));
            case VMAX: case LVMAX: case SVMAX: case DVMAX:
                return createPixel(null, factor * (relative != null ? relative.viewportMax : 1));
            case RO_PW: case RO_PI:
                return createPixel(null, factor * (relative != null ? relative.pageWidth : 1));
            case RO_PH: case RO_PB:
                return createPixel(null, factor * (relative != null ? relative.pageHeight : 1));
            case RO_PMIN:
                return createPixel(null, factor * (relative != null ? relative.pageMin : 1));
            case RO_PMAX:
                return createPixel(null, factor * (relative != null ? relative.pageMax : 1));
            case RO_BW: case RO_BI:
                return createPixel(null, factor * (relative != null ? relative.bleedWidth : 1));
            case RO_BH: case RO_BB:
                return createPixel(null, factor * (relative != null ? relative.bleedHeight : 1));
            case RO_BMIN:
                return createPixel(null, factor * (relative != null ? relative.bleedMin : 1));
            case RO_BMAX:
                return createPixel(null, factor * (relative != null ? relative.bleedMax : 1));
            case RLH:
            case RO_RLH:
            case LH:
            case RO_LH:
                // RLH and RO_RLH take the root line height only when a container exists; LH, RO_LH
                // and an RLH without a container take the element's line height.
                CSSValueImpl lineHeight = (unit == CssUnit.RLH || unit == CssUnit.RO_RLH) && relative != null ? relative.rootLineHeight : resolver.getLineHeight();
                // An absolute line height gives pixels directly: 2lh with a 20px line height is
                // 40px. A non-negative number or percentage instead scales the font size, so 2lh
                // with line-height 1.5 and a 10px font gives 30px; anything else uses the normal
                // line-height ratio, or 1.1 without a container.
                if (lineHeight != null && lineHeight.isAbsoluteLength()) {
                    return createPixel(null, factor * lineHeight.getFloatValue(CssUnit.PX));
                } else if (lineHeight != null && lineHeight.isNumber() && lineHeight.getFloatValue(CssUnit.NUMBER) >= 0) {
                    factor *= lineHeight.getFloatValue(CssUnit.NUMBER);
                } else if (lineHeight != null && lineHeight.isPercentage() && lineHeight.getFloatValue(CssUnit.PERCENTAGE) >= 0) {
                    factor *= lineHeight.getFloatValue(CssUnit.PERCENTAGE) / 100f;
                } else {
                    factor *= relative != null ? relative.getLhNormal(resolver.getFontFamily(), fontSize, resolver.getFontWeight(), resolver.getFontStyle(), resolver.getFontStretch()) : 1.1f;
                }
                break;
            default:
                // Absolute units and any other unit not listed are returned unchanged.
                return this;
        }
        // The result keeps the font size's own unit and raw number, so an em value resolves to
        // points when the font size is in points.
        return createUnitValue(null, fontSize.getRawFloatValue() * factor, fontSize.getUnit());
    }

    public LexicalUnit scale(float factor) {
        // Returns a new detached unit: one with a CssUnit keeps that unit, others keep their type
        // code, and dimension text, strings and sub-values are not carried over. For example, 12px
        // scaled by 1.5 gives 18px.
        float f2 = getFloatValue() * factor;
        if (getUnitType() != null) {
            return new LexicalUnitImpl(null, getUnitType(), f2);
        } else {
            return new LexicalUnitImpl(null, getLexicalUnitType(), f2);
        }
    }

    @HideFromJs
    public boolean isPercentage() {
        return getUnitType() == CssUnit.PERCENTAGE;
    }

    /** An absolute length or a unitless zero (isZero's test: a zero number is a length). */
    @HideFromJs
    public boolean isAbsoluteLength() {
        return isZero();
    }

    @HideFromJs
    public boolean isLengthOrPercentage() {
        return isAbsoluteLength() || isPercentage();
    }

    @HideFromJs
    public boolean isZero() {
        // Numbers count only when their value is 0; the dimension code counts when its unit is an
        // absolute length, whatever its value; the codes 17 to 22 and relativeZero always count.
        switch (type) {
            case SAC_REAL:
            case SAC_INTEGER:
                return getFloatValue() == 0;
            case dimension:
                return CssUnits.isAbsoluteLength(getUnitType());
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case relativeZero:
                return true;
            default:
                return false;
        }
    }

    @HideFromJs
    public boolean isNumber() {
        // A dimension built with empty unit text counts here, since chooseNumberType gave it the
        // integer or real type.
        switch (type) {
            case SAC_REAL:
            case SAC_INTEGER:
                return true;
            default:
                return false;
        }
    }

    @HideFromJs
    public boolean isLengthUnit() {
        switch (type) {
            case 28:
            case 29:
            case 30:
            case intValue:
                return true;
            case dimension:
                return CssUnits.isAngle(getUnitType());
            default:
                return false;
        }
    }

    @HideFromJs
    public boolean isAngle() {
        // isLengthUnit tests the angle units: deg, grad, rad and turn (intValue)
        return isLengthUnit();
    }

    @HideFromJs
    public boolean isTime() {
        // Codes 31 and 32 always count; the dimension code counts when CssUnits classes its unit
        // as a time.
        switch (type) {
            case 31:
            case 32:
                return true;
            case dimension:
                return CssUnits.isTime(getUnitType());
            default:
                return false;
        }
    }

    @HideFromJs
    public boolean isString() {
        return type == SAC_URI;
    }

    @HideFromJs
    public boolean isParenthesized() {
        // Units from wrapSequence count as well as those from wrapParenthesized, since both use
        // SAC_SUB_EXPRESSION and only groupKind differs.
        return type == SAC_SUB_EXPRESSION;
    }

    // -- Static constructors ------------------------------------------
    
    public static LexicalUnitImpl parseNumber(LexicalUnit previousUnit,
                                          char sign,
                                          String value) throws ParseException2 {
        // Only '-' negates; any other sign character, such as '+', leaves the value positive.
        boolean negative = sign == '-';
        // Text without a decimal point goes to the integer parser, so "12" with sign '-' gives the
        // integer -12, while "1.5" gives a real.
        boolean onlyDigits = value.indexOf('.') < 0;
        try {
            if (onlyDigits) {
                return createInteger(previousUnit, CssValueUtils.parseIntValue(negative, value));
            } else {
                return createReal(previousUnit, CssValueUtils.parseFloatValue(negative, value));
            }
        } catch (NumberFormatException e) {
            // A parser failure becomes ParseException2 carrying the offending text; no unit is
            // created, so previousUnit is left as it was.
            throw new ParseException2("Number could not be parsed: " + value);
        }
    }

    public static LexicalUnitImpl createInteger(LexicalUnit previousUnit, int value) {
        return new LexicalUnitImpl(previousUnit, value);
    }

    public static LexicalUnitImpl createReal(LexicalUnit previousUnit, float value) {
        return new LexicalUnitImpl(previousUnit, SAC_REAL, value);
    }

    public static LexicalUnitImpl createDimension(LexicalUnit previousUnit, float value, String unit) {
        return new LexicalUnitImpl(previousUnit, SAC_DIMENSION, unit, value);
    }

    public static LexicalUnitImpl createUnitValue(LexicalUnit previousUnit, float value, CssUnit unitType) {
        return new LexicalUnitImpl(previousUnit, unitType, value);
    }

    public static LexicalUnitImpl createPoint(LexicalUnit previousUnit, float value) {
        return createUnitValue(previousUnit, value, CssUnit.PT);
    }

    public static LexicalUnitImpl createPixel(LexicalUnit previousUnit, float value) {
        return createUnitValue(previousUnit, value, CssUnit.PX);
    }

    public static LexicalUnitImpl createPercentage(LexicalUnit previousUnit, float value) {
        return createUnitValue(previousUnit, value, CssUnit.PERCENTAGE);
    }

    public static LexicalUnitImpl createCounter(LexicalUnit previousUnit, LexicalUnit params) {
        return new LexicalUnitImpl(previousUnit, SAC_COUNTER_FUNCTION, "counter", params);
    }

    public static LexicalUnitImpl createCounters(LexicalUnit previousUnit, LexicalUnit params) {
        return new LexicalUnitImpl(previousUnit, SAC_COUNTERS_FUNCTION, "counters", params);
    }

    public static LexicalUnitImpl createAttr(LexicalUnit previousUnit, LexicalUnit params) {
        return new LexicalUnitImpl(previousUnit, SAC_ATTR, "attr", params);
    }

    public static LexicalUnitImpl createRect(LexicalUnit previousUnit, LexicalUnit params) {
        return new LexicalUnitImpl(previousUnit, SAC_RECT_FUNCTION, "rect", params);
    }

    public static LexicalUnitImpl createRgb(LexicalUnit previousUnit, LexicalUnit params) {
        return new LexicalUnitImpl(previousUnit, SAC_RGBCOLOR, "rgb", params);
    }

    public static LexicalUnitImpl createFunction(LexicalUnit previousUnit, 
            String name,
            LexicalUnit params) {
        // The name is passed through CssValueUtils.addDashToRoPrefix, lower-cased and interned so
        // that equal names share one String instance; a null name passes through unchanged.
        if (name != null) name = CssValueUtils.addDashToRoPrefix(name).toLowerCase().intern();
        return new LexicalUnitImpl(previousUnit, SAC_FUNCTION, name, params);
    }

    public static LexicalUnitImpl createString(LexicalUnit previousUnit, String value) {
        return new LexicalUnitImpl(previousUnit, SAC_STRING_VALUE, value);
    }

    public static LexicalUnitImpl createURI(LexicalUnit previousUnit, String value) {
        return new LexicalUnitImpl(previousUnit, (short)24, value);
    }

    public static LexicalUnitImpl createIdent(LexicalUnit previousUnit, String ident) {
        return new LexicalUnitImpl(previousUnit, SAC_IDENT, ident);
    }

    public static LexicalUnitImpl createAdd(LexicalUnit previousUnit) {
        // The operator factories pass raw codes that appendTo writes as " + ", " - ", "*" and "/",
        // and that isOperatorLike treats as operators.
        return new LexicalUnitImpl(previousUnit, (short)1);
    }

    public static LexicalUnitImpl createSubtract(LexicalUnit previousUnit) {
        return new LexicalUnitImpl(previousUnit, (short)2);
    }

    public static LexicalUnitImpl createMultiply(LexicalUnit previousUnit) {
        return new LexicalUnitImpl(previousUnit, (short)3);
    }

    public static LexicalUnitImpl createDivide(LexicalUnit previousUnit) {
        return new LexicalUnitImpl(previousUnit, (short)4);
    }

    public static LexicalUnitImpl createComma(LexicalUnit previousUnit) {
        return new LexicalUnitImpl(previousUnit, (short)0);
    }

    public static LexicalUnitImpl createBracket(LexicalUnit previousUnit,
                                            boolean start) {
        // The single bracket codes are operator-like for spacing, so "[" and "]" units sit next to
        // their neighbours without spaces.
        return new LexicalUnitImpl(previousUnit, start ? openBracket : closeBracket);
    }

    public static LexicalUnitImpl createBracketList(LexicalUnit previousUnit,
                                            LexicalUnit subValues) {
        // Passes a null function name; appendTo writes the contents inside brackets, or nothing
        // when subValues is null.
        return new LexicalUnitImpl(previousUnit, bracketedValue, null, subValues);
    }

    public static LexicalUnitImpl createEmpty(LexicalUnit previousUnit) {
        return new LexicalUnitImpl(previousUnit, emptyValue);
    }

    public static LexicalUnitImpl createCopy(LexicalUnit previousUnit,
                                         LexicalUnitImpl toCopy) {
        return new LexicalUnitImpl(previousUnit, toCopy);
    }

    public static LexicalUnitImpl wrapParenthesized(LexicalUnitImpl copyFrom) {
        // The given chain becomes the sub-values as it is, not copied, and the wrapper starts
        // detached; groupKind 2 makes appendTo put parentheses around it.
        LexicalUnitImpl result = new LexicalUnitImpl(null, SAC_SUB_EXPRESSION);
        result.subValues = copyFrom;
        result.groupKind = 2;
        return result;
    }

    public static LexicalUnitImpl wrapSequence(LexicalUnitImpl copyFrom) {
        // Only a chain of two or more units is wrapped; a single unit is returned itself, and a
        // wrapped sequence is written without parentheses.
        if (copyFrom.nextUnit != null) {
            LexicalUnitImpl result = new LexicalUnitImpl(null, SAC_SUB_EXPRESSION);
            result.subValues = copyFrom;
            result.groupKind = 1;
            return result;
        } else {
            return copyFrom;
        }
    }

    private static short chooseNumberType(float floatValue,
                                          String dimensionUnit,
                                          short type) {
        // A non-empty unit keeps the requested type; an empty one becomes an integer when the
        // value is whole, such as 3.0f, and a real otherwise, such as 2.5f.
        if (!dimensionUnit.isEmpty()) {
            return type;
        } else if (floatValue == (int) floatValue) {
            return SAC_INTEGER;
        } else {
            return SAC_REAL;
        }
    }
}
