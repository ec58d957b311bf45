/*
 * Works out the rendered size of an svg element once and caches it until reset is called. Sources
 * are tried in turn: CSS width and height come first, from the box's computed style or, with no
 * box, from the inline style attribute. The width and height attributes apply where CSS gives no
 * length or percentage, then the viewBox aspect ratio, and finally 300 by 150. Each getter
 * triggers resolution, and applyTo writes the result back as attributes and inline style.
 */
package com.dallator.xml.core.view.css.agent;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.util.StringUtil;
import com.dallator.xml.core.view.css.BlockBox;

import org.w3c.dom.Element;

/**
 * Resolves (and sets) the size of an &lt;svg&gt; element.
 * <p>
 * Size is read from CSS, element attributes "width"/"height" and viewBox (in this order).
 */
public class SvgSizeResolver {

	private final Element element;
	private final BlockBox context;
	/**
	 * -1 marks an unresolved dimension; after resolveSize both are non-negative.
	 */
	private float width = -1;
	private float height = -1;
	/**
	 * Cleared when a dimension comes only from the viewBox with nothing to scale against, or from
	 * the 300 by 150 default.
	 */
	private boolean widthSpecified = true;
	private boolean heightSpecified = true;
	private boolean relativeToContainer = false;

	public SvgSizeResolver(Element element, BlockBox context) {
		this.element = element;
		this.context = context;
	}

	private void resolveSize() {
		// A full run always leaves both set, so later calls return at once until reset.
		if (this.width >= 0 && this.height >= 0) {
			return;
		}

		CSSValueImpl cssWidth = null;
		CSSValueImpl cssHeight = null;
		if (this.context != null) {
			cssWidth = this.context.getComputedStyle().getPropertyCSSValueSimple(CssProperty.WIDTH);
			cssHeight = this.context.getComputedStyle().getPropertyCSSValueSimple(CssProperty.HEIGHT);
		} else {
			String style = this.element.getAttribute("style");
			if (!StringUtil.isEmpty(style)) {
				CSSStyleDeclarationImpl decl = new CSSStyleDeclarationImpl();
				decl.setCssText(style);
				cssWidth = decl.getPropertyCSSValueSimple(CssProperty.WIDTH);
				cssHeight = decl.getPropertyCSSValueSimple(CssProperty.HEIGHT);
			}
		}
		// An attribute replaces CSS only when CSS gives no length or percentage; for example,
		// width: auto with width="200" gives 200.
		if (cssWidth == null || !cssWidth.isLengthOrPercentage()) {
			String attrWidth = this.element.getAttribute("width");
			if (!StringUtil.isEmpty(attrWidth)) {
				cssWidth = new CSSValueImpl(attrWidth);
			}
		}
		if (cssHeight == null || !cssHeight.isLengthOrPercentage()) {
			String attrHeight = this.element.getAttribute("height");
			if (!StringUtil.isEmpty(attrHeight)) {
				cssHeight = new CSSValueImpl(attrHeight);
			}
		}
		if (cssWidth != null) {
			if (cssWidth.isPercentage()) {
				// Percentages need a box whose containing block has a definite width; otherwise
				// the width stays unresolved for the later steps to fill.
				if (context != null && this.context.hasCBWithDefiniteSize(this.relativeToContainer, false)) {
					this.width = this.context.getContainingBlock().width * cssWidth.getRawFloatValue() / 100;
				}
			} else if (cssWidth.isNumber()) {
				this.width = cssWidth.getRawFloatValue();
			} else {
				// Relative lengths are converted with the box's computed style; without a box they
				// are not absolute and leave the width unresolved.
				if (context != null && cssWidth.isRelativeLength()) {
					cssWidth = cssWidth.getAbsoluteLengthValue(new ComputedCSSStyleDeclaration.StyleDeclarationRelativeResolver(this.context.getComputedStyle()));
				}
				if (cssWidth.isAbsoluteLength()) {
					this.width = cssWidth.getFloatValue((short) 5);
				}
			}
		}

		if (cssHeight != null) {
			if (cssHeight.isPercentage()) {
				if (context != null && this.context.hasCBWithDefiniteSize(this.relativeToContainer, true)) {
					this.height = this.context.getContainingBlock().height * cssHeight.getRawFloatValue() / 100;
				}
			} else if (cssHeight.isNumber()) {
				this.height = cssHeight.getRawFloatValue();
			} else {
				if (context != null && cssHeight.isRelativeLength()) {
					cssHeight = cssHeight.getAbsoluteLengthValue(new ComputedCSSStyleDeclaration.StyleDeclarationRelativeResolver(this.context.getComputedStyle()));
				}
				if (cssHeight.isAbsoluteLength()) {
					this.height = cssHeight.getFloatValue((short) 5);
				}
			}
		}

		if (this.width >= 0 && this.height >= 0) {
			return;
		}

		String viewBox = this.element.getAttribute("viewBox");
		if (!StringUtil.isEmpty(viewBox)) {
			try {
				// Splits on commas or whitespace and uses the last two numbers, so '0 0 100 50'
				// and '0,0,100,50' both give 100 by 50; too few parts or a bad number throws and
				// is ignored.
				String[] viewBoxParts = viewBox.trim().split("(\\s*,\\s*|\\s+)");
				float viewBoxWidth = Float.parseFloat(viewBoxParts[viewBoxParts.length - 2]);
				float viewBoxHeight = Float.parseFloat(viewBoxParts[viewBoxParts.length - 1]);
				if (viewBoxWidth > 0 && viewBoxHeight > 0) {
					// Keeps the viewBox ratio: width 200 with a 100 by 50 viewBox gives height
					// 100.
					if (this.width >= 0) {
						this.height = this.width * viewBoxHeight / viewBoxWidth;
					} else if (this.height >= 0) {
						this.width = this.height * viewBoxWidth / viewBoxHeight;
					} else if (context != null && this.context.hasCBWithDefiniteSize(this.relativeToContainer, false)) {
						this.width = this.context.getContainingBlock().width;
						this.height = this.width * viewBoxHeight / viewBoxWidth;
					} else {
						this.width = viewBoxWidth;
						this.height = viewBoxHeight;
						this.widthSpecified = false;
						this.heightSpecified = false;
					}
				}
			} catch (Exception ex) {
				//	No need to do anything here...
			}
		}
		// A dimension still negative here, including a negative number taken from CSS or an
		// attribute, falls back to 300 wide or 150 high and is flagged unspecified.
		if (this.width < 0) {
			this.widthSpecified = false;
			this.width = 300;
		}
		if (this.height < 0) {
			this.heightSpecified = false;
			this.height = 150;
		}
	}

	/**
	 * Forces the next getter to resolve again; relativeToContainer goes to the containing block
	 * checks for percentages and viewBox scaling.
	 */
	public void reset(boolean relativeToContainer) {
		this.width = -1;
		this.height = -1;
		this.widthSpecified = true;
		this.heightSpecified = true;
		this.relativeToContainer = relativeToContainer;
	}

	public float getWidth() {
		resolveSize();
		return this.width;
	}

	public float getHeight() {
		resolveSize();
		return this.height;
	}

	public boolean isWidthSpecified() {
		resolveSize();
		return this.widthSpecified;
	}

	public boolean isHeightSpecified() {
		resolveSize();
		return this.heightSpecified;
	}

	public void applyTo(Element svg) {
		resolveSize();
		svg.setAttribute("width", this.width + "px");
		svg.setAttribute("height", this.height + "px");
		// Existing declarations are kept and ended with ';', so 'fill:red' becomes 'fill:red;
		// width: 300.0px; height: 150.0px'.
		String style = svg.getAttribute("style").trim();
		StringBuilder buf = new StringBuilder(style.length() + 32);
		if (!style.isEmpty()) {
			buf.append(style);
			if (!style.endsWith(";")) {
				buf.append(";");
			}
			buf.append(" ");
		}
		buf.append("width: ").append(this.width).append("px; ");
		buf.append("height: ").append(this.height).append("px");
		svg.setAttribute("style", buf.toString());
		// An existing viewBox is left alone; otherwise one spanning exactly the resolved width and
		// height is added.
		if (StringUtil.isEmpty(svg.getAttribute("viewBox"))) {
			svg.setAttribute("viewBox", "0 0 " + this.width + " " + this.height);
		}
	}
}
