/*
 * Converts a format value made by one kind of format into a value for the target format given to
 * the constructor. map chooses the route from the runtime types of the input value and of the
 * target. When source and target are the same kind, the text goes straight to the target's
 * fromValue. When they differ, the text is parsed as a CSS value and rebuilt by toFormat.
 * Unparsable text or an unsupported combination gives null.
 */
package com.dallator.edf.format;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.parser.CssParser;
import com.dallator.util.css.CssUtil;

import com.dallator.w3c.css.sac.CSSException;
import com.dallator.w3c.css.sac.CSSParseException;
import com.dallator.w3c.css.sac.ErrorHandler;

/**
 * The <code>CssFormatConverter</code> converts CSS formats.
 */
public class CssFormatConverter implements FormatMapper {

    private final FormatBase format;

    /**
     * Creates a new <code>CssFormatConverter</code> for the given format.
     */
    public CssFormatConverter(FormatBase format) {
        this.format = format;
    }

    /**
     * @see com.dallator.edf.format.FormatMapper#map(com.dallator.edf.format.FormatValue)
     */
    public FormatValue map(FormatValue format) {
        // The parameter shadows the field: format is the value being converted and this.format is
        // the target, so a NamedFormat going to an AttributeFormat target is only passed through
        // the target's fromValue.
        if (format instanceof NamedFormat) {
            if (this.format instanceof AttributeFormat) {
                return this.format.fromValue(format.getValueText());
            } else if (this.format instanceof PropertyFormat) {
                 return toFormat(parseWithUnit(format.getValueText()));
            }
        } else if (format instanceof FormatAttribute) {
            if (this.format instanceof PropertyFormat) {
                return this.format.fromValue(format.getValueText());
            } else if (this.format instanceof AttributeFormat) {
                 return toFormat(parseCssValue(format.getValueText()));
            }
        }
        // Reached for a null source, any other source type, or a target that is neither
        // AttributeFormat nor PropertyFormat.
        return null;
    }

    /**
     * Parses the given <code>text</code> as a CSS value string, appending a
     * unit unless it is a percentage.
     */
    private CSSValueImpl parseWithUnit(String text) {
        // Text ending in % is parsed as it is; any other text first gets the suffix for primitive
        // type 0.
        if (!text.endsWith("%")) {
            text = text + CssUtil.unitSuffix((short) 0);
        }
        return parseCssValue(text);
    }

    /**
     * Parses the given <code>text</code> as a CSS value string.
     */
    private CSSValueImpl parseCssValue(String text) {
        try {
            CssParser p = new CssParser();
            p.setErrorHandler(new SilentErrorHandler());
            return (CSSValueImpl) p.parsePropertyValue(CssUtil.toInputSource(text));
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    /**
     * Creates a <code>FormatValue</code> for the this format using the given
     * <code>cssValue</code>.
     */
    private FormatValue toFormat(CSSValueImpl cssValue) {
        // Only primitive values convert. For an AttributeFormat target, an absolute length is
        // rounded to a bare integer: a float of 12.6 becomes "13". Relative lengths and
        // percentages keep the float plus their unit suffix. A PropertyFormat target keeps the
        // float and suffix for both kinds.
        if (cssValue != null && cssValue.isPrimitiveValue()) {
            short primitiveType = cssValue.getPrimitiveType();
            if (format instanceof AttributeFormat) {
                if (cssValue.isRelativeLengthOrPercentage()) {
                    return format.fromValue(
                        cssValue.getFloatValue(primitiveType)
                        + CssUtil.unitSuffix(primitiveType)
                    );
                } else if (cssValue.isAbsoluteLength()) {
                    return format.fromValue(
                        "" + Math.round(cssValue.getFloatValue(primitiveType))
                    );
                }
            } else if (format instanceof PropertyFormat) {
                if (cssValue.isRelativeLengthOrPercentage() || cssValue.isAbsoluteLength()) {
                    return format.fromValue(
                        cssValue.getFloatValue(primitiveType)
                        + CssUtil.unitSuffix(primitiveType)
                    );
                }
            }
        }
        return null;
    }

    /**
     * All three callbacks are empty, so the parser reports nothing through this handler.
     */
    final class SilentErrorHandler implements ErrorHandler {
        public void error(CSSParseException exception) throws CSSException {
        }

        public void fatalError(CSSParseException exception) throws CSSException {
        }

        public void warning(CSSParseException exception) throws CSSException {
        }
    }
}
