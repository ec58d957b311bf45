/*
 * Holds per-box text state for inline layout: settings loaded from the box's CSS, the offsets and
 * limit that pick a slice of text, and caches of strings, sizes, font and indexes. The load
 * methods read CSS through the owning BlockBox and must run before the matching getters mean
 * anything. applyTransform and applyReplacements rewrite strings, and replacements run only at the
 * scope the caller names. Changing the range drops the cached text, and clearText or resetText put
 * measurement caches back to uncomputed. The layout getters run TextHelper.layoutText before
 * reading.
 */
package com.dallator.xml.core.view.css.layout;

import com.ibm.icu.lang.UCharacter;
import com.ibm.icu.text.Transliterator;
import com.ibm.icu.util.ULocale;
import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.dom.PropertyInterface;
import com.dallator.util.StringUtils;
import com.dallator.util.font.TextFont;
import com.dallator.xml.core.view.css.InlineBox;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.hyphenation.HyphenationManager;
import com.dallator.xml.core.view.css.block.TextHelper;

import java.awt.Color;
import java.util.LinkedList;

import org.w3c.dom.CharacterData;

public final class TextStyle {
    public static final String NON_BREAKING_SPACES = "\u00a0\u202f\u2007\u180e";
    /**
     * Owning box. getMarkerRenderer and loadCharacterData cast it to InlineBox without checking,
     * so they require an inline box.
     */
    private final BlockBox box;

    private Color color;
    private short textTransform;
    /**
     * Null when no usable replacement rule was loaded; applyReplacements then returns the text
     * unchanged.
     */
    private LinkedList<TextReplacement> replacements;
    private int hyphensBefore;
    private int hyphensAfter;
    private String hyphenCharacter;
    private CSSValueImpl lengthValue;
    /**
     * Both start true and stay true until loadHyphenation runs.
     */
    private boolean hyphenationActive = true;
    private boolean hyphensAllowed    = true;

    /**
     * Stage at which a replacement applies; loadReplacements uses WHITE_SPACE unless an identifier
     * picks another.
     */
    public static enum ReplaceScope {
        SOURCE, WHITE_SPACE, TEXT_TRANSFORM, SHAPED, HYBRID_LAYOUT
    }

    /**
     * How a rule matches; loadReplacements uses STRICT unless an identifier picks another.
     */
    public static enum ReplaceMode {
        STRICT, IGNORE_CASE, IGNORE_VARIANTS, REGEX, TRANSLITERATE
    }

    /**
     * Set by loadWordBreak from overflow-wrap codes; NORMAL by default.
     */
    public static enum WordBreak {
        NORMAL, BREAK_WORD, ANYWHERE
    }

    private WordBreak wordBreak = WordBreak.NORMAL;
    /**
     * Tried in array order by resolveHyphenCharacter, and the first one the font can display wins.
     */
    private static final String[] HYPHEN_CANDIDATES = new String[] { "\u00AD", "\u2010", "-" };

    /**
     * setStartOffset, setEndOffset and setLimit set this to null whenever the text range changes.
     */
    private String cachedText;
    private String textValue = "";
    private int startOffset;
    private int adjustedStartOffset;
    private int hyphenFreeOffset;
    private float spaceWidth;
    private float tabWidth;
    /**
     * Integer.MAX_VALUE means no end or limit has been set; resetLimit restores it.
     */
    private int endOffset = Integer.MAX_VALUE;
    private int limit = Integer.MAX_VALUE;
    private int spacingCount;
    private float wordSpacing = -1f;
    private float letterSpacing = -1f;
    private float indent = -1f;
    private String transformedText;
    private String processedText = "";
    private String breakText;
    private String hyphenatedText;
    private int position;
    private CharacterData characterData;
    /**
     * -1 until measured; both clearText and resetText put these back to -1.
     */
    private double primarySize = -1;
    private double secondarySize = -1;
    private TextFont textFont;
    /**
     * -1 means no cached index; resetText restores it.
     */
    private int cachedIndex = -1;
    private int wordIndex = 0;
    private SequenceAligner aligner;
    private com.dallator.xml.core.view.css.marker.MarkerRenderer markerRenderer;

    public TextStyle(final BlockBox box) {
        this.box = box;
    }

    public void setColor(final Color color) {
        this.color = color;
    }

    public Color getColor() {
        return this.color;
    }

    /**
     * The parseColor result is stored as is; getEffectiveColor may still replace it with the view
     * root's override.
     */
    public void loadColor() {
        final Color color = this.box.parseColor(CssProperty.COLOR);
        this.setColor(color);
    }

    public void setTextTransform(final short transform) {
        this.textTransform = transform;
    }

    public short getTextTransform() {
        return this.textTransform;
    }

    /**
     * Stores the raw numeric code; applyTransform interprets it.
     */
    public void loadTextTransform() {
        this.setTextTransform(this.box.getCSSNumericalStringValue(CssProperty.TEXT_TRANSFORM));
    }

    /**
     * Codes 387, 388 and 389 select title case, US upper case and US lower case. Any other code,
     * including the default 0, returns the text unchanged.
     */
    public String applyTransform(final String text) {
        String result = text;
        switch (this.textTransform) {
            case 387: {
                result = StringUtils.toTitleCase(result);
                break;
            }
            case 388: {
                result = UCharacter.toUpperCase(ULocale.US, result);
                break;
            }
            case 389: {
                result = UCharacter.toLowerCase(ULocale.US, result);
                break;
            }
        }
        return result;
    }

    /**
     * Each comma-separated group of the value becomes one rule. Identifiers set the scope or mode:
     * the last of each kind wins and unknown identifiers are skipped. The first plain string is
     * the search text, and each later string overwrites the replacement. For example, strings a
     * and b with identifier regex yield a REGEX rule from a to b at WHITE_SPACE scope.
     */
    public void loadReplacements() {
        // Rules from an earlier load are dropped even when the property is now absent.
        this.replacements = null;
        final CSSValueImpl value = this.box.getCSSValue(CssProperty.RO_TEXT_REPLACE);
        if (value != null && value.isValueList()) {
            for (int count = value.getSubListCount(CSSValueImpl.DelimiterType.COMMA), i = 0; i < count; ++i) {
                final CSSValueImpl.CSSValueSubList subList = value.getSubList(i, CSSValueImpl.DelimiterType.COMMA);
                String search = null;
                String replacement = null;
                ReplaceScope scope = ReplaceScope.WHITE_SPACE;
                ReplaceMode mode = ReplaceMode.STRICT;
                // Items in a group that are not strings, such as numbers, are ignored.
                for (final CSSValueImpl cssValue : subList.toArray()) {
                    if (cssValue.isString()) {
                        final String text = cssValue.getStringValue();
                        if (cssValue.isIdentifier()) {
                            if (text.equals("source")) {
                                scope = ReplaceScope.SOURCE;
                            }
                            else if (text.equals("text-transform")) {
                                scope = ReplaceScope.TEXT_TRANSFORM;
                            }
                            else if (text.equals("shaped")) {
                                scope = ReplaceScope.SHAPED;
                            }
                            else if (text.equals("hybrid-layout")) {
                                scope = ReplaceScope.HYBRID_LAYOUT;
                            }
                            else if (text.equals("ignore-case")) {
                                mode = ReplaceMode.IGNORE_CASE;
                            }
                            else if (text.equals("ignore-variants")) {
                                mode = ReplaceMode.IGNORE_VARIANTS;
                            }
                            else if (text.equals("regex")) {
                                mode = ReplaceMode.REGEX;
                            }
                            else if (text.equals("transliterate")) {
                                mode = ReplaceMode.TRANSLITERATE;
                            }
                        }
                        else if (search == null) {
                            search = text;
                        }
                        else {
                            replacement = text;
                        }
                    }
                }
                // A group is kept only with a non-empty search and some replacement, which may be
                // empty. A group with only one string is discarded.
                if (!StringUtils.isEmpty((CharSequence)search) && replacement != null) {
                    if (this.replacements == null) {
                        this.replacements = new LinkedList<TextReplacement>();
                    }
                    this.replacements.add(new TextReplacement(search, replacement, scope, mode));
                }
            }
        }
    }

    /**
     * Rules run in load order, each on the previous result. A rule whose scope differs from the
     * given one leaves the text as is.
     */
    public String applyReplacements(String text, final ReplaceScope scope) {
        if (this.replacements != null) {
            for (final TextReplacement replacement : this.replacements) {
                text = replacement.apply(text, scope);
            }
        }
        return text;
    }

    private boolean glyphPositioning;

    /**
     * isGlyphPositioning returns the value from the most recent call here, and false before any
     * call.
     */
    public void updateGlyphPositioning() {
        this.glyphPositioning = this.computeGlyphPositioning();
    }

    public boolean isGlyphPositioning() {
        return this.glyphPositioning;
    }

    /**
     * True only when the text toolkit reports bidi requested and the inherited property is a
     * string, not numerical code 6, equal to glyph ignoring case. normal and every other case give
     * false.
     */
    private boolean computeGlyphPositioning() {
        if (this.box.getViewRoot().getTextToolkit().getBidiRequested()) {
            final PropertyInterface property = this.box.getComputedStyle().getPropertyDeclarationInherited(CssProperty.RO_POSITION_CHARACTERS.toString());
            if (property != null) {
                final CSSValueImpl value = property.getValue();
                if (value != null && !value.isNumericalStringValue((short)6) && value.isString()) {
                    final String text = value.getStringValue();
                    if (StringUtils.isNotEmpty((CharSequence)text)) {
                        if (text.equalsIgnoreCase("glyph")) {
                            return true;
                        }
                        if (text.equalsIgnoreCase("normal")) {
                            return false;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Sets the value that getHyphensBefore returns.
     */
    public void setContentOffset(final int offset) {
        this.hyphensBefore = offset;
    }

    public int getHyphensBefore() {
        return this.hyphensBefore;
    }

    public void setHyphensAfter(final int offset) {
        this.hyphensAfter = offset;
    }

    public int getHyphensAfter() {
        return this.hyphensAfter;
    }

    public void setHyphenCharacter(final String character) {
        this.hyphenCharacter = character;
    }

    /**
     * Candidates are tried only when a hyphen string is set, a font is given and canDisplayUpTo on
     * it is non-negative. The first candidate the font can display is returned; if none qualifies
     * and strict is true, the result is null. Every other case returns the configured string,
     * which may be null.
     */
    public String resolveHyphenCharacter(final TextFont textFont, final boolean strict) {
        if (this.hyphenCharacter != null && textFont != null && textFont.canDisplayUpTo(this.hyphenCharacter) >= 0) {
            for (int i = 0; i < TextStyle.HYPHEN_CANDIDATES.length; ++i) {
                final String candidate = TextStyle.HYPHEN_CANDIDATES[i];
                final int c = UCharacter.codePointAt(candidate, 0);
                if (textFont.canDisplayChar(c)) {
                    return candidate;
                }
            }
            if (strict) {
                return null;
            }
        }
        return this.hyphenCharacter;
    }

    /**
     * Non-strict form, so the result is never null while a hyphen string is configured.
     */
    public String getHyphenCharacter(final TextFont textFont) {
        return this.resolveHyphenCharacter(textFont, false);
    }

    public void setLengthValue(final CSSValueImpl value) {
        this.lengthValue = value;
    }

    public CSSValueImpl getLengthValue() {
        return this.lengthValue;
    }

    public void setHyphenationActive(final boolean active) {
        this.hyphenationActive = active;
    }

    public boolean isHyphenationActive() {
        return this.hyphenationActive;
    }

    public void setHyphensAllowed(final boolean allowed) {
        this.hyphensAllowed = allowed;
    }

    public boolean isHyphensAllowed() {
        return this.hyphensAllowed;
    }

    /**
     * hyphensAllowed depends only on the raw code not being 1. The before and after counts and the
     * resource come from the manager only when shouldHyphenate is true; otherwise they are 2, 2
     * and the default resource. The hyphen character is loaded in both cases.
     */
    public void loadHyphenation() {
        final ComputedCSSStyleDeclaration style = this.box.getComputedStyle();
        final HyphenationManager hyphenationManager = this.box.getViewRoot().getHyphenator();
        final short hyphens = this.box.getCSSNumericalStringValue(CssProperty.HYPHENS);
        final boolean hyphenationActive = hyphenationManager.shouldHyphenate(hyphens);
        this.setHyphenationActive(hyphenationActive);
        this.setHyphensAllowed(hyphens != 1);
        if (hyphenationActive) {
            this.setContentOffset(hyphenationManager.getHyphenateBefore(style));
            this.setHyphensAfter(hyphenationManager.getHyphenateAfter(style));
            this.setLengthValue(hyphenationManager.getHyphenateResource(style));
        }
        else {
            this.setContentOffset(2);
            this.setHyphensAfter(2);
            this.setLengthValue(HyphenationManager.DEFAULT_RESOURCE);
        }
        this.setHyphenCharacter(hyphenationManager.getHyphenateCharacter(style));
    }

    public void setWordBreak(final WordBreak mode) {
        this.wordBreak = mode;
    }

    public WordBreak getWordBreak() {
        return this.wordBreak;
    }

    /**
     * Non-inline boxes keep their current mode. Inline boxes get NORMAL unless wrappable, in which
     * case code 414 gives BREAK_WORD and 415 gives ANYWHERE.
     */
    public void loadWordBreak() {
        if (this.box.isInline()) {
            WordBreak mode = WordBreak.NORMAL;
            if (((InlineBox)this.box).isWrappable()) {
                switch (this.box.getCSSNumericalStringValue(CssProperty.OVERFLOW_WRAP)) {
                    case 414: {
                        mode = WordBreak.BREAK_WORD;
                        break;
                    }
                    case 415: {
                        mode = WordBreak.ANYWHERE;
                        break;
                    }
                }
            }
            this.setWordBreak(mode);
        }
    }

    /**
     * A value of -1 marks the spacing and indent values, and the min- and max-content widths
     * (primary and secondary size), as not yet computed.
     */
    public void clearText() {
        this.setLetterSpacing(-1f);
        this.setWordSpacing(-1f);
        this.setIndent(-1f);
        this.setPrimarySize(-1);
        this.setSecondarySize(-1);
        // Unlike resetText, processed text becomes null rather than empty, and break text, font,
        // character data and indexes are kept.
        this.setTransformedText((String)null);
        this.setProcessedText(null);
        this.box.invalidateViewCharSequence();
    }

    public void setCachedText(final String text) {
        this.cachedText = text;
    }

    public String getCachedText() {
        return this.cachedText;
    }

    public void setTextValue(final String value) {
        this.textValue = value;
    }

    public String getTextValue() {
        return this.textValue;
    }

    public void setStartOffset(final int offset) {
        this.startOffset = offset;
        this.setCachedText(null);
    }

    public int getStartOffset() {
        return this.startOffset;
    }

    public int getTotalOffset() {
        return this.startOffset + this.endOffset;
    }

    public void setAdjustedStartOffset(final int offset) {
        this.adjustedStartOffset = offset;
    }

    public int getSplitOffset() {
        return this.startOffset;
    }

    public void setEndOffset(final int offset) {
        this.endOffset = offset;
        this.setCachedText(null);
    }

    public int getEndOffset() {
        return this.endOffset;
    }

    public void setLimit(final int limit) {
        this.limit = limit;
        this.setCachedText(null);
    }

    public void resetLimit() {
        this.setLimit(Integer.MAX_VALUE);
    }

    public int getLimit() {
        return this.limit;
    }

    public void setSpacingCount(final int count) {
        this.spacingCount = count;
    }

    public int getSpacingCount() {
        return this.spacingCount;
    }

    public void setWordSpacing(final float spacing) {
        this.wordSpacing = spacing;
    }

    public float getWordSpacing() {
        return this.wordSpacing;
    }

    public void setLetterSpacing(final float spacing) {
        this.letterSpacing = spacing;
    }

    public float getLetterSpacing() {
        return this.letterSpacing;
    }

    public void setIndent(final float indent) {
        this.indent = indent;
    }

    public float getIndent() {
        return this.indent;
    }

    public void setHyphenFreeOffset(final int offset) {
        this.hyphenFreeOffset = offset;
    }

    public int getHyphenFreeOffset() {
        return this.hyphenFreeOffset;
    }

    public void setSpaceWidth(final float width) {
        this.spaceWidth = width;
    }

    public float getSpaceWidth() {
        return this.spaceWidth;
    }

    public void setTabWidth(final float width) {
        this.tabWidth = width;
    }

    public float getTabWidth() {
        return this.tabWidth;
    }

    /**
     * Created on first use and kept for the life of this style.
     */
    public final SequenceAligner getAligner() {
        if (this.aligner == null) {
            this.aligner = new SequenceAligner(this.box);
        }
        return this.aligner;
    }

    /**
     * Created on first use; the cast requires the box to be an InlineBox.
     */
    public final com.dallator.xml.core.view.css.marker.MarkerRenderer getMarkerRenderer() {
        if (this.markerRenderer == null) {
            this.markerRenderer = new com.dallator.xml.core.view.css.marker.MarkerRenderer((InlineBox)this.box);
        }
        return this.markerRenderer;
    }

    /**
     * Returns every per-layout cache to its empty state: -1 for position, sizes and cached index,
     * 0 for word index, empty processed text, and null strings, font and character data.
     */
    public void resetText() {
        this.transformedText = null;
        this.processedText = "";
        this.breakText = null;
        this.position = -1;
        this.setCharacterData((CharacterData)null);
        this.primarySize = -1;
        this.secondarySize = -1;
        this.textFont = null;
        this.cachedIndex = -1;
        this.wordIndex = 0;
    }

    public String getTransformedText() {
        return this.transformedText;
    }

    public void setTransformedText(final String text) {
        this.transformedText = text;
    }

    public String getProcessedText() {
        return this.processedText;
    }

    /**
     * New processed text restarts word iteration at index 0.
     */
    public void setProcessedText(final String text) {
        this.processedText = text;
        this.wordIndex = 0;
    }

    public String getBreakText() {
        return this.breakText;
    }

    public void setBreakText(final String text) {
        this.breakText = text;
    }

    public String getHyphenatedText() {
        return this.hyphenatedText;
    }

    public void setHyphenatedText(final String text) {
        this.hyphenatedText = text;
    }

    public int getPosition() {
        return this.position;
    }

    public void setPosition(final int position) {
        this.position = position;
    }

    /**
     * Storing form of loadCharacterData, so a looked-up node is cached for later calls.
     */
    public CharacterData getCharacterData() {
        return this.loadCharacterData(true);
    }

    /**
     * In a generated-text formatting context the result is null, and store also clears any stored
     * node. Otherwise a stored node is returned as is. If none is stored, the formatter factory
     * looks it up, and the result is kept only when store is true.
     */
    public CharacterData loadCharacterData(final boolean store) {
        if (this.box.isGeneratedTextFormattingContext()) {
            if (store) {
                this.characterData = null;
            }
            return null;
        }
        if (this.characterData == null) {
            final CharacterData data = this.box.getViewRoot().getFormatterFactory().findTextNode((InlineBox)this.box);
            if (store) {
                this.characterData = data;
            }
            return data;
        }
        return this.characterData;
    }

    public void setCharacterData(final CharacterData characterData) {
        this.characterData = characterData;
    }

    /**
     * Returns only what is stored, without any lookup.
     */
    public CharacterData getStoredCharacterData() {
        return this.characterData;
    }

    public double getPrimarySize() {
        return this.primarySize;
    }

    public void setPrimarySize(final double size) {
        this.primarySize = size;
    }

    public double getSecondarySize() {
        return this.secondarySize;
    }

    public void setSecondarySize(final double size) {
        this.secondarySize = size;
    }

    public TextFont getTextFont() {
        return this.textFont;
    }

    public void setTextFont(final TextFont font) {
        this.textFont = font;
    }

    public int getCachedIndex() {
        return this.cachedIndex;
    }

    public void setCachedIndex(final int index) {
        this.cachedIndex = index;
    }

    public int getWordIndex() {
        return this.wordIndex;
    }

    public void setWordIndex(final int index) {
        this.wordIndex = index;
    }

    /**
     * A non-null override color on the view root wins over the box's own color.
     */
    public final Color getEffectiveColor() {
        final Color override = this.box.getViewRoot().getOverrideColor();
        return (override != null) ? override : this.getColor();
    }

    /**
     * Each call lays out the box's text through TextHelper before reading the cache.
     */
    public final String getLayoutText() {
        TextHelper.layoutText(this.box);
        return this.getCachedText();
    }

    /**
     * The source text before replacements, white space and transforms, after layout.
     */
    public final String getRawText() {
        TextHelper.layoutText(this.box);
        return this.getTransformedText();
    }

    public final String getLayoutCachedText() {
        TextHelper.layoutText(this.box);
        return this.getCachedText();
    }

    /**
     * One replacement rule; mode decides how the pattern and the replacement are matched.
     */
    private static final class TextReplacement {
        private final String pattern;
        private final String replacement;
        private final ReplaceScope scope;
        private final ReplaceMode mode;
        private final Transliterator transliterator;

        public TextReplacement(final String pattern, final String replacement, final ReplaceScope scope, final ReplaceMode mode) {
            this.pattern = pattern;
            this.replacement = replacement;
            this.scope = scope;
            this.mode = mode;
            Transliterator transliterator = null;
            // For TRANSLITERATE the rule id is the pattern and the replacement joined by a hyphen.
            // If ICU cannot build it, the exception is swallowed and the transliterator stays
            // null.
            if (mode == ReplaceMode.TRANSLITERATE) {
                try {
                    transliterator = Transliterator.getInstance(pattern + "-" + replacement);
                }
                catch (Exception ex) {}
            }
            this.transliterator = transliterator;
        }

        public String apply(String text, final ReplaceScope scope) {
            // Any exception while replacing, such as an invalid regex, is swallowed, and the text
            // is returned as it was before this rule.
            if (this.scope == scope) {
                try {
                    switch (this.mode) {
                        case STRICT: {
                            // Replaces every literal occurrence; no regex is involved.
                            text = text.replace(this.pattern, this.replacement);
                            break;
                        }
                        case IGNORE_CASE: {
                            // Only the last argument differs between the two collated modes: false
                            // for IGNORE_CASE, true for IGNORE_VARIANTS.
                            text = StringUtils.replaceAllCollated(text, this.pattern, this.replacement, false);
                            break;
                        }
                        case IGNORE_VARIANTS: {
                            text = StringUtils.replaceAllCollated(text, this.pattern, this.replacement, true);
                            break;
                        }
                        case REGEX: {
                            // Java regex syntax, so $ and backslash in the replacement refer to
                            // groups or escape characters.
                            text = text.replaceAll(this.pattern, this.replacement);
                            break;
                        }
                        case TRANSLITERATE: {
                            // A transliterator that failed to build leaves the text unchanged.
                            text = ((this.transliterator == null) ? text : this.transliterator.transliterate(text));
                            break;
                        }
                    }
                }
                catch (Exception ex) {}
            }
            return text;
        }
    }
}
