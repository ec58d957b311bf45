/*
 * Collects static helpers for reading, converting and writing CSS values held in the DOM-style
 * value objects. Unit codes move between their code and text through unitSuffix, parseUnit and
 * unitName, and the string and list helpers pull text out of declarations. The content helpers
 * build generated text from three sources: element text, the layout boxes generated for ::before
 * and ::after, and counter values taken from the view root's counter manager. toCssString writes a
 * value back to CSS text, recursing through function parameters and lists. The only state the
 * class holds is its shared preset media lists.
 */
package com.dallator.util.css;

import com.dallator.css.CssProperty;
import com.dallator.css.data.CssData;
import com.dallator.css.dom.AbstractCSSNode;
import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.CounterImpl;
import com.dallator.css.dom.MediaListImpl;
import com.dallator.css.parser.InputSourceExt;
import com.dallator.util.CssEscaper;
import com.dallator.util.StringUtils;
import com.dallator.util.SystemUtils;
import com.dallator.util.dom.NodeUtils;
import com.dallator.util.text.charset.DocumentDecoder2;
import com.dallator.w3c.css.sac.InputSource;
import com.dallator.w3c.css.sac.LexicalUnit;
import com.dallator.w3c.dom.css.CSSPrimitiveValue;
import com.dallator.w3c.dom.css.CSSValue;
import com.dallator.w3c.dom.css.CSSValueList;
import com.dallator.w3c.dom.stylesheets.MediaList;
import com.dallator.xml.core.model.dom.StyleElementCSSStyleSheet;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.block.TextHelper;
import com.dallator.xml.core.view.css.scope.ScopeUtils;
import com.dallator.xml.core.view.css.scope.counter.CounterManager;

import java.io.IOException;
import java.io.StringReader;
import java.net.URLStreamHandler;
import java.util.List;

import org.w3c.dom.Element;

public class CssValueUtil {

  /**
   * Outcome of appendContentValue: NONE for the identifier none, NEW_NAME for any other
   * unrecognized identifier (nothing is appended), IGNORED for a value that is neither a string, a
   * content() call nor a counter, and ADDED when the item was handled, even if it contributed no
   * text.
   */
  public enum ContentResult {
    NONE,
    NEW_NAME,
    ADDED,
    IGNORED;
  }

  /**
   * Preset media lists, each built once from a list of media names and shared by reference with
   * every caller.
   */
  public static MediaList emptyMedia = new MediaListImpl();
  public static MediaList screenMedia = new MediaListImpl("screen, continuous, visual, audio, bitmap, interactive, static");
  public static MediaList printMedia = new MediaListImpl("print, paged, visual, bitmap, static");

  /**
   * Built with no media names, like emptyMedia, but kept as a separate instance.
   */
  public static MediaList defaultMedia = new MediaListImpl();

  public static MediaList visualMedia = new MediaListImpl("visual");
  public static MediaList auralMedia = new MediaListImpl("aural");

  public static MediaList visualInteractiveMedia = new MediaListImpl("visual interactive");
  public static MediaList visualPagedMedia = new MediaListImpl("visual paged");

  /**
   * Returns the text that follows a number to form CSS, e.g. 12 with CSS_PERCENTAGE gives 12% and
   * with CSS_NUMBER gives plain 12. Codes without a case here, including the angle and time units,
   * fall back to px.
   */
  public static String unitSuffix(short unit) {
    switch (unit) {
      case CSSPrimitiveValue.CSS_NUMBER:
        return "";
      case CSSPrimitiveValue.CSS_PERCENTAGE:
        return "%";
      case CSSPrimitiveValue.CSS_EMS:
        return "em";
      case CSSPrimitiveValue.CSS_EXS:
        return "ex";
      case CSSPrimitiveValue.CSS_PX:
        return "px";
      case CSSPrimitiveValue.CSS_CM:
        return "cm";
      case CSSPrimitiveValue.CSS_MM:
        return "mm";
      case CSSPrimitiveValue.CSS_IN:
        return "in";
      case CSSPrimitiveValue.CSS_PT:
        return "pt";
      case CSSPrimitiveValue.CSS_PC:
        return "pc";
      case 9023:
        return "Q";
      case 9004:
        return "ch";
      case 9005:
        return "rem";
      case 9006:
        return "vw";
      case 9007:
        return "vh";
      case 9008:
        return "vmin";
      case 9009:
        return "vmax";
      case 9010:
        return "-ro-pw";
      case 9011:
        return "-ro-ph";
      case 9012:
        return "-ro-pmin";
      case 9013:
        return "-ro-pmax";
      case 9014:
        return "-ro-bw";
      case 9015:
        return "-ro-bh";
      case 9016:
        return "-ro-bmin";
      case 9017:
        return "-ro-bmax";
      case 9018:
        return "-ro-lh";
      case 9019:
        return "-ro-rlh";
      case 9020:
        return "-ro-cap";
      case 9021:
        return "-ro-ic";
      default:
        return "px";
    }
  }

  /**
   * Inverse of unitSuffix for length units: the unit text is matched case-insensitively, an empty
   * string means a plain number, and any unit without a case here, such as deg, yields CSS_PX. The
   * argument must not be null.
   */
  public static short parseUnit(String unit) {
    if (unit.length() > 0) {
      short unitType = CSSPrimitiveValue.CSS_PX;
      // Lower-casing lets both Q and q reach the q case.
      switch (unit.toLowerCase()) {
        case "%":
          unitType = CSSPrimitiveValue.CSS_PERCENTAGE;
          break;
        case "em":
          unitType = CSSPrimitiveValue.CSS_EMS;
          break;
        case "ex":
          unitType = CSSPrimitiveValue.CSS_EXS;
          break;
        case "ch":
          unitType = 9004;
          break;
        case "pt":
          unitType = CSSPrimitiveValue.CSS_PT;
          break;
        case "pc":
          unitType = CSSPrimitiveValue.CSS_PC;
          break;
        case "cm":
          unitType = CSSPrimitiveValue.CSS_CM;
          break;
        case "mm":
          unitType = CSSPrimitiveValue.CSS_MM;
          break;
        case "in":
          unitType = CSSPrimitiveValue.CSS_IN;
          break;
        case "q":
          unitType = 9023;
          break;
        // px needs no assignment because unitType starts as CSS_PX.
        case "px":
          break;
        case "vw":
          unitType = 9006;
          break;
        case "rem":
          unitType = 9005;
          break;
        case "vh":
          unitType = 9007;
          break;
        case "vmin":
          unitType = 9008;
          break;
        case "vmax":
          unitType = 9009;
          break;
        case "-ro-pw":
          unitType = 9010;
          break;
        case "-ro-ph":
          unitType = 9011;
          break;
        case "-ro-pmin":
          unitType = 9012;
          break;
        case "-ro-pmax":
          unitType = 9013;
          break;
        case "-ro-bw":
          unitType = 9014;
          break;
        case "-ro-bh":
          unitType = 9015;
          break;
        case "-ro-bmin":
          unitType = 9016;
          break;
        case "-ro-bmax":
          unitType = 9017;
          break;
        case "-ro-lh":
          unitType = 9018;
          break;
        case "-ro-rlh":
          unitType = 9019;
          break;
        case "-ro-cap":
          unitType = 9020;
          break;
        case "-ro-ic":
          unitType = 9021;
          break;
      }
      return unitType;
    }
    return CSSPrimitiveValue.CSS_NUMBER;
  }

  /**
   * Gives a readable name for a unit code and covers more codes than unitSuffix, including angles,
   * times, frequencies and value kinds such as string or uri. It is for display rather than CSS
   * text: CSS_EMS yields ems, not em.
   */
  public static String unitName(short unit) {
    switch (unit) {
      case CSSPrimitiveValue.CSS_UNKNOWN:
        return "unknown";
      case CSSPrimitiveValue.CSS_NUMBER:
        return "number";
      case CSSPrimitiveValue.CSS_PERCENTAGE:
        return "percentage";
      case CSSPrimitiveValue.CSS_EMS:
        return "ems";
      case CSSPrimitiveValue.CSS_EXS:
        return "exs";
      case CSSPrimitiveValue.CSS_PX:
        return "px";
      case CSSPrimitiveValue.CSS_CM:
        return "cm";
      case CSSPrimitiveValue.CSS_MM:
        return "mm";
      case CSSPrimitiveValue.CSS_IN:
        return "in";
      case CSSPrimitiveValue.CSS_PT:
        return "pt";
      case CSSPrimitiveValue.CSS_PC:
        return "pc";
      case CSSPrimitiveValue.CSS_DEG:
        return "deg";
      case CSSPrimitiveValue.CSS_RAD:
        return "rad";
      case CSSPrimitiveValue.CSS_GRAD:
        return "grad";
      case CSSPrimitiveValue.CSS_S:
        return "s";
      case CSSPrimitiveValue.CSS_MS:
        return "ms";
      case CSSPrimitiveValue.CSS_HZ:
        return "hz";
      case CSSPrimitiveValue.CSS_KHZ:
        return "khz";
      case CSSPrimitiveValue.CSS_DIMENSION:
        return "dimension";
      case CSSPrimitiveValue.CSS_STRING:
        return "string";
      case CSSPrimitiveValue.CSS_URI:
        return "uri";
      case CSSPrimitiveValue.CSS_IDENT:
        return "ident";
      case CSSPrimitiveValue.CSS_ATTR:
        return "attr";
      case CSSPrimitiveValue.CSS_COUNTER:
        return "counter";
      case CSSPrimitiveValue.CSS_RECT:
        return "rect";
      case CSSPrimitiveValue.CSS_RGBCOLOR:
        return "rgbcolor";
      case 9001:
        return "dpi";
      case 9002:
        return "dpcm";
      case 9003:
        return "dppx";
      case 9004:
        return "ch";
      case 9005:
        return "rem";
      case 9006:
        return "vw";
      case 9007:
        return "vh";
      case 9008:
        return "vmin";
      case 9009:
        return "vmax";
      case 9010:
        return "-ro-pw";
      case 9011:
        return "-ro-ph";
      case 9012:
        return "-ro-pmin";
      case 9013:
        return "-ro-pmax";
      case 9014:
        return "-ro-bw";
      case 9015:
        return "-ro-bh";
      case 9016:
        return "-ro-bmin";
      case 9017:
        return "-ro-bmax";
      case 9018:
        return "-ro-lh";
      case 9019:
        return "-ro-rlh";
      case 9020:
        return "-ro-cap";
      case 9021:
        return "-ro-ic";
      case 9022:
        return "fr";
      case 9023:
        return "q";
      case 9024:
        return "turn";
      // Unknown codes still produce text instead of an exception, e.g. a code of 42 yields
      // UNSUPPORTED (42).
      default:
        return "UNSUPPORTED (" + unit + ")";
    }
  }

  /**
   * Wraps the string in a reader for the stylesheet parser and records the string's character
   * count as the source length.
   */
  public static InputSource toInputSource(String value) {
    InputSourceExt inputSource = new InputSourceExt(new StringReader(value));
    inputSource.setLength(value.length());
    return inputSource;
  }

  /**
   * Searches a value tree for a primitive whose CSS text equals text; list items are searched in
   * order and recursively, and a null value or any other value type gives false.
   */
  public static boolean containsText(CSSValue value, String text, boolean ignoreCase) {
    if (value != null) {
      switch (value.getCssValueType()) {
        case CSSValue.CSS_VALUE_LIST:
          CSSValueList valueList = (CSSValueList) value;
          int size = valueList.getLength();
          for (int i = 0; i < size; i++) {
            if (containsText(valueList.item(i), text, ignoreCase)) {
              return true;
            }
          }
          break;
        case CSSValue.CSS_PRIMITIVE_VALUE:
          // Compares the whole CSS text, so bold does not match bolder.
          return StringUtils.stringsEqualNonNull(((CSSPrimitiveValue) value).getCssText(), text, ignoreCase);
      }
    }
    return false;
  }

  /**
   * Null becomes an empty string; otherwise the text is trimmed, one leading and one trailing
   * quote are removed, and the result is trimmed again, so a space, "a b" and a space give a b.
   */
  public static String trimAndStripQuotes(String string) {
    string = StringUtils.toStringOrEmpty(string).trim();
    // stripQuotes reads the first character, so an empty string must return here.
    if (string.length() < 1) {
      return "";
    }
    return stripQuotes(string).trim();
  }

  /**
   * Removes a leading and a trailing quote of either kind independently, so 'abc" and 'abc both
   * give abc. Requires a non-empty string, since charAt(0) throws on an empty one.
   */
  public static String stripQuotes(String string) {
    String orig = string;
    char c = string.charAt(0);
    if (c == '"' || c == '\'') {
      string = string.substring(1);
    }
    // Only reached when the input was a lone quote character, which is returned unchanged.
    if (string.length() < 1) {
      return orig;
    }
    c = string.charAt(string.length() - 1);
    if (c == '"' || c == '\'') {
      string = string.substring(0, string.length() - 1);
    }
    return string;
  }

  /**
   * Passes the source, the URL stream handler and the charset to DocumentDecoder2, which does the
   * reading; nothing is returned.
   */
  public static void parseInto(InputSource source, String charset, URLStreamHandler handler)
      throws IOException {
    DocumentDecoder2.readStyleSheetSource(source, handler, charset);
  }

  public static boolean hasProperty(CSSStyleDeclarationImpl decl, CssProperty property) {
    return hasPropertyValue(decl, property.toString());
  }

  /**
   * True only when the declaration has a value for the name and that value is a CSSValueImpl whose
   * numerical string value is not CSS_NUMBER; a null declaration, an empty name or a missing value
   * gives false.
   */
  public static boolean hasPropertyValue(CSSStyleDeclarationImpl decl, String name) {
    return decl != null && !StringUtils.isEmpty(name)
           && isNotNumber(decl.getPropertyCSSValueSimple(name));
  }

  public static boolean isNotNumber(CSSValue value) {
    return isNotNumericType(value, CSSPrimitiveValue.CSS_NUMBER);
  }

  /** Whether the value is set and is not the keyword none (unit code 1). */
  public static boolean isNotNone(CSSValue value) {
    return isNotNumericType(value, (short) 1);
  }

  public static boolean isNot(CSSValue value, short type) {
    return isNotNumericType(value, type);
  }

  public static boolean isNotPercentage(CSSValue value) {
    return isNotNumericType(value, CSSPrimitiveValue.CSS_PERCENTAGE);
  }

  /**
   * Null or any value that is not a CSSValueImpl gives false, so every isNot helper also serves as
   * a presence check.
   */
  public static boolean isNotNumericType(CSSValue value, short type) {
    return (value instanceof CSSValueImpl) && ((CSSValueImpl) value).getNumericalStringValue() != type;
  }

  /**
   * Builds the text of a value that may contain the 'content' function. The parameter of
   * that function is one of:
   * <ul>
   * <li>&quot;text&quot; or none: the text of the element</li>
   * <li>&quot;before&quot; or &quot;after&quot;: the text of the generated boxes</li>
   * <li>&quot;first-letter&quot;: the first character of the element's text</li>
   * </ul>
   *
   * @param contentValue     the value, or null to read it from the style
   * @param grandParent      the DOM element whose text is used
   * @param grandParentStyle the style the value is read from if contentValue is null
   * @param formatTypes      additional primitive types whose string values are appended
   */
  public static String buildContentText(CSSValueImpl contentValue, BlockBox parentLayoutBox,
      Element grandParent, CSSStyleDeclarationImpl grandParentStyle, String propertyName,
      short... formatTypes) {
    // contentValue takes priority; the style is read only when contentValue is null and both the
    // style and the property name are given.
    CSSValueImpl value = contentValue;
    if (value == null && grandParentStyle != null && propertyName != null) {
      value = (CSSValueImpl) grandParentStyle.getPropertyCSSValueSimple(propertyName);
    }
    StringBuilder builder = new StringBuilder();
    // A null value still runs one pass with singleValue null, which appends nothing, so the method
    // then returns null.
    boolean isList = value != null && value.isValueList();
    int size = isList ? value.getLength() : 1;
    for (int i = 0; i < size; i++) {
      CSSValueImpl singleValue = isList ? (CSSValueImpl) value.item(i) : value;
      if (singleValue != null && singleValue.isFunction("content")) {
        String targetName = null;
        LexicalUnit targetAttribute = singleValue.getParameter(0);
        if (targetAttribute != null) {
          targetName = targetAttribute.getStringValue();
        }
        String generatedText = null;
        // With no parameter, or with text, the element's whole text is used with its whitespace
        // collapsed.
        if (targetName == null || "text".equals(targetName)) {
          generatedText = StringUtils.collapseWhitespace(NodeUtils.getTextContent(grandParent));
        } else {
          // before and after need a layout box; without one these names produce no text.
          if (parentLayoutBox != null && "before".equals(targetName)) {
            generatedText = StringUtils.collapseWhitespace(CssValueUtil.getGeneratedText(parentLayoutBox, true));
          } else if (parentLayoutBox != null && "after".equals(targetName)) {
            generatedText = StringUtils.collapseWhitespace(CssValueUtil.getGeneratedText(parentLayoutBox, false));
          } else if ("first-letter".equals(targetName)) {
            String allText = StringUtils.collapseWhitespace(NodeUtils.getTextContent(grandParent));
            if (!StringUtils.isEmpty(allText)) {
              generatedText = String.valueOf(allText.charAt(0));
            }
          }
        }
        if (!StringUtils.isEmpty(generatedText)) {
          builder.append(generatedText);
        }
      } else {
        appendStringValue(singleValue, builder, formatTypes);
      }
    }
    // An empty result gives null rather than an empty string; otherwise soft hyphens are removed.
    return !StringUtils.isEmpty(builder) ? TextHelper.removeSoftHyphens(builder.toString(), true) : null;
  }

  /**
   * Joins the string items of a list value in order and, if that yields nothing, tries the value
   * itself as a single string. Returns null when the declaration, name or value is missing, when
   * the value's numerical string value is CSS_NUMBER, or when no text was found.
   */
  public static String getStringContent(CSSStyleDeclarationImpl decl, String name, short... formatTypes) {
    if (decl != null && !StringUtils.isEmpty(name)) {
      CSSValueImpl value = (CSSValueImpl) decl.getPropertyCSSValueSimple(name);
      if (isNotNumber(value)) {
        StringBuilder builder = null;
        int size = value.getLength();
        for (int i = 0; i < size; i++) {
          builder = appendStringValue((CSSValueImpl) value.item(i), builder, formatTypes);
        }
        // A value that is not a list, or whose items carry no strings, is tried as a whole here.
        if (StringUtils.isEmpty(builder)) {
          builder = appendStringValue(value, builder, formatTypes);
        }
        if (!StringUtils.isEmpty(builder)) {
          return builder.toString();
        }
      }
    }
    return null;
  }

  /**
   * Keeps unit only if it is non-zero, differs from defaultUnit and is one of optionalUnits;
   * everything else maps to defaultUnit. E.g. (CSS_EMS, CSS_PX, CSS_EMS, CSS_PERCENTAGE) gives
   * CSS_EMS, while (CSS_PT, CSS_PX, CSS_EMS) gives CSS_PX.
   */
  public static short selectUnitOr(short unit, short defaultUnit, short... optionalUnits) {
    if (unit != 0 && unit != defaultUnit) {
      for (short option : optionalUnits) {
        if (unit == option) {
          return unit;
        }
      }
      return defaultUnit;
    }
    return defaultUnit;
  }

  /**
   * The builder is created only when there is text to add, so a caller passing null gets null back
   * if nothing matched; a null value returns the builder unchanged.
   */
  private static StringBuilder appendStringValue(CSSValueImpl value, StringBuilder builder,
      short[] formatTypes) {
    if (value == null) {
      return builder;
    }
    // Any exception from reading the type or the string leaves the builder as it was, so one
    // unreadable item does not stop the caller's loop.
    try {
      short type = value.getPrimitiveType();
      // An identifier counts only when its numerical string value differs from CSS_NUMBER; strings
      // and any type listed in formatTypes always count.
      if ((type == CSSPrimitiveValue.CSS_IDENT && value.getNumericalStringValue() != CSSPrimitiveValue.CSS_NUMBER)
          || (type == CSSPrimitiveValue.CSS_STRING || containsShort(formatTypes, type))) {
        String content = value.getStringValue();
        if (!StringUtils.isEmpty(content)) {
          if (builder == null) {
            builder = new StringBuilder();
          }
          builder.append(content);
        }
      }
    } catch (Exception e) {
      // ignore non-string value
    }
    return builder;
  }

  /**
   * A null or empty set contains nothing.
   */
  private static boolean containsShort(short[] set, short value) {
    if (set != null && set.length > 0) {
      for (int i = 0; i < set.length; i++) {
        if (set[i] == value) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Collects the text laid out in the ::before boxes (before true) or the ::after boxes for the
   * box's element. A generated box reads its parent's generated boxes, so asking a ::after box for
   * before text returns the sibling ::before text. Page boxes, page-margin boxes, boxes without an
   * element and boxes with no generated list give an empty string.
   */
  public static String getGeneratedText(BlockBox box, boolean before) {
    if (box.isPageMarginBox() || box.isPageBox()) {
      return "";
    }

    Element currentNode = box.getElementNode();

    if (currentNode != null) {
      BlockBox parentBox = null;

      // for a generated box use the parent box
      if (box.isGeneratedContent()) {
        // A ::before box asked for before text, or a ::after box asked for after text, would be
        // reading itself, so it yields nothing.
        if ((box.isDOMBeforeGeneratedContent() && before)
            || (box.isDOMAfterGeneratedContent() && !before)) {
          // empty beforeBoxes of the ::before
          return "";
        }

        // take the parent box as we need to inspect the generated boxes of
        // it.
        parentBox = box.getParent();
      }
      else {
        // A box for a real element holds its own generated boxes.
        parentBox = box;
      }

      // collect the ::before or ::after generated boxes
      List<BlockBox> bL = null;
      if (before) {
        bL = parentBox.getBeforeGeneratedBoxes();
      }
      else {
        bL = parentBox.getAfterGeneratedBoxes();
      }

      // A box adds text only if it was generated for the same element; see getGeneratedTextFor.
      if (bL != null) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0, l = bL.size(); i < l; ++i) {
          BlockBox generatedBox = bL.get(i);
          buf.append(getGeneratedTextFor(generatedBox, currentNode));
        }
        return buf.toString();
      }
    }
    return "";
  }

  /**
   * Returns the layout text of one generated box: an inline box gives its text only in a generated
   * text formatting context, and a block box gives the concatenated text of its inline children in
   * sibling order. Anything else gives an empty string.
   */
  private static String getGeneratedTextFor(BlockBox generatedBox, Element currentNode) {
    if (generatedBox != null && generatedBox.isGeneratedContent()) {
      Element domNode = generatedBox.getElementNode();
      // Boxes generated for other elements are skipped, so only text belonging to currentNode is
      // read.
      if (domNode != null && domNode.equals(currentNode)) {
        if (generatedBox.isInline()) {
          if (generatedBox.isGeneratedTextFormattingContext()) {
            String s = generatedBox.getTextData().getLayoutText();
            if (s != null && s.length() > 0) {
              return s;
            }
          }
        }
        else if (generatedBox.isBlock()) {
          // get text from line boxes
          BlockBox iterationBox = generatedBox.getFirstChild();
          StringBuffer buf = new StringBuffer();
          while (iterationBox != null) {
            if (iterationBox.isInline()) {
              String s = iterationBox.getTextData().getLayoutText();
              if (s != null && s.length() > 0) {
                buf.append(s);
              }
            }
            iterationBox = iterationBox.getNextSibling();
          }
          return buf.toString();
        }
      }
    }
    return "";
  }

  /**
   * Appends the text of one content item to builder and reports what happened. Strings are
   * appended as they are, except identifiers, which select element text, its first letter, or
   * ::before or ::after text. content() calls go through buildContentText with the box's computed
   * style, and counters are formatted by appendCounter. box must not be null, since its element is
   * read first.
   */
  public static ContentResult appendContentValue(CSSValueImpl item, StringBuilder builder,
      BlockBox box, String[] propertyNames) {
    Element elementNode = box.getElementNode();
    if (item.isString()) {
      String string = item.getStringValue();
      switch (item.getPrimitiveType()) {
        case CSSPrimitiveValue.CSS_IDENT:
          // none appends nothing and returns NONE at once.
          if (string.equals("none")) {
            return ContentResult.NONE;
          }
          else if (string.equals("self")) {
            // self appends the element text returned by getTextExcluding for propertyNames, with
            // whitespace collapsed and soft hyphens removed.
            builder.append(TextHelper.removeSoftHyphens(
                StringUtils.collapseWhitespace(NodeUtils.getTextExcluding(elementNode,
                    propertyNames)), true));
          }
          else if (string.equals("first-letter")) {
            // Unlike self, this text is not whitespace-collapsed, so the first character is taken
            // from the raw text.
            String nodeString2 = NodeUtils.getTextExcluding(elementNode, propertyNames);
            if (nodeString2 != null && nodeString2.length() > 0) {
              builder.append(nodeString2.charAt(0));
            }
          }
          else if (string.equals("before")) {
            builder.append(getGeneratedText(box, true));
          }
          else if (string.equals("after")) {
            builder.append(getGeneratedText(box, false));
          }
          else {
            // Any other identifier returns NEW_NAME with nothing appended.
            return ContentResult.NEW_NAME;
          }
          break;
        default:
          // Strings that are not identifiers are appended verbatim.
          builder.append(item.getStringValue());
          break;
      }
    }
    else if (item.isFunction("content")) {
      String str = buildContentText(item, box, box.getElementNode(), box.getComputedStyle(),
          "content");
      if (!StringUtils.isEmpty(str)) {
        builder.append(str);
      }
    }
    else {
      // Among the remaining values only counters are handled; the rest report IGNORED and append
      // nothing.
      switch (item.getPrimitiveType()) {
        case CSSPrimitiveValue.CSS_COUNTER:
          appendCounter(builder, box, (CounterImpl) item.getCounterValue());
          break;
        default:
          return ContentResult.IGNORED;
      }
    }
    return ContentResult.ADDED;
  }

  /**
   * Writes a counter's value using the view root's counter manager; without a view root, or when
   * no name is found, 0 is written.
   */
  private static void appendCounter(StringBuilder builder, BlockBox context, CounterImpl counter) {
    ViewRoot viewRoot = context.getViewRoot();
    if (viewRoot == null) {
      builder.append("0");
    }
    else {
      String name = ScopeUtils.defaultString(counter.getIdentifier(), counter);
      String separator = counter.getSeparator();
      String format = counter.getListStyle();
      if (name != null) {
        CounterManager counterManager = viewRoot.getCounterManager();
        // Without a separator a single value is styled with the counter's list style, and the name
        // pages reads the total page count instead of a scoped counter.
        if (separator == null || separator.length() == 0) {
          int value;
          if (name.equals("pages")) {
            value = counterManager.getTotalPagesCounter();
          }
          else {
            value = counterManager.getValueRaw(context, name);
          }
          counterManager.styleCounter(builder, value, format, false);
          return;
        }
        else {
          // With a separator, getValuesStyled writes the styled values using it; pages has no such
          // case and falls through to 0.
          if (!name.equals("pages")) {
            counterManager.getValuesStyled(builder, context, name, separator, format);
            return;
          }
        }
      }
      builder.append(0);
    }
  }

  /**
   * Delegates to CssEscaper, so numbers written here are formatted like the rest of the CSS
   * output.
   */
  public static final String formatFloat(float v) {
    return CssEscaper.formatFloat(v);
  }

  /**
   * Writes a value as CSS text, normalizing units: absolute lengths become px at the context's CSS
   * pixel resolution, angles become deg and resolutions dppx, and colors go through the context's
   * color converter. Functions and lists are written item by item with recursion. The first
   * matching branch wins, in the order below.
   */
  public static String toCssString(CSSValueImpl value, ViewRoot context, CssProperty property) {
    if (value.isAbsoluteLength()) {
      String valueString = formatFloat(value.getFloatValue(CSSPrimitiveValue.CSS_PX, context.getCssPixelResolution()));
      // A zero length is written as plain 0 unless CssData counts the property as a length
      // candidate, in which case it becomes 0px; every other number keeps px.
      if ("0".equals(valueString) && !CssData.isLengthCandidateProperty(property)) {
        return valueString;
      }
      return valueString + "px";
    }
    else if (value.isColor()) {
      return context.getColorConverter().cssValueToString(value, context);
    }
    else if (value.isFunction()) {
      CSSValueImpl values = value.getFunctionParams();
      int count = CssValueUtil.getValueCount(values);
      StringBuilder builder = new StringBuilder();
      builder.append(value.getFunctionName());
      builder.append("(");
      for (int i = 0; i < count; i++) {
        builder.append(toCssString(CssValueUtil.getValueAt(values, i), context, property));
        // The delimiter stored after each item is written as it is; an item without one gets no
        // separator.
        CSSValueImpl.DelimiterType delimiterType = values.getDelimiter(i);
        if (delimiterType != null) {
          builder.append(delimiterType);
        }
      }
      builder.append(")");
      return builder.toString();
    }
    else if (value.isAngle()) {
      return formatFloat(value.getFloatValue(CSSPrimitiveValue.CSS_DEG)) + "deg";
    }
    else if (value.isResolution()) {
      return formatFloat(value.getFloatValue((short) 9003)) + "dppx";
    }
    else if (value.isValueList()) {
      int count = value.getLength();
      StringBuilder builder = new StringBuilder();
      for (int i = 0; i < count; i++) {
        builder.append(toCssString((CSSValueImpl) value.item(i), context, property));
        CSSValueImpl.DelimiterType delimiterType = value.getDelimiter(i);
        if (delimiterType != null) {
          builder.append(delimiterType);
        }
      }
      return builder.toString();
    }
    else {
      // Anything else, such as identifiers and strings, falls back to the value's own CSS text.
      return value.getCssText();
    }
  }

  /**
   * Reads a value as a fraction: a percentage is divided by 100 and anything else is read as a
   * number, so 50% gives 0.5 and 1.5 stays 1.5. With optionallyClamped the result is limited to
   * 0..1, so 150% gives 1.0. A null value gives -1.
   */
  public static float getFraction(CSSValueImpl value, boolean optionallyClamped) {
    float factor = -1.0f;
    if (value != null) {
      if (value.isPercentage()) {
        factor = value.getFloatValue(CSSPrimitiveValue.CSS_PERCENTAGE) / 100.0f;
      }
      else {
        factor = value.getFloatValue(CSSPrimitiveValue.CSS_NUMBER);
      }
    }
    // Skipping -1 keeps the missing-value result from being clamped to 0.
    if (optionallyClamped && factor != -1.0f) {
      factor = SystemUtils.clamp(factor, 0.0f, 1.0f);
    }
    return factor;
  }

  /**
   * A single value counts as a one-item list, and null counts as empty.
   */
  public static int getValueCount(CSSValueImpl value) {
    if (value == null) {
      return 0;
    }
    if (!value.isValueList()) {
      return 1;
    }
    else {
      return value.getLength();
    }
  }

  /**
   * Indexes a value seen as a list, where a non-list value is its own item 0. Out-of-range indexes
   * throw IndexOutOfBoundsException, and since a null value has a count of 0, every index throws
   * for it.
   */
  public static CSSValueImpl getValueAt(CSSValueImpl value, int index) {
    if (index < 0) {
      throw new IndexOutOfBoundsException(index + " < 0");
    }
    if (index >= getValueCount(value)) {
      throw new IndexOutOfBoundsException(index + " >= " + getValueCount(value));
    }
    if (!value.isValueList()) {
      return value;
    }
    return (CSSValueImpl) value.item(index);
  }

  public static int indexOfUnit(CSSValueImpl value, short unit) {
    return indexOfNumeric(value, unit, 0);
  }

  /**
   * Returns the first index from start whose numerical string value equals unit, or -1. start must
   * not be negative when the value has items, since getValueAt rejects it.
   */
  public static int indexOfNumeric(CSSValueImpl value, short unit, int start) {
    int count = getValueCount(value);
    for (int i = start; i < count; i++) {
      CSSValueImpl valueAt = getValueAt(value, i);
      if (valueAt.getNumericalStringValue() == unit) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Climbs parent links to the first StyleElementCSSStyleSheet whose owner node is an Element and
   * returns that element; sheets with another kind of owner are passed over, and null comes back
   * when the chain ends.
   */
  public static Element findOwnerElement(AbstractCSSNode styleElementSheet) {
    while (styleElementSheet != null) {
      if (styleElementSheet instanceof StyleElementCSSStyleSheet) {
        if (((StyleElementCSSStyleSheet) styleElementSheet).getOwnerNode() instanceof Element) {
          return (Element) ((StyleElementCSSStyleSheet) styleElementSheet).getOwnerNode();
        }
      }
      styleElementSheet = styleElementSheet.getParent();
    }
    return null;
  }

}
