/*
 * Answers read-only CSS style queries for one element with resolved values, taking measurements
 * from the element's laid-out box where one exists and otherwise from a backing computed
 * declaration. getPropertyValue finds the box through the StyleContext and maps logical property
 * names to physical ones. It then tries box-metric properties, then shorthands, aliases and
 * ignored names, then offsets of positioned boxes, and falls back to the declaration. Shorthand
 * helpers build their text by calling getPropertyValue again for the longhands, so each such call
 * repeats the box lookup. Layout numbers are turned into CSS pixels through the view. The property
 * list is loaded lazily and cached, and every mutator throws a DOMException.
 */
package com.dallator.xml.core.bom;

import com.dallator.css.CSSPropertyConstantsUtil;
import com.dallator.css.data.CssData;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.util.format.CssValueFormat;
import com.dallator.util.StringUtil;
import com.dallator.xml.core.bom.script.JsToolkit;
import com.dallator.xml.core.bom.script.annotations.HideFromJs;
import com.dallator.xml.core.util.Bounds;
import com.dallator.xml.core.util.ColorConverter;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.BoxMetrics;
import com.dallator.xml.core.view.css.LengthValue;
import com.dallator.xml.core.view.css.StyleContext;
import com.dallator.xml.core.view.css.decoration.BorderStyles;
import com.dallator.xml.core.view.css.decoration.BackgroundLayer;
import com.dallator.xml.core.view.css.decoration.BackgroundLayerList;
import com.dallator.xml.core.view.css.decoration.BorderRadii;
import com.dallator.xml.core.view.css.decoration.BorderColors;

import java.awt.Color;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.css.CSSPrimitiveValue;
import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.css.CSSValue;

/**
 * Serves read-only, string-based CSSStyleDeclaration queries for a single element; the view,
 * element and declaration are fixed at construction.
 */
public class ResolvedComputedStyle implements CSSStyleDeclaration {

    /**
     * Used for box lookup, pixel conversion, color parsing and value formatting; it must not be
     * null, because getPropertyValue calls it on every non-empty query.
     */
    private StyleContext view;
    private Element element;
    /**
     * Source of the value for every property the layout branches do not answer, and of the border
     * styles and raw longhand values used by the helpers.
     */
    private CSSStyleDeclaration declaration;

    public ResolvedComputedStyle(
            StyleContext view,
            Element element,
            CSSStyleDeclaration declaration
    ) {
        this.view = view;
        this.element = element;
        this.declaration = declaration;
    }

    /**
     * Builds "name: value;" pairs joined by single spaces, in the order of item(), e.g. "a: x; b:
     * y;". Each value goes through getPropertyValue, so every property repeats the layout lookup.
     */
    @Override
    public String getCssText() {
        StringBuilder sb = new StringBuilder();
        int length = getLength();
        for (int i=0; i<length; i++) {
            if (i > 0) {
                sb.append(" ");
            }
            String property = item(i);
            String value = getPropertyValue(property);
            sb.append(property);
            sb.append(": ");
            sb.append(value);
            sb.append(";");
        }
        return sb.toString();
    }

    /**
     * Throws NO_MODIFICATION_ALLOWED_ERR through throwReadOnly on every call; computed styles
     * cannot be changed through this object.
     */
    @Override
    public void setCssText(String cssText) throws DOMException {
        throwReadOnly();
    }

    @Override
    @HideFromJs
    public CSSValue getPropertyCSSValue(String propertyName) {
        throw new UnsupportedOperationException("CSSStyleDeclaration.getPropertyCSSValue() is no longer part of specifications or browser implementations");
    }

    @Override
    public String getPropertyValue(String propertyName) {

        // An empty name returns "" at once, before any layout work.
        if (StringUtil.isEmpty((CharSequence) propertyName)) {
            return "";
        }

        BoxView boxView = null;
        // Automatic updating of the view root is switched on while the box is looked up. The
        // returned flag is passed back in the finally block, so the earlier setting comes back
        // even when findBoxView throws.
        boolean updateOn = JsToolkit.setViewRootAutoUpdate(true, view);
        try {
            if (view.isInitialized()) {
                boxView = view.findBoxView(element);
            }
        } finally {
            JsToolkit.setViewRootAutoUpdate(updateOn, view);
        }
        // With no box (view not initialized, or no box found for the element), every layout-based
        // branch is skipped and only the declaration fallback below answers.
        if (boxView != null) {

            // Logical names are rewritten first, so the physical cases below also answer their
            // logical forms.
            propertyName = resolveLogicalProperty( propertyName, boxView );

            // Property specific computations
            switch (propertyName) {
                // Margins are read from the declaration rather than the box, so percentages are
                // resolved against the containing block width in toLengthString.
                case "margin-left":
                case "margin-right":
                case "margin-top":
                case "margin-bottom":
                    return getCssLengthValue(propertyName, boxView);
                case "padding-left":
                    return toPixelString(boxView.getPaddingLeft());
                case "padding-right":
                    return toPixelString(boxView.getPaddingRight());
                case "padding-top":
                    return toPixelString(boxView.getPaddingTop());
                case "padding-bottom":
                    return toPixelString(boxView.getPaddingBottom());
                case "border-left-width":
                    return toPixelString(boxView.getBorderLeftWidth());
                case "border-right-width":
                    return toPixelString(boxView.getBorderRightWidth());
                case "border-top-width":
                    return toPixelString(boxView.getBorderTopWidth());
                case "border-bottom-width":
                    return toPixelString(boxView.getBorderBottomWidth());
                // In the else branch, height is the padding-box height minus top and bottom
                // padding. For example, a padding box of 120 with padding 10 and 10 gives 100,
                // which toPixelString then converts to CSS pixels.
                case "height":
                    // box-sizing: border-box
                    if (boxView.getBoxSizing() == 183) {
                        return toPixelString(boxView.getBorderBoxHeight());
                    } else {
                        return toPixelString(boxView.getPaddingBoxHeight() - boxView.getPaddingTop() - boxView.getPaddingBottom());
                    }
                case "width":
                    // box-sizing: border-box
                    if (boxView.getBoxSizing() == 183) {
                        return toPixelString(boxView.getBorderBoxWidth());
                    } else {
                        return toPixelString(boxView.getPaddingBoxWidth() - boxView.getPaddingLeft() - boxView.getPaddingRight());
                    }
                case "line-height":
                    return toPixelString(BoxMetrics.getLineHeight(boxView));
                case "column-count":
                    // Gives "auto" or the integer count, with no unit.
                    return boxView.isMultiColumnCountAuto() ? "auto" : String.valueOf( boxView.getMultiColumnCount() );
                case "column-width":
                    {
                        // A missing width becomes 0, and formatColumnLength also answers "0px" for
                        // a null length.
                        LengthValue length = boxView.getMultiColumnWidth();
                        float lengthValue = length != null ? length.value : 0F;
                        return formatColumnLength(length, boxView, lengthValue);
                    }
                case "break-inside":
                    return CSSPropertyConstantsUtil.getCSSStringValue(boxView.getBreakInside());
            }

            // Try shorthand
            String s = getShorthandValue(propertyName, boxView);
            if (s != null) {
                return s;
            }

            // Position
            if (boxView.isPositioned()) {
                switch (propertyName) {
                    case "top":
                        return getPositionValue(propertyName, boxView, Side.TOP);
                    case "bottom":
                        return getPositionValue(propertyName, boxView, Side.BOTTOM);
                    case "left":
                        return getPositionValue(propertyName, boxView, Side.LEFT);
                    case "right":
                        return getPositionValue(propertyName, boxView, Side.RIGHT);
                }
            }
        }

        // The cast requires the declaration to hand out CSSValueImpl objects. When it has no value
        // object, its own string value is returned unchanged.
        CSSValueImpl value = (CSSValueImpl) declaration.getPropertyCSSValue(propertyName);
        if (value != null) {
            return CssValueFormat.formatValue(value, view);
        } else {
            return declaration.getPropertyValue(propertyName);
        }
    }

    /**
     * Filled on first use by getLength and kept for the life of this object, so item indexes stay
     * stable between calls.
     */
    private String[] propertyNames = null;

    /**
     * Names answered with "" when a box exists, checked after the alias table in
     * getShorthandValue.
     */
    private final static HashSet<String> ignoredProperties = new HashSet<String>(
            Arrays.asList("-ro-anchor-marker")
    );

    /**
     * Maps a name to another property whose value is returned for it, by calling getPropertyValue
     * again with the target name.
     */
    private static HashMap<String, String> buildPropertyAliases() {
        HashMap<String, String> result = new HashMap<String, String>();
        result.put("word-wrap", "overflow-wrap");
        result.put("-ro-pdf-bookmark-level", "-ro-bookmark-level");
        result.put("-ro-column-rule", "column-rule");
        result.put("-ro-columns", "columns");
        return result;
    }

    private final static HashMap<String, String> propertyAliases = buildPropertyAliases();

    /**
     * No priority is kept for computed values, so this is "" for every name.
     */
    @Override
    public String getPropertyPriority(String propertyName) {
        return "";
    }

    /**
     * throwReadOnly throws on every call, so the return statement is never reached.
     */
    @Override
    public String removeProperty(String propertyName) throws DOMException {
        throwReadOnly();
        return null;
    }

    /**
     * Triggers the lazy load of the name list on the first call; later calls reuse the cached
     * array.
     */
    @Override
    public int getLength() {
        if (propertyNames == null) {
            loadPropertyNames();
        }
        return propertyNames.length;
    }

    /**
     * Out-of-range indexes, negative ones included, give "" instead of an exception. The getLength
     * call also makes sure the list is loaded.
     */
    @Override
    public String item(int index) {
        if ((index < 0) || (index >= getLength())) {
            return "";
        } else {
            return propertyNames[index];
        }
    }

    @Override
    public void setProperty(String propertyName, String value, String priority) throws DOMException {
        throwReadOnly();
    }

    /**
     * A computed style belongs to no rule, so there is no parent rule to return.
     */
    @Override
    public CSSRule getParentRule() {
        return null;
    }

    /**
     * Copies the non-shorthand names from CssData into an array; the order of item() is the
     * iteration order of that set.
     */
    private void loadPropertyNames() {
        Set set = CssData.getPropertyNamesNonShorthand();
        propertyNames = (String[]) set.toArray(new String[set.size()]);
    }

    /**
     * Selects the box side for the border-side and position helpers.
     */
    private enum Side {
        TOP,
        RIGHT,
        BOTTOM,
        LEFT;
    }

    /**
     * Returns null for names it does not know, so getPropertyValue can go on with positioned
     * offsets and the declaration. Several cases call getPropertyValue again, either for longhands
     * or for the physical name.
     */
    private final String getShorthandValue( String propertyName, BoxView boxView ) {
        switch( propertyName ) {
            case "border-top":
                return getBorderSideValue( boxView, Side.TOP );
            case "border-bottom":
                return getBorderSideValue( boxView, Side.BOTTOM );
            case "border-left":
                return getBorderSideValue( boxView, Side.LEFT );
            case "border-right":
                return getBorderSideValue( boxView, Side.RIGHT );
            // Missing border colors fall back to black. Each side still goes through resolveColor,
            // and combineFourSides collapses the four strings with the shorthand rules.
            case "border-color":
                {
                    BorderColors data = boxView.getBorderColors();
                    if( data == null ) data = new BorderColors( Color.BLACK );
                    Color tc = resolveColor( data.getTop(), "border-top-color" );
                    Color rc = resolveColor( data.getRight(), "border-right-color" );
                    Color bc = resolveColor( data.getBottom(), "border-bottom-color" );
                    Color lc = resolveColor( data.getLeft(), "border-left-color" );
                    ColorConverter cvt = view.getColorConverter();
                    return combineFourSides( cvt.appendColor( tc, null ).toString(), cvt.appendColor( rc, null ).toString(), cvt.appendColor( bc, null ).toString(), cvt.appendColor( lc, null ).toString() );
                }
            case "border-width":
                return combineFourSides( toPixelString( boxView.getBorderTopWidth() ), toPixelString( boxView.getBorderRightWidth() ), toPixelString( boxView.getBorderBottomWidth() ), toPixelString( boxView.getBorderLeftWidth() ) );
            // Border styles come from the declaration as strings, not from the box.
            case "border-style":
                return combineFourSides( declaration.getPropertyValue( "border-top-style" ), declaration.getPropertyValue( "border-right-style" ), declaration.getPropertyValue( "border-bottom-style" ), declaration.getPropertyValue( "border-left-style" ) );
            case "border-radius":
                return getBorderRadiusValue( boxView );
            case "margin":
                return combineFourSides(
                        toPixelString(boxView.getMarginTop()),
                        toPixelString(boxView.getMarginRight()),
                        toPixelString(boxView.getMarginBottom()),
                        toPixelString(boxView.getMarginLeft())
                );
            case "padding":
                return combineFourSides(
                        toPixelString(boxView.getPaddingTop()),
                        toPixelString(boxView.getPaddingRight()),
                        toPixelString(boxView.getPaddingBottom()),
                        toPixelString(boxView.getPaddingLeft())
                );
            case "background":
                return getBackgroundValue(boxView);
            case "border":
                return getBorderShorthand(boxView);
            case "outline":
                return joinPropertyValues(new String[]{
                        "outline-width",
                        "outline-style",
                        "outline-color"
                });
            case "flex":
                return joinPropertyValues(new String[]{
                        "flex-grow",
                        "flex-shrink",
                        "flex-basis"
                });
            case "flex-flow":
                return joinPropertyValues(new String[]{
                        "flex-direction",
                        "flex-wrap"
                });
            // Block-start and block-end always map to top and bottom here, while the inline sides
            // swap left and right in a right-to-left context.
            case "-ro-border-block-start":
                return getPropertyValue("border-top");
            case "-ro-border-block-end":
                return getPropertyValue("border-bottom");
            case "-ro-border-inline-start":
                return getPropertyValue(boxView.isRTLContext() ? "border-right" : "border-left");
            case "-ro-border-inline-end":
                return getPropertyValue(boxView.isRTLContext() ? "border-left" : "border-right");
            // Without a break-before value, code 2 is passed, and getBreakValue has no case for 2,
            // so the result is "auto".
            case "page-break-before": {
                CSSValueImpl bb = (CSSValueImpl) boxView.getComputedStyle().getPropertyCSSValueSimple("break-before");
                return getBreakValue(bb != null ? bb.getNumericalStringValue() : (short) 2);
            }
            case "page-break-after":
            {
                CSSValueImpl ba = (CSSValueImpl) boxView.getComputedStyle().getPropertyCSSValueSimple("break-after");
                return getBreakValue(ba != null ? ba.getNumericalStringValue() : (short) 2);
            }
            case "page-break-inside":
                return getBreakValue(boxView.getBreakInside());
            case "column-rule":
                return joinPropertyValues(new String[] {
                        "column-rule-width",
                        "column-rule-style",
                        "column-rule-color"
                });
            case "columns":
                return joinPropertyValues(new String[] {
                        "column-width",
                        "column-count"
                });
            case "list-style":
                return joinPropertyValues(new String[]{
                        "list-style-type",
                        "list-style-position",
                        "list-style-image"
                });
            // Produces "style variant weight size / line-height family", each part resolved
            // through getPropertyValue.
            case "font":
            {
                StringBuilder sb = new StringBuilder();
                sb.append(joinPropertyValues(new String[]{"font-style", "font-variant", "font-weight", "font-size"}));
                sb.append(" / ");
                sb.append(getPropertyValue("line-height"));
                sb.append(" ");
                sb.append(getPropertyValue("font-family"));
                return sb.toString();
            }
            case "overflow":
                return getOverflowValue();
            case "text-align":
                return getTextAlignValue();
            default:
                // An alias is resolved under its target name, e.g. "word-wrap" returns the value
                // computed for "overflow-wrap".
                String s = propertyAliases.get(propertyName);
                if (s != null) {
                    return getPropertyValue(s);
                }
                if (ignoredProperties.contains(propertyName)) {
                    return "";
                }
        }
        return null;
    }

    /**
     * Returns the overflow-x text only when both axes have values, the x code is non-zero and both
     * codes are equal; in every other case it returns "".
     */
    private String getOverflowValue() {
        CSSValueImpl x = (CSSValueImpl) declaration.getPropertyCSSValue("overflow-x");
        CSSValueImpl y = (CSSValueImpl) declaration.getPropertyCSSValue("overflow-y");
        if ((x != null) && (y != null) ) {
            short xn = x.getNumericalStringValue();
            if ((xn != 0) && (xn == y.getNumericalStringValue())) {
                return x.getCssText();
            }
        }
        return "";
    }

    /**
     * When text-align-last has code 2, the value of text-align-all is returned instead. Otherwise
     * "justify-all" is given only when both properties have code 373, and "" is given in every
     * other case, including when either value is missing.
     */
    private String getTextAlignValue() {
        CSSValueImpl ls = (CSSValueImpl) declaration.getPropertyCSSValue("text-align-last");
        if( ls == null ) return "";
        if( ls.isNumericalStringValue( (short) 2 ) )
            return getPropertyValue( "text-align-all" );
        CSSValueImpl ca = (CSSValueImpl) declaration.getPropertyCSSValue( "text-align-all" );
        if( ca == null ) return "";
        return
                ca.isNumericalStringValue( (short) 373 )
                && ls.isNumericalStringValue( (short) 373 )
                ?
                "justify-all" : "";
    }

    /**
     * Prefers the color already on the box, then the declaration value parsed by the view, and
     * finally ColorConverter.DEFAULT_COLOR.
     */
    private Color resolveColor(Color c, String propertyName) {
        if( c != null ) return c;
        CSSValueImpl value = (CSSValueImpl) declaration.getPropertyCSSValue(propertyName);
        if (value != null) {
            c = view.parseColor(value);
        }
        if (c == null) {
            c = ColorConverter.DEFAULT_COLOR;
        }
        return c;
    }

    /**
     * Gives "width style color" only when the four colors, styles and widths each agree across
     * sides; any difference gives "". Missing colors count as black and missing styles as pattern
     * 1.
     */
    private String getBorderShorthand( BoxView boxView ) {
        Color color = null;
        BorderColors colors = boxView.getBorderColors();
        if( colors == null ) {
            color = Color.BLACK;
        } else {
            // A null top color also gives "", since the shorthand needs a color to print.
            if( ( colors.getBottom() != colors.getLeft() || colors.getLeft() != colors.getRight() || colors.getRight() != colors.getTop() ) || colors.getTop() == null ) return "";
            color = colors.getTop();
        }
        short pattern;
        BorderStyles styles = boxView.getBorderStyles();
        if( styles == null ) {
            pattern = 1;
        } else {
            if( styles.getRightStyle() != styles.getLeftStyle() || styles.getLeftStyle() != styles.getBottomStyle() || styles.getBottomStyle() != styles.getTopStyle() ) return "";
            pattern = styles.getTopStyle();
        }
        float width = boxView.getBorderBottomWidth();
        // Widths are compared as exact floats, so sides that differ by any fraction prevent the
        // shorthand.
        if( ! ( width == boxView.getBorderLeftWidth() && boxView.getBorderLeftWidth() == boxView.getBorderRightWidth() && boxView.getBorderRightWidth() == boxView.getBorderTopWidth() ) ) return "";
        StringBuilder sb = new StringBuilder();
        sb.append( toPixelString( width ) );
        sb.append( " " );
        sb.append( CSSPropertyConstantsUtil.getCSSStringValue( pattern ) );
        sb.append( " " );
        sb.append( view.getColorConverter().appendColor( color, null ).toString() );
        return sb.toString();
    }

    /**
     * With no radii the result is "0px". Otherwise the horizontal radii come first, and the
     * vertical ones follow after " / " only when some corner has a vertical radius that differs
     * from its horizontal one.
     */
    private final String getBorderRadiusValue(BoxView boxView) {
        BorderRadii radii = boxView.getBorderRadii();
        if (radii.hasRadii()) {
            StringBuilder sb = new StringBuilder();
            appendCornerRadii(radii.topLeftX, radii.topRightX, radii.bottomRightX, radii.bottomLeftX, sb);
            if (
                    !areEqualLengths(radii.topLeftX, radii.topLeftY)
                            || !areEqualLengths(radii.topRightX, radii.topRightY)
                            || !areEqualLengths(radii.bottomRightX, radii.bottomRightY)
                            || !areEqualLengths(radii.bottomLeftX, radii.bottomLeftY)
            ) {
                sb.append(" / ");
                appendCornerRadii(radii.topLeftY, radii.topRightY, radii.bottomRightY, radii.bottomLeftY, sb);
            }
            return sb.toString();
        } else {
            return "0px";
        }
    }

    /**
     * Each value is inserted at the same mark in reverse order, so the fall-through cases leave
     * the values in order from, to, x, y, with trailing values implied by the shorthand rules left
     * out. Case 4: to differs from y. Case 3: from differs from x. Case 2: the pairs match but
     * from differs from to. Case 1: all four are equal. For example, from=x=5px and to=y=10px
     * gives case 2, "5px 10px".
     */
    private final void appendCornerRadii(LengthValue from, LengthValue to, LengthValue x, LengthValue y, StringBuilder sb) {
        int mark = sb.length();
        // Values are inserted in reverse order, omitting those implied by CSS shorthand rules
        switch (areEqualLengths(to, y) ? (areEqualLengths(from, x) ? (areEqualLengths(from, to) ? 1 : 2) : 3) : 4) {
            case 4:
                // The box is passed as null, so percentage radii are printed as percentages rather
                // than resolved to pixels.
                sb.insert(mark, formatColumnLength(y, null, y.value));
                sb.insert(mark, " ");
            // No break statements here: each case must fall through so that every earlier value is
            // also inserted.
            case 3:
                sb.insert(mark, formatColumnLength(x, null, x.value));
                sb.insert(mark, " ");
            case 2:
                sb.insert(mark, formatColumnLength(to, null, to.value));
                sb.insert(mark, " ");
            case 1:
                sb.insert(mark, formatColumnLength(from, null, from.value));
                break;
        }
    }

    /**
     * Values are equal only when both are percentages, both lengths or both auto, and for the
     * first two kinds the numbers are equal too. Mixed kinds such as 50% and 50px compare unequal.
     */
    private final static boolean areEqualLengths(LengthValue a, LengthValue b) {
        if (a.isPercentage() && b.isPercentage()) {
            return a.value == b.value;
        } else if (a.isLength() && b.isLength()) {
            return a.value == b.value;
        } else if (a.isAuto() && b.isAuto()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The block table is checked first and does not depend on direction. Inline entries hold a
     * pair, with index 0 used for left-to-right and index 1 otherwise. Names found in neither
     * table are returned unchanged.
     */
    private final static String resolveLogicalProperty(String name, BoxView boxView) {
        String s = ComputedCSSStyleDeclaration.LOGICAL_BLOCK_PROPERTY_NAME_RESOLUTION.get(name);
        if (s != null) {
            return s;
        }

        String[] propertiesToCheck = ComputedCSSStyleDeclaration.LOGICAL_INLINE_PROPERPTY_NAME_RESOLUTION.get(name);
        if (propertiesToCheck != null) {
            return (boxView.isLeftToRightDirection() ? propertiesToCheck[0] : propertiesToCheck[1]);
        } else {
            return name;
        }
    }

    /**
     * Shared by every mutator, so each write attempt fails with NO_MODIFICATION_ALLOWED_ERR.
     */
    private final static void throwReadOnly() throws DOMException {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Computed styles are read-only.");
    }

    /**
     * Layout values are converted through the view into CSS pixels before formatting, so callers
     * must pass layout units, not CSS pixels.
     */
    private String toPixelString(float value) {
        float pixelValue = view.getCssPixel(value);
        return CssValueFormat.formatNumber(pixelValue) + "px";
    }

    /**
     * Code 2 gives "0px". A percentage is resolved against the containing block width when a box
     * is given: 10% of a width of 300 gives toPixelString(30). Without a box the text is "10%".
     * Any other value is read in CSS px and formatted directly, without the view's pixel
     * conversion.
     */
    private String toLengthString(CSSValueImpl value, BoxView boxView) {
        int type = value.getNumericalStringValue();
        if (type == 2) {
            return "0px";
        }
        if (value.isPercentage()) {
            if (boxView != null) {
                float percent = value.getFloatValue(CSSPrimitiveValue.CSS_PERCENTAGE) / 100F;
                return toPixelString((float) boxView.getContainingBlock().getWidth() * percent);
            } else {
                return CssValueFormat.formatNumber(value.getFloatValue(CSSPrimitiveValue.CSS_PERCENTAGE)) + "%";
            }
        } else {
            float pixelValue = value.getFloatValue(CSSPrimitiveValue.CSS_PX);
            return CssValueFormat.formatNumber(pixelValue) + "px";
        }
    }

    /**
     * Here percentages are stored as fractions. With a box, 0.25 of a width of 400 gives
     * toPixelString(100); without one, 0.25 is printed as "25%". Null or auto gives "0px", and any
     * other length prints the separately passed value through toPixelString.
     */
    private String formatColumnLength(LengthValue data, BoxView boxView, float value) {
        if ((data == null) || data.isAuto()) {
            return "0px";
        } else if (data.isPercentage()) {
            if (boxView != null) {
                return toPixelString( (float) boxView.getContainingBlock().getWidth() * data.value );
            } else {
                return CssValueFormat.formatNumber(data.value * 100) + "%";
            }
        } else {
            return toPixelString(value);
        }
    }

    /**
     * Builds "width style color" for one side, taking the color from the box or declaration, the
     * style text from the declaration and the width from the box.
     */
    private String getBorderSideValue( BoxView boxView, Side side ) {
        Color color = null;
        String style = null;
        float width = 0;
        BorderColors colors = boxView.getBorderColors();
        // This replaces a missing color set with black, so the following null check always passes.
        if( colors == null ) colors = new BorderColors( Color.BLACK );
        if( colors != null ) {
            switch( side ) {
                case BOTTOM:
                    color = resolveColor( colors.getBottom(), "border-bottom-color" );
                    style = declaration.getPropertyValue( "border-bottom-style" );
                    width = boxView.getBorderBottomWidth();
                    break;
                case LEFT:
                    color = resolveColor( colors.getLeft(), "border-left-color" );
                    style = declaration.getPropertyValue( "border-left-style" );
                    width = boxView.getBorderLeftWidth();
                    break;
                case RIGHT:
                    color = resolveColor( colors.getRight(), "border-right-color" );
                    style = declaration.getPropertyValue( "border-right-style" );
                    width = boxView.getBorderRightWidth();
                    break;
                case TOP:
                    color = resolveColor( colors.getTop(), "border-top-color" );
                    style = declaration.getPropertyValue( "border-top-style" );
                    width = boxView.getBorderTopWidth();
                    break;
            }
        }
        // Without border colors the sides fall back to black, as for border-color, while the
        // width and style are still read for the side.
        if( color == null ) color = ColorConverter.DEFAULT_COLOR;
        StringBuilder sb = new StringBuilder();
        sb.append( toPixelString( width ) );
        sb.append( " " );
        sb.append( style );
        sb.append( " " );
        sb.append( view.getColorConverter().appendColor( color, null ).toString() );
        return sb.toString();
    }

    /**
     * The cast and the later call require the declaration to hold a value for this name.
     */
    private String getCssLengthValue(String propertyName, BoxView boxView) {
        CSSValueImpl value = (CSSValueImpl) declaration.getPropertyCSSValue(propertyName);
        return toLengthString(value, boxView);
    }

    /**
     * A percentage offset is resolved against the containing block height for top and bottom and
     * against its width for left and right: 50% with a height of 200 gives toPixelString(100). Any
     * other value uses the offset the box has already computed for that side.
     */
    private String getPositionValue(String propertyName, BoxView boxView, Side side) {
        CSSValueImpl value = (CSSValueImpl) declaration.getPropertyCSSValue(propertyName);
        if (value.isPercentage()) {
            boolean computeY = side == Side.TOP || side == Side.BOTTOM;
            float length;
            Bounds container = boxView.getContainingBlock();
            if (computeY) {
                length = container.height;
            } else {
                length = container.width;
            }
            float pct = value.getFloatValue(CSSPrimitiveValue.CSS_PERCENTAGE) / 100F;
            return toPixelString(length * pct);
        } else {
            float pixelValue = 0F;
            switch (side) {
                case TOP:
                    pixelValue = boxView.getTop();
                    break;
                case BOTTOM:
                    pixelValue = boxView.getBottom();
                    break;
                case LEFT:
                    pixelValue = boxView.getLeft();
                    break;
                case RIGHT:
                    pixelValue = boxView.getRight();
                    break;
            }
            return toPixelString(pixelValue);
        }
    }

    /**
     * Joins the resolved longhand values with single spaces, in the given order; each value is
     * fetched through getPropertyValue, so layout rules apply to the longhands too.
     */
    private String joinPropertyValues(String[] propertyNamesToJoin) {
        StringBuilder sb = new StringBuilder();
        for (int i=0; i<propertyNamesToJoin.length; i++) {
            if (i != 0) {
                sb.append(" ");
            }
            sb.append(getPropertyValue(propertyNamesToJoin[i]));
        }
        return sb.toString();
    }

    /**
     * Collapses four side values with the CSS shorthand rules. All equal gives one value,
     * top=bottom with left=right gives two, and top≠bottom with left=right gives three. Any other
     * case gives all four, including top=bottom with left≠right, since the three-value form needs
     * left=right. For example, "1px", "2px", "1px", "2px" gives "1px 2px".
     */
    private final String combineFourSides(String valueTop, String valueRight, String valueBottom, String valueLeft) {
        StringBuilder sb = new StringBuilder();
        if (valueTop.equals(valueBottom)) {
            if (valueLeft.equals(valueRight)) {
                if (valueTop.equals(valueLeft)) {
                    return valueTop;
                } else {
                    sb.append(valueTop);
                    sb.append(" ");
                    sb.append(valueLeft);
                }
            } else {
                sb.append(valueTop);
                sb.append(" ");
                sb.append(valueRight);
                sb.append(" ");
                sb.append(valueBottom);
                sb.append(" ");
                sb.append(valueLeft);
            }
        } else {
            if (valueLeft.equals(valueRight)) {
                sb.append(valueTop);
                sb.append(" ");
                sb.append(valueLeft);
                sb.append(" ");
                sb.append(valueBottom);
            } else {
                sb.append(valueTop);
                sb.append(" ");
                sb.append(valueRight);
                sb.append(" ");
                sb.append(valueBottom);
                sb.append(" ");
                sb.append(valueLeft);
            }
        }
        return sb.toString();
    }

    /**
     * Layers are joined with ", ", each as "[color] image repeat-x [repeat-y] attachment x y /
     * size origin clip". A box with no layer list gives "".
     */
    private String getBackgroundValue(BoxView boxView) {
        StringBuilder sb = new StringBuilder();
        BackgroundLayerList list = boxView.getBackgroundLayerList();
        if (list != null) {
            int totalLayers = list.size();
            for (int i = 0; i < totalLayers; i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                BackgroundLayer layer = list.get(i);
                Color color = layer.getColor();
                // When the second-to-last layer has no color, it takes the color of the last layer
                // if that layer has no image and the same clip. totalLayers is then reduced, so
                // the color-only last layer is not printed on its own.
                if ((color == null) && ((i + 2) == totalLayers)) {
                    // Check if the last layer defines a color. If that is the case, use
                    // that color for the current layer
                    BackgroundLayer lastLayer = list.get(i + 1);
                    if ((lastLayer.getImage() == null) && (lastLayer.getColor() != null) && (lastLayer.getClip() == layer.getClip())) {
                        color = lastLayer.getColor();
                        totalLayers--;
                    }
                }
                if (color != null) {
                    view.getColorConverter().appendColor(color, sb);
                    sb.append(" ");
                }
                if (layer.getImage() == null) {
                    sb.append("none");
                } else {
                    sb.append(layer.getImageCssText());
                }
                sb.append(" ");
                sb.append(CSSPropertyConstantsUtil.getCSSStringValue(layer.getRepeatX()));

                sb.append(" ");

                // repeat-y is written only when it differs from repeat-x, matching the one-value
                // repeat form.
                if (layer.getRepeatX() != layer.getRepeatY()) {
                    sb.append(CSSPropertyConstantsUtil.getCSSStringValue(layer.getRepeatY()));
                    sb.append(" ");
                }

                sb.append(CSSPropertyConstantsUtil.getCSSStringValue(layer.getAttachment()));

                sb.append(" ");
                sb.append(formatColumnLength(layer.getPositionX(), boxView, layer.getPositionXValue()));
                sb.append(" ");
                sb.append(formatColumnLength(layer.getPositionY(), boxView, layer.getPositionYValue()));
                sb.append(" / ");
                // A size type other than 1 is printed as its keyword. Otherwise the width comes
                // first, and the height is added only when the width is not auto or the height is
                // a non-auto length.
                if (layer.getSizeType() != 1) {
                    sb.append(CSSPropertyConstantsUtil.getCSSStringValue(layer.getSizeType()));
                } else {
                    boolean isAuto = true;
                    LengthValue lengthData = layer.getSizeWidth();
                    if (lengthData != null) {
                        isAuto = lengthData.isAuto();
                        sb.append(toPixelString(layer.getSizeWidthValue()));
                    } else {
                        sb.append("auto");
                    }
                    lengthData = layer.getSizeHeight();
                    if ((isAuto == false) || ((lengthData != null) && (lengthData.isAuto() == false))) {
                        sb.append(" ");
                        if (lengthData != null) {
                            sb.append(toPixelString(layer.getSizeHeightValue()));
                        } else {
                            sb.append("auto");
                        }
                    }
                }

                sb.append(" ");
                sb.append(CSSPropertyConstantsUtil.getCSSStringValue(layer.getOrigin()));

                sb.append(" ");
                sb.append(CSSPropertyConstantsUtil.getCSSStringValue(layer.getClip()));
            }
        }
        return sb.toString();
    }

    /**
     * Maps break codes to page-break keywords; any other code, including the 2 passed for a
     * missing break value, gives "auto".
     */
    private String getBreakValue(short breakValue) {
        switch (breakValue) {
            case 164:
                return "right";
            case 166:
                return "left";
            case 326:
            case 402:
                return "always";
            case 327:
            case 439:
                return "avoid";
        }
        return "auto";
    }

}
