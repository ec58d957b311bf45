/*
 * Resolves counter style names and formats counter values. Document-defined styles and one cached
 * CounterFormatter per CounterSystem are kept between calls. register loads the document's counter
 * styles once, and resolveStyle looks a name up there before the built-in CounterStyles, ending at
 * the digits style. format walks a style's fallback chain, bounded by getMaxChain and by a set of
 * visited names, and tries digits last. reset clears both fields, so the next register reloads.
 * Static helpers parse symbol lists and classify keywords, symbol counts and values per system.
 */
package com.dallator.xml.core.view.counterstyle;

import com.dallator.css.CssFunction;
import com.dallator.css.CssKeyword;
import com.dallator.css.dom.CssValueExt;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.xml.core.model.style.CSSStyledDocument;

import java.util.EnumMap;
import java.util.HashSet;

public final class CounterStyleRegistry {

  /**
   * SymbolicFormatter caps its repeat count here. AdditiveFormatter caps its total repetitions
   * over all weights with MAX_ADDITIVE_LENGTH. Longer output is refused in both.
   */
  public static final int MAX_SYMBOLIC_REPEAT = 75;
  public static final int MAX_SEQUENCE_LENGTH = 75;
  public static final int BUFFER_SIZE = 100;
  public static final int MAX_ADDITIVE_LENGTH = 120;
  /**
   * Serves as the start value of parsed symbols() styles and as the minimum count or value in the
   * validity checks.
   */
  public static final int FIRST_INDEX = 1;
  public static final String EMPTY = "";
  public static final String DOT_SUFFIX = ". ";
  public static final String SPACE = " ";
  public static final String IDEOGRAPHIC_COMMA = "\u3001";
  public static final CounterStyle.NegativeSign NEGATIVE_PREFIX = new CounterStyle.NegativeSign("-", "");
  /**
   * The formatters use this for non-negative values, so no sign text is written.
   */
  public static final CounterStyle.NegativeSign EMPTY_AFFIX = new CounterStyle.NegativeSign("", "");
  public static final CounterStyle.NegativeSign NEGATIVE_CHINESE_PREFIX = new CounterStyle.NegativeSign("\u8d1f", "");
  public static final CounterStyle.NegativeSign TRAD_NEGATIVE_PREFIX = new CounterStyle.NegativeSign("\u8ca0", "");
  public static final CounterStyle.Padding NO_PADDING = new CounterStyle.Padding(0, "");
  public static final String NONE_STYLE = CssKeyword.NONE.toString();
  public static final String EMPTY_NAME = "";
  public static final String DECIMAL_STYLE = CssKeyword.DECIMAL.toString();
  public static final String CJK_DECIMAL_STYLE = CssKeyword.CJK_DECIMAL.toString();
  public static final String DISC_STYLE = CssKeyword.DISC.toString();
  public static final String CIRCLE_STYLE = CssKeyword.CIRCLE.toString();
  public static final String SQUARE_STYLE = CssKeyword.SQUARE.toString();
  public static final String DISCLOSURE_OPEN_STYLE = CssKeyword.DISCLOSURE_OPEN.toString();
  public static final String DISCLOSURE_CLOSED_STYLE = CssKeyword.DISCLOSURE_CLOSED.toString();
  public static final String LOWER_ALPHA_STYLE = CssKeyword.LOWER_ALPHA.toString();
  public static final String UPPER_ALPHA_STYLE = CssKeyword.UPPER_ALPHA.toString();
  public static final String LOWER_LATIN_STYLE = CssKeyword.LOWER_LATIN.toString();
  public static final String UPPER_LATIN_STYLE = CssKeyword.UPPER_LATIN.toString();
  public static final String LOWER_ROMAN_STYLE = CssKeyword.LOWER_ROMAN.toString();
  public static final String UPPER_ROMAN_STYLE = CssKeyword.UPPER_ROMAN.toString();
  public static final String SIMP_CHINESE_FORMAL_STYLE = CssKeyword.SIMP_CHINESE_FORMAL.toString();
  public static final String SIMP_CHINESE_INFORMAL_STYLE = CssKeyword.SIMP_CHINESE_INFORMAL.toString();
  public static final String TRAD_CHINESE_FORMAL_STYLE = CssKeyword.TRAD_CHINESE_FORMAL.toString();
  public static final String TRAD_CHINESE_INFORMAL_STYLE = CssKeyword.TRAD_CHINESE_INFORMAL.toString();
  public static final String ETHIOPIC_NUMERIC_STYLE = CssKeyword.ETHIOPIC_NUMERIC.toString();
  public static final String RO_SPELLED_OUT_DE_STYLE = CssKeyword.RO_SPELLED_OUT_DE.toString();
  public static final String RO_SPELLED_OUT_EN_STYLE = CssKeyword.RO_SPELLED_OUT_EN.toString();
  public static final String RO_SPELLED_OUT_EN_ORDINAL_STYLE = CssKeyword.RO_SPELLED_OUT_EN_ORDINAL.toString();
  public static final String RO_SPELLED_OUT_FR_STYLE = CssKeyword.RO_SPELLED_OUT_FR.toString();
  /**
   * Null until register is called, and null again after reset.
   */
  private CounterStyleRegistry2 customStyles;
  /**
   * reset sets this to null, and formatterFor rebuilds it on demand.
   */
  private EnumMap<CounterSystem, CounterFormatter> formatterCache = new EnumMap(CounterSystem.class);

  /**
   * Only the first call loads styles; later documents are ignored until reset.
   */
  public void register(CSSStyledDocument document) {
    if (this.customStyles == null) {
      this.customStyles = new CounterStyleRegistry2();
      this.customStyles.load(document.getCounterStyles().values(), CounterStyles::findStyle);
    }
  }

  public void reset() {
    this.customStyles = null;
    this.formatterCache = null;
  }

  /**
   * Upper bound on fallback steps in format: one per built-in style plus one per custom style.
   */
  public int getMaxChain() {
    int customCount = this.customStyles != null ? this.customStyles.size() : 0;
    return CounterStyles.totalCount + customCount;
  }

  /**
   * "none" maps to null, which ends a fallback chain. Any other unknown name yields the digits
   * style rather than null. Custom styles are checked first, so they shadow built-ins with the
   * same name.
   */
  public CounterStyle resolveStyle(String name) {
    if (NONE_STYLE.equals(name)) {
      return null;
    }
    CounterStyle result = null;
    if (this.customStyles != null && !this.customStyles.isEmpty()) {
      result = this.customStyles.get(name);
    }
    if (result == null) {
      result = CounterStyles.findStyle(name);
      if (result == null) {
        result = CounterStyles.digits;
      }
    }
    return result;
  }

  public CounterStyle parseSymbols(ComputedValue symbolsValue) {
    CounterSystem counterSystem;
    // Accepts only a symbols() function with at least one parameter. Any failure returns null
    // rather than a partial style.
    if (symbolsValue == null || !symbolsValue.isFunction(CssFunction.SYMBOLS)) {
      return null;
    }
    ComputedValue symbolsParams = symbolsValue.getFunctionParams();
    if (symbolsParams == null) {
      return null;
    }
    int paramCount = symbolsParams.getItemCount();
    if (paramCount < 1) {
      return null;
    }
    ComputedValue firstParam = symbolsParams.getItemAt(0);
    if (firstParam == null) {
      return null;
    }
    int start;
    // An optional leading identifier names the counter system
    if (firstParam.isIdent()) {
      // An identifier alone leaves no symbols, so two params are needed. Only the five keywords in
      // toStyleType are accepted, so additive yields null. Without an identifier the system is
      // symbolic: symbols("*" "+") is symbolic over two symbols.
      if (paramCount < 2) {
        return null;
      }
      counterSystem = toStyleType(firstParam.getIdentValue());
      if (counterSystem == null) {
        return null;
      }
      start = FIRST_INDEX;
    } else {
      counterSystem = CounterSystem.SYMBOLIC;
      start = 0;
    }
    String[] symbols = parseStrings(symbolsParams, start, counterSystem, false);
    if (symbols == null) {
      return null;
    }
    // The result has an empty name, starts at FIRST_INDEX, and uses NEGATIVE_PREFIX with
    // NO_PADDING.
    return CounterStyle.create(EMPTY_NAME, counterSystem, FIRST_INDEX, symbols, null, null, NEGATIVE_PREFIX, EMPTY, SPACE, NO_PADDING, null);
  }

  private CounterSystem toStyleType(CssKeyword keyword) {
    if (keyword != null) {
      switch (keyword) {
        case CYCLIC: {
          return CounterSystem.CYCLIC;
        }
        case FIXED: {
          return CounterSystem.FIXED;
        }
        case SYMBOLIC: {
          return CounterSystem.SYMBOLIC;
        }
        case ALPHABETIC: {
          return CounterSystem.ALPHABETIC;
        }
        case NUMERIC: {
          return CounterSystem.NUMERIC;
        }
      }
    }
    return null;
  }

  /**
   * Reads the items from start to the end, all or nothing. The count must suit the system per
   * isCountValid, and each item must be a non-empty string, or an identifier as well when
   * allowIdents is set. An alphabetic list with one symbol has count 1 < 2 and gives null.
   */
  static String[] parseStrings(CssValueExt value, int start, CounterSystem counterSystem, boolean allowIdents) {
    if (value != null && start >= 0) {
      int paramCount = value.getItemCount() - start;
      if (paramCount <= 0 || !isCountValid(counterSystem, paramCount)) {
        return null;
      }
      String[] strings = new String[paramCount];
      for (int i = 0; i < paramCount; i++) {
        CssValueExt param = value.getItemAt(start + i);
        if (param == null || (allowIdents ? !param.isStringOrIdent() : !param.isString())) {
          return null;
        }
        String strValue = param.getStringValue();
        if (strValue == null || strValue.isEmpty()) {
          return null;
        }
        strings[i] = strValue;
      }
      return strings;
    }
    return null;
  }

  public boolean format(StringBuilder sb, int n, CounterStyle style, boolean spiffyQuotes) {
    // Integer.MIN_VALUE has no positive counterpart, so it becomes MIN_VALUE + 1 before any
    // formatter calls Math.abs.
    if (n == Integer.MIN_VALUE) {
      n = -2147483647;
    }
    // style must be non-null; it is dereferenced before any check.
    CounterStyle fallbackStyle = style;
    HashSet<String> parentStyles = null;
    int count = 0;
    int maxChain = getMaxChain();
    // Follow the fallback chain until a style can format the value or a cycle is detected
    do {
      if (fallbackStyle.isInRange(n)) {
        CounterFormatter formatter = formatterFor(fallbackStyle.getAlgorithmType());
        if (formatter != null && formatter.format(sb, n, fallbackStyle, spiffyQuotes)) {
          return true;
        }
      }
      String fallback = fallbackStyle.getFallback();
      if (fallback == null) {
        break;
      }
      // A name is recorded only when its fallback is followed. If the next name was already
      // visited, the chain is a cycle. With A falling back to B and B to A, A fails, B fails, A is
      // found in the set, and digits is tried.
      if (parentStyles == null) {
        parentStyles = new HashSet<>();
      }
      parentStyles.add(fallbackStyle.getName());
      if (parentStyles.contains(fallback)) {
        break;
      }
      // resolveStyle returns null only for "none", which ends the loop. Otherwise count limits the
      // steps by getMaxChain even if names keep changing.
      fallbackStyle = resolveStyle(fallback);
    } while (fallbackStyle != null && count++ < maxChain);
    // Last resort when the chain gives no output. If digits cannot format n either, false is
    // returned and sb is left as it was.
    if (CounterStyles.digits.isInRange(n)) {
      CounterFormatter formatter2 = formatterFor(CounterStyles.digits.getAlgorithmType());
      if (formatter2 != null && formatter2.format(sb, n, CounterStyles.digits, spiffyQuotes)) {
        return true;
      }
    }
    return false;
  }

  /**
   * One formatter per system serves every style of that system, so any buffers it keeps are shared
   * across those styles.
   */
  private CounterFormatter formatterFor(CounterSystem counterSystem) {
    if (this.formatterCache == null) {
      this.formatterCache = new EnumMap(CounterSystem.class);
    }
    CounterFormatter formatter = this.formatterCache.get(counterSystem);
    if (formatter == null) {
      formatter = CounterFormatter.createFormatter(counterSystem);
      this.formatterCache.put(counterSystem, formatter);
    }
    return formatter;
  }

  public static boolean isValidStyle(String style) {
    // False for null, empty, and the keywords none, initial, inherit and unset, compared ignoring
    // case; any other string counts as valid.
    return (style == null || style.isEmpty() || style.equalsIgnoreCase(NONE_STYLE) || style.equalsIgnoreCase(CssKeyword.INITIAL.toString()) || style.equalsIgnoreCase(CssKeyword.INHERIT.toString()) || style.equalsIgnoreCase(CssKeyword.UNSET.toString())) ? false : true;
  }

  public static boolean isOrdinaryStyle(String style) {
    // True for valid styles other than decimal and the keywords matched by isSymbolicStyle.
    return isValidStyle(style) && !style.equalsIgnoreCase(DECIMAL_STYLE) && !isSymbolicStyle(style);
  }

  public static boolean isSymbolicStyle(String style) {
    return style != null && (style.equalsIgnoreCase(DISC_STYLE) || style.equalsIgnoreCase(CIRCLE_STYLE) || style.equalsIgnoreCase(SQUARE_STYLE) || style.equalsIgnoreCase(DISCLOSURE_OPEN_STYLE) || style.equalsIgnoreCase(DISCLOSURE_CLOSED_STYLE));
  }

  /**
   * Symbols each system needs: at least one for cyclic, symbolic and fixed; at least two for
   * numeric and alphabetic; any number for additive. The remaining built-in systems need exactly
   * zero, and null gives false.
   */
  public static boolean isCountValid(CounterSystem counterSystem, int count) {
    if (counterSystem != null) {
      switch (counterSystem) {
        case CYCLIC:
        case SYMBOLIC:
        case FIXED: {
          return count >= FIRST_INDEX;
        }
        case NUMERIC:
        case ALPHABETIC: {
          return count >= 2;
        }
        case ADDITIVE: {
          return true;
        }
        case SIMP_CHINESE_FORMAL:
        case SIMP_CHINESE_INFORMAL:
        case TRAD_CHINESE_FORMAL:
        case TRAD_CHINESE_INFORMAL:
        case ETHIOPIC_NUMERIC:
        case RO_SPELLED_OUT_DE:
        case RO_SPELLED_OUT_EN:
        case RO_SPELLED_OUT_EN_ORDINAL:
        case RO_SPELLED_OUT_FR: {
          return count == 0;
        }
      }
    }
    return false;
  }

  /**
   * Additive needs n of at least FIRST_INDEX, the built-in algorithm systems accept only 0, and
   * the symbol systems accept any value; null gives false.
   */
  public static boolean isValueValid(CounterSystem counterSystem, int n) {
    if (counterSystem != null) {
      switch (counterSystem) {
        case CYCLIC:
        case SYMBOLIC:
        case FIXED:
        case NUMERIC:
        case ALPHABETIC: {
          return true;
        }
        case ADDITIVE: {
          return n >= FIRST_INDEX;
        }
        case SIMP_CHINESE_FORMAL:
        case SIMP_CHINESE_INFORMAL:
        case TRAD_CHINESE_FORMAL:
        case TRAD_CHINESE_INFORMAL:
        case ETHIOPIC_NUMERIC:
        case RO_SPELLED_OUT_DE:
        case RO_SPELLED_OUT_EN:
        case RO_SPELLED_OUT_EN_ORDINAL:
        case RO_SPELLED_OUT_FR: {
          return n == 0;
        }
      }
    }
    return false;
  }

  /**
   * Swaps the two listed marker strings for each other; any other string, including null, is
   * returned unchanged.
   */
  public static String flipDisclosureMarker(String symbol) {
    if (symbol != null) {
      switch (symbol) {
        case "\u25b8": {
          return "\u25c2";
        }
        case "\u25c2": {
          return "\u25b8";
        }
      }
    }
    return symbol;
  }
}
