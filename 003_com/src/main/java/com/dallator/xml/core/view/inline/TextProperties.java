/*
 * Holds per-box text settings read from CSS, along with scratch state from shaping and layout.
 * Each load and update method reads the cascaded style through the host, and the matching getter
 * returns a default until it has run. TextHelper.shapeText stores its text stages and widths in
 * fields named for other settings, and the getters whose names end in WithLoad shape first and
 * then read those fields. resetText, resetLayoutState and reset clear different subsets of this
 * state. Replace rules are tagged with a scope, so each shaping stage applies only the rules meant
 * for it.
 */
package com.dallator.xml.core.view.inline;

import com.ibm.icu.lang.UCharacter;
import com.ibm.icu.text.Transliterator;
import com.ibm.icu.util.ULocale;
import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.dom.CssValueExt;
import com.dallator.css.dom.declarations.CascadedStyle;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.util.TextUtils;
import com.dallator.util.font.RenderableFont;
import com.dallator.xml.core.view.layout.LengthValue;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.events2.MarkerRenderer;
import com.dallator.xml.core.view.hyphenation.HyphenationProperties;

import java.awt.Color;
import java.util.LinkedList;
import java.util.regex.PatternSyntaxException;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Node;

/**
 * Per-element text state for a LayoutBox: values loaded from the cascaded CSS (color,
 * transform, replace rules, hyphenation, wrap) plus per-layout state that resetLayoutState clears.
 * Several methods cast host to InlineTextBox, so they only work when the host is one.
 */
public final class TextProperties {

  private final LayoutBox host;

  private Color color;
  private float underlineOffset;

  /**
   * Defaults that apply until the matching load or update method runs.
   */
  private CssKeyword underlinePosition = CssKeyword.AUTO;

  private CssKeyword textTransform = CssKeyword.NONE;

  /**
   * Null when the style declares no usable rule; loadReplaceRules rebuilds it from scratch.
   */
  private LinkedList<ReplaceRule> replaceRules;

  /**
   * These four counts are filled by loadHyphenation.
   */
  private int hyphenBefore;
  private int hyphenAfter;
  private int hyphenLimit;
  private int hyphenMinimum;

  private String hyphenLanguage;

  private boolean hyphenateEnabled = true;
  private boolean hyphenateAuto = true;
  private WrapMode wrapMode = WrapMode.NORMAL;

  private String hyphenCharacter;
  private String tailText = "";
  private int indentStart;
  private int indentEnd;
  /**
   * Integer.MAX_VALUE means the shown text has no end; getEnd reports that case as -1.
   */
  private int maxLines = Integer.MAX_VALUE;
  private int firstLineIndex;
  /**
   * NONE marks a cached value that has not been measured; resetText restores it.
   */
  private float wordSpacing = NONE;
  private float letterSpacing = NONE;
  private float lineHeight = NONE;

  private static final float NONE = -1;
  private static final double UNSET = -1;

  public static final String NON_BREAKING_SPACES = "\u00a0\u202f\u2007\u180e";

  private String textOverride;
  private String textAlignment = "";
  private String leadingText;
  private String trailingText;
  private int characterIndex;
  private CharacterData characterData;
  /**
   * UNSET until layout stores a scale; resetLayoutState restores it.
   */
  private double scaleX = UNSET;
  private double scaleY = UNSET;
  private RenderableFont locale;
  private int breakIndex = -1;
  /**
   * Set back to 0 whenever the shaped text changes and on every layout reset.
   */
  private int cacheVersion = 0;

  private TextOffsetMapper lazyCache;
  private MarkerRenderer lazyBoxCache;
  private boolean spellingEnabled;
  private float spaceWidth;
  private float tabWidth;

  public TextProperties(LayoutBox host) {
    this.host = host;
  }

  /**
   * Start and end offset of the part of the host's text that this twin shows (end -1: to the end):
   * TextHelper.getText starts the text at getTotalIndent() (which adds the start) and ends it at
   * getMaxLines().
   */
  public int getStart() {
    return indentEnd;
  }

  public void setStart(int start) {
    // Like every range setter, this also clears the hyphen character.
    setIndentEnd(start);
  }

  public int getEnd() {
    // Example: setEnd(-1) stores Integer.MAX_VALUE and getEnd returns -1; setEnd(12) stores 12 and
    // getEnd returns 12.
    return maxLines == Integer.MAX_VALUE ? -1 : maxLines;
  }

  public void setEnd(int end) {
    setMaxLines(end < 0 ? Integer.MAX_VALUE : end);
  }

  /** The host's text as read (see TextHelper.shapeText): held as the text override, which a layout reset clears. */
  public void setSourceText(String text) {
    setTextOverride(text);
  }

  /** The transformed and shaped text: held as the text alignment, which consumeText reads. */
  public void setShapedText(String text) {
    setTextAlignment(text);
  }

  /** The display text: held as the tail text, which getLeadingTextWithLoad returns. */
  public void setDisplayText(String text) {
    setTailText(text);
  }

  /**
   * The display text: the shaped text with its trailing part and without a trailing line break.
   */
  public String getText() {
    return getTailText();
  }

  /** The max-content (line) width of the text: held as the word spacing, which the width calculator reads back. */
  public void setCachedWidth(float width) {
    setWordSpacing(width);
  }

  /** @return the text's baseline below the top of its box */
  public float getYPos() {
    return host.getLayoutOffset();
  }

  /** The min-content width of the text: held as the line height, which the width calculator reads back. */
  public void setCachedMinWidth(float width) {
    setLineHeight(width);
  }

  public void setSpaceWidth(double width) {
    // The width is narrowed from double to float.
    spaceWidth = (float) width;
  }

  public float getSpaceWidth() {
    return spaceWidth;
  }

  public void setTabWidth(double width) {
    tabWidth = (float) width;
  }

  public float getTabWidth() {
    return tabWidth;
  }

  public void setColor(Color color) {
    this.color = color;
  }

  public Color getColor() {
    return color;
  }

  public void loadColor() {
    setColor(host.getInheritedColor(CssProperty.COLOR));
  }

  public float getUnderlineOffset() {
    return underlineOffset;
  }

  public void updateUnderlineOffset() {
    this.underlineOffset = computeUnderlineOffset();
  }

  private float computeUnderlineOffset() {
    ComputedValue offset = host.getCssValue(CssProperty.TEXT_UNDERLINE_OFFSET);
    // A pixel length is used as is, and a percent-like length is resolved against the font size.
    // Any other value, or a non-length value, gives 0.
    if (offset.isLengthOrPercentage() || offset.isCalcFunction()) {
      LengthValue lengthValue = host.getContextLengthFactory().resolveValue(offset);

      if (lengthValue.isPixel()) {
        return lengthValue.value;
      } else if (lengthValue.isPercentLike()) {
        return lengthValue.resolve(host.getTextMetricsOrCreate().getFontSize());
      }
    }

    return 0;
  }

  public CssKeyword getUnderlinePosition() {
    return underlinePosition;
  }

  public void updateUnderlinePosition() {
    this.underlinePosition = computeUnderlinePosition();
  }

  private CssKeyword computeUnderlinePosition() {
    // Any keyword other than FROM_FONT or UNDER falls back to AUTO.
    switch (host.getIdentValueOrInitial(CssProperty.TEXT_UNDERLINE_POSITION)) {
      case FROM_FONT:
        return CssKeyword.FROM_FONT;
      case UNDER:
        return CssKeyword.UNDER;
      case AUTO:
      default:
        return CssKeyword.AUTO;
    }
  }

  public void setTextTransform(CssKeyword textTransform) {
    this.textTransform = textTransform;
  }

  public CssKeyword getTextTransform() {
    return textTransform;
  }

  public void loadTextTransform() {
    setTextTransform(host.getIdentValueOrInitial(CssProperty.TEXT_TRANSFORM));
  }

  public String applyTextTransform(String text) {
    // Case mapping uses the fixed US locale, so the result does not depend on the JVM's default
    // locale. NONE and any other keyword leave the text unchanged.
    switch (textTransform) {
      case UPPERCASE:
        text = UCharacter.toUpperCase(ULocale.US, text);
        break;
      case LOWERCASE:
        text = UCharacter.toLowerCase(ULocale.US, text);
        break;
      case CAPITALIZE:
        text = TextUtils.toTitleCase(text);
        break;
    }

    return text;
  }

  public void loadReplaceRules() {
    // Cleared first so that a style without the property leaves no old rules behind.
    replaceRules = null;
    ComputedValue value = host.getCssValue(CssProperty.RO_TEXT_REPLACE);
    if (value != null && value.isValueList()) {
      // Each comma-separated group is one rule. Within a group, identifiers set the scope or mode,
      // and a later identifier of the same kind wins; unknown identifiers are ignored. The first
      // string is the search text and the last later string is the replacement. For example, the
      // group source regex "a+" "b" becomes SOURCE, REGEX, search a+, replacement b.
      int replacements = value.getSubListCount(CssValueExt.OperatorType.COMMA);
      for (int r = 0; r < replacements; r++) {
        ComputedValue[] tokens = value.getSubList(r, CssValueExt.OperatorType.COMMA);
        String search = null;
        String replacement = null;
        ReplaceScope scope = ReplaceScope.WHITE_SPACE;
        ReplaceMode mode = ReplaceMode.STRICT;
        for (ComputedValue token : tokens) {
          if (token.isStringOrIdent()) {
            String string = token.getStringValue();
            if (token.isIdent()) {
              if (string.equals("source")) {
                scope = ReplaceScope.SOURCE;
              } else if (string.equals("text-transform")) {
                scope = ReplaceScope.TEXT_TRANSFORM;
              } else if (string.equals("shaped")) {
                scope = ReplaceScope.SHAPED;
              } else if (string.equals("hybrid-layout")) {
                scope = ReplaceScope.HYBRID_LAYOUT;
              } else if (string.equals("ignore-case")) {
                mode = ReplaceMode.IGNORE_CASE;
              } else if (string.equals("ignore-variants")) {
                mode = ReplaceMode.IGNORE_VARIANTS;
              } else if (string.equals("regex")) {
                mode = ReplaceMode.REGEX;
              } else if (string.equals("transliterate")) {
                mode = ReplaceMode.TRANSLITERATE;
              }
            } else if (search == null) {
              search = string;
            } else {
              replacement = string;
            }
          }
        }

        // A group whose search text TextUtils.isEmpty rejects, or that has no replacement string,
        // is dropped; an empty replacement is still allowed.
        if (!TextUtils.isEmpty(search) && (replacement != null)) {
          if (replaceRules == null) {
            replaceRules = new LinkedList<>();
          }

          replaceRules.add(new ReplaceRule(search, replacement, scope, mode));
        }
      }
    }
  }

  public String applyReplaceRules(String text, ReplaceScope scope) {
    if (replaceRules != null) {
      // Rules run in declared order, each seeing the previous rule's output. A rule whose scope
      // differs from the given one leaves the text as it is.
      for (ReplaceRule rule : replaceRules) {
        text = rule.apply(text, scope);
      }
    }

    return text;
  }

  public void updateSpelling() {
    this.spellingEnabled = computeSpelling();
  }

  public boolean isSpellingEnabled() {
    return spellingEnabled;
  }

  private boolean computeSpelling() {
    // Returns true only when decorated text layout is enabled and the value is the string or
    // identifier glyph, compared without regard to case; every other value gives false.
    if (host.getLayoutContext().getContextDecoratedTextLayout().isEnabled()) {
      ComputedValue value = host.getCssValue(CssProperty.RO_POSITION_CHARACTERS);
      if (value != null && !value.isIdentValue(CssKeyword.NORMAL) && value.isStringOrIdent()) {
        String string = value.getStringValue();
        if (TextUtils.isNotEmpty(string)) {
          if (string.equalsIgnoreCase(CssKeyword.GLYPH.toString())) {
            return true;
          } else if (string.equalsIgnoreCase(CssKeyword.NORMAL.toString())) {
            return false;
          }
        }
      }
    }

    return false;
  }

  public void setHyphenBefore(int hyphenCount) {
    this.hyphenBefore = hyphenCount;
  }

  public int getHyphenBefore() {
    return hyphenBefore;
  }

  public void setHyphenAfter(int hyphenCount) {
    this.hyphenAfter = hyphenCount;
  }

  public int getHyphenAfter() {
    return hyphenAfter;
  }

  public void setHyphenLimit(int hyphenCount) {
    this.hyphenLimit = hyphenCount;
  }

  public int getHyphenLimit() {
    return hyphenLimit;
  }

  public void setHyphenMinimum(int minimum) {
    this.hyphenMinimum = minimum;
  }

  public int getHyphenMinimum() {
    return hyphenMinimum;
  }

  public void setHyphenLanguage(String hyphenLanguage) {
    this.hyphenLanguage = hyphenLanguage;
  }

  public String getHyphenCharacterText() {
    // A host that is not inline passes null, which resolveHyphenCharacter replaces with the host's
    // font.
    return resolveHyphenCharacter(host.isInline() ? ((InlineTextBox) host).getLocale() : null);
  }

  public String resolveHyphenCharacter(RenderableFont locale) {
    return resolveHyphenCharacter(locale, false);
  }

  public String getHyphenCharacterTextOrNull() {
    return resolveHyphenCharacter(null, true);
  }

  private String resolveHyphenCharacter(RenderableFont locale, boolean nullable) {
    if (locale == null) {
      locale = host.getTextMetricsOrCreate().getFont();
    }

    // Falls back to the first known hyphen character the font can display
    if ((locale != null) && ((hyphenLanguage == null) || (locale.findFirstMissingGlyph(hyphenLanguage) >= 0))) {
      for (int hyphenCharacter : HyphenationProperties.HYPHEN_CHARACTERS) {
        if (locale.canDisplay2(hyphenCharacter)) {
          return UCharacter.toString(hyphenCharacter);
        }
      }

      if (nullable) {
        return null;
      }
    }

    return hyphenLanguage;
  }

  public void setHyphenateEnabled(boolean enabled) {
    this.hyphenateEnabled = enabled;
  }

  public boolean isHyphenateEnabled() {
    return hyphenateEnabled;
  }

  public void setHyphenateAuto(boolean auto) {
    this.hyphenateAuto = auto;
  }

  public boolean isHyphenateAuto() {
    return hyphenateAuto;
  }

  public void loadHyphenation() {
    CascadedStyle c = host.getBoxInfo();
    HyphenationProperties hyphenationProperties = host.getLayoutContext().getContextHyphenationProperties();
    CssKeyword hyphenation = host.getIdentValue2(CssProperty.HYPHENS);
    // Auto is set for every value except NONE, even when shouldHyphenate turns hyphenation off.
    // The hyphenate character is loaded in both cases.
    boolean enabled = hyphenationProperties.shouldHyphenate(hyphenation);
    setHyphenateEnabled(enabled);
    setHyphenateAuto(hyphenation != CssKeyword.NONE);
    if (enabled) {
      setHyphenLimit(hyphenationProperties.getHyphenateBefore(c));
      setHyphenMinimum(hyphenationProperties.getHyphenateAfter(c));
      setHyphenAfter(hyphenationProperties.getHyphenateWordLength(c));
      setHyphenBefore(hyphenationProperties.getHyphenateLimitLines(c));
    } else {
      // Fixed counts used when hyphenation is disabled.
      setHyphenLimit(1);
      setHyphenMinimum(1);
      setHyphenAfter(Integer.MIN_VALUE);
      setHyphenBefore(0);
    }
    setHyphenLanguage(hyphenationProperties.getHyphenateCharacter(c));
  }

  public void setWrapMode(WrapMode mode) {
    this.wrapMode = mode;
  }


  public WrapMode getWrapMode() {
    return wrapMode;
  }

  public void loadWrapMode() {
    // A host that is not inline keeps its previous mode. An inline host that does not allow
    // wrapping gets NORMAL.
    if (host.isInline()) {
      WrapMode wrap = WrapMode.NORMAL;
      if (((InlineTextBox) host).allowsWrap()) {
        switch (host.getIdentValueOrInitial(CssProperty.OVERFLOW_WRAP)) {
          case BREAK_WORD:
            wrap = WrapMode.BREAK_WORD;
            break;
          case ANYWHERE:
            // ANYWHERE keeps its value; the empty NORMAL and default cases that follow change
            // nothing.
            wrap = WrapMode.ANYWHERE;
          case NORMAL:
          default:
        }
      }
      setWrapMode(wrap);
    }
  }

  public void resetText() {
    // Sets letter spacing and the two cached widths back to NONE and drops the source and shaped
    // text; clearing the shaped text also zeroes cacheVersion. Unlike resetLayoutState, this
    // leaves the shaped text null rather than empty.
    setLetterSpacing(NONE);
    setWordSpacing(NONE);
    setLineHeight(NONE);
    setTextOverride(null);
    setTextAlignment(null);
    host.releaseStyleInfo();
  }

  public void setHyphenCharacter(String character) {
    this.hyphenCharacter = character;
  }

  public String getHyphenCharacter() {
    return hyphenCharacter;
  }

  public void setTailText(String text) {
    tailText = text;
  }

  public String getTailText() {
    return tailText;
  }

  public void setIndentStart(int indent) {
    indentStart = indent;
    // Changing the shown range discards the hyphen character, so it must be set again.
    setHyphenCharacter(null);
  }

  public int getTotalIndent() {
    // Example: indentStart 3 and indentEnd 5 give 8.
    return indentStart + indentEnd;
  }

  public void setIndentEnd(int indent) {
    indentEnd = indent;
    setHyphenCharacter(null);
  }

  public int getIndentEnd() {
    return indentEnd;
  }

  public void setMaxLines(int count) {
    maxLines = count;
    setHyphenCharacter(null);
  }

  public void clearMaxLines() {
    setMaxLines(Integer.MAX_VALUE);
  }

  public int getMaxLines() {
    return maxLines;
  }

  public void setFirstLineIndex(int index) {
    firstLineIndex = index;
  }

  public int getFirstLineIndex() {
    return firstLineIndex;
  }

  public void setWordSpacing(float spacing) {
    wordSpacing = spacing;
  }

  public float getWordSpacing() {
    return wordSpacing;
  }

  public void setLetterSpacing(float spacing) {
    letterSpacing = spacing;
  }

  public float getLetterSpacing() {
    return letterSpacing;
  }

  public void setLineHeight(float height) {
    lineHeight = height;
  }

  public float getLineHeight() {
    return lineHeight;
  }

  public final TextOffsetMapper getLazyCache() {
    if (lazyCache == null) {
      // Created on first use and kept for the life of this object; no reset clears it.
      lazyCache = new TextOffsetMapper(host);
    }
    return lazyCache;
  }

  public final MarkerRenderer getLazyBoxCache() {
    if (lazyBoxCache == null) {
      // The cast requires the host to be an InlineTextBox.
      lazyBoxCache = new MarkerRenderer((InlineTextBox) host);
    }
    return lazyBoxCache;
  }

  public void resetLayoutState() {
    // Clears only the per-layout state. Style values, hyphenation, replace rules, wrap mode, the
    // display text and the cached widths survive.
    textOverride = null;
    textAlignment = "";
    leadingText = null;
    characterIndex = -1;
    setCharacterData(null);
    scaleX = UNSET;
    scaleY = UNSET;
    locale = null;
    breakIndex = -1;
    cacheVersion = 0;
  }

  public String getTextOverride() {
    return textOverride;
  }

  public void setTextOverride(String text) {
    textOverride = text;
  }


  public String getTextAlignment() {
    return textAlignment;
  }

  public void setTextAlignment(String text) {
    textAlignment = text;
    cacheVersion = 0;
  }

  public String getLeadingText() {
    return leadingText;
  }

  public void setLeadingText(String text) {
    leadingText = text;
  }

  public String getTrailingText() {
    return trailingText;
  }

  public void setTrailingText(String text) {
    trailingText = text;
  }

  /**
   * Whether the host's white space collapses (read from its white-space style).
   */
  public boolean isCollapsed() {
    return host.isInline() && com.dallator.xml.core.view.layout.InlineWhiteSpaceCollapser.collapsesWhiteSpace(((InlineTextBox) host).getWhiteSpace());
  }

  public int getCharacterIndex() {
    return characterIndex;
  }

  public void setCharacterIndex(int characterIndex) {
    this.characterIndex = characterIndex;
  }

  public CharacterData getCharacterData() {
    return loadCharacterData(true);
  }

  public CharacterData loadCharacterData(boolean store) {
    // Generated text has no DOM node: the call returns null and, when store is true, also clears
    // the cache.
    if (host.isGeneratedText()) {
      if (store) {
        characterData = null;
      }
      return null;
    }

    CharacterData data = characterData;
    if (data == null) {
      // Looked up through the formatter factory only when nothing is cached. With store false the
      // result is not kept, so the next call looks it up again.
      data = host.getLayoutContext().getContextFormatterFactory().findCharacterData((InlineTextBox) host);
      if (store) {
        characterData = data;
      }
    }
    return data;
  }

  public void setCharacterData(CharacterData text) {
    characterData = text;
  }

  public CharacterData getCachedCharacterData() {
    return characterData;
  }

  public double getScaleX() {
    return scaleX;
  }

  public void setScaleX(double scaleX) {
    this.scaleX = scaleX;
  }

  public double getScaleY() {
    return scaleY;
  }

  public void setScaleY(double scaleY) {
    this.scaleY = scaleY;
  }

  public RenderableFont getLocale() {
    return locale;
  }

  public void setLocale(RenderableFont locale) {
    this.locale = locale;
  }

  public int getBreakIndex() {
    return breakIndex;
  }

  public void setBreakIndex(int breakIndex) {
    this.breakIndex = breakIndex;
  }

  public int getCacheVersion() {
    return cacheVersion;
  }

  public void setCacheVersion(int cacheVersion) {
    this.cacheVersion = cacheVersion;
  }

  public final String getLeadingTextWithLoad() {
    // Shapes the text first so the display text is current.
    TextHelper.shapeText(host);
    return getTailText();
  }

  public final String getTextWithLoad() {
    TextHelper.shapeText(host);
    return getHyphenCharacter();
  }

  public final String getTextWithLoadAlt() {
    TextHelper.shapeText(host);
    return getHyphenCharacter();
  }

  public enum ReplaceScope {
    SOURCE,
    WHITE_SPACE,
    TEXT_TRANSFORM,
    SHAPED,
    HYBRID_LAYOUT,
  }

  public enum ReplaceMode {
    STRICT,
    IGNORE_CASE,
    IGNORE_VARIANTS,
    REGEX,
    TRANSLITERATE,
  }

  public enum WrapMode {
    NORMAL,
    BREAK_WORD,
    ANYWHERE,
  }

  /**
   * Immutable; the transliterator is resolved once, in the constructor.
   */
  private static final class ReplaceRule {
    private final String search;
    private final String replacement;
    private final ReplaceMode mode;
    private final ReplaceScope scope;

    private final Transliterator transliterator;

    public ReplaceRule(String search, String replacement, ReplaceScope scope, ReplaceMode mode) {
      this.search = search;
      this.replacement = replacement;
      this.scope = scope;
      this.mode = mode;

      Transliterator transliterator = null;

      if (mode == ReplaceMode.TRANSLITERATE) {
        try {
          // The transliterator ID is built as search-replacement. An unknown ID makes getInstance
          // throw IllegalArgumentException, which leaves the transliterator null so apply returns
          // the text unchanged.
          transliterator = Transliterator.getInstance(search + "-" + replacement);
        } catch (IllegalArgumentException ex) {
        }
      }

      this.transliterator = transliterator;
    }

    public String apply(String text, ReplaceScope currentScope) {
      if (scope == currentScope) {
        switch (mode) {
          case STRICT:
            // Replaces every literal occurrence of the search text.
            return text.replace(search, replacement);

          case IGNORE_CASE:
            // The two collated modes differ only in the flag passed to TextUtils.replaceCollated.
            return TextUtils.replaceCollated(text, search, replacement, false);

          case IGNORE_VARIANTS:
            return TextUtils.replaceCollated(text, search, replacement, true);

          case REGEX:
            try {
              // The search text is a regular expression, and the replacement may use group
              // references. A search that does not compile leaves the text unchanged.
              return text.replaceAll(search, replacement);
            } catch (PatternSyntaxException ex) {
              return text;
            }

          case TRANSLITERATE:
            return transliterator == null ? text : transliterator.transliterate(text);
        }
      }

      return text;
    }
  }

  /** Drops the per-layout state so the text is measured and broken again. */
  public void invalidate() {
    resetLayoutState();
  }

  /**
   * The DOM node whose text the host shows (null for generated text); a host that is no text box
   * (a replaced element's block or float box) shows its own node.
   */
  public Node getContentNode() {
    return host instanceof InlineTextBox ? getCharacterData() : host.getNode();
  }

  public CharacterData getNode() {
    return getCharacterData();
  }

  /** The host's text node; with store false a fetched node is not cached. */
  public CharacterData getChildNode(boolean store) {
    return loadCharacterData(store);
  }

  /** Maps offsets of the displayed text to offsets of the DOM text. */
  public TextOffsetMapper getOffsetMap() {
    return getLazyCache();
  }

  public int getStartOffset() {
    return getStart();
  }

  /** The end of the shown part of the text; -1 (to the end) gives the length of the DOM text. */
  public int getEndOffset() {
    // Example: an end of 12 returns 12. An end of -1 returns the DOM text length, such as 40, or 0
    // when there is no node.
    if (getEnd() >= 0) {
      return getEnd();
    }
    CharacterData data = getCharacterData();
    return data != null ? data.getLength() : 0;
  }

  /** Resets the cached text so it is read and shaped again on the next layout. */
  public void reset() {
    // resetText runs first, so resetLayoutState leaves the shaped text empty rather than null and
    // cacheVersion at 0.
    resetText();
    resetLayoutState();
  }
}
