package com.dallator.xml.core.util;

import com.dallator.css.CssProperty;
import com.dallator.css.ROCSSPropertiesUtil;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.RGBColorImpl;
import com.dallator.css.dom.util.CSSParserToolkit;
import com.dallator.css.dom.util.CSSStyleDeclarationImplStatics;
import com.dallator.css.parser.CssParser;
import com.dallator.css.parser.EmptyErrorHandler;
import com.dallator.css.parser.LexicalUnitImpl;
import com.dallator.util.WeakInterningSet;
import com.dallator.util.awt.ImageUtil2;
import com.dallator.util.awt.color.CmykColorSpace;
import com.dallator.util.awt.color.CustomColor;
import com.dallator.util.exceptions.DallaTorException;
import com.dallator.util.css.CssValueUtil;
import com.dallator.w3c.css.sac.LexicalUnit;
import com.dallator.w3c.dom.css.CSSPrimitiveValue;
import com.dallator.xml.core.view.css.BlockBox;

import java.awt.Color;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.image.ColorModel;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Central CSS color engine.
 * <p>
 * This class parses CSS color values (such as named colors, {@code rgba}, {@code cmyk}, {@code gray}, {@code hsl},
 * spot colors and system colors) into {@link Color} objects, formats colors back to CSS strings, and creates
 * {@link PixelConverter} instances that write image pixels in the output color mode.
 * <p>
 * When ICC support is enabled and an ICC profile is set, conversions between RGB and CMYK use that profile;
 * otherwise the unmanaged conversions of {@link CmykColorSpace} are used.
 *
 * @see java.awt.color.ICC_ColorSpace
 * @see com.dallator.xml.core.util.CssColorConverter.PixelConverter
 */
public class CssColorConverter implements CssColorConstants {

    /**
     * The fully transparent color (all components and alpha 0).
     */
    public static final Color COLOR_TRANSPARENT = new Color(0, 0, 0, 0);

    /**
     * Shared sRGB space that toIccSpace and fromIccSpace route through CIE XYZ to reach or leave
     * the ICC profile space.
     */
    private static final ColorSpace srgbSpace = ColorSpace.getInstance(ColorSpace.CS_sRGB);

    /**
     * The output color mode: 0 for RGB, 1 for CMYK.
     */
    protected final int colorMode;

    /**
     * Whether the alpha channel can be used.
     */
    private final boolean alphaEnabled;

    /**
     * Whether ICC color profiles are used if they are set.
     */
    protected boolean iccEnabled;

    /**
     * The lookup table for named CSS colors.
     */
    private final Map<Color, String> namedColorMap = ROCSSPropertiesUtil.makeMap(getNamedColors(), CssColorConverter.namedColorNames);

    /**
     * The ICC color space used for CMYK colors. If this is {@code null}, {@link CmykColorSpace#INSTANCE} is used.
     */
    protected ICC_ColorSpace iccColorSpace;

    /** Cache of the created colors. */
    private final WeakInterningSet<Color> colorCache = new WeakInterningSet<>();

    /** Cached parser for incoming CSS color tokens. */
    private CssParser cssParser;

    /**
     * Sets the given exception as terminating exception of the view root of the
     * given box, if a box is given.
     *
     * @param box       the layout box, or null
     * @param exception the exception to report
     */
    public void reportException(BlockBox box, DallaTorException exception) {
        // A null box means there is no view root to report to, and the exception is dropped.
        if (box != null) {
            box.getViewRoot().setTerminatingException(exception);
        }
    }

    /**
     * Creates a new instance in RGB output mode without support for
     * transparency.
     *
     * @see #CssColorConverter(int, boolean)
     */
    public CssColorConverter() {
        this(0, false);
    }

    /**
     * Creates a new instance without color profiles.
     *
     * @param colorMode    the color mode, 0 for RGB or 1 for CMYK
     * @param alphaEnabled true if transparency support is enabled
     * @see #CssColorConverter(int, boolean, ICC_Profile, boolean)
     */
    public CssColorConverter(int colorMode, boolean alphaEnabled) {
        this(colorMode, alphaEnabled, null, false);
    }

    /**
     * Creates a new color converter with the given options.
     *
     * @param colorMode    the color mode, 0 for RGB or 1 for CMYK
     * @param alphaEnabled true if transparency support is enabled
     * @param iccProfile   the color profile to use, or null if none should be used
     * @param iccEnabled   true if color profile support is enabled
     */
    public CssColorConverter(int colorMode, boolean alphaEnabled, ICC_Profile iccProfile, boolean iccEnabled) {
        this.colorMode = colorMode;
        this.alphaEnabled = alphaEnabled;
        // A null profile leaves iccColorSpace null, so the CMYK paths fall back to CmykColorSpace.
        if (iccProfile != null) {
            iccColorSpace = new ICC_ColorSpace(iccProfile);
        } else {
            iccColorSpace = null;
        }
        this.iccEnabled = iccEnabled;
    }

    /**
     * Returns the current color mode.
     *
     * @return the color mode constant
     */
    public final int getColorMode() {
        return colorMode;
    }

    /**
     * Returns whether the alpha channel is enabled.
     *
     * @return true if transparency is enabled
     */
    public final boolean getAlphaEnabled() {
        return alphaEnabled;
    }

    /**
     * Returns whether ICC color profiles are enabled.
     *
     * @return true if color profile support is enabled
     */
    public boolean isIccEnabled() {
        return iccEnabled;
    }

    /** Lazily instantiated context color resolver. */
    private ContextColorResolver contextResolver;

    /**
     * Returns the context color resolver for this converter.
     *
     * @return the context color resolver
     */
    public final ContextColorResolver getContextResolver() {
        // Created on first request; convertCssValue resolves -ro-contextColor only once this has
        // been called.
        if (contextResolver == null) {
            contextResolver = new ContextColorResolver();
        }

        return contextResolver;
    }

    /** Lazily instantiated context color provider of the boxes of this design (view.css). */
    private ContextColorProvider contextColorProvider;

    /**
     * Returns the provider that -ro-contextColor values of this converter's boxes are resolved
     * with; its users register one provider per context name.
     *
     * @return the context color provider
     */
    public final ContextColorProvider getContextColorProvider() {
        if (contextColorProvider == null) {
            contextColorProvider = new ContextColorProvider();
        }
        return contextColorProvider;
    }

    protected Color[] getNamedColors() {
        return namedColors;
    }

    /**
     * Creates a string representation of the given color that can be understood
     * by a CSS parser.
     *
     * @param color the color
     * @return the string representation
     */
    public String toCssString(Color color) {
        if (color != null) {
            // A named color wins over hex only when the Color equals a table entry exactly, alpha
            // included.
            String result = namedColorMap.get(color);
            if (result != null) {
                return result;
            }

            // Not a named color, so hex form is used; alpha is not written.
            return formatHexColor(color);
        }

        return null;
    }

    /**
     * Creates a color from the given string representation, opaque and without a
     * bound layout box.
     *
     * @param value the CSS string
     * @return a color, or null if parsing failed
     */
    public Color parseColor(String value) {
        return parseColorWithOpacity(value, 1.0f);
    }

    /**
     * Creates a color from the given string representation, applying opacity.
     *
     * @param value   the CSS string
     * @param opacity the opacity multiplier
     * @return a color, or null if parsing failed
     */
    public Color parseColorWithOpacity(String value, float opacity) {
        return parseColorSafely(value, null, opacity);
    }

    /**
     * Parses a CSS color string within a contextual layout box, with no opacity modification.
     *
     * @param value the CSS string
     * @param box   the layout box providing context
     * @return a color, or null if parsing failed
     */
    public Color parseColorInContext(String value, BlockBox box) {
        return parseColorSafely(value, box, 1.0f);
    }

    /**
     * Both checked failures become null, so callers cannot tell a parse error from a value that is
     * not a color.
     */
    private Color parseColorSafely(String value, BlockBox box, float opacity) {
        try {
            return parseColorChecked(value, box, opacity);
        } catch (IOException | DallaTorException e) {
            return null;
        }
    }

    /**
     * Creates a color from the given string representation without passing a
     * layout box. Unlike {@link #parseColor(String)}, parse failures are thrown.
     *
     * @param value the CSS string
     * @return a color, or null if the value is empty or no color
     * @throws IOException          if I/O operations fail
     * @throws DallaTorException if parsing fails
     */
    public Color parseColorStrict(String value) throws IOException, DallaTorException {
        return parseColorStrictWithOpacity(value, 1.0f);
    }

    private Color parseColorStrictWithOpacity(String value, float opacity) throws IOException, DallaTorException {
        return parseColorChecked(value, null, opacity);
    }

    private Color parseColorChecked(String value, BlockBox box, float opacity) throws IOException, DallaTorException {
        // A null or empty string gives null without creating the parser.
        if (value != null && value.length() > 0) {
            // Adds the vendor prefix before parsing, so the "-ro-" function names tested in
            // convertCssValue can match.
            value = CSSParserToolkit.dashRoVendorPrefix(value);

            if (cssParser == null) {
                cssParser = new CssParser();
                // Parser errors are silenced here; an unparsable value comes back as null rather
                // than an exception.
                cssParser.setErrorHandler(new EmptyErrorHandler());
            }

            CSSValueImpl cssValue = (CSSValueImpl) cssParser.parsePropertyValue(CssValueUtil.toInputSource(value));
            if (cssValue != null) {
                return convertCssValue(cssValue, box, opacity);
            }
        }

        return null;
    }

    // Formats a color to a hex string
    private String formatHexColor(Color color) {
        if (color != null) {
            String dR = toHexByte(color.getRed());
            String dG = toHexByte(color.getGreen());
            String dB = toHexByte(color.getBlue());
            // Uses the three-digit short form only when every channel has two equal hex digits:
            // red 0xAA, green 0x33, blue 0xFF gives "#a3f", while 0xAB gives "#ab33ff".
            if (dR.charAt(0) == dR.charAt(1) && dG.charAt(0) == dG.charAt(1) && dB.charAt(0) == dB.charAt(1)) {
                return "#" + dR.charAt(0) + dG.charAt(0) + dB.charAt(0);
            }
            return "#" + dR + dG + dB;
        }

        return null;
    }

    // Creates a hex string from a byte
    private String toHexByte(final int b) {
        // Integer.toHexString writes lowercase digits with no padding, so 0 to 15 yield one digit
        // and get a leading zero.
        String hex = Integer.toHexString(b);
        if (hex.length() == 1) {
            hex = "0" + hex;
        }

        return hex;
    }

    /**
     * Creates a color using the given CMYK(A) floating-point components,
     * respecting the supplied alpha factor. This utility allows subclasses to
     * override and use their own types of {@link Color colors}.
     * <p>
     * If ICC support is enabled and the color mode is not CMYK, the color is
     * converted to RGB; otherwise a CMYK color is returned.
     *
     * @param cyan    the cyan component, from 0 to 1
     * @param magenta the magenta component, from 0 to 1
     * @param yellow  the yellow component, from 0 to 1
     * @param black   the black component, from 0 to 1
     * @param alpha   the alpha component, from 0 to 1
     * @return the corresponding color
     */
    protected Color colorFromCmykFloats(float cyan, float magenta, float yellow, float black, float alpha) {
        // Without ICC, or when the output is CMYK anyway, the components stay CMYK.
        if (!iccEnabled || colorMode == 1) {
            return createIccColor(cyan, magenta, yellow, black, alpha);
        } else if (iccColorSpace != null) {
            float[] comp = fromIccSpace(cyan, magenta, yellow, black);
            // Only an RGB result of three components is used; any other length falls through to
            // the unmanaged conversion.
            if (comp.length == 3) {
                return createRgbColor(comp[0], comp[1], comp[2], alpha);
            }
        }

        // Also the path when ICC is on but no profile is set.
        float[] comp = CmykColorSpace.cmykToRgb(cyan, magenta, yellow, black);

        return createRgbColor(comp[0], comp[1], comp[2], alpha);
    }

    /**
     * Creates a color using the given RGB(A) floating-point components,
     * respecting the supplied alpha factor. This utility allows subclasses to
     * override and use their own types of {@link Color colors}.
     * <p>
     * If ICC support is enabled and the color mode is not RGB, the color is
     * converted to CMYK; otherwise an RGB color is returned.
     *
     * @param red   the red component, from 0 to 1
     * @param green the green component, from 0 to 1
     * @param blue  the blue component, from 0 to 1
     * @param alpha the alpha component, from 0 to 1
     * @return the corresponding color
     */
    protected Color colorFromRgbaFloats(float red, float green, float blue, float alpha) {
        // Mirror of colorFromCmykFloats: without ICC, or in RGB output, the color stays RGB.
        if (!iccEnabled || colorMode == 0) {
            return createRgbColor(red, green, blue, alpha);
        } else if (iccColorSpace != null) {
            float[] comp = toIccSpace(red, green, blue);
            // Only a CMYK result of four components is used; any other length falls through to the
            // unmanaged conversion.
            if (comp.length == 4) {
                return createIccColor(comp[0], comp[1], comp[2], comp[3], alpha);
            }
        }

        float[] comp = CmykColorSpace.rgbToCmyk(red, green, blue);

        return createIccColor(comp[0], comp[1], comp[2], comp[3], alpha);
    }

    /**
     * Creates a color using the given gray value, respecting the supplied alpha
     * factor. This utility allows subclasses to override and use their own types
     * of {@link Color colors}.
     * <p>
     * In CMYK mode the result is a CMYK color using only the black component,
     * otherwise an RGB color.
     *
     * @param gray  the gray value, from 0 to 1
     * @param alpha the alpha component, from 0 to 1
     * @return the corresponding color
     */
    protected Color colorFromGray(float gray, float alpha) {
        if (colorMode == 1) {
            // Gray maps to black ink only: gray 0.25 gives cmyk 0, 0, 0, 0.75.
            return createIccColor(0F, 0F, 0F, 1 - gray, alpha);
        }

        return createRgbColor(gray, gray, gray, alpha);
    }

    /**
     * Creates a color using the given RGBA components. In CMYK mode the color is
     * converted to CMYK. This utility allows subclasses to override and use their
     * own types of {@link Color colors}.
     *
     * @param val the components to convert to a color
     * @return the corresponding color
     * @see #colorFromCmykFloats(float, float, float, float, float)
     * @see #colorFromRgbaFloats(float, float, float, float)
     * @see #colorFromGray(float, float)
     */
    protected Color colorFromValues(float... val) {
        // Unlike the other factories, this ignores iccEnabled and converts to CMYK in CMYK mode
        // even when ICC is off.
        if (colorMode == 1) {
            if (iccColorSpace != null) {
                float[] comp = toIccSpace(val[0], val[1], val[2]);

                // Assumes the profile space has four components; a profile with fewer makes
                // comp[3] throw.
                return createIccColor(comp[0], comp[1], comp[2], comp[3], val[3]);
            } else {
                float[] comp = CmykColorSpace.rgbToCmyk(val[0], val[1], val[2]);

                return createIccColor(comp[0], comp[1], comp[2], comp[3], val[3]);
            }
        }
        // With four values this is RGBA; three values give an opaque color.
        return createRgbColor(val);
    }

    /**
     * Creates a color using the given HSL(A) floating-point components,
     * respecting the supplied alpha factor. This utility allows subclasses to
     * override and use their own types of {@link Color colors}.
     *
     * @param hue        the color's hue, normalized to 1.0 (360deg)
     * @param saturation the color's saturation, normalized to 1.0
     * @param lightness  the color's lightness, normalized to 1.0
     * @param alpha      the alpha component, from 0 to 1
     * @return the corresponding color
     * @see #colorFromRgbaFloats(float, float, float, float)
     */
    protected Color colorFromHslFloats(float hue, float saturation, float lightness, float alpha) {
        // The HSL input is first turned into RGB, so CMYK output and ICC handling are the same as
        // for rgba().
        float[] comp = hslToRgb(hue, saturation, lightness);

        return colorFromRgbaFloats(comp[0], comp[1], comp[2], alpha);
    }

    /**
     * Applies a spot color transformation, replacing the given color with one
     * that is tinted to the given tint percentage.
     *
     * @param spotName the name of the spot color
     * @param tint     the amount to apply the spot color
     * @param base     the base color to be tinted
     * @return the resulting color
     */
    protected Color applySpotColor(String spotName, float tint, Color base) {
        // A full tint of an opaque base keeps the base as is; a translucent base goes through the
        // blend and loses its alpha.
        if (tint >= 1 && base.getAlpha() >= 0xFF) {
            return colorCache.intern(base);
        } else if (tint <= 0) {
            // Zero or negative tint is plain white and is not run through the color-mode
            // conversion.
            return Color.WHITE;
        }

        // blend each component towards white by the tint
        float red = (base.getRed() / 255f - 1) * tint + 1;
        float green = (base.getGreen() / 255f - 1) * tint + 1;
        float blue = (base.getBlue() / 255f - 1) * tint + 1;

        // The result is always opaque, whatever the base alpha.
        return colorFromRgbaFloats(red, green, blue, 1);
    }

    /**
     * Converts the given CSS value to a string using the CSS syntax. The color
     * will be converted into a string using the current settings for this
     * instance.
     *
     * @param value      the value to convert
     * @param contextBox the context box
     * @return the string representation of the value
     */
    public String cssValueToString(CSSValueImpl value, BlockBox contextBox) {
        try {
            // A null result is written as the fallback color; any exception gives back the value's
            // own text.
            Color color = convertCssValue(value, contextBox, 1f);
            if (color == null) {
                color = fallbackColor;
            }
            return appendColorString(color, null).toString();
        } catch (Exception e) {
            return value.toString();
        }
    }

    /**
     * Appends a CSS color string describing the supplied color to an existing
     * builder. If none is passed, a new {@link StringBuilder} is created.
     * <p>
     * Colors in {@link CmykColorSpace#INSTANCE} are written as {@code cmyk()},
     * all others as {@code rgb()} or {@code rgba()}.
     *
     * @param color   the color to convert
     * @param builder a {@link StringBuilder} to append the color to
     * @return the reference to the StringBuilder supplied, or a new
     * StringBuilder if the builder parameter was null
     */
    public StringBuilder appendColorString(Color color, StringBuilder builder) {
        if (builder == null) {
            builder = new StringBuilder();
        }

        // A color in CmykColorSpace is written as cmyk(); colors in an ICC space, and all others,
        // go the rgb() route below.
        float[] comp = toCmykComponents(color);
        if (comp != null) {
            builder.append("cmyk(");
            builder.append(CssValueUtil.formatFloat(comp[0])).append(", ");
            builder.append(CssValueUtil.formatFloat(comp[1])).append(", ");
            builder.append(CssValueUtil.formatFloat(comp[2])).append(", ");
            builder.append(CssValueUtil.formatFloat(comp[3]));
            // comp[4] is alpha, present since getComponents includes alpha, and is written only
            // when below 1.
            if (comp[4] < 1) {
                builder.append(", ").append(CssValueUtil.formatFloat(comp[4]));
            }
            builder.append(")");

            return builder;
        }

        float alpha = getAlphaFloat(color);
        boolean transparent = alpha < 1;
        if (transparent) {
            builder.append("rgba(");
        } else {
            builder.append("rgb(");
        }
        builder.append(color.getRed()).append(", ");
        builder.append(color.getGreen()).append(", ");
        builder.append(color.getBlue());
        if (transparent) {
            builder.append(", ").append(CssValueUtil.formatFloat(alpha));
        }
        builder.append(")");
        return builder;
    }

    /**
     * Converts a color to a CMYKA float array that will be used to generate
     * the {@code cmyk()} CSS function. Returns {@code null} for colors that are
     * not in {@link CmykColorSpace#INSTANCE}, so that the RGB form is used.
     *
     * @param color the color to convert
     * @return a CMYKA float array, or null
     */
    protected float[] toCmykComponents(Color color) {
        float[] comp = null;

        if (color.getColorSpace() == CmykColorSpace.INSTANCE) {
            comp = color.getComponents(null);
        }

        return comp;
    }

    /**
     * Returns the alpha value as used for the fallback rgba() CSS function.
     *
     * @param color the color to convert
     * @return the alpha, as a floating-point value between 0 and 1.
     */
    protected float getAlphaFloat(Color color) {
        float alpha = 1;
        // Avoids the float array for opaque colors; otherwise alpha is the last entry of the
        // components, whatever the color space.
        if (color.getAlpha() != 0xFF) {
            float[] comp = color.getComponents(null);
            alpha = comp[comp.length - 1];
        }

        return alpha;
    }

    /**
     * Parses a complete CSS color value, returning an {@link Color} object.
     *
     * @param value the value to parse
     * @return the color, or null if the value is invalid
     * @throws DallaTorException if parsing the value fails
     * @see #parseCssValueInContext(com.dallator.css.dom.CSSValueImpl,
     *      com.dallator.xml.core.view.css.BlockBox)
     */
    public final Color parseCssValue(CSSValueImpl value) throws DallaTorException {
        return parseCssValueInContext(value, null);
    }

    /**
     * Parses a complete CSS color value within the supplied contextual layout box.
     *
     * @param value      the CSS color value to parse
     * @param contextBox the layout box used as context (for inheriting colors and
     *                   resolving values)
     * @return the resolved color, or null
     * @throws DallaTorException if parsing the value fails
     */
    public Color parseCssValueInContext(CSSValueImpl value, BlockBox contextBox) throws DallaTorException {
        return convertCssValue(value, contextBox, 1f);
    }

    /**
     * Handles named colors, currentColor-like keywords, rgb values, color functions and
     * system-color identifiers; anything else gives null.
     */
    private Color convertCssValue(CSSValueImpl value, BlockBox contextLayoutBox, float opacity) throws DallaTorException {
        if (value != null) {
            if (value.isCSSColorString()) {
                // The numerical string value is offset by 9 to index the named-color table, so the
                // table order must match those constants.
                final Color color = getNamedColors()[value.getNumericalStringValue() - 9];
                if (color == null) {
                    return null;
                }
                float[] components = color.getColorComponents(null);
                // The named color's alpha is multiplied by the requested opacity.
                return colorFromValues(components[0], components[1], components[2], (color.getAlpha() / 255f) * opacity);
            } else if (value.isNumericalStringValue((short) 162)) {
                // use the color of the nearest ancestor that does not have this keyword
                CSSValueImpl cssValue = null;
                BlockBox layoutBox = contextLayoutBox;
                // Walks up the ancestors; if all use the keyword, or there is no box, the initial
                // value of color is used.
                while (layoutBox != null) {
                    cssValue = layoutBox.getComputedStyle().getPropertyCSSValueSimple(CssProperty.COLOR);
                    if (!cssValue.isNumericalStringValue((short) 162)) {
                        break;
                    }
                    cssValue = null;
                    layoutBox = layoutBox.getParent();
                }
                if (cssValue == null) {
                    return parseColorSafely(CssProperty.COLOR.getInitialValue(), contextLayoutBox, opacity);
                } else {
                    return convertCssValue(cssValue, contextLayoutBox, opacity);
                }
            } else if (value.getPrimitiveType() == CSSPrimitiveValue.CSS_RGBCOLOR) {
                final RGBColorImpl color = (RGBColorImpl) value.getRGBColorValue();
                // A component of an unsupported type scales to -1, and a failing conversion yields
                // null through the fall-through below.
                try {
                    return colorFromRgbaFloats(
                            scalePrimitive(color.getRed(), false), scalePrimitive(color.getGreen(), false),
                            scalePrimitive(color.getBlue(), false), scalePrimitive(color.getAlpha(), true) * opacity);
                } catch (Exception e) {
                    // an invalid color yields no color
                }
            } else if (value.getPrimitiveType() == 32767) {
                final String function = value.getStringValue();

                // Each function needs its last required parameter; missing optional alpha defaults
                // to 1.
                if (function.equalsIgnoreCase("rgba") && value.getParameter(2) != null) {
                    return colorFromRgbaFloats(
                            scaleUnit(value.getParameter(0), 255),
                            scaleUnit(value.getParameter(1), 255),
                            scaleUnit(value.getParameter(2), 255),
                            parseAlphaUnit(value.getParameter(3)) * opacity);
                }
                // CMYK components use max 1, so plain numbers are fractions and 50% also gives
                // 0.5.
                if (function.equalsIgnoreCase("cmyk") && value.getParameter(3) != null) {
                    return colorFromCmykFloats(
                            scaleUnit(value.getParameter(0), 1),
                            scaleUnit(value.getParameter(1), 1),
                            scaleUnit(value.getParameter(2), 1),
                            scaleUnit(value.getParameter(3), 1),
                            parseAlphaUnit(value.getParameter(4)) * opacity);
                }
                if ((function.equalsIgnoreCase("gray") || function.equalsIgnoreCase("grey")) && value.getParameter(0) != null) {
                    return colorFromGray(
                            scaleUnit(value.getParameter(0), 1),
                            parseAlphaUnit(value.getParameter(1)) * opacity);
                }
                if ((function.equalsIgnoreCase("hsl") || function.equalsIgnoreCase("hsla")) && value.getParameter(2) != null) {
                    // Saturation and lightness scale by 255 for plain numbers, so 50% gives 0.5
                    // and 128 gives about 0.502.
                    return colorFromHslFloats(
                            parseHueUnit(value.getParameter(0)),
                            scaleUnit(value.getParameter(1), 255),
                            scaleUnit(value.getParameter(2), 255),
                            parseAlphaUnit(value.getParameter(3)) * opacity);
                }
                if ((function.equalsIgnoreCase("-ro-spot") || function.equalsIgnoreCase("-ro-separation")) && value.getParameter(1) != null) {
                    String spotName = value.getParameter(0).getStringValue();
                    LexicalUnitImpl baseColorPart = (LexicalUnitImpl) value.getParameter(1);

                    float tint = 1.0f;
                    Color baseColor;
                    // A numeric second parameter is the tint and the base color moves to the
                    // third; a missing third gives null.
                    if (baseColorPart.isNumber()) {
                        tint = scaleUnit(baseColorPart, 1);
                        baseColorPart = (LexicalUnitImpl) value.getParameter(2);
                        if (baseColorPart == null) {
                            return null;
                        }

                        baseColor = parseCssValueInContext(new CSSValueImpl(baseColorPart), contextLayoutBox);
                    } else {
                        baseColor = parseCssValueInContext(new CSSValueImpl(baseColorPart), contextLayoutBox);
                    }
                    // A base color that failed to parse is null here and gives no color.
                    if (baseColor == null) {
                        return null;
                    }
                    return applySpotColor(spotName, tint, baseColor);
                }
                if (function.equalsIgnoreCase("-ro-contextColor")) {
                    // Resolves only when a provider has already been created through
                    // getContextColorProvider and a box is given.
                    if (contextColorProvider != null && contextLayoutBox != null) {
                        return contextColorProvider.getColor(value, contextLayoutBox);
                    } else {
                        return null;
                    }
                }
            } else if (value.getPrimitiveType() == CSSPrimitiveValue.CSS_IDENT) {
                // Identifiers are taken as system color names; an unknown name gives null.
                return parseSystemColor(value.getStringValue());
            }
        }
        return null;
    }

    private static final float parseAlphaUnit(LexicalUnit value) {
        return value == null ? 1 : scaleUnit(value, 1);
    }

    private Color parseSystemColor(String name) throws DallaTorException {
        final String colorString = CSSStyleDeclarationImplStatics.getSystemColor(name);
        return colorString == null ? null : parseCssValueInContext(new CSSValueImpl(colorString), null);
    }

    /**
     * For integers and reals max is the full value; percentages always scale by 100.
     */
    private static float scaleUnit(LexicalUnit cssUnit, int max) {
        return clampScaled(cssUnit.getLexicalUnitType(), cssUnit.getFloatValue(), max);
    }

    /**
     * For alpha a plain number is already 0..1; for channels it is 0..255.
     */
    private static float scalePrimitive(CSSPrimitiveValue value, boolean alpha) {
        switch (value.getPrimitiveType()) {
            case CSSPrimitiveValue.CSS_NUMBER:
                return clampScaled(LexicalUnit.SAC_REAL, value.getFloatValue(CSSPrimitiveValue.CSS_NUMBER), alpha ? 1 : 255);
            case CSSPrimitiveValue.CSS_PERCENTAGE:
                // The third argument is ignored for percentages; clampScaled always uses 100 for
                // them.
                return clampScaled(LexicalUnit.SAC_PERCENTAGE, value.getFloatValue(CSSPrimitiveValue.CSS_PERCENTAGE), 100);
            default:
                return -1;
        }
    }

    private static float clampScaled(short unitType, float unitValue, int percentMax) {
        // Zero and negative values become 0 before the unit type is checked.
        if (unitValue <= 0) {
            return 0;
        }

        int max;
        switch (unitType) {
            case LexicalUnit.SAC_INTEGER:
            case LexicalUnit.SAC_REAL:
                max = percentMax;
                break;
            case LexicalUnit.SAC_PERCENTAGE:
                max = 100;
                break;
            default:
                return 0;
        }

        // Values at or above max saturate at 1: 300 with max 255 gives 1, and 51 gives 0.2.
        if (unitValue >= max) {
            return 1;
        } else {
            return unitValue / max;
        }
    }

    private static float parseHueUnit(LexicalUnit value) {
        double max;
        switch (value.getLexicalUnitType()) {
            case LexicalUnit.SAC_DEGREE:
            case LexicalUnit.SAC_INTEGER:
            case LexicalUnit.SAC_REAL:
                max = 360;
                break;
            case LexicalUnit.SAC_PERCENTAGE:
                // Percent hue is clamped, not wrapped, so 150% becomes 1.
                return clampScaled(LexicalUnit.SAC_PERCENTAGE, value.getFloatValue(), 100);

            case LexicalUnit.SAC_RADIAN:
                max = 2 * Math.PI;
                break;
            case LexicalUnit.SAC_GRADIAN:
                max = 400;
                break;
            case 9022:
                max = 1;
                break;
            default:
                return 0;
        }

        // Wraps the hue into one turn and keeps it positive: -90 degrees gives 270, which is 0.75.
        double val = value.getFloatValue() % max;
        if (val < 0) {
            val += max;
        }

        return (float) (val / max);
    }

    // Converts normalized HSL components to RGB components.
    private static float[] hslToRgb(float h, float s, float l) {
        /* If s=0, define r, g, and b to equal l; l is in the closed interval [0, 1] */

        h = h % 1f;
        // Clamp saturation and lightness to [0, 1].
        if (s < 0) {
            s = 0;
        }
        if (s > 1) {
            s = 1;
        }
        if (l < 0) {
            l = 0;
        }
        if (l > 1) {
            l = 1;
        }

        // Negative hue from the remainder is moved into 0..1.
        if (h < 0) {
            h = 1 + h;
        }

        float p = 0;
        float q;
        // Standard HSL step: q is the upper channel level and p = 2l - q the lower; l 0.5 with s 1
        // gives q 1 and p 0.
        if (l < 0.5) {
            q = l * (1f + s);
        } else {
            q = l + s - l * s;
        }

        p = 2 * l - q;
        // Red, green and blue sample the hue offset by +1/3, 0 and -1/3 of a turn.
        float r = Math.max(0, hueToChannel(p, q, h + 1f / 3f));
        float g = Math.max(0, hueToChannel(p, q, h));
        float b = Math.max(0, hueToChannel(p, q, h - 1f / 3f));
        return new float[]{r, g, b};
    }

    private static float hueToChannel(float p, float q, float t) {
        // t is wrapped once into 0..1; the callers' offsets never exceed one turn either way.
        if (t < 0f) {
            t += 1f;
        }
        if (t > 1f) {
            t -= 1f;
        }

        float f;
        // Piecewise ramp: rising in the first sixth, flat at q until one half, falling until two
        // thirds, then p.
        if (t * 6 < 1) {
            f = (p + (q - p) * t * 6);
        } else if (t * 2f < 1) {
            f = q;
        } else if (t * 3f < 2) {
            f = p + (q - p) * (2f / 3f - t) * 6f;
        } else {
            f = p;
        }
        return f;
    }

    /**
     * Converts the supplied sRGB color components into the ICC color space.
     *
     * @param comp the components
     * @return a float array containing the components in the ICC color
     * space, or the same array if ICC is not in use
     */
    private float[] toIccSpace(float... comp) {
        if (iccColorSpace == null) {
            return comp;
        }

        // Requires exactly three sRGB components once a profile is set.
        if (comp == null || comp.length != 3) {
            throw new java.lang.IllegalArgumentException();
        }

        float[] xyz = srgbSpace.toCIEXYZ(comp);
        return iccColorSpace.fromCIEXYZ(xyz);
    }

    /**
     * Converts the supplied ICC color components into the sRGB color space.
     *
     * @param comp the components
     * @return a float array containing a set of RGB components, or the same array
     * if ICC is not in use
     */
    private float[] fromIccSpace(float... comp) {
        if (iccColorSpace == null) {
            return comp;
        }

        // Requires exactly four components once a profile is set.
        if (comp == null || comp.length != 4) {
            throw new java.lang.IllegalArgumentException();
        }

        float[] xyz = iccColorSpace.toCIEXYZ(comp);

        return srgbSpace.fromCIEXYZ(xyz);
    }

    /**
     * A convenience method for creating an RGB color directly from the components
     * supplied.
     *
     * @param comp the color components, either in rgb or rgba format, with each
     *             component a float value of 0 (min) and 1 (max)
     * @return the color, or null if the number of components is not 3 or 4
     */
    protected Color createRgbColor(float... comp) {
        // Component values outside 0..1 make the Color constructor throw.
        if (comp.length < 3 || comp.length > 4) {
            return null;
        }

        return colorCache.intern(new Color(comp[0], comp[1], comp[2], comp.length == 4 ? comp[3] : 1f));
    }

    /**
     * A convenience method for creating a CMYK color in the ICC color space, or
     * in {@link CmykColorSpace#INSTANCE} if none is set.
     *
     * @param comp the color components, either in cmyk or cmyka format, with each
     *             component a float value of 0 (min) and 1 (max)
     * @return the color, or null if the number of components is not 4 or 5
     */
    protected Color createIccColor(float... comp) {
        if (comp.length < 4 || comp.length > 5) {
            return null;
        }

        ColorSpace cs = iccColorSpace != null ? iccColorSpace : CmykColorSpace.INSTANCE;

        // Alpha is passed separately from the four color components.
        return colorCache.intern(new CustomColor(cs, new float[]{comp[0], comp[1], comp[2], comp[3]}, comp.length == 5 ? comp[4] : 1f));
    }

    /**
     * Returns the ICC color space created from the profile, or null if no
     * profile is set.
     *
     * @return the ICC color space, if any
     */
    protected ICC_ColorSpace getIccColorSpace() {
        return iccColorSpace;
    }

    /**
     * Returns the given color unchanged. Subclasses may override this to adjust
     * colors.
     *
     * @param color the color to apply any modifications to
     * @return the (modified) color specified by {@code color}
     */
    protected Color passThroughColor(Color color) {
        return color;
    }

    /**
     * Creates a converter that writes the pixels of the given color model in the
     * output color mode. A direct converter is returned when no conversion
     * between RGB and CMYK is needed.
     *
     * @param model           the color model of the source pixels
     * @param forceConversion true to convert even if ICC support is disabled
     * @param forceRgb        true to write RGB pixels regardless of the color mode
     * @return the pixel converter
     */
    public PixelConverter createPixelConverter(ColorModel model, boolean forceConversion, boolean forceRgb) {
        ColorSpace colorSpace = model.getColorSpace();
        // A direct converter is used when no conversion is enabled, the model has no space, or the
        // source is already of the kind to be written.
        if (!iccEnabled && !forceConversion || colorSpace == null
                || colorMode == 1 && !forceRgb && colorSpace.getType() != ColorSpace.TYPE_RGB
                || (colorMode == 0 || forceRgb) && colorSpace.getType() != ColorSpace.TYPE_CMYK) {
            return new PixelConverter(model.getNumColorComponents());
        }
        // true when RGB pixels are written as CMYK, false when CMYK pixels are written as RGB
        boolean toCmyk = !forceRgb && colorMode == 1;
        // A source space with no managed form falls back to the default space of the side being
        // converted from.
        ColorSpace sourceSpace = ImageUtil2.filterColorSpace(colorSpace, false);
        if (sourceSpace == null) {
            // The ICC space may be null here, which makes the converter fall back to the unmanaged
            // conversion.
            sourceSpace = toCmyk ? ImageUtil2.sRGBSpace : iccColorSpace;
        }
        ColorSpace targetSpace = toCmyk ? iccColorSpace : ImageUtil2.sRGBSpace;
        return new PixelConverter(toCmyk, sourceSpace, targetSpace);
    }

    /**
     * Creates a new converter with the same settings.
     *
     * @return the copy
     */
    public CssColorConverter copy() {
        // Rebuilds the ICC space from the profile, so the copy gets its own space, parser and
        // color cache.
        return new CssColorConverter(colorMode, alphaEnabled, iccColorSpace != null ? iccColorSpace.getProfile() : null, iccEnabled);
    }


    /**
     * A fast color converter for a specific color model.
     */
    public final class PixelConverter {
        private final ColorSpace sourceSpace;
        private final ColorSpace targetSpace;
        /**
         * Conversion results per quantized pixel, kept only for managed conversion; not
         * synchronized.
         */
        private final HashMap<Integer, byte[]> pixelCache;
        private final boolean direct;
        private final boolean passThrough;
        private final boolean fourComponents;
        private final int componentCount;

        /**
         * Create a new direct converter that just puts all values directly into the
         * destination.
         *
         * @param numberOfComponents The number of components to be stored.
         */
        public PixelConverter(int numberOfComponents) {
            direct = true;
            // Direct converters copy componentCount values, so models with any number of
            // components are supported.
            fourComponents = (numberOfComponents > 3);
            passThrough = true;
            sourceSpace = null;
            targetSpace = null;
            pixelCache = null;
            componentCount = numberOfComponents;
        }

        /**
         * Create a new converter for the specified color spaces. If either space is
         * null, the unmanaged conversion between RGB and CMYK is used.
         *
         * @param fourComponents True if the written pixels have four (CMYK) color components.
         * @param src            The source color space
         * @param dst            The destination color space
         */
        public PixelConverter(boolean fourComponents, ColorSpace src, ColorSpace dst) {
            direct = false;
            this.fourComponents = fourComponents;
            // A missing space on either side switches to the unmanaged byte conversions.
            passThrough = (src == null || dst == null);
            sourceSpace = (passThrough ? null : src);
            targetSpace = (passThrough ? null : dst);
            pixelCache = (passThrough ? null : new HashMap<Integer, byte[]>());
            componentCount = fourComponents ? 4 : 3;
        }

        /**
         * Return the number of bytes needed to store one pixel.
         */
        public int getComponentCount() {
            return componentCount;
        }

        /**
         * Whether the converter copies the values directly without converting them.
         */
        public boolean isDirect() {
            return direct;
        }

        /**
         * The color space of the pixels written by <code>writePixel</code>: the
         * given base space for direct converters, otherwise the destination space.
         */
        public ColorSpace getTargetSpace(ColorSpace base) {
            return direct ? base : targetSpace;
        }

        /**
         * Write a pixel into the data buffer.
         * The components may be modified by this method.
         *
         * @param value  The source pixel color value.
         * @param data   The target data array.
         * @param offset The target offset on the data array.
         */
        public final void writePixel(float[] value, byte[] data, int offset) {
            int ri, gi, bi, ai;

            // Direct mode scales each 0..1 value to a byte with rounding: 0.5 becomes 128.
            if (direct) {
                switch (componentCount) {
                    case 1:
                        data[offset] = (byte) (value[0] * 255f + 0.5f);
                        break;
                    case 3:
                        data[offset] = (byte) (value[0] * 255f + 0.5f);
                        data[offset + 1] = (byte) (value[1] * 255f + 0.5f);
                        data[offset + 2] = (byte) (value[2] * 255f + 0.5f);
                        break;
                    case 4:
                        data[offset] = (byte) (value[0] * 255f + 0.5f);
                        data[offset + 1] = (byte) (value[1] * 255f + 0.5f);
                        data[offset + 2] = (byte) (value[2] * 255f + 0.5f);
                        data[offset + 3] = (byte) (value[3] * 255f + 0.5f);
                        break;
                    default:
                        for (int k = 0; k < componentCount; k++) {
                            data[offset + k] = (byte) (value[k] * 255f + 0.5f);
                        }
                        break;
                }
            } else if (passThrough) { // unmanaged conversion between RGB and CMYK
                // fourComponents means CMYK is written, so the source is read as RGB; otherwise as
                // CMYK.
                if (fourComponents) {
                    CmykColorSpace.rgbToCmykBytes(value[0], value[1], value[2], data, offset);
                } else {
                    CmykColorSpace.cmykToRgbBytes(value[0], value[1], value[2], value[3], data, offset);
                }
            } else {
                // Handle colorspace conversion; try to use the cache
                ri = (int) (value[0] * 0xFF + 0.5f);
                gi = (int) (value[1] * 0xFF + 0.5f);
                bi = (int) (value[2] * 0xFF + 0.5f);
                // The fourth slot is alpha only for RGB sources; CMYK sources have K there, which
                // the key leaves out.
                ai = fourComponents ? 0 : (int) (value[3] * 0xFF + 0.5f);

                // Packs each quantized channel into one byte of an int key; an alpha of 128 or
                // more makes the key negative, which still hashes correctly.
                final int key = ri + (gi << 8) + (bi << 16) + (ai << 24);   // possible negative value for alpha
                byte[] array = pixelCache.get(key);
                if (array != null) {
                    System.arraycopy(array, 0, data, offset, componentCount);
                    return;
                }

                // Round the components to the precision of the cache key
                value[0] = ri / (float) (0xFF);
                value[1] = gi / (float) (0xFF);
                value[2] = bi / (float) (0xFF);
                if (!fourComponents) {
                    value[3] = ai / (float) (0xFF);
                }

                float[] convColor = targetSpace.fromCIEXYZ(sourceSpace.toCIEXYZ(value));

                data[offset] = (byte) (convColor[0] * 255f + 0.5f);
                data[offset + 1] = (byte) (convColor[1] * 255f + 0.5f);
                data[offset + 2] = (byte) (convColor[2] * 255f + 0.5f);
                if (fourComponents) {
                    data[offset + 3] = (byte) (convColor[3] * 255f + 0.5f);
                }

                array = new byte[componentCount];
                System.arraycopy(data, offset, array, 0, componentCount);
                // Caches a copy since the data array is written again for later pixels.
                pixelCache.put(key, array);
            }
        }

    }

}
