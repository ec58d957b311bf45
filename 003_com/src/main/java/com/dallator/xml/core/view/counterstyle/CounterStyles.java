/*
 * Builds the fixed set of counter styles the layout code falls back on. Some styles are created in
 * Java as constants and registered in an eager registry. A longer list of further names is only
 * recorded here, and those styles come from a second registry filled lazily from a bundled
 * stylesheet. findStyle checks the eager registry first and forces the lazy registry to load only
 * for a recorded name. Static initialization order matters: the constants come first, then the
 * registration block, then totalCount.
 */
package com.dallator.xml.core.view.counterstyle;

import com.dallator.css.CssKeyword;
import com.dallator.css.dom.AbstractCSSNode;
import com.dallator.css.dom.CSSRuleListImpl;
import com.dallator.css.dom.CounterStyleRule;
import com.dallator.css.parser.CssParser;
import com.dallator.security.SecurityContext;
import com.dallator.util.ResourceType;
import com.dallator.util.TextUtils;
import com.dallator.w3c.css.sac.InputSource;
import com.dallator.w3c.dom.css.CSSRule;
import com.dallator.xml.placeholder.Placeholder;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

/**
 * Predefined counter styles.
 */
public final class CounterStyles {

  /**
   * A numeric system with ten symbols and null as the last argument, where the cyclic marker
   * styles below pass a single space.
   */
  public static final CounterStyle digits =
    CounterStyle.create(
      CounterStyleRegistry.DECIMAL_STYLE,
      CounterSystem.NUMERIC,
      new String[] {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"},
      null);

  /**
   * Each marker style below uses the cyclic system with exactly one symbol and a one-space string
   * as the last argument.
   */
  public static final CounterStyle disc =
    CounterStyle.create(
      CounterStyleRegistry.DISC_STYLE,
      CounterSystem.CYCLIC,
      new String[] {"\u2022"},
      " "
    );

  public static final CounterStyle circle =
    CounterStyle.create(
      CounterStyleRegistry.CIRCLE_STYLE,
      CounterSystem.CYCLIC,
      new String[] {"\u25E6"},
      " "
    );

  public static final CounterStyle square =
    CounterStyle.create(
      CounterStyleRegistry.SQUARE_STYLE,
      CounterSystem.CYCLIC,
      new String[] {"\u25AA"},
      " "
    );

  public static final CounterStyle disclosureOpen =
    CounterStyle.create(
      CounterStyleRegistry.DISCLOSURE_OPEN_STYLE,
      CounterSystem.CYCLIC,
      new String[] {"\u25BE"},
      " "
    );

  public static final CounterStyle disclosureClosed =
    CounterStyle.create(
      CounterStyleRegistry.DISCLOSURE_CLOSED_STYLE,
      CounterSystem.CYCLIC,
      new String[] {"\u25B8"},
      " "
    );

  /**
   * CounterSystem.ALPHABETIC declares IntRange.POSITIVE as its range, so zero and negative
   * counters fall outside what this system accepts.
   */
  public static final CounterStyle lowerLatin =
    CounterStyle.create(
      CounterStyleRegistry.LOWER_ALPHA_STYLE,
      CounterSystem.ALPHABETIC,
      new String[] {"a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m", "n", "o", "p", "q", "r", "s", "t", "u", "v", "w", "x", "y", "z"},
      null);

  public static final CounterStyle upperLatin =
    CounterStyle.create(
      CounterStyleRegistry.UPPER_ALPHA_STYLE,
      CounterSystem.ALPHABETIC,
      new String[] {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"},
      null);

  /**
   * Built on lowerLatin under a second registry name; it must stay below lowerLatin, because
   * static fields initialize in textual order and an earlier use would pass null.
   */
  public static final CounterStyle lowerLatinAlias =
    CounterStyle.create(CounterStyleRegistry.LOWER_LATIN_STYLE, lowerLatin, null, null, null, null, null, null);

  public static final CounterStyle upperLatinAlias =
    CounterStyle.create(CounterStyleRegistry.UPPER_LATIN_STYLE, upperLatin, null, null, null, null, null, null);


  /**
   * Assigned in the static block below, since the weight table takes several statements to build.
   */
  public static final CounterStyle lowerRoman;

  static {
    // A LinkedHashMap keeps insertion order, so the weights are passed from largest to smallest,
    // with the subtractive pairs such as 900 and 4 in their places; a plain HashMap would not
    // guarantee that order.
    LinkedHashMap<Integer, String> weightMap = new LinkedHashMap<>();
    weightMap.put(1000, "m");
    weightMap.put(900, "cm");
    weightMap.put(500, "d");
    weightMap.put(400, "cd");
    weightMap.put(100, "c");
    weightMap.put(90, "xc");
    weightMap.put(50, "l");
    weightMap.put(40, "xl");
    weightMap.put(10, "x");
    weightMap.put(9, "ix");
    weightMap.put(5, "v");
    weightMap.put(4, "iv");
    weightMap.put(1, "i");
    
    // Uses the additive system but passes IntRange.ROMAN as its own range array instead of relying
    // on the system's non-negative default.
    lowerRoman =
      CounterStyle.create(
        CounterStyleRegistry.LOWER_ROMAN_STYLE,
        CounterSystem.ADDITIVE, 1, null, weightMap,
        new IntRange[] {IntRange.ROMAN},
        null,
        null,
        null,
        null,
        null);
  }

  public static final CounterStyle upperRoman;

  static {
    // Same table as lowerRoman in capitals; a change to one block needs the same change in the
    // other.
    LinkedHashMap<Integer, String> weightMap = new LinkedHashMap<>();
    weightMap.put(1000, "M");
    weightMap.put(900, "CM");
    weightMap.put(500, "D");
    weightMap.put(400, "CD");
    weightMap.put(100, "C");
    weightMap.put(90, "XC");
    weightMap.put(50, "L");
    weightMap.put(40, "XL");
    weightMap.put(10, "X");
    weightMap.put(9, "IX");
    weightMap.put(5, "V");
    weightMap.put(4, "IV");
    weightMap.put(1, "I");
    
    upperRoman =
      CounterStyle.create(
        CounterStyleRegistry.UPPER_ROMAN_STYLE,
        CounterSystem.ADDITIVE, 1, null, weightMap,
        new IntRange[] {IntRange.ROMAN},
        null,
        null,
        null,
        null,
        null);
  }


  /**
   * The Chinese styles pass only a negative prefix constant; the simplified pair shares one prefix
   * and the traditional pair another.
   */
  public static final CounterStyle simpChineseFormal =
    CounterStyle.create(
      CounterStyleRegistry.SIMP_CHINESE_FORMAL_STYLE,
      CounterSystem.SIMP_CHINESE_FORMAL,
      CounterStyleRegistry.NEGATIVE_CHINESE_PREFIX
    );

  public static final CounterStyle simpChineseInformal =
    CounterStyle.create(
      CounterStyleRegistry.SIMP_CHINESE_INFORMAL_STYLE,
      CounterSystem.SIMP_CHINESE_INFORMAL,
      CounterStyleRegistry.NEGATIVE_CHINESE_PREFIX
    );

  public static final CounterStyle tradChineseFormal =
    CounterStyle.create(
      CounterStyleRegistry.TRAD_CHINESE_FORMAL_STYLE,
      CounterSystem.TRAD_CHINESE_FORMAL,
      CounterStyleRegistry.TRAD_NEGATIVE_PREFIX
    );

  public static final CounterStyle tradChineseInformal =
    CounterStyle.create(
      CounterStyleRegistry.TRAD_CHINESE_INFORMAL_STYLE,
      CounterSystem.TRAD_CHINESE_INFORMAL,
      CounterStyleRegistry.TRAD_NEGATIVE_PREFIX
    );

  /**
   * Its range array is IntRange.NON_NEGATIVE, while CounterSystem.ETHIOPIC_NUMERIC declares
   * IntRange.POSITIVE, and it gives explicit string arguments where the Roman styles pass null.
   */
  public static final CounterStyle ethiopicNumeric =
    CounterStyle.create(
      CounterStyleRegistry.ETHIOPIC_NUMERIC_STYLE,
      CounterSystem.ETHIOPIC_NUMERIC, 1, null, null,
      new IntRange[] {IntRange.NON_NEGATIVE},
      CounterStyleRegistry.EMPTY_AFFIX,
      "",
      "/ ",
      null,
      null
    );


  /**
   * The spelled-out styles need only a name and a system; every other setting comes from the
   * two-argument create.
   */
  public static final CounterStyle germanSpelledOut = CounterStyle.create(
    CounterStyleRegistry.RO_SPELLED_OUT_DE_STYLE,
    CounterSystem.RO_SPELLED_OUT_DE
  );

  public static final CounterStyle englishSpelledOut = CounterStyle.create(
    CounterStyleRegistry.RO_SPELLED_OUT_EN_STYLE,
    CounterSystem.RO_SPELLED_OUT_EN
  );

  public static final CounterStyle englishOrdinal = CounterStyle.create(
    CounterStyleRegistry.RO_SPELLED_OUT_EN_ORDINAL_STYLE,
    CounterSystem.RO_SPELLED_OUT_EN_ORDINAL
  );

  public static final CounterStyle frenchSpelledOut = CounterStyle.create(
    CounterStyleRegistry.RO_SPELLED_OUT_FR_STYLE,
    CounterSystem.RO_SPELLED_OUT_FR
  );


  /**
   * Holds the Java-built styles; it is filled once in the static block below and read by findStyle
   * and buildRegistry.
   */
  private static final CounterStyleRegistry2 predefined = new CounterStyleRegistry2();
  /**
   * Names served from the stylesheet-backed registry; findStyle uses this set as a gate, so an
   * unknown name never triggers the stylesheet load.
   */
  private static final HashSet<String> builtinNames = new HashSet<>();

  static {
    // Every constant is already non-null here, because the field initializers above run before
    // this block.
    predefined.register(digits);
    predefined.register(disc);
    predefined.register(circle);
    predefined.register(square);
    predefined.register(disclosureOpen);
    predefined.register(disclosureClosed);
    predefined.register(lowerLatin);
    predefined.register(upperLatin);
    predefined.register(lowerLatinAlias);
    predefined.register(upperLatinAlias);
    predefined.register(lowerRoman);
    predefined.register(upperRoman);
    predefined.register(simpChineseFormal);
    predefined.register(simpChineseInformal);
    predefined.register(tradChineseFormal);
    predefined.register(tradChineseInformal);
    predefined.register(ethiopicNumeric);
    predefined.register(germanSpelledOut);
    predefined.register(englishSpelledOut);
    predefined.register(englishOrdinal);
    predefined.register(frenchSpelledOut);
    
    // None of these 46 names is built in Java; each must be defined in the bundled stylesheet,
    // which buildRegistry verifies.
    builtinNames.add(CssKeyword.ARABIC_INDIC.toString());
    builtinNames.add(CssKeyword.ARMENIAN.toString());
    builtinNames.add(CssKeyword.ASTERISKS.toString());
    builtinNames.add(CssKeyword.BENGALI.toString());
    builtinNames.add(CssKeyword.BINARY.toString());
    builtinNames.add(CssKeyword.CAMBODIAN.toString());
    builtinNames.add(CssKeyword.CJK_DECIMAL.toString());
    builtinNames.add(CssKeyword.CJK_EARTHLY_BRANCH.toString());
    builtinNames.add(CssKeyword.CJK_HEAVENLY_STEM.toString());
    builtinNames.add(CssKeyword.KHMER.toString());
    builtinNames.add(CssKeyword.DECIMAL_LEADING_ZERO.toString());
    builtinNames.add(CssKeyword.DEVANAGARI.toString());
    builtinNames.add(CssKeyword.GEORGIAN.toString());
    builtinNames.add(CssKeyword.GUJARATI.toString());
    builtinNames.add(CssKeyword.GURMUKHI.toString());
    builtinNames.add(CssKeyword.HEBREW.toString());
    builtinNames.add(CssKeyword.HIRAGANA.toString());
    builtinNames.add(CssKeyword.HIRAGANA_IROHA.toString());
    builtinNames.add(CssKeyword.JAPANESE_FORMAL.toString());
    builtinNames.add(CssKeyword.JAPANESE_INFORMAL.toString());
    builtinNames.add(CssKeyword.KANNADA.toString());
    builtinNames.add(CssKeyword.KATAKANA.toString());
    builtinNames.add(CssKeyword.KATAKANA_IROHA.toString());
    builtinNames.add(CssKeyword.KOREAN_HANGUL_FORMAL.toString());
    builtinNames.add(CssKeyword.KOREAN_HANJA_FORMAL.toString());
    builtinNames.add(CssKeyword.KOREAN_HANJA_INFORMAL.toString());
    builtinNames.add(CssKeyword.LAO.toString());
    builtinNames.add(CssKeyword.LOWER_ARMENIAN.toString());
    builtinNames.add(CssKeyword.LOWER_GREEK.toString());
    builtinNames.add(CssKeyword.LOWER_HEXADECIMAL.toString());
    builtinNames.add(CssKeyword.MALAYALAM.toString());
    builtinNames.add(CssKeyword.MONGOLIAN.toString());
    builtinNames.add(CssKeyword.MYANMAR.toString());
    builtinNames.add(CssKeyword.OCTAL.toString());
    builtinNames.add(CssKeyword.ORIYA.toString());
    builtinNames.add(CssKeyword.PERSIAN.toString());
    builtinNames.add(CssKeyword.RO_FOOTNOTE.toString());
    builtinNames.add(CssKeyword.SUPER_DECIMAL.toString());
    builtinNames.add(CssKeyword.TAMIL.toString());
    builtinNames.add(CssKeyword.TELUGU.toString());
    builtinNames.add(CssKeyword.THAI.toString());
    builtinNames.add(CssKeyword.TIBETAN.toString());
    builtinNames.add(CssKeyword.UPPER_ARMENIAN.toString());
    builtinNames.add(CssKeyword.UPPER_GREEK.toString());
    builtinNames.add(CssKeyword.UPPER_HEXADECIMAL.toString());
    builtinNames.add(CssKeyword.URDU.toString());
  }


  /**
   * Resolved through SecurityContext as an internal resource, relative to the Placeholder class.
   */
  private static final String cssFileName = "CounterStyles.css";

  /**
   * Declared after the block that fills both collections, so it sees their final sizes; with 21
   * registrations and 46 names it is 67, if each register call adds one entry.
   */
  static final int totalCount = predefined.size() + builtinNames.size();


  /**
   * Holder-class idiom: the JVM runs this initializer only on the first access to registry, so the
   * stylesheet is parsed once, lazily, under the class-initialization lock.
   */
  static final class RegistryHolder {
    static final CounterStyleRegistry2 registry;

    static {
      registry = buildRegistry();
    }
  }

  /**
   * Loads the stylesheet rules into a fresh registry, with predefined passed alongside, then
   * checks every builtin name against it. A mismatch throws InternalError, which, being an Error,
   * leaves RegistryHolder's initializer unwrapped and makes that class unusable for later calls.
   */
  private static CounterStyleRegistry2 buildRegistry() {
    CounterStyleRegistry2 registry = new CounterStyleRegistry2();
    
    registry.load(loadCssStyles(), predefined);
    
    LinkedHashSet<String> mismatched = registry.getMismatchedNames(builtinNames);
    if (mismatched != null && !mismatched.isEmpty()) {
      throw new InternalError("unknown counter styles: " + mismatched);
    }

    return registry;
  }

  /**
   * Parses the bundled stylesheet and keeps only counter-style rules, keyed by name: a later rule
   * with the same name replaces the earlier one but keeps its position, so the result holds one
   * rule per name in first-seen order.
   */
  private static Collection<CounterStyleRule> loadCssStyles() {
    try {
      URL url =
        SecurityContext.trusted()
          .withResourceType(ResourceType.INTERNAL)
          .getResource(Placeholder.class, cssFileName);

      InputSource source = new InputSource(new InputStreamReader(url.openStream(), TextUtils.UTF_8));
      CssParser parser = new CssParser();
      // The cast assumes the parser returns a CSSRuleListImpl, whose child accessors are used
      // below.
      CSSRuleListImpl ruleListImpl = (CSSRuleListImpl) parser.parseStyleSheet(source).getCssRules();
      
      Map<String, CounterStyleRule> styles = new LinkedHashMap<>();

      for (int i = 0, count = ruleListImpl.getChildCount(); i < count; i++) {
        AbstractCSSNode node = ruleListImpl.getChild(i);
        // 3: rule node, 9003: @counter-style rule
        if ((node.getCSSOMType() == 3) && (((CSSRule) node).getType() == 9003)) {
          CounterStyleRule rule = (CounterStyleRule) node;
          styles.put(rule.getName(), rule);
        }
      }
      
      return styles.values();
    }
    catch (IOException e) {
      // Converts the checked IOException into an unchecked InternalError, so callers of the holder
      // never handle I/O failures.
      throw new InternalError("could not load additional counter styles", e);
    }
  }

  /**
   * Returns a Java-built style when one matches. For a name in builtinNames it queries the lazy
   * registry, which loads the stylesheet on the first such call. Any other name yields null.
   */
  static CounterStyle findStyle(String name) {
    CounterStyle s;
    if (null != (s = predefined.get(name))) {
      return s;
    }

    if (builtinNames.contains(name)) {
      return RegistryHolder.registry.get(name);
    }
    
    return null;
  }

}
