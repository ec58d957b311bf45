/*
 * Holds the shared constant CSS values and property-name tables used when styles are computed, and
 * builds two default style declarations once, while the class is loaded. createDefaultStyle fills
 * a ComputedCSSStyleDeclaration with the initial value of every property that CssData lists for
 * the default style. DEFAULT_STYLE keeps those values as declared, and DEFAULT_INITIALSTYLE is
 * additionally run through makeComputed. The lookup helpers read property declarations from
 * DEFAULT_STYLE and integer values from DEFAULT_INITIALSTYLE. Static fields initialise in text
 * order, so each table must stay below the tables it is built from.
 */
package com.dallator.css.dom.util;

import com.dallator.css.CssProperty;
import com.dallator.css.data.CssData;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.dom.NonOMProperty;
import com.dallator.css.parser.LexicalUnitImpl;

public class ComputedCSSStyleDeclarationStatics
        extends CSSStyleDeclarationImplStatics {

    /**
     * Four quoted strings: two double-quote marks followed by two single-quote marks.
     */
    public static final String QUOTES_INITIAL_VALUE = "'\"' '\"' \"'\" \"'\"";

    /**
     * Used as the medium entry (index 3) of VALUES_FONTSIZE_NUM, so changing it also changes
     * VALUE_FONTSIZE_MEDIUM.
     */
    public static final int DEFAULT_MEDIUM_FONTSIZE = 12;
    /**
     * Seven sizes in point units, ordered from xx-small to xx-large and indexed by the
     * VALUE_FONT_SIZE_*_POSITION constants below.
     */
    public static float[] VALUES_FONTSIZE_NUM =
            new float[]{6.75f, 7.5f, 9.75f, DEFAULT_MEDIUM_FONTSIZE, 13.5f, 18f, 24f};

    /**
     * Each position is the previous one plus one, so the indices run 0 to 6 and match the seven
     * entries of VALUES_FONTSIZE_NUM and VALUES_FONTSIZE.
     */
    public static final int VALUE_FONT_SIZE_XX_SMALL_POSITION = 0;

    public static
    final int VALUE_FONT_SIZE_X_SMALL_POSITION = VALUE_FONT_SIZE_XX_SMALL_POSITION + 1;

    public static
    final int VALUE_FONT_SIZE_SMALL_POSITION = VALUE_FONT_SIZE_X_SMALL_POSITION + 1;

    public static
    final int VALUE_FONT_SIZE_MEDIUM_POSITION = VALUE_FONT_SIZE_SMALL_POSITION + 1;

    public static
    final int VALUE_FONT_SIZE_LARGE_POSITION = VALUE_FONT_SIZE_MEDIUM_POSITION + 1;

    public static
    final int VALUE_FONT_SIZE_X_LARGE_POSITION = VALUE_FONT_SIZE_LARGE_POSITION + 1;

    public static
    final int VALUE_FONT_SIZE_XX_LARGE_POSITION = VALUE_FONT_SIZE_X_LARGE_POSITION + 1;

    /**
     * Each entry wraps a point-unit lexical unit built from the number at the same index; for
     * example, medium at index 3 becomes 12pt. The floats are read once here, so later writes to
     * VALUES_FONTSIZE_NUM do not reach these values.
     */
    public static CSSValueImpl[] VALUES_FONTSIZE = new CSSValueImpl[]{
            new CSSValueImpl(LexicalUnitImpl.createPoint(null, VALUES_FONTSIZE_NUM[VALUE_FONT_SIZE_XX_SMALL_POSITION])),
            new CSSValueImpl(LexicalUnitImpl.createPoint(null, VALUES_FONTSIZE_NUM[VALUE_FONT_SIZE_X_SMALL_POSITION])),
            new CSSValueImpl(LexicalUnitImpl.createPoint(null, VALUES_FONTSIZE_NUM[VALUE_FONT_SIZE_SMALL_POSITION])),
            new CSSValueImpl(LexicalUnitImpl.createPoint(null, VALUES_FONTSIZE_NUM[VALUE_FONT_SIZE_MEDIUM_POSITION])),
            new CSSValueImpl(LexicalUnitImpl.createPoint(null, VALUES_FONTSIZE_NUM[VALUE_FONT_SIZE_LARGE_POSITION])),
            new CSSValueImpl(LexicalUnitImpl.createPoint(null, VALUES_FONTSIZE_NUM[VALUE_FONT_SIZE_X_LARGE_POSITION])),
            new CSSValueImpl(LexicalUnitImpl.createPoint(null, VALUES_FONTSIZE_NUM[VALUE_FONT_SIZE_XX_LARGE_POSITION]))};

    /**
     * These constants are the same instances as the array entries, so an identity comparison
     * against either one gives the same answer.
     */
    public static final CSSValueImpl VALUE_FONTSIZE_XX_SMALL = VALUES_FONTSIZE[VALUE_FONT_SIZE_XX_SMALL_POSITION];
    public static
    final CSSValueImpl VALUE_FONTSIZE_X_SMALL = VALUES_FONTSIZE[VALUE_FONT_SIZE_X_SMALL_POSITION];
    public static
    final CSSValueImpl VALUE_FONTSIZE_SMALL = VALUES_FONTSIZE[VALUE_FONT_SIZE_SMALL_POSITION];
    public static
    final CSSValueImpl VALUE_FONTSIZE_MEDIUM = VALUES_FONTSIZE[VALUE_FONT_SIZE_MEDIUM_POSITION];
    public static
    final CSSValueImpl VALUE_FONTSIZE_LARGE = VALUES_FONTSIZE[VALUE_FONT_SIZE_LARGE_POSITION];
    public static
    final CSSValueImpl VALUE_FONTSIZE_X_LARGE = VALUES_FONTSIZE[VALUE_FONT_SIZE_X_LARGE_POSITION];
    public static
    final CSSValueImpl VALUE_FONTSIZE_XX_LARGE = VALUES_FONTSIZE[VALUE_FONT_SIZE_XX_LARGE_POSITION];

    /**
     * A very small positive size, 0.0001px, wrapped as a pixel value in VALUE_FONTSIZE_MIN.
     */
    public static final float FONTSIZE_MIN = 0.0001f;
    public static final CSSValueImpl VALUE_FONTSIZE_MIN = new CSSValueImpl(LexicalUnitImpl.createPixel(null, FONTSIZE_MIN));

    /**
     * A unitless real zero, distinct from the percentage zero in VALUE_0PERCENT.
     */
    public static final CSSValueImpl VALUE_0 = new CSSValueImpl(LexicalUnitImpl.createReal(null, 0f));

    /**
     * Font weights are held as the unitless numbers 400 (normal) and 700 (bold), not as the
     * keywords.
     */
    public static
    final CSSValueImpl VALUE_FONT_WEIGHT_NORMAL = new CSSValueImpl(LexicalUnitImpl.createReal(null, 400f));
    public static final CSSValueImpl VALUE_FONT_WEIGHT_BOLD = new CSSValueImpl(LexicalUnitImpl.createReal(null, 700f));

    /**
     * The thin, medium and thick border widths as fixed pixel values: 1px, 3px and 5px.
     */
    public static final CSSValueImpl VALUE_BORDER_WIDTH_THIN = new CSSValueImpl(LexicalUnitImpl.createPixel(null, 1f));
    public static
    final CSSValueImpl VALUE_BORDER_WIDTH_MEDIUM = new CSSValueImpl(LexicalUnitImpl.createPixel(null, 3f));
    public static
    final CSSValueImpl VALUE_BORDER_WIDTH_THICK = new CSSValueImpl(LexicalUnitImpl.createPixel(null, 5f));

    public static final CSSValueImpl VALUE_0PERCENT = new CSSValueImpl(LexicalUnitImpl.createPercentage(null, 0f));
    public static final CSSValueImpl VALUE_50PERCENT = new CSSValueImpl(LexicalUnitImpl.createPercentage(null, 50f));
    public static final CSSValueImpl VALUE_100PERCENT = new CSSValueImpl(LexicalUnitImpl.createPercentage(null, 100f));

    public static final CSSValueImpl VALUE_CENTER = new CSSValueImpl(LexicalUnitImpl.createIdent(null, "center"));

    public static final CSSValueImpl VALUE_NONE = new CSSValueImpl(LexicalUnitImpl.createIdent(null, "none"));
    public static final CSSValueImpl VALUE_NORMAL = new CSSValueImpl(LexicalUnitImpl.createIdent(null, "normal"));

    public static final CSSValueImpl VALUE_TABLE = new CSSValueImpl(LexicalUnitImpl.createIdent(null, "table"));

    public static final CSSValueImpl VALUE_BLOCK = new CSSValueImpl(LexicalUnitImpl.createIdent(null, "block"));

    public static final CSSValueImpl VALUE_LEFT = new CSSValueImpl(LexicalUnitImpl.createIdent(null, "left"));
    public static final CSSValueImpl VALUE_RIGHT = new CSSValueImpl(LexicalUnitImpl.createIdent(null, "right"));

    public static final CSSValueImpl VALUE_FLEX = new CSSValueImpl(LexicalUnitImpl.createIdent(null, "flex"));

    public static final CSSValueImpl VALUE_GRID = new CSSValueImpl(LexicalUnitImpl.createIdent(null, "grid"));

    public static final CSSValueImpl VALUE_INLINE = new CSSValueImpl(LexicalUnitImpl.createIdent(null, "inline"));

    /**
     * Height comes first, then width.
     */
    public static final CssProperty[] SIZE_NAMES = {
            CssProperty.HEIGHT, CssProperty.WIDTH
    };

    /**
     * Indices 0 to 3 give top, right, bottom and left, the order used by each four-entry
     * *_DIRECTIONS array. DIRECTION_ALL (4) and OUTLINE (5) lie past the end of those arrays.
     */
    public static final short DIRECTION_TOP = 0;
    public static final short DIRECTION_RIGHT = DIRECTION_TOP + 1;
    public static final short DIRECTION_BOTTOM = DIRECTION_RIGHT + 1;
    public static final short DIRECTION_LEFT = DIRECTION_BOTTOM + 1;
    public static final short DIRECTION_ALL = DIRECTION_LEFT + 1;
    public static final short OUTLINE = DIRECTION_ALL + 1;

    /**
     * Ordered top, right, bottom, left so that a DIRECTION_* constant can index these arrays
     * directly.
     */
    public static final CssProperty[] POSITION_DIRECTIONS = {
            CssProperty.TOP, CssProperty.RIGHT, CssProperty.BOTTOM, CssProperty.LEFT
    };
    public static final CssProperty[] MARGIN_DIRECTIONS = {
            CssProperty.MARGIN_TOP, CssProperty.MARGIN_RIGHT, CssProperty.MARGIN_BOTTOM, CssProperty.MARGIN_LEFT
    };
    public static final CssProperty[] PADDING_DIRECTIONS = {
            CssProperty.PADDING_TOP, CssProperty.PADDING_RIGHT, CssProperty.PADDING_BOTTOM, CssProperty.PADDING_LEFT
    };
    public static final CssProperty[] BORDER_WIDTH_DIRECTIONS = {
            CssProperty.BORDER_TOP_WIDTH, CssProperty.BORDER_RIGHT_WIDTH, CssProperty.BORDER_BOTTOM_WIDTH, CssProperty.BORDER_LEFT_WIDTH
    };
    public static final CssProperty[] BORDER_STYLE_DIRECTIONS = {
            CssProperty.BORDER_TOP_STYLE, CssProperty.BORDER_RIGHT_STYLE, CssProperty.BORDER_BOTTOM_STYLE, CssProperty.BORDER_LEFT_STYLE
    };
    public static final CssProperty[] BORDER_COLOR_DIRECTIONS = {
            CssProperty.BORDER_TOP_COLOR, CssProperty.BORDER_RIGHT_COLOR, CssProperty.BORDER_BOTTOM_COLOR, CssProperty.BORDER_LEFT_COLOR
    };

    /**
     * Six direction tables in a fixed order: border width, border style, border color, position,
     * margin and padding.
     */
    public static final CssProperty[][] DIRECTION_PROPERTYNAMES_ALL = {
            BORDER_WIDTH_DIRECTIONS, BORDER_STYLE_DIRECTIONS, BORDER_COLOR_DIRECTIONS, POSITION_DIRECTIONS, MARGIN_DIRECTIONS, PADDING_DIRECTIONS
    };

    /**
     * Each of these three arrays holds the four border sides in direction order plus the outline
     * entry at index 4.
     */
    public static final CssProperty[] COMPUTION_WIDTH_NAMES = {
            CssProperty.BORDER_TOP_WIDTH, CssProperty.BORDER_RIGHT_WIDTH, CssProperty.BORDER_BOTTOM_WIDTH, CssProperty.BORDER_LEFT_WIDTH, CssProperty.OUTLINE_WIDTH
    };
    public static final CssProperty[] COMPUTION_COLOR_NAMES = {
            CssProperty.BORDER_TOP_COLOR, CssProperty.BORDER_RIGHT_COLOR, CssProperty.BORDER_BOTTOM_COLOR, CssProperty.BORDER_LEFT_COLOR, CssProperty.OUTLINE_COLOR
    };
    public static final CssProperty[] COMPUTION_STYLE_NAMES = {
            CssProperty.BORDER_TOP_STYLE, CssProperty.BORDER_RIGHT_STYLE, CssProperty.BORDER_BOTTOM_STYLE, CssProperty.BORDER_LEFT_STYLE, CssProperty.OUTLINE_STYLE
    };

    public static final CssProperty[] BACKGROUND_PROPERTIES = {
            CssProperty.BACKGROUND_COLOR, CssProperty.BACKGROUND_IMAGE, CssProperty.BACKGROUND_REPEAT,
            CssProperty.BACKGROUND_ATTACHMENT, CssProperty.BACKGROUND_POSITION,
            CssProperty.BACKGROUND_CLIP, CssProperty.BACKGROUND_ORIGIN, CssProperty.BACKGROUND_SIZE
    };

    /**
     * Ordered left, right, top, bottom, unlike MARGIN_DIRECTIONS, so DIRECTION_* indices do not
     * apply here or to PADDING_PROPERTIES.
     */
    public static final CssProperty[] MARGIN_PROPERTIES = {
            CssProperty.MARGIN_LEFT, CssProperty.MARGIN_RIGHT, CssProperty.MARGIN_TOP, CssProperty.MARGIN_BOTTOM
    };

    public static final CssProperty[] PADDING_PROPERTIES = {
            CssProperty.PADDING_LEFT, CssProperty.PADDING_RIGHT, CssProperty.PADDING_TOP, CssProperty.PADDING_BOTTOM
    };

    /**
     * The sixteen entries are grouped as colors, then styles, then widths, each in the order left,
     * right, top, bottom, followed by the four corner radii.
     */
    public static final CssProperty[] BORDER_PROPERTIES = {
            CssProperty.BORDER_LEFT_COLOR, CssProperty.BORDER_RIGHT_COLOR, CssProperty.BORDER_TOP_COLOR, CssProperty.BORDER_BOTTOM_COLOR,
            CssProperty.BORDER_LEFT_STYLE, CssProperty.BORDER_RIGHT_STYLE, CssProperty.BORDER_TOP_STYLE, CssProperty.BORDER_BOTTOM_STYLE,
            CssProperty.BORDER_LEFT_WIDTH, CssProperty.BORDER_RIGHT_WIDTH, CssProperty.BORDER_TOP_WIDTH, CssProperty.BORDER_BOTTOM_WIDTH,
            CssProperty.BORDER_TOP_LEFT_RADIUS, CssProperty.BORDER_TOP_RIGHT_RADIUS, CssProperty.BORDER_BOTTOM_LEFT_RADIUS, CssProperty.BORDER_BOTTOM_RIGHT_RADIUS
    };

    public static final CssProperty[] OUTLINE_PROPERTIES = {
            CssProperty.OUTLINE_COLOR, CssProperty.OUTLINE_STYLE, CssProperty.OUTLINE_WIDTH
    };

    public static final CssProperty[] FONT_PROPERTIES = {
            CssProperty.FONT_FAMILY, CssProperty.FONT_WEIGHT, CssProperty.FONT_STRETCH, CssProperty.FONT_STYLE, CssProperty.FONT_SIZE, CssProperty.FONT_VARIANT
    };

    /**
     * The groups are joined in argument order: 8 background, 4 margin, 4 padding, 16 border, 6
     * font, 10 text and box entries, 3 outline and 5 final entries, 56 in total. This line must
     * stay below every array it joins, or those arrays would still be null when it runs.
     */
    public static final CssProperty[] FIRST_LETTER_PROPERTIES = concatProperties(
            BACKGROUND_PROPERTIES, MARGIN_PROPERTIES, PADDING_PROPERTIES, BORDER_PROPERTIES, FONT_PROPERTIES,
            new CssProperty[]{
                    CssProperty.COLOR, CssProperty.TEXT_DECORATION, CssProperty.LETTER_SPACING,
                    CssProperty.TEXT_TRANSFORM, CssProperty.WORD_SPACING, CssProperty.LINE_HEIGHT,
                    CssProperty.FLOAT, CssProperty.VERTICAL_ALIGN, CssProperty.TEXT_SHADOW,
                    CssProperty.BOX_SHADOW
            },
            OUTLINE_PROPERTIES,
            new CssProperty[]{
                    CssProperty.CURSOR, CssProperty.TRANSFORM, CssProperty.TRANSFORM_ORIGIN, CssProperty.VISIBILITY, CssProperty.RO_LINE_SNAP
            });

    /**
     * Both styles are built after every constant above them. Any static field declared after these
     * two lines would still be null while they are being built.
     */
    public static final ComputedCSSStyleDeclaration DEFAULT_STYLE = createDefaultStyle(false);
    public static final ComputedCSSStyleDeclaration DEFAULT_INITIALSTYLE = createDefaultStyle(true);

    /**
     * Adds one NonOMProperty per property in CssData's default-style list and, only when computed
     * is true, calls makeComputed with four null arguments. Both public styles are built by this
     * method.
     */
    private static ComputedCSSStyleDeclaration createDefaultStyle(boolean computed) {
        ComputedCSSStyleDeclaration result = new ComputedCSSStyleDeclaration();
        try {
            for (CssProperty propertyName : CssData.getPropertyNamesDefaultStyle()) {
                String initialValue = propertyName.getInitialValue();

                // A null initial value marks a property with no initial value of its own (CssProperty):
                // it is held as an empty value.
                result.addPropertyInternal(initialValue == null
                        ? new NonOMProperty(propertyName, new CSSValueImpl())
                        : new NonOMProperty(
                                propertyName,
                                initialValue,
                                null));
            }
            // Only DEFAULT_INITIALSTYLE takes this branch; DEFAULT_STYLE keeps the values as
            // declared.
            if (computed == true) {
                result.makeComputed(null, null, null, null);
            }
        } catch (Exception ex) {
            // The exception is printed and the declaration built so far is still returned, so a
            // failure partway leaves some properties missing instead of stopping class loading.
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Returns an array parallel to the input, where result[i] is DEFAULT_STYLE's declaration for
     * propertyNames[i]. The loop runs from the last index to the first, which does not affect the
     * result. An empty input gives an empty array.
     */
    public static final NonOMProperty[] getDefaultProperties(CssProperty[] propertyNames) {
        NonOMProperty[] result = new NonOMProperty[propertyNames.length];
        for (int i = propertyNames.length - 1; i >= 0; i--) {
            CssProperty name = propertyNames[i];
            NonOMProperty defaultProperty = (NonOMProperty) DEFAULT_STYLE.getPropertyDeclarationRaw(name);
            result[i] = defaultProperty;
        }
        return result;
    }

    /**
     * Reads from DEFAULT_STYLE, which holds the declared initial values, not the computed ones.
     */
    public static final NonOMProperty getDefaultPropertyDeclaration(String propertyName) {
        return (NonOMProperty) DEFAULT_STYLE.getPropertyDeclarationRaw(propertyName);
    }

    public static final NonOMProperty getDefaultPropertyDeclaration(CssProperty propertyName) {
        return (NonOMProperty) DEFAULT_STYLE.getPropertyDeclarationRaw(propertyName);
    }

    /**
     * Passes the toString form of the enum constant to the String overload below.
     */
    public static int getDefaultInitialIntValue(CssProperty propertyName, short defaultUnitType) {
        return getDefaultInitialIntValue(propertyName.toString(), defaultUnitType);
    }

    /**
     * Reads from the computed DEFAULT_INITIALSTYLE, converts the value to defaultUnitType and
     * rounds it with Math.round, so 2.5 becomes 3 and 2.4 becomes 2.
     */
    public static int getDefaultInitialIntValue(String ko, short defaultUnitType) {
        return Math.round(((CSSValueImpl) DEFAULT_INITIALSTYLE.getPropertyCSSValueSimple(ko)).getFloatValue(defaultUnitType));
    }

    /**
     * Works in two passes: the first sums the lengths to size the result exactly, and the second
     * copies each array in argument order. For example, arrays of length 2 and 3 give five
     * entries, with the second array starting at index 2. No arguments give a zero-length array,
     * and duplicates are kept.
     */
    private static
    CssProperty[] concatProperties(CssProperty[]... properties) {
        int totalNum = 0;
        for (int i = 0; i < properties.length; i++) {
            totalNum += properties[i].length;
        }
        CssProperty[] result = new CssProperty[totalNum];
        int pos = 0;
        for (int i = 0; i < properties.length; i++) {
            for (int y = 0; y < properties[i].length; y++) {
                result[pos++] = properties[i][y];
            }
        }
        return result;
    }
}
