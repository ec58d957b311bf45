package com.dallator.xml.core.view.css.font;

import com.ibm.icu.lang.UCharacter;
import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.dom.NonOMProperty;
import com.dallator.css.dom.PropertyInterface;
import com.dallator.css.dom.util.ComputedCSSStyleDeclarationStatics;
import com.dallator.util.CollectionUtils;
import com.dallator.util.LazySet;
import com.dallator.util.StringUtils;
import com.dallator.util.SystemUtils;
import com.dallator.util.FloatUtils;
import com.dallator.util.css.CssValueUtil;
import com.dallator.util.font.TextFont;
import com.dallator.xml.core.util.FontEngine;
import com.dallator.xml.core.util.FontRegistry2;
import com.dallator.xml.core.util.FontFace.FontStretch;
import com.dallator.xml.core.util.FontFace.FontStyle;
import com.dallator.xml.core.util.FontFace.FontValueState;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.ViewRoot;

import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.font.TextAttribute;
import java.util.Map;

import org.w3c.dom.DOMException;
import org.w3c.dom.css.CSSPrimitiveValue;

/**
 * Resolves font properties for the text of a given {@link BlockBox}.
 * <p>
 * The results are cached and lazily computed on the first access.
 **/
public final class FontResolver {

	/** Flag indicating start of underline. */
	private static final short UNDERLINE_START = 0x0001;

	/** Flag indicating end of underline. */
	private static final short UNDERLINE_END = 0x0002;

	/** Flag indicating start of line-through. */
	private static final short LINE_THROUGH_START = 0x0004;

	/** Flag indicating end of line-through. */
	private static final short LINE_THROUGH_END = 0x0008;

	/** Flag indicating start of overline. */
	private static final short OVERLINE_START = 0x0010;

	/** Flag indicating end of overline. */
	private static final short OVERLINE_END = 0x0020;

	/** Flag indicating no decorations - i.e. decoration flags are still unset. */
	private static final short UNSET_DECORATION = 0x0100;

	/**
	 * Upper bound of the small caps size ratio relative to the original font
	 * size.
	 */
	private static final float MAX_SCALE_RATIO = 0.8F;
	/**
	 * Lower bound of the small caps size ratio relative to the original font
	 * size.
	 */
	private static final float MIN_SCALE_RATIO = 0.5F;

	/**
	 * Complex shaping in auto mode is turned off on Java versions below 13.
	 */
	private static final boolean SKIP_COMPLEX_SHAPING = !SystemUtils.isJavaVersionAtLeast(13);

	/** The layout box this FontResolver is responsible for. */
	private final BlockBox box;

	/**
	 * Optional source for property values, will be used instead of computed
	 * style.
	 */
	private final ComputedCSSStyleDeclaration computedStyle;

	/** See {@link #getFontFamily()}. */
	private CSSValueImpl fontFamily;

	/** See {@link #getFontSize()}. */
	private float fontSize;

	/**
	 * See
	 * {@link FontResolver#getAdjustedSize()}.
	 */
	private float adjustedSize;

	/**
	 * See {@link #getFontSizeAdjust()}.
	 */
	private float fontSizeAdjust;

	/**
	 * See {@link #getSizeAdjustMode()}.
	 */
	private FontValueState sizeAdjustMode;

	/** See {@link #getFontWeight()}. */
	private float fontWeight;

	/** See {@link #getFontStretch()}. */
	private FontStretch fontStretch;

	/** See {@link #getFontStyle()}. */
	private FontStyle fontStyle;

	/**
	 * Decoration flags of this text, reset to UNSET_DECORATION.
	 * <p>
	 * Values are defined by UNDERLINE_START (start of underline) and
	 * UNDERLINE_END (end of underline).
	 */
	private short decorationFlags = UNSET_DECORATION;
	/**
	 * Number of parent steps from this box to the box that starts the decoration; -1 means the
	 * text has no underline. The same applies to the line-through and overline fields below.
	 */
	private short underlineAncestor = -1;
	private short lineThroughAncestor = -1;
	private short overlineAncestor = -1;
	private float letterSpacing;
	private float wordSpacing;
	private short glyphLayoutMode;

	/** See {@link #getFont()}. */
	private TextFont font;
	private Map<TextAttribute, Object> fontAttributes;
	private TextFont smallCapsFont;

	/**
	 * Constructor.
	 *
	 * @param box
	 *            the corresponding layout box.
	 */
	public FontResolver(final BlockBox box) {
		this(box, null);
	}

	/**
	 * Constructor.
	 *
	 * @param box
	 *            the corresponding layout box.
	 * @param computedStyle
	 *            source for property values, used instead of box's computed
	 *            style.
	 */
	public FontResolver(final BlockBox box, final ComputedCSSStyleDeclaration computedStyle) {
		this.box = box;
		this.computedStyle = computedStyle;
	}

	/**
	 * Clears the cached font results so that the next resolveFont call recomputes them. Decoration
	 * flags go back to UNSET_DECORATION, so they are read again as well.
	 */
	public void reset() {
		font = null;
		fontAttributes = null;
		smallCapsFont = null;
		decorationFlags = UNSET_DECORATION;
	}

	public void resolveFont() {
		// Only resolves while no font is cached and the box is attached to a view root; after
		// reset() the next call recomputes every property.
		if (font == null && box.getViewRoot() != null) {

			computeFontFamily();
			computeFontSize();
			computeSizeAdjustMode();
			computeFontWeight();
			computeFontStretch();
			computeFontStyle();

			computeDecorationAncestors();

			computeLetterSpacing();

			computeGlyphLayoutMode();

			final FontEngine fontMatcher = box.getViewRoot().getFontMatcher();

			// Match once at the declared size first, because the font-size-adjust step below needs
			// the x-height of an actual matched font. Letter spacing is passed as a fraction of
			// the font size; readFontSize never returns less than 0.0001, so this division cannot
			// be by zero.
			this.fontAttributes = fontMatcher.buildTextAttributes(this.fontFamily, this.fontSize,
					getFontWeight(), getFontStyle(), getFontStretch(),
					hasUnderline(), hasLineThrough(), this.letterSpacing / this.fontSize);
			this.font = (TextFont) this.fontAttributes.get(TextAttribute.FONT);

			if (sizeAdjustMode == FontValueState.VALUE) {
				computeFontSizeAdjust();
				computeAdjustedSize();
				if (adjustedSize > 0) {
					// Match again at the adjusted size so that the x-height of the used font
					// approaches the font-size-adjust value. The letter-spacing ratio is
					// recomputed against the new size.
					this.fontAttributes = fontMatcher.buildTextAttributes(this.fontFamily, this.adjustedSize,
							getFontWeight(), getFontStyle(), getFontStretch(),
							hasUnderline(), hasLineThrough(), this.letterSpacing / this.adjustedSize);
					this.font = (TextFont) this.fontAttributes.get(TextAttribute.FONT);
				}
			}

			// 261: small-caps font variant
			if (box.getCSSNumericalStringValue(CssProperty.FONT_VARIANT) == 261) {
				this.smallCapsFont = deriveSmallCapsFont(this.font, box.getViewRoot().getFontRenderContext());
			}
			else {
				this.smallCapsFont = null;
			}

			// Word spacing is computed last because a percentage value is measured against the
			// width of a space in the final font, so it needs this.font to be set.
			computeWordSpacing();
		}
	}

	/**
	 * Returns font-family that <code>document</code> font matching is based on.
	 *
	 * @return the font family list by descending priority.
	 */
	public CSSValueImpl getFontFamily() {
		return this.fontFamily;
	}

	private void computeFontFamily() {
		this.fontFamily = readFontFamily();
	}

	private CSSValueImpl readFontFamily() {
		return getDeclaredValue(CssProperty.FONT_FAMILY);
	}

	public float getFontSize() {
		return this.fontSize;
	}

	private void computeFontSize() {
		this.fontSize = readFontSize();
	}

	private float readFontSize() {
		float size;
		try {
			size = box.getViewRoot().getCorePixel(getDeclaredValue(CssProperty.FONT_SIZE).getFloatValue(CSSPrimitiveValue.CSS_PX, box.getViewRoot().getCssPixelResolution()))
					* box.getViewRoot().getFontSizeMultiplier();
		}
		catch (final DOMException ex) {
			/*
			 * Font size could not be converted. Fall back to the initial style
			 * font-size.
			 */
			size = box.getViewRoot().getCorePixel(
					ComputedCSSStyleDeclarationStatics.DEFAULT_INITIALSTYLE.getPropertyDeclarationRaw(CssProperty.FONT_SIZE).getValue().
							getFloatValue(CSSPrimitiveValue.CSS_PX, box.getViewRoot().getCssPixelResolution()))
					* box.getViewRoot().getFontSizeMultiplier();
		}
		// The result is clamped to a small positive value so that later divisions by the font size
		// stay finite, even when the value is zero or negative.
		return Math.max(size, 0.0001F);
	}

	public float getFontSizeAdjust() {
		return this.fontSizeAdjust;
	}

	private void computeFontSizeAdjust() {
		this.fontSizeAdjust = readFontSizeAdjust();
	}

	private float readFontSizeAdjust() {
		if (sizeAdjustMode == FontValueState.VALUE) {
			return FontEngine.numberOrZero(getDeclaredValue(CssProperty.FONT_SIZE_ADJUST));
		} else {
			return -1;
		}
	}

	public FontValueState getSizeAdjustMode() {
		return this.sizeAdjustMode;
	}

	private void computeSizeAdjustMode() {
		this.sizeAdjustMode = readSizeAdjustMode();
	}

	private FontValueState readSizeAdjustMode() {
		return FontEngine.toValueState(getDeclaredValue(CssProperty.FONT_SIZE_ADJUST));
	}

	public float getAdjustedSize() {
		return adjustedSize;
	}

	private void computeAdjustedSize() {
		this.adjustedSize = adjustSizeForFont(font);
	}

	/**
	 * Computes the font size at which the x-height of the given font matches
	 * the font-size-adjust value.
	 *
	 * @param font
	 *            the font
	 *
	 * @return adjusted size, or <code>-1</code>.
	 */
	private float adjustSizeForFont(final TextFont font) {
		// -1 means no adjustment, either because there is no font, no font-size-adjust value, or a
		// size too close to the current one.
		float adjustedSize = -1;
		if (font != null && this.fontSizeAdjust >= 0) {
			final float size = font.getSize();
			/*
			 * Compute x-height/size ratio of the used font.
			 */
			final float pointSize = size;
			final float actualFontHeight = font.getXHeight(box.getViewRoot().getFontRenderContext());
			final float sizeAdjust = actualFontHeight / pointSize;
			/*
			 * Adjust so the x-height does (approximately) match the given value.
			 */
			adjustedSize = this.fontSizeAdjust / sizeAdjust * size;
			if (adjustedSize < 0.0001F) {
				adjustedSize = 0.0001F;
			}
			// An adjusted size that is not significantly different from the current size is
			// reported as -1, so callers skip a pointless second font match.
			if (FloatUtils.isSignificantlyDifferent(adjustedSize, size)) {
				return adjustedSize;
			}
		}
		return -1;
	}

	public float getFontWeight() {
		return this.fontWeight;
	}

	private void computeFontWeight() {
		this.fontWeight = readFontWeight();
	}

	private float readFontWeight() {
		return FontEngine.toFontWeight(getDeclaredValue(CssProperty.FONT_WEIGHT));
	}

	public FontStretch getFontStretch() {
		return this.fontStretch;
	}

	private void computeFontStretch() {
		this.fontStretch = readFontStretch();
	}

	private FontStretch readFontStretch() {
		return FontStretch.fromCss(getDeclaredValue(CssProperty.FONT_STRETCH));
	}

	public FontStyle getFontStyle() {
		return this.fontStyle;
	}

	private void computeFontStyle() {
		this.fontStyle = readFontStyle();
	}

	private FontStyle readFontStyle() {
		return FontEngine.toFontStyle(getDeclaredValue(CssProperty.FONT_STYLE));
	}

	/**
	 * Returns true if this text is underlined.
	 *
	 * @return true if the text has an underline.
	 */
	public boolean hasUnderline() {
		return this.underlineAncestor >= 0;
	}

	/**
	 * Returns true if this text has a line-through.
	 *
	 * @return true if the text has a line-through.
	 */
	public boolean hasLineThrough() {
		return this.lineThroughAncestor >= 0;
	}

	public boolean hasOverline() {
		return this.overlineAncestor >= 0;
	}

	public BlockBox getUnderlineAncestor() {
		return findAncestor(this.underlineAncestor);
	}

	public BlockBox getLineThroughAncestor() {
		return findAncestor(this.lineThroughAncestor);
	}

	public BlockBox getOverlineAncestor() {
		return findAncestor(this.overlineAncestor);
	}

	/**
	 * The ancestor index counts parent steps up from this box: 0 is the box itself, and 2 is its
	 * grandparent. A negative index means there is no such ancestor.
	 */
	private BlockBox findAncestor(final short ancestorIndex) {
		if (ancestorIndex < 0) {
			return null;
		}
		else {
			BlockBox ancestor = this.box;
			for (int i = 0; i < ancestorIndex; i++) {
				ancestor = ancestor.getParent();
			}
			return ancestor;
		}
	}

	/**
	 * Computes the decoration ancestors.
	 */
	private void computeDecorationAncestors() {
		final DecorationAncestors decorationAncestors = collectDecorations(this.box, (short) 0, new DecorationAncestors());
		this.underlineAncestor = decorationAncestors.underlineIndex;
		this.lineThroughAncestor = decorationAncestors.lineThroughIndex;
		this.overlineAncestor = decorationAncestors.overlineIndex;
	}

	/**
	 * Collects the ancestor chain decorations of <code>box</code>.
	 * <p>
	 * The collected value include eventual text-decoration values defined by
	 * <code>box</code>. Decorations collected from ancestors in this chain
	 * will be those not overriden by descendant chain boxes at any level.
	 *
	 * @param box
	 *            the layout box.
	 * @param indent
	 *            the number of ancestor levels already processed.
	 * @param decorationAncestors
	 *            the decoration that are being propagated from the (already)
	 *            visited child box to this box.
	 * @return the collected decorations.
	 */
	private DecorationAncestors collectDecorations(final BlockBox box, final short indent, final DecorationAncestors decorationAncestors) {
		// The box's own flags must be computed and cached before they are merged into the chain.
		// The merge uses explicit=false, so an end marker stops a decoration that an ancestor
		// starts further up, rather than overriding it.
		ensureDecorationFlags(box);
		decorationAncestors.decorationFlags = applyDecorationTracked(box.getFontData().decorationFlags, decorationAncestors.decorationFlags, false, decorationAncestors, indent);
		/*
		 * Decorations are collected up the chain of non-independent inline
		 * boxes.
		 */
		if (box.isInline() && !box.isIndependentInline()) {
			final BlockBox parent = box.getParent();
			if (parent != null) {
				return collectDecorations(parent, (short) (indent + 1), decorationAncestors);
			}
		}
		return decorationAncestors;
	}

	/**
	 * Ensures the text-decoration flags for <code>box</code> are computed and
	 * stored in the box's font data.
	 *
	 * @param box
	 *            the box.
	 */
	private void ensureDecorationFlags(final BlockBox box) {
		// UNSET_DECORATION marks flags that have not been computed yet; any computed value,
		// including 0, is cached so each box is evaluated only once.
		if (box.getFontData().decorationFlags == UNSET_DECORATION) {
			box.getFontData().decorationFlags = applyDecoration(readTextDecorations(box), readParentDecorations(box), true);
		}
	}

	/**
	 * Returns the text-decoration flags of this box's parent, computing them
	 * if needed.
	 *
	 * @param box
	 *            The box.
	 * @return the decoration flags from the block parent of <b>this</b> box. If
	 *         this box has no parent, or the parent is a page box or a
	 *         continuous box, zero flags will be returned.
	 */
	private short readParentDecorations(final BlockBox box) {
		/*
		 * Decoration is only inherited for non-inline boxes in normal flow or
		 * first letter pseudo-elements.
		 */
		if (!box.isInline() && (box.isNormalFlow() || box.isFirstLetterPseudoElement())) {
			final BlockBox parent = box.getParent();
			if (parent != null && !parent.isPageBox() && !parent.isContinuousBox()) {
				ensureDecorationFlags(parent);
				return parent.getFontData().decorationFlags;
			}
		}
		return 0;
	}

	/**
	 * Interprets the text-decoration descriptor of <code>box</code>.
	 *
	 * @param box
	 *            the box whose text-decoration descriptor will be interpreted.
	 * @return the text-decoration flags.
	 */
	private short readTextDecorations(final BlockBox box) {
		short textDecoration = 0;
		// Anonymous boxes declare no decorations, except for anonymous caption containers and
		// first-letter pseudo-elements.
		if (!box.isAnonymous() || box.isAnonymousCaptionContainer() || box.isFirstLetterPseudoElement()) {
			// TODO Check other BFC boxes/generated content
			// The style keeps text-decoration as its longhands: the line keywords are in
			// text-decoration-line, which has no entry where none was given.
			final CSSValueImpl value = box.getCSSValue(CssProperty.TEXT_DECORATION_LINE);
			if (value == null) {
				return textDecoration;
			}
			final int length = value.getLength();
			// A single (non-list) value has length 0; the "i < 1" condition makes the loop still
			// run once, and in that case the value itself is used as the item.
			for (int i = 0; i < length || i < 1; i++) {
				final CSSValueImpl item = length == 0 ? value : (CSSValueImpl) value.item(i);
				switch (item.getNumericalStringValue()) {
				case 383: // underline
					textDecoration = applyDecorationFlag(UNDERLINE_START, textDecoration, UNDERLINE_START, UNDERLINE_END, true);
					break;
				case 385: // line-through
					textDecoration = applyDecorationFlag(LINE_THROUGH_START, textDecoration, LINE_THROUGH_START, LINE_THROUGH_END, true);
					break;
				case 384: // overline
					textDecoration = applyDecorationFlag(OVERLINE_START, textDecoration, OVERLINE_START, OVERLINE_END, true);
					break;
				case 540: // underline end
					textDecoration = applyDecorationFlag(UNDERLINE_END, textDecoration, UNDERLINE_START, UNDERLINE_END, true);
					break;
				case 541: // line-through end
					textDecoration = applyDecorationFlag(LINE_THROUGH_END, textDecoration, LINE_THROUGH_START, LINE_THROUGH_END, true);
					break;
				case 542: // overline end
					textDecoration = applyDecorationFlag(OVERLINE_END, textDecoration, OVERLINE_START, OVERLINE_END, true);
					break;
				default:
					// NONE, ignore
					break;
				}
			}
		}
		return textDecoration;
	}

	/**
	 * Applies decoration descriptors of <code>textDecoration</code> to the
	 * given parent decoration flags <code>parentDecoration</code>.
	 *
	 * @param textDecoration
	 *            the decorations of this box.
	 * @param parentDecoration
	 *            the inherited decoration from ancestor chain boxes.
	 * @param explicit
	 *            if true, assume this is the defining set of boxes. Otherwise,
	 *            assume this is a calculation for rendering.
	 * @return the merged values.
	 */
	private short applyDecoration(final short textDecoration, final short parentDecoration, final boolean explicit) {
		return applyDecorationTracked(textDecoration, parentDecoration, explicit, null, (short) -1);
	}

	/**
	 * Applies decoration descriptors of <code>textDecoration</code> to the
	 * given parent decoration flags <code>parentDecoration</code>.
	 *
	 * @param textDecoration
	 *            the decorations of this box.
	 * @param parentDecoration
	 *            the inherited decoration from ancestor chain boxes.
	 * @param explicit
	 *            if true, assume this is the defining set of boxes. Otherwise,
	 *            assume this is a calculation for rendering.
	 * @param decorationAncestors
	 *            if not null, normalized decoration ancestor relations will be
	 *            recorded.
	 * @param ancestorIndex
	 *            the current chain index. Only relevant if decoration ancestors
	 *            are recorded.
	 * @return the merged values.
	 */
	private short applyDecorationTracked(final short textDecoration, final short parentDecoration, final boolean explicit, final DecorationAncestors decorationAncestors,
			final short ancestorIndex) {
		short mergedDecoration = applyDecorationFlagTracked(textDecoration, parentDecoration, UNDERLINE_START, UNDERLINE_END, explicit, decorationAncestors, ancestorIndex);
		mergedDecoration = applyDecorationFlagTracked(textDecoration, mergedDecoration, LINE_THROUGH_START, LINE_THROUGH_END, explicit, decorationAncestors, ancestorIndex);
		mergedDecoration = applyDecorationFlagTracked(textDecoration, mergedDecoration, OVERLINE_START, OVERLINE_END, explicit, decorationAncestors, ancestorIndex);
		return mergedDecoration;
	}

	/**
	 * Applies a decoration descriptor flag of <code>textDecoration</code> to
	 * the given parent decoration flags <code>parentDecoration</code>.
	 *
	 * @param textDecoration
	 *            the decorations of this box.
	 * @param parentDecoration
	 *            the inherited decoration from ancestor chain boxes.
	 * @param descriptorStart
	 *            the start flag that is currently being processed.
	 * @param descriptorEnd
	 *            the end flag that is currently being processed.
	 * @param explicit
	 *            if true, assume this is the defining set of boxes. Otherwise,
	 *            assume this is a calculation for rendering.
	 * @return the merged values.
	 */
	private short applyDecorationFlag(final short textDecoration, final short parentDecoration, final short descriptorStart, final short descriptorEnd,
			final boolean explicit) {
		return applyDecorationFlagTracked(textDecoration, parentDecoration, descriptorStart, descriptorEnd, explicit, null, (short) -1);
	}

	/**
	 * Applies a decoration descriptor flag of <code>textDecoration</code> to
	 * the given parent decoration flags <code>parentDecoration</code>.
	 *
	 * @param textDecoration
	 *            the decorations of this box.
	 * @param parentDecoration
	 *            the inherited decoration from ancestor chain boxes.
	 * @param descriptorStart
	 *            the start flag that is currently being processed.
	 * @param descriptorEnd
	 *            the end flag that is currently being processed.
	 * @param explicit
	 *            if true, assume this is the defining set of boxes. Otherwise,
	 *            assume this is a calculation for rendering.
	 * @param decorationAncestors
	 *            if not null, normalized decoration ancestor relations will be
	 *            recorded.
	 * @param ancestorIndex
	 *            the current chain index. Only relevant if decoration ancestors
	 *            are recorded.
	 * @return the merged values.
	 */
	private short applyDecorationFlagTracked(final short textDecoration, final short parentDecoration, final short descriptorStart, final short descriptorEnd,
			final boolean explicit, final DecorationAncestors decorationAncestors, final short ancestorIndex) {
		// For one decoration kind, a start flag turns it on and an end flag turns it off. With
		// explicit=true the new flag replaces the opposite one. With explicit=false an opposite
		// flag that is already set wins, and the parent flags are returned unchanged.
		short lineDecoration = parentDecoration;
		if ((textDecoration & descriptorStart) != 0) {
			if ((lineDecoration & descriptorEnd) != 0) {
				if (explicit) {
					lineDecoration &= ~descriptorEnd;
				}
				else {
					return lineDecoration;
				}
			}
			// An ancestor is recorded only when the start flag is not already set, so the first
			// box in the chain that begins the decoration is the one kept.
			if ((lineDecoration & descriptorStart) == 0 && decorationAncestors != null) {
				decorationAncestors.recordAncestor(descriptorStart, ancestorIndex);
			}
			lineDecoration |= descriptorStart;
		}
		else if ((textDecoration & descriptorEnd) != 0) {
			if ((lineDecoration & descriptorStart) != 0) {
				if (explicit) {
					lineDecoration &= ~descriptorStart;
				}
				else {
					return lineDecoration;
				}
			}
			lineDecoration |= descriptorEnd;
		}
		return lineDecoration;
	}

	public float getLetterSpacing() {
		return this.letterSpacing;
	}

	private void computeLetterSpacing() {
		this.letterSpacing = readLetterSpacing();
	}

	private float readLetterSpacing() {
		final PropertyInterface declaredProperty = getActiveStyle().getPropertyDeclarationInherited(CssProperty.LETTER_SPACING.toString());
		if (declaredProperty != null) {
			final CSSValueImpl value = declaredProperty.getValue();
			if (value != null && value.isAbsoluteLength()) {
				final ViewRoot viewRoot = box.getViewRoot();
				return viewRoot.getCorePixel(value.getFloatValue(CSSPrimitiveValue.CSS_PX, viewRoot.getCssPixelResolution()));
			}
		}
		return 0;
	}

	public float getWordSpacing() {
		return this.wordSpacing;
	}

	private void computeWordSpacing() {
		this.wordSpacing = readWordSpacing();
	}

	private float readWordSpacing() {
		final PropertyInterface declaredProperty = getActiveStyle().getPropertyDeclarationInherited(CssProperty.WORD_SPACING.toString());
		if (declaredProperty != null) {
			final CSSValueImpl value = declaredProperty.getValue();
			if (value != null) {
				final ViewRoot viewRoot = box.getViewRoot();
				if (value.isAbsoluteLength()) {
					return viewRoot.getCorePixel(value.getFloatValue(CSSPrimitiveValue.CSS_PX, viewRoot.getCssPixelResolution()));
				}
				if (value.isPercentage()) {
					/*
					 * Percentage of the width of a space in the current font.
					 */
					return font.getStringWidth(" ", viewRoot.getFontRenderContext()) * (value.getFloatValue(CSSPrimitiveValue.CSS_PERCENTAGE) / 100);
				}
			}
		}
		return 0;
	}

	public boolean isComplexText(final String text) {
		// 485: simple, 486: complex, 2: auto
		if (glyphLayoutMode == 485) {
			return false;
		} else if (glyphLayoutMode == 486) {
			return true;
		} else if (glyphLayoutMode == 2) {
			/*
			 * Complex shaping is skipped on Java versions before 13.
			 */
			if (SKIP_COMPLEX_SHAPING) {
				return false;
			}

			if (isBidi()) {
				return true;
			}
			/*
			 * Check for combining characters. Check for ligaturable
			 * characters
			 */
			if (text != null && (text.length() > 1 || text.trim().length() > 0)) {
				/*
				 * Ligaturable character check character range that may
				 * combine or ligate, according to Unicode chart.
				 */
				final int max = Math.min(text.length(), 100000); // Safety limit
				for (int i = 0; i < max; i++) {
					final char c = text.charAt(i);
					if ((c >= '\u0300' && c <= '\u036F') || // Combining diacritical marks
							(c >= '\u0483' && c <= '\u0489') || // Cyrillic combining marks
							(c >= '\u0530' && c <= '\u1DFF') || // Armenian up to combining diacritical marks supplement
							(c >= '\u20D0' && c <= '\u20FF') || // Combining marks for symbols
							(c >= '\u2C00') // Everything beyond
					) {
						return true;
					}
				}
			}
			return false;
		} else {
			return false;
		}
	}

	/**
	 * Whether the unicode-bidi of the box or of an inline ancestor within its inline formatting
	 * context overrides the direction (bidi-override 391, isolate-override 393). The walk stops at
	 * the inline formatting context root or at the first non-inline box.
	 */
	public boolean isBidi() {
		BlockBox parent = box;
		final BlockBox inlineFormattingContext = parent.getInlineFormattingContext();
		while (parent != null) {
			if (parent.getUnicodeBidi() == 391 || parent.getUnicodeBidi() == 393) {
				return true;
			}
			// Only check within the inline formatting context
			if (parent == inlineFormattingContext || !parent.isInline()) {
				break;
			}
			parent = parent.getParent();
		}
		return false;
	}

	public boolean isSimpleLayout() {
		return glyphLayoutMode == 485
				|| SKIP_COMPLEX_SHAPING && glyphLayoutMode == 2;
	}

	private void computeGlyphLayoutMode() {
		this.glyphLayoutMode = readGlyphLayoutMode();
	}

	private short readGlyphLayoutMode() {
		final PropertyInterface declaredProperty = getActiveStyle().getPropertyDeclarationInherited(CssProperty.RO_GLYPH_LAYOUT_MODE.toString());
		if (declaredProperty != null && declaredProperty.getValue() != null && declaredProperty.getValue().isIdentifier()) {
			final short layoutMode = declaredProperty.getValue().getNumericalStringValue();
			// Any value other than the two explicit modes falls back to 2, which is handled as
			// auto in isComplexText.
			if (layoutMode == 486 || layoutMode == 485) {
				return layoutMode;
			}
		}
		return 2;
	}

	public TextFont getFont() {
		resolveFont();
		return font;
	}

	public Map<TextAttribute, Object> getFontAttributes() {
		resolveFont();
		return fontAttributes;
	}

	/**
	 * Returns null whenever the box's own font has no small-caps variant. When another font is
	 * given, it is derived from that font instead of the cached small-caps font.
	 */
	public TextFont getSmallCapsFont(final TextFont originalFont) {
		resolveFont();
		if ( smallCapsFont == null ) {
			return null;

		} else if ( originalFont != null ) {
			return deriveSmallCapsFont(originalFont, box.getViewRoot().getFontRenderContext());

		} else {
			return smallCapsFont;
		}
	}

	private static final TextFont deriveSmallCapsFont(final TextFont originalFont, final FontRenderContext frc) {
		// The small-caps size is the x-height to cap-height ratio, clamped to 0.5..0.8 times the
		// original size. For example, a 20 px font with a ratio of 0.7 gives 14 px; a ratio of 0.4
		// is raised to 0.5, giving 10 px.
		final float smallFontSize = originalFont.getSize() * (Math.max(MIN_SCALE_RATIO,
				Math.min(MAX_SCALE_RATIO, originalFont.getXHeight(frc)
						/ originalFont.getCapHeight(frc))));
		return originalFont.deriveSize(smallFontSize);
	}

	private LineMetrics getLineMetrics(final String str, final TextFont textFont) {
		return textFont.getLineMetrics(str, box.getViewRoot().getFontRenderContext());
	}

	/**
	 * Returns the line height of the current font.
	 *
	 * @return the line height of the font.
	 */
	public float getLineHeight() {
		return getLineMetrics("", getFont()).getHeight();
	}

	public float getLineBoxHeight() {
		if (!box.getViewRoot().isLineLayoutLegacyMode()) {
			return getLineHeight();
		} else {
			return getEmSize() * box.getViewRoot().getLineHeightNormalValue();
		}
	}

	public float getAscent2() {
		return getAscentFor(getFont());
	}

	public float getAscentFor(final TextFont textFont) {
		final LineMetrics lineMetrics = getLineMetrics("", textFont);
		return lineMetrics.getAscent() + (!box.getViewRoot().isLineLayoutLegacyMode() ? (lineMetrics.getLeading() / 2) : 0);
	}

	public float getDescent2() {
		final LineMetrics lineMetrics = getLineMetrics("", getFont());
		return lineMetrics.getDescent() + (!box.getViewRoot().isLineLayoutLegacyMode() ? (lineMetrics.getLeading() / 2) : 0);
	}

	public float getEmSize() {
		return getFont().getSize();
	}

	/** Height of the current font: ascent plus descent, half-leading included as in getAscent2/getDescent2. */
	public float getHeight() {
		return getAscent2() + getDescent2();
	}

	public float getUnderlineOffset() {
		return getLineMetrics("", getFont()).getUnderlineOffset();
	}

	public float getLineThickness() {
		return getLineMetrics("", getFont()).getUnderlineThickness();
	}

		/**
		 * Returns the x-height of the current font.
		 *
		 * @return the x-height of the font.
		 */
		public float getPixelSize() {
			return getFont().getXHeight(box.getViewRoot().getFontRenderContext());
		}

		/**
		 * Returns the vertical offset of the mid line of the font, 0.4 em.
		 *
		 * @return the vertical offset to the mid line.
		 */
		public float getMidlineOffset() {
			return getEmSize() * 0.4F;
		}

		/**
		 * Returns the current font ascent.
		 *
		 * @return the ascent of the basic font.
		 */
		public float getCurrentRawAscent() {
			return getRawAscent(getFont());
		}

		/**
		 * Returns the font ascent based on font.
		 *
		 * @return the ascent of the font.
		 *
		 * @see LineMetrics#getAscent()
		 */
		public float getRawAscent(final TextFont textFont) {
			final LineMetrics lineMetrics = getLineMetrics("", textFont);
			return lineMetrics.getAscent();
		}

		/**
		 * Returns the font descent based on the current font.
		 *
		 * @return the descent of the font.
		 *
		 * @see LineMetrics#getDescent()
		 */
		public float getRawDescent() {
			final LineMetrics lineMetrics = getLineMetrics("", getFont());
			return lineMetrics.getDescent();
		}

		private double measureWithFallback(final String strRun, final TextFont textFont, final boolean fallbackEnabled) {
			if ( fallbackEnabled && box.isFontFallbackEnabled()) {
				double width = 0;
				int startIndex = 0;
				int endIndex = 0;
				// The string is split into runs, each measured with one font. When the current
				// font cannot render a single leading code point, a fallback font is found for it
				// and the run extends while that font fits.
				while (endIndex < strRun.length()) {
					endIndex = findBreakIndex(strRun, textFont, endIndex, false);
					TextFont runFont = textFont;
					if ( endIndex == startIndex ) {
						final int codePoint = strRun.codePointAt(startIndex);
						runFont = findFontForCodePoint(codePoint, textFont);
						// The step past the current code point guarantees progress, so the loop
						// cannot spin on a character that no font covers.
						endIndex = findBreakIndex(strRun, runFont, endIndex + UCharacter.charCount(strRun.codePointAt(endIndex)), true);
					}
					width += measureRange(strRun, runFont, startIndex, endIndex);
					startIndex = endIndex;
				}
				return width;
			} else {
				return measureSegment(strRun, textFont);
			}
		}

	private double measureSegment(final String str, final TextFont textFont) {
		if ( isComplexText(str) && textFont.getFont() != null ) {
			return box.getViewRoot().getStringWidthCache().getWidth(textFont.getFont(), str, box.getViewRoot().getFontRenderContext());
		} else {
			return textFont.getStringWidth(str, box.getViewRoot().getFontRenderContext());
		}
	}

	private double measureRange(final String str, final TextFont textFont, final int startIndex, final int endIndex) {
		return measureSegment(str.substring(startIndex, endIndex), textFont);
	}

	/**
	 * Measures the Java2D pixel width of a string with mixed case. Respects
	 * Small-caps font variant.
	 *
	 * @param str string
	 *
	 * @return the pixel width of the string.
	 *
	 * @see java.awt.font.GlyphMetrics#getAdvance()
	 */
	public double measureWidth(final String str) {
		return measureMixedCaseWidth(str, null, box.isFontFallbackEnabled());
	}

	public double measureMixedCaseWidth(final String str, TextFont textFont, final boolean fallbackEnabled) {
		final int len = str.length();
		if (len == 0) {
			return 0;
		}
		final TextFont origFont;
		if (textFont != null) {
			origFont = textFont;
		} else {
			origFont = getFont();
		}
		final TextFont smallCap = getSmallCapsFont(textFont);
		if (smallCap == null) {
			return measureWithFallback(str, origFont, fallbackEnabled);
		}
		boolean smallCaseRun = false;
		double sum = 0;
		int start = 0, end = 0;
		// The string alternates between lowercase runs and other runs. Lowercase runs are
		// upper-cased and measured in the small-caps font; all other runs use the original font.
		smallCaseRun = UCharacter.isLowerCase(str.charAt(end));
		do {
			while (end < len) {
				if (smallCaseRun != UCharacter.isLowerCase(str.charAt(end))) {
					break;
				}
				end++;
			}

			if (start < end) {
				final String strRun = str.substring(start, end);
				if (smallCaseRun) {
					sum += measureWithFallback(strRun.toUpperCase(), smallCap, fallbackEnabled);
				} else {
					sum += measureWithFallback(strRun, origFont, fallbackEnabled);
				}
			}
			smallCaseRun = !smallCaseRun;
			start = end;
		} while (++end <= len);
		return sum;
	}

	/**
	 * Computes or returns the precise width of the specified string.
	 *
	 * @param string
	 *            the character sequence to compute the width of.
	 * @return the width of the string, or zero if <code>string</code> is empty.
	 */
	public float getStringWidth(final String string) {
		return getStringWidthFor(string, null, box.isFontFallbackEnabled());
	}

	public float getStringWidthFor(final String string, final TextFont textFont, final boolean fallbackEnabled) {
		return string != null && string.length() > 0 ? (float) measureMixedCaseWidth(string, textFont, fallbackEnabled) : 0F;
	}

	public int findBreakIndex(final String str, final TextFont textFont, final int fromIndex, final boolean fallbackEnabled) {
		final TextFont fallbackFont = fallbackEnabled ? null : textFont;
		int cutIndex = fromIndex;
		int nextIndex = fromIndex;
		while (nextIndex < str.length()) {
			final int cp = UCharacter.codePointAt(str, nextIndex);
			// Whitespace and combining marks the font supports stay in the run. Marks also move
			// the cut point, so a mark is never split from its base character.
			if (StringUtils.isWhitespaceOrNbsp(cp) && supportsCodePoint(cp, textFont)) {
				nextIndex += UCharacter.charCount(cp);
			} else {
				final int type = UCharacter.getType(cp);
				// 6, 7, 8: non-spacing, enclosing and combining spacing marks
				if ((type == 6 || type == 7 || type == 8)
						&& supportsCodePoint(cp, textFont)
				) {
					nextIndex += UCharacter.charCount(cp);
					cutIndex = nextIndex;
				} else if ( textFont.matchesSize(findFontForCodePoint(cp, fallbackFont, false)) ) {
					nextIndex += UCharacter.charCount(cp);
					cutIndex = nextIndex;
				} else {
					break;
				}
			}
		}
		// In fallback mode the run ends after the last non-whitespace character, so trailing
		// whitespace is left to the next run.
		return fallbackEnabled ? cutIndex : nextIndex;
	}

	public TextFont findFontForCodePoint(final int codePoint, final TextFont originalFont, final String... candidateFamilies) {
		return findFontForCodePoint(codePoint, originalFont, true, candidateFamilies);
	}

	private TextFont findFontForCodePoint(final int codePoint, final TextFont originalFont, final boolean adjustSize, final String... candidateFamilies) {
		final FontMatch fontMatch = searchFallbackFonts(codePoint, originalFont, candidateFamilies);
		if ( fontMatch != null ) {
			TextFont matchedFont = fontMatch.getMatchedFont();
			if ( adjustSize && sizeAdjustMode == FontValueState.VALUE ) {
				final float newAdjustedSize = adjustSizeForFont(matchedFont);
				if ( newAdjustedSize > 0 ) {
					matchedFont = matchedFont.deriveSize(newAdjustedSize);
				}
			}
			return matchedFont;
		} else {
			return null;
		}
	}

	public String findFontFamilyForCodePoint(final int codePoint, final String... candidateFamilies) {
		final FontMatch fontMatch = searchFallbackFonts(codePoint, null, candidateFamilies);
		if ( fontMatch != null ) {
			return fontMatch.getMatchedFamily();
		} else {
			return null;
		}
	}

	private FontMatch searchFallbackFonts(final int codePoint, final TextFont originalFont, final String... candidateFamilies) {
		TextFont textFont = originalFont;
		if ( textFont == null ) {
			textFont = getFont();
		}
		// A fallback search is done only when the font cannot display the code point. Otherwise,
		// and after every source below has failed, a match wrapping originalFont is returned (null
		// when no font was given).
		if ( !supportsCodePoint(codePoint, textFont)) {
			final float fontSize = textFont.getSize();
			// Fallback fonts are matched with the original font's size, weight, stretch and italic
			// style, so substituted glyphs look similar.
			final float fontAdjust = FontEngine.boldOrNormalWeight(textFont.isBold());

			final FontStretch fontStretch = textFont.getVariant();
			final boolean italic = textFont.isItalic();

			final FontEngine fontMatcher = box.getViewRoot().getFontMatcher();

			/*
			 * #1: Check code point match with stated families.
			 */
			final FontMatch requestedFallbackMatch = matchFamiliesDefault(candidateFamilies, codePoint, fontSize, fontAdjust, italic, fontStretch, fontMatcher);
			if ( requestedFallbackMatch != null) {
				return requestedFallbackMatch;
			}

			/*
			 * #2: Check code point match with the declared font-family.
			 */
			final FontMatch configuredFallbackMatch = matchFamiliesDefault(FontEngine.toFamilyList(getDeclaredValue(CssProperty.FONT_FAMILY)), codePoint, fontSize, fontAdjust, italic,
					fontStretch, fontMatcher);
			if ( configuredFallbackMatch != null ) {
				return configuredFallbackMatch;
			}

			/*
			 * #3: Check code point match with custom fallback families.
			 */
			final FontMatch configuredSolutionFallbackMatch = matchFamiliesDefault(box.getViewRoot().getCustomFontFallbackFamilies(), codePoint,
					fontSize, fontAdjust, italic, fontStretch, fontMatcher);
			if ( configuredSolutionFallbackMatch != null ) {
				return configuredSolutionFallbackMatch;
			}

			/*
			 * #4: Check code point match with global fallback families.
			 */
			final FontMatch globalFallbackMatch = matchFamiliesDefault(FontFamilies.fontFamilies,
					codePoint, fontSize, fontAdjust, italic, fontStretch, fontMatcher);
			if ( globalFallbackMatch != null ) {
				return globalFallbackMatch;
			}

			/*
			 * #5: Check code point match with the font matcher's registered
			 * fallback families.
			 */
			if ( fontMatcher.hasRegisteredFallbackFamilies() ) {
				final FontMatch registeredFallbackMatch = matchFamiliesDefault(fontMatcher.getRegisteredFallbackFamilies(),
						codePoint, fontSize, fontAdjust, italic, fontStretch, fontMatcher);
				if ( registeredFallbackMatch != null ) {
					return registeredFallbackMatch;
				}
			}

			/*
			 * #6: Loop through the families of the font registries.
			 */
			final FontRegistry2 systemRegistry1 = fontMatcher.getPrimaryFontRegistry();
			if ( systemRegistry1 != null ) {
				// Registry family names are used as they stand, without alias resolution, because
				// defined is false.
				final FontMatch systemRegistry1Match = matchFamilies(systemRegistry1.getFamilyNames(), codePoint, fontSize, fontAdjust, italic, fontStretch, fontMatcher, false);
				if ( systemRegistry1Match != null) {
					return systemRegistry1Match;
				}
			}
			final FontRegistry2 systemRegistry2 = fontMatcher.getSecondaryFontRegistry();
			if ( systemRegistry2 != null ) {
				final FontMatch systemRegistry2Match = matchFamilies(systemRegistry2.getFamilyNames(), codePoint, fontSize, fontAdjust, italic, fontStretch, fontMatcher, false);
				if ( systemRegistry2Match != null) {
					return systemRegistry2Match;
				}
			}
		}
		// Reached both when the font supports the code point and when no fallback source matched.
		return new FontMatch(originalFont, null);
	}

	private FontMatch matchFamilies(final String[] families, final int codePoint, final float fontSize, final float fontAdjust, final boolean italic,
			final FontStretch fontStretch, final FontEngine fontMatcher, final boolean defined) {
		if ( CollectionUtils.isEmpty(families) ) {
			return null;
		}
		for (final String fontFamily : families) {
			final String family = CssValueUtil.trimAndStripQuotes(fontFamily);
			boolean familyDefined = true;
			String matchedFamily;
			if ( defined ) {
				// When an alias does not resolve, the name itself is still tried, but it is passed
				// to matchFont as not defined.
				matchedFamily = fontMatcher.getFontConfig().aliasFor(family);
				familyDefined = matchedFamily != null;
				if ( !familyDefined ) {
					matchedFamily = family;
				}
			} else {
				matchedFamily = family;
			}

			final TextFont matchedFont = fontMatcher.resolveFontFlags(
					matchedFamily, fontSize, fontAdjust,
					italic, fontStretch, true,
					true, familyDefined
				);
			if (matchedFont != null && supportsCodePoint(codePoint, matchedFont)) {
				return new FontMatch(matchedFont, matchedFamily);
			}
		}
		return null;
	}

	private FontMatch matchFamiliesDefault(
			final String[] families,
			final int codePoint,
			final float fontSize,
			final float fontAdjust,
			final boolean italic,
			final FontStretch fontStretch,
			final FontEngine fontMatcher
	) {
		return matchFamilies(families, codePoint, fontSize, fontAdjust, italic, fontStretch, fontMatcher, true);
	}

	/**
	 * Control characters, unassigned code points and private-use characters count as supported, so
	 * they never trigger a fallback search.
	 */
	private boolean supportsCodePoint(final int codePoint, final TextFont textFont) {
		// 17: private use
		return textFont.canDisplayChar(codePoint)
				|| UCharacter.isISOControl(codePoint)
				|| !UCharacter.isDefined(codePoint)
				|| UCharacter.getType(codePoint) == 17;
	}

	/**
	 * Returns null when the active style has no declaration for the property.
	 */
	private final CSSValueImpl getDeclaredValue(final CssProperty property) {
		final NonOMProperty declaredProperty = (NonOMProperty) getActiveStyle().getPropertyDeclarationSimple(property);
		return declaredProperty != null ? declaredProperty.getValue() : null;
	}

	/**
	 * An explicitly given style takes precedence over the box's own computed style.
	 */
	private ComputedCSSStyleDeclaration getActiveStyle() {
		return computedStyle != null ? computedStyle : box.getComputedStyle();
	}

	public TextFont findFontForString(final String text, final TextFont original) {
		TextFont originalFont = original;
		if ( originalFont == null ) {
			// Enforce initialisation
			originalFont = getFont();
		}
		if ( StringUtils.isEmpty(text) ) {
			return originalFont;
		} else {
			// The count is in code points, not chars, so a single supplementary character takes
			// the single code point path.
			final int length = text.codePointCount(0, text.length());
			if ( length == 1 ) {
				final int codePoint = text.codePointAt(0);
				return findFontForCodePoint(codePoint, originalFont);
			} else {
				final TextFont lookupFont = originalFont;
				final LazySet<TextFont> fallbackFonts = text.codePoints()
						.mapToObj( thisCodePoint -> findFontForCodePoint(thisCodePoint, lookupFont) )
						.collect(LazySet.collector());
				// When every code point maps to the same font, that font is returned. Otherwise
				// the font that displays the most code points wins, with ties going to the one
				// found first.
				if ( fallbackFonts.getSingle() != null ) {
					return fallbackFonts.getSingle();
				} else {
					int maxMatchingCodePointCount = 0;
					TextFont bestFont = originalFont;
					for ( final TextFont thisFont : fallbackFonts ) {
						final int thisMatchCount = (int) text.codePoints().filter( thisCodePoint ->  thisFont.canDisplayChar(thisCodePoint) ).count();
						if ( thisMatchCount > maxMatchingCodePointCount ) {
							maxMatchingCodePointCount = thisMatchCount;
							bestFont = thisFont;
							if ( maxMatchingCodePointCount == length ) {
								/*
								 * Full match found, nothing can be better.
								 */
								break;
							}
						}
					}
					return bestFont;
				}
			}
		}
	}
	
	/**
	 * Stores properties for a decoration chain start/end indicator across
	 * multiple inline boxes.
	 */
	private static final class DecorationAncestors {

		/**
		 * Flags indicating the processed text-decoration state.
		 */
		public short decorationFlags;

		public short underlineIndex;
		public short lineThroughIndex;
		public short overlineIndex;

		public DecorationAncestors() {
			this.decorationFlags = 0;
			this.underlineIndex = -1;
			this.lineThroughIndex = -1;
			this.overlineIndex = -1;
		}

		public void recordAncestor(final short descriptorStart, final short ancestorIndex) {
			if (descriptorStart == FontResolver.UNDERLINE_START) {
				this.underlineIndex = ancestorIndex;
			}
			else if (descriptorStart == FontResolver.LINE_THROUGH_START) {
				this.lineThroughIndex = ancestorIndex;
			}
			else if (descriptorStart == FontResolver.OVERLINE_START) {
				this.overlineIndex = ancestorIndex;
			}
		}
	}

	private static final class FontMatch {

		private final String matchedFamily;
		private final TextFont matchedFont;

		public FontMatch(final TextFont matchedFont, final String matchedFamily) {
			this.matchedFamily = matchedFamily;
			this.matchedFont = matchedFont;
		}

		public String getMatchedFamily() {
			return matchedFamily;
		}

		public TextFont getMatchedFont() {
			return matchedFont;
		}
	}
}
