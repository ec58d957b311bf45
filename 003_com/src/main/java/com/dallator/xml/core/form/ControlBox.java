package com.dallator.xml.core.form;

import com.ibm.icu.lang.UCharacter;
import com.ibm.icu.util.ULocale;
import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.dom.declarations.CascadedStyle;
import com.dallator.util.TextUtils;
import com.dallator.util.dom.NodeUtils;
import com.dallator.util.font.RenderableFont;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.LengthFactory;
import com.dallator.xml.core.view.layout.ViewRoot;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;

import javax.swing.JComponent;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Base box for a form control. It wraps one FormElement and caches style-derived state (font,
 * padding, text transform, decoration, auto sizing) that applyStyle refreshes. Subclasses build
 * Swing components when hasLayout() is true and a TextBlock otherwise. The fields of the other
 * mode stay null, so every method must branch on hasLayout() the same way.
 */
public abstract class ControlBox {

	public ControlBox(FormElement context) {
		this.context = context;
	}


	protected FormElement context = null;

	public FormElement getContext() {
		return context;
	}


	/**
	 * Returns the enclosing {@link FormManager}.
	 */
	public FormManager getLayoutState() {
		return context.getXhtmlModule();
	}

	/**
	 * False without a context or without a FormManager. Only then does the manager's enabled flag
	 * decide. This choice selects the native Swing path over the inline text block path in
	 * subclasses.
	 */
	public boolean hasLayout() {
		if (context != null) {
			FormManager state = context.getXhtmlModule();
			if (state != null) return state.getEnabled();
		}
		return false;
	}

	public LayoutBox getBoxStyle() {
		return context.getPageContext();
	}


	public Element getElement() {
		return context.getElement2();
	}

	public Node getNode() {
		return context.getForm();
	}


	public void setAttribute(String name, String value) {
		context.setAttribute(name, value);
	}

	public String getAttribute(String name, String defaultValue) {
		return context.getAttribute(name, defaultValue);
	}

	public int getIntAttribute(String name, int defaultValue, int relval) {
		return context.getIntAttribute(name, defaultValue, relval);
	}

	public void clearAttribute(String name) {
		context.removeAttribute(name);
	}

	public boolean isDecorated() {
		return decorated;
	}


	public String getTextContent() {
		return NodeUtils.getTextContentOrEmpty(getElement());
	}

	/**
	 * Determines the value of the control as it should be displayed by
	 * stripping off the enclosing whitespace from the text content.
	 */
	public String getTrimmedText(boolean modifiable) {
		String content = NodeUtils.getTextContentOrEmpty(getElement());
		return content != null ? content.trim() : null;
	}


	/**
	 * Applies the text transformation according to the
	 * <code>text-transform</code> CSS property.
	 */
	protected String transformText(String text) {
		// Falls back to the box style when applyStyle has not run yet. applyStyle overwrites this
		// with the cascaded value, so the first call to either one fixes the keyword until the
		// next applyStyle.
		if (textTransform == null) {
			textTransform = getBoxStyle().getIdentValueOrInitial(CssProperty.TEXT_TRANSFORM);
		}
		if (textTransform != CssKeyword.NONE) {
			if (textTransform == CssKeyword.UPPERCASE) {
				// A fixed US locale keeps case mapping independent of the JVM default locale. For
				// example, a Turkish default would otherwise map "i" to a dotted capital I.
				return UCharacter.toUpperCase(ULocale.US, text);
			}
			else if (textTransform == CssKeyword.LOWERCASE) {
				return UCharacter.toLowerCase(ULocale.US, text);
			}
			else if (textTransform == CssKeyword.CAPITALIZE) {
				return TextUtils.toTitleCase(text);
			}
		}
		return text;
	}


	private float minWidth = 0;
	private float minHeight = 0;


	/**
	 * Determines the minimum extent by evaluating the corresponding <code>width</code> CSS property.
	 */
	public float getMinWidth() {
		return resolveMinWidth();
	}

	/**
	 * Determines the minimum extent by evaluating the corresponding <code>height</code> CSS property.
	 */
	public float getMinHeight() {
		return resolveMinHeight();
	}


	/**
	 * Returns -1 when width is auto or the computed width is not positive. Otherwise it returns
	 * the computed width converted to pixels. setMinWidth treats -1 as "no CSS width".
	 */
	private float resolveMinWidth() {
		LayoutBox s = getBoxStyle();
		if (!s.getWidthLength().isAuto() && s.getComputedWidth() > 0) {
			return s.getLayoutContext().toPixels(s.getComputedWidth());
		}
		return -1;
	}

	private float resolveMinHeight() {
		LayoutBox s = getBoxStyle();
		if (!s.getHeightLength().isAuto() && s.getComputedHeight() > 0) {
			return s.getLayoutContext().toPixels(s.getComputedHeight());
		}
		return -1;
	}


	/**
	 * Sets the minimum width that this button can be effectively resized to.
	 */
	public void setMinWidth(float minWidth) {
		// An explicit CSS width always wins over the measured value passed in. The argument is
		// kept only when the resolver returns -1. For example, width:auto with a measured 80
		// stores 80, while a computed 120 stores 120 whatever is passed.
		float ret = resolveMinWidth();
		if (ret != -1) this.minWidth = ret;
		else this.minWidth = minWidth;
	}

	/**
	 * Sets the minimum height that this button can be effectively resized to.
	 */
	public void setMinHeight(float minHeight) {
		// Same rule as setMinWidth: a positive non-auto CSS height overrides the measured height.
		float ret = resolveMinHeight();
		if (ret != -1) this.minHeight = ret;
		else this.minHeight = minHeight;
	}


	/**
	 * Determines the minimum height that this button can be effectively resized to.
	 */
	public float getEffectiveMinHeight() {
		return minHeight;
	}

	/**
	 * Determines the minimum width that this button can be effectively resized to.
	 */
	public float getEffectiveMinWidth() {
		return minWidth;
	}


	private RenderableFont bounds = null;

	public RenderableFont getBounds() {
		return bounds;
	}

	public RenderableFont computeBounds() {
		RenderableFont font = getBoxStyle().getFontMetrics();
		// The style's font size is converted to pixels by the layout context, so the returned font
		// matches the scaled layout.
		return font.deriveSize(getBoxStyle().getLayoutContext().toPixels(font.getSize()));
	}


	public Color getForeground() {
		return context.getBlackColor();
	}

	public Color getBackground() {
		return context.getWhiteColor();
	}


	/**
	 * The internal padding.
	 */
	private Insets padding = new Insets(0, 0, 0, 0);

	public Insets getPadding() {
		return padding;
	}

	/**
	 * Reads the padding-top of the box style, converts it to pixels and rounds it to the nearest
	 * int.
	 */
	public int getMarginTop() {
		float pad = getBoxStyle().getPaddingTop();
		return Math.round(getBoxStyle().getLayoutContext().toPixels(pad));
	}

	public int getMarginRight() {
		float pad = getBoxStyle().getPaddingRight();
		return Math.round(getBoxStyle().getLayoutContext().toPixels(pad));
	}

	public int getMarginBottom() {
		float pad = getBoxStyle().getPaddingBottom();
		return Math.round(getBoxStyle().getLayoutContext().toPixels(pad));
	}

	public int getMarginLeft() {
		float pad = getBoxStyle().getPaddingLeft();
		return Math.round(getBoxStyle().getLayoutContext().toPixels(pad));
	}


	private boolean decorated = false;

	private boolean autoWidth = false;

	public boolean isAutoWidth() {
		return autoWidth;
	}

	private boolean autoHeight = false;
	public boolean isAutoHeight() {
		return autoHeight;
	}


	public FontRenderContext getFontRenderContext() {
		return getBoxStyle().getLayoutContext().getFontRenderContext();
	}

	public AffineTransform getTransform() {
		return getBoxStyle().getLayoutContext().getViewTransform();
	}


	/**
	 * Used as text baseline or glyph position.
	 *
	 * @see #adjustBaseline(TextBlock)
	 */
	protected int borderOffset = 0;

	public void initComponents() {
	}

	public void resetComponents() {
	}


	/**
	 * Prepares the UI component according to its CSSLayout attributes.
	 */
	public void applyStyle() {
		// Without a context nothing is refreshed and all cached values keep their previous state.
		// Subclasses call this first and then read getBounds(), getPadding() and isDecorated().
		if (context != null) {
			CascadedStyle sec = getBoxStyle().getBoxInfo();

			// update internal appearance
			bounds = computeBounds();

			// The Insets object is updated in place, so references obtained earlier from
			// getPadding() see the new values.
			padding.top = getMarginTop();
			padding.right = getMarginRight();
			padding.bottom = getMarginBottom();
			padding.left = getMarginLeft();

			// Must be assigned before decorated is computed, because decorated reads it.
			textTransform = sec.getValue(CssProperty.TEXT_TRANSFORM).getIdentValue(CssKeyword.NONE);

			// Any authored border, background or text transform switches the control to CSS-drawn
			// appearance. Subclasses then drop the native Swing border and opacity.
			decorated = hasBorder() || hasBackground() || textTransform != CssKeyword.NONE;

			autoWidth = sec.getValue(CssProperty.RO_WIDTH).isIdentValue(CssKeyword.AUTO);
			autoHeight = sec.getValue(CssProperty.RO_HEIGHT).isIdentValue(CssKeyword.AUTO);
		}
	}


	public abstract void layoutSize(float availWidth, float availHeight);


	public abstract void paint(Graphics2D g);


	public abstract JComponent getComponent();


	/**
	 * Refreshes the content of this button. (Hook)
	 */
	public abstract void refreshContent();


	/**
	 * Returns 2 only for an enabled native control without CSS decoration, and 0 in every other
	 * case.
	 */
	public int getBaselineState() {
		if (hasLayout() && !isDecorated()) return 2;
		else return 0;
	}


	public float getContentHeight() {
		return getBoxStyle().getMarginBottomValue() +
			getBoxStyle().getEndMargin() +
			getBoxStyle().getPaddingBottom() +
			getBoxStyle().getContentHeight() / 4.0F;
	}


	/**
	 * True as soon as any one of the twelve per-side width, style or color properties is not
	 * RODEFAULT.
	 */
	public boolean hasBorder() {
		CascadedStyle sec = getBoxStyle().getBoxInfo();
		return !(sec.getValue(CssProperty.BORDER_TOP_STYLE).isIdentValue(CssKeyword.RODEFAULT) &&
				sec.getValue(CssProperty.BORDER_RIGHT_STYLE).isIdentValue(CssKeyword.RODEFAULT) &&
				sec.getValue(CssProperty.BORDER_BOTTOM_STYLE).isIdentValue(CssKeyword.RODEFAULT) &&
				sec.getValue(CssProperty.BORDER_LEFT_STYLE).isIdentValue(CssKeyword.RODEFAULT) &&
				sec.getValue(CssProperty.BORDER_TOP_WIDTH).isIdentValue(CssKeyword.RODEFAULT) &&
				sec.getValue(CssProperty.BORDER_RIGHT_WIDTH).isIdentValue(CssKeyword.RODEFAULT) &&
				sec.getValue(CssProperty.BORDER_BOTTOM_WIDTH).isIdentValue(CssKeyword.RODEFAULT) &&
				sec.getValue(CssProperty.BORDER_LEFT_WIDTH).isIdentValue(CssKeyword.RODEFAULT) &&
				sec.getValue(CssProperty.BORDER_TOP_COLOR).isIdentValue(CssKeyword.RODEFAULT) &&
				sec.getValue(CssProperty.BORDER_RIGHT_COLOR).isIdentValue(CssKeyword.RODEFAULT) &&
				sec.getValue(CssProperty.BORDER_BOTTOM_COLOR).isIdentValue(CssKeyword.RODEFAULT) &&
				sec.getValue(CssProperty.BORDER_LEFT_COLOR).isIdentValue(CssKeyword.RODEFAULT));
	}

	public boolean hasBackground() {
		CascadedStyle sec = getBoxStyle().getBoxInfo();
		return !(sec.isMissingOrInherit(CssProperty.BACKGROUND_COLOR) &&
				sec.isMissingOrInherit(CssProperty.BACKGROUND_IMAGE));
	}


	/**
	 * Sets the border width for all sides, applies the given border style
	 * to all sides, and sets the all border sides to the same color. Only
	 * those properties that have not initially been set are affected.
	 *
	 * @param width The border width, scaled by the layout context.
	 */
	public void applyBorder(int width, CssKeyword style, Color color) {
		LayoutBox s = getBoxStyle();
		ViewRoot factory = s.getLayoutContext();
		LengthFactory c = factory.getContextLengthFactory();
		// The given width is multiplied by the layout context factor before it becomes a pixel
		// length. For example, a factor of 1.5 and a width of 2 give 3 px.
		float scaledWidth = factory.getScaleFactor() * width;

		CascadedStyle sec = s.getBoxInfo();

		// borders
		if (sec.getValue(CssProperty.BORDER_TOP_WIDTH).isIdentValue(CssKeyword.RODEFAULT))
			s.setBorderTop(c.ofPixels(scaledWidth));
		if (sec.getValue(CssProperty.BORDER_RIGHT_WIDTH).isIdentValue(CssKeyword.RODEFAULT))
			s.setBorderRight(c.ofPixels(scaledWidth));
		if (sec.getValue(CssProperty.BORDER_BOTTOM_WIDTH).isIdentValue(CssKeyword.RODEFAULT))
			s.setBorderBottom(c.ofPixels(scaledWidth));
		if (sec.getValue(CssProperty.BORDER_LEFT_WIDTH).isIdentValue(CssKeyword.RODEFAULT))
			s.setBorderLeft(c.ofPixels(scaledWidth));

		// border styles
		if (sec.getValue(CssProperty.BORDER_TOP_STYLE).isIdentValue(CssKeyword.RODEFAULT))
			s.getBorderStyles().setTop(style);
		if (sec.getValue(CssProperty.BORDER_RIGHT_STYLE).isIdentValue(CssKeyword.RODEFAULT))
			s.getBorderStyles().setRight(style);
		if (sec.getValue(CssProperty.BORDER_BOTTOM_STYLE).isIdentValue(CssKeyword.RODEFAULT))
			s.getBorderStyles().setBottom(style);
		if (sec.getValue(CssProperty.BORDER_LEFT_STYLE).isIdentValue(CssKeyword.RODEFAULT))
			s.getBorderStyles().setLeft(style);

		// border colors
		if (sec.getValue(CssProperty.BORDER_TOP_COLOR).isIdentValue(CssKeyword.RODEFAULT))
			s.getBorderColors().setTopLeftColor(color);
		if (sec.getValue(CssProperty.BORDER_RIGHT_COLOR).isIdentValue(CssKeyword.RODEFAULT))
			s.getBorderColors().setTopRightColor(color);
		if (sec.getValue(CssProperty.BORDER_BOTTOM_COLOR).isIdentValue(CssKeyword.RODEFAULT))
			s.getBorderColors().setBottomLeftColor(color);
		if (sec.getValue(CssProperty.BORDER_LEFT_COLOR).isIdentValue(CssKeyword.RODEFAULT))
			s.getBorderColors().setBottomRightColor(color);
	}


	/**
	 * Sets the border widths for each side, applies the given border style
	 * to all sides, and sets the all border sides to the same color. Only
	 * those properties that have not initially been set are affected.
	 */
	public void applyBorderSides(int top, int right, int bottom, int left,
									CssKeyword style, Color color) {
		LayoutBox s = getBoxStyle();
		ViewRoot factory = s.getLayoutContext();
		LengthFactory c = factory.getContextLengthFactory();
		float scaledTop = factory.getScaleFactor() * top;
		float scaledRight = factory.getScaleFactor() * right;
		float scaledBottom = factory.getScaleFactor() * bottom;
		float scaledLeft = factory.getScaleFactor() * left;

		CascadedStyle sec = s.getBoxInfo();

		// borders
		if (sec.getValue(CssProperty.BORDER_TOP_WIDTH).isIdentValue(CssKeyword.RODEFAULT))
			s.setBorderTop(c.ofPixels(scaledTop));
		if (sec.getValue(CssProperty.BORDER_RIGHT_WIDTH).isIdentValue(CssKeyword.RODEFAULT))
			s.setBorderRight(c.ofPixels(scaledRight));
		if (sec.getValue(CssProperty.BORDER_BOTTOM_WIDTH).isIdentValue(CssKeyword.RODEFAULT))
			s.setBorderBottom(c.ofPixels(scaledBottom));
		if (sec.getValue(CssProperty.BORDER_LEFT_WIDTH).isIdentValue(CssKeyword.RODEFAULT))
			s.setBorderLeft(c.ofPixels(scaledLeft));

		// border styles
		if (sec.getValue(CssProperty.BORDER_TOP_STYLE).isIdentValue(CssKeyword.RODEFAULT))
			s.getBorderStyles().setTop(style);
		if (sec.getValue(CssProperty.BORDER_RIGHT_STYLE).isIdentValue(CssKeyword.RODEFAULT))
			s.getBorderStyles().setRight(style);
		if (sec.getValue(CssProperty.BORDER_BOTTOM_STYLE).isIdentValue(CssKeyword.RODEFAULT))
			s.getBorderStyles().setBottom(style);
		if (sec.getValue(CssProperty.BORDER_LEFT_STYLE).isIdentValue(CssKeyword.RODEFAULT))
			s.getBorderStyles().setLeft(style);

		// border colors
		if (sec.getValue(CssProperty.BORDER_TOP_COLOR).isIdentValue(CssKeyword.RODEFAULT))
			s.getBorderColors().setTopLeftColor(color);
		if (sec.getValue(CssProperty.BORDER_RIGHT_COLOR).isIdentValue(CssKeyword.RODEFAULT))
			s.getBorderColors().setTopRightColor(color);
		if (sec.getValue(CssProperty.BORDER_BOTTOM_COLOR).isIdentValue(CssKeyword.RODEFAULT))
			s.getBorderColors().setBottomLeftColor(color);
		if (sec.getValue(CssProperty.BORDER_LEFT_COLOR).isIdentValue(CssKeyword.RODEFAULT))
			s.getBorderColors().setBottomRightColor(color);
	}

	/**
	 * Aligns the text vertically by setting the base line or glyph position offset slightly.
	 *
	 * @param textBox Determines the textual content.
	 */
	protected void adjustBaseline(TextBlock textBox) {
		// Centers the text in the effective minimum height; the offset is never negative. For
		// example, a minimum height of 24 and a text height of 17 give round(3.5) = 4.
		if (getEffectiveMinHeight() > textBox.getTotalHeight()) {
			borderOffset = Math.round((getEffectiveMinHeight() - textBox.getTotalHeight()) / 2);
		}
		else {
			borderOffset = 0;
		}
	}



	/**
	 * The text transformation that was applied to this field.
	 */
	protected CssKeyword textTransform = null;

}
