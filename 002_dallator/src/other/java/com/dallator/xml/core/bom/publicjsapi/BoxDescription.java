package com.dallator.xml.core.bom.publicjsapi;

import com.dallator.xml.core.model.dom.html.HTMLElementImpl;
import com.dallator.xml.core.view.css.BoxView;

import java.awt.Rectangle;

/**
 * Provide an internal description of the location of a view box. 
 */
public class BoxDescription extends PageDescription
{

	private final HTMLElementImpl.ClientRect borderRectInPage;

	private final HTMLElementImpl.ClientRect contentRectInPage;

	private final HTMLElementImpl.ClientRect marginRectInPage;

	private final HTMLElementImpl.ClientRect paddingRectInPage;

	private final PageDescription pageDescription;

	/**
	 * Call used for inline fragments.
	 * 
	 * @param marginRectangle
	 *          Relative to exposed content rectangle of the container boxview.
	 * @param borderRectangle
	 *          Relative to exposed content rectangle of the container boxview.
	 * @param paddingRectangle
	 *          Relative to exposed content rectangle of the container boxview.
	 * @param contentRectangle
	 *          Relative to exposed content rectangle of the container boxview.
	 * @param container
	 *          Container that provides the rectangles for the relative rectangles and compute
	 *          the absolute rectangles
	 * @param paged
	 *           Description of the page that is container contained in.
	 */
	public BoxDescription(final Rectangle marginRectangle, final Rectangle borderRectangle, final Rectangle paddingRectangle, final Rectangle contentRectangle,
						final BoxView container, final PageDescription paged)
	{
		// Fields inherited from PageDescription hold the rectangles relative to the container's
		// content box, in CSS pixels, while the InPage fields below hold them relative to the
		// container's margin box.
		super(container.getIndex(), //
				toClientRect(marginRectangle, container, RectangleType.CONTENT), //
				toClientRect(borderRectangle, container, RectangleType.CONTENT), //
				toClientRect(paddingRectangle, container, RectangleType.CONTENT), //
				toClientRect(contentRectangle, container, RectangleType.CONTENT));
		// The same input rectangles, now offset from the container's margin box; only the
		// reference origin changes, width and height stay the same.
		marginRectInPage = toClientRect(marginRectangle, container, RectangleType.MARGIN);
		borderRectInPage = toClientRect(borderRectangle, container, RectangleType.MARGIN);
		paddingRectInPage = toClientRect(paddingRectangle, container, RectangleType.MARGIN);
		contentRectInPage = toClientRect(contentRectangle, container, RectangleType.MARGIN);
		pageDescription = paged;
	}

	/**
	 * Call for use for boxes not associated with inline fragments. 
	 * 
	 * @param model
	 *          Model box providing the absolute rectangles
	 * @param container
	 *          Container box providing the reference point for relative rectangles.
	 * @param paged
	 *          Description of the page where container is located.
	 */
	public BoxDescription(final BoxView model, final BoxView container, final PageDescription paged)
	{
		// The model's four rectangles are expressed relative to the container's content box, so
		// the inherited getters give container-local coordinates.
		super(container.getIndex(), //
				computeClientRect(model, RectangleType.MARGIN, container, RectangleType.CONTENT), //
				computeClientRect(model, RectangleType.BORDER, container, RectangleType.CONTENT), //
				computeClientRect(model, RectangleType.PADDING, container, RectangleType.CONTENT), //
				computeClientRect(model, RectangleType.CONTENT, container, RectangleType.CONTENT));
		// The page-relative variants use the container's margin box as origin; for a container
		// whose margin box starts at 10 and content box at 30, an x of 50 gives 20 above and 40
		// here, before conversion to CSS pixels.
		marginRectInPage = computeClientRect(model, RectangleType.MARGIN, container, RectangleType.MARGIN);
		borderRectInPage = computeClientRect(model, RectangleType.BORDER, container, RectangleType.MARGIN);
		paddingRectInPage = computeClientRect(model, RectangleType.PADDING, container, RectangleType.MARGIN);
		contentRectInPage = computeClientRect(model, RectangleType.CONTENT, container, RectangleType.MARGIN);
		pageDescription = paged;
	}

	public HTMLElementImpl.ClientRect getBorderRectInPage()
	{
		return borderRectInPage;
	}

	public HTMLElementImpl.ClientRect getContentRectInPage()
	{
		return contentRectInPage;
	}

	public HTMLElementImpl.ClientRect getMarginRectInPage()
	{
		return marginRectInPage;
	}

	public HTMLElementImpl.ClientRect getPaddingRectInPage()
	{
		return paddingRectInPage;
	}

	public PageDescription getPageDescription()
	{
		return pageDescription;
	}

	/**
	 * Returns a string that represents the current object.
	 */
	@Override
	public String toString()
	{
		// The page index reported here is the container's index passed to the super constructor,
		// not the index of the stored page description.
		return getClass().getSimpleName() + ": " + getPageIndex();
	}

}
