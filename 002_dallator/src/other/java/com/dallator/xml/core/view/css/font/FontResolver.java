/*
 * Works out the font a layout box renders with and measures text in it. resolve reads family,
 * size, weight, style, text decorations and letter spacing from the box's computed CSS. It then
 * asks the view root's font manager for an attribute map and a primary font, plus, for one
 * font-variant value, a scaled-down second font, and caches them until reset. Decoration bits are
 * stored on each box's own resolver and combined across parent and inline ancestor boxes. Width
 * measurement splits text into runs by letter case for the small-caps font and, with per-character
 * fallback on, by which font can show each character.
 */
package com.dallator.xml.core.view.css.font;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.PropertyInterface;
import com.dallator.css.dom.util.ComputedCSSStyleDeclarationStatics;
import com.dallator.util.GeneralUtils;
import com.dallator.util.StringUtils;
import com.dallator.xml.core.util.FontManager;
import com.dallator.xml.core.util.FontRegistry;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.ViewRoot;

import java.awt.Font;
import java.awt.font.GlyphVector;
import java.awt.font.LineMetrics;
import java.awt.font.TextAttribute;
import java.util.Map;

import org.w3c.dom.DOMException;
import org.w3c.dom.css.CSSPrimitiveValue;

/**
 * Resolves and caches the font properties of a box.
 */
public final class FontResolver {
	/**
	 * Decorations are kept as three pairs of bits (A, B, C), each with a low and a high bit, and
	 * mergeDecorationBits keeps at most one bit of a pair set. UNSET_DECORATION lies outside every
	 * pair and marks a state not yet computed.
	 */
	private static final short						DECORATION_A_LOW = 0x1;
	private static final short						DECORATION_A_HIGH = 0x2;
	private static final short						DECORATION_B_LOW = 0x4;
	private static final short						DECORATION_B_HIGH = 0x8;
	private static final short						DECORATION_C_LOW = 0x10;
	private static final short						DECORATION_C_HIGH = 0x20;
	private static final short						UNSET_DECORATION = 0x100;
	/**
	 * Size factor for the second font built for small caps: a 16 px font gives 12.8.
	 */
	private static final float						SMALL_CAPS_SCALE = 0.8f;
	private final BoxView							element;
	private String									fontFamily;
	private float									fontSize;
	private float									fontWeight;
	private short									fontStyle;
	/**
	 * Decorations of this box alone, merged with those taken from qualifying parents; other boxes'
	 * resolvers read it here, and it stays UNSET until ensureDecorations runs for this box.
	 */
	private short									decorationState = UNSET_DECORATION;
	/**
	 * Decorations used for this box: its decorationState merged with those of enclosing inline
	 * boxes, set on each resolve.
	 */
	private short									decorationFlags;
	private float									letterSpacing;
	private Font									primaryFont;
	private Map<TextAttribute, Object>				fontAttributes;
	private Font									smallCapsFont;

	public FontResolver(BoxView element) {
		super();
		this.element = element;
	}
	
	/**
	 * Drops the cached fonts and decoration state so the next font getter recomputes them from
	 * current CSS; fontSize and the other plain values keep their old contents until then.
	 */
	public void reset() {
		primaryFont = null;
		fontAttributes = null;
		smallCapsFont = null;
		decorationState = UNSET_DECORATION;
	}

	/**
	 * Does nothing while primaryFont is cached or the box has no view root, in which case the font
	 * getters return null. The read steps must run first because the lookup uses their results.
	 * The last argument is letter spacing as a fraction of the size, e.g. 2 / 16 = 0.125; a zero
	 * size gives a non-finite float, not an exception.
	 */
	public void resolve(BoxView element) {
		if (primaryFont == null && element.getViewRoot() != null) {
			readFontFamily();
			readFontSize();
			readFontWeight();
			readFontStyle();
			readDecorations();
			readLetterSpacing();

			ViewRoot viewRoot = element.getViewRoot();
			
			FontManager fontMatcher = viewRoot.getFontMatcher();
			fontAttributes = fontMatcher.getAttributes(fontFamily, fontSize, isBold(), isItalic(), isFirstDecorationSet(), isSecondDecorationSet(), letterSpacing / fontSize);
			primaryFont = (Font) fontAttributes.get(TextAttribute.FONT);

			// The second font at SMALL_CAPS_SCALE of the size is built only when the font-variant
			// keyword id is 236; otherwise it is cleared so measureWithCaps takes its single-font
			// path.
			if (element.getCSSNumericalStringValue("font-variant") == 236) {
				smallCapsFont = (Font) fontMatcher.getAttributes(fontFamily, fontSize * SMALL_CAPS_SCALE, isBold(), isItalic(), isFirstDecorationSet(), isSecondDecorationSet(), letterSpacing / fontSize).get(TextAttribute.FONT);
			} else {
				smallCapsFont = null;
			}
		}
	}

	/**
	 * @return the font family
	 */
	public String getFontFamily() {
		// Like the other plain getters, this returns the value from the last resolve without
		// triggering one; before any resolve it is null.
		return fontFamily;
	}

	private void readFontFamily() {
		fontFamily = readFamilyProperty();
	}

	private String readFamilyProperty() {
		return element.getPropertyValue("font-family");
	}

	/**
	 * @return the fontSize
	 */
	public float getFontSize() {
		return fontSize;
	}

	private void readFontSize() {
		fontSize = computeFontSize();
	}

	/**
	 * Resolves font-size to CSS pixels at the view root's resolution; if that conversion throws
	 * DOMException, the default initial style's font-size is converted instead.
	 */
	private float computeFontSize() {
		try {
			return toCoreFontSize(element, element.getCSSValue("font-size").getFloatValue(CSSPrimitiveValue.CSS_PX, element.getViewRoot().getCssPixelResolution()));
		} catch (DOMException e) {
			return toCoreFontSize(element, ComputedCSSStyleDeclarationStatics.DEFAULT_INITIALSTYLE.getPropertyDeclarationRaw("font-size").getValue().getFloatValue(CSSPrimitiveValue.CSS_PX, element.getViewRoot().getCssPixelResolution()));
		}
	}

	/**
	 * Converts CSS pixels to core pixels and applies the view root's multiplier, e.g. 16 core
	 * pixels with a multiplier of 1.5 give 24.
	 */
	private float toCoreFontSize(BoxView element, float fontSize) {
		return element.getViewRoot().getCorePixel(fontSize) * element.getViewRoot().getFontSizeMultiplier();
	}

	/**
	 * @return the fontWeight
	 */
	public float getFontWeight() {
		return fontWeight;
	}

	public boolean isBold() {
		return FontManager.isBoldWeight(fontWeight);
	}

	private void readFontWeight() {
		fontWeight = computeFontWeight();
	}

	private float computeFontWeight() {
		return FontManager.getFontWeight(element.getCSSValue("font-weight"));
	}

	/**
	 * @return the fontStyle
	 */
	public short getFontStyle() {
		return fontStyle;
	}

	public boolean isItalic() {
		return FontManager.isItalicValue(fontStyle);
	}

	private void readFontStyle() {
		fontStyle = computeFontStyle();
	}

	private short computeFontStyle() {
		// Keeps the keyword id of font-style, which isItalic hands to FontManager.
		return element.getCSSValue("font-style").getNumericalStringValue();
	}

	public boolean isFirstDecorationSet() {
		// Each of these tests reads only the low bit of its pair from decorationFlags; high bits
		// are not reported.
		return (decorationFlags & DECORATION_A_LOW) > 0x0;
	}

	public boolean isSecondDecorationSet() {
		return (decorationFlags & DECORATION_B_LOW) > 0x0;
	}

	public boolean isThirdDecorationSet() {
		return (decorationFlags & DECORATION_C_LOW) > 0x0;
	}

	private void readDecorations() {
		// Starts from an empty set, so the box's own state is the first to claim each pair.
		decorationFlags = collectDecorations(element, (short) 0x0);
	}

	/**
	 * Collect decorations (also checking parent inline boxes)
	 */
	private short collectDecorations(BoxView element, short parentDecorations) {
		ensureDecorations(element);
		
		// With overrideAncestors false the accumulated value, coming from the inner box, keeps its
		// bit wherever both sides set one in a pair, and the outer box only fills empty pairs;
		// e.g. inner A_HIGH with outer A_LOW stays A_HIGH.
		short result = mergeDecorations(element.getFontData().decorationState, parentDecorations, false);
	
		// If the element is not inline, do not collect decoration definitions from its parent
		if (element.isInline() && !element.isInlineBlock() && !element.isInlineTable() ) {
			// The climb stops after the first non-inline ancestor, whose state is still merged in
			// the recursive call; inline-block and inline-table boxes count as non-inline here.
			BoxView parent = (BoxView) element.getParent();
			if (parent != null) {
				return collectDecorations(parent, result);
			}
		}
		return result;
	}

	private void ensureDecorations(BoxView element) {
		if (element.getFontData().decorationState == UNSET_DECORATION) {
			// The box's own text-decoration wins over the inherited value within each pair
			// (overrideAncestors true). Caching the result on that box means each box is computed
			// once even when several descendants reach it.
			element.getFontData().decorationState = mergeDecorations(computeTextDecoration(element), inheritedDecorations(element), true);
		}
	}

	private short inheritedDecorations(BoxView element) {
		// Only non-inline normal flow boxes and first-letter pseudo elements take text-decoration definitions from their parent
		if (!element.isInline() && (element.isNormalFlow() || element.isFirstLetterPseudoElement())) {
			BoxView parent = (BoxView) element.getParent();
			// Page boxes and continuous boxes pass nothing on. The parent's state is computed
			// first, which walks further up while boxes qualify.
			if (parent != null && !parent.isPageBox() && !parent.isContinuousBox()) {
				ensureDecorations(parent);
				
				return parent.getFontData().decorationState;
			}
		}
		return 0x0;
	}

	private short computeTextDecoration(BoxView element) {
		short result = 0;
		// Anonymous boxes add no decoration of their own, except anonymous caption containers and
		// first-letter pseudo elements.
		if (!element.isAnonymous() || element.isAnonymousCaptionContainer() || element.isFirstLetterPseudoElement()) {
			CSSValueImpl cssValue = element.getCSSValue("text-decoration");
			int size = cssValue.getLength();
			// Runs at least once: a single value has length 0 and is read directly, while a list
			// of length 2 reads items 0 and 1. Each keyword sets one bit of a pair and clears the
			// other, so a later keyword for the same pair replaces an earlier one.
			for (int index = 0; index < size || (index < 1); index++) {
				// Keyword ids of the text-decoration values
				switch ((size == 0 ? cssValue : (CSSValueImpl) cssValue.item(index)).getNumericalStringValue()) {
					case 354:
						result = mergeDecorationBits(DECORATION_A_LOW, result, DECORATION_A_LOW, DECORATION_A_HIGH, true);
						break;
					case 355:
						result = mergeDecorationBits(DECORATION_C_LOW, result, DECORATION_C_LOW, DECORATION_C_HIGH, true);
						break;
					case 356:
						result = mergeDecorationBits(DECORATION_B_LOW, result, DECORATION_B_LOW, DECORATION_B_HIGH, true);
						break;
					case 416:
						result = mergeDecorationBits(DECORATION_A_HIGH, result, DECORATION_A_LOW, DECORATION_A_HIGH, true);
						break;
					case 417:
						result = mergeDecorationBits(DECORATION_B_HIGH, result, DECORATION_B_LOW, DECORATION_B_HIGH, true);
						break;
					case 418:
						result = mergeDecorationBits(DECORATION_C_HIGH, result, DECORATION_C_LOW, DECORATION_C_HIGH, true);
						break;
					default:
						break;
				}
			}
		}
	
		return result;
	}

	private short mergeDecorations(short child, short parent, boolean overrideAncestors) {
		// Applies mergeDecorationBits once per pair A, B and C, each result feeding the next, so
		// the pairs are merged independently.
		return mergeDecorationBits(child, mergeDecorationBits(child, mergeDecorationBits(child, parent, DECORATION_A_LOW, DECORATION_A_HIGH, overrideAncestors), DECORATION_B_LOW, DECORATION_B_HIGH, overrideAncestors), DECORATION_C_LOW, DECORATION_C_HIGH, overrideAncestors);
	}

	/**
	 * otherUnderlineBit receives the low bit of a pair and bothUnderlineBits its high bit. If the
	 * new value has one bit and the old the other, overrideAncestors either swaps in the new bit
	 * or returns the old value unchanged; otherwise the new bit is OR-ed in. E.g. pair A, new 0x1,
	 * old 0x2: override gives 0x1, no override keeps 0x2. If new has both bits, only the low one
	 * counts.
	 */
	private short mergeDecorationBits(short newDecoration, short oldDecoration, short otherUnderlineBit, short bothUnderlineBits, boolean overrideAncestors) {
		if ((newDecoration & otherUnderlineBit) != 0) {
			if ((oldDecoration & bothUnderlineBits) != 0) {
				// Both decorations present, now check precedence
				if (overrideAncestors) {
					oldDecoration &= ~bothUnderlineBits;
				} else {
					return oldDecoration;
				}
			}
			return (short) (oldDecoration | otherUnderlineBit);
		} else if ((newDecoration & bothUnderlineBits) != 0) {
			if ((oldDecoration & otherUnderlineBit) != 0) {
				// Both decorations present, now check precedence
				if (overrideAncestors) {
					oldDecoration &= ~otherUnderlineBit;
				} else {
					return oldDecoration;
				}
			}
			return (short) (oldDecoration | bothUnderlineBits);
		}
		return oldDecoration;
	}
	
	/**
	 * @return the letterSpacing
	 */
	public float getLetterSpacing() {
		return letterSpacing;
	}

	private void readLetterSpacing() {
		letterSpacing = computeLetterSpacing(); 
	}

	private float computeLetterSpacing() {
		// Uses the inherited declaration. Only absolute lengths are converted to core pixels; a
		// missing declaration, a null value or any other value gives 0.
		PropertyInterface propertyDeclarationInherited = element.getComputedStyle().getPropertyDeclarationInherited("letter-spacing");
		if (propertyDeclarationInherited != null) {
			CSSValueImpl value = propertyDeclarationInherited.getValue();
			if (value != null) {
				if (value.isAbsoluteLength()) {
					ViewRoot viewRoot = element.getViewRoot();
					return viewRoot.getCorePixel(value.getFloatValue(CSSPrimitiveValue.CSS_PX, viewRoot.getCssPixelResolution()));
				}
			}
		}
		return 0;
	}

	/**
	 * @return the font
	 */
	public Font getFont() {
		// Each font getter runs the lazy resolve before returning its cached value.
		resolve(element);
		
		return primaryFont;
	}
	
	public Map<TextAttribute, Object> getFontAttributes() {
		resolve(element);
		
		return fontAttributes;
	}

	public Font getSmallCapsFont() {
		resolve(element);
		
		return smallCapsFont;
	}

	private LineMetrics getLineMetrics(String string, Font font) {
		return font.getLineMetrics(string, element.getViewRoot().getFontRenderContext());
	}

	public int getLineHeight() {
		// Height of the metrics for an empty string, rounded up: 18.2 becomes 19. Like the other
		// metric methods it needs getFont, which is null for a box without a view root.
		return (int) Math.ceil(getLineMetrics("", getFont()).getHeight());
	}

	public float getPointSize() {
		return getFont().getSize2D();
	}

	public float getDecorationThickness() {
		// Thickness is 40 percent of the point size: a 10 point font gives 4.0.
		return getPointSize() * 0.4f;
	}

	public int getAscent2() {
		return getAscentOf(getFont());
	}

	public int getAscentOf(Font font) {
		// Ascent and descent are rounded to the nearest integer, unlike the line height.
		return Math.round(getLineMetrics("", font).getAscent());
	}

	public int getDescent2() {
		return Math.round(getLineMetrics("", getFont()).getDescent());
	}
	
	private double measureText(String string, Font font, boolean fallback) {
		double result = 0;
		// With per-character fallback, the string is cut into runs, and each run is measured in
		// the font that covers it; otherwise the whole string is measured in the given font.
		if (fallback && element.getFormatter().perCharFallback) {
			int start = 0;
			int end = 0;
			while (end < string.length()) {
				end = findRunEnd(string, font, end, false);
				Font fb = null;
				
				// The current character needs another font. A run in its fallback starts here, and
				// because findRunEnd starts at end + 1 it takes at least this character, so the
				// loop always advances. E.g. 'ab' plus a character the font lacks: [0,2) is
				// measured in font, then [2,3) in the fallback. A null fallback is measured in
				// font.
				if (end == start) {
					fb = getFallbackFont(string.charAt(start), font);
					end = findRunEnd(string, fb, end + 1, true);
				}
				result += measureRange(string, fb == null ? font : fb, start, end);
				start = end;
			}
		} else {
			result = measureSegment(string, font);
		}
		return result;
	}

	private double measureSegment(String string, Font font) {
		return element.getViewRoot().getTextToolkit().measureString(string, font, element.getViewRoot().getFontRenderContext());
	}

	private double measureRange(String string, Font font, int start, int end) {
		return element.getViewRoot().getTextToolkit().measureRange(string, font, element.getViewRoot().getFontRenderContext(), start, end);
	}

	public double measureWidth(String string) {
		// Measures in the box's own font, with per-character fallback as the formatter sets it.
		return measureWithCaps(string, null, element.getFormatter().perCharFallback);
	}

	public double measureWithCaps(String string, Font font, boolean fallback) {
		int length = string.length();
		if (length == 0) {
			return 0;
		}
		Font captionFont = null;
		Font fontInUse = font != null ? font : getFont();
		Font smallCapsFont = getSmallCapsFont();
		if (smallCapsFont == null) {
			return measureText(string, fontInUse, fallback);
		}
		// With an explicit font, the small-caps font is matched again in that font's family,
		// keeping the small-caps size, weight and slant.
		if (font != null) {
			smallCapsFont = element.getViewRoot().getFontMatcher().getFont(font.getFamily(), smallCapsFont.getSize2D(), smallCapsFont.isBold(), smallCapsFont.isItalic());
		}
		
		double result = 0;
		int partBegin = 0;
		int index = 0;
		// Splits the string into runs of lower-case and other characters; lower-case runs are
		// upper-cased and measured in the small-caps font. index goes up to length so the last run
		// is flushed. E.g. 'Hello': 'H' in the normal font, then 'ELLO' in the small-caps font.
		boolean caps = Character.isLowerCase(string.charAt(index));
		while (true) {
			if ((index >= length) || (caps != Character.isLowerCase(string.charAt(index)))) {
				if (partBegin < index) {
					String sub = string.substring(partBegin, index);
					captionFont = caps ? smallCapsFont : fontInUse;
					if (caps) {
						// Lower-case runs are measured upper-cased in the small-caps font
						sub = sub.toUpperCase();
					}
					result += measureText(sub, captionFont, fallback);
				}
				caps = !caps;
				partBegin = index;
			}
			index++;
			if (index > length) {
				break;
			}
		}
		return result;
	}
	
	/**
	 * @return Width of given string.
	 */
	public int getTextWidth(String string) {
		return getTextWidthIn(string, null, element.getFormatter().perCharFallback);
	}

	/**
	 * @return Width of given string if rendered in given font.
	 */
	public int getTextWidthIn(String string, Font font, boolean fallback) {
		// Null or empty strings give 0; other widths are rounded to the nearest integer.
		return string == null || string.length() <= 0 ? 0 : (int) Math.round(measureWithCaps(string, font, fallback));
	}

	/**
	 * Returns where the run served by font, starting at start, ends. Displayable combining marks
	 * stay in the run. Otherwise a character ends it when the fallback lookup returns a different
	 * Font object, compared by reference. With forFallback false, characters keeping the primary
	 * font, including ones with no fallback anywhere, stay in and trailing whitespace is included.
	 * With forFallback true, characters the box font can show end the run, and whitespace after
	 * the last kept character is left out.
	 */
	public int findRunEnd(String text, Font font, int start, boolean forFallback) {
		int result = start;
		int index = start;
		Font test = font;
		if (forFallback) {
			// A null font makes the fallback lookup start from the primary font
			test = null;
		}
		while (index < text.length()) {
			char c;
			if (StringUtils.isWhitespaceOrNbsp(c = text.charAt(index)) && canDisplay(c, font)) {
				// Displayable whitespace does not move the end of a fallback run
				index++;
				continue;
			}
			int type = Character.getType(c);
			if ((type != Character.NON_SPACING_MARK && type != Character.ENCLOSING_MARK && type != Character.COMBINING_SPACING_MARK || !canDisplay(c, font))
					&& font != getFallbackFont(c, test)) {
				// Another font is required
				return forFallback ? result : index;
			}
			index++;
			result = index;
		}
		return forFallback ? result : index;
	}
	
	public Font getFallbackFont(char character, Font primary) {
		FontMatch match = findFallback(character, primary);
		if (match != null) {
			return match.getFont();
		}
		return null;
	}

	public String getFallbackFamily(char character) {
		FontMatch match = findFallback(character, null);
		if (match != null) {
			return match.getFamilyName();
		}
		return null;
	}
	
	/**
	 * Searches in turn the box's font-family list, the view root's custom fallback families, then,
	 * with system fonts on, the default fallback families and every family the manager knows, and
	 * finally the family source and family registry. Size, weight and slant copy the checked font.
	 * If the character is displayable or nothing matches, the match holds primary, null when none
	 * was passed, so getFallbackFont returns null.
	 */
	private FontMatch findFallback(char character, Font primary) {
		Font font = primary;
		if (font == null) {
			font = getFont();
		}
		
		if (!canDisplay(character, font)) {
			float size = font.getSize2D();
			boolean bold = font.isBold();
			boolean italic = font.isItalic();
	
			FontManager fontMatcher = element.getViewRoot().getFontMatcher();
			
			// Names are split on commas; matchFamilies resolves each through the font config and
			// passes checked as false when a name does not resolve.
			FontMatch match = matchFamilies(element.getPropertyValue("font-family").split("\\,"), character, size, bold, italic, fontMatcher);
			if (match != null) {
				return match;
			}
	
			match = matchFamilies(element.getViewRoot().getCustomFontFallbackFamilies(), character, size, bold, italic, fontMatcher);
			if (match != null) {
				return match;
			}
	
			// If font family is to be derived from system fonts...
			if (fontMatcher.isUseSystemFonts()) {
				match = matchFamilies(ViewRoot.DEFAULT_FONT_FALLBACK_FAMILIES, character, size, bold, italic, fontMatcher);
				if (match != null) {
					return match;
				}
				// If we still have not found a matching font, search through the complete set of system fonts.
				match = matchFamilies(fontMatcher.getFamilyNames(), character, size, bold, italic, fontMatcher);
				if (match != null) {
					return match;
				}
			}
			
			FontRegistry familySource = fontMatcher.getFamilySource();
			if (familySource != null) {
				// Registry names are used as they stand, without resolving them through the font
				// config.
				match = matchFamiliesIn(familySource.getFamilyNames(), character, size, bold, italic, fontMatcher, false);
				if (match != null) {
					return match;
				}
			}
			FontRegistry familyRegistry = fontMatcher.getFamilyRegistry();
			if (familyRegistry != null) {
				match = matchFamiliesIn(familyRegistry.getFamilyNames(), character, size, bold, italic, fontMatcher, false);
				if (match != null) {
					return match;
				}
			}
		}
		// No fallback needed or found: return the given font
		return new FontMatch(primary, null);
	}

	private FontMatch matchFamiliesIn(String[] fallbackFamilies, char character, float size, boolean bold, boolean italic, FontManager fontMatcher, boolean resolveAlias) {
		if (fallbackFamilies == null) {
			return null;
		}
		for (int index = 0; index < fallbackFamilies.length; index++) {
			// Names are trimmed so entries from a comma list match; a null array yields no match.
			String family = fallbackFamilies[index].trim();
			boolean checked = true;
			if (resolveAlias) {
				String fileName = fontMatcher.getFontConfig().resolveFamilyName(family);
				if (fileName != null) {
					family = fileName;
				} else {
					checked = false;
				}
			}
			Font font;
			if ((font = fontMatcher.loadFont(family, size, bold, italic, true, checked)) != null) {
				if (canDisplay(character, font)) {
					return new FontMatch(font, family);
				}
			}
		}
		return null;
	}

	private FontMatch matchFamilies(String[] fallbackFamilies, char character, float size, boolean bold, boolean italic, FontManager fontMatcher) {
		return matchFamiliesIn(fallbackFamilies, character, size, bold, italic, fontMatcher, true);
	}

	private boolean canDisplay(char character, Font font) {
		// Control characters, undefined code points and private-use characters count as
		// displayable, so they never trigger a fallback search.
		return hasGlyph(character, font) || Character.isISOControl(character) || !Character.isDefined(character) || Character.getType(character) == Character.PRIVATE_USE;
	}

	private boolean hasGlyph(char character, Font font) {
		boolean result;
		// On Apple platforms a glyph vector is built and its first glyph code checked; elsewhere
		// Font.canDisplay decides.
		if (GeneralUtils.isApple()) {
			// A glyph code of 0 indicates an undefined character.
			GlyphVector glyphVector = font.createGlyphVector(element.getViewRoot().getFontRenderContext(), new char[] { character });
			result = (glyphVector.getNumGlyphs() > 0) && (glyphVector.getGlyphCode(0) > 0);
		} else {
			result = font.canDisplay(character);
		}
		return result;
	}
	
	/**
	 * Pairs a font with the family name it was found under; the name is null when the primary font
	 * is kept.
	 */
	private static final class FontMatch {
		private final String	familyName;
		private final Font		font;

		public FontMatch(Font font, String familyName) {
			this.familyName = familyName;
			this.font = font;
		}

		public String getFamilyName() {
			return familyName;
		}

		public Font getFont() {
			return font;
		}
	}
}
