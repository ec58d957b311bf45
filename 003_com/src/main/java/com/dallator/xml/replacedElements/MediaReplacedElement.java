package com.dallator.xml.replacedElements;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.util.StringUtils;
import com.dallator.util.css.CssValueUtil;
import com.dallator.util.dom.NodeUtils;
import com.dallator.w3c.dom.css.CSSValue;
import com.dallator.xml.core.util.CssColorConverter;
import com.dallator.xml.core.view.css.CssValue;
import com.dallator.xml.core.view.css.BlockBox;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import org.w3c.dom.Node;

/** <p>An abstract definition of replaced elements related to media (video, audio)
 *	which support a preview of the source data.</p>
 *  <p>Implementing classes provide the media specific sizes and the overlay painting.</p>
 */
public abstract class MediaReplacedElement extends AbstractReplacedElement {

    protected CssValue specifiedWidth;
    protected CssValue specifiedHeight;

    protected String sourceUrl = null;
    protected boolean controlsVisible = false;

    @Override
	public void updateStyle() {
		CSSValueImpl urls = getSourceValue();
		if (urls != null) {
			sourceUrl = urls.getStringValue();
		}
		
		controlsVisible = hasControls(getControlsValue());
	}

    /** Returns the css value of the source property, or null if it is not usable.
     *  A value list is joined into a single url value. */
	protected CSSValueImpl getSourceValue() {
		// check for "source" property addition.
		CSSValueImpl value = getCssValue(CssProperty.RO_SOURCE);
		// TODO: throw proper error in case of no valid URI
		if (!CssValueUtil.isNotNumber(value)){
			// A numeric or unusable source value yields null, and updateStyle then leaves the
			// previous sourceUrl unchanged.
			return null;
		} else {
			// TODO optimize to prefer the first referenced source file!
			if (value != null && value.isValueList() == true) {
				value = joinSourceUrls(value);
			}
		}
		return value;
	}

	protected CSSValueImpl buildSourceChildValue() {
		Node sourceNode = NodeUtils.findChildByLocalName(getReplacedElementView().getDOMElement(), "source", false);
		// TODO deal with source foreign namespace prefix: xhtml:source
		String uri = NodeUtils.getAttribute(sourceNode, "src", "", false);
		CSSValueImpl value = new CSSValueImpl("url(" + uri + ")");
		return value;
	}
    
    /**
	 * Returns the css value of the controls property.
	 */
	protected CSSValueImpl getControlsValue() {
		return getCssValue(CssProperty.RO_CONTROLS);
	}

	protected boolean hasControls(CSSValueImpl value) {
		return CssValueUtil.isNotNumber(value) && value.getStringValue() != null;
	}

	@Override
	public float getIntrinsicWidth() {
		float result = -1;
		// Media dimensions are only consulted when there is no source URL; after that come the
		// specified size, the default, and finally the inherited size. A negative result means "no
		// value".
		if (StringUtils.isEmpty(sourceUrl)) {
			result = getMediaWidth();
			if (result >= 0) return result;
		}
		result = getSpecifiedWidth();
		if (result >= 0) return result;

		result = getDefaultWidth();
		if (result >= 0) return result;
        
        // fallback: the inherited intrinsic width.
		return getBaseWidth();
	}

	@Override
	public float getIntrinsicHeight() {
		float result = -1;
		if (StringUtils.isEmpty(sourceUrl)) {
			result = getMediaHeight();
			if (result >= 0) return result;
		}
		result = getSpecifiedHeight();
		if (result >= 0) return result;
			
		result = getDefaultHeight();
		if (result >= 0) return result;
		
		// fallback: the inherited intrinsic height.
		return getBaseHeight();
	}
	
	protected abstract float getMediaWidth();

	protected abstract float getMediaHeight();

	protected float getSpecifiedWidth() {
		if (specifiedWidth != null) {
			// The specified number is converted to CSS pixels at the current resolution.
			return getViewRoot().getCssPixel(this.specifiedWidth.number);
		}
		return -1;
	}
	protected float getSpecifiedHeight() {
		if (specifiedHeight != null) {
			return getViewRoot().getCssPixel(this.specifiedHeight.number);
		}
		return -1;
	}

	protected abstract float getDefaultWidth();
	protected abstract float getDefaultHeight();

	/**
	 * Simple abstraction to retrieve the super-chain intrinsic width/height in case
	 * no alternative exists.
	 */
	protected float getBaseWidth() {
		return super.getIntrinsicWidth();
	}
	protected float getBaseHeight() {
		return super.getIntrinsicHeight();
	}

    /** 
     * Joins the 'value' strings of the loadable CSSValue list items into one url value.
     */
	private CSSValueImpl joinSourceUrls(CSSValueImpl valueList) {
		int listLength = valueList.getLength();
		if (listLength > 0) {
			StringBuilder buf = new StringBuilder();
			// Only loadable entries are appended, with no separator, so several URLs run into one
			// string; a list with no loadable entries gives "url()".
			for (int i = 0; i < listLength; i++) {
				CSSValue value = valueList.item(i);
				if (value instanceof CSSValueImpl) {
					CSSValueImpl uriValue = (CSSValueImpl) value;
					if (uriValue.isLoadableDestination()) {
						buf.append(uriValue.getStringValue());
					}
				}
			}
			return new CSSValueImpl("url(" + buf.toString() + ")");
		}
		// return empty value list 
		return valueList;
	}

	@Override
	public boolean supportsPreview() {
		return true;
	}

    public String getSourceFile() {
        return this.sourceUrl; 
    }

    abstract class MediaPainter {
		protected MediaReplacedElement owner;
		
		public MediaPainter(MediaReplacedElement owner) {
			this.owner = owner;
		}

		public final void paintPlaceholder(Graphics2D graphics) {
			BlockBox boxView = owner.getBoxView();
			CssColorConverter colorConverter = boxView.getViewRoot().getColorConverter();

			float w = boxView.getContentBoxWidth();
			float h = boxView.getContentBoxHeight();

			graphics.setColor(colorConverter.parseColor("black"));
			graphics.fill(new Rectangle2D.Float(0, 0, w, h));
		}
		
		public final void paintMediaOVerlay(Graphics2D graphics) {
			BlockBox boxView = owner.getBoxView();
			float w = boxView.getContentBoxWidth();
			float h = boxView.getContentBoxHeight();

			if (!StringUtils.isEmpty(owner.getSourceFile())) {
				drawSourceOverlay(graphics, w, h, owner.getSourceFile());
			}

			// The controls overlay is drawn after the source overlay, so it ends up on top.
			if (owner.controlsVisible) {
				drawPlaceholderOverlay(graphics, w, h);
			}
		}
		
		protected abstract void drawPlaceholderOverlay(Graphics2D graphics, float width, float height);
		protected abstract void drawSourceOverlay(Graphics2D graphics, float width, float height, String sourceURI);
	}

}
