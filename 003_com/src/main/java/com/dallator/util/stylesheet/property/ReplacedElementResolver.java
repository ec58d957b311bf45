/*
 * Decides which formatter class name, if any, should render an element by reading the propertyName
 * value from a style declaration. resolveElementFormat takes the computed style,
 * resolveFormatClass turns the value into a class name through getFormatName, and FallbackAnalyzer
 * can cancel that choice when an object resource fails to load or reports the unknown content
 * type. A barcode identifier is refined last from the barcode type property. Load results are
 * cached per document in a FallbackAnalyzer kept as document user data.
 */
package com.dallator.util.stylesheet.property;

import com.dallator.css.CSSPropertyConstantsUtil;
import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.security.SecurityContext;
import com.dallator.util.Log;
import com.dallator.util.ResourceType;
import com.dallator.util.css.CssValueUtil;
import com.dallator.w3c.dom.css.CSSPrimitiveValue;
import com.dallator.w3c.dom.css.CSSStyleDeclaration;
import com.dallator.w3c.dom.css.CSSValue;
import com.dallator.w3c.dom.css.ViewCSS;
import com.dallator.w3c.dom.stylesheets.MediaList;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;

import java.io.IOException;
import java.net.URL;
import java.net.URLStreamHandler;
import java.util.LinkedHashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ReplacedElementResolver {

    //
    // Publics
    //

    public static final String propertyName = CssProperty.RO_REPLACEDELEMENT.toString();
    /**
     * Code 1 is the value getFormatName treats as no replacement, returning null for it.
     */
    public static final short defaultValue = 1;
    public static final MediaList mediaList = CssValueUtil.defaultMedia;

    //
    // Privates
    //

    private static final String EMPTY_VALUE = "";

    private static final String IMAGE_FORMATTER_CLASS = "com.dallator.xml.formatters.ImageFormatter";
    private static final String IMAGE_TYPE = "image";

    private static final String BARCODE_FORMATTER_CLASS = "com.dallator.xml.formatters.BarcodeFormatter";
    private static final String BARCODE_FALLBACK_CLASS = "com.dallator.xml.replacedElements.b.d";
    private static final String BARCODE_TYPE = "barcode";

    private static final String QRCODE_FORMATTER_CLASS = "com.dallator.xml.formatters.QrCodeFormatter";
    private static final String QRCODE_TYPE = "qrcode";

    private static final String SVG_FORMATTER_CLASS = "com.dallator.xml.formatters.SVGFormatter";
    private static final String SVG_TYPE = "embedded-svg";

    private static final String MATHML_FORMATTER_CLASS = "com.dallator.xml.formatters.MathMLFormatter";
    private static final String MATHML_TYPE = "embedded-mathml";

    /**
     * Gets the format class of the ro-replacedelement property
     *
     * @param value CSSValue to check for format name
     * @return the format name
     */
    public static final String getFormatName(CSSValue value) {
        String formatname = null;
        if (value != null) {
            // A CSSValueImpl whose numeric code is 1, the default, returns null before any type
            // checks.
            if (value instanceof CSSValueImpl && ((CSSValueImpl) value).getNumericalStringValue() == 1) {
                return formatname;
            }
            if (value.getCssValueType() == CSSValue.CSS_PRIMITIVE_VALUE) {
                CSSPrimitiveValue value2 = (CSSPrimitiveValue) value;
                // A quoted string is taken as a class name as it stands, while an identifier is
                // mapped through formatClassForType; for example image becomes
                // IMAGE_FORMATTER_CLASS.
                if (value2.getPrimitiveType() == CSSPrimitiveValue.CSS_STRING) {
                    formatname = value2.getStringValue();
                } else if (value2.getPrimitiveType() == CSSPrimitiveValue.CSS_IDENT) {
                    formatname = formatClassForType(value2);
                }
                // formatClassForType returns the empty string for unknown identifiers, and a
                // quoted string can be empty too; both become null so callers see one no-format
                // case.
                if (formatname == null || formatname.length() == 0) {
                    formatname = null;
                }
            }
        }
        return formatname;
    }

    /**
     * Same as resolveFormatClass with no log, so load failures found by the fallback check go
     * unreported.
     */
    public static final String getFormatClass(CSSStyleDeclaration style, Node context) {
        return resolveFormatClass(style, context, null);
    }

    public static final String resolveFormatClass(CSSStyleDeclaration style, Node context, Log log) {
        String formatname = null;
        if (style != null) {
            CSSValue value = style.getPropertyCSSValue(propertyName);
            if (value != null) {
                formatname = getFormatName(value);
                // The fallback check acts only for the ObjectFormatter class name; the RO_SOURCE
                // value is cast to CSSValueImpl, and a fallback result clears the name to null.
                if (formatname != null && !FallbackAnalyzer.shouldFallback(formatname, (CSSValueImpl) style.getPropertyCSSValue(CssProperty.RO_SOURCE.toString()), context, log)) {
                    // The CSS text is compared rather than the resolved name, so this replaces the
                    // fallback class that formatClassForType chose with one picked from the
                    // barcode type.
                    if (value.getCssText().equalsIgnoreCase(BARCODE_TYPE)) {
                        formatname = getBarcodeFormatClass(style);
                    }
                } else {
                    formatname = null;
                }
            }
        }
        return formatname;
    }

    private static final String getBarcodeFormatClass(CSSStyleDeclaration style) {
        CSSValue barcodeTypeValue = style.getPropertyCSSValue(CssProperty.RO_BARCODE_TYPE.toString());
        // The numeric code of the barcode type's CSS text must be 536 to get
        // BARCODE_FORMATTER_CLASS; a missing property or any other code keeps the fallback class.
        if (barcodeTypeValue != null && CSSPropertyConstantsUtil.getNumericalPropertyValue(barcodeTypeValue.getCssText()) == 536) {
            return BARCODE_FORMATTER_CLASS;
        } else {
            return BARCODE_FALLBACK_CLASS;
        }
    }

    public static final String resolveElementFormat(Element element, String pseudoElement, ViewCSS view) {
        // The view must not be null, and the element also serves as the context node for the
        // fallback check.
        return getFormatClass(view.getComputedStyle(element, pseudoElement), element);
    }

    //
    // Privates
    //

    private static String formatClassForType(CSSPrimitiveValue value) {
        // Identifiers are compared ignoring case, so IMAGE and Image both map to the image
        // formatter; getStringValue must not return null here.
        String className;
        String stringValue = value.getStringValue();
        if (stringValue.equalsIgnoreCase(IMAGE_TYPE)) {
            className = IMAGE_FORMATTER_CLASS;
        } else if (stringValue.equalsIgnoreCase(BARCODE_TYPE)) {
            // set the barcode fallback formatter
            className = BARCODE_FALLBACK_CLASS;
        } else if (stringValue.equalsIgnoreCase(QRCODE_TYPE)) {
            // set the qrcode formatter
            className = QRCODE_FORMATTER_CLASS;
        } else if (stringValue.equalsIgnoreCase(SVG_TYPE)) {
            // set the svg Formatter
            className = SVG_FORMATTER_CLASS;
        } else if (stringValue.equalsIgnoreCase(MATHML_TYPE)) {
            // set the MathML Formatter
            className = MATHML_FORMATTER_CLASS;
        } else {
            // unknown type, set the class to the empty string.
            className = EMPTY_VALUE;
        }
        return className;
    }

    /**
     * One instance lives per document as user data under FALLBACK_ANALYZER_KEY, keeping the log it
     * was first created with and a cache from absolute URL to whether the resource should trigger
     * fallback.
     */
    private static final class FallbackAnalyzer {

        private static final String FALLBACK_ANALYZER_KEY = "ObjectFallbackAnalyzer";
        private static final String UNKNOWN_CONTENT_TYPE = "application/x-unknown";
        private static final String LOAD_FAILURE_MESSAGE = "Object %%url%% could not be loaded";

        /**
         * Access-ordered with initial capacity 4 and no eviction, so each distinct URL stays
         * cached for the analyzer's lifetime.
         */
        private final LinkedHashMap<String, Boolean> urlCache = new LinkedHashMap<String, Boolean>(4, 0.75f, true);
        private final Log log;

        private FallbackAnalyzer(Log log) {
            this.log = log;
        }

        public static final boolean shouldFallback(String formatName, CSSValueImpl srcValue, Node context, Log log) {
            // All four conditions must hold; otherwise no fallback is reported, so elements
            // outside a PSVIDocumentImplExt and formats other than ObjectFormatter keep their
            // class.
            if (srcValue != null && context instanceof Element && context.getOwnerDocument() instanceof PSVIDocumentImplExt && "com.dallator.xml.formatters.ObjectFormatter".equals(formatName)) {
                String type = ((Element) context).getAttribute("type");
                // A type attribute equal to the unknown content type forces fallback with no
                // loading and no caching.
                if (UNKNOWN_CONTENT_TYPE.equals(type)) {
                    return true;
                }
                PSVIDocumentImplExt document = (PSVIDocumentImplExt) context.getOwnerDocument();
                FallbackAnalyzer analyzer = (FallbackAnalyzer) document.getUserData(FALLBACK_ANALYZER_KEY);
                if (analyzer == null) {
                    analyzer = new FallbackAnalyzer(log);
                    // Later calls for the same document reuse this analyzer, so the log given here
                    // is the one used for all its warnings.
                    document.setUserData(FALLBACK_ANALYZER_KEY, analyzer, null);
                }
                return analyzer.isUnloadable(srcValue, context, type, document.getURLStreamHandler());
            }
            return false;
        }

        private final boolean isUnloadable(CSSValueImpl srcValue, Node context, String mimeType, URLStreamHandler handler) {
            if (srcValue != null && (srcValue.isURI() || srcValue.isString())) {
                String objectURL = srcValue.getStringValue();
                try {
                    // Resolves the source against the node's base URI so relative and absolute
                    // forms of one resource share a cache key; a resolution failure is logged with
                    // the raw text and forces fallback without caching.
                    objectURL = SecurityContext.untrusted().newURL(context.getBaseURI(), objectURL, handler).toExternalForm();
                } catch (Exception e) {
                    warnLoadFailure(objectURL, e);
                    return true;
                }
                Boolean result = urlCache.get(objectURL);
                if (result == null) {
                    try {
                        result = isUnknownContentType(objectURL, handler, mimeType);
                    } catch (IOException e) {
                        // An I/O failure counts as unloadable and is cached too, so the same URL
                        // is neither retried nor warned about again.
                        result = true;
                        warnLoadFailure(objectURL, e);
                    }
                    urlCache.put(objectURL, result);
                }
                return result;
            } else {
                return false;
            }
        }

        private static final boolean isUnknownContentType(String objectURL, URLStreamHandler handler, String mimeType) throws IOException {
            // Builds the URL through the untrusted context for OBJECT resources, then asks the
            // trusted context for its content type; only an exact match with the unknown content
            // type gives true.
            URL url = SecurityContext.untrusted().withResourceType(ResourceType.OBJECT).getCleanURL(SecurityContext.inert().newURL(objectURL), handler);
            String contentType = SecurityContext.trusted().getContentType(url);
            if (UNKNOWN_CONTENT_TYPE.equals(contentType)) {
                return true;
            } else {
                return false;
            }
        }

        private final void warnLoadFailure(String objectURL, Exception e) {
            // Without a log, failures still lead to fallback but are reported nowhere.
            if (log != null) {
                log.resourceWarning(ResourceType.OBJECT, LOAD_FAILURE_MESSAGE, objectURL, e);
            }
        }
    }
}
