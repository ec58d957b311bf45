/*
 * Adapts a ReplacedElementSpec to the replaced-element interface: the spec fixes size, baseline
 * and flags, and a Renderable it creates supplies the content. updateStyle and reload rebuild the
 * renderable with a new context for the box's element, and paintContent scales it to the intrinsic
 * size.
 */
package com.dallator.xml.core.view.css.replacedobject;

import com.dallator.xml.replacedElements.AbstractReplacedElement;

import java.awt.Graphics2D;

import org.w3c.dom.Element;

public class SpecReplacedElement extends AbstractReplacedElement
{
	private final ReplacedElementSpec spec;
	private Renderable                renderable = null;

	public SpecReplacedElement(ReplacedElementSpec spec)
	{
		this.spec = spec;
	}

	@Override
	public float getIntrinsicWidth()
	{
		// A non-negative spec width wins; a negative one falls back to the renderable, then the
		// superclass. For example, a spec width of -1 with a renderable 40 wide gives 40.
		if (spec.getWidth() >= 0)
		{
			return spec.getWidth();
		}
		if (renderable != null)
		{
			return renderable.getWidth();
		}
		return super.getIntrinsicWidth();
	}

	@Override
	public float getIntrinsicHeight()
	{
		if (spec.getHeight() >= 0)
		{
			return spec.getHeight();
		}
		if (renderable != null)
		{
			return renderable.getHeight();
		}
		return super.getIntrinsicHeight();
	}

	@Override
	public int getBaseline()
	{
		// The element interface takes whole pixels.
		return Math.round(spec.getBaseline());
	}

	@Override
	public void layout(float availableWidth, float availableHeight)
	{
	}

	@Override
	public void updateStyle()
	{
		loadRenderable(false);
	}

	private void loadRenderable(boolean redraw)
	{
		renderable = spec.createRenderable(new ReplacedElementContext((Element) getBoxView().getNode(), getBoxView().getViewRoot()), redraw);
	}

	@Override
	public void paintContent(Graphics2D g)
	{
		if (renderable != null)
		{
			// Stretches the renderable's own size to the intrinsic size; a spec width of 100 over
			// a renderable 50 wide doubles x, and the transform stays on g afterwards.
			g.scale(getIntrinsicWidth() / renderable.getWidth(), getIntrinsicHeight() / renderable.getHeight());
			renderable.paint(g);
		}
		else
		{
			super.paintContent(g);
		}
	}

	public boolean isInteractive()
	{
		return spec.isInteractive();
	}

	public boolean isBookmarkable()
	{
		return spec.isBookmarkable();
	}

	public void reload()
	{
		// Passing true lets the spec tell a forced reload apart from a style update.
		loadRenderable(true);
	}
}
