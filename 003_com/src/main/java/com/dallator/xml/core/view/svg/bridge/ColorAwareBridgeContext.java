/*
 * Builds Batik color values for SVG color properties and resolves SVG references for the bridge.
 * parseColor turns the parser's lexical units back into one color string with appendLexicalUnits.
 * It picks black as the fallback for fill and stop-color and hands both to createColorValue, which
 * subclasses may override. Each ColorValue later turns that text into an AWT Color through the
 * shared color context's converter and factory, caching results in the user agent's named-color
 * map when there is one. The context also supplies a document bridge that exposes the context, and
 * a URI resolver that can fall back to a plain href attribute.
 */
package com.dallator.xml.core.view.svg.bridge;

import com.dallator.apache.batik.bridge.BridgeContext;
import com.dallator.apache.batik.bridge.DocumentBridge;
import com.dallator.apache.batik.bridge.DocumentLoader;
import com.dallator.apache.batik.bridge.SVGDocumentBridge;
import com.dallator.apache.batik.bridge.URIResolver;
import com.dallator.apache.batik.bridge.UserAgent;
import com.dallator.apache.batik.bridge.svg12.SVG12BridgeContext;
import com.dallator.apache.batik.bridge.svg12.SVG12URIResolver;
import com.dallator.util.TextUtils;
import com.dallator.util.css.CssValues;
import com.dallator.util.dom.NodeUtils;
import com.dallator.w3c.css.sac.LexicalUnit;
import com.dallator.w3c.dom.svg.SVGDocument;
import com.dallator.w3c.dom.svg.SVGURIReference;
import com.dallator.xml.core.color.ColorConverter;
import com.dallator.xml.core.color.ColorContext;
import com.dallator.xml.core.color.ColorFactory;

import java.awt.Color;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Bridge context implementation. <tt>ColorAwareBridgeContext</tt>
 * implements the color parsing of the Batik bridge context.
 * The class ColorAwareBridgeContext handles all colors by using
 * a special set of color-management related methods and instances.
 *
 */
public class ColorAwareBridgeContext extends SVG12BridgeContext implements CustomColors.CustomColorParser {

    /**
     * Holds the result of copy() on the constructor's color context; every color value created by
     * this bridge context shares this one instance.
     */
    protected final ColorContext   colorContext;

    public ColorAwareBridgeContext(UserAgent userAgent, DocumentLoader documentLoader, ColorContext colorSpace) {
        super(userAgent, documentLoader);
        colorContext = colorSpace.copy();
    }

    @Override
    public CustomColors.CustomColorValue parseColor(LexicalUnit value, Node element, String prop) {
        // Only fill and stop-color get a fallback, compared case-insensitively after trimming.
        // Other properties keep null, so text that parses to no color makes getColor return null.
        String fallback = null;
        if ((prop != null) && (prop.trim().equalsIgnoreCase(FILL_PROPERTY) || prop.trim().equalsIgnoreCase("stop-color"))) {
            fallback = "black";
        }
        // Example: a parsed rgb(255, 0, 0) becomes the text "rgb(255, 0, 0)" before it is wrapped,
        // since each comma drops the space before it and gets one after it.
        return createColorValue(appendLexicalUnits(value, new StringBuilder()).toString(), fallback);
    }

    /**
     *  Create custom color value describing passed parameters.
     *
     */
    protected CustomColors.CustomColorValue createColorValue(String text, String fallback) {
        // Named colors from an SvgUserAgent double as the value cache; with any other user agent
        // the map is null and getColor parses on every call.
        Map<String, Color> colors = userAgent instanceof SvgUserAgent ? ((SvgUserAgent)userAgent).getNamedColors() : null;
        return new ColorValue(text, colorContext, fallback, colors);
    }

    /**
     * Basic custom color value implementation calculates colors using current ColorContext.
     *
     */
    public static class ColorValue extends CustomColors.CustomColorValue {

        public ColorValue(String cssText, ColorContext colorSpace, String fallback, Map<String, Color> colorCache) {
            this.cssText    = cssText;
            this.colorSpace = colorSpace;
            this.fallbackColor = fallback;
            this.colorCache = colorCache;
        }

        @Override
        public final String getCssText() {
            return cssText;
        }

        /**
         * Calculate effective RGBA color including resolving of 'none' color
         * directly.
         *
         */
        @Override
        public Color getColor(float alpha, Element element) {
            // Null text is read as empty; the trimmed text "none" means no paint and returns null
            // before any cache lookup or parsing.
            String cssText = TextUtils.toStringOrEmpty(getCssText()).trim();
            if (cssText.equals("none")) {
                return null;
            }
            Color color = null;
            if (colorCache != null) {
                // The first lookup uses the unresolved text, so a hit skips resolveCssText
                // entirely. Alpha and fallback are part of the key, so the same text with alpha
                // 0.5 and 1.0 is cached separately.
                color = colorCache.get(cacheKey(cssText, alpha));
                if (color != null) return color;
            }
            ColorConverter converter = colorSpace.getColorConverter();
            ColorFactory   factory   = colorSpace.getColorFactory();
            // Subclasses may map the text per element; a null result skips parsing and leaves
            // color null, so only the fallback can apply.
            if ((cssText = resolveCssText(element)) != null) {
                cssText = cssText.trim();
                if (cssText.equals("none")) {
                    return null;
                }
                // A second lookup under the resolved text is needed because an overriding
                // resolveCssText can return text different from the raw one.
                if (colorCache != null) {
                    color = colorCache.get(cacheKey(cssText, alpha));
                    if (color != null) return color;
                }
                color = converter.cachedColor(factory.parseStringWithAlpha(cssText, alpha));
            }
            // Fallback colors are returned at once and are never stored in the cache.
            if ((color == null) && (fallbackColor != null)) {
                return converter.cachedColor(factory.parseStringWithAlpha(fallbackColor, alpha));
            }
            if ((colorCache != null) && (color != null)) {
                // The entry is stored under the resolved text, not the raw one, so a later call
                // with the same raw text can hit at the second lookup.
                colorCache.put(cacheKey(cssText, alpha), color);
            }
            return color;
        }

        private String cacheKey(String cssText, float alpha) {
            // Example: text "red", alpha 0.5 and fallback "black" give the key "red;0.5;black";
            // without a fallback the last part is empty, as in "red;0.5;".
            return cssText + ";" + alpha + ";" + TextUtils.toStringOrEmpty(fallbackColor);
        }

        /**
         * Method may be overwritten if css text values may vary.
         * Base implementation simply returns current css text value.
         *
         */
        protected String resolveCssText(Element element) {
            return getCssText();
        }

        @Override
        public String toString() {
            return getCssText();
        }

        private final   String          cssText;
        private final   ColorContext    colorSpace;
        private final   String          fallbackColor;
        private final   Map<String, Color> colorCache;

    }

    /**
     * Method reads lexicalUnits into a String representation for later
     * color parsing.
     *
     */
    private static StringBuilder appendLexicalUnits(LexicalUnit value, StringBuilder builder) {
        // Walks one chain of units, writing each one followed by a single space so that separate
        // tokens stay apart, and recurses into function parameters.
        while (value != null) {
            switch (value.getLexicalUnitType()) {
                // A comma first strips the space appended after the previous unit, so "a , b" is
                // written as "a, b".
                case 0: { // comma operator
                    while (builder.charAt(builder.length() - 1) == ' ') builder.deleteCharAt(builder.length() - 1);
                    builder.append(",");
                } break;
                case 13: { // integer
                    builder.append(value.getIntegerValue());
                } break;
                case 14: { // real
                    builder.append(CssValues.formatFloat(value.getFloatValue()));
                } break;
                case 23: { // percentage
                    builder.append(CssValues.formatFloat(value.getFloatValue()));
                    builder.append("%");
                } break;
                case 27: // rgb color
                case 41: { // function
                    builder.append(value.getFunctionName());
                    if ("rgb".equals(value.getFunctionName())) {
                        // more than five parameter units (values and commas) means an alpha value is given
                        LexicalUnit temp = value.getParameters();
                        // Example: rgb(0, 0, 0, 0.5) has seven parameter units, so counting stops
                        // at the sixth and the name is written as "rgba".
                        int count = 0;
                        while (temp != null) {
                            if (++count > 5) {
                                builder.append("a");
                                break;
                            }
                            temp = temp.getNextLexicalUnit();
                        }
                    }
                    builder.append("(");
                    // Parameters go into the same builder; the recursive call's final trim removes
                    // the space after the last parameter before ")" is appended.
                    appendLexicalUnits(value.getParameters(), builder);
                    builder.append(")");
                } break;
                case 35: { // identifier
                    builder.append(value.getStringValue());
                } break;
                case 36: { // string
                    builder.append("\"").append(value.getStringValue()).append("\"");
                } break;
                // Any other unit type writes nothing but still gets the separating space.
                default:
                    break;
            }
            while (builder.length() > 0 && builder.charAt(builder.length() - 1) == ' ') builder.deleteCharAt(builder.length() - 1);
            builder.append(" ");
            value = value.getNextLexicalUnit();
        }
        while (builder.length() > 0 && builder.charAt(builder.length() - 1) == ' ') builder.deleteCharAt(builder.length() - 1);
        return builder;
    }

    private static final String FILL_PROPERTY = "fill";

    @Override
    public DocumentBridge getDocumentBridge() {
        // A new bridge is returned on each call. ElementStyleStack casts a document's SVG context
        // to this type and reaches the bridge context through getBridgeContext, which returns the
        // inherited ctx field.
        return new BridgeContextDocumentBridge();
    }

    public static class BridgeContextDocumentBridge extends SVGDocumentBridge {

        public BridgeContext getBridgeContext() {
            return ctx;
        }

    }

    @Override
    public URIResolver createURIResolver(SVGDocument doc, DocumentLoader loader) {
        return new SVGURIResolver(doc, loader);
    }

    protected static class SVGURIResolver extends SVG12URIResolver {

        protected SVGURIResolver(SVGDocument doc, DocumentLoader loader) {
            super(doc, loader);
        }

        @Override
        public Node getNode(String uri, Element ref) throws MalformedURLException, IOException, SecurityException {
            // A null or empty resolved href gives null without calling the inherited lookup.
            String href = resolveHref(uri, ref);
            if (TextUtils.isEmpty(href)) return null;
            return super.getNode(href, ref);
        }

        protected String resolveHref(String uri, Element ref) {
            // Only an empty uri on an SVGURIReference element whose href base and animated values
            // are both empty falls back to reading the plain href attribute; every other case
            // keeps uri.
            if (TextUtils.isEmpty(uri) && ref instanceof SVGURIReference) {
                if (TextUtils.isEmpty(((SVGURIReference)ref).getHref().getBaseVal()) &&
                    TextUtils.isEmpty(((SVGURIReference)ref).getHref().getAnimVal())) {
                    return NodeUtils.getNonEmptyAttribute(ref, "href");
                }
            }
            return uri;
        }
    }
}
