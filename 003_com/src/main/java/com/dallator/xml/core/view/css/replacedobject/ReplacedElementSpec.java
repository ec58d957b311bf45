/*
 * One kind of replaced element: size, baseline, flags and a Renderable factory; negative sizes
 * count as unset.
 */
package com.dallator.xml.core.view.css.replacedobject;

public interface ReplacedElementSpec
{
	public Renderable createRenderable(ReplacedElementContext context, boolean reload);

	public float getWidth();

	public float getHeight();

	public float getBaseline();

	public boolean isInteractive();

	public boolean isBookmarkable();
}
