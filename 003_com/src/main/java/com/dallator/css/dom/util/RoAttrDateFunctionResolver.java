package com.dallator.css.dom.util;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.parser.LexicalUnitImpl;
import com.dallator.util.DateTimeHelper;
import com.dallator.w3c.css.sac.LexicalUnit;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * <code>RoAttrDateFunctionResolver</code> is a helper class which resolves the ro-attr-date() function.
 * The first argument is an identifier containing the attribute name to read the date from; it is required.
 * After a comma follow up to three values used to format the output value (date pattern, time zone name,
 * locale language tag), after a further separator up to three values used to parse the attribute value
 * (date pattern, time zone name, locale language tag). Each of these may be the identifier 'auto' to use the default.
 * A trailing string names the element type of the element or ancestor to read the attribute from.
 * <p>The default locale is English. If the attribute is missing or empty, the result value is <code>null</code>.</p>
 */
public class RoAttrDateFunctionResolver {
    /**
     * Shared date format used for both parsing and output. The output path clones it before
     * changing the time zone.
     */
    private static final String autoKeyword = "auto";
    private static final Locale defaultLocale = Locale.ENGLISH;
    private static final SimpleDateFormat defaultDateFormat = DateTimeHelper.getIsoZoneFormat();

    private static final String stringType = "string";

    public static Result resolve(CSSValueImpl lexicalParameters, Element element) {
        //Attributennamen lesen, das ist das Pflichtfeld
        LexicalUnit lu = lexicalParameters.getFirstLexicalUnit();
        // The first unit must be an identifier naming the attribute. Anything else makes the whole
        // function unresolvable.
        String attrName = getIdentValue(lu);
        if (attrName == null) {
            return null;
        }

        lu = lu.getNextLexicalUnit();

        //Parameter lesen, ggf. per Defaults ersetzen
        String outputPattern = null;
        String outputZoneName = null;
        String outputLocaleTag = null;
        String inputPattern = null;
        String inputZoneName = null;
        String inputLocaleTag = null;

        String elementTypeName = null;

        //Read output pattern
        if (lu != null) {
            // After the attribute name, only a comma may follow. Any other unit rejects the call.
            if (lu.getLexicalUnitType() != LexicalUnit.SAC_OPERATOR_COMMA) {
                return null;
            } else {
                lu = lu.getNextLexicalUnit();
            }
        }
        //fill in parameters
        if (lu != null && lu.getLexicalUnitType() != LexicalUnit.SAC_OPERATOR_COMMA && lu.getLexicalUnitType() != 4) {
            // The identifier auto is kept as null so that the defaults are applied further down.
            if (lu.getLexicalUnitType() == 35 && "auto".equals(lu.getStringValue())) {
                outputPattern = null;
            } else {
                outputPattern = lu.getStringValue();
            }
            lu = lu.getNextLexicalUnit();
        }

        //Read output zone name
        if (lu != null && lu.getLexicalUnitType() != LexicalUnit.SAC_OPERATOR_COMMA && lu.getLexicalUnitType() != 4) {
            if (lu.getLexicalUnitType() == 35 && "auto".equals(lu.getStringValue())) {
                outputZoneName = null;
            } else {
                outputZoneName = lu.getStringValue();
            }
            lu = lu.getNextLexicalUnit();
        }

        //Read output locale
        if (lu != null && lu.getLexicalUnitType() != LexicalUnit.SAC_OPERATOR_COMMA && lu.getLexicalUnitType() != 4) {
            if (lu.getLexicalUnitType() == 35 && "auto".equals(lu.getStringValue())) {
                outputLocaleTag = null;
            } else {
                outputLocaleTag = lu.getStringValue();
            }
            lu = lu.getNextLexicalUnit();
        }

        //Read input pattern
        if (lu != null) {
            // The input group must start with a comma or be skipped by a type-4 unit. Any other
            // unit rejects the call.
            if (lu.getLexicalUnitType() == LexicalUnit.SAC_OPERATOR_COMMA) {
                lu = lu.getNextLexicalUnit();
            } else if (lu.getLexicalUnitType() != 4) {
                return null;
            }
        }
        //fill in parameters
        if (lu != null && lu.getLexicalUnitType() != 4) {
            if (lu.getLexicalUnitType() == 35 && "auto".equals(lu.getStringValue())) {
                inputPattern = null;
            } else {
                inputPattern = lu.getStringValue();
            }
            lu = lu.getNextLexicalUnit();
        }

        //Read input zone name
        if (lu != null && lu.getLexicalUnitType() != 4) {
            if (lu.getLexicalUnitType() == 35 && "auto".equals(lu.getStringValue())) {
                inputZoneName = null;
            } else {
                inputZoneName = lu.getStringValue();
            }
            lu = lu.getNextLexicalUnit();
        }

        //Read input locale
        if (lu != null && lu.getLexicalUnitType() != 4) {
            if (lu.getLexicalUnitType() == 35 && "auto".equals(lu.getStringValue())) {
                inputLocaleTag = null;
            } else {
                inputLocaleTag = lu.getStringValue();
            }
            lu = lu.getNextLexicalUnit();
        }

        //Read element type name
        if (lu != null && lu.getLexicalUnitType() == 4) {
            lu = lu.getNextLexicalUnit();
            if (lu != null && lu.getLexicalUnitType() == 36) {
                elementTypeName = lu.getStringValue().toLowerCase();
            }
        }

        //Element holen, ggf. vom Vorgaenger
        if (elementTypeName != null) {
            // The search starts at the element itself and walks up through its parents. If no
            // match is found, or the match is not an Element, the result is null.
            Node n = element;
            while (n != null && !n.getNodeName().toLowerCase().equals(elementTypeName)) {
                n = n.getParentNode();
            }
            if (!(n instanceof Element)) {
                return null;
            }
            element = (Element) n;
        }

        //Attributwert lesen
        CSSValueImpl strResult = getAttributeValue(element, attrName, stringType);

        // A missing or empty attribute skips all date handling and yields a Result with a null
        // value.
        if (strResult != null) {
            Locale inputLocale = null;
            if (inputLocaleTag != null) {
                inputLocale = CSSParserToolkit.getLocaleFromLanguageTag(inputLocaleTag);
            } else {
                inputLocale = defaultLocale;
            }

            SimpleDateFormat inputDateFormat = null;
            // An invalid pattern or locale throws from the SimpleDateFormat constructor. The
            // exception is ignored and the ISO default format is used instead.
            if (inputPattern != null) {
                try {
                    inputDateFormat = new SimpleDateFormat(inputPattern, inputLocale);
                } catch (Exception ignore) {
                }
            }
            if (inputDateFormat == null) {
                inputDateFormat = defaultDateFormat;
            }
            TimeZone inputTimeZone = DateTimeHelper.getTimeZone(inputZoneName);

            //Attributwert parsen
            Date parsedDate = null;
            try {
                // If parsing fails, parsedDate stays null and strResult keeps the raw attribute
                // text unformatted.
                parsedDate = DateTimeHelper.parseDate(strResult.getStringValue(), inputTimeZone, inputDateFormat);
            } catch (DOMException ex) {
                ex.printStackTrace();
            }
            if (parsedDate != null) {
                Locale outputLocale = null;
                if (outputLocaleTag != null) {
                    outputLocale = CSSParserToolkit.getLocaleFromLanguageTag(outputLocaleTag);
                } else {
                    outputLocale = defaultLocale;
                }

                SimpleDateFormat outputDateFormat = null;
                if (outputPattern != null) {
                    try {
                        outputDateFormat = new SimpleDateFormat(outputPattern, outputLocale);
                    } catch (Exception ignore) {
                    }
                }
                if (outputDateFormat == null) {
                    // Cloned so that setting the output time zone below does not change the shared
                    // default format.
                    outputDateFormat = (SimpleDateFormat) defaultDateFormat.clone();
                }
                outputDateFormat.setTimeZone(DateTimeHelper.getTimeZone(outputZoneName));

                //Datum formatieren, als CSS-String-Wert
                strResult.setStringValue((short) 19, outputDateFormat.format(parsedDate));
            }
        }

        // attrName is always non-null here, but the value may be null.
        return new Result(attrName, strResult);
    }

    private static String getIdentValue(LexicalUnit lu) {
        if (lu != null && lu.getLexicalUnitType() == LexicalUnit.SAC_IDENT) {
            return lu.getStringValue();
        }
        return null;
    }

    private static CSSValueImpl getAttributeValue(Element element, String attrName, String retType) {
        // A null element or an empty attribute name yields null without reading any attribute.
        if (element != null && !CSSParserToolkit.isEmpty(attrName)) {
            String strValue = element.getAttribute(attrName);
            if (!CSSParserToolkit.isEmpty(strValue)) {
                return createStringValue(strValue, retType);
            }
        }
        return null;
    }

    private static CSSValueImpl createStringValue(String value, String retType) {
        if (value == null) {
            return null;
        } else if (retType.equalsIgnoreCase(stringType)) {
            return new CSSValueImpl(LexicalUnitImpl.createString(null, value));
        } else {
            //Nur Strings werden hier als Rueckgabe-Typen unterstuetzt
            return null;
        }
    }

    public static class Result {
        private final String attributeName;

        private final CSSValueImpl value;

        public Result(String attributeName, CSSValueImpl value) {
            this.attributeName = attributeName;
            this.value = value;
        }

        public CSSValueImpl getValue() {
            return value;
        }

        public String getAttributeName() {
            return attributeName;
        }
    }
}
