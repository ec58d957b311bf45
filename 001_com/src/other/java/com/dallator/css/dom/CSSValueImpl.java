/*
 * Wraps one parsed CSS value and answers DOM style queries about it: its kind, unit, numbers,
 * strings, parameters, and the keyword tests used to check property values. The value field holds
 * whatever form the parser or a setter produced: a raw lexical unit, a wrapped function, a color,
 * counter or rect object, or a list of child values. Nearly every method begins by testing which
 * of these forms it holds. Text comes in through setCssText or the constructors and goes back out
 * through appendCssText, which rebuilds it from the lexical chain. Setters and setCssText replace
 * the field and then fire a StyleChangeEvent, while toAbsoluteValue can replace list elements in
 * place.
 */
package com.dallator.css.dom;

import com.dallator.css.CSSPropertyConstants;
import com.dallator.css.dom.events.StyleChangeEvent;
import com.dallator.css.dom.util.CSSStyleDeclarationImplStatics;
import com.dallator.css.dom.util.CSSUnitConversion;
import com.dallator.css.parser.CSSOMParser;
import com.dallator.css.parser.InputSourceExt;
import com.dallator.css.parser.LexicalUnitImpl;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.w3c.css.sac.LexicalUnit;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.css.CSSPrimitiveValue;
import org.w3c.dom.css.CSSValue;
import org.w3c.dom.css.CSSValueList;
import org.w3c.dom.css.Counter;
import org.w3c.dom.css.RGBColor;
import org.w3c.dom.css.Rect;

/**
 * The keyword tests below compare against constants from LexicalUnitImpl.getStringNumericalValue.
 * A value that is not a LexicalUnitImpl reports 0 and a list reports -2, so neither matches a
 * positive constant. Both the primitive-value and value-list DOM interfaces are implemented, and
 * getCssValueType decides which one applies.
 */
public class CSSValueImpl extends AbstractCSSNode implements CSSPrimitiveValue, CSSValueList, CSSPropertyConstants, CSSFunctionConstants, Serializable {

  private static final long serialVersionUID = 4098970608284345356L;
  /**
   * Shared by all instances and created lazily on the first setCssText call; the null check and
   * the creation are not synchronized.
   */
  private static CSSOMParser parser = null;

  /**
   * Keys passed in StyleChangeEvents: VALUE_KEY by setFloatValue and STRING_VALUE_KEY by
   * setStringValue.
   */
  private static final String VALUE_KEY = "_value";
  private static final String STRING_VALUE_KEY = "stringValue";

  /**
   * Owning property, set through setParent and returned by getParent; it is null until set.
   */
  private Property parent=null;
  /**
   * Holds a LexicalUnit, FunctionImpl, RGBColorImpl, CounterImpl, RectImpl or ArrayList of child
   * values, and the type checks throughout the class dispatch on which one is stored.
   */
  Object value = null;

  /**
   * Same as the two-argument form with alone false, so a chain of several units becomes a value
   * list.
   */
  public CSSValueImpl(LexicalUnit lexicalUnit) {
    this(lexicalUnit, false);
  }  

  /**
   * With alone true or a single unit, only this unit is wrapped, even if units follow it in the
   * chain; otherwise the whole chain from here is split into child values. Units with parameters
   * are mapped by type: counter and counters functions become CounterImpl (the flag tells them
   * apart), rgb becomes RGBColorImpl, and rect becomes RectImpl. A generic function named xhtml
   * becomes a FunctionImpl, and any other parameterised unit is kept raw.
   */
  public CSSValueImpl(LexicalUnit lexicalUnit, boolean alone) {
      if (alone || (lexicalUnit.getNextLexicalUnit() == null)) {
          if (lexicalUnit.getParameters() != null) {
              switch (lexicalUnit.getLexicalUnitType()) {
              case LexicalUnit.SAC_COUNTER_FUNCTION:
                  value = new CounterImpl(false, lexicalUnit.getParameters());
                  break;

              case LexicalUnit.SAC_COUNTERS_FUNCTION:
                  value = new CounterImpl(true, lexicalUnit.getParameters());
                  break;

              case LexicalUnit.SAC_RGBCOLOR:
                  value = new RGBColorImpl(lexicalUnit.getParameters());
                  break;

              case LexicalUnit.SAC_RECT_FUNCTION:
                  value = new RectImpl(lexicalUnit.getParameters());
                  break;

              case LexicalUnit.SAC_FUNCTION:
                  value = lexicalUnit;
                  if (lexicalUnit.getFunctionName().equalsIgnoreCase("xhtml")) {
                      // xhtml() functions are wrapped in a FunctionImpl
                      value = new FunctionImpl(lexicalUnit);
                  }
                  break;

              default:
                  value = lexicalUnit;
                  break;
              }
          } else
              value = lexicalUnit;
      } else {
	      // In the list branch, "10px solid black" yields three children and "1px, 2px" yields
	      // two, because comma and slash operators are dropped. Each child is built with alone
	      // true so it does not split the rest of the chain again. The children still point into
	      // the same lexical chain, which getFirstLexicalUnit and buildCssText walk.
	      ArrayList list = new ArrayList(4);
	      while (lexicalUnit != null) {
	          short type = lexicalUnit.getLexicalUnitType();
	          if (type != LexicalUnit.SAC_OPERATOR_COMMA && type != LexicalUnit.SAC_OPERATOR_SLASH)
	              list.add(new CSSValueImpl(lexicalUnit, true));
	          lexicalUnit = lexicalUnit.getNextLexicalUnit();
	      }
          value = list;
	  }
  }    
  
  /**
   * Builds through setFloatValue, so construction already fires a change event; an unrecognised
   * unit type gives a plain number.
   */
  public CSSValueImpl(float value, short type) {
    setFloatValue(type, value);
  }  

  /**
   * Wraps an existing rect object directly, with no parsing.
   */
  private CSSValueImpl(RectImpl rectShape) {
      value = rectShape;
  }  
  
  /**
   * Builds a two-element list of the given values. Other list methods cast elements to
   * CSSValueImpl, so values of another implementation fail there.
   */
  public CSSValueImpl(CSSPrimitiveValue v0, CSSPrimitiveValue v1) {
    ArrayList list = new ArrayList(2);
    list.add(v0);
    list.add(v1);
    value = list;
  }  
  
  /**
   * Lists are copied one level at a time, each child through this same constructor, so nested
   * lists are copied recursively. Every other form shares the very same value object with the
   * source.
   */
  public CSSValueImpl(CSSValueImpl cssValue) {
    // Copy, but keep reference to original lexical object.
    if (cssValue.value instanceof ArrayList) {
      ArrayList old = (ArrayList) cssValue.value;
      int size = old.size();
      ArrayList list = new ArrayList(size);
      value = list;
      for (int i = 0; i < size; i++) {
        CSSValueImpl valueCopy = new CSSValueImpl((CSSValueImpl) old.get(i));
        valueCopy.setParent((Property) getParent());
        list.add(valueCopy);
      }
    } else {
      value = cssValue.value;
    }
  }

  /**
   * Create a new CSSValueImpl using a CSS text. Allow to build only CSS value
   * that do not require property name (ex : "10px solid black" for border).
   * 
   * @param cssText the CSS text.
   */
  public CSSValueImpl(String cssText) {
    // Parses through setCssText, so bad text throws a DOMException with SYNTAX_ERR and a
    // successful parse fires a change event.
    this.setCssText(cssText);
  }
  
  /**
   * @return Return the first lexical unit or null
   */
  public LexicalUnit getFirstLexicalUnit() {
    // For a list, finds the first child at index i that holds a raw lexical unit, then steps back
    // i units through getPreviousLexicalUnit to reach the start of the chain. Returns null when no
    // child holds a lexical unit, and for color, counter and rect values.
    if (value instanceof LexicalUnit) {
      return (LexicalUnit) value;
    } else if (value instanceof FunctionImpl) {
      // A wrapped function is asked for its own first unit.
      return ((CSSValueImpl) value).getFirstLexicalUnit();
    } else if (value instanceof ArrayList) {
      ArrayList list = (ArrayList) value;
      int length = list.size();
      Object lexV = null;
      int i;
      for (i = 0; i < length; ++i) {
          lexV = ((CSSValueImpl)list.get(i)).value;
          if (lexV instanceof LexicalUnit)
              break;
      }
      if (i < list.size()) {
	      LexicalUnit v = (LexicalUnit) lexV;
	      while (i > 0 && v != null) {
	          LexicalUnit prev = v.getPreviousLexicalUnit();
	          v = prev;
	          i--;
	      }
	      return v;
      }
	}    
	return null;
  }

  /**
   * Used when serialising; CR and LF characters in the rebuilt text are written as CSS escapes.
   */
  void appendCssText(StringBuffer sb) {
      sb.append((Object) escapeNewlines(buildCssText()));
  }

  /**
   * Lists are rebuilt by walking the lexical chain rather than the child objects, so the dropped
   * comma and slash operators reappear. A space goes between units except before a comma or slash
   * and right after a slash, so 12px / 1.5 comes out as 12px/1.5. Wrapped functions use their
   * lexical unit's text, and other forms use toString.
   */
  private CharSequence buildCssText() {
    if (getCssValueType() == CSSValue.CSS_VALUE_LIST) {
        StringBuffer buf = new StringBuffer();
        // If no child holds a lexical unit, this is null and the list text is empty.
        LexicalUnit v = getFirstLexicalUnit();
        while (v != null) {
            ((LexicalUnitImpl) v).appendString(buf);
	        LexicalUnit prev = v;
	        v = v.getNextLexicalUnit();
	        if (v != null
                    && v.getLexicalUnitType() != LexicalUnit.SAC_OPERATOR_COMMA
                    && v.getLexicalUnitType() != LexicalUnit.SAC_OPERATOR_SLASH
	                && prev.getLexicalUnitType() != LexicalUnit.SAC_OPERATOR_SLASH )
	            buf.append(" ");
        }
        return buf;
    } else if (value instanceof FunctionImpl)
        return ((LexicalUnitImpl) ((FunctionImpl) value).lexicalUnit).toStringBuffer();
    else
        return value.toString();
  }
  
  
  /**
   * Newlines are escaped before parsing, and only the value field of the parsed result is kept.
   * Any failure, from the parser or from an event listener, is rethrown as SYNTAX_ERR with the
   * cause's message. The field is replaced before the event fires, so a listener failure still
   * leaves the new value set.
   */
  public void setCssText(String cssText) throws DOMException {
    try {
        InputSourceExt source = new InputSourceExt();
        source.setCharacterStream(escapeNewlines(cssText).toString());

        if (parser == null)
            parser = new CSSOMParser();

        this.value = ((CSSValueImpl) parser.parsePropertyValue(source)).value;
        fireEvent(new StyleChangeEvent(this, (short) 1, null));
    } catch (Exception e1) {
        throw new DOMExceptionImpl(DOMException.SYNTAX_ERR, 0, e1.getMessage());
    }
}

  /**
   * Escapes carriage returns and newline characters.
   * 
   * @param s The string to replace characters in.
   * @return The input string, if no characters to escape were found,
   *         or a string with all necessary characters escaped.
   */
  private static final CharSequence escapeNewlines(CharSequence s) {
      // The buffer stays null until the first CR or LF, so text without them is returned as the
      // same object, uncopied.
      StringBuffer buffer = null;
      int length = s.length();
      for (int i = 0; i < length; i++) {
          char ch = s.charAt(i);
          switch (ch) {
          case '\r':
          case '\n':
              if (buffer == null) { // this must be the first CR/LF found so far, copy previous chars
                  buffer = new StringBuffer(length + 10);
                  buffer.append(s.subSequence(0, i).toString());
              }
              // Output escape sequence
              buffer.append("\\A");
              // Trace: a, CR, LF, b gives a\A b, because the pair becomes one escape and a space
              // follows since b is a hex digit. A lone LF before x gives \Ax with no space, since
              // x is not a hex digit.
              if (i + 1 < length) {
                  char next = s.charAt(i + 1);
                  if (ch == '\r' && next == '\n') {
                      // a CR/LF pair becomes a single escape
                      i++;
                      // When the pair ends the text, next becomes a space, which is not a hex
                      // digit, so nothing more is added.
                      next = i + 1 < length ? s.charAt(i + 1) : ' ';
                  }
                  if (Character.digit(next, 16) >= 0) {
                      // keep a following hex digit from being read as part of the escape
                      buffer.append(' ');
                  }
              }
              break;
          default:
              // Characters are copied one by one only once the buffer exists; earlier ones were
              // taken in bulk by subSequence.
              if (buffer != null) buffer.append(ch);
              break;
          }
      }
      return buffer != null ? buffer : s;
  }
  
  /**
   * Only lexical units and lists are told apart here: inherit gives CSS_INHERIT and an ArrayList
   * gives CSS_VALUE_LIST. Every other form, including colors, counters, rects and functions,
   * counts as primitive.
   */
  final public short getCssValueType() {
    if (value instanceof LexicalUnit) 
      return ((LexicalUnit)value).getLexicalUnitType() != LexicalUnit.SAC_INHERIT ? CSSValue.CSS_PRIMITIVE_VALUE : CSSValue.CSS_INHERIT;
    else if (value instanceof ArrayList)
      return CSSValue.CSS_VALUE_LIST;
    else
      return CSSValue.CSS_PRIMITIVE_VALUE;
  }  

  /**
   * The four predicates below compare getCssValueType with one constant each, so an inherit value
   * is not primitive.
   */
  final public boolean isPrimitiveValue() {
    return this.getCssValueType() == CSSValue.CSS_PRIMITIVE_VALUE;
  }  

  final public boolean isValueList() {
    return this.getCssValueType() == CSSValue.CSS_VALUE_LIST;
  }  

  final public boolean isCustom() {
    return this.getCssValueType() == CSSValue.CSS_CUSTOM;
  }
  
  final public boolean isInherit() {
    return this.getCssValueType() == CSSValue.CSS_INHERIT;
  }  

  /**
   * Maps SAC unit types to DOM primitive types: integers and reals both become CSS_NUMBER, and
   * inherit is reported as an identifier. Unicode ranges, sub-expressions and generic functions
   * share code 32767, which getPrimitiveType also returns for FunctionImpl and isColor tests for.
   * Unlisted types give CSS_UNKNOWN.
   */
  private static final short toPrimitiveType(short type) {
    switch (type) {
      case LexicalUnit.SAC_INHERIT:
        return CSSPrimitiveValue.CSS_IDENT;
      case LexicalUnit.SAC_INTEGER:
      case LexicalUnit.SAC_REAL:
        return CSSPrimitiveValue.CSS_NUMBER;
      case LexicalUnit.SAC_EM:
        return CSSPrimitiveValue.CSS_EMS;
      case LexicalUnit.SAC_EX:
        return CSSPrimitiveValue.CSS_EXS;
      case LexicalUnit.SAC_PIXEL:
        return CSSPrimitiveValue.CSS_PX;
      case LexicalUnit.SAC_INCH:
        return CSSPrimitiveValue.CSS_IN;
      case LexicalUnit.SAC_CENTIMETER:
        return CSSPrimitiveValue.CSS_CM;
      case LexicalUnit.SAC_MILLIMETER:
        return CSSPrimitiveValue.CSS_MM;
      case LexicalUnit.SAC_POINT:
        return CSSPrimitiveValue.CSS_PT;
      case LexicalUnit.SAC_PICA:
        return CSSPrimitiveValue.CSS_PC;
      case LexicalUnit.SAC_PERCENTAGE:
        return CSSPrimitiveValue.CSS_PERCENTAGE;
      case LexicalUnit.SAC_URI:
        return CSSPrimitiveValue.CSS_URI;
      case LexicalUnit.SAC_DEGREE:
        return CSSPrimitiveValue.CSS_DEG;
      case LexicalUnit.SAC_GRADIAN:
        return CSSPrimitiveValue.CSS_GRAD;
      case LexicalUnit.SAC_RADIAN:
        return CSSPrimitiveValue.CSS_RAD;
      case LexicalUnit.SAC_MILLISECOND:
        return CSSPrimitiveValue.CSS_MS;
      case LexicalUnit.SAC_SECOND:
        return CSSPrimitiveValue.CSS_S;
      case LexicalUnit.SAC_HERTZ:
        return CSSPrimitiveValue.CSS_HZ;
      case LexicalUnit.SAC_KILOHERTZ:
        return CSSPrimitiveValue.CSS_KHZ;
      case LexicalUnit.SAC_IDENT:
        return CSSPrimitiveValue.CSS_IDENT;
      case LexicalUnit.SAC_STRING_VALUE:
        return CSSPrimitiveValue.CSS_STRING;
      case LexicalUnit.SAC_ATTR:
        return CSSPrimitiveValue.CSS_ATTR;
      // All custom css values are managed by this type.
      case LexicalUnit.SAC_UNICODERANGE:
      case LexicalUnit.SAC_SUB_EXPRESSION:
      case LexicalUnit.SAC_FUNCTION:
            return 32767;
      case LexicalUnit.SAC_DIMENSION:
        return CSSPrimitiveValue.CSS_DIMENSION;
      default:
        return CSSPrimitiveValue.CSS_UNKNOWN;
    }    
  }
  
  /**
   * Lexical units go through toPrimitiveType and object forms map to their DOM type. A list gives
   * CSS_UNKNOWN, so list values fail every unit-range test below.
   */
  final public short getPrimitiveType() {
    if (value instanceof LexicalUnit)
      return toPrimitiveType(((LexicalUnit) value).getLexicalUnitType());
    else if (value instanceof FunctionImpl)
        return 32767;
    else if (value instanceof RGBColorImpl)
      return CSSPrimitiveValue.CSS_RGBCOLOR;
    else if (value instanceof CounterImpl)
      return CSSPrimitiveValue.CSS_COUNTER;
    else if (value instanceof RectImpl)
      return CSSPrimitiveValue.CSS_RECT;
    else
      return CSSPrimitiveValue.CSS_UNKNOWN;
  }  

  /**
   * Replaces whatever form was held, a list included, with a new lexical unit. Unit types without
   * a case here, such as CSS_DIMENSION, fall through to a plain number. The old and new values are
   * both passed to the change event.
   */
  public void setFloatValue(short unitType, float floatValue) throws DOMException {
    Object old = value;
    switch (unitType) {
      case CSSPrimitiveValue.CSS_PERCENTAGE:
        value = LexicalUnitImpl.createPercentage(null, floatValue);
        break;
      case CSSPrimitiveValue.CSS_EMS:
        value = LexicalUnitImpl.createEm(null, floatValue);
        break;
      case CSSPrimitiveValue.CSS_EXS:
        value = LexicalUnitImpl.createEx(null, floatValue);
        break;
      case CSSPrimitiveValue.CSS_PX:
        value = LexicalUnitImpl.createPixel(null, floatValue);
        break;
      case CSSPrimitiveValue.CSS_CM:
        value = LexicalUnitImpl.createCentimeter(null, floatValue);
        break;
      case CSSPrimitiveValue.CSS_MM:
        value = LexicalUnitImpl.createMillimeter(null, floatValue);
        break;
      case CSSPrimitiveValue.CSS_IN:
        value = LexicalUnitImpl.createInch(null, floatValue);
        break;
      case CSSPrimitiveValue.CSS_PT:
        value = LexicalUnitImpl.createPoint(null, floatValue);
        break;
      case CSSPrimitiveValue.CSS_PC:
        value = LexicalUnitImpl.createPica(null, floatValue);
        break;
      case CSSPrimitiveValue.CSS_DEG:
        value = LexicalUnitImpl.createDegree(null, floatValue);
        break;
      case CSSPrimitiveValue.CSS_RAD:
        value = LexicalUnitImpl.createRadian(null, floatValue);
        break;
      case CSSPrimitiveValue.CSS_MS:
        value = LexicalUnitImpl.createMillisecond(null, floatValue);
        break;
      case CSSPrimitiveValue.CSS_S:
        value = LexicalUnitImpl.createSecond(null, floatValue);
        break;
      case CSSPrimitiveValue.CSS_HZ:
        value = LexicalUnitImpl.createHertz(null, floatValue);
        break;
      case CSSPrimitiveValue.CSS_KHZ:
        value = LexicalUnitImpl.createKiloHertz(null, floatValue);
        break;
      case CSSPrimitiveValue.CSS_NUMBER:
      default:
        value = LexicalUnitImpl.createNumber(null, floatValue);
        break;
    }
    fireEvent(new StyleChangeEvent(this, VALUE_KEY, old, value));
 }

  /**
   * Only a lexical unit can yield a number: its float is converted from its own unit to the
   * requested one by CSSUnitConversion, with defaultValue handed on. A non-lexical form or a NaN
   * result throws INVALID_ACCESS_ERR, so NaN is never returned.
   */
  final public float getFloatValue(short type, float defaultValue) throws DOMException {
    float result = Float.NaN;
    
    if (value instanceof LexicalUnit) {
      LexicalUnit v = (LexicalUnit)value;
      result = CSSUnitConversion.convertUnit(v.getFloatValue(), toPrimitiveType(v.getLexicalUnitType()), type, defaultValue);
    }
    
    if (Float.isNaN(result)) {
      throw new DOMExceptionImpl(DOMException.INVALID_ACCESS_ERR, 12);
    }
    return result;
  }
  
  /**
   * Passes NaN as the default; if convertUnit returns that default, the NaN check above turns it
   * into an exception.
   */
  final public float getFloatValue(short unitType) throws DOMException {
    return getFloatValue(unitType, Float.NaN);
  }  

  

  /**
   * Only string, URI and identifier types are accepted; attr reports NOT_SUPPORTED_ERR and every
   * other type INVALID_ACCESS_ERR. Both throws happen before the field is assigned, so a rejected
   * call keeps the old value and fires no event.
   */
  public void setStringValue(short stringType, String stringValue) throws DOMException {
    Object old = value;
    switch (stringType) {
      case CSSPrimitiveValue.CSS_STRING:
        value = LexicalUnitImpl.createString(null, stringValue);
        break;
      case CSSPrimitiveValue.CSS_URI:
        value = LexicalUnitImpl.createURI(null, stringValue);
        break;
      case CSSPrimitiveValue.CSS_IDENT:
        value = LexicalUnitImpl.createIdent(null, stringValue);
        break;
      case CSSPrimitiveValue.CSS_ATTR:
        throw new DOMExceptionImpl(DOMException.NOT_SUPPORTED_ERR, 21);
      default:
        throw new DOMExceptionImpl(DOMException.INVALID_ACCESS_ERR, 13); 
    }
    fireEvent(new StyleChangeEvent(this, STRING_VALUE_KEY, old, value));
  }

  /**
   * Strings, URIs, identifiers and inherit return the unit's string, while attr and generic
   * function units return the function name, as do wrapped functions; counters return their
   * identifier. Lists join their children's strings with no separator, so identifiers a and b give
   * "ab", and one child without a string makes the whole call throw. Other lexical types, colors
   * and rects throw INVALID_ACCESS_ERR.
   */
  public String getStringValue() throws DOMException {
    if (value instanceof LexicalUnit) {
      LexicalUnit v = (LexicalUnit) value;
      switch (v.getLexicalUnitType()) {
        case LexicalUnit.SAC_INHERIT:
        case LexicalUnit.SAC_URI:
        case LexicalUnit.SAC_IDENT:
        case LexicalUnit.SAC_STRING_VALUE:
            return v.getStringValue();
        case LexicalUnit.SAC_ATTR:
        case LexicalUnit.SAC_FUNCTION:
            return v.getFunctionName();
      }
    } else if (value instanceof FunctionImpl) {
        return ((FunctionImpl) value).lexicalUnit.getFunctionName();
    } else if (value instanceof CounterImpl) {
        return ((CounterImpl) value).getIdentifier();
    } else if (value instanceof ArrayList) {
        StringBuffer buf = new StringBuffer();
        ArrayList list = (ArrayList) value;
        int length = list.size();
        for (int i = 0 ; i < length ; ++i)
            buf.append(((CSSValueImpl)list.get(i)).getStringValue());
        return buf.toString();
    }
    throw new DOMExceptionImpl(DOMException.INVALID_ACCESS_ERR, 13); 
  }
  
  /**
   * Returns the numerical constant of a string or identifier value,
   * -2 for value lists and 0 otherwise.
   */ 
  final public short getNumericalStringValue() {
    // Only LexicalUnitImpl carries a numerical constant; the keyword tests below rely on 0 meaning
    // no constant.
    if (value instanceof LexicalUnitImpl) {
      return ((LexicalUnitImpl) value).getStringNumericalValue();    
    } else if (value instanceof ArrayList) {
        return (short) -2;
    }
        
    return 0;
  }

  /**
   * Returns parameter n, counting from 0. For a raw function unit it walks the parameter chain,
   * and each step skips units whose type is at or below SAC_OPERATOR_TILDE, treating them as
   * operators. In f(1, 2, 3), n = 2 skips a comma to reach 2, then another to reach 3. Null when n
   * runs past the end or the value is neither a function unit nor a FunctionImpl.
   */
  public LexicalUnit getParameter(int n) {
    LexicalUnit v = null;
    if (value instanceof FunctionImpl) {
      FunctionImpl function = (FunctionImpl) value;
      // A wrapped function holding a list answers with the first unit of its item n; otherwise n
      // is ignored and the function's first unit is returned.
      if (function.getCssValueType() == CSSValue.CSS_VALUE_LIST)
          return ((CSSValueImpl) ((FunctionImpl) value).item(n)).getFirstLexicalUnit();
      else
          return function.getFirstLexicalUnit();
    } else if (value instanceof LexicalUnit) {
        LexicalUnit child = ((LexicalUnit) value).getParameters();
      
        while (child != null && n > 0) {
            // skip operators between parameters
            do child = child.getNextLexicalUnit();
            while (child != null && child.getLexicalUnitType() <= LexicalUnit.SAC_OPERATOR_TILDE);
            n--;
        }
        v = child;
    }
    return v;
  }
  
  /**
   * Uses the parameter's toString, or returns null when there is no such parameter.
   */
  final public String getParameterString(int n) {
    LexicalUnit parameter = getParameter(n);
    return parameter != null? parameter.toString() : null;
  }

   /**
    * The attribute name is the text of the first parameter, for example foo in attr(foo).
    */
   private final String getAttributeNamed (Element element) {
    return element.getAttribute(getParameterString(0));
   }

  /**
   * Return a CSSValue that contains the value of the attribute of the 
   * Element parameter that is named by the first parameter.
   */
  final public CSSValueImpl getAttributeCSSValue (Element element) {
    // The attribute text is wrapped as an identifier, whatever it contains.
    return new CSSValueImpl(LexicalUnitImpl.createIdent(null,getAttributeNamed(element)));
  }

  /**
   * The three accessors below return the stored object itself, and throw INVALID_ACCESS_ERR with a
   * distinct code when another form is held.
   */
  public Counter getCounterValue() throws DOMException {
    if (!(value instanceof Counter)) {
      throw new DOMExceptionImpl(DOMException.INVALID_ACCESS_ERR, 14); 
    }
    return (Counter) value;
  }

  public Rect getRectValue() throws DOMException {
    if (!(value instanceof Rect)) {
      throw new DOMExceptionImpl(DOMException.INVALID_ACCESS_ERR, 15); 
    }
    return (Rect) value;
  }

  public RGBColor getRGBColorValue() throws DOMException {
    if (!(value instanceof RGBColor)) {
      throw new DOMExceptionImpl(DOMException.INVALID_ACCESS_ERR, 16); 
    }
    return (RGBColor) value;
  }  

  /**
   * Unlike the accessors above, this returns null instead of throwing.
   */
  public FunctionImpl getFunctionValue() {
    return value instanceof FunctionImpl? (FunctionImpl) value : null;
  }  

  /**
   * Non-list values report length 0 and item returns null for them. For lists, item follows
   * ArrayList.get, so an out-of-range index throws IndexOutOfBoundsException.
   */
  final public int getLength() {
    return (value instanceof ArrayList) 
        ? ((ArrayList) value).size()
        : 0;
  }
  
  final public CSSValue item(int index) {
    return (value instanceof ArrayList) 
      ? (CSSValue) ((ArrayList) value).get(index) 
      : null;
  }

  /**
   * Requires a list value, since any other form fails the cast with ClassCastException. The
   * element is stored as given and a generic change event fires.
   */
  public void setItem(int index, CSSValue n) {
      ((ArrayList) value).set(index, n);
      fireEvent(new StyleChangeEvent(this, (short) 1, null));
  }  

  /**
   * Equality is by serialised text, so two values that print the same are equal whatever form they
   * hold.
   */
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    } else if (obj == null || !(obj instanceof CSSValueImpl)) {
      return false;
    } else {
      CSSValueImpl rhs = (CSSValueImpl) obj;
      return this.getCssText().equals(rhs.getCssText());
    }
  }
  
  /**
    * Return a CSSValueImpl representing a copy of this value scaled by the
    * input factor.
    */
    final CSSValueImpl scale(float factor) {
      // Only a LexicalUnitImpl is scaled, into a new value; every other form, lists included,
      // returns this unchanged.
      return value instanceof LexicalUnitImpl 
          ? new CSSValueImpl(((LexicalUnitImpl) value).scaleLexicalUnit(factor))
          : this;
    }

    /**
     * Resolves relative lengths and percentages against the given reference
     * value. Other unit types are unchanged.
     */ 
     CSSValueImpl toAbsoluteValue(final CSSValueImpl lengthReference) {
        // Rectangles and value lists are converted element-wise
        if (value instanceof RectImpl) {
            // Rects are rebuilt from getAbsoluteLengthValue. Lists have each element resolved and
            // replaced in place, so the caller's list changes, and an element that resolves to
            // null keeps its old entry.
            RectImpl rect = (RectImpl) value;
            return new CSSValueImpl(rect.getAbsoluteLengthValue(lengthReference));
        } else if (value instanceof ArrayList) {
            ArrayList list = (ArrayList) value;
            int length = list.size();
            for (int i = 0; i < length; i++) {
                Object v = list.get(i);
                Object cssValue = null;
                if (v instanceof CSSValueImpl)
                    cssValue = ((CSSValueImpl) v).toAbsoluteValue(lengthReference);
                else if (v instanceof RectImpl)
                    cssValue = ((RectImpl) v).getAbsoluteLengthValue(lengthReference);
                if (cssValue != null) {
                    list.set(i, cssValue);
                }
            }
        }
        
        // Relative sizes for single values:
        if (isRelativeLengthOrPercentage()) {
            // Trace: 50% becomes 0.5, 2ex becomes 2 × 0.4 = 0.8, and 2em stays 2, after which the
            // reference is scaled by that factor. A factor of exactly 1, such as 100% or 1em,
            // returns the reference object itself. A list never gets here, because its primitive
            // type is CSS_UNKNOWN.
            short primitiveType = getPrimitiveType();
            float floatValue = getFloatValue(primitiveType);
            if (primitiveType == CSSPrimitiveValue.CSS_PERCENTAGE) {
                floatValue /= 100f;
            } else if (primitiveType == CSSPrimitiveValue.CSS_EXS) {
                // approximate the ex size as a fixed fraction of the reference size
                floatValue *= EX_SIZE;
            }
            
            return floatValue != 1f ? lengthReference.scale(floatValue) : lengthReference;
        }
        return this;
      }

    /**
     * A null or empty base returns this untouched; otherwise a base that parses as a URL is handed
     * to rebaseUrls.
     */
    final CSSValueImpl resolveUrl(String baseUrl) {
        if (baseUrl != null && baseUrl.length() > 0) {
            try {
                URL base = new URL(baseUrl);
                return rebaseUrls(base);
            } catch (MalformedURLException e) {
                return rebaseUrls((URL) null);
            }
        } else 
            return this;
    }
    
    
    /**
     * A primitive wrapped function is processed and this is returned. A URI becomes a new value
     * resolved against the base, or a copy if resolution fails, and other primitives and inherit
     * come back as a copy. Lists are copied, and each rebased child that differs from the original
     * is put into the copy, walking from the last index down.
     */
    private CSSValueImpl rebaseUrls(URL baseURL) {
        assert baseURL != null && !baseURL.toExternalForm().equals("");
        
        switch (getCssValueType()) {
        case CSSValue.CSS_PRIMITIVE_VALUE:
            if (value instanceof FunctionImpl) {
                CSSValueImpl functionCopy = (CSSValueImpl) value;
                functionCopy.rebaseUrls(baseURL);
                return this;
            } else if (this instanceof FunctionImpl) {
                try {
                    value = LexicalUnitImpl.createURI(null, new URL(baseURL, getStringValue()).toString());
                } catch (MalformedURLException exception) {
                    // If the URL cannot be resolved, we simply leave the original URL
                }
                return this;
            } else if (isURI()) {
                try {
                    URL absoluteURL = new URL(baseURL, getStringValue());
                    return new CSSValueImpl(LexicalUnitImpl.createURI(null, absoluteURL.toString()));
                } catch (MalformedURLException e) {
                    // if the URL cannot be resolved, we simply leave the original URL
                    return new CSSValueImpl(this);
                }
            }
            break;
        case CSSValue.CSS_VALUE_LIST:
            {
                // The copy has its own list, so setItem replaces entries only there and fires its
                // change event on the copy.
                CSSValueImpl copy = new CSSValueImpl(this);
                for (int i = getLength() - 1; i >= 0; i--) {
                    CSSValueImpl child = (CSSValueImpl) item(i);
                    CSSValueImpl rebasedChild = child.rebaseUrls(baseURL);
                    // If a new child value has been created
                    if (rebasedChild != child) {
                        // replace it in the list
                        copy.setItem(i, rebasedChild);
                    }
                }
                return copy;
            }
        }
        return new CSSValueImpl(this);
    }
    
    
    /**
     * Create a CSSValue expressed in pixels, converted from a plain number.
     * @return A CSSValue with a length value in pixels. 
     */
     public final CSSValueImpl getPixelConvertedValue() {
           // The value must be a plain number; the same float becomes pixels, so 12 gives 12px.
           assert getPrimitiveType() == CSSPrimitiveValue.CSS_NUMBER;
       
        return new CSSValueImpl(LexicalUnitImpl.createPixel(null, getFloatValue(CSSPrimitiveValue.CSS_NUMBER)));
     }

    /**
     * An exact match against one constant; passing 0 matches values without a keyword, which
     * isLoadableDestination and isAutoBackgroundSize use.
     */
    final public boolean isNumericalStringValue(short value) {
        return this.getNumericalStringValue() == value;
    }
    
    /**
     * Both bounds are inclusive.
     */
    private static final boolean isInRange(short value, short start, short end) {
        return value >= start && value <= end;
    }
    
    final public boolean isNumericalString(short start, short end) {
        short stringValue = this.getNumericalStringValue();
        return isInRange(stringValue, start, end);
    }

    /**
     * A 0 is rejected up front, so a value without a keyword constant never matches a table.
     */
    private static final boolean isInArray(short value, short[] array) {
      if (value == 0) {
        return false;
      }
      
      for (int i = 0; i < array.length; i++) {
        if (array[i] == value) {
          return true;
        }
      }
      
      return false;
    }        
    
    private final boolean matchesNumericalStringIn(short[] constantArray) {
      return isInArray(this.getNumericalStringValue(), constantArray);
    }
    
    /**
     * Looks only at this value's own type; containsURI below also looks inside lists and wrapped
     * functions.
     */
    final public boolean isURI() {
        return this.getPrimitiveType() == CSSPrimitiveValue.CSS_URI;
    }
    
    /**
     * A wrapped function counts if anything inside it contains a URI, and a list answers true at
     * the first child that does. Inherit values give false.
     */
    public boolean containsURI() {
        switch (getCssValueType()) {
        case CSSValue.CSS_PRIMITIVE_VALUE:
            if (value instanceof FunctionImpl) {
                CSSValueImpl functionCopy = (CSSValueImpl) value;
                if (functionCopy.containsURI())
                    return true;
            } 
            return isURI();
        case CSSValue.CSS_VALUE_LIST:
            for (int i = getLength() - 1; i >= 0; i--) {
                CSSValueImpl child = (CSSValueImpl) item(i);
                if (child.containsURI()) return true;
            }
        }
        return false;
      }
    
    /**
     * Identifiers count here as well as quoted strings.
     */
    final public boolean isString() {
        short type  = this.getPrimitiveType();
        return type == CSSPrimitiveValue.CSS_STRING || type == CSSPrimitiveValue.CSS_IDENT;
    }
    
    /**
     * The range checks below rely on the DOM constant order: CSS_PERCENTAGE, then CSS_EMS and
     * CSS_EXS, then CSS_PX through CSS_PC. A unitless number counts as a length only when it is
     * exactly 0, so 0 passes and 5 fails. The cast holds because only lexical units report
     * CSS_NUMBER.
     */
    protected final boolean isLength() {
      short type  = this.getPrimitiveType();
      return ( (type >= CSSPrimitiveValue.CSS_EMS &&
                type <= CSSPrimitiveValue.CSS_PC)
             || (type == CSSPrimitiveValue.CSS_NUMBER
                        && ((LexicalUnit) value).getFloatValue() == 0f));
    }
    
    /**
     * Like isLength, with percentages added.
     */
    public final boolean isLengthOrPercentage() {
      short type  = this.getPrimitiveType();
      return ((type >= CSSPrimitiveValue.CSS_PERCENTAGE &&
              type <= CSSPrimitiveValue.CSS_PC) ||
              (type == CSSPrimitiveValue.CSS_NUMBER  
                   && ((LexicalUnit) value).getFloatValue() == 0f));
    }
    
    /**
     * Excludes em, ex and percentage; pixels count as absolute here.
     */
    final public boolean isAbsoluteLength() {
      short type  = this.getPrimitiveType();
      return ((type >= CSSPrimitiveValue.CSS_PX &&
         type <= CSSPrimitiveValue.CSS_PC) ||
         (type == CSSPrimitiveValue.CSS_NUMBER && ((LexicalUnit) value).getFloatValue() == 0f));
    }
    
    /**
     * Percentage, em or ex: the types that toAbsoluteValue resolves against a reference.
     */
    public final boolean isRelativeLengthOrPercentage() {
      short type  = this.getPrimitiveType();
      return (type >= CSSPrimitiveValue.CSS_PERCENTAGE && type <= CSSPrimitiveValue.CSS_EXS);
    }
            
    /**
     * Em or ex only.
     */
    protected final boolean isRelativeLength() {
      short type  = this.getPrimitiveType();
      return (type >= CSSPrimitiveValue.CSS_EMS && type <= CSSPrimitiveValue.CSS_EXS);
    }    
    
    /**
     * True for three keyword constants; the tests that follow match getNumericalStringValue
     * against fixed constants.
     */
    public final boolean isFloated() {
      switch (this.getNumericalStringValue()) {
        case 157:
        case 159:
        case 369:
          return true;
      }
      return false;
    }        
    
    // background
    
    public final boolean isBackgroundAttachment() {
      // Matches either of two keyword constants.
      short value = this.getNumericalStringValue();
      return ((value == 162) || (value == 161));
    }
    
    /**
     * Colors plus one extra keyword constant.
     */
    public final boolean isColorOrTransparent() {
      return isColor() || isNumericalStringValue((short) 154); 
    }
    
    /**
     * URIs plus one keyword constant.
     */
    public final boolean isImage() {
      return this.isURI() || this.isNumericalStringValue((short) 1);
    }
    
    /**
     * Requires no keyword constant, so an identifier that maps to a keyword is rejected while a
     * URI or plain string passes.
     */
    public final boolean isLoadableDestination() {
      return (this.isURI() || this.isString()) && this.isNumericalStringValue((short) 0);
    }
    
    /**
     * Any keyword constant, including the -2 of a list, counts as auto. Without one, only a
     * positive length or percentage is a real size: 10px gives false, while 0px, -5% or a unitless
     * number give true. The type check comes first, so getFloatValue is reached only for length
     * and percentage types.
     */
    public final boolean isAutoBackgroundSize() {
      if (!isNumericalStringValue((short) 0)) {
        return true;
      }
      short primitiveType = getPrimitiveType();
      return primitiveType < CSSPrimitiveValue.CSS_PERCENTAGE || primitiveType > CSSPrimitiveValue.CSS_PC
          || getFloatValue(primitiveType) <= 0f;
    }
    
    /**
     * Five keyword constants accepted as a single background position, alongside lengths and
     * percentages.
     */
    private static final short[] backgroundPositionValues = new short[] {
        160, 156, 159, 158, 157
    };
    
    public final boolean isBackgroundSinglePosition() {
      return isLengthOrPercentage() || matchesNumericalStringIn(backgroundPositionValues);
    }

    /**
     * Inclusive range covering four constants.
     */
    public final boolean isBackgroundRepeat() {
      return isNumericalString((short) 163, (short) 166);
    }

    // border
    private static final short borderWidthValues[] = { 175, 176, 177 };
    
    /**
     * A length, a percentage or one of the three width keywords.
     */
    final boolean isBorderWidthValue() {
      return isLengthOrPercentage() || matchesNumericalStringIn(borderWidthValues);
    }
    
    final boolean isBorderStyleValue() {
      return isBorderStyle(getNumericalStringValue());
    }
    
    /**
     * Static so it can test a raw constant: it accepts two single constants and the inclusive
     * range 167 to 174.
     */
    public final static boolean isBorderStyle(short value) {
    	return value == 1 || value == 295 || isInRange(value, (short) 167, (short) 174);
    }
    
    /**
     * Codes 0, 1 and 2 match what getBorderType returns. Code 4 also takes one extra keyword, code
     * 5 only lengths and percentages, and any other code gives false.
     */
    public final boolean isBorderPropertyType(short type) {
      return 
           (type == 2 && this.isColorOrTransparent()) || 
           (type == 0 && this.isBorderWidthValue()) ||
           (type == 1 && this.isBorderStyleValue()) ||
           (type == 4 && (this.isLengthOrPercentage() || this.isNumericalStringValue((short) 2))) ||
           (type == 5 && this.isLengthOrPercentage()); 
    }       
    
    /**
     * Order settles overlaps: a value that is both a width and a color reports 0, since width is
     * tested first. Returns -1 when none apply.
     */
    public final short getBorderType() {
      if (this.isBorderWidthValue()) {
        return 0;
      }
      if (this.isBorderStyleValue()) {
        return 1;
      }
      if (this.isColorOrTransparent()) {
        return 2;
      }
      return -1;
    }
    
    // color

    public final boolean isColor() {
      // Function values with code 32767 are matched by name against COLOR_FUNCTION_NAMES, ignoring
      // case. A match counts only if the parameter at index COLOR_FUNCTION_COMPONENTS[i] - 1
      // exists, so a name needing 3 components requires parameters 0 to 2. A matched name without
      // enough parameters returns false at once, without the keyword checks.
      switch (this.getPrimitiveType()) {
        case CSSPrimitiveValue.CSS_RGBCOLOR:
          return true;
        case 32767:
            final String stringValue = getStringValue();
            int length = CSSFunctionConstants.COLOR_FUNCTION_NAMES.length;
            for (int i = 0; i < length; i++) {
                if (CSSFunctionConstants.COLOR_FUNCTION_NAMES[i].equalsIgnoreCase(stringValue)) {
                    // We just check if the last expected parameter exists.
                    return getParameter(CSSFunctionConstants.COLOR_FUNCTION_COMPONENTS[i] - 1) != null;
                }
            }
      }
      return this.isCSSColorString() || this.isSystemColorString(); 
    }
    
    /**
     * Inclusive range of keyword constants 7 to 153.
     */
    public final boolean isCSSColorString() {
      return this.isNumericalString((short) 7, (short) 153);
    }    
    
    /**
     * Any identifier or string whose text CSSStyleDeclarationImplStatics.isSystemColorName
     * accepts.
     */
    public final boolean isSystemColorString() {
      short type = this.getPrimitiveType();
      return (type == CSSPrimitiveValue.CSS_IDENT || type == CSSPrimitiveValue.CSS_STRING) && CSSStyleDeclarationImplStatics.isSystemColorName(getStringValue());
    }

    // font
    public final boolean isFontStyle() {
      // Three keyword constants; 4 is also accepted by isFontVariant and the weight table.
      short value = this.getNumericalStringValue();
      return value == 4 || value == 228 || value == 229;
    }    

    public final boolean isFontVariant() {
      short value = this.getNumericalStringValue();
      return value == 4 || value == 230;
    }    

    private static final short[] fontWeightValues = new short[] {
      232, 233, 231, 4
    };

    /**
     * Any unitless number is accepted whatever its value, as are four keyword constants.
     */
    public final boolean isFontWeight() {
      return this.getPrimitiveType() == CSSPrimitiveValue.CSS_NUMBER || this.matchesNumericalStringIn(fontWeightValues);
    }    

    /**
     * A unitless number counts only when it directly follows a slash in the chain, as 1.5 does in
     * 12px/1.5, while lengths and percentages count anywhere. The cast requires a raw lexical
     * unit, so a color or list fails with ClassCastException.
     */
    public final boolean isFontLineHeight() {
      LexicalUnit previousLexicalUnit = ((LexicalUnit) value).getPreviousLexicalUnit();
      return (previousLexicalUnit != null && previousLexicalUnit.getLexicalUnitType() == LexicalUnit.SAC_OPERATOR_SLASH && this.getPrimitiveType() == CSSPrimitiveValue.CSS_NUMBER) ||
             this.isLengthOrPercentage();
    }

    /**
     * A length or percentage, constant 176 (also a border width keyword), or the inclusive range
     * 220 to 227.
     */
    public final boolean isFontSize() {
        return this.isLengthOrPercentage() || isNumericalStringValue((short) 176) || this.isNumericalString((short) 220, (short) 227);
    }

    /**
     * Inclusive range 234 to 239.
     */
    public final boolean isSystemFont() {
        return this.isNumericalString((short) 234, (short) 239);
    }

    // list

    public final boolean isListStyleType() {
      // Constant 1 or the inclusive range 241 to 289.
      short value = this.getNumericalStringValue();
      return value == 1 || isInRange(value, (short) 241, (short) 289);  
    }

    final public boolean isListStylePosition() {
      return isNumericalString((short) 290, (short) 291);
    }

    /**
     * The first unit must be an identifier or string, and every following unit in the chain must
     * be an identifier, string or comma. So foo, "bar" passes while foo 12px fails, and the answer
     * depends on units that follow this value in the chain.
     */
    public final boolean isStringList() {
      short type = this.getPrimitiveType();
      if (type != CSSPrimitiveValue.CSS_IDENT && type != CSSPrimitiveValue.CSS_STRING) {
        return false;
      } else {
          LexicalUnit nextValue = ((LexicalUnit) value).getNextLexicalUnit();
          while (nextValue != null) {
            short lexType = nextValue.getLexicalUnitType();
              if (!(lexType == LexicalUnit.SAC_IDENT || lexType == LexicalUnit.SAC_STRING_VALUE || lexType == LexicalUnit.SAC_OPERATOR_COMMA)) {
              return false;              
            } 
            nextValue = nextValue.getNextLexicalUnit();
          }
          return true;
      }
    } 

    // nodes    
    public AbstractCSSNode getParent() {
        return parent;
    }
    
    /**
     * Package-private, and called by the copy constructor on copied children.
     */
    void setParent(Property parent) {
    	this.parent=parent;
    }

    /**
     * A value is a leaf node, with no children and no siblings.
     */
    public AbstractCSSNode getFirstChild() {
        return null;
    }

    public AbstractCSSNode getLastChild() {
      return getFirstChild();
    }

    public AbstractCSSNode getNextSibling() {
      return null;
    }

    public AbstractCSSNode getPreviousSibling() {
      return null;
    }

    /**
     * Fixed node type code returned for every value.
     */
    public int getCSSOMType() {
        return 7;
    }


    /**
     * Multiplier for ex values in toAbsoluteValue: 2ex gives a factor of 0.8 for scaling the
     * reference.
     */
    public static final float EX_SIZE = 0.4f; // A fixed rough approximation of the EX size, relative to the font size
}
