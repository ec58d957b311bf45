/*
 * Collects the style values of one element through setters and writes them out as a single inline
 * CSS declaration string when build is called. Setters round fractional lengths to whole pixels
 * and keep the results in fields whose defaults, such as -1, null, 0 or Integer.MIN_VALUE, are
 * ones build skips. build walks the fields in a fixed order and appends to one shared buffer
 * through small helpers, each of which drops values that match a default or a sentinel. Background
 * gradients, border radii and transforms are written several times, once per vendor prefix and
 * once unprefixed. toCssColor and appendLinearGradient are static and need no instance.
 */
package com.dallator.css.style;

import static com.dallator.css.CssProperty.*;

import com.dallator.css.CSSPropertyConstantsUtil;
import com.dallator.css.CssProperty;
import com.dallator.util.StringUtils;
import com.dallator.xml.core.util.FontFace;
import com.dallator.xml.core.util.FontFace.FontStretch;
import com.dallator.xml.core.view.css.border.BorderColors;
import com.dallator.xml.core.view.css.border.BorderStyles;
import com.dallator.xml.core.view.css.gradient.ColorStop;
import com.dallator.xml.core.view.css.gradient.GradientDescriptor;
import com.dallator.xml.core.view.css.gradient.LinearGradient;
import com.dallator.xml.core.view.css.gradient.RadialGradientDescriptor;

import java.awt.Color;

/**
 * Builds an inline CSS style string from the collected properties.
 *
 */
public class CssStyleBuilder {

    /**
     * The single output target for build and every append helper; getBuffer hands out this same
     * object, and nothing clears it, so build should run once per builder or its declarations are
     * appended again after the first set.
     */
    private StringBuilder buffer;
    /**
     * Keyword code passed to CSSPropertyConstantsUtil; 0 means unset, and appendKeyword skips it.
     */
    private short display;
    private boolean visible;
    private short overflow;
    /**
     * Whole pixels after rounding; -1 means unset, and appendNonNegative drops it, even after the
     * padding is subtracted.
     */
    private int width;
    private int height;
    /**
     * Null means never set; once a setter runs there is no way back to null, so the side takes
     * part in build from then on.
     */
    private Integer left;
    private Integer top;
    private Integer right;
    private Integer bottom;
    private String position;
    private String transformOrigin;
    private String transform;
    private String textTransform;
    /**
     * Integer.MIN_VALUE marks an unset z-index, so every other int, including 0 and negatives, is
     * written.
     */
    private int zIndex;
    private int textIndent;
    private short textAlign;
    private Color backgroundColor;
    private Color endColor; // Gradient end
    /**
     * Accepted at build time as a String starting with "url", a RadialGradientDescriptor or a
     * LinearGradient; any other object is ignored.
     */
    private Object backgroundImage;
    private String backgroundRepeat;
    private String backgroundSize;
    private String backgroundPosition;
    private short backgroundClip;
    private short backgroundOrigin;
    /**
     * Four sides in CSS shorthand order (top, right, bottom, left), as appendBoxSides writes them
     * and as build subtracts them from width and height; arrays shorter than four fail in build.
     */
    private int[] padding;
    private int[] margin;
    /**
     * Same side order as padding: index 0 is the top border, 1 right, 2 bottom, 3 left.
     */
    private int[] borderWidths;
    private BorderStyles borderStyles;
    private BorderColors borderColors;
    /**
     * One row per corner in the order top-left, top-right, bottom-right, bottom-left, each holding
     * two radii; a null row skips that corner.
     */
    private int[][] borderRadii;
    private int outlineWidth;
    /**
     * Style code 1 is treated as no line by appendOutline and isVisible, which is why the
     * constructor starts here.
     */
    private short outlineStyle;
    private Color outlineColor;
    private int outlineOffset;
    private String boxShadow;
    private int lineHeight;
    private short verticalAlign;
    private int letterSpacing;
    private String textDecoration;
    private Color color;
    private int fontSize;
    private String fontFamily;
    private short fontWeight;
    private short fontStyle;
    private FontStretch fontStretch;
    private short fontVariant;
    private String textShadow;
    private String direction;

    /**
     * Starts every field at a value that build's checks leave out, such as -1 sizes, null strings,
     * the MIN_VALUE z-index, outline style 1, a NORMAL stretch and an "ltr" direction.
     */
    public CssStyleBuilder() {
        buffer = new StringBuilder();
        display = 0;
        visible = true;
        // The same value build compares against, so an untouched overflow writes nothing.
        overflow = 330;
        width = -1;
        height = -1;
        left = null;
        top = null;
        right = null;
        bottom = null;
        position = null;
        transformOrigin = null;
        transform = null;
        textTransform = null;
        zIndex = Integer.MIN_VALUE;
        textIndent = 0;
        textAlign = 0;
        backgroundColor = null;
        endColor = null;
        backgroundImage = null;
        backgroundRepeat = null;
        backgroundSize = null;
        backgroundPosition = null;
        backgroundClip = 0;
        backgroundOrigin = 0;
        padding = null;
        margin = null;
        borderWidths = null;
        borderStyles = null;
        borderColors = null;
        borderRadii = null;
        outlineWidth = 0;
        outlineStyle = 1;
        outlineColor = null;
        outlineOffset = 0;
        boxShadow = null;
        lineHeight = 0;
        verticalAlign = 0;
        letterSpacing = 0;
        textDecoration = null;
        color = null;
        fontSize = -1;
        fontFamily = null;
        fontWeight = 0;
        fontStyle = 0;
        fontStretch = FontFace.FontStretch.NORMAL;
        fontVariant = 0;
        textShadow = null;
        direction = "ltr"; // Default
    }

    /**
     * Appends declarations in a fixed order, each guarded by its own default test, then returns
     * the whole buffer. Order matters where one property repeats: the five background-image
     * declarations from the end color gradient come after those from appendBackgroundImage, so a
     * style attribute applies the later ones.
     */
    public String build() {
        if (display != 0) {
            appendKeyword(DISPLAY, display);
        }
        if (!visible) {
            appendString(VISIBILITY, "hidden");
        }
        // Both 330, the constructor default, and 3 are left out; every other code goes through
        // appendKeyword.
        if (overflow != 330 && overflow != 3) {
            appendKeyword(OVERFLOW, overflow);
        }
        // Offsets of 0 are noise for a static box but matter for a positioned one. With position
        // "absolute" and left 0, "left:0px" is written; with position null or "static" and left 0
        // it is omitted; left 5 is written in either case.
        boolean positionSpecified = position != null && !position.equals("static");
        if (left != null && (positionSpecified || left != 0)) {
            appendInt(LEFT, left);
        }
        if (top != null && (positionSpecified || top != 0)) {
            appendInt(TOP, top);
        }
        // Placed between the top and right offsets, so the position declaration sits in the middle
        // of the four offsets in the output.
        appendString(POSITION, position);
        if (right != null) {
            appendInt(RIGHT, right);
        }
        if (bottom != null) {
            appendInt(BOTTOM, bottom);
        }
        // Width and height are stored as outer sizes and converted here. Width 100 with padding
        // {5,10,5,10} subtracts right 10 and left 10 to give "80px"; height 50 subtracts top and
        // bottom to give "40px". A result below zero is dropped.
        if (padding != null) {
            // Width and height exclude the padding
            appendNonNegative(WIDTH, width - (padding[1] + padding[3]));
            appendNonNegative(HEIGHT, height - (padding[0] + padding[2]));
        }
        else {
            appendNonNegative(WIDTH, width);
            appendNonNegative(HEIGHT, height);
        }
        if (zIndex != Integer.MIN_VALUE) {
            // Goes through appendString rather than appendInt because z-index is unitless; 3
            // becomes "3", not "3px".
            appendString(Z_INDEX, zIndex + "");
        }
        if (textIndent != 0) {
            appendInt(TEXT_INDENT, textIndent);
        }
        // No default test of its own; appendKeyword alone drops the 0 and -1 codes.
        appendKeyword(VERTICAL_ALIGN, verticalAlign);
        // Code 357 is left out here, and the default 0 is dropped inside appendKeyword.
        if (textAlign != 357) {
            appendKeyword(TEXT_ALIGN, textAlign);
        }
        appendColor(BACKGROUND_COLOR, backgroundColor);
        appendBackgroundImage();

        appendString(BACKGROUND_REPEAT, backgroundRepeat);
        appendString(BACKGROUND_SIZE, backgroundSize);
        // "0% 0%" is skipped along with null, so only a moved background position is written.
        if (backgroundPosition != null && !backgroundPosition.equals("0% 0%")) {
            appendString(BACKGROUND_POSITION, backgroundPosition);
        }
        // Code 185 is left out here; 0, the default, is dropped by appendKeyword.
        if (backgroundClip != 185) {
            appendKeyword(BACKGROUND_CLIP, backgroundClip);
        }
        appendKeyword(BACKGROUND_ORIGIN, backgroundOrigin);
        appendBoxSides(padding, PADDING);
        appendBoxSides(margin, MARGIN);
        appendBorders();
        appendBorderRadius();
        appendOutline();
        // Written only when the shadow text is non-empty and not the word "none".
        if (!StringUtils.isEmpty(boxShadow) && !boxShadow.equals("none")) {
            appendString(BOX_SHADOW, boxShadow);
        }
        appendTransform();
        // Zero means unset for both, while negative line height or letter spacing is still written
        // with a px unit.
        appendNonZero(LINE_HEIGHT, lineHeight);
        appendNonZero(LETTER_SPACING, letterSpacing);
        appendString(TEXT_DECORATION, textDecoration);
        appendString(FONT_FAMILY, fontFamily);
        // Color.equals compares the packed RGBA value, so only fully opaque black is left out; a
        // translucent black is still written.
        if (color != null && !color.equals(Color.black)) {
            appendColor(COLOR, color);
        }
        // A size of 16 is left out, and the default -1 falls to appendNonNegative.
        if (fontSize != 16) {
            appendNonNegative(FONT_SIZE, fontSize);
        }
        if (fontWeight != 4) {
            appendKeyword(FONT_WEIGHT, fontWeight);
        }
        if (fontStyle != 4) {
            appendKeyword(FONT_STYLE, fontStyle);
        }
        if (fontStretch != FontStretch.NORMAL) {
            appendString(FONT_STRETCH, fontStretch.cssName());
        }
        if (fontVariant != 6) {
            appendKeyword(FONT_VARIANT, fontVariant);
        }
        if (textTransform != null && !textTransform.equals("none")) {
            appendString(TEXT_TRANSFORM, textTransform);
        }
        // "ltr" is the constructor default and is never written; any other non-null direction is.
        if (direction != null && !direction.equals("ltr")) {
            appendString(DIRECTION, direction);
        }
        if (!StringUtils.isEmpty(textShadow) && !textShadow.equals("none")) {
            appendString(TEXT_SHADOW, textShadow);
        }
        // Vendor-prefixed gradient from the background color to the end color
        if (backgroundColor != null && endColor != null) {
            appendLinearGradient(toCssColor(backgroundColor), toCssColor(endColor), buffer);
        }
        return buffer.toString();
    }

    /**
     * Picks the shortest CSS form. {0,0,0,0} writes nothing, {6,6,6,6} writes "6px", {4,8,4,8}
     * writes "4px 8px" because top equals bottom and right equals left, and {1,2,3,4} writes all
     * four in order. A null array writes nothing.
     */
    private void appendBoxSides(int[] values, CssProperty property) {
        if (values != null) {
            if (isUniform(values)) {
                if (values[0] != 0) {
                    buffer.append(property + ":");
                    buffer.append(values[0] + "px;");
                }
            }
            else {
                if (values[0] == values[2] && values[1] == values[3]) {
                    buffer.append(property + ":");
                    buffer.append(values[0] + "px ");
                    buffer.append(values[1] + "px;");
                }
                else {
                    buffer.append(property + ":");
                    buffer.append(values[0] + "px ");
                    buffer.append(values[1] + "px ");
                    buffer.append(values[2] + "px ");
                    buffer.append(values[3] + "px;");
                }
            }
        }
    }

    private void appendOutline() {
        // Mirrors isVisible so that an outline of zero width, style 1 or no color produces
        // nothing, not even the offset.
        if (outlineWidth > 0 && outlineStyle != 1 && outlineColor != null) {
            if (isVisible(outlineWidth, outlineStyle, outlineColor)) {
                buffer.append(OUTLINE);
                buffer.append(":");
                buffer.append(outlineWidth);
                buffer.append("px ");
                buffer.append(CSSPropertyConstantsUtil.getCSSStringValue(outlineStyle));
                buffer.append(" ");
                appendRgbColor(outlineColor, buffer);
                buffer.append(";");
                // The offset is written only next to a drawn outline; an offset set without one is
                // dropped.
                if (outlineOffset != 0) {
                    buffer.append("outline-offset:");
                    buffer.append(outlineOffset);
                    buffer.append("px;");
                }
            }
        }
    }

    /**
     * True when all four sides match, comparing index 0 with 2 and 3 and index 3 with 1.
     */
    private boolean isUniform(int[] values) {
        return values[0] == values[2] && values[0] == values[3] && values[3] == values[1];
    }

    private boolean isUniformStyles(BorderStyles styles) {
        return styles.getTop() == styles.getBottom() && styles.getTop() == styles.getLeft()
                && styles.getLeft() == styles.getRight();
    }

    private boolean isUniformColors(BorderColors colors) {
        return colors.getTopColor() == colors.getBottomColor() && colors.getTopColor() == colors.getLeftColor()
                && colors.getLeftColor() == colors.getRightColor();
    }

    /**
     * All three inputs must be set or no border is written. When widths, styles and colors all
     * agree on every side, one shorthand from the top values is enough; otherwise each side is
     * written on its own in top, right, bottom, left order, and a side that fails isVisible is
     * skipped while the others still appear.
     */
    private void appendBorders() {
        if (borderWidths != null && borderStyles != null && borderColors != null) {
            if (isUniform(borderWidths) && isUniformStyles(borderStyles) && isUniformColors(borderColors)) {
                if (isVisible(borderWidths[0], borderStyles.getTop(), borderColors.getTopColor())) {
                    buffer.append(BORDER);
                    buffer.append(":");
                    buffer.append(borderWidths[0]);
                    buffer.append("px ");
                    buffer.append(CSSPropertyConstantsUtil.getCSSStringValue(borderStyles.getTop()));
                    buffer.append(" ");
                    appendRgbColor(borderColors.getTopColor(), buffer);
                    buffer.append(";");
                }
            }
            else {
                if (isVisible(borderWidths[0], borderStyles.getTop(), borderColors.getTopColor())) {
                    buffer.append(BORDER_TOP);
                    buffer.append(":");
                    buffer.append(borderWidths[0]);
                    buffer.append("px ");
                    buffer.append(CSSPropertyConstantsUtil.getCSSStringValue(borderStyles.getTop()));
                    buffer.append(" ");
                    appendRgbColor(borderColors.getTopColor(), buffer);
                    buffer.append(";");
                }
                if (isVisible(borderWidths[1], borderStyles.getRight(), borderColors.getRightColor())) {
                    buffer.append(BORDER_RIGHT);
                    buffer.append(":");
                    buffer.append(borderWidths[1]);
                    buffer.append("px ");
                    buffer.append(CSSPropertyConstantsUtil.getCSSStringValue(borderStyles.getRight()));
                    buffer.append(" ");
                    appendRgbColor(borderColors.getRightColor(), buffer);
                    buffer.append(";");
                }
                if (isVisible(borderWidths[2], borderStyles.getBottom(), borderColors.getBottomColor())) {
                    buffer.append(BORDER_BOTTOM);
                    buffer.append(":");
                    buffer.append(borderWidths[2]);
                    buffer.append("px ");
                    buffer.append(CSSPropertyConstantsUtil.getCSSStringValue(borderStyles.getBottom()));
                    buffer.append(" ");
                    appendRgbColor(borderColors.getBottomColor(), buffer);
                    buffer.append(";");
                }
                if (isVisible(borderWidths[3], borderStyles.getLeft(), borderColors.getLeftColor())) {
                    buffer.append(BORDER_LEFT);
                    buffer.append(":");
                    buffer.append(borderWidths[3]);
                    buffer.append("px ");
                    buffer.append(CSSPropertyConstantsUtil.getCSSStringValue(borderStyles.getLeft()));
                    buffer.append(" ");
                    appendRgbColor(borderColors.getLeftColor(), buffer);
                    buffer.append(";");
                }
            }
        }
    }

    /**
     * Writes each present corner three times: Mozilla's older corner name, the WebKit name and the
     * standard name, each carrying the corner's two radii. For top-left {4,8} the standard form is
     * "border-top-left-radius:4px 8px;".
     */
    private void appendBorderRadius() {
        if (borderRadii != null) {
            if (borderRadii[0] != null) {
                buffer.append("-moz-border-radius-topleft:" + borderRadii[0][0] + "px " + borderRadii[0][1] + "px;");
                buffer.append("-webkit-border-top-left-radius:" + borderRadii[0][0] + "px " + borderRadii[0][1] + "px;");
                buffer.append("border-top-left-radius:" + borderRadii[0][0] + "px " + borderRadii[0][1] + "px;");
            }
            if (borderRadii[1] != null) {
                buffer.append("-moz-border-radius-topright:" + borderRadii[1][0] + "px " + borderRadii[1][1] + "px;");
                buffer.append(
                    "-webkit-border-top-right-radius:" + borderRadii[1][0] + "px " + borderRadii[1][1] + "px;");
                buffer.append("border-top-right-radius:" + borderRadii[1][0] + "px " + borderRadii[1][1] + "px;");
            }
            if (borderRadii[2] != null) {
                buffer.append(
                    "-moz-border-radius-bottomright:" + borderRadii[2][0] + "px " + borderRadii[2][1] + "px;");
                buffer.append("-webkit-border-bottom-right-radius:" + borderRadii[2][0] + "px " + borderRadii[2][1] +
                        "px;");
                buffer.append("border-bottom-right-radius:" + borderRadii[2][0] + "px " + borderRadii[2][1] + "px;");
            }
            if (borderRadii[3] != null) {
                buffer.append("-moz-border-radius-bottomleft:" + borderRadii[3][0] + "px " + borderRadii[3][1] + "px;");
                buffer.append(
                    "-webkit-border-bottom-left-radius:" + borderRadii[3][0] + "px " + borderRadii[3][1] + "px;");
                buffer.append("border-bottom-left-radius:" + borderRadii[3][0] + "px " + borderRadii[3][1] + "px;");
            }
        }
    }

    /**
     * Radial descriptors are tested before LinearGradient. Strings that do not start with "url"
     * are dropped rather than passed through, so gradient text set as a string never reaches the
     * output.
     */
    private void appendBackgroundImage() {
        if (backgroundImage != null) {
            if (backgroundImage instanceof String) {
                String image = (String) backgroundImage;
                if (StringUtils.isNotEmpty(image) && image.startsWith("url")) {
                    appendString(BACKGROUND_IMAGE, image);
                }
            }
            else if (backgroundImage instanceof RadialGradientDescriptor) {
                appendPrefixedImage(radialGradientToCss((RadialGradientDescriptor) backgroundImage));
            }
            else if (backgroundImage instanceof LinearGradient) {
                appendPrefixedImage(linearGradientToCss((LinearGradient) backgroundImage));
            }
        }
    }

    /**
     * Relies on the value starting with "-ro", as both gradient converters produce. substring(3)
     * keeps the leading dash, so "-ro-radial-gradient(...)" becomes "-moz-radial-gradient(...)"
     * and so on for WebKit, Opera and Microsoft. substring(4) drops the dash too and gives the
     * unprefixed "radial-gradient(...)".
     */
    private void appendPrefixedImage(String value) {
        buffer.append(BACKGROUND_IMAGE).append(":-moz").append(value.substring(3)).append(";");
        buffer.append(BACKGROUND_IMAGE).append(":-webkit").append(value.substring(3)).append(";");
        buffer.append(BACKGROUND_IMAGE).append(":-o").append(value.substring(3)).append(";");
        buffer.append(BACKGROUND_IMAGE).append(":-ms").append(value.substring(3)).append(";");
        buffer.append(BACKGROUND_IMAGE).append(":").append(value.substring(4)).append(";");
    }

    /**
     * Builds "-ro-radial-gradient(" or its repeating form, then an optional extent keyword, shape,
     * radii and "at" center, then the color stops. An extent keyword is written only when neither
     * radius is set. For a circle with extent CLOSEST_SIDE and no center, the result is
     * "-ro-radial-gradient(closest-side circle ,rgb(...),rgb(...))".
     */
    String radialGradientToCss(RadialGradientDescriptor descriptor) {
        StringBuilder builder = new StringBuilder();
        if (descriptor.isRepeating()) {
            builder.append("-ro-repeating-radial-gradient");
        }
        else {
            builder.append("-ro-radial-gradient");
        }
        builder.append("(");
        // Records whether anything precedes the stops; despite its name it is also set by the
        // shape, radii and center.
        boolean definedExtend = false;
        if (descriptor.getRadiusX() == null && descriptor.getRadiusY() == null) {
            // Extent values not listed here, and shapes not listed in the next switch, add
            // nothing.
            switch (descriptor.getExtent()) {
                case FARTHEST_SIZE:
                    definedExtend = true;
                    builder.append("farthest-side ");
                    break;
                case FARTHEST_CORNER:
                    definedExtend = true;
                    builder.append("farthest-corner ");
                    break;
                case CLOSEST_SIDE:
                    definedExtend = true;
                    builder.append("closest-side ");
                    break;
                case CLOSEST_CORNER:
                    definedExtend = true;
                    builder.append("closest-corner ");
                    break;
            }
        }
        switch (descriptor.getShape()) {
            case CIRCLE:
                definedExtend = true;
                builder.append("circle ");
                break;
            case ELLIPSE:
                definedExtend = true;
                builder.append("ellipse ");
                break;
        }
        if (descriptor.getRadiusX() != null) {
            builder.append(BoxStyleBuilder.formatLength(descriptor.getRadiusX()));
            definedExtend = true;
        }
        if (descriptor.getRadiusY() != null) {
            builder.append(BoxStyleBuilder.formatLength(descriptor.getRadiusY()));
            definedExtend = true;
        }
        // "at " is written once, before whichever center coordinates are present.
        if (descriptor.getCenterX() != null || descriptor.getCenterY() != null) {
            builder.append("at ");
        }
        if (descriptor.getCenterX() != null) {
            builder.append(BoxStyleBuilder.formatLength(descriptor.getCenterX()));
            definedExtend = true;
        }
        if (descriptor.getCenterY() != null) {
            builder.append(BoxStyleBuilder.formatLength(descriptor.getCenterY()));
            definedExtend = true;
        }
        // The comma separates the size and position part from the stops; when nothing was written
        // before them, the stops follow the opening parenthesis directly.
        if (definedExtend) {
            builder.append(",");
        }
        appendColorStops(descriptor, builder);
        builder.append(")");
        return builder.toString();
    }

    /**
     * The four corner directions are written as "to ..." keywords, and every other direction falls
     * back to the angle followed by "deg". For TO_TOP_RIGHT with red and blue stops, the result is
     * "-ro-linear-gradient(to top right, rgb(255,0,0),rgb(0,0,255))".
     */
    String linearGradientToCss(LinearGradient gradient) {
        StringBuilder builder = new StringBuilder();
        if (gradient.isRepeating()) {
            builder.append("-ro-repeating-linear-gradient");
        }
        else {
            builder.append("-ro-linear-gradient");
        }
        builder.append("(");
        switch (gradient.getDirection()) {
            case TO_BOTTOM_LEFT:
                builder.append("to bottom left, ");
                break;
            case TO_TOP_LEFT:
                builder.append("to top left, ");
                break;
            case TO_BOTTOM_RIGHT:
                builder.append("to bottom right, ");
                break;
            case TO_TOP_RIGHT:
                builder.append("to top right, ");
                break;
            default:
                builder.append(gradient.getAngle());
                builder.append("deg, ");
                break;
        }
        appendColorStops(gradient, builder);
        builder.append(")");
        return builder.toString();
    }

    /**
     * Writes each stop as its color, plus a position when there is one, with commas between stops
     * and none after the last. A percentage position is stored as a fraction and scaled, so 0.25
     * prints as "25.0%". Any other position is rounded to whole pixels by
     * BoxStyleBuilder.roundToInt. No stop count check is made, so an empty descriptor leaves
     * nothing between the brackets.
     */
    private void appendColorStops(GradientDescriptor gradient, StringBuilder stringBuilder) {
        for (int i = 0; i < gradient.getStopCount(); i++) {
            ColorStop stop = gradient.getStop(i);
            // The stop color must not be null: appendRgbColor reads its alpha at once.
            appendRgbColor(stop.getColor(), stringBuilder);
            if (stop.getPosition() != null) {
                stringBuilder.append(" ");
                if (stop.getPosition().isPercentage()) {
                    stringBuilder.append(stop.getPosition().value * 100.0F);
                    stringBuilder.append("%");
                }
                else {
                    stringBuilder.append(BoxStyleBuilder.roundToInt(stop.getPosition().value));
                    stringBuilder.append("px ");
                }
            }
            if (i < gradient.getStopCount() - 1) {
                stringBuilder.append(",");
            }
        }
    }

    /**
     * Writes transform once per vendor prefix and once unprefixed, and writes the origin in the
     * same five forms only when a transform is present. An origin set without a transform is
     * dropped.
     */
    private void appendTransform() {
        if (StringUtils.isNotEmpty(transform)) {
            // The unprefixed name comes from the property's string form with its first four
            // characters removed; the same cut is used for the origin name below.
            String name = CssProperty.RO_TRANSFORM.toString().substring(4);
            buffer.append("-moz-").append(name).append(":").append(transform).append(";");
            buffer.append("-webkit-").append(name).append(":").append(transform).append(";");
            buffer.append("-o-").append(name).append(":").append(transform).append(";");
            buffer.append("-ms-").append(name).append(":").append(transform).append(";");
            buffer.append(name).append(":").append(transform).append(";");
            if (StringUtils.isNotEmpty(transformOrigin)) {
                String originName = CssProperty.RO_TRANSFORM_ORIGIN.toString().substring(4);
                buffer.append("-moz-").append(originName).append(":").append(transformOrigin).append(";");
                buffer.append("-webkit-").append(originName).append(":").append(transformOrigin).append(";");
                buffer.append("-o-").append(originName).append(":").append(transformOrigin).append(";");
                buffer.append("-ms-").append(originName).append(":").append(transformOrigin).append(";");
                buffer.append(originName).append(":").append(transformOrigin).append(";");
            }
        }
    }

    /**
     * Static so it can be used without a builder. Writes nothing unless both color strings are
     * non-empty; otherwise it writes five background-image declarations (Mozilla, WebKit, Opera,
     * Microsoft, then unprefixed), each a 180deg linear gradient from start to end.
     */
    public static void appendLinearGradient(String start, String end, StringBuilder stringBuilder) {
        if (!StringUtils.isEmpty(start) && !StringUtils.isEmpty(end)) {
            stringBuilder.append("background-image:");
            stringBuilder.append("-moz-linear-gradient(180deg, ");
            stringBuilder.append(start);
            stringBuilder.append(", ");
            stringBuilder.append(end).append(");");
            stringBuilder.append("background-image:");
            stringBuilder.append("-webkit-linear-gradient(180deg, ");
            stringBuilder.append(start);
            stringBuilder.append(", ");
            stringBuilder.append(end).append(");");
            stringBuilder.append("background-image:");
            stringBuilder.append("-o-linear-gradient(180deg, ");
            stringBuilder.append(start);
            stringBuilder.append(", ");
            stringBuilder.append(end).append(");");
            stringBuilder.append("background-image:");
            stringBuilder.append("-ms-linear-gradient(180deg, ");
            stringBuilder.append(start);
            stringBuilder.append(", ");
            stringBuilder.append(end).append(");");
            stringBuilder.append("background-image:");
            stringBuilder.append("linear-gradient(180deg, ");
            stringBuilder.append(start);
            stringBuilder.append(", ");
            stringBuilder.append(end).append(");");
            stringBuilder.append(";");
        }
    }

    /**
     * Lets 0 through but drops negatives, which is how the -1 size sentinels stay out of the
     * output.
     */
    private void appendNonNegative(CssProperty property, int value) {
        if (value >= 0) {
            appendInt(property, value);
        }
    }

    private void appendNonZero(CssProperty properties, int value) {
        if (value != 0) {
            appendInt(properties, value);
        }
    }

    /**
     * Always adds a px unit, so it suits only lengths; unitless values such as z-index go through
     * appendString.
     */
    private void appendInt(CssProperty property, int value) {
        buffer.append(property);
        buffer.append(":");
        buffer.append(value);
        buffer.append("px;");
    }

    /**
     * The only emptiness test is StringUtils.isNotEmpty; other checks, such as for "none", are
     * left to the callers.
     */
    private void appendString(CssProperty property, String value) {
        if (StringUtils.isNotEmpty(value)) {
            buffer.append(property);
            buffer.append(":");
            buffer.append(value);
            buffer.append(";");
        }
    }

    /**
     * Null is skipped here, so callers may pass an unset color directly.
     */
    private void appendColor(CssProperty property, Color value) {
        if (value != null) {
            buffer.append(property);
            buffer.append(":");
            appendRgbColor(value, buffer);
            buffer.append(";");
        }
    }

    /**
     * Codes 0 and -1 mean unset and write nothing; any other code is turned into its CSS word by
     * CSSPropertyConstantsUtil.getCSSStringValue.
     */
    private void appendKeyword(CssProperty property, short value) {
        if (value != 0 && value != -1) {
            buffer.append(property);
            buffer.append(":");
            buffer.append(CSSPropertyConstantsUtil.getCSSStringValue(value));
            buffer.append(";");
        }
    }

    /**
     * This is the live buffer that build appends to, not a copy, so text added here becomes part
     * of the string build returns.
     */
    public StringBuilder getBuffer() {
        return buffer;
    }

    /**
     * Returns the rounded stored value, not the double that was passed in; -1 when unset.
     */
    public double getWidth() {
        return width;
    }

    /**
     * Math.round rounds halves upward, so 10.5 becomes 11 and -0.5 becomes 0.
     */
    public void setWidth(double width) {
        this.width = roundToInt(width);
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(double height) {
        this.height = roundToInt(height);
    }

    public double getLineHeight() {
        return lineHeight;
    }

    public void setLineHeight(double lineHeight) {
        this.lineHeight = roundToInt(lineHeight);
    }

    public void setTextIndent(double textIndent) {
        this.textIndent = roundToInt(textIndent);
    }

    public double getTextIndent() {
        return textIndent;
    }

    public void setZIndex(int index) {
        this.zIndex = index;
    }

    public short getTextAlign() {
        return textAlign;
    }

    public void setFontFamily(String fontFamily) {
        this.fontFamily = fontFamily;
    }

    public String getFontFamily() {
        return fontFamily;
    }

    public void setFontStyle(short fontStyle) {
        this.fontStyle = fontStyle;
    }

    public void setFontWeight(short fontWeight) {
        this.fontWeight = fontWeight;
    }

    public FontStretch getFontStretch() {
        return fontStretch;
    }

    public void setFontStretch(FontStretch fontStretch) {
        this.fontStretch = fontStretch;
    }

    public double getFontSize() {
        return fontSize;
    }

    /**
     * The rounded value is autoboxed into the Integer field, which marks the side as set for
     * build.
     */
    public void setLeft(double left) {
        this.left = roundToInt(left);
    }

    public void setTop(double top) {
        this.top = roundToInt(top);
    }

    public void setRight(double right) {
        this.right = roundToInt(right);
    }

    public void setBottom(double bottom) {
        this.bottom = roundToInt(bottom);
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public void setBackgroundColor(Color backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public Color getBackgroundColor() {
        return backgroundColor;
    }

    public void setEndColor(Color endColor) {
        this.endColor = endColor;
    }

    public void setTextAlign(short alignment) {
        this.textAlign = alignment;
    }

    public void setFontSize(double fontSize) {
        this.fontSize = roundToInt(fontSize);
    }

    public void setDisplay(short display) {
        this.display = display;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setOverflow(short overflow) {
        this.overflow = overflow;
    }

    public void setVerticalAlign(short verticalAlign) {
        this.verticalAlign = verticalAlign;
    }

    /**
     * toIntArray copies into a new rounded array, so later changes to the caller's doubles do not
     * reach the builder.
     */
    public void setMargin(double[] margin) {
        this.margin = toIntArray(margin);
    }

    /**
     * Returns the stored array itself, so writes through it change what build emits.
     */
    public int[] getMargin() {
        return margin;
    }

    public void setBorderWidths(double[] borderWidths) {
        this.borderWidths = toIntArray(borderWidths);
    }

    public int[] getBorderWidths() {
        return borderWidths;
    }

    public void setBorderStyles(BorderStyles borderStyles) {
        this.borderStyles = borderStyles;
    }

    public void setBorderColors(BorderColors borderColors) {
        this.borderColors = borderColors;
    }

    /**
     * Rows that are null stay null, because toIntArray passes null through, and appendBorderRadius
     * then skips those corners.
     */
    public void setBorderRadii(double[][] borderRadii) {
        this.borderRadii = toIntMatrix(borderRadii);
    }

    public void setOutlineWidth(double width) {
        this.outlineWidth = roundToInt(width);
    }

    public void setOutlineColor(Color outlineColor) {
        this.outlineColor = outlineColor;
    }

    public void setOutlineOffset(double outlineOffset) {
        this.outlineOffset = roundToInt(outlineOffset);
    }

    public String getBoxShadow() {
        return boxShadow;
    }

    public void setBoxShadow(String boxShadow) {
        this.boxShadow = boxShadow;
    }

    public void setOutlineStyle(short outlineStyle) {
        this.outlineStyle = outlineStyle;
    }

    public void setBackgroundImage(Object image) {
        this.backgroundImage = image;
    }

    public Object getBackgroundImage() {
        return backgroundImage;
    }

    public void setBackgroundClip(short v) {
        this.backgroundClip = v;
    }

    public short getBackgroundClip() {
        return backgroundClip;
    }

    public void setBackgroundOrigin(short v) {
        this.backgroundOrigin = v;
    }

    public short getBackgroundOrigin() {
        return backgroundOrigin;
    }

    public void setBackgroundPosition(String v) {
        this.backgroundPosition = v;
    }

    public void setBackgroundRepeat(String v) {
        this.backgroundRepeat = v;
    }

    public void setBackgroundSize(String v) {
        this.backgroundSize = v;
    }

    public void setPadding(double[] padding) {
        this.padding = toIntArray(padding);
    }

    public int[] getPadding() {
        return padding;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public void setTextDecoration(String textDecoration) {
        this.textDecoration = textDecoration;
    }

    public float getLetterSpacing() {
        return letterSpacing;
    }

    /**
     * The float widens to double for rounding, so 1.5f stores 2.
     */
    public void setLetterSpacing(float letterSpacing) {
        this.letterSpacing = roundToInt(letterSpacing);
    }

    public void setFontVariant(short fontVariant) {
        this.fontVariant = fontVariant;
    }

    public String getTextShadow() {
        return textShadow;
    }

    public void setTextShadow(String textShadow) {
        this.textShadow = textShadow;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public String getDirection() {
        return direction;
    }

    public void setTransform(String transform) {
        this.transform = transform;
    }

    public String getTransform() {
        return transform;
    }

    public void setTransformOrigin(String transformOrigin) {
        this.transformOrigin = transformOrigin;
    }

    public void setTextTransform(String textTransform) {
        this.textTransform = textTransform;
    }

    public String getTextTransform() {
        return textTransform;
    }

    /**
     * Math.round returns a long, and the cast keeps only its low 32 bits, so a value beyond the
     * int range, such as 3e9, turns into a negative int.
     */
    private int roundToInt(double value) {
        return (int) Math.round(value);
    }

    private int[] toIntArray(double[] values) {
        if (values == null) {
            return null;
        }
        else {
            int[] result = new int[values.length];
            for (int i = 0; i < values.length; i++) {
                result[i] = roundToInt(values[i]);
            }
            return result;
        }
    }

    private int[][] toIntMatrix(double[][] input) {
        if (input == null) {
            return null;
        }
        else {
            int[][] result = new int[input.length][];
            for (int i = 0; i < input.length; i++) {
                result[i] = toIntArray(input[i]);
            }
            return result;
        }
    }

    /**
     * Opaque colors become "rgb(r,g,b)"; any alpha below 255 gives "rgba(r,g,b,a)" with a rounded
     * to three decimals. Alpha 128 is 128/255 = 0.50196, times 1000 rounds to 502, so the text is
     * "rgba(r,g,b,0.502)". The color must not be null.
     */
    public static String toCssColor(Color color) {
        StringBuilder builder = new StringBuilder();
        if (color.getAlpha() >= 255) {
            builder.append("rgb(");
        }
        else {
            builder.append("rgba(");
        }
        builder.append(color.getRed());
        builder.append(",");
        builder.append(color.getGreen());
        builder.append(",");
        builder.append(color.getBlue());
        if (color.getAlpha() < 255) {
            builder.append(",");
            builder.append(Math.round(color.getAlpha() / 255.0 * 1000) / 1000.0);
        }
        builder.append(")");
        return builder.toString();
    }

    /**
     * Writes the same text as toCssColor, but straight into the given builder; callers must pass a
     * non-null color.
     */
    private void appendRgbColor(Color color, StringBuilder stringBuilder) {
        if (color.getAlpha() >= 255) {
            stringBuilder.append("rgb(");
        }
        else {
            stringBuilder.append("rgba(");
        }
        stringBuilder.append(color.getRed());
        stringBuilder.append(",");
        stringBuilder.append(color.getGreen());
        stringBuilder.append(",");
        stringBuilder.append(color.getBlue());
        if (color.getAlpha() < 255) {
            stringBuilder.append(",");
            stringBuilder.append(Math.round(color.getAlpha() / 255.0 * 1000) / 1000.0);
        }
        stringBuilder.append(")");
    }

    // A border or outline is drawn only with a positive width, a style other than 1 and a color
    private boolean isVisible(double width, short style, Color color) {
        return width > 0.0 && style != 1 && color != null;
    }
}
