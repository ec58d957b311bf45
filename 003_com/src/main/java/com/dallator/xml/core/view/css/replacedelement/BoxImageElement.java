package com.dallator.xml.core.view.css.replacedelement;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.image.CssImage;
import com.dallator.xml.replacedElements.ImageReplacedElement;
import com.dallator.xml.replacedElements.ReplacedElementBox;

import java.awt.Dimension;
import java.awt.Graphics2D;

/**
 * The image element of a box of this design: the box is handed over as a view (no layout
 * context is set), and the image is loaded, sized and painted through this design's images.
 */
final class BoxImageElement extends ImageReplacedElement {

	private ReplacedElementBox view;
	private CssImage boxImage;
	private CSSValueImpl loadedSource;

	@Override
	public void setReplacedElementView(ReplacedElementBox view) {
		this.view = view;
	}

	private BlockBox getBox() {
		return ((ReplacedElementBoxAdapter) view).getBox();
	}

	@Override
	public void updateStyle() {
		BlockBox box = getBox();
		// An image given as content takes precedence over the source property.
		CSSValueImpl source = box.getCSSContent();
		if (source == null || !source.isURI()) {
			source = box.getCSSValue(CssProperty.RO_SOURCE);
		}
		// Each layout updates the style: loading the same source again would report it loaded and
		// lay the box out again, without end.
		if (boxImage != null && source.equals(loadedSource)) {
			return;
		}
		loadedSource = source;
		boxImage = box.getViewRoot().getImageFactory().resolve(box, boxImage, source, true, CssImage.RenderContext.CONTEXT_REPLACED_ELEMENT);
	}

	@Override
	public void release() {
		if (boxImage != null) {
			boxImage.unload();
			boxImage = null;
		}
	}

	@Override
	public boolean hasImage() {
		return boxImage != null && boxImage.getWidth() > 0 && boxImage.getHeight() > 0;
	}

	@Override
	public boolean hasContent() {
		return boxImage != null;
	}

	/** The image's size in CSS pixels, 16 by 16 without an image. */
	@Override
	public float getIntrinsicWidth() {
		return hasImage() ? getBox().getViewRoot().getCssPixel(boxImage.getWidth()) : 16;
	}

	@Override
	public float getIntrinsicHeight() {
		return hasImage() ? getBox().getViewRoot().getCssPixel(boxImage.getHeight()) : 16;
	}

	@Override
	public void paintContent(Graphics2D g) {
		if (hasImage()) {
			boxImage.paint(g, 0, 0, getIntrinsicWidth(), getIntrinsicHeight());
		} else {
			Dimension size = view.getBoxSize();
			ReplacedElementManager.paintPlaceholderBorder(g, size.width, size.height, getBox());
		}
	}
}
