/*
 * Adapts a BlockBox for the replaced element it hosts. It gives the element the box's style and
 * DOM element, a size in CSS pixels, and calls that invalidate and then validate the box.
 */
package com.dallator.xml.core.view.css.replacedelement;

import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.xml.core.view.UpdateLevel;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.replacedElements.ReplacedElementBox;

import java.awt.Dimension;

import org.w3c.dom.Element;

/**
 * Exposes a BlockBox to its replaced element through the ReplacedElementBox interface.
 */
public final class ReplacedElementBoxAdapter implements ReplacedElementBox {

	private final BlockBox box;

	public ReplacedElementBoxAdapter(BlockBox box) {
		this.box = box;
	}

	public BlockBox getBox() {
		return box;
	}

	@Override
	public ComputedCSSStyleDeclaration getComputedStyle() {
		return box.getComputedStyle();
	}

	/**
	 * Return the DOM element of the box.
	 */
	@Override
	public Element getDOMElement() {
		return (Element) box.getNode();
	}

	@Override
	public Dimension getBoxSize() {
		ViewRoot viewRoot = box.getViewRoot();
		// Each side of the content box is converted with getCssPixel and rounded up, so a
		// fractional result never shrinks the size.
		Dimension d = box.getContentBox().toDimension();
		d.width = (int) Math.ceil(viewRoot.getCssPixel(d.width));
		d.height = (int) Math.ceil(viewRoot.getCssPixel(d.height));
		return d;
	}

	@Override
	public void restyle() {
		// Invalidating before validate is what makes validate redo styling. This runs
		// synchronously in the caller.
		box.invalidate(UpdateLevel.NEED_STYLE);
		box.validate();
	}

	@Override
	public void relayout() {
		// This has the same invalidate-then-validate order as restyle, but at layout level.
		box.invalidate(UpdateLevel.NEED_LAYOUT);
		box.validate();
	}

	@Override
	public void repaint() {
		box.repaint();
	}
}
