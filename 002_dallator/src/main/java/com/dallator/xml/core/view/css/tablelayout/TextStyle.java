/*
 * Per-view text state for an inline box. It holds CSS-derived styling (color, text transform,
 * shadow, hyphenation and overflow-wrap), layout results such as baseline, ascent, glyph count,
 * font and scale, and the text slice given by start offset, length and a cached key. The load
 * methods read the view's computed values into these fields, and layout code fills the measured
 * ones. reset and clearLayout discard them before another pass. Helpers for offset mapping, marker
 * layout, text measuring and character data are made on first request.
 */
package com.dallator.xml.core.view.css.tablelayout;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.dom.PropertyInterface;
import com.dallator.util.StringUtils;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.CssLength;
import com.dallator.xml.core.view.css.InlineBoxView;
import com.dallator.xml.core.view.css.WhiteSpaceProcessor;
import com.dallator.xml.core.view.css.ab.HyphenationController;
import com.dallator.xml.core.view.css.decoration.TextBlock;
import com.dallator.xml.core.view.css.decoration.TextShadow;
import com.dallator.xml.core.view.css.floating.TextContent;
import com.dallator.xml.core.view.css.markers.MarkerLayer;

import java.awt.Color;
import java.awt.Font;

import org.w3c.dom.CharacterData;

/**
 * Text related methods and settings.
 */
public final class TextStyle {

	/**
	 * characters which should be treated like a single space char.
	 */
	public static final String SPACE_CHARS = "\u00A0\u202F\u2007\u180E";

	private final BoxView view;

	// Current glyph color
	private Color       color;

	// Text transform code
	private short      textTransform;

	// Text shadow value
	private TextShadow textShadow;



	//
	// hyphenation

	// Whether hyphenation applies
	private boolean wrappable      = true;

	/**
	 * loadHyphenation sets this to whether the hyphens value differs from 1, regardless of the
	 * controller's decision stored in wrappable.
	 */
	private boolean hyphenatable   = true;

	// Minimum number of characters to keep before a hyphenation
	private int     hyphenLimit;

	/**
	 * language receives the controller's hyphen character and cssValue its hyphen resource. Both
	 * take the HYPHEN_NONE constants when hyphenation is off.
	 */
	private String  language;

	private CSSValueImpl cssValue;



	// Whether words may be broken (overflow-wrap)
	private boolean breakable      = true;

	/**
	 * Created on first use by getTextMeasure from the view root's text toolkit.
	 */
	private TextBlock textMeasure;



	//
	// layout

	private int     order;

	/**
	 * baseline, ascent and glyphCount use -1 for not measured, and reset puts them back to -1.
	 */
	private int     baseline       = -1;

	private int     ascent         = -1;

	private int     glyphCount     = -1;

	private String  transformed;

	/**
	 * loadHyphenation fills this from the controller's hyphenate-after value, or with 2 when
	 * hyphenation is off.
	 */
	private int     indent;

	/**
	 * Starts at 0, but clearLayout sets it to -1.
	 */
	private int     charSpacing;

	/**
	 * scaleX, scaleY and fontIndex start at -1, and clearLayout returns them to -1 along with a
	 * null font.
	 */
	private double  scaleX         = -1.0;

	private String suffix         = "";

	private String hyphen;
		
	private double  scaleY		   = -1.0;
	
	private Font    font;
	
	private int		fontIndex 	   = -1;
	

	// Character data of the view
	private CharacterData characterData;

	private int startOffset;
	
	/**
	 * setStartOffset, setLength and setMaxWidth null the key, so a stored key never outlives the
	 * slice and width it belongs to.
	 */
	private String key;
	
	private String text	= "";
	
	private int length;
	
	/**
	 * Integer.MAX_VALUE is the initial value and the one resetMaxWidth restores.
	 */
	private int maxWidth = Integer.MAX_VALUE;
	
	private OffsetMapper runInfo;	

	private MarkerLayer inlineBoxLayout;

	
	public TextStyle(BoxView aView) {
		super();
		view = aView;
	}


	public void setColor(Color color) {
		this.color = color;
	}


	public Color getColor() {
		return color;
	}
	
	
	public void loadColor() {
		setColor(view.parseColor("color"));
	}
	

	public void setTextTransform(short textTransform) {
		this.textTransform = textTransform;
	}


	public short getTextTransform() {
		return textTransform;
	}
	
	
	public void loadTextTransform() {
		setTextTransform(view.getCSSNumericalStringValue("text-transform"));
	}

	public String applyTextTransform(String str) {
		// Codes other than 358, 359 and 360 return the string unchanged.
		switch (textTransform) {
		case 358:
			StringBuffer sbCapital = null;

			// Code 358 goes word by word: skip spaces, title-case the first character, then skip
			// the rest of the word. Example: "ab  cd" becomes "Ab  Cd". The StringBuffer is made
			// only when a character really changes, so a string that needs no change is returned
			// as the same instance.
			int i = 0;
			while (i < str.length()) {

				// skip whitespaces
				while (i < str.length() && isSpaceChar(str.charAt(i))) {
					i++;
				}

				// if this is (now) a ordinary characters, substitute
				if (i < str.length()) {
					char ch = str.charAt(i);
					char r = Character.toTitleCase(ch);

					if (ch != r) {
						if (sbCapital == null) {
							sbCapital = new StringBuffer(str);
						}
						sbCapital.setCharAt(i, r);
						i++;
					}
				}

				// skip over ordinary characters
				while (i < str.length() && !isSpaceChar(str.charAt(i))) {
					i++;
				}

			}

			str = (sbCapital != null) ? sbCapital.toString() : str;
			break;
		case 359:
			// toUpperCase and toLowerCase without arguments use the default locale.
			str = str.toUpperCase();
			break;
		case 360:
			str = str.toLowerCase();
			break;
		}
		return str;
	}

	/**
	 * A character counts as a space if WhiteSpaceProcessor says so or if it appears in
	 * SPACE_CHARS.
	 */
	private boolean isSpaceChar(char aCh) {
		return WhiteSpaceProcessor.isWhitespaceChar(aCh) || SPACE_CHARS.indexOf(aCh) >= 0;
	}


	public void setTextShadow(TextShadow textShadow) {
		this.textShadow = textShadow;
	}


	public TextShadow getTextShadow() {
		return textShadow;
	}


	public void loadTextShadow() {
		setTextShadow(parseTextShadow());
	}


	/**
	 * Creates a text shadow record from the text-shadow value.
	 */
	private TextShadow parseTextShadow() {
		// A shadow needs a value list whose numerical string value is not 1, with at least two
		// items that are both plain lengths. Anything else gives null.
		CSSValueImpl cssprop = view.getCSSValue("text-shadow");
		if (cssprop != null
				&& cssprop.getNumericalStringValue() != 1
				&& cssprop.isValueList()) {
			int n = cssprop.getLength();
			
			// if there are at least two values
			if(n >= 2) {
				
				// Parse x- and y-offset
				CSSValueImpl xOffsetCssVal = (CSSValueImpl) cssprop.item(0);
				CSSValueImpl yOffsetCssVal = (CSSValueImpl) cssprop.item(1);
				CssLength xOffsetCssLen = toLength(xOffsetCssVal, view);
				CssLength yOffsetCssLen = toLength(yOffsetCssVal, view);

				// if offsets were parsed
				if (xOffsetCssLen != null && yOffsetCssLen != null) {
					// parse all three values
					if (n == 3) {
						// With three items, the third is tried first as a non-negative blur length
						// and then as a color. Example: x, y and a color item fails the length
						// test, so the shadow gets blur 0 and that color.
						CSSValueImpl thirdVal = (CSSValueImpl) cssprop.item(2);
						// Try to get blurradius
						CssLength blurCssLen = toLength(thirdVal, view);
						// if blurradius was parsed and is not invalid
						if (blurCssLen != null && blurCssLen.intValue() >= 0) {
							// value is blurradius
							return new TextShadow(xOffsetCssLen.intValue(), yOffsetCssLen.intValue(), blurCssLen.intValue(), null);
						}
						// if blurradius was not parsed, try to get color==third Value
						else {
							Color shadowColor = toColor(thirdVal, view);
							if (shadowColor != null) {
								// value is color
								return new TextShadow(xOffsetCssLen.intValue(), yOffsetCssLen.intValue(), 0, shadowColor);
							} else {
								// invalid values, return null
								return null;
							}
						}
					}
					// parse all four values
					else if (n >= 4) {
						
						// Get blurradius and color
						CSSValueImpl blurCssVal = (CSSValueImpl) cssprop.item(2);
						// Four or more items need a non-negative blur length and a color, and
						// items after the fourth are ignored.
						CSSValueImpl colorCssVal = (CSSValueImpl) cssprop.item(3);
						
						CssLength blurCssLen = toLength(blurCssVal, view);
						Color shadowColor = toColor(colorCssVal, view);
						// if blurradius and color were parsed and are not invalid
						if (blurCssLen != null && blurCssLen.intValue() >= 0 && shadowColor != null) {
							return new TextShadow(xOffsetCssLen.intValue(), yOffsetCssLen.intValue(), blurCssLen.intValue(), shadowColor);
						} else {
							// invalid values, return null
							return null;
						}
					}
					// parse only offset values
					else {
						// Exactly two items give offsets only, with blur 0 and no color.
						return new TextShadow(xOffsetCssLen.intValue(), yOffsetCssLen.intValue(), 0, null);
					}

				}

				// parsing failed or invalid values
				else { return null; }

			}
		}
		return null;
	}


	/**
	 * Converts a property to a CssLength.
	 * @return the length or null, if value is not a length.
	 */
	private CssLength toLength(CSSValueImpl val, BoxView view) {
		// Only values passing isLength are converted, so a percentage yields null. Conversion
		// always uses resolution 96 and factor 1.0, not the view root's settings.
		final CssLength len;
		if (val != null && val.isLength()) {
			len = new CssLength(val, 96, 1.00f);
		} else {
			len = null;
		}
		return len;
	}


	/**
	 * Converts a value to a Color.
	 * @return the color or null, if the value is not a color.
	 */
	private Color toColor(CSSValueImpl val, BoxView view) {
		final Color c;
		if (val != null && val.isColor()) {
			c = view.parseColor(val);
		} else {
			c = null;
		}
		return c;
	}
	
	
	/**
	 * The result goes to the text measure, which is created if needed.
	 */
	public void applyPositionCharacters() {
		getTextMeasure().setGlyphPositioning(isGlyphPosition());
	}


	/**
	 * Answers whether the -ro-position-characters property is set to "glyph" and the text
	 * toolkit supports glyph positioning.
	 */
	private boolean isGlyphPosition() {
		// Glyph positioning requires toolkit support
		if (view.getViewRoot().getTextToolkit().supportsGlyphPositioning()) {

			// The value is found through inherited declarations. Only a string equal to glyph,
			// ignoring case, gives true; a missing value, another word or an empty string gives
			// false.
			final ComputedCSSStyleDeclaration style = view.getComputedStyle();
			
			final PropertyInterface propertyDeclarationInherited = style.getPropertyDeclarationInherited("-ro-position-characters");
			if(propertyDeclarationInherited!=null)
			{
				CSSValueImpl property = propertyDeclarationInherited.getValue();
				if (property != null) {
					if (property.isString()) {
						String position = property.getStringValue();
						if (StringUtils.isNotEmpty(position)) {
							if (position.equalsIgnoreCase("glyph")) {
								return true;
							} else if (position.equalsIgnoreCase("normal")) {
								return false;
							} else {
								return false;
							}
						} else {
							return false;
						}
					}
				}
			}
		}

		return false;
	}

	
	public void setHyphenLimit(int hyphenateBefore) {
		this.hyphenLimit = hyphenateBefore;
	}

	public int getHyphenLimit() {
		return hyphenLimit;
	}

	public void setIndent(int hyphenateAfter) {
		this.indent = hyphenateAfter;
	}
	
	
	public int getIndent() {
		return indent;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getLanguage() {
		return language;
	}

	public void setCssValue(CSSValueImpl cssValue) {
		this.cssValue = cssValue;
	}

	public CSSValueImpl getCssValue() {
		return cssValue;
	}


	public void setWrappable(boolean wrappable) {
		this.wrappable = wrappable;
	}


	public boolean isWrappable() {
		return wrappable;
	}


	public void setHyphenatable(boolean hyphenatable) {
		this.hyphenatable = hyphenatable;
	}


	public boolean isHyphenatable() {
		return hyphenatable;
	}


	public void loadHyphenation() {
		final ComputedCSSStyleDeclaration style = view.getComputedStyle();
		final HyphenationController hyphenator = view.getViewRoot().getHyphenator();
		final short hyphens = view.getCSSNumericalStringValue("hyphens");
		// wrappable follows the controller's verdict on the hyphens code, while hyphenatable only
		// checks that the code is not 1.
		boolean wrappable = hyphenator.shouldHyphenate(hyphens);
		setWrappable(wrappable);
		setHyphenatable(hyphens != 1);
		if (wrappable) {
			setHyphenLimit(hyphenator.getHyphenateBefore(style));
			setIndent(hyphenator.getHyphenateAfter(style));
			setLanguage(hyphenator.getHyphenCharacter(style));
			setCssValue(hyphenator.getHyphenResource(style));
		} else {
			setHyphenLimit(2);
			setIndent(2);
			setLanguage(HyphenationController.HYPHEN_NONE_CHAR);
			setCssValue(HyphenationController.HYPHEN_NONE_RESOURCE);
		}
	}


	public void setBreakable(boolean breakable) {
		this.breakable = breakable;
	}


	public boolean isBreakable() {
		return breakable;
	}

	
	public void loadOverflowWrap() {
		// Only inline views are updated, and they must be InlineBoxView instances for the cast.
		// Other views keep the earlier value, true by default. Breaking needs a non-spacer view
		// and overflow-wrap code 382.
		if (view.isInline()) {
			setBreakable(((InlineBoxView) view).isNotSpacer() &&
						 view.getCSSNumericalStringValue("overflow-wrap") == 382);
		}
	}

	/**
	 * Unlike clearLayout, this keeps the font, scales, spacing, suffix, hyphen and character data,
	 * and it also invalidates the view's character sequence.
	 */
	public void reset() {
		setAscent(-1);
		setBaseline(-1);
		setGlyphCount(-1);
		setTransformed(null);
		view.invalidateViewCharSequence();
	}
	
	public void setKey(String aKey) {
		key = aKey;
	}


	public String getKey() {
		return key;
	}


	public void setText(String text) {
		this.text = text;
	}


	public String getText() {
		return text;
	}
	
	
	public void setStartOffset(int aStart) {
		startOffset = aStart;
		setKey(null);
	}
	
	
	/**
	 * The end is exclusive: start 4 with length 3 gives 7.
	 */
	public int getEndOffset() {
		return startOffset + length;
	}
	
	
	public void setLength(int aLength) {
		length = aLength;
		setKey(null);
	}
	
	
	public int getLength() {
		return length;
	}


	public void setMaxWidth(int maxWidth) {
		this.maxWidth = maxWidth;
		setKey(null);
	}

	
	public void resetMaxWidth() {
		setMaxWidth(Integer.MAX_VALUE);
	}


	public int getMaxWidth() {
		return maxWidth;
	}


	public void setOrder(int order) {
		this.order = order;
	}


	public int getOrder() {
		return order;
	}


	public void setBaseline(int baseline) {
		this.baseline = baseline;
	}


	public int getBaseline() {
		return baseline;
	}


	public void setAscent(int ascent) {
		this.ascent = ascent;
	}


	public int getAscent() {
		return ascent;
	}


	public void setGlyphCount(int glyphCount) {
		this.glyphCount = glyphCount;
	}


	public int getGlyphCount() {
		return glyphCount;
	}

	
	/**
	 * runInfo, inlineBoxLayout and textMeasure are created on first request and never cleared by
	 * this class.
	 */
	public final OffsetMapper getRunInfo() {
		if (runInfo == null) {
			runInfo = new OffsetMapper(view);
		}
		return runInfo;
	}


	public final MarkerLayer getInlineBoxLayout() {
		if (inlineBoxLayout == null) {
			// The assert runs only with assertions enabled; without them, a non-inline view still
			// fails at the cast.
			assert view.isInlineBoxView();
			inlineBoxLayout = new MarkerLayer((InlineBoxView) view);
		}
		return inlineBoxLayout;
	}


	public final TextBlock getTextMeasure() {
		if (textMeasure == null) {
			textMeasure = view.getViewRoot().getTextToolkit().createTextBlock();
		}
		return textMeasure;
	}


	/**
	 * Dropping the character data makes the next getCharacterData call create it again.
	 */
	public void clearLayout() {
		transformed = null;
		suffix = "";
		hyphen = null;
		charSpacing = -1;
		setCharacterData((CharacterData) null);
		scaleX = -1.0;
		scaleY = -1.0;
		font = null;
		fontIndex = -1;
	}


	public String getTransformed() {
		return transformed;
	}


	public void setTransformed(String transformed) {
		this.transformed = transformed;
	}


	public String getSuffix() {
		return suffix;
	}

	
	public void setSuffix(String aSuffix) {
		suffix = aSuffix;
	}
	
	
	public String getHyphen() {
		return hyphen;
	}

	
	public void setHyphen(String aValue) {
		hyphen = aValue;
	}
	
	public int getCharSpacing() {
		return charSpacing;
	}


	public void setCharSpacing(int aSpacing) {
		charSpacing = aSpacing;
	}


	public CharacterData getCharacterData() {
		return resolveCharacterData(true);
	}


	public CharacterData resolveCharacterData(boolean cache) {
		// Generated content has no character data: null is returned, and with cache true any
		// stored data is dropped too.
		if (view.isContentGeneratedText()) {
			if (cache) {
				characterData = null;
			}
			return null;
		}
		// With cache false the new object is returned but not stored, so each such call creates
		// another one.
		if (characterData == null) {
			final CharacterData data = view.getViewRoot().getFormatterFactory().createCharacterData((InlineBoxView) view);
			if (cache) {
				characterData = data;
			}
			return data;
		}
		return characterData;
	}


	public void setCharacterData(CharacterData characterData) {
		this.characterData = characterData;
	}
	
	
	/**
	 * Returns the stored object without creating one, so it may be null where getCharacterData
	 * would not be.
	 */
	public CharacterData peekCharacterData() {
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


	public Font getFont() {
		return font;
	}


	public void setFont(Font font) {
		this.font = font;
	}


	public int getFontIndex() {
		return fontIndex;
	}


	public void setFontIndex(int fontIndex) {
		this.fontIndex = fontIndex;
	}

	
	public final Color getEffectiveColor() {
		final Color color;
		final Color ovr = view.getViewRoot().getOverrideColor();
		// A root override color takes precedence over this view's own color.
		if (ovr != null) {
			color = ovr;
		} else {
			color = getColor();
		}
		return color;
	}


	/**
	 * Updates the text content of the view and answers the text.
	 */
	public final String getTextForDisplay() {
		TextContent.updateText(view);
		return getText();
	}
	
	
	/**
	 * Updates the text content of the view and answers the key.
	 */
	public final String getPlainText() {
		TextContent.updateText(view);
		return getKey();
	}
	
}
