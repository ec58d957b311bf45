/*
 * Computes and caches the AWT font for a CSS box and uses it to measure text.
 * updateStyleProperties reads the box's font-family, font-size, font-weight, font-style, text
 * decoration and font-variant through the view root's FontMatcher. It stores a font, that font's
 * attribute map and, when needed, a smaller font for small caps. Each getter calls it first, and
 * reset clears the cache so the next getter rebuilds it. Width measurement splits text into
 * lowercase and other runs when small caps apply, and into per-font ranges when font fallback is
 * enabled, searching several family lists for a font that can show each character.
 */
package com.dallator.xml.core.view.css.font;

import com.dallator.css.dom.util.ComputedCSSStyleDeclarationStatics;
import com.dallator.util.StringToolkit;
import com.dallator.util.SystemToolkit;
import com.dallator.xml.core.util.FontMatcher;
import com.dallator.xml.core.util.FontPool;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.ViewRoot;

import java.awt.Font;
import java.awt.font.GlyphVector;
import java.awt.font.LineMetrics;
import java.awt.font.TextAttribute;
import java.util.Map;

import org.w3c.dom.DOMException;
import org.w3c.dom.css.CSSPrimitiveValue;

public final class FontData {

	/**
	 * Small-caps glyphs use 80% of the main font size, so a 20px font gives a 16px small-caps
	 * font.
	 */
	private static final float SMALL_CAPS_RATIO =0.8f;
		

	private final BoxView box;
	/**
	 * Null until updateStyleProperties succeeds, and again after reset; a non-null value is what
	 * stops recomputation.
	 */
	private Font font;
	/**
	 * Attribute map returned by the FontMatcher; its FONT entry is the cached font, and its
	 * UNDERLINE and STRIKETHROUGH entries feed isUnderline and isStrikethrough.
	 */
	private Map<TextAttribute, Object> fontAttributes;
	/**
	 * Stays null unless font-variant yields the small-caps case; a null value makes width
	 * measurement skip the case-run splitting.
	 */
	private Font smallCapsFont;
	
	public FontData(BoxView box) {
		this.box = box;
	}

	
	/**
	 * Must be called when the box's style changes, otherwise the getters keep returning fonts
	 * built from the old style.
	 */
	public void reset() {
		this.font = null;
		this.fontAttributes = null;
		this.smallCapsFont = null;
	}
					
	public final void updateStyleProperties(BoxView box) {
		// Does nothing while a font is cached or while the box has no view root; in the latter
		// case the getters return null.
		if (font == null && box.getViewRoot()!=null) {
			FontMatcher fontMatcher = box.getViewRoot().getFontMatcher();
			
			// get suitable font
			String fontFamily = box.getPropertyValue("font-family");
			float fontSize;
			// A font-size that cannot be read in CSS pixels throws DOMException and is then
			// handled like a missing size.
			try {
				fontSize = box.getViewRoot().getCorePixel(box.getCSSValue("font-size").getFloatValue(CSSPrimitiveValue.CSS_PX, box.getViewRoot().getCssPixelResolution()));
			} catch (DOMException e) {
				fontSize = -1;
			}
			// Falls back to the font-size of the default initial style, converted the same way,
			// when reading failed or gave a negative value.
			if (fontSize < 0) {
				// no font size has been set, use default font size
				fontSize = box.getViewRoot().getCorePixel(ComputedCSSStyleDeclarationStatics.DEFAULT_INITIALSTYLE.getPropertyDeclarationRaw("font-size").getValue().getFloatValue(CSSPrimitiveValue.CSS_PX, box.getViewRoot().getCssPixelResolution()));
			}
			// The multiplier is applied after the fallback, so it scales the default size too.
			fontSize *= box.getViewRoot().getFontSizeMultiplier();
			boolean bold = FontMatcher.isBold(box.getCSSValue("font-weight"));
			boolean italic =FontMatcher.isItalic(box.getCSSValue("font-style"));
			// Underline and strikethrough are read from bits 1 and 4 of the returned decoration
			// mask.
			short decoration = box.determineTextDecoration((short) 5, (short) 0);
			boolean underline =(decoration & 1) > 0;
			boolean strikethrough = (decoration & 4) > 0;
			
			fontAttributes = fontMatcher.getFontAttributes(fontFamily, fontSize, bold, italic, underline, strikethrough);
			font = (Font)fontAttributes.get(TextAttribute.FONT);
			
			// get small caps font, if necessary
			float smallCapsSize;
			// Only the numeric code 233 builds a small-caps font, with the same family, weight,
			// style and decorations at the reduced size; every other code clears it.
			switch (box.getCSSNumericalStringValue("font-variant")) {
			case 233:
				smallCapsSize=fontSize*SMALL_CAPS_RATIO;
				Map<TextAttribute, Object> smallCapsFontAttributes = 
					fontMatcher.getFontAttributes(fontFamily, smallCapsSize, bold, italic, underline, strikethrough);
				smallCapsFont = (Font)smallCapsFontAttributes.get(TextAttribute.FONT);
				break;
			default:
				smallCapsFont = null;
			}
		}
	}
	
	
	public Font getFont() {
		updateStyleProperties(box);
		return font;
	}
	
	
	public Map<TextAttribute, Object> getFontAttributes() {
		updateStyleProperties(box);
		return fontAttributes;
	}
	

	public Font getSmallCapsFont() {
		updateStyleProperties(box);
		return smallCapsFont;
	}

	
	/**
	 * Reads only the cached attribute map and does not call updateStyleProperties, so it reports
	 * false until a getter has built the fonts.
	 */
	public boolean isUnderline() {
		if (fontAttributes!=null) {
			Object underlineValue = fontAttributes.get(TextAttribute.UNDERLINE);
			return underlineValue != null && underlineValue.equals(TextAttribute.UNDERLINE_ON);
		} else {
			return false;
		}
	}
	
	
	public boolean isStrikethrough() {
		if (fontAttributes!=null) {
			Object strikethroughValue = fontAttributes.get(TextAttribute.STRIKETHROUGH);		
			return strikethroughValue != null && strikethroughValue.equals(TextAttribute.STRIKETHROUGH_ON);
		} else {
			return false;
		}
	}

	
	/**
	 * Metrics depend on the view root's font render context, so the box must have a view root.
	 */
	private LineMetrics lineMetrics(String str, Font font) {
		return font.getLineMetrics(str, box.getViewRoot().getFontRenderContext());
	}

	
	/**
	 * Height is measured for an empty string and rounded up, so a line height of 14.2 gives 15.
	 */
	public final int getFontHeight() {
		String text = "";
		return (int) Math.ceil(lineMetrics(text, getFont()).getHeight());
	}

	
	public final float getFontSize() {
		return getFont().getSize2D();
	}

	
	/**
	 * Approximates the x-height as 40% of the font size, for example 8.0 for a 20pt font.
	 */
	public final float getXHeight() {
		return getFontSize() * 0.4f;
	}


	public final int getFontAscent() {
		return getFontAscent(getFont());
	}


	/**
	 * Ascent and descent are rounded to the nearest integer, unlike the height, which is rounded
	 * up.
	 */
	public final int getFontAscent(Font font) {
		String text = "";
		return Math.round(lineMetrics(text, font).getAscent());
	}


	public final int getFontDescent() {
		String text = "";
		return Math.round(lineMetrics(text, getFont()).getDescent());
	}

	/**
	 * With fallback on, walks the string in runs: getFallbackPos finds how far theFont can go, and
	 * if it cannot take even the first character, that character's fallback font is chosen and its
	 * run extended from the next index. Each run's width is added to the total. With fallback off,
	 * the whole string is measured in theFont.
	 */
	private double measureWidthWithFallback(String str, Font theFont, boolean realRenderer) {
		double width;
		if (realRenderer && box.getFormatter().fontFallbackEnabled) {
			int posFrom = 0;
			int posTo = 0;
			Font currentFont;
			width = 0;
			while (posTo < str.length()) {
				posTo = getFallbackPos(str, theFont, posTo, false);
				if (posTo == posFrom) {
					currentFont = getFallbackFont(str.charAt(posFrom), theFont);
					posTo = getFallbackPos(str, currentFont, posTo + 1, true);
				} else {
					currentFont = theFont;
				}
				width += measureRangeWidth(str, currentFont, posFrom, posTo);
				posFrom = posTo;
			}
		} else {
			width = measureWidth(str, theFont);
		}
		return width;
	}


	private double measureWidth(String str, Font theFont) {
		return theFont.getStringBounds(str, box.getViewRoot().getFontRenderContext()).getWidth();
	}
	
	
	private double measureRangeWidth(String str, Font theFont, int start, int end) {
		return theFont.getStringBounds(str, start, end, box.getViewRoot().getFontRenderContext()).getWidth();
	}
	
	
	/**
	 * Uses the box's own font and the formatter's fallback flag.
	 */
	public final double getStringWidthDouble(String str) {
		return getStringWidthDouble(str, null, box.getFormatter().fontFallbackEnabled);
	}


	/**
	 * A null currentFont means the box's own font; an empty string gives 0 before any font is
	 * looked up.
	 */
	public final double getStringWidthDouble(String str, Font currentFont, boolean realRenderer) {
		double width;
		int count = str.length();
		if (count == 0) {
			width = 0.0d;
		} else {
			Font theFont;
			if (currentFont != null) {
				theFont = currentFont;
			} else {
				theFont = getFont();
			}
			Font theSmallCapsFont = getSmallCapsFont();
			if (theSmallCapsFont == null) {
				// no small caps variant
				width = measureWidthWithFallback(str,theFont, realRenderer);
			} else {
				width = 0;
				// When an explicit font is passed, the small-caps font is rebuilt in that font's
				// family, keeping the small-caps size, weight and style.
				if (currentFont != null) {
					// adapt all small caps fonts to currentFont
					theSmallCapsFont = box.getViewRoot().getFontMatcher().getFont(currentFont.getFamily(), theSmallCapsFont.getSize2D(), theSmallCapsFont.isBold(), theSmallCapsFont.isItalic());
 				}
				// The flag is true for a run of lowercase characters; such runs are uppercased and
				// measured in the small-caps font, and other runs in the main font. For "Ab", "A"
				// is measured in the main font and "b" as "B" in the small-caps font.
				boolean upper = Character.isLowerCase(str.charAt(0));
				int start = 0;
				int end = 0;
				// The loop runs once past the last index so that the final run is measured when
				// end reaches count.
				while (end <= count) {
					if (end >= count || upper != Character.isLowerCase(str.charAt(end))) {
						if (start < end) {
							String subStr = str.substring(start, end);
							if (upper) {
								subStr = subStr.toUpperCase();
								width += measureWidthWithFallback(subStr, theSmallCapsFont, realRenderer);
								
							} else  {
								width += measureWidthWithFallback(subStr, theFont, realRenderer);
							}
						}
						// switch case
						upper = !upper;
						start = end;
					}
					end++;
				}
			}
		}
		return width;
	}
	
	
	public final int getStringWidth(String str) {
		return getStringWidth(str, null, box.getFormatter().fontFallbackEnabled);
	}
	
	
	/**
	 * Null or empty strings measure as 0; otherwise the double width is rounded to the nearest
	 * int.
	 */
	public final int getStringWidth(String str, Font currentFont, boolean realRenderer) {
		if (str!=null && str.length()>0) {
			return (int)Math.round(getStringWidthDouble(str, currentFont, realRenderer));
		} else {
			return 0;
		}
	}


	/**
	 * Returns the end of the run that mainFont should render, starting at start. Whitespace for
	 * which isIgnorable holds is stepped over, and so are combining marks that pass isIgnorable. A
	 * character is accepted when getFallbackFont returns the same Font instance as mainFont,
	 * compared by reference. With exceptHead false, the position where scanning stopped is
	 * returned, including skipped trailing whitespace; with exceptHead true, the fallback lookup
	 * has a null main font and the index after the last accepted character is returned.
	 */
	public final int getFallbackPos(String str, Font mainFont, int start, boolean exceptHead) {
		Font head = exceptHead ? null : mainFont;
		int posFrom = start;
		int pos = start;
		while (pos < str.length()) {
			char ch = str.charAt(pos);
			if (StringToolkit.isWhitespaceOrNBSP(ch) && isIgnorable(ch, mainFont)) {
				pos++;
				continue;
			}
			int type = Character.getType(ch);
			if (type == Character.NON_SPACING_MARK
				|| type == Character.ENCLOSING_MARK
				|| type == Character.COMBINING_SPACING_MARK) {
				if (isIgnorable(ch, mainFont)) {
					pos++;
					posFrom = pos;
					continue;
				}
			}
			if (mainFont == getFallbackFont(ch, head)) {
				pos ++;
				posFrom = pos;
			} else {
				break;
			}
		}
		if (exceptHead) {
			return posFrom;
		} else {
			return pos;
		}
		
		
	}
	
	
	/**
	 * Returns mainFont itself, which may be null, when isIgnorable holds for the base font.
	 * Otherwise it keeps the base font's size, bold and italic and searches, in order, the box's
	 * font-family list, the view root's custom fallback families, the default fallback families,
	 * all available families, then the directory and web pools. The first match wins, and mainFont
	 * is returned if none matches.
	 */
	public final Font getFallbackFont(char ch, Font mainFont) {
		Font result;
		Font baseFont = mainFont;
		if (baseFont == null) {
			baseFont = getFont();
		}
		if (isIgnorable(ch, baseFont)) {
			result = mainFont;
		} else {
			float fontSize = baseFont.getSize2D();
			boolean bold = baseFont.isBold();
			boolean italic = baseFont.isItalic();
	
			FontMatcher fontMatcher = box.getViewRoot().getFontMatcher();
			
			// The CSS family list is split on commas; findFontInFamilies trims each name.
			result = findMappedFontInFamilies(box.getPropertyValue("font-family").split("\\,"),
											           ch,
											           fontSize,
											           bold,
											           italic,
											           fontMatcher);
			
			if (result == null) {
				result = findMappedFontInFamilies(box.getViewRoot().getCustomFontFallbackFamilies(),
												       ch,
												       fontSize,
												       bold,
												       italic,
												       fontMatcher);
			}
								   
			if (result == null) {
				result = findMappedFontInFamilies(ViewRoot.DEFAULT_FONT_FALLBACK_FAMILIES,
											      	   ch,
					                                   fontSize,
					                                   bold,
					                                   italic,
					                                   fontMatcher);
			}						                       
	
			if (result == null) {
				result = findMappedFontInFamilies(fontMatcher.getAvailableFontFamilyNames(),
								                       ch,
								                       fontSize,
								                       bold,
								                       italic,
								                       fontMatcher);
			}						                       
																	
			if (result == null) {
				// Directory and web font pools are searched by raw family name, without the font
				// mapper.
				FontPool dirPool = fontMatcher.getDirectoryFontPool();
				if (dirPool != null) {
					result = findFontInFamilies(dirPool.getAvailableFontFamilyNames(),
						                         ch,
						                         fontSize,
						                         bold,
						                         italic,
						                         fontMatcher,
						                         false);
				}
			}
	
			if (result == null) {
				FontPool webPool = fontMatcher.getWebFontPool();
				if (webPool != null) {
					result = findFontInFamilies(webPool.getAvailableFontFamilyNames(),
						                         ch,
						                         fontSize,
						                         bold,
						                         italic,
						                         fontMatcher,
						                         false);
				}
			}
	
			if (result == null) {
				result = mainFont;
			}
		}
		return result;
	}


	/**
	 * Returns the first family's font for which isIgnorable holds, or null for a null array or
	 * when nothing matches; with useMapping, each trimmed name first passes through the
	 * FontMatcher's font mapper.
	 */
	private Font findFontInFamilies(String[] families,
									char ch,
									float fontSize,
									boolean bold,
									boolean italic,
									FontMatcher fontMatcher,
									boolean useMapping) {
		if (families == null) {
			return null;
			}
		for (int i = 0; i < families.length; i++) {
			String family = families[i].trim();
			if (useMapping) {
				family = fontMatcher.getFontMapper().getFontName(family);
			}
			Font font = fontMatcher.getFont(family,
											fontSize,
											bold,
											italic);
			if (font != null && isIgnorable(ch, font)) {
				return font;
			}
		}
		return null;
	}


	private Font findMappedFontInFamilies(String[] families,
										  char ch,
										  float fontSize,
										  boolean bold,
										  boolean italic,
										  FontMatcher fontMatcher) {
		return findFontInFamilies(families,
								  ch,
								  fontSize,
								  bold,
								  italic,
								  fontMatcher,
								  true);
	}


	/**
	 * True when the font can draw the character, or when the character is an ISO control,
	 * undefined or private-use, so those characters never trigger a search for another font.
	 */
	private boolean isIgnorable(char ch, Font font) {
		return canDisplay(ch, font)
			   || Character.isISOControl(ch)
			   || !Character.isDefined(ch)
			   || Character.getType(ch) == Character.PRIVATE_USE;
	}




	/**
	 * On macOS a glyph vector is built, and glyph code 0, the missing-glyph slot, counts as not
	 * displayable; elsewhere Font.canDisplay decides.
	 */
	private boolean canDisplay(char ch, Font font) {
		if (SystemToolkit.isMac()) {
			GlyphVector vector = font.createGlyphVector(box.getViewRoot().getFontRenderContext(),
														new char[] { ch });
			return vector.getNumGlyphs() > 0 && vector.getGlyphCode(0) > 0;
		} else {
			return font.canDisplay(ch);
		}
	}


}
