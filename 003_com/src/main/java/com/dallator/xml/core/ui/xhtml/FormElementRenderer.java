/*
 * Base class for form-control renderers. It delegates node, attribute, colour and box lookups to a
 * FormElementFormatter, and turns the element's computed CSS into state that subclasses read: a
 * scaled font, padding in whole pixels, a decorated flag, and auto flags for -ro-width and
 * -ro-height. Subclasses run createControls, then applyStyle, calling super first so this state is
 * ready, then layoutContent and paint. setWidth and setHeight record a measured size but let an
 * explicit positive CSS width or height win. applyBorder writes a default border into the BlockBox
 * only for sides whose CSS width, style or colour is still "rodefault", so values an author set
 * stay as they are.
 */
package com.dallator.xml.core.ui.xhtml;

import com.ibm.icu.lang.UCharacter;
import com.ibm.icu.util.ULocale;
import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.util.StringUtils;
import com.dallator.util.dom.NodeUtils;
import com.dallator.util.font.TextFont;
import com.dallator.xml.core.view.css.CssLengthResolver;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.ViewRoot;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;

import javax.swing.JComponent;

import org.w3c.dom.Node;

public abstract class FormElementRenderer {

	/**
	 * Custom property names read in applyStyle; only the value "auto", in any case, sets the
	 * matching flag.
	 */
	private static final String roWidthProperty = "-ro-width";
	private static final String roHeightProperty = "-ro-height";

	// -----------------------------------------------------------------------
	// Members
	// -----------------------------------------------------------------------
	protected FormElementFormatter formatter = null;
	/**
	 * Size that setWidth and setHeight last chose; getWidth3 and getHeight3 read it back.
	 */
	private float width = 0;
	private float height = 0;
	/**
	 * Set by applyStyle; until then it is null, and so is getFont2.
	 */
	private TextFont font = null;
	/**
	 * A single Insets object that applyStyle changes in place. getPaddingInsets returns this same
	 * object, so callers see each restyle.
	 */
	private Insets paddingInsets = new Insets(0, 0, 0, 0);
	private boolean decorated = false;
	private boolean roWidthAuto = false;
	private boolean roHeightAuto = false;

	protected String textTransform = null;
	/**
	 * Pixels from the top at which subclasses paint inline text; alignVertically sets it.
	 */
	protected int verticalOffset = 0;

	// -----------------------------------------------------------------------
	// Construction
	// -----------------------------------------------------------------------

	/**
	 * Constructs a new instance.
	 *
	 * @param formatter
	 */
	public FormElementRenderer(FormElementFormatter formatter) {
		this.formatter = formatter;
	}

	// -----------------------------------------------------------------------
	// Utility Methods
	// -----------------------------------------------------------------------
	
	public FormElementFormatter getFormatter() {
		return formatter;
	}

	public FormController getXHTMLModule() {
		return formatter.getXHTMLModule();
	}

	public boolean isXhtmlEnabled() {
		// Checks each link for null, so it returns false instead of failing when there is no
		// formatter or module; most other delegates dereference formatter directly.
		return formatter != null
				&& formatter.getXHTMLModule() != null
				&& formatter.getXHTMLModule().isEnabled();
	}

	public BlockBox getBoxView() {
		return formatter.getBoxView();
	}

	public Node getNode() {
		return formatter.getNode();
	}

	public Node getForm() {
		return formatter.getForm();
	}

	public void setAttribute(String name, String value) {
		formatter.setAttribute(name, value);
	}

	public String getAttribute(String name, String defaultValue) {
		return formatter.getAttribute(name, defaultValue);
	}

	public int getIntAttribute2(String name, int defaultValue, int minimum) {
		return formatter.getIntAttribute(name, defaultValue, minimum);
	}

	public void removeAttribute(String name) {
		formatter.removeAttribute(name);
	}

	public boolean isDecorated() {
		return decorated;
	}

	public String getTextContent() {
		// Returns the node's text as NodeUtils computes it, with no trimming and no
		// text-transform.
		return NodeUtils.getTextContent(getNode());
	}

	public String getTrimmedText(boolean multiLine) {
		// Removes leading and trailing characters up to U+0020 through String.trim; a null content
		// stays null.
		String contents = NodeUtils.getTextContent(getNode());
		if (contents != null) {
			contents = contents.trim();
		}
		return contents;
	}

	protected String applyTextTransform(String text) {

		if (textTransform == null) {
			// Loads text-transform lazily. applyStyle normally fills it first, but if the computed
			// value is null the style is queried again on every call.
			textTransform = getBoxView().getComputedStyle().getTextTransform();
		}

		if (textTransform != null) {
			// Uppercase and lowercase use ICU with US locale rules and capitalize uses
			// StringUtils.toTitleCase. Any other value returns the text unchanged.
			if (textTransform.equals("uppercase")) {
				return UCharacter.toUpperCase(ULocale.US, text);
			} else if (textTransform.equals("lowercase")) {
				return UCharacter.toLowerCase(ULocale.US, text);
			} else if (textTransform.equals("capitalize")) {
				return StringUtils.toTitleCase(text);
			}
		}
		return text;
	}

	// -----------------------------------------------------------------------
	// Accessors
	// -----------------------------------------------------------------------

	public float getSpecifiedWidth() {
		// The result is -1 when no usable CSS width exists; callers such as
		// TextLayout2.setFixedWidth receive that sentinel as it is.
		return findWidth();
	}

	public float getSpecifiedHeight() {
		return findHeight();
	}

	/**
	 * Fetches the width as specified on the element, or -1
	 * if no size is specified.
	 *
	 * @return a float
	 */
	private float findWidth() {
		BlockBox boxView = getBoxView();
		// An auto width, or a width of zero or less, counts as unspecified. So "width: 0" also
		// gives -1; any other width is converted to pixels through the view root.
		if (!boxView.getWidthLength().isAuto()) {
			if (boxView.getWidth() > 0) {
				return boxView.getViewRoot().getCssPixel(boxView.getWidth());
			}
		}
		return -1;
	}

	/**
	 * Fetches the height as specified on the element, or -1
	 * if no height is specified.
	 *
	 * @return a float
	 */
	private float findHeight() {
		BlockBox boxView = getBoxView();
		// Same rule as findWidth, applied to height: auto or a non-positive height gives -1.
		if (!boxView.getHeightLength().isAuto()) {
			if (boxView.getHeight() > 0) {
				return boxView.getViewRoot().getCssPixel(boxView.getHeight());
			}
		}
		return -1;
	}


	/**
	 * Sets the width to the CSS-specified width, if any.
	 *
	 * @param defaultWidth The default width to assign if no css width specified
	 */
	public void setWidth(float defaultWidth) {
		float specifiedWidth = findWidth();
		// The -1 sentinel is compared exactly. A CSS width of 150 px wins over a measured 200,
		// while auto width keeps the 200.
		if (specifiedWidth != -1) {
			this.width = specifiedWidth;
		} else {
			this.width = defaultWidth;
		}
	}

	/**
	 * Sets the height to the CSS-specified height, if any.
	 *
	 * @param defaultHeight The default height to assign if no css height specified
	 */
	public void setHeight(float defaultHeight) {
		float specifiedHeight = findHeight();
		// Same rule for height: an explicit positive CSS height replaces the measured default.
		if (specifiedHeight != -1) {
			this.height = specifiedHeight;
		} else {
			this.height = defaultHeight;
		}
	}

	public float getWidth3() {
		return width;
	}

	public float getHeight3() {
		return height;
	}

	public TextFont getFont2() {
		return font;
	}

	public TextFont getScaledFont() {
		TextFont font = getBoxView().getFont();
		// The box font is resized to its CSS size converted to device pixels, so the text scales
		// with the view root.
		return font.deriveSize(getBoxView().getViewRoot().getCssPixel(font.getSize2D()));
	}

	public Color getColor() {
		return formatter.getColor();
	}

	public Color getWhiteColor() {
		return formatter.getWhite();
	}

	public Insets getPaddingInsets() {
		return paddingInsets;
	}

	public int getPaddingTop2() {
		float padding = getBoxView().getPaddingTop();
		// Padding is converted to pixels and rounded to the nearest int; 2.5 becomes 3. This is
		// the form that Insets and Swing borders accept.
		return Math.round(getBoxView().getViewRoot().getCssPixel(padding));
	}

	public int getPaddingRight2() {
		float padding = getBoxView().getPaddingRight();
		return Math.round(getBoxView().getViewRoot().getCssPixel(padding));
	}

	public int getPaddingBottom2() {
		float padding = getBoxView().getPaddingBottom();
		return Math.round(getBoxView().getViewRoot().getCssPixel(padding));
	}

	public int getPaddingLeft2() {
		float padding = getBoxView().getPaddingLeft();
		return Math.round(getBoxView().getViewRoot().getCssPixel(padding));
	}

	public boolean isRoWidthAuto() {
		return roWidthAuto;
	}

	public boolean isRoHeightAuto() {
		return roHeightAuto;
	}

	public FontRenderContext getFontRenderContext2() {
		return getBoxView().getViewRoot().getFontRenderContext();
	}

	public AffineTransform getTransform2() {
		return getBoxView().getViewRoot().getTransform();
	}

	// -----------------------------------------------------------------------
	// Public Methods
	// -----------------------------------------------------------------------

	public void createControls() {
	}

	public void release() {
	}

	/**
	 * Applies style to the renderer. Subclasses must call
	 * super.applyStyle() from their implementation.
	 */
	public void applyStyle() {
		// Without a formatter no style is read, and the cached state keeps its previous values.
		if (formatter != null) {
			CSSStyleDeclarationImpl styleDecl = getBoxView().getComputedStyle();

			font = getScaledFont();
			paddingInsets.top = getPaddingTop2();
			paddingInsets.right = getPaddingRight2();
			paddingInsets.bottom = getPaddingBottom2();
			paddingInsets.left = getPaddingLeft2();
			// The field is set here, so later calls to applyTextTransform use this value and do
			// not query the style again.
			textTransform = styleDecl.getTextTransform();
			// Decorated when CSS sets any border or background, or when text-transform is empty.
			// Subclasses then draw the border through the box rather than through the Swing
			// control.
			decorated = hasBorder() || hasBackground() || StringUtils.isEmpty(textTransform);

			// A missing value counts as not auto.
			roWidthAuto = isAutoValue(styleDecl.getPropertyValueSimple(roWidthProperty));
			roHeightAuto = isAutoValue(styleDecl.getPropertyValueSimple(roHeightProperty));


		}
	}

	public abstract void layoutContent(float allocatedWidth, float allocatedHeight);

	public abstract void paint(Graphics2D g2d);

	public abstract JComponent getComponent();

	public abstract void restoreValue();

	public int getFocusPolicy() {
		// Is an internal component
		if (isXhtmlEnabled() && !isDecorated()) {
			return 2;
		} else {
			return 0;
		}
	}

	public float getBaselineOffset() {
		// The baseline sits at bottom border plus bottom padding plus a quarter of the content
		// height; a border of 2, padding of 1 and content of 16 give 2 + 1 + 4 = 7.
		return getBoxView().getBorderBottomWidth() + getBoxView().getPaddingBottom()
				+ getBoxView().getContentBoxHeight() / 4;
	}

	public boolean hasBorder() {
		ComputedCSSStyleDeclaration styleDecl = getBoxView().getComputedStyle();
		// Returns false only when all twelve border longhands (style, width and colour on four
		// sides) are "rodefault"; any other value on any one of them counts as a border.
		return !(styleDecl.getPropertyValueSimple(CssProperty.BORDER_TOP_STYLE).equalsIgnoreCase("rodefault")
				&& styleDecl.getPropertyValueSimple(CssProperty.BORDER_RIGHT_STYLE).equalsIgnoreCase("rodefault")
				&& styleDecl.getPropertyValueSimple(CssProperty.BORDER_BOTTOM_STYLE).equalsIgnoreCase("rodefault")
				&& styleDecl.getPropertyValueSimple(CssProperty.BORDER_LEFT_STYLE).equalsIgnoreCase("rodefault")
				&& styleDecl.getPropertyValueSimple(CssProperty.BORDER_TOP_WIDTH).equalsIgnoreCase("rodefault")
				&& styleDecl.getPropertyValueSimple(CssProperty.BORDER_RIGHT_WIDTH).equalsIgnoreCase("rodefault")
				&& styleDecl.getPropertyValueSimple(CssProperty.BORDER_BOTTOM_WIDTH).equalsIgnoreCase("rodefault")
				&& styleDecl.getPropertyValueSimple(CssProperty.BORDER_LEFT_WIDTH).equalsIgnoreCase("rodefault")
				&& styleDecl.getPropertyValueSimple(CssProperty.BORDER_TOP_COLOR).equalsIgnoreCase("rodefault")
				&& styleDecl.getPropertyValueSimple(CssProperty.BORDER_RIGHT_COLOR).equalsIgnoreCase("rodefault")
				&& styleDecl.getPropertyValueSimple(CssProperty.BORDER_BOTTOM_COLOR).equalsIgnoreCase("rodefault")
				&& styleDecl.getPropertyValueSimple(CssProperty.BORDER_LEFT_COLOR).equalsIgnoreCase("rodefault"));
	}

	public boolean hasBackground() {
		ComputedCSSStyleDeclaration styleDecl = getBoxView().getComputedStyle();
		// Counts as a background unless both background-color and background-image still hold
		// their default values.
		return !(styleDecl.hasDefaultValue(CssProperty.BACKGROUND_COLOR)
				&& styleDecl.hasDefaultValue(CssProperty.BACKGROUND_IMAGE));
	}

	public void applyBorder(int width, short style, Color color) {
		ViewRoot viewRoot = getBoxView().getViewRoot();
		CssLengthResolver lengthFactory = viewRoot.getLengthFactory();
		// The width is scaled by the view root's pixel conversion factor; with a factor of 1.5, a
		// width of 2 becomes a 3-pixel length on each side that still defaults.
		float scaledWidth = viewRoot.getPixelConversionFactor() * width;
		ComputedCSSStyleDeclaration styleDecl = getBoxView().getComputedStyle();

		BlockBox boxView = getBoxView();

		// Each longhand is tested on its own, so a CSS border-top-color keeps the author's colour
		// while width and style still take these defaults.
		if (styleDecl.getPropertyValueSimple(CssProperty.BORDER_TOP_WIDTH).equalsIgnoreCase("rodefault")) {
			boxView.setBorderTopLength(lengthFactory.fromPixels(scaledWidth));
		}
		if (styleDecl.getPropertyValueSimple(CssProperty.BORDER_RIGHT_WIDTH).equalsIgnoreCase("rodefault")) {
			boxView.setBorderRightLength(lengthFactory.fromPixels(scaledWidth));
		}
		if (styleDecl.getPropertyValueSimple(CssProperty.BORDER_BOTTOM_WIDTH).equalsIgnoreCase("rodefault")) {
			boxView.setBorderBottomLength(lengthFactory.fromPixels(scaledWidth));
		}
		if (styleDecl.getPropertyValueSimple(CssProperty.BORDER_LEFT_WIDTH).equalsIgnoreCase("rodefault")) {
			boxView.setBorderLeftLength(lengthFactory.fromPixels(scaledWidth));
		}
		if (styleDecl.getPropertyValueSimple(CssProperty.BORDER_TOP_STYLE).equalsIgnoreCase("rodefault")) {
			boxView.getBorderStyles().setTop(style);
		}
		if (styleDecl.getPropertyValueSimple(CssProperty.BORDER_RIGHT_STYLE).equalsIgnoreCase("rodefault")) {
			boxView.getBorderStyles().setRight(style);
		}
		if (styleDecl.getPropertyValueSimple(CssProperty.BORDER_BOTTOM_STYLE).equalsIgnoreCase("rodefault")) {
			boxView.getBorderStyles().setBottom(style);
		}
		if (styleDecl.getPropertyValueSimple(CssProperty.BORDER_LEFT_STYLE).equalsIgnoreCase("rodefault")) {
			boxView.getBorderStyles().setLeft(style);
		}
		if (styleDecl.getPropertyValueSimple(CssProperty.BORDER_TOP_COLOR).equalsIgnoreCase("rodefault")) {
			boxView.getBorderColors().setTopColor(color);
		}
		if (styleDecl.getPropertyValueSimple(CssProperty.BORDER_RIGHT_COLOR).equalsIgnoreCase("rodefault")) {
			boxView.getBorderColors().setRightColor(color);
		}
		if (styleDecl.getPropertyValueSimple(CssProperty.BORDER_BOTTOM_COLOR).equalsIgnoreCase("rodefault")) {
			boxView.getBorderColors().setBottomColor(color);
		}
		if (styleDecl.getPropertyValueSimple(CssProperty.BORDER_LEFT_COLOR).equalsIgnoreCase("rodefault")) {
			boxView.getBorderColors().setLeftColor(color);
		}
	}

	public void applyBorder(int top, int right, int bottom, int left, short style, Color color) {
		BlockBox boxView = getBoxView();
		ViewRoot viewRoot = boxView.getViewRoot();
		CssLengthResolver lengthFactory = viewRoot.getLengthFactory();
		// Same as the single-width form, but each side is scaled on its own; for example 1, 2, 1,
		// 2 at a factor of 2 gives 2, 4, 2, 4.
		float scaledTop = viewRoot.getPixelConversionFactor() * top;
		float scaledRight = viewRoot.getPixelConversionFactor() * right;
		float scaledBottom = viewRoot.getPixelConversionFactor() * bottom;
		float scaledLeft = viewRoot.getPixelConversionFactor() * left;
		ComputedCSSStyleDeclaration styleDecl = boxView.getComputedStyle();
		if (styleDecl.getPropertyValueSimple(CssProperty.BORDER_TOP_WIDTH).equalsIgnoreCase("rodefault")) {
			boxView.setBorderTopLength(lengthFactory.fromPixels(scaledTop));
		}
		if (styleDecl.getPropertyValueSimple(CssProperty.BORDER_RIGHT_WIDTH).equalsIgnoreCase("rodefault")) {
			boxView.setBorderRightLength(lengthFactory.fromPixels(scaledRight));
		}
		if (styleDecl.getPropertyValueSimple(CssProperty.BORDER_BOTTOM_WIDTH).equalsIgnoreCase("rodefault")) {
			boxView.setBorderBottomLength(lengthFactory.fromPixels(scaledBottom));
		}
		if (styleDecl.getPropertyValueSimple(CssProperty.BORDER_LEFT_WIDTH).equalsIgnoreCase("rodefault")) {
			boxView.setBorderLeftLength(lengthFactory.fromPixels(scaledLeft));
		}
		if (styleDecl.getPropertyValueSimple(CssProperty.BORDER_TOP_STYLE).equalsIgnoreCase("rodefault")) {
			boxView.getBorderStyles().setTop(style);
		}
		if (styleDecl.getPropertyValueSimple(CssProperty.BORDER_RIGHT_STYLE).equalsIgnoreCase("rodefault")) {
			boxView.getBorderStyles().setRight(style);
		}
		if (styleDecl.getPropertyValueSimple(CssProperty.BORDER_BOTTOM_STYLE).equalsIgnoreCase("rodefault")) {
			boxView.getBorderStyles().setBottom(style);
		}
		if (styleDecl.getPropertyValueSimple(CssProperty.BORDER_LEFT_STYLE).equalsIgnoreCase("rodefault")) {
			boxView.getBorderStyles().setLeft(style);
		}
		if (styleDecl.getPropertyValueSimple(CssProperty.BORDER_TOP_COLOR).equalsIgnoreCase("rodefault")) {
			boxView.getBorderColors().setTopColor(color);
		}
		if (styleDecl.getPropertyValueSimple(CssProperty.BORDER_RIGHT_COLOR).equalsIgnoreCase("rodefault")) {
			boxView.getBorderColors().setRightColor(color);
		}
		if (styleDecl.getPropertyValueSimple(CssProperty.BORDER_BOTTOM_COLOR).equalsIgnoreCase("rodefault")) {
			boxView.getBorderColors().setBottomColor(color);
		}
		if (styleDecl.getPropertyValueSimple(CssProperty.BORDER_LEFT_COLOR).equalsIgnoreCase("rodefault")) {
			boxView.getBorderColors().setLeftColor(color);
		}
	}

	/**
	 * Tests to see if the specified string is the css "auto" value.
	 *
	 * @return a boolean, true if the string is the css "auto" value.
	 */
	private boolean isAutoValue(String withText) {
		// Null-safe and case-insensitive, so "AUTO" also matches.
		return (withText != null && withText.equalsIgnoreCase("auto"));
	}

	protected void alignVertically(TextLayout2 inlineRenderer) {
		// Centres the content in the recorded height: a height of 30 and content of 17 give
		// Math.round(6.5) = 7. Content that is as tall or taller gives 0, so the offset is never
		// negative.
		if (getHeight3() > inlineRenderer.getContentHeight()) {
			verticalOffset = Math.round((getHeight3() - inlineRenderer.getContentHeight()) / 2);
		} else {
			verticalOffset = 0;
		}
	}

}
