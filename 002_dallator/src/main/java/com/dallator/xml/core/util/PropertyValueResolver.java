/*
 * Resolves a function value into a typed CSS value. The function names an element attribute and
 * may add a type keyword and a default. resolve walks the lexical units (name, type, comma,
 * default) and takes the default from the given unit or from defaultForType; in strict mode it
 * drops that default when matchesType rejects it. The attribute text is converted by createValue
 * for the same type. A converted attribute wins over the default; with no default, only an
 * identifier attribute is returned. The name and type from the last call stay readable through the
 * getters.
 */
package com.dallator.xml.core.util;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.PropertyInterface;
import com.dallator.css.parser.LexicalUnitImpl;
import com.dallator.util.Strings;
import com.dallator.xml.core.view.css.WhiteSpaceProcessor;

import com.dallator.w3c.css.sac.LexicalUnit;
import org.w3c.dom.Element;
import org.w3c.dom.css.CSSPrimitiveValue;

public class PropertyValueResolver
{
  /**
   * This empty default applies only to the string type, whose createValue branch accepts
   * zero-length text.
   */
  private static final String EMPTY                 = "";
  private static final String ABOUT_INVALID         = "about:invalid";
  private static final String ZERO_INTEGER          = "0";
  private static final String ZERO_NUMBER           = "0";
  private static final String ZERO_LENGTH           = "0";
  private static final String BLACK                 = "black";

  private static final String RO_IDENT_TYPE         = "ro-ident";
  private static final String STRING_TYPE           = "string";
  private static final String COLOR_TYPE            = "color";
  private static final String URL_TYPE              = "url";
  private static final String INTEGER_TYPE          = "integer";
  private static final String NUMBER_TYPE           = "number";
  private static final String EM_UNIT               = "em";
  private static final String EX_UNIT               = "ex";
  private static final String PX_UNIT               = "px";
  private static final String MM_UNIT               = "mm";
  private static final String CM_UNIT               = "cm";
  private static final String IN_UNIT               = "in";
  private static final String PT_UNIT               = "pt";
  private static final String PC_UNIT               = "pc";
  private static final String DEG_UNIT              = "deg";
  private static final String GRAD_UNIT             = "grad";
  private static final String RAD_UNIT              = "rad";
  private static final String MS_UNIT               = "ms";
  private static final String S_UNIT                = "s";
  private static final String HZ_UNIT               = "Hz";
  private static final String KHZ_UNIT              = "kHZ";
  /**
   * Type keywords are compared with equalsIgnoreCase throughout, so the letter case in these
   * constants does not affect matching.
   */
  private static final String PERCENTAGE_TYPE       = "ro-percentage";
  private static final String LENGTH_TYPE           = "length";

  /**
   * Read by defaultForType for the color type; no shown code changes it from black.
   */
  private String              defaultColor          = BLACK;
  private String              propertyName          = null;
  private String              typeName              = null;

  public PropertyValueResolver ()
  {
  }

  /**
   * Returns null when the name is not an identifier, the type is not an identifier, or anything
   * other than a comma follows the type. The default is type-checked only when strictTypes is
   * true.
   */
  public CSSValueImpl resolve (PropertyInterface property, CSSValueImpl value, Element element, boolean strictTypes)
  {
    // Both fields are reset before parsing, so after an early return they show how far parsing
    // got; typeName is null when a non-identifier sits in the type slot.
    propertyName = null;
    typeName = null;

    LexicalUnit unit = value.getFirstLexicalUnit();
    // parse name
    propertyName = unitToString(unit);
    if (propertyName == null)
    {
      return null;
    }

    unit = unit.getNextLexicalUnit();
    // parse type
    typeName = STRING_TYPE;
    if ((unit != null) && (unit.getLexicalUnitType() != LexicalUnit.SAC_OPERATOR_COMMA))
    {
      typeName = unitToString(unit);
      unit = unit.getNextLexicalUnit();
    }
    // unitToString returns null for any non-identifier, so a string or number in the type slot
    // rejects the whole value.
    if (typeName == null)
    {
      return null;
    }

    // skip comma operator, then parse default value
    if (unit != null)
    {
      // Only a comma may follow the type; a second word or value without a comma rejects the
      // value.
      if (unit.getLexicalUnitType() != LexicalUnit.SAC_OPERATOR_COMMA)
      {
        return null;
      }
      unit = unit.getNextLexicalUnit();
    }
    CSSValueImpl defaultValue = null;
    // With no unit left, the default comes from defaultForType; an unknown type has no default
    // text, and createValue turns that null into a null default.
    if (unit == null)
    {
      // default value is null, create default according to type
      defaultValue = createValue(defaultForType(typeName), typeName);
    }
    else
    {
      defaultValue = new CSSValueImpl(unit);
    }
    // make sure default value matches type
    if ((defaultValue != null) && strictTypes && !matchesType(typeName, defaultValue))
    {
      // A default of the wrong type is discarded in strict mode, which then limits the result to
      // identifier attributes. Example: under type px, the default 10px stays because its
      // primitive type is CSS_PX, while the default 10em is discarded.
      defaultValue = null;
    }

    CSSValueImpl attributeValue = getAttributeValue(element, propertyName, typeName);

    // Example: with type px and default 10px, the attribute " 12 " trims to 12 and yields 12px;
    // the attribute abc fails to parse, so 10px is returned.
    if (defaultValue != null)
    {
      if (attributeValue == null)
      {
        return defaultValue;
      }
      else
      {
        return attributeValue;
      }
    }
    else
    {
      // no default value, return attribute only if an identifier
      if ((attributeValue != null) && attributeValue.isIdentifier())
      {
        // Without a default, a converted attribute is still returned when it is an identifier,
        // such as one built for the ro-ident type.
        return attributeValue;
      }
      else
      {
        return null;
      }
    }
  }

  private String unitToString (LexicalUnit unit)
  {
    if ((unit == null) || (unit.getLexicalUnitType() != LexicalUnit.SAC_IDENT))
    {
      return null;
    }
    return unit.getStringValue();
  }

  private boolean matchesType (String typeName, CSSValueImpl value)
  {
    // Checks the value's kind against the type keyword; an unknown keyword never matches, so
    // strict mode drops any default given for it.
    if (typeName.equalsIgnoreCase(RO_IDENT_TYPE))
    {
      return value.getPrimitiveType() == CSSPrimitiveValue.CSS_IDENT;
    }
    else if (typeName.equalsIgnoreCase(STRING_TYPE))
    {
      return value.getPrimitiveType() == CSSPrimitiveValue.CSS_STRING;
    }
    else if (typeName.equalsIgnoreCase(COLOR_TYPE))
    {
      return value.isColor();
    }
    else if (typeName.equalsIgnoreCase(URL_TYPE))
    {
      return value.getPrimitiveType() == CSSPrimitiveValue.CSS_URI;
    }
    else if (typeName.equalsIgnoreCase((INTEGER_TYPE)))
    {
      // Integer and number are told apart by the first lexical unit, SAC_INTEGER versus SAC_REAL;
      // a value without lexical units fails both.
      if (value.getFirstLexicalUnit() != null)
      {
        return value.getFirstLexicalUnit().getLexicalUnitType() == LexicalUnit.SAC_INTEGER;
      }
      else
      {
        return false;
      }
    }
    else if (typeName.equalsIgnoreCase(NUMBER_TYPE))
    {
      if (value.getFirstLexicalUnit() != null)
      {
        return value.getFirstLexicalUnit().getLexicalUnitType() == LexicalUnit.SAC_REAL;
      }
      else
      {
        return false;
      }
    }
    else if (typeName.equalsIgnoreCase(EM_UNIT))
    {
      return value.getPrimitiveType() == CSSPrimitiveValue.CSS_EMS;
    }
    else if (typeName.equalsIgnoreCase(EX_UNIT))
    {
      return value.getPrimitiveType() == CSSPrimitiveValue.CSS_EXS;
    }
    else if (typeName.equalsIgnoreCase(PX_UNIT))
    {
      return value.getPrimitiveType() == CSSPrimitiveValue.CSS_PX;
    }
    else if (typeName.equalsIgnoreCase(MM_UNIT))
    {
      return value.getPrimitiveType() == CSSPrimitiveValue.CSS_MM;
    }
    else if (typeName.equalsIgnoreCase(CM_UNIT))
    {
      return value.getPrimitiveType() == CSSPrimitiveValue.CSS_CM;
    }
    else if (typeName.equalsIgnoreCase(IN_UNIT))
    {
      return value.getPrimitiveType() == CSSPrimitiveValue.CSS_IN;
    }
    else if (typeName.equalsIgnoreCase(PT_UNIT))
    {
      return value.getPrimitiveType() == CSSPrimitiveValue.CSS_PT;
    }
    else if (typeName.equalsIgnoreCase(PC_UNIT))
    {
      return value.getPrimitiveType() == CSSPrimitiveValue.CSS_PC;
    }
    else if (typeName.equalsIgnoreCase(DEG_UNIT))
    {
      return value.getPrimitiveType() == CSSPrimitiveValue.CSS_DEG;
    }
    else if (typeName.equalsIgnoreCase(GRAD_UNIT))
    {
      return value.getPrimitiveType() == CSSPrimitiveValue.CSS_GRAD;
    }
    else if (typeName.equalsIgnoreCase(RAD_UNIT))
    {
      return value.getPrimitiveType() == CSSPrimitiveValue.CSS_RAD;
    }
    else if (typeName.equalsIgnoreCase(MS_UNIT))
    {
      return value.getPrimitiveType() == CSSPrimitiveValue.CSS_MS;
    }
    else if (typeName.equalsIgnoreCase(S_UNIT))
    {
      return value.getPrimitiveType() == CSSPrimitiveValue.CSS_S;
    }
    else if (typeName.equalsIgnoreCase(HZ_UNIT))
    {
      return value.getPrimitiveType() == CSSPrimitiveValue.CSS_HZ;
    }
    else if (typeName.equalsIgnoreCase(KHZ_UNIT))
    {
      return value.getPrimitiveType() == CSSPrimitiveValue.CSS_KHZ;
    }
    else if (typeName.equalsIgnoreCase(PERCENTAGE_TYPE))
    {
      return value.getPrimitiveType() == CSSPrimitiveValue.CSS_PERCENTAGE;
    }
    else if (typeName.equalsIgnoreCase(LENGTH_TYPE))
    {
      // Any length unit passes, as decided by isLength.
      return value.isLength();
    }
    else
    {
      return false;
    }
  }

  private CSSValueImpl getAttributeValue (Element element, String attributeName, String typeName)
  {
    CSSValueImpl value = null;
    if (!Strings.isEmpty(attributeName))
    {
      // DOM getAttribute gives an empty string for a missing attribute, so an absent attribute and
      // an empty one both lead to a null value.
      String valueSpec = element.getAttribute(attributeName);
      // String values keep their whitespace; every other type is trimmed first, and text made only
      // of whitespace becomes null.
      if (!typeName.equalsIgnoreCase(STRING_TYPE))
      {
        valueSpec = trimWhitespace(valueSpec);
      }
      if (!Strings.isEmpty(valueSpec))
      {
        value = createValue(valueSpec, typeName);
      }
    }
    return value;
  }

  private String trimWhitespace (String valueSpec)
  {
    // Strips the characters that WhiteSpaceProcessor.isWhitespaceChar accepts from both ends, and
    // returns null when nothing else remains. Example: "  5px " skips two leading characters to
    // give "5px ", then the backward scan stops at x, leaving 5px. The backward scan stops before
    // the first character because the forward scan has already shown it is not whitespace.
    int start = 0;
    for (; start < valueSpec.length(); start++)
    {
      if (!WhiteSpaceProcessor.isWhitespaceChar(valueSpec.charAt(start)))
        break;
    }
    if (start < valueSpec.length())
    {
      valueSpec = valueSpec.substring(start);
      int end = valueSpec.length();
      for (; end > 1; end--)
      {
        if (!WhiteSpaceProcessor.isWhitespaceChar(valueSpec.charAt(end - 1)))
          break;
      }
      if (end > 0)
        return valueSpec.substring(0, end);
    }
    return null;
  }

  /**
   * Supplies the default text for a type when none is given: empty for string, defaultColor for
   * color, about:invalid for url, and 0 for integer, number and every unit, percentage and length
   * type; ro-ident and unknown types get null.
   */
  private String defaultForType (String typeName)
  {
    String defaultValue = null;
    if (typeName.equalsIgnoreCase(STRING_TYPE))
    {
      defaultValue = EMPTY;
    }
    else if (typeName.equalsIgnoreCase(COLOR_TYPE))
    {
      defaultValue = defaultColor;
    }
    else if (typeName.equalsIgnoreCase(URL_TYPE))
    {
      defaultValue = ABOUT_INVALID;
    }
    else if (typeName.equalsIgnoreCase(INTEGER_TYPE))
    {
      defaultValue = ZERO_INTEGER;
    }
    else if (typeName.equalsIgnoreCase(NUMBER_TYPE))
    {
      defaultValue = ZERO_NUMBER;
    }
    else if (typeName.equalsIgnoreCase(EM_UNIT) || typeName.equalsIgnoreCase(EX_UNIT) || typeName.equalsIgnoreCase(PX_UNIT) || typeName.equalsIgnoreCase(MM_UNIT) || typeName.equalsIgnoreCase(CM_UNIT) || typeName.equalsIgnoreCase(IN_UNIT) || typeName.equalsIgnoreCase(PT_UNIT) || typeName.equalsIgnoreCase(PC_UNIT))
    {
      defaultValue = ZERO_LENGTH;
    }
    else if (typeName.equalsIgnoreCase(DEG_UNIT) || typeName.equalsIgnoreCase(GRAD_UNIT) || typeName.equalsIgnoreCase(RAD_UNIT))
    {
      defaultValue = ZERO_LENGTH;
    }
    else if (typeName.equalsIgnoreCase(MS_UNIT) || typeName.equalsIgnoreCase(S_UNIT))
    {
      defaultValue = ZERO_LENGTH;
    }
    else if (typeName.equalsIgnoreCase(HZ_UNIT) || typeName.equalsIgnoreCase(KHZ_UNIT))
    {
      defaultValue = ZERO_LENGTH;
    }
    else if (typeName.equalsIgnoreCase(PERCENTAGE_TYPE) || typeName.equalsIgnoreCase(LENGTH_TYPE))
    {
      defaultValue = ZERO_LENGTH;
    }
    return defaultValue;
  }

  private CSSValueImpl createValue (String value, String typeName)
  {
    // Converts attribute text or default text for a type; every failure returns null, so the
    // caller falls back to the default or to null.
    if (value == null)
    {
      return null;
    }
    else if (typeName.equalsIgnoreCase(STRING_TYPE))
    {
      return new CSSValueImpl(LexicalUnitImpl.createString(null, value));
    }
    else if (value.length() > 0)
    {
      // Apart from the string branch above, empty text reaches the final null.
      if (typeName.equalsIgnoreCase(RO_IDENT_TYPE))
      {
        return new CSSValueImpl(LexicalUnitImpl.createIdent(null, value));
      }
      else if (typeName.equalsIgnoreCase(COLOR_TYPE))
      {
        return new CSSValueImpl(value);
      }
      else if (typeName.equalsIgnoreCase(URL_TYPE))
      {
        return new CSSValueImpl(LexicalUnitImpl.createURI(null, value));
      }
      else if (typeName.equalsIgnoreCase((INTEGER_TYPE)))
      {
        // Text that Integer.parseInt rejects, such as 1.5, is swallowed and falls through to the
        // null at the end.
        try
        {
          return new CSSValueImpl(LexicalUnitImpl.createInteger(null, Integer.parseInt(value)));
        }
        catch(Exception ignored) {}
      }
      else if (typeName.equalsIgnoreCase(NUMBER_TYPE))
      {
        // Number and each unit type parse the text as a bare float and attach the unit as the
        // primitive type, so 12 under type em becomes 12em; text carrying its own suffix, such as
        // 12em, fails Float.parseFloat and gives null.
        return createFloatValue(value, CSSPrimitiveValue.CSS_NUMBER);
      }
      else if (typeName.equalsIgnoreCase(EM_UNIT))
      {
        return createFloatValue(value, CSSPrimitiveValue.CSS_EMS);
      }
      else if (typeName.equalsIgnoreCase(EX_UNIT))
      {
        return createFloatValue(value, CSSPrimitiveValue.CSS_EXS);
      }
      else if (typeName.equalsIgnoreCase(PX_UNIT))
      {
        return createFloatValue(value, CSSPrimitiveValue.CSS_PX);
      }
      else if (typeName.equalsIgnoreCase(MM_UNIT))
      {
        return createFloatValue(value, CSSPrimitiveValue.CSS_MM);
      }
      else if (typeName.equalsIgnoreCase(CM_UNIT))
      {
        return createFloatValue(value, CSSPrimitiveValue.CSS_CM);
      }
      else if (typeName.equalsIgnoreCase(IN_UNIT))
      {
        return createFloatValue(value, CSSPrimitiveValue.CSS_IN);
      }
      else if (typeName.equalsIgnoreCase(PT_UNIT))
      {
        return createFloatValue(value, CSSPrimitiveValue.CSS_PT);
      }
      else if (typeName.equalsIgnoreCase(PC_UNIT))
      {
        return createFloatValue(value, CSSPrimitiveValue.CSS_PC);
      }
      else if (typeName.equalsIgnoreCase(DEG_UNIT))
      {
        return createFloatValue(value, CSSPrimitiveValue.CSS_DEG);
      }
      else if (typeName.equalsIgnoreCase(GRAD_UNIT))
      {
        return createFloatValue(value, CSSPrimitiveValue.CSS_GRAD);
      }
      else if (typeName.equalsIgnoreCase(RAD_UNIT))
      {
        return createFloatValue(value, CSSPrimitiveValue.CSS_RAD);
      }
      else if (typeName.equalsIgnoreCase(MS_UNIT))
      {
        return createFloatValue(value, CSSPrimitiveValue.CSS_MS);
      }
      else if (typeName.equalsIgnoreCase(S_UNIT))
      {
        return createFloatValue(value, CSSPrimitiveValue.CSS_S);
      }
      else if (typeName.equalsIgnoreCase(HZ_UNIT))
      {
        return createFloatValue(value, CSSPrimitiveValue.CSS_HZ);
      }
      else if (typeName.equalsIgnoreCase(KHZ_UNIT))
      {
        return createFloatValue(value, CSSPrimitiveValue.CSS_KHZ);
      }
      else if (typeName.equalsIgnoreCase(PERCENTAGE_TYPE))
      {
        return createFloatValue(value, CSSPrimitiveValue.CSS_PERCENTAGE);
      }
      else if (typeName.equalsIgnoreCase(LENGTH_TYPE))
      {
        // Length text is parsed together with its own unit and kept only when isLength accepts the
        // result; otherwise it reaches the final null.
        CSSValueImpl newValue = new CSSValueImpl(value);
        if (newValue.isLength())
        {
          return newValue;
        }
      }
    }
    return null;
  }

  private CSSValueImpl createFloatValue (String value, short primitiveType)
  {
    try
    {
      // Any parse failure, including NumberFormatException, gives null instead of propagating.
      return new CSSValueImpl(Float.parseFloat(value), primitiveType);
    }
    catch(Exception e)
    {
      return null;
    }
  }

  /**
   * Both getters report the last resolve call, and they are null when that call failed at the
   * name.
   */
  public String getPropertyName ()
  {
    return propertyName;
  }

  public String getTypeName ()
  {
    return typeName;
  }
}
