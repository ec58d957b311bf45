/*
 * Converts a length Format from one representation into the form of a target descriptor, either
 * attribute or style. When source and target are the same kind, the value text is simply looked up
 * again through the target descriptor. Across kinds, the text is parsed as a CSS value and rebuilt
 * by toFormat. Style targets keep the number and unit. Attribute targets keep relative lengths and
 * percentages with their unit but round absolute lengths to a bare integer. Any other combination,
 * or text that does not parse into a primitive length, gives null.
 */
package com.dallator.edf.format;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.parser.CssParser;
import com.dallator.util.css.CSSToolkit;

import com.dallator.w3c.css.sac.CSSException;
import com.dallator.w3c.css.sac.CSSParseException;
import com.dallator.w3c.css.sac.ErrorHandler;

public class LengthIterator implements FormatIterator {


    //=========================================
    //   Instance Fields
    //=========================================

    private final FormatDescriptor formatDescriptor;


    //=========================================
    //   Constructors
    //=========================================

    public LengthIterator(FormatDescriptor formatDescriptor) {
        this.formatDescriptor = formatDescriptor;
    }


    //=========================================
    //   Interface Implementations
    //=========================================

    // implementation of com.dallator.edf.format.FormatIterator
    public Format next(Format format) {
        if (format instanceof AttributeFormat) {
            if (formatDescriptor instanceof AttributeFormatDescriptor) {
                String text = format.getValueText();
                return formatDescriptor.getFormat(text);
            } else if (formatDescriptor instanceof StyleFormatDescriptor) {
                String text = format.getValueText();
                // Attribute text such as "50" carries no unit, so parseLength adds one before
                // parsing.
                CSSValueImpl cssValue = parseLength(text);
                return toFormat(cssValue);
            } else {
                return null;
            }
        } else if (format instanceof StyleFormat) {
            if (formatDescriptor instanceof StyleFormatDescriptor) {
                String text = format.getValueText();
                return formatDescriptor.getFormat(text);
            } else if (formatDescriptor instanceof AttributeFormatDescriptor) {
                String text = format.getValueText();
                CSSValueImpl cssValue = parseCssValue(text);
                return toFormat(cssValue);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }


    //=========================================
    //   Instance Methods
    //=========================================

    private CSSValueImpl parseLength(String text) {
        // Add unit if necessary.
        if (!text.endsWith("%")) {
            // Text ending in "%" is left as is; any other text gets the unit string that
            // CSSToolkit returns for primitive type 0 appended to it.
            text += CSSToolkit.getUnitString((short) 0);
        }
        return parseCssValue(text);
    }

    private CSSValueImpl parseCssValue(String text) {
        CSSValueImpl cssValue;
        // Any Throwable raised while parsing, including a failed cast of the result, is printed
        // and turned into null, and toFormat maps that null to a null format.
        try {
            CssParser parser = new CssParser();
            parser.setErrorHandler(new EmptyErrorHandler());
            cssValue = (CSSValueImpl) parser.parsePropertyValue(CSSToolkit.createInputSource(text));
        } catch (Throwable t) {
            t.printStackTrace();
            cssValue = null;
        }
        return cssValue;
    }

    private Format toFormat(CSSValueImpl cssValue) {
        // Non-primitive values and the null from a failed parse fall through to the final null.
        if ((cssValue != null) && cssValue.isPrimitiveValue()) {
            short unit = cssValue.getPrimitiveType();
            if (formatDescriptor instanceof AttributeFormatDescriptor) {
                if (cssValue.isRelativeLengthOrPercentage()) {
                    Float value = new Float(cssValue.getFloatValue(unit));
                    // Example: a percentage of 50 gives the Float 50.0, so the text is "50.0"
                    // followed by the unit string for that type.
                    String valueText = value + CSSToolkit.getUnitString(unit);
                    return formatDescriptor.getFormat(valueText);
                } else if (cssValue.isAbsoluteLength()) {
                    // The value is read in its own unit and rounded, and the unit is dropped
                    // rather than converted: 12.6 in any absolute unit becomes "13".
                    long value = Math.round(cssValue.getFloatValue(unit));
                    String valueText = value + "";
                    return formatDescriptor.getFormat(valueText);
                }
            } else if (formatDescriptor instanceof StyleFormatDescriptor) {
                // Style targets keep both relative and absolute lengths, with their unit, as float
                // text.
                if (cssValue.isRelativeLengthOrPercentage() || cssValue.isAbsoluteLength()) {
                    Float value = new Float(cssValue.getFloatValue(unit));
                    String valueText = value + CSSToolkit.getUnitString(unit);
                    return formatDescriptor.getFormat(valueText);
                }
            }
        }

        // Return null in all other cases.
        return null;
    }

    /**
     * Each callback has an empty body, so errors, fatal errors and warnings reported through this
     * handler are dropped without being thrown or printed.
     */
    final class EmptyErrorHandler implements ErrorHandler {

        public void error(CSSParseException exception) throws CSSException {
        }

        public void fatalError(CSSParseException exception) throws CSSException {
        }

        public void warning(CSSParseException exception) throws CSSException {
        }

    }

}
