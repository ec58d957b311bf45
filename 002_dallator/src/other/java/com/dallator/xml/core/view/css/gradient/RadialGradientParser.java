/*
 * Reads a radial gradient from the token array starting at a given index. Shape and size or extent
 * can come in either order, followed by an optional "at" position and then the color stops. Each
 * step returns how many tokens it consumed, and 0 means nothing matched, so the next step starts
 * at the same index. The sum is the total consumed. Results go straight into the builder.
 */
package com.dallator.xml.core.view.css.gradient;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.CssLength;

/**
 * <code>{@link RadialGradientParser}</code> parser implementation for the CSS expressions:
 * <ul>
 * <li><code>radial-gradient(circle at 50% 50%, yellow, blue, orange)</code></li>
 * <li><code>radial-gradient(farthest-corner at 50% 50%, red 35%, blue 78%)</code></li>
 * <li><code>radial-gradient(10px 5px at 48px 11px, red, deepskyblue 45px)</code></li>
 * </ul>
 */
public final class RadialGradientParser extends GradientReader {

    private static final String[] AT_KEYWORD = {"at"};
    private static final String[] SHAPE_KEYWORDS = {"circle", "ellipse"};
    private static final String[] EXTENT_KEYWORDS = {"closest-corner", "closest-side", "farthest-corner", "farthest-side"};

    private final RadialGradient builder;

    public RadialGradientParser(CSSValueImpl[] values, BoxView box, RadialGradient builder) {
        super(values, box, builder);
        this.builder = builder;
    }

    public int parse(int index) {
        // Each step starts where the previous one stopped.
        int used = parseShapeAndExtent(index);
        used += parsePosition(index + used);
        used += parseStops(index + used);
        return used;
    }

    private int parseShapeAndExtent(int index) {
        // A shape may be followed by explicit sizes or an extent keyword, and sizes or an extent
        // may be followed by a shape. Example: "circle 10px" consumes 2, while "farthest-corner"
        // alone consumes 1.
        int used = parseShape(index);
        if (used > 0) {
            int used2 = parseSize(index + used);
            if (used2 > 0) {
                used += used2;
            } else {
                used2 = parseExtent(index + used);
                if (used2 > 0) {
                    used += used2;
                }
            }
        } else {
            int used2 = parseSize(index);
            if (used2 > 0) {
                used += used2;
                used += parseShape(index + used);
            } else {
                used2 = parseExtent(index);
                if (used2 > 0) {
                    used += used2;
                    used += parseShape(index + used);
                }
            }
        }
        return used;
    }

    private int parsePosition(int index) {
        // "at" with two positions consumes 3 and with one position consumes 2, and that single
        // value feeds both setRadiusX and setRadiusY. "at" without a valid position consumes 0.
        if (getKeyword(index, AT_KEYWORD) != null) {
            final CssLength length1 = getBackgroundPosition(index + 1, getBoxView());
            if (length1 != null) {
                final CssLength length2 = getBackgroundPosition(index + 2, getBoxView());
                if (length2 != null) {
                    builder.setRadiusX(length1);
                    builder.setRadiusY(length2);
                    return 3;
                }
                // Use length1 for both radiusX and radiusY
                builder.setRadiusX(length1);
                builder.setRadiusY(length1);
                return 2;
            }
        }
        return 0;
    }

    private int parseShape(int index) {
        final String keyword = getKeyword(index, SHAPE_KEYWORDS);
        if (keyword != null) {
            if (keyword.equalsIgnoreCase("circle")) {
                // Circle maps to shape code 2 and ellipse to 3.
                builder.setShape(2);
                return 1;
            }
            if (keyword.equalsIgnoreCase("ellipse")) {
                builder.setShape(3);
                return 1;
            }
        }
        return 0;
    }

    private int parseSize(int index) {
        // Two lengths set both the start and end extent. A single length sets only the start
        // extent and leaves the end extent as it was. Example: "10px 5px" consumes 2.
        final CssLength length1 = getLengthOrPercentage(index, getBoxView());
        if (length1 != null) {
            final CssLength length2 = getLengthOrPercentage(index + 1, getBoxView());
            if (length2 != null) {
                builder.setStartExtent(length1);
                builder.setEndExtent(length2);
                return 2;
            }
            builder.setStartExtent(length1);
            return 1;
        }
        return 0;
    }

    private int parseExtent(int index) {
        // Closest-side maps to size mode 1, farthest-side to 2, closest-corner to 3 and
        // farthest-corner to 4.
        final String keyword = getKeyword(index, EXTENT_KEYWORDS);
        if (keyword != null) {
            if (keyword.equalsIgnoreCase("closest-corner")) {
                builder.setSizeMode(3);
                return 1;
            }
            if (keyword.equalsIgnoreCase("closest-side")) {
                builder.setSizeMode(1);
                return 1;
            }
            if (keyword.equalsIgnoreCase("farthest-corner")) {
                builder.setSizeMode(4);
                return 1;
            }
            if (keyword.equalsIgnoreCase("farthest-side")) {
                builder.setSizeMode(2);
                return 1;
            }
        }
        return 0;
    }
}
