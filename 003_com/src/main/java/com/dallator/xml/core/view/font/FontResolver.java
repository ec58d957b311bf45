package com.dallator.xml.core.view.font;

import com.ibm.icu.lang.UCharacter;
import com.ibm.icu.lang.UProperty;
import com.ibm.icu.lang.UScript;
import com.ibm.icu.util.ULocale;
import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.CssUnit;
import com.dallator.css.dom.CssValueExt;
import com.dallator.css.dom.declarations.CascadedStyle;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.util.ClassNames;
import com.dallator.util.CollectionUtils;
import com.dallator.util.FloatTolerance;
import com.dallator.util.SingleElementSet;
import com.dallator.util.TextUtils;
import com.dallator.util.css.CssValues;
import com.dallator.util.font.RenderableFont;
import com.dallator.xml.core.model.style.DefaultStyleTables;
import com.dallator.xml.core.util.CssFontUtil;
import com.dallator.xml.core.util.FontContext;
import com.dallator.xml.core.util.FontFace2.FontSrcMode;
import com.dallator.xml.core.util.FontFace2.FontStretch;
import com.dallator.xml.core.util.FontFace2.FontStyle;
import com.dallator.xml.core.util.FontRegistry;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;

import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.LineMetrics;
import java.awt.font.TextAttribute;
import java.text.AttributedCharacterIterator;
import java.util.Arrays;
import java.util.Map;

/**
 * Resolves and caches the font, decorations, spacing and layout mode for one layout box. The font
 * is resolved lazily on first use and kept until resetFont is called.
 */
public final class FontResolver {
  /**
   * Each decoration has a set bit and a suppress bit, and a mask holds at most one of the two.
   * UNSET_DECORATION lies outside the six low bits, so it can never equal a real combination and
   * works as the "not yet computed" sentinel.
   */
  private static final short UNDERLINE_BIT = 0x01;
  private static final short NO_UNDERLINE_BIT = 0x02;
  private static final short LINE_THROUGH_BIT = 0x04;
  private static final short NO_LINE_THROUGH_BIT = 0x08;
  private static final short OVERLINE_BIT = 0x10;
  private static final short NO_OVERLINE_BIT = 0x20;
  private static final short UNSET_DECORATION = 0x0100;

  /**
   * The small-caps size is the font's x-height to cap-height ratio, clamped to the range
   * [MIN_SMALL_CAPS_SCALE, SMALL_CAPS_SCALE].
   */
  private static final float SMALL_CAPS_SCALE = 0.8f;
  private static final float MIN_SMALL_CAPS_SCALE = 0.5f;

  private static final boolean SKIP_SCRIPT_DETECTION = !ClassNames.isSupported(13);

  // Maximum number of chars probed for a single cluster
  private static final int MAX_CLUSTER_LENGTH = 32;

  /**
   * The transform is null (identity), anti-aliasing is off and fractional metrics are on. This
   * context is used only to probe emoji clusters, so the probe does not depend on the layout's
   * render context.
   */
  private static final FontRenderContext RENDER_CONTEXT = new FontRenderContext(null, false, true);

  /**
   * Family name that substituteCjkFamilies replaces with one of the CJK fonts below, chosen from
   * the language.
   */
  private static final String CJK_AUTO_MARKER = "-ro-cjk-auto";

  private static final String CJK_JP_FONT = "DallaTor core extra CJK JP";
  private static final String CJK_KR_FONT = "DallaTor core extra CJK KR";
  private static final String CJK_SC_FONT = "DallaTor core extra CJK SC";
  private static final String CJK_TC_FONT = "DallaTor core extra CJK TC";
  private static final String CJK_HK_FONT = "DallaTor core extra CJK HK";

  // Reference to the element for which this is the font resolver
  private final LayoutBox node;

  // Optional source of cascaded style properties
  private final CascadedStyle styleSource;

  // Font selection
  private String[] families;
  private String[] fallbackFamilies;
  private String[] defaultFamilies;
  private float fontSize;
  private float aspectSize;
  private float sizeAdjust;
  private FontSrcMode sizeAdjustMode;
  private float weight;
  private FontStretch stretch;
  private FontStyle style;

  // Synthetic bits (text decoration)
  private short decorationMask = UNSET_DECORATION;
  private short underlineElementDepth = -1;
  private short lineThroughElementDepth = -1;
  private short overlineElementDepth = -1;

  // Spacing
  private float letterSpacing;
  private float wordSpacing;

  // Layout mode
  private CssKeyword glyphLayoutMode = null;
  private boolean bidiOverride;

  private CssKeyword pdfTextRendering;
  private VisibilityState synthesis;

  // Fully resolved font
  private RenderableFont font;
  private Map<AttributedCharacterIterator.Attribute, Object> fontAttributes;
  private RenderableFont smallCapsFont;

  // ------------------------------------------------------------------------

  /**
   * Construct a font resolver for the given element, to be resolved using the current declaration of that element.
   *
   * @param node The element to this font context.
   */
  public FontResolver(final LayoutBox node) {
    this(node, null);
  }

  /**
   * Construct a font resolver for the given element, to be resolved using the current declaration of that element.
   *
   * @param node        The element to this font context.
   * @param styleSource An alternative source of cascaded style properties.
   */
  public FontResolver(final LayoutBox node, final CascadedStyle styleSource) {
    this.node = node;
    this.styleSource = styleSource;
  }

  // ------------------------------------------------------------------------

  public void resetFont() {
    // This clears only this resolver's cached fonts. The decoration masks stored on the boxes'
    // text metrics are left as they are.
    font = null;
    fontAttributes = null;
    smallCapsFont = null;
    decorationMask = UNSET_DECORATION;
  }

  // ------------------------------------------------------------------------

  public void resolveFont() {
    // The font is cached. A detached box is never resolved, so getFont returns null for it.
    if (font != null || node.isDetached()) {
      return;
    }

    // Order matters here. Everything used by createFontAttributes must be resolved first,
    // including letter spacing. Word spacing comes last because percentages are measured with the
    // finished font.
    resolveFamilies();
    resolveFontSize();
    resolveSizeAdjustMode();
    resolveWeight();
    resolveStretch();
    resolveStyle();
    resolveSynthesis();
    resolveDecorations();
    resolveLetterSpacing();
    resolveGlyphLayoutMode();
    resolvePdfTextRendering();

    // Create initial font at original size
    final FontContext fontContext = node.getLayoutContext().getFontContext();
    // Letter spacing is passed in ems. For example, 2px at a 16px size gives 0.125.
    // computeFontSize clamps the size to at least 0.0001, so the division cannot be by zero.
    fontAttributes = fontContext.buildAttributes(families, fallbackFamilies,
        getFontSize(), getWeight(), getStyle(), getStretch(),
        hasUnderlineElement(), hasLineThroughElement(), hasOverlineElement(),
        getLetterSpacing() / getFontSize());
    font = (RenderableFont) fontAttributes.get(TextAttribute.FONT);

    // Optionally create rescaled font for aspect-value
    if (sizeAdjustMode == FontSrcMode.VALUE) {
      // resolveSizeAdjust must run before resolveAspectSize, which reads sizeAdjust and the font
      // built just above.
      resolveSizeAdjust();
      resolveAspectSize();

      // A non-positive aspectSize means either no adjustment or no significant change, so the font
      // at the original size is kept.
      if (aspectSize > 0) {
        fontAttributes = fontContext.buildAttributes(families, fallbackFamilies,
            aspectSize, getWeight(), getStyle(), getStretch(),
            hasUnderlineElement(), hasLineThroughElement(), hasOverlineElement(),
            getLetterSpacing() / aspectSize);
        font = (RenderableFont) fontAttributes.get(TextAttribute.FONT);
      }
    }

    // Optionally create smallCaps font
    if (node.getIdentValue2(CssProperty.FONT_VARIANT) == CssKeyword.SMALL_CAPS) {
      smallCapsFont = deriveSmallCaps(font, node.getLayoutContext().getFontRenderContext());
    } else {
      smallCapsFont = null;
    }

    resolveWordSpacing();
  }

  // Font family ----------------------------------------------------------------

  public String[] getFamilies() {
    return families;
  }

  public String getFamiliesQuoted() {
    // For example, ["Arial", "serif"] becomes "Arial", "serif", each name in double quotes.
    return families == null ? null : "\"" + CollectionUtils.join(getFamilies(), "\", \"") + "\"";
  }

  private void resolveFamilies() {
    this.families = resolveFamilyList(
        CssFontUtil.getFamilyNames(getComputedValue(CssProperty.FONT_FAMILY), null), /*loadFonts*/true);
    // Fallback and default lists are resolved without loading fonts. Only the element's own
    // families pass loadFonts=true.
    this.fallbackFamilies = resolveFamilyList(node.getLayoutContext().getFallbackFamilies(), /*loadFonts*/false);
    FontRegistry defaultRegistry = node.getLayoutContext().getFontContext().getFallbackFonts();
    this.defaultFamilies = defaultRegistry == null ? null : resolveFamilyList(defaultRegistry.getFamilyNames(), false);
  }

  private String[] resolveFamilyList(final String[] strings, final boolean loadFonts) {
    String[] resolvedNames = substituteCjkFamilies(strings, node.getListMarkerText(), loadFonts);
    return node.getContextFontContext().expandAliases(resolvedNames, loadFonts);
  }

  // Font size ------------------------------------------------------------------

  public float getFontSize() {
    // The size is otherwise set only when the font is resolved, and is read before that (a
    // unitless line-height of a block).
    if (font == null) {
      resolveFontSize();
    }
    return fontSize;
  }

  private void resolveFontSize() {
    this.fontSize = computeFontSize();
  }

  private float computeFontSize() {
    final ComputedValue valueInital = getComputedValue(CssProperty.FONT_SIZE);

    float computedSize;
    if (valueInital.isAbsoluteLength()) {
      computedSize = node.getLayoutContext().scaleLength(
          valueInital.getFloatValue(CssUnit.PX, node.getLayoutContext().getDpi())) * node.getLayoutContext().getFontScale();
    } else {
      // Any size that is not an absolute length falls back to the default table's font-size, then
      // gets the same scaling.
      computedSize = node.getLayoutContext().scaleLength(DefaultStyleTables.DEFAULT_TABLES
          .getValue(CssProperty.FONT_SIZE).getFloatValue(CssUnit.PX, node.getLayoutContext().getDpi())) *
          node.getLayoutContext().getFontScale();
    }

    // Fonts cannot handle a size of 0
    return Math.max(computedSize, 0.0001f);
  }

  // Aspect fonts ---------------------------------------------------------------

  public float getSizeAdjust() {
    return sizeAdjust;
  }

  private void resolveSizeAdjust() {
    sizeAdjust = computeSizeAdjust();
  }

  private float computeSizeAdjust() {
    if (sizeAdjustMode == FontSrcMode.VALUE) {
      return CssFontUtil.getFloatOrZero(getComputedValue(CssProperty.FONT_SIZE_ADJUST));
    }
    // -1 means no size adjustment. computeAspectSize returns -1 for any negative sizeAdjust.
    return -1.0f;
  }

  // --------

  public FontSrcMode getSizeAdjustMode() {
    return sizeAdjustMode;
  }

  private void resolveSizeAdjustMode() {
    sizeAdjustMode = computeSizeAdjustMode();
  }

  private FontSrcMode computeSizeAdjustMode() {
    return CssFontUtil.getSrcType(getComputedValue(CssProperty.FONT_SIZE_ADJUST));
  }

  // --------

  public float getAspectSize() {
    return aspectSize;
  }

  private void resolveAspectSize() {
    aspectSize = computeAspectSize(font);
  }

  private float computeAspectSize(final RenderableFont baseFont) {
    if (baseFont == null || sizeAdjust < 0) {
      return -1;
    }

    final float baseLineSize = baseFont.getSize();
    // The x-height is measured as a fraction of the font size.
    final float baseSizeRatio = baseFont.getXHeight(node.getLayoutContext().getFontRenderContext()) / baseLineSize;

    // Compute the necessary adjusted line size relative to base line size
    final float aspectSize = sizeAdjust / baseSizeRatio * baseLineSize;

    // Avoid zero sizes
    float adjustedSize = aspectSize < 0.0001f ? 0.0001f : aspectSize;

    // If the x-height ratio already gives about the base size (for example, ratio 0.5 with
    // sizeAdjust 0.5), -1 is returned and no rescaled font is derived.
    return FloatTolerance.isSignificantlyDifferent(adjustedSize, baseLineSize) ? adjustedSize : -1;
  }

  // Font weight ----------------------------------------------------------------

  public float getWeight() {
    return weight;
  }

  private void resolveWeight() {
    this.weight = computeWeight();
  }

  private float computeWeight() {
    return CssFontUtil.getFontWeight((CssValueExt) getComputedValue(CssProperty.FONT_WEIGHT));
  }

  // Font stretch ---------------------------------------------------------------

  public FontStretch getStretch() {
    return stretch;
  }

  private void resolveStretch() {
    this.stretch = computeStretch();
  }

  private FontStretch computeStretch() {
    return FontStretch.fromCss(getComputedValue(CssProperty.FONT_STRETCH));
  }

  // Font style -----------------------------------------------------------------

  public FontStyle getStyle() {
    return style;
  }

  private void resolveStyle() {
    this.style = computeStyle();
  }

  private FontStyle computeStyle() {
    return CssFontUtil.getFontStyle((CssValueExt) getComputedValue(CssProperty.FONT_STYLE));
  }

  // Font synthesis -------------------------------------------------------------

  private void resolveSynthesis() {
    if (this.synthesis == null) {
      synthesis = new VisibilityState();
    }

    final ComputedValue value1 = getComputedValue(CssProperty.FONT_SYNTHESIS_WEIGHT);
    // Weight synthesis maps to the displayed flag and style synthesis to the printable flag. Each
    // is true only for the keyword auto. The state object is reused across resolutions.
    synthesis.setDisplayed(value1.isIdentValue(CssKeyword.AUTO));

    final ComputedValue value2 = getComputedValue(CssProperty.FONT_SYNTHESIS_STYLE);
    synthesis.setPrintable(value2.isIdentValue(CssKeyword.AUTO));
  }

  public VisibilityState getSynthesis() {
    return synthesis;
  }

  // Text decoration ------------------------------------------------------------

  public boolean hasUnderlineElement() {
    return underlineElementDepth >= 0;
  }

  public boolean hasLineThroughElement() {
    return lineThroughElementDepth >= 0;
  }

  public boolean hasOverlineElement() {
    return overlineElementDepth >= 0;
  }

  public LayoutBox getUnderlineElement() {
    return getDecorationAncestor(underlineElementDepth);
  }

  public LayoutBox getOverlineElement() {
    return getDecorationAncestor(overlineElementDepth);
  }

  public LayoutBox getLineThroughElement() {
    return getDecorationAncestor(lineThroughElementDepth);
  }

  /**
   * depth counts parent steps from this node, as recorded by collectDecorations. 0 means the node
   * itself.
   */
  private LayoutBox getDecorationAncestor(final short depth) {
    if (depth < 0) {
      return null;
    }

    LayoutBox itLayoutBox = node;
    for (int i = 0; i < depth; i++) {
      itLayoutBox = itLayoutBox.getParent();
    }
    return itLayoutBox;
  }

  private void resolveDecorations() {
    DecorationState state = new DecorationState();
    // Walks from this box up through its inline ancestors. Nearer boxes are applied first and win.
    state = collectDecorations(node, (short) 0, state);

    underlineElementDepth = state.underlineDepth;
    lineThroughElementDepth = state.lineThroughDepth;
    overlineElementDepth = state.overlineDepth;
  }

  private DecorationState collectDecorations(final LayoutBox node, short depth, DecorationState state) {
    // Apply decoration from current element
    resolveDecorationMask(node);
    // override is false, so a decoration or suppression already collected from a nearer box is
    // kept. Depth is recorded only when a set bit first appears, so it points at the nearest
    // contributing box.
    state.flags = applyDecorationRecording(node.getTextMetricsOrCreate().decorationMask, state.flags, false,
        state, depth);

    // Include decoration from ancestor inline boxes
    if (node.isInline() && !node.isInlineFlowBlock()) {
      LayoutBox iterParent = node.getParent();

      // If no parent was found, use the actual mask. The root will not have a parent.
      if (iterParent != null) {
        // Stops at the first box that is not inline, or that is an inline flow block. That box's
        // mask still counts.
        return collectDecorations(iterParent, (short) (depth + 1), state);
      }
    }

    // Return the current accumulated mask to current block box
    return state;
  }

  private void resolveDecorationMask(final LayoutBox node) {
    // The mask is computed once per box and cached on its text metrics. The UNSET_DECORATION
    // sentinel marks boxes not yet computed.
    if (node.getTextMetricsOrCreate().decorationMask == UNSET_DECORATION) {
      final short localFlags = computeDecorationMask(node);
      final short inheritedFlags = computeInheritedDecorations(node);
      // override is true, so the box's own set or suppress bits replace what is inherited from
      // block ancestors.
      node.getTextMetricsOrCreate().decorationMask = applyDecoration(localFlags, inheritedFlags, true);
    }
  }

  private short computeInheritedDecorations(final LayoutBox node) {
    // Inline boxes restart the propagation of the decoration mask
    if (node.isInline() || !(node.isNormalFlow() || node.hasMmPseudo()))
      return 0;

    // Normal flow blocks, markers, etc. propagate the decoration mask

    final LayoutBox parent = node.getParent();
    // Propagation through block ancestors stops at pages, continuous containers and footnote
    // blocks. This recursion fills the parent's cache as a side effect.
    if (parent == null || parent.isPage2() || parent.isContinuous() || parent.isFootnoteBlock())
      return 0;

    resolveDecorationMask(parent);
    return parent.getTextMetricsOrCreate().decorationMask;
  }

  private short computeDecorationMask(final LayoutBox node) {
    short flags = 0;

    if (node.hasVisualStyle()) {
      final ComputedValue values = node.getCssValue(CssProperty.TEXT_DECORATION_LINE);
      final int itemCount = values.getItemCount();
      for (int index = 0; index < itemCount; index++) {
        final ComputedValue itemValue = values.getItemAt(index);
        // Keywords not listed here, including none, leave flags unchanged.
        switch (itemValue.getIdentValue(CssKeyword.NONE)) {
          case UNDERLINE:
            flags = applyDecorationBits(UNDERLINE_BIT, flags, UNDERLINE_BIT, NO_UNDERLINE_BIT, true);
            break;
          case RO_NO_UNDERLINE:
            flags = applyDecorationBits(NO_UNDERLINE_BIT, flags, UNDERLINE_BIT, NO_UNDERLINE_BIT, true);
            break;
          case LINE_THROUGH:
            flags = applyDecorationBits(LINE_THROUGH_BIT, flags, LINE_THROUGH_BIT, NO_LINE_THROUGH_BIT, true);
            break;
          case RO_NO_LINE_THROUGH:
            flags = applyDecorationBits(NO_LINE_THROUGH_BIT, flags, LINE_THROUGH_BIT, NO_LINE_THROUGH_BIT, true);
            break;
          case OVERLINE:
            flags = applyDecorationBits(OVERLINE_BIT, flags, OVERLINE_BIT, NO_OVERLINE_BIT, true);
            break;
          case RO_NO_OVERLINE:
            flags = applyDecorationBits(NO_OVERLINE_BIT, flags, OVERLINE_BIT, NO_OVERLINE_BIT, true);
            break;
        }
      }
    }

    return flags;
  }

  private short applyDecoration(final short flags, short result, final boolean override) {
    return applyDecorationRecording(flags, result, override, null, (short) -1);
  }

  private short applyDecorationRecording(final short flags, short result, final boolean override,
                                         final DecorationState state, final short depth) {
    result = applyDecorationBitsRecording(flags, result, UNDERLINE_BIT, NO_UNDERLINE_BIT, override, state, depth);
    result = applyDecorationBitsRecording(flags, result, LINE_THROUGH_BIT, NO_LINE_THROUGH_BIT, override, state, depth);
    result = applyDecorationBitsRecording(flags, result, OVERLINE_BIT, NO_OVERLINE_BIT, override, state, depth);
    return result;
  }

  private short applyDecorationBits(final short flags, final short result,
                                    final short onBit, final short offBit, final boolean override) {
    return applyDecorationBitsRecording(flags, result, onBit, offBit, override, null, (short) -1);
  }

  /**
   * Rule for one decoration. A set bit in flags clears the suppress bit in result, and a suppress
   * bit clears the set bit, but only when override is true. Otherwise an opposite bit already
   * present in result stays and nothing changes.
   */
  private short applyDecorationBitsRecording(final short flags, short result,
                                             final short onBit, final short offBit,
                                             final boolean override,
                                             final DecorationState state, final short depth) {
    if ((flags & onBit) != 0) {
      // Value set: Decide if the parent value can be reused
      if ((result & offBit) != 0) {
        // Flip parent flags
        if (!override) {
          // Earlier value dominates later value
          return result;
        }
        result &= ~offBit;
      }

      // Apply new value and record decoration ancestor depth
      if ((result & onBit) == 0 && state != null) {
        // Recorded only when the set bit is new, so a later box that repeats the same decoration
        // does not move the depth.
        state.recordDecorationAncestor(onBit, depth);
      }
      return (short) (result | onBit);

    } else if ((flags & offBit) != 0) {
      // Value suppressed: revert earlier value
      if ((result & onBit) != 0) {
        // Flip parent flags
        if (!override) {
          // Earlier value dominates later value
          return result;
        }
        result &= ~onBit;
      }

      return (short) (result | offBit);
    }

    return result;
  }

  // Spacing --------------------------------------------------------------------

  public float getLetterSpacing() {
    return letterSpacing;
  }

  private void resolveLetterSpacing() {
    this.letterSpacing = computeLetterSpacing();
  }

  private float computeLetterSpacing() {
    final ComputedValue spacing = node.getCssValue(CssProperty.LETTER_SPACING);

    // Non-length values, such as normal, give 0 spacing.
    if (spacing != null && spacing.isAbsoluteLength()) {
      final ViewRoot context = node.getLayoutContext();
      final float dpi = context.getDpi();
      return context.scaleLength(spacing.getFloatValue(CssUnit.PX, dpi));
    }
    return 0;
  }

  // ----------------------------------------------------------------------------

  public float getWordSpacing() {
    return wordSpacing;
  }

  private void resolveWordSpacing() {
    this.wordSpacing = computeWordSpacing();
  }

  /**
   * Compute word spacing based on the <code>CssProperty.WORD_SPACING</code> property. In addition, some marker boxes
   * resolve to 0.
   * <p>
   * Word spacing is also resolved fully, i.e. percentage values result in an effective length.
   */
  private float computeWordSpacing() {
    // Outside markers never get word spacing.
    if (node.hasMarkerPseudoElement() && node.getLayoutContext().getContextListItemLayout().isOutsideMarker(node)) {
      return 0;
    } else {
      final ComputedValue spacing = node.getCssValue(CssProperty.WORD_SPACING);

      if (spacing != null) {
        final ViewRoot context = node.getLayoutContext();
        if (spacing.isAbsoluteLength()) {
          final float dpi = context.getDpi();
          return context.scaleLength(spacing.getFloatValue(CssUnit.PX, dpi));

        } else if (spacing.isPercentage()) {
          // Percentages are relative to the width of a space in the resolved font, which may be
          // the size-adjusted one. This is why word spacing is resolved after the font. For
          // example, 50% with a 4px space gives 2px.
          return font.measureWidth(" ", context.getFontRenderContext()) *
              (spacing.getFloatValue(CssUnit.PERCENTAGE) / 100);
        }
      }
      return 0;
    }
  }

  // Pdf text rendering ---------------------------------------------------------

  private void resolvePdfTextRendering() {
    pdfTextRendering = computePdfTextRendering();
  }

  private CssKeyword computePdfTextRendering() {
    final CssKeyword value = node.getIdentValue2(CssProperty.RO_PDF_TEXT_RENDERING);
    if (value == CssKeyword.VISUAL_ONLY) {
      return value;
    } else {
      return CssKeyword.AUTO;
    }
  }

  public boolean isVisualOnly() {
    return pdfTextRendering == CssKeyword.VISUAL_ONLY ? true : false;
  }

  /** Whether the view's text processor rewrites the text of this box (nothing turns it off). */
  private boolean textProcessingEnabled = true;

  public boolean isTextProcessingEnabled() {
    return textProcessingEnabled;
  }

  // Font layout ----------------------------------------------------------------

  /**
   * Return true if the text requires complex glyph layout.
   */
  public boolean needsComplexLayout(final String text, final RenderableFont font) {
    // Falls back to the resolved font, so either font or a prior resolveFont is required.
    final RenderableFont rFont = font != null ? font : this.font;

    // Fonts with outlines are laid out without complex shaping
    if (rFont.hasOutlines()) {
      return false;
    }

    // Layout quality/speed selection
    if (glyphLayoutMode == CssKeyword.SPEED) {
      return false;
    } else if (glyphLayoutMode == CssKeyword.QUALITY) {
      return true;
    } else if (glyphLayoutMode == CssKeyword.AUTO) {
      // Bidi overrides always use complex layout
      if (bidiOverride) {
        return true;
      } else if (SKIP_SCRIPT_DETECTION) {
        return false;
      }
      // Short text without visible content stays simple
      if (text == null || text.length() <= 1 && text.trim().length() <= 0) {
        return false;
      }
      // Combining marks and complex scripts require complex layout
      int maxLen = Math.min(text.length(), 100_000);
      // At most the first 100,000 chars are scanned.
      for (int index = 0; index < maxLen; index++) {
        char symbol = text.charAt(index);

        // The test is per UTF-16 char. Surrogates lie above 0x2C00, so any supplementary code
        // point forces complex layout. The lower ranges include the combining diacritical mark
        // blocks at U+0300 and U+20D0.
        if (symbol >= 0x0300 && symbol <= 0x036F ||
            symbol >= 0x0483 && symbol <= 0x0489 ||
            symbol >= 0x0530 && symbol <= 0x1dff ||
            symbol >= 0x20d0 && symbol <= 0x20FF ||
            symbol >= 0x2C00) {
          return true;
        }
      }
    }

    return false;
  }

  public boolean isSimpleLayout() {
    // Mirrors the early "false" exits of needsComplexLayout for the resolved font, without looking
    // at text.
    return ((font != null && font.hasOutlines()) || glyphLayoutMode == CssKeyword.SPEED || (SKIP_SCRIPT_DETECTION && glyphLayoutMode == CssKeyword.AUTO));
  }

  private void resolveGlyphLayoutMode() {
    this.glyphLayoutMode = computeGlyphLayoutMode();
  }

  /**
   * Resolve the glyph layout mode. For <code>AUTO</code>, also record whether a bidi override applies.
   */
  private CssKeyword computeGlyphLayoutMode() {
    bidiOverride = false;
    final ComputedValue layoutMode = node.getCssValue(CssProperty.RO_GLYPH_LAYOUT_MODE);

    if (layoutMode != null) {
      final CssKeyword value = layoutMode.getIdentValue();
      if (value == CssKeyword.QUALITY || value == CssKeyword.SPEED) {
        return value;
      }
    }

    bidiOverride = hasBidiOverride();
    return CssKeyword.AUTO;
  }

  /**
   * Checks this box and its inline ancestors. The first box that is not inline is checked and then
   * ends the walk.
   */
  private boolean hasBidiOverride() {
    LayoutBox itLayoutBox = node;
    do {
      final CssKeyword value = itLayoutBox.getUnicodeBidi();
      if (value == CssKeyword.BIDI_OVERRIDE || value == CssKeyword.ISOLATE_OVERRIDE) {
        return true;
      } else if (itLayoutBox.isInline()) {
        itLayoutBox = itLayoutBox.getParent();
      } else {
        break;
      }
    }
    while (itLayoutBox != null);
    return false;
  }

  // Fully resolved font --------------------------------------------------------

  public RenderableFont getFont() {
    if (font == null) {
      resolveFont();
    }
    return font;
  }

  public Map<AttributedCharacterIterator.Attribute, Object> getFontAttributes() {
    if (font == null) {
      resolveFont();
    }
    return fontAttributes;
  }

  // Text measurement -----------------------------------------------------------

  public RenderableFont getSmallCapsFont(final RenderableFont derivedFrom) {
    if (font == null) {
      resolveFont();
    }
    // Without a small-caps variant, null is returned even when derivedFrom is given.
    if (smallCapsFont == null) {
      return null;
    } else if (derivedFrom != null) {
      // Derived freshly on each call. Only the variant of the resolved font is cached.
      return deriveSmallCaps(derivedFrom, node.getLayoutContext().getFontRenderContext());
    } else {
      return smallCapsFont;
    }
  }

  private static RenderableFont deriveSmallCaps(RenderableFont font, final FontRenderContext frc) {
    // Example: x-height 0.5 and cap-height 0.7 give a ratio of about 0.714, so a 12pt font becomes
    // about 8.57pt. A ratio of 0.9 is capped at 0.8, and 0.4 is raised to 0.5.
    final float smallCapsRatio = font.getXHeight(frc) / font.getCapHeight(frc);
    return font.deriveSize(font.getSize() * Math.max(MIN_SMALL_CAPS_SCALE, Math.min(SMALL_CAPS_SCALE, smallCapsRatio)));
  }

  // Vertical metrics -----------------------------------------------------------

  private LineMetrics getLineMetrics(final String text, final RenderableFont rFont) {
    return rFont.getLineMetrics(text, node.getLayoutContext().getFontRenderContext());
  }

  public float getLineHeight() {
    return getLineMetrics("", getFont()).getHeight();
  }

  public float getLineSpacing() {
    // With fixed line spacing, the line spacing is the em size times the context factor, not the
    // font's line height.
    if (!node.getLayoutContext().isFixedLineSpacing()) {
      return getLineHeight();
    }

    return getEmSize() * node.getLayoutContext().getLineSpacingFactor();
  }

  // Ascent plus leading for normal line spacing
  public float getDefaultAscentWithLeading() {
    return getAscentWithLeading(getFont());
  }

  // Ascent plus leading for normal line spacing
  public float getAscentWithLeading(final RenderableFont rFont) {
    final LineMetrics lineMetrics = getLineMetrics("", rFont);
    // Half the leading goes above the line and half below, but only when line spacing is not
    // fixed.
    return lineMetrics.getAscent()
        + (node.getLayoutContext().isFixedLineSpacing() ? 0f : lineMetrics.getLeading() / 2f);
  }

  // Descent plus leading for normal line spacing
  public float getDescentWithLeading() {
    final LineMetrics lineMetrics = getLineMetrics("", getFont());
    return lineMetrics.getDescent()
        + (node.getLayoutContext().isFixedLineSpacing() ? 0f : lineMetrics.getLeading() / 2f);
  }

  public float getEmSize() {
    return getFont().getSize();
  }

  public float getAverageAdvance() {
    return getFont().getXHeight(node.getLayoutContext().getFontRenderContext());
  }

  public float getUnderlineOffset() {
    // 0.4 em. For example, 6.4 at a 16px em size.
    return getEmSize() * 0.4f;
  }

  public float getDefaultAscent() {
    return getAscentFor(getFont());
  }

  public float getAscentFor(final RenderableFont rFont) {
    return getLineMetrics("", rFont).getAscent();
  }

  public float getDescent3() {
    return getLineMetrics("", getFont()).getDescent();
  }

  // Text layout ----------------------------------------------------------------

  private double measureMixedCaseRuns(final String text, final RenderableFont rendFont, final boolean enableFallback) {
    // FONT-FALLBACK: Use fallback fonts if required
    if (enableFallback && node.isFontFallbackEnabled()) {
      double width = 0;
      int pos = 0, lastPos = 0;
      while (lastPos < text.length()) {
        // findClusterEnd returns the same position when the first code point there needs another
        // font. That case is handled by the fallback branch.
        lastPos = findClusterEnd(text, lastPos, rendFont);

        // Fallback if the text in this prefix cannot be displayed
        final RenderableFont fallbackFont;
        if (lastPos == pos) {
          int charSymbol = UCharacter.codePointAt(text, pos);
          // Fallback fonts are size-adjusted (fixAspect true) so their x-height matches
          // font-size-adjust.
          fallbackFont = findFontForCodePointScaled(charSymbol, rendFont, true);
          // findWordBoundary always consumes at least the first code point, so the loop always
          // advances.
          lastPos = findWordBoundary(text, lastPos, fallbackFont);
        } else {
          fallbackFont = rendFont;
        }

        // Measure the resulting substring
        width += measureSubstring(text, fallbackFont, pos, lastPos);
        pos = lastPos;
      }
      return width;
    }

    return measureRun(text, rendFont);
  }

  private double measureRun(final String text, final RenderableFont rendFont) {
    // Complex text is measured using the layout engine
    boolean complexGsub = needsComplexLayout(text, rendFont);
    if (complexGsub && rendFont.getFont() != null) {
      // (the JDK's text layout shapes the run: substitutions, reordering, bidi)
      final ViewRoot context = node.getLayoutContext();
      return text.isEmpty() ? 0 : new java.awt.font.TextLayout(text, rendFont.getFont(), context.getFontRenderContext()).getAdvance();
    } else {
      return rendFont.measureWidth(text, node.getLayoutContext().getFontRenderContext());
    }
  }

  private double measureSubstring(final String text, final RenderableFont curFont, final int pos, final int lastPos) {
    String prefix = text.substring(pos, lastPos);
    return measureRun(prefix, curFont);
  }

  public double measureTextWidth(final String text) {
    return measureTextWithCase(text, null, node.isFontFallbackEnabled());
  }

  /**
   * SMALL-CAPS: Break runs according to case and measure lowercase runs uppercased in the small-caps font.
   */
  public double measureTextWithCase(final String text, final RenderableFont optBaseFont, final boolean enableFallback) {
    final int length = text.length();
    if (length == 0) {
      return 0;
    }

    // Select font and size
    final RenderableFont fullCapsFont, smallCapsFont;
    if (optBaseFont != null) {
      fullCapsFont = optBaseFont;
    } else {
      fullCapsFont = getFont();
    }
    smallCapsFont = getSmallCapsFont(optBaseFont); // null if there is no variant

    // Simple case: return full caps font and run
    if (smallCapsFont == null) {
      return measureMixedCaseRuns(text, fullCapsFont, enableFallback);
    }

    // Multiple runs: using the specified font
    int start = 0, end = 0;
    double result = 0;
    // isLowerCase works per char. Digits, spaces and punctuation count as not lowercase, so they
    // are measured in the full-size font.
    boolean currentlyLower = UCharacter.isLowerCase(text.charAt(end));
    do {
      // The do-while runs once more with end == length to flush the final run. Example: "aBc"
      // measures "A" in small caps, then "B" in full caps, then "C" in small caps.
      if (end >= length || currentlyLower != UCharacter.isLowerCase(text.charAt(end))) {
        if (start < end) {
          final String substring = text.substring(start, end);
          if (currentlyLower) {
            result += measureMixedCaseRuns(substring.toUpperCase(), smallCapsFont, enableFallback);
          } else {
            result += measureMixedCaseRuns(substring, fullCapsFont, enableFallback);
          }
        }
        // Toggling is correct because a boundary is only reached when the case actually flips, or
        // at the end, where the value no longer matters.
        currentlyLower = !currentlyLower;
        start = end;
      }
    }
    while (++end <= length);
    return result;
  }

  /**
   * Return the width of the given text.
   *
   * @param text The text to measure.
   * @return The text's width.
   */
  public float getTextWidth(final String text) {
    return getTextWidthWith(text, null, node.isFontFallbackEnabled());
  }

  /**
   * Return the width of the given text, measuring lowercase runs in the small-caps font if one applies.
   *
   * @param text          The text to measure.
   * @param smallCapsFont The base font, or null to use the resolved font.
   * @return The text's width.
   */
  public float getTextWidthWith(final String text, final RenderableFont smallCapsFont, final boolean enableFallback) {
    return (text == null || text.length() <= 0 ? 0 : (float) measureTextWithCase(text, smallCapsFont, enableFallback));
  }

  // Find the end of the run that the given font can display
  public int findClusterEnd(final String origString, int pos, final RenderableFont rendererFont) {
    int lastCodePoint = -1;
    while (pos < origString.length()) {
      final int charSymbol = UCharacter.codePointAt(origString, pos);

      // Continue to consume characters with the same code point, or any invisible characters
      if (lastCodePoint != charSymbol && !TextUtils.isInvisible(charSymbol)) {
        // Break at the first code point that can be displayed using a different font
        RenderableFont otherFont = findFontForCodePointScaled(charSymbol, rendererFont, false);
        // The comparison uses a font resolved without size adjustment (fixAspect false).
        if (!rendererFont.isSameFont(otherFont)) {
          break;
        }
      }

      pos += getCodePointAdvance(charSymbol, origString, pos, rendererFont);
      lastCodePoint = charSymbol;
    }
    return pos;
  }

  // Find the end of the run to be rendered with the given fallback font
  public int findWordBoundary(final String origString, final int pos, final RenderableFont rendererFont) {
    int startSymbol = UCharacter.codePointAt(origString, pos);
    // skipOnly is true when the run starts with a visible, non-whitespace character. Only then may
    // whitespace be looked past.
    boolean skipOnly = startSymbol > 0x20 && !UCharacter.isUWhiteSpace(startSymbol);
    int posAfter = pos + getCodePointAdvance(startSymbol, origString, pos, rendererFont);
    int lastPos = posAfter;
    while (posAfter < origString.length()) {
      final int charSymbol = UCharacter.codePointAt(origString, posAfter);
      // Skip invisible characters
      if (TextUtils.isInvisible(charSymbol)) {
        posAfter += getCodePointAdvance(charSymbol, origString, posAfter, rendererFont);
        lastPos = posAfter;
        continue;
      }
      final int type = UCharacter.getType(charSymbol);
      if (type == UCharacter.NON_SPACING_MARK || type == UCharacter.ENCLOSING_MARK ||
          type == UCharacter.COMBINING_SPACING_MARK) {
        // Keep marks in the run if the font can display them
        if (isMissingGlyph(charSymbol, rendererFont)) {
          posAfter += getCodePointAdvance(charSymbol, origString, posAfter, rendererFont);
          lastPos = posAfter;
          continue;
        }
      } else if (rendererFont.isSameFont(findFontForCodePointScaled(charSymbol, null, false))) {
        // Continue while the character resolves to the same font
        posAfter += getCodePointAdvance(charSymbol, origString, posAfter, rendererFont);
        lastPos = posAfter;
        continue;
      }

      // Look past whitespace the font can display, after a visible start character
      if (!skipOnly || charSymbol > 0x20 && !UCharacter.isUWhiteSpace(charSymbol) ||
          !isMissingGlyph(charSymbol, rendererFont)) {
        break;
      }
      posAfter += getCodePointAdvance(charSymbol, origString, posAfter, rendererFont);
    }
    return lastPos;
  }

  // Skip a complete cluster that the font renders with a single leading glyph
  private int getCodePointAdvance(final int codePoint, final String text, final int firstIndex, final RenderableFont renderer) {
    final int charAdvance = UCharacter.charCount(codePoint);
    // Clusters are probed only for an emoji modifier base with at least one following char.
    if (renderer != null && firstIndex + charAdvance < text.length() &&
        UCharacter.hasBinaryProperty(codePoint, UProperty.EMOJI_MODIFIER_BASE)) {
      // Probe sequentially starting after the base character
      int endIndex = Math.min(text.length(), firstIndex + MAX_CLUSTER_LENGTH);
      int afterBase = firstIndex + charAdvance;
      int currentIndex = afterBase;

      // Extend past emoji and emoji components
      while (currentIndex < endIndex) {
        final int nextCodePoint = UCharacter.codePointAt(text, currentIndex);
        if (UCharacter.hasBinaryProperty(nextCodePoint, UProperty.EMOJI) ||
            UCharacter.hasBinaryProperty(nextCodePoint, UProperty.EMOJI_COMPONENT)) {
          currentIndex += UCharacter.charCount(nextCodePoint);
        } else {
          break;
        }
      }
      int afterExtend = currentIndex;

      // Shrink the candidate cluster until the font renders it with a leading glyph
      while (afterExtend > afterBase) {
        final GlyphVector glyphVector = renderer.layoutString(RENDER_CONTEXT, text.substring(firstIndex, afterExtend));

        // Accept only if the first glyph exists and starts at the first char
        if (glyphVector.getNumGlyphs() > 0 && glyphVector.getGlyphCode(0) != 0 && glyphVector.getGlyphCharIndex(0) == 0) {
          if (glyphVector.getNumGlyphs() == 1) {
            // One glyph covers the whole candidate, so the entire cluster is consumed. For
            // example, a base emoji (2 chars) plus a skin-tone modifier (2 chars) rendered as one
            // glyph gives an advance of 4.
            return afterExtend - firstIndex;
          } else {
            final int secondCharIndex = glyphVector.getGlyphCharIndex(1);
            // The char index of the second glyph is the length of the leading cluster.
            if (secondCharIndex != 0) {
              // Return the advance measured from the GlyphVector
              return secondCharIndex;
            }
          }
        }
        // Shrinks one char at a time until a candidate is accepted or only the base is left.
        afterExtend--;
      }
    }

    // Return simple advance if no cluster was found
    return charAdvance;
  }

  /**
   * @return the given font if it can display the code point or no font was found, else a font that can.
   */
  public RenderableFont findFontForCodePoint(final int codePoint, final RenderableFont defaultFont) {
    return findFontForCodePointCore(codePoint, defaultFont, true, null);
  }

  /**
   * @param fallbackFirst families to insert in the search path, before all other stages of matching
   */
  public RenderableFont findFontForCodePointIn(final int codePoint, final RenderableFont defaultFont, String[] fallbackFirst) {
    return findFontForCodePointCore(codePoint, defaultFont, true, fallbackFirst);
  }

  /**
   * @return the given font if it can display the code point or no font was found, else a font that can.
   */
  private RenderableFont findFontForCodePointScaled(final int codePoint, final RenderableFont defaultFont, final boolean fixAspect) {
    return findFontForCodePointCore(codePoint, defaultFont, fixAspect, null);
  }

  /**
   * @param fallbackFirst families to insert in the search path, before all other stages of matching
   */
  private RenderableFont findFontForCodePointCore(final int codePoint, final RenderableFont defaultFont, final boolean fixAspect, final String[] fallbackFirst) {
    final FontMatch match = searchFontForCodePoint(codePoint, defaultFont, fallbackFirst);
    // searchFontForCodePoint in this class always returns a match. The font in it is defaultFont
    // when nothing better was found, and that may be null.
    if (match != null) {
      RenderableFont matchedFont = match.getMatchedFont();
      // Apply font-size-adjust to the matched font
      if (fixAspect && sizeAdjustMode == FontSrcMode.VALUE) {
        float aspectSize = computeAspectSize(matchedFont);
        if (aspectSize > 0) {
          matchedFont = matchedFont.deriveSize(aspectSize);
        }
      }
      return matchedFont;
    }
    return null;
  }

  public String getFontNameForCodePoint(final int codePoint) {
    final FontMatch match = searchFontForCodePoint(codePoint, null, null);
    if (match != null) {
      return match.getFontName();
    }
    return null;
  }

  private FontMatch searchFontForCodePoint(final int codePoint, final RenderableFont defaultFont, final String[] fallbackFirst) {
    RenderableFont tempFont = defaultFont;
    if (tempFont == null) {
      tempFont = getFont();
    }

    // Short-circuit return if the font can display the requested char
    if (isMissingGlyph(codePoint, tempFont)) {
      return new FontMatch(defaultFont, null);
    }

    float fontSize = tempFont.getSize();
    // The weight is derived from the font's bold flag only, not from the CSS weight.
    float fontWeight = CssFontUtil.getWeightForBold(tempFont.isBold());
    FontStretch fontStretch = tempFont.getWidthClass();
    boolean isItalic = tempFont.isItalic();
    FontContext fontContext = node.getLayoutContext().getFontContext();

    FontMatch match;
    // Search order: fallbackFirst, the element's families, the context fallback families, the
    // default families, system families (if enabled), the override registry and the user registry.
    // The first font that covers the code point wins.
    match = matchFontFamiliesDefault(fallbackFirst, codePoint, fontSize, fontWeight, isItalic, fontStretch, fontContext);
    if (match != null) {
      return match;
    }

    match = matchFontFamiliesDefault(families, codePoint, fontSize, fontWeight, isItalic, fontStretch, fontContext);
    if (match != null) {
      return match;
    }

    match = matchFontFamiliesDefault(fallbackFamilies, codePoint, fontSize, fontWeight, isItalic, fontStretch, fontContext);
    if (match != null) {
      return match;
    }

    match = matchFontFamiliesDefault(defaultFamilies, codePoint, fontSize, fontWeight, isItalic, fontStretch, fontContext);
    if (match != null) {
      return match;
    }

    if (fontContext.isSystemFontsEnabled()) {
      match = matchFontFamiliesDefault(fontContext.getFamilyNames(), codePoint,
          fontSize, fontWeight, isItalic, fontStretch, fontContext);
      if (match != null) {
        return match;
      }
    }

    FontRegistry overrideFonts = fontContext.getOverrideFonts();
    if (overrideFonts != null) {
      // Override and user registry names are not mapped through the font source (includeFallback
      // false).
      match = matchFontFamilies(overrideFonts.getFamilyNames(), codePoint, fontSize, fontWeight,
          isItalic, fontStretch, fontContext, false);
      if (match != null) {
        return match;
      }
    }

    FontRegistry userFonts = fontContext.getUserFonts();
    if (userFonts != null) {
      match = matchFontFamilies(userFonts.getFamilyNames(), codePoint, fontSize, fontWeight,
          isItalic, fontStretch, fontContext, false);
      if (match != null) {
        return match;
      }
    }

    // No font found: log the code point and its name
    String name = TextUtils.pad(TextUtils.toHexPadded(codePoint, 2), 6, ' ', true);
    name = name + " (" + UCharacter.getExtendedName(codePoint).toLowerCase() + ")";
    // The warning is logged once for all code points. The trace is logged once per code point.
    node.getLayoutContext().getLog().warnNonRepeating("[Font] No font found for at least one code point:" + name, "NoFontForCodePoint");
    node.getLayoutContext().getLog().traceNonRepeating("[Font] No font found for code point:" + name, "NoFontForCodePoint" + codePoint);
    return new FontMatch(defaultFont, null); // Return the default font to avoid further calls
  }

  private static final class FontMatch {
    private final String name;
    private final RenderableFont font;

    public FontMatch(final RenderableFont font, final String name) {
      this.name = name;
      this.font = font;
    }

    public String getFontName() {
      return name;
    }

    public RenderableFont getMatchedFont() {
      return font;
    }
  }

  private FontMatch matchFontFamilies(final String[] familyList, final int codePoint, final float fontSize,
                                      final float fontWeight, final boolean fontStyle,
                                      final FontStretch fontStretch, final FontContext fontContext,
                                      final boolean includeFallback) {
    if (CollectionUtils.isNullOrEmpty(familyList)) {
      return null;
    }

    for (String fontFamily : familyList) {
      fontFamily = CssValues.trimAndUnquote(fontFamily);
      boolean ok = true;
      if (includeFallback) {
        // If the font source does not resolve the family, the original name is kept and ok=false
        // is passed to findFont.
        final String fallback = fontContext.getFontSource().aliasFor(fontFamily);
        if (fallback != null) {
          fontFamily = fallback;
        } else {
          ok = false;
        }
      }

      final RenderableFont newFont = fontContext.findFontWithSources(fontFamily, fontSize, fontWeight, fontStyle,
          fontStretch, true, true, ok);

      if (newFont != null && isMissingGlyph(codePoint, newFont)) {
        // The returned name is the resolved family name, not the name as listed.
        return new FontMatch(newFont, fontFamily);
      }
    }

    return null;
  }

  private FontMatch matchFontFamiliesDefault(final String[] familyList, final int codePoint, final float fontSize,
                                             final float fontWeight, final boolean fontStyle,
                                             final FontStretch fontStretch, final FontContext fontContext) {
    return matchFontFamilies(familyList, codePoint, fontSize, fontWeight, fontStyle, fontStretch,
        fontContext, true);
  }

  private boolean isMissingGlyph(final int codePoint, final RenderableFont font) {
    // True when the font can display the code point, or when the code point is a control,
    // undefined, illegal or private-use character. Such characters never trigger a fallback
    // search.
    return font.canDisplay2(codePoint) || UCharacter.isISOControl(codePoint) ||
        !UCharacter.isDefined(codePoint) || !UCharacter.isLegal(codePoint) ||
        UCharacter.getType(codePoint) == UCharacter.PRIVATE_USE;
  }

  // ----------------------------------------------------------------------------

  private ComputedValue getComputedValue(final CssProperty property) {
    return getStyleSource().getValue(property);
  }

  private CascadedStyle getStyleSource() {
    // An explicit style source takes precedence over the box's own cascaded style.
    return styleSource != null ? styleSource : node.getBoxInfo();
  }

  public RenderableFont resolveFontForText(String text, RenderableFont textFont) {
    if (textFont == null) {
      textFont = getFont();
    }

    if (TextUtils.isEmpty(text)) {
      return textFont;

    } else if (TextUtils.codePointLength(text) == 1) {
      final int codePoint = UCharacter.codePointAt(text, 0);
      return findFontForCodePoint(codePoint, textFont);
    }

    // The lambda needs an effectively final copy, because textFont is reassigned below.
    final RenderableFont fallbackBase = textFont;

    final SingleElementSet<RenderableFont> fonts = text.codePoints()
        .mapToObj(codePoint -> findFontForCodePoint(codePoint, fallbackBase))
        .collect(SingleElementSet.collector());

    // When every code point resolves to one font, that font is used.
    if (fonts.getSingle() != null) {
      return fonts.getSingle();

    } else {
      // Otherwise select the font with the largest coverage
      int textLength = TextUtils.codePointLength(text);
      int prevCoverage = 0;
      for (final RenderableFont font : fonts) {
        // Coverage counts code points the font can display. Ties keep the earlier font. If no font
        // covers any code point, the font passed in is returned.
        int coverage = (int) text.codePoints()
            .filter(codePoint -> font.canDisplay2(codePoint))
            .count();

        if (coverage > prevCoverage) {
          textFont = font;
          prevCoverage = coverage;
          // Full coverage cannot be beaten, so the search stops.
          if (prevCoverage == textLength) {
            break;
          }
        }
      }
      return textFont;
    }
  }

  private String[] substituteCjkFamilies(String[] families, String language, boolean clone) {
    // no data: nothing to do
    if (CollectionUtils.isNullOrEmpty(families)) {
      return families;
    }

    // When clone is false, the array is copied once before the first replacement. When clone is
    // true, markers are replaced in the array passed in.
    boolean cloned = false;

    for (int index = 0; index < families.length; ++index) {
      if (CJK_AUTO_MARKER.equals(families[index])) {
        // clone if requested
        if (!clone && !cloned) {
          families = Arrays.copyOf(families, families.length);
          cloned = true;
        }

        // use language if possible
        String font = getCjkFontForLanguage(language);
        if (font == null) {
          // default to Japanese font if nothing known
          font = CJK_JP_FONT;
        }
        families[index] = font;
      }
    }

    return families;
  }

  private static String getCjkFontForLanguage(String language) {
    if (TextUtils.isEmpty(language)) {
      return null;
    }
    // Likely subtags fill in script and region. For example, "ja" becomes ja-Jpan-JP and "zh-HK"
    // becomes zh-Hant-HK.
    ULocale locale = ULocale.addLikelySubtags(ULocale.forLanguageTag(language));

    // try to get a script specific font from the current language
    String font = getCjkFontForScript(locale);
    if (font != null) {
      return font;
    }

    // get script from language and remove it
    String script = locale.getScript();
    if (!script.isEmpty()) {
      // constructs a language tag without the script and retry for a font
      locale = ULocale.addLikelySubtags(ULocale.forLanguageTag(
          locale.toLanguageTag().replace("-" + script + "-", "-")));
      font = getCjkFontForScript(locale);
      if (font != null) {
        return font;
      }
    }

    // check for a country marker to use
    String region = locale.getCountry();
    if (region.isEmpty()) {
      // no marker to use: give up
      return null;
    }

    // we have a region marker to use
    locale = ULocale.addLikelySubtags(ULocale.forLanguageTag("und-" + region));
    return getCjkFontForScript(locale);
  }

  private static String getCjkFontForScript(ULocale locale) {
    switch (UScript.getCodeFromName(locale.getScript())) {
      case UScript.SIMPLIFIED_HAN:
        return CJK_SC_FONT;
      case UScript.TRADITIONAL_HAN:
        // Traditional Han uses the HK font only for region HK, and the TC font everywhere else.
        if (locale.getCountry().equals("HK")) {
          return CJK_HK_FONT;
        } else {
          return CJK_TC_FONT;
        }
      case UScript.JAPANESE:
        return CJK_JP_FONT;
      case UScript.KOREAN:
        return CJK_KR_FONT;
      default:
        return null;
    }
  }

  /**
   * Collects the decoration flags while walking up from the box. For each decoration, it keeps the
   * depth of the nearest box that sets it, or -1 if none does.
   */
  private static final class DecorationState {
    public short flags = 0;
    public short underlineDepth = -1, lineThroughDepth = -1, overlineDepth = -1;

    public void recordDecorationAncestor(final short mask, final short depth) {
      // Record the depth of the element that contributes a decoration of this type
      if (mask == UNDERLINE_BIT) {
        underlineDepth = depth;
      } else if (mask == LINE_THROUGH_BIT) {
        lineThroughDepth = depth;
      } else if (mask == OVERLINE_BIT) {
        overlineDepth = depth;
      }
    }
  }
}
