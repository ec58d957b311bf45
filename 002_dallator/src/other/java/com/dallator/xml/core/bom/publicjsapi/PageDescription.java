package com.dallator.xml.core.bom.publicjsapi;

import com.dallator.xml.core.model.dom.html.HTMLElementImpl;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.ViewRoot;

import java.awt.Rectangle;

/**
 * Description of an existing page including its screen location.
 */
public class PageDescription
{

	private final HTMLElementImpl.ClientRect borderRect;

	private final HTMLElementImpl.ClientRect contentRect;

	private final HTMLElementImpl.ClientRect marginRect;

	private final HTMLElementImpl.ClientRect paddingRect;

	private final int pageIndex;

	/**
	 * Description used when creating sub-classes.
	 * 
	 * @param index
	 *          Page index.
	 * @param marginRect
	 *          Margin rectangle expressed as a CSS rectangle.
	 * @param borderRect
	 *          Border rectangle expressed as a CSS rectangle.
	 * @param paddingRect
	 *          Padding rectangle expressed as a CSS rectangle.
	 * @param contentRect
	 *          Content rectangle expressed as a CSS rectangle.
	 */
	protected PageDescription(final int index, final HTMLElementImpl.ClientRect marginRect, final HTMLElementImpl.ClientRect borderRect,
						final HTMLElementImpl.ClientRect paddingRect, final HTMLElementImpl.ClientRect contentRect)
	{
		super();
		this.pageIndex = index;
		this.marginRect = marginRect;
		this.borderRect = borderRect;
		this.paddingRect = paddingRect;
		this.contentRect = contentRect;
	}

	/**
	 * @param box
	 *          Non-NULL box describing the page.
	 */
	public PageDescription(final BoxView box)
	{
		// Every rectangle is measured against the box's own margin box, so the margin rectangle
		// always starts at 0,0.
		this(box.getIndex(),//
				computeClientRect(box, RectangleType.MARGIN, box, RectangleType.MARGIN),//
				computeClientRect(box, RectangleType.BORDER, box, RectangleType.MARGIN),//
				computeClientRect(box, RectangleType.PADDING, box, RectangleType.MARGIN),//
				computeClientRect(box, RectangleType.CONTENT, box, RectangleType.MARGIN));

	}

	public HTMLElementImpl.ClientRect getBorderRect()
	{
		return borderRect;
	}

	public HTMLElementImpl.ClientRect getContentRect()
	{
		return contentRect;
	}

	public HTMLElementImpl.ClientRect getMarginRect()
	{
		return marginRect;
	}

	public HTMLElementImpl.ClientRect getPaddingRect()
	{
		return paddingRect;
	}

	public int getPageIndex()
	{
		return pageIndex;
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + " Page Index: " + getPageIndex() + " MarginRect: " + getMarginRect();
	}

	/**
	 * Compute a {@link HTMLElementImpl.ClientRect} of toBox by transforming a rectangle in
	 * the fromBox.
	 * 
	 * @param fromBox
	 *          Box providing the initial rectangle.
	 * @param rectToGet
	 *          Name of the rectangle used.
	 * @param toBox
	 *          Box providing the reference frame for the final CSS coordinates.
	 * @param rectToGet2
	 *          Name of the reference rectangle used.
	 * @return The target rectangle relative to the reference coordinates.
	 */
	protected static HTMLElementImpl.ClientRect computeClientRect(final BoxView fromBox, final RectangleType rectToGet, final BoxView toBox,
						final RectangleType rectToGet2)
	{
		// Both rectangles are read from their boxes in layout units, and the result is converted
		// to CSS pixels.
		return toClientRect(rectToGet.getRectangle(fromBox), toBox, rectToGet2);
	}

	/**
	 * Convert rect from fromBox relative to rectToGet in toBox.
	 * 
	 * @param rect
	 *          Rectangle to translate.
	 * @param toBox
	 *          Reference box providing the reference coordinates.
	 * @param rectToGet
	 *          Name of the rectangle used as reference.
	 * @return Rectangle relative to the reference in CSS units.
	 */
	protected static HTMLElementImpl.ClientRect toClientRect(final Rectangle rect, final BoxView toBox, final RectangleType rectToGet)
	{
		// Only the offset is taken against the reference origin; width and height are only
		// converted. For rect x 120 and reference x 100, the x passed for conversion is 20.
		final Rectangle to = rectToGet.getRectangle(toBox);
		final ViewRoot viewRoot = toBox.getViewRoot();
		return new HTMLElementImpl.ClientRect(//
				toCssPixels(rect.x - to.x, viewRoot), //
				toCssPixels(rect.y - to.y, viewRoot), //
				toCssPixels(rect.width, viewRoot), //
				toCssPixels(rect.height, viewRoot));
	}

	private static int toCssPixels(final float x, final ViewRoot viewRoot)
	{
		// Rounds to the nearest whole CSS pixel, so sizes below half a pixel become 0.
		return Math.round(viewRoot.getCssPixel(x));
	}

	/**
	 * Define the type of rectangle desired.
	 */
	protected static enum RectangleType
	{
		MARGIN {

			@Override
			public Rectangle getRectangle(BoxView view)
			{
				return view.getMarginBounds();
			}
		},
		BORDER {

			@Override
			public Rectangle getRectangle(BoxView view)
			{
				return view.getBorderBounds();
			}
		},
		PADDING {

			@Override
			public Rectangle getRectangle(BoxView view)
			{
				return view.getPaddingBounds();
			}
		},
		CONTENT {

			@Override
			public Rectangle getRectangle(BoxView view)
			{
				return view.getContentBounds();
			}
		};

		/**
		 * Return the rectangle represented by this enum for a BoxView.
		 */
		public abstract Rectangle getRectangle(BoxView view);
	}
}
