/*
 * Reformats a date held in an element attribute. resolveDate reads its arguments in this order: an
 * attribute name, up to three output settings (pattern, zone, locale), a comma, then up to three
 * input settings. It parses the attribute text with the input settings and writes it back in the
 * same value, formatted with the output settings. The identifier auto, or an omitted slot, selects
 * the defaults: the format DateTimeHelper.getIsoDateTimeFormat returns, the English locale, and
 * whatever DateTimeHelper.getTimeZone gives for a null id.
 */
package com.dallator.xml.core.util;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.parser.LexicalUnitImpl;
import com.dallator.util.DateTimeHelper;
import com.dallator.util.LocaleUtil;
import com.dallator.util.Strings;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import com.dallator.w3c.css.sac.LexicalUnit;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.css.CSSPrimitiveValue;

public class DateFormatResolver
{
  private static final String AUTO_KEYWORD                              = "auto";

  private static final Locale ENGLISH_LOCALE                            = Locale.ENGLISH;

  /**
   * Shared by every instance and used directly for parsing, but output formatting works on a
   * clone, because setTimeZone would change this shared object.
   */
  private static final SimpleDateFormat DEFAULT_FORMAT                  = DateTimeHelper.getIsoDateTimeFormat();

  private static final String STRING_TYPE                               = "string";

  /**
   * Set at the start of each resolveDate call, and null when the first argument is not an
   * identifier, so getName reports the last call.
   */
  private String              formatName                                = null;

  public DateFormatResolver ()
  {
  }

  public CSSValueImpl resolveDate (CSSValueImpl value, Element element)
  {
    formatName = null;

    LexicalUnit unit = value.getFirstLexicalUnit();
    // Parse name
    formatName = unitToString(unit);
    // The first argument must be an identifier naming the attribute; a string or any other unit
    // here gives null.
    if (formatName == null)
    {
      return null;
    }

    unit = unit.getNextLexicalUnit();

    String outputFormatPattern = null;
    String outputZoneId = null;
    String outputLocaleTag = null;
    String inputFormatPattern = null;
    String inputZoneId = null;
    String inputLocaleTag = null;

    // Skip comma operator, then parse output pattern
    if (unit != null)
    {
      // Output settings are read only after a comma, so anything else right after the name rejects
      // the whole value.
      if (unit.getLexicalUnitType() != LexicalUnit.SAC_OPERATOR_COMMA)
      {
        return null;
      }
      unit = unit.getNextLexicalUnit();
    }

    // Parse output pattern
    if ((unit != null) && (unit.getLexicalUnitType() != LexicalUnit.SAC_OPERATOR_COMMA))
    {
      // This slot is entered only because the next unit is not a comma, and the zone and locale
      // slots work the same way, so output settings are space-separated and a comma ends them
      // early. Example: created, "d MMM yyyy" auto de, "yyyy-MM-dd" sets the output pattern and
      // the locale de, leaves the output zone at its default, and takes yyyy-MM-dd as the input
      // pattern.
      if ((unit.getLexicalUnitType() != LexicalUnit.SAC_IDENT) || !AUTO_KEYWORD.equals(unit.getStringValue()))
      {
        // auto means use the default pattern instead
        outputFormatPattern = unit.getStringValue();
      }
      unit = unit.getNextLexicalUnit();
    }

    // Parse output timezone
    if ((unit != null) && (unit.getLexicalUnitType() != LexicalUnit.SAC_OPERATOR_COMMA))
    {
      if ((unit.getLexicalUnitType() != LexicalUnit.SAC_IDENT) || !AUTO_KEYWORD.equals(unit.getStringValue()))
      {
        // auto means use the default time zone
        outputZoneId = unit.getStringValue();
      }
      unit = unit.getNextLexicalUnit();
    }

    // Parse output locale
    if ((unit != null) && (unit.getLexicalUnitType() != LexicalUnit.SAC_OPERATOR_COMMA))
    {
      if ((unit.getLexicalUnitType() != LexicalUnit.SAC_IDENT) || !AUTO_KEYWORD.equals(unit.getStringValue()))
      {
        // auto means use the default English locale
        outputLocaleTag = unit.getStringValue();
      }
      unit = unit.getNextLexicalUnit();
    }

    // A fourth non-comma unit after the output settings reaches this check and rejects the value.
    if (unit != null)
    {
      if (unit.getLexicalUnitType() != LexicalUnit.SAC_OPERATOR_COMMA)
      {
        return null;
      }
      unit = unit.getNextLexicalUnit();
    }

    // Parse input pattern
    if (unit != null)
    {
      // Input slots do not stop at commas, so they take the next three units in order, whatever
      // their type.
      if ((unit.getLexicalUnitType() != LexicalUnit.SAC_IDENT) || !AUTO_KEYWORD.equals(unit.getStringValue()))
      {
        // auto means use default pattern
        inputFormatPattern = unit.getStringValue();
      }
      unit = unit.getNextLexicalUnit();
    }

    // Parse input timezone id
    if (unit != null)
    {
      if ((unit.getLexicalUnitType() != LexicalUnit.SAC_IDENT) || !AUTO_KEYWORD.equals(unit.getStringValue()))
      {
        // auto means use the default time zone
        inputZoneId = unit.getStringValue();
      }
      unit = unit.getNextLexicalUnit();
    }

    // Parse input locale
    if (unit != null)
    {
      if ((unit.getLexicalUnitType() != LexicalUnit.SAC_IDENT) || !AUTO_KEYWORD.equals(unit.getStringValue()))
      {
        // auto means use the default English locale
        inputLocaleTag = unit.getStringValue();
      }
      unit = unit.getNextLexicalUnit();
    }

    // When the attribute is missing or empty, originalValue stays null and is returned without any
    // parsing.
    CSSValueImpl originalValue = getAttributeValue(element, formatName, STRING_TYPE);

    if (originalValue != null)
    {
      // Parse date string
      Locale inputLocale;
      if (inputLocaleTag != null)
      {
        inputLocale = LocaleUtil.parseLocale(inputLocaleTag);
      }
      else
      {
        inputLocale = ENGLISH_LOCALE;
      }

      SimpleDateFormat inputFormat = null;
      if (inputFormatPattern != null)
      {
        // An invalid pattern makes the SimpleDateFormat constructor throw; the exception is
        // swallowed and the default format is used instead.
        try
        {
          inputFormat = new SimpleDateFormat(inputFormatPattern, inputLocale);
        }
        catch(Exception ignored) {}
      }

      if (inputFormat == null)
      {
        // Use default format
        inputFormat = DEFAULT_FORMAT;
      }

      TimeZone inputTimeZone = DateTimeHelper.getTimeZone(inputZoneId);
      Date date = null;
      // A DOMException is only printed and leaves date null, so the attribute text is returned
      // unformatted.
      try
      {
        date = DateTimeHelper.parseDate(originalValue.getStringValue(), inputTimeZone, inputFormat);
      }
      catch(DOMException dom)
      {
        dom.printStackTrace();
      }
      if (date != null)
      {
        Locale outputLocale;
        if (outputLocaleTag != null)
        {
          outputLocale = LocaleUtil.parseLocale(outputLocaleTag);
        }
        else
        {
          outputLocale = ENGLISH_LOCALE;
        }

        SimpleDateFormat outputFormat = null;
        if (outputFormatPattern != null)
        {
          try
          {
            outputFormat = new SimpleDateFormat(outputFormatPattern, outputLocale);
          }
          catch(Exception ignored) {}
        }

        if (outputFormat == null)
        {
          // Use a copy of the default format
          outputFormat = (SimpleDateFormat)DEFAULT_FORMAT.clone();
        }

        TimeZone outputTimeZone = DateTimeHelper.getTimeZone(outputZoneId);
        outputFormat.setTimeZone(outputTimeZone);
        // The formatted text replaces the string in the value built from the attribute, and that
        // same object is returned.
        originalValue.setStringValue(CSSPrimitiveValue.CSS_STRING, outputFormat.format(date));
      }
    }
    return originalValue;
  }

  private String unitToString (LexicalUnit unit)
  {
    if ((unit == null) || (unit.getLexicalUnitType() != LexicalUnit.SAC_IDENT))
    {
      return null;
    }
    return unit.getStringValue();
  }

  private CSSValueImpl getAttributeValue (Element element, String attributeName, String typeName)
  {
    CSSValueImpl value = null;
    if (!Strings.isEmpty(attributeName))
    {
      String valueSpec = element.getAttribute(attributeName);
      if (!Strings.isEmpty(valueSpec))
      {
        value = createValue(valueSpec, typeName);
      }
    }
    return value;
  }

  /**
   * Only the string type is handled here; a null value or any other type name gives null.
   */
  private CSSValueImpl createValue (String value, String typeName)
  {
    if (value == null)
    {
      return null;
    }
    else if (typeName.equalsIgnoreCase(STRING_TYPE))
    {
      return new CSSValueImpl(LexicalUnitImpl.createString(null, value));
    }

    return null;
  }

  public String getName ()
  {
    return formatName;
  }
}
