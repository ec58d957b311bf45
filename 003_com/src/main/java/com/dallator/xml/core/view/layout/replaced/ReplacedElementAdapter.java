package com.dallator.xml.core.view.layout.replaced;

import com.dallator.css.dom.declarations.CascadedStyle;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.replacedElements.ReplacedElementContext;

import java.awt.Dimension;

import org.w3c.dom.Element;

/**
 * Adapter for the layout context object.
 *
 */
public final class ReplacedElementAdapter implements ReplacedElementContext {

	private final LayoutBox box;

	public ReplacedElementAdapter(LayoutBox box) {
		this.box = box;
	}

	/**
	 * Retrieves the box.
	 * @return The adapted layout box.
	 */
	public LayoutBox getBox() {
		return this.box;
	}

	@Override
	public CascadedStyle getStyleDeclaration() {
		return this.box.getBoxInfo();
	}

	@Override
	public Element getElement( ) {
		return box.getElement();
	}

	@Override
	public Dimension getSize() {
		ViewRoot viewRoot = box.getLayoutContext();
		// This finds the size of the generated object, e.g the size of barcode image
        int w = (int)Math.ceil( viewRoot.toLayoutUnits( Math.round( box.getContentWidth() ) ) );
        int h = (int)Math.ceil( viewRoot.toLayoutUnits( Math.round( box.getContentHeight() ) ) );
        return new Dimension(w, h);
	}

	@Override
	public void invalidate() {
		// Invalidation is answered with a repaint of the box.
		box.repaint();
	}
}
