package com.dallator.xml.core.view.css;

import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.dom.NonOMProperty;
import com.dallator.xml.core.view.css.border.Border;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

import org.w3c.dom.Element;

public class ReplacedElementFormatter extends Formatter
{
	public static final int ORIGIN_CONTENT = 0;
	public static final int ORIGIN_PADDING = 1;
	public static final int ORIGIN_BORDER = 2;

	public ReplacedElementFormatter(BoxView view)
	{
		super(view);
	}

	final int getIntrinsicHeightInCorePixels()
	{
		ViewRoot viewRoot = getView().viewRoot;
		return (int) Math.ceil(viewRoot.getCorePixel(getIntrinsicHeight()));
	}

	final int getIntrinsicWidthInCorePixels()
	{
		ViewRoot viewRoot = getView().viewRoot;
		return (int) Math.ceil(viewRoot.getCorePixel(getIntrinsicWidth()));
	}

	// -------------------------------------------------- specialized methods

	/**
	 * @return true if the replaced element has an intrinsic height
	 */
	public boolean hasIntrinsicHeight()
	{
		return true;
	}

	/**
	 * @return true if the replaced element has an intrinsic width
	 */
	public boolean hasIntrinsicWidth()
	{
		return true;
	}

	/**
	 * @return true when the replaced element has both an intrinsic width and height
	 */
	public boolean hasIntrinsicRatio()
	{
		return hasIntrinsicWidth() && hasIntrinsicHeight();
	}

	public int getOrigin()
	{
		// use the content rectangle as the origin
		return ORIGIN_CONTENT;
	}

	/**
	 * @return true if the formatter takes care of
	 *         its clipping itself
	 */
	protected boolean overrideClip()
	{
		return false;
	}

	/**
	 * Default intrinsic height of the replaced element.
	 * This method is usually overwritten to return an implementation specific height of the
	 * replaced element.
	 *
	 * @return the intrinsic height of the replaced element in CSS pixels.
	 */
	public int getIntrinsicHeight()
	{
		return 16;
	}

	/**
	 * Default intrinsic width of the replaced element.
	 * This method is usually overwritten to return an implementation specific width of the
	 * replaced element.
	 *
	 * @return the intrinsic width of the replaced element in CSS pixels.
	 */
	public int getIntrinsicWidth()
	{
		return 16;
	}

	/**
	 * @return the intrinsic ratio,
	 *         or 0 if 0==getIntrinsicHeight().
	 */
	public float getIntrinsicRatio()
	{
		// If the height is 0 it is replaced by infinity, so the ratio becomes 0 rather than a
		// division by zero.
		float h = getIntrinsicHeight();
		if (h == 0)
		{
			// dividing by an infinite height gives a ratio of 0
			h = Float.POSITIVE_INFINITY;
		}
		// With the defaults of 16 by 16 this gives a ratio of 1.
		return getIntrinsicWidth() / h;
	}

	/**
	 * Get the background color of the replaced element.
	 * By default the background color of the view is returned.
	 * This method is intended to be overwritten.
	 *
	 * @return the background color of the replaced element
	 */
	public Color getBackgroundColor()
	{
		return getView().getBackgroundColor();
	}


	public Font getCSSFont()
	{
		Font cssFont = getFont();
		// derive the font with its size converted to CSS pixels
		return cssFont.deriveFont(getView().getViewRoot().getCssPixel(cssFont.getSize2D()));
	}

	/**
	 * Get the color of the elements content.
	 * The override color of the view root is returned if set,
	 * otherwise the color stored in the replaced element data.
	 *
	 * @return the text color of the replaced element.
	 */
	public Color getColor()
	{
		Color overrideColor;
		BoxView view = getView();
		if ((overrideColor = view.viewRoot.getOverrideColor()) != null)
		{
			return overrideColor;
		}
		return view.getReplacedElementData().getColor();

	}

	/**
	 * Convenience method for getting a property value
	 * using {@link ComputedCSSStyleDeclaration#getPropertyDeclarationSimple}.
	 *
	 * @param propertyName the name of the property.
	 * @return the string value, or an empty string if the property is not set
	 * @see ComputedCSSStyleDeclaration#getPropertyDeclarationSimple
	 */
	public final String getPropertyValue(String propertyName)
	{
		NonOMProperty property = (NonOMProperty) getComputedStyle().getPropertyDeclarationSimple(propertyName);
		// A property that is not set yields an empty string rather than null.
		return (property == null) ? "" : (property.getValue().getStringValue());
	}

	/**
	 * Convenience method for accessing the
	 * {@link ComputedCSSStyleDeclaration} of the view.
	 *
	 * @see #getDOMElement
	 */
	public final ComputedCSSStyleDeclaration getComputedStyle()
	{
		return getView().getComputedStyle();
	}

	/**
	 * Convenience method for accessing the DOM
	 * {@link org.w3c.dom.Element} of this replaced element.
	 *
	 * @see #getComputedStyle
	 */
	public final Element getDOMElement()
	{
		return (Element) getView().getNode();
	}

	public void doLayout(int widthCSSPixel, int heightCSSPixel)
	{
		// does nothing. let subclasses override it.
	}

	/**
	 * Recalculates style and revalidates the replaced element.
	 */
	public void restyle()
	{
		BoxView view = getView();
		// Revalidation level 2 is used for a style change and level 1 for a relayout; validate()
		// is called right after both.
		view.revalidate((short) 2);
		view.validate();
	}

	/**
	 * Revalidates and relayouts the replaced element.
	 */
	public void relayout()
	{
		BoxView view = getView();
		view.revalidate((short) 1);
		view.validate();
	}

	// -------------------------------------------------- inherited methods

	/**
	 * Set the content height from a height in CSS pixels.
	 *
	 * @param heightCSSPixel the height in CSS pixels.
	 */
	public void setHeight(int heightCSSPixel)
	{
		ViewRoot viewRoot = getView().viewRoot;
		// Rounding up in core pixels means a fractional result never cuts off part of the content.
		getContentBounds().height = (int) Math.ceil(viewRoot.getCorePixel(heightCSSPixel));
	}

	/**
	 * Set the content width from a width in CSS pixels.
	 *
	 * @param widthCSSPixel the width in CSS pixels.
	 */
	public void setWidth(int widthCSSPixel)
	{
		ViewRoot viewRoot = getView().viewRoot;
		getContentBounds().width = (int) Math.ceil(viewRoot.getCorePixel(widthCSSPixel));
	}

	/**
	 * Repaint the replaced element.
	 */
	public void repaint()
	{
		getView().repaint();
	}

	public void doUpdateStyle()
	{
	}

	public void doComputeAbsolute()
	{
	}

	// -------------------------------------------------- static helper methods
	/**
	 * paints a dark sub-border on top and left
	 * and a light sub-border on bottom and right for displaying
	 * some kind of placeholder.
	 */
	public static void paintPlaceholder(Graphics2D g2, float width, float height, BoxViewNode pickBoth)
	{
		final int bw = 1;

		g2.setColor(pickBoth.getViewRoot().getColorConverter().parseColor("gray"));
		g2.fill(new Rectangle2D.Float(0, 0, width, bw));
		g2.fill(new Rectangle2D.Float(0, 0, bw, height));

		g2.setColor(pickBoth.getViewRoot().getColorConverter().parseColor("silver"));
		g2.fill(new Rectangle2D.Float(0, height - bw, width, bw));
		g2.fill(new Rectangle2D.Float(width - 1, 0, bw, height));
	}

	public void paintContent(Graphics2D g)
	{
		paintPlaceholder(g,
				getIntrinsicWidth(), getIntrinsicHeight(), getView());
	}

	/**
	 * Calculates a proportional width from a given height
	 * using the intrinsic ratio of the replaced element.
	 *
	 * @param heightCSSPixel
	 * @return the rounded width
	 */
	public int calculateWidthFromHeight(float heightCSSPixel)
	{
		return Math.round(heightCSSPixel * getIntrinsicRatio());
	}

	/**
	 * Calculates a proportional height from a given width
	 * using the intrinsic ratio of the replaced element.
	 *
	 * @param widthCSSPixel
	 * @return the rounded height, or 0 if the ratio is 0
	 */
	public int calculateHeightFromWidth(float widthCSSPixel)
	{
		float ratio = getIntrinsicRatio();
		// With a ratio of 0, dividing by infinity gives a height of 0.
		if (ratio == 0) ratio = Float.POSITIVE_INFINITY;
		return Math.round(widthCSSPixel / ratio);
	}
	// -------------------------------------------------- internal methods

	/**
	 * Stores the resolved width of the replaced element in all three entries of <code>minMax</code>.
	 */
	void computeMinMaxWidth(int[] minMax, int cbWidth, int auto)
	{
		BoxView view = getView();
		// A specified width is used as it is; the fallbacks below only apply when the width is
		// auto.
		final int specifiedOrAutoWidth = view.widthProperty.resolveAbsolute(cbWidth);

		int width = specifiedOrAutoWidth;
		if (view.widthProperty.isAuto())
		{
			if (view.heightProperty.isPixel())
			{
				// A pixel height keeps the intrinsic ratio; for example, a height of 32 with a
				// ratio of 2 gives a width of 64.
				width = calculateWidthFromHeight(view.heightProperty.pixel);
			}
			if (view.heightProperty.isAuto())
			{
				// When both width and height are auto, the intrinsic width in core pixels is used.
				width = getIntrinsicWidthInCorePixels();
			}
		}

		// A replaced element has a single fixed width, so min, max and preferred are all the same.
		minMax[0] = width;
		minMax[1] = width;
		minMax[2] = width;
	}

	/**
	 * Stores the computed color in the replaced element data
	 * and lets the subclass update its style.
	 */
	final void updateListItemMarker()
	{
		super.updateListItemMarker();
		final BoxView view = getView();

		view.getReplacedElementData().setColor(view.findColorProperty("color"));

		// Failures in the subclass hook are swallowed so that styling can go on.
		try
		{
			doUpdateStyle();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Lays out the replaced element by calling <code>doLayout</code>.
	 * Exceptions thrown by <code>doLayout</code> are ignored.
	 */
	public final void layout(int width, int height)
	{
		try
		{
			doLayout(width, height);
		}
		catch (Exception e)
		{
		}

	}

	/**
	 * Calculate the final absolute position.
	 */
	public void computeAbsolutePosition()
	{
		super.computeAbsolutePosition();

		try
		{
			doComputeAbsolute();
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}

	}

	public Rectangle getOriginRectangle()
	{
		switch (getOrigin())
		{
			case ORIGIN_PADDING:
				return getView().getPaddingRectangle();
			case ORIGIN_BORDER:
				return getView().getBorderRectangle();
			default:
				return getView().getContentRectangle();
		}

	}

	public final void paint(Graphics2D g2)
	{
		final BoxView view = getView();
		// don't do absolutely anything if we have been made invisible
		if (!view.isVisible()) return;

		Rectangle r = getOriginRectangle();
		// only paint when the view paints content in this rectangle
		if (view.paintContent(r))
		{
			Graphics2D g = (Graphics2D) g2.create();
			// Clipping uses the origin rectangle and, if there is a border, its inner shape,
			// unless the subclass handles clipping itself.
			if (!overrideClip())
			{
				g.clipRect(r.x, r.y, r.width, r.height);
				Border border = view.getBorder();
				if (border != null)
					g.clip(border.getInnerShape());
			}
			g.translate(r.x, r.y);

			int iw = getIntrinsicWidth();
			int ih = getIntrinsicHeight();
			// The content is painted at its intrinsic size and scaled to the actual box; a zero
			// intrinsic size skips scaling so there is no division by zero.
			if (iw != 0 && ih != 0)
			{
				g.scale(
						(double) getWidth() / iw,
						(double) getHeight() / ih);
			}

			g.setColor(getColor());
			try
			{
				paintContent(g);
			}
			catch (Throwable e)
			{
			}
			finally
			{
				// The copied graphics context is always disposed; the original g2 is used
				// afterwards for the style range painting.
				g.dispose();
			}
			try
			{
				view.getViewRoot().getStyleRangeManager().paintReplacedElement(view, g2);
			}
			catch (Throwable e)
			{
				getView().viewRoot.logException(e, null);
			}
		}
	}

	public int getBaseline()
	{
		BoxView view = getView();
		// The baseline is the bottom border edge, found by subtracting the bottom margin from the
		// full height.
		return view.getHeight() - view.marginEdge.bottom.pixel;
	}

	final public boolean isReplacedElementFormatter()
	{
		return true;
	}

	public com.dallator.xml.core.view.css.Formatter cloneFormatter(BoxView view)
	{
		String className = getClass().getName();
		try
		{
			// A new instance of the same runtime subclass is created through its BoxView
			// constructor; on failure the view keeps its previous formatter.
			view.formatter = (com.dallator.xml.core.view.css.Formatter) Class.forName(className)
					.getConstructor(new Class[]{boxViewClass == null ? (boxViewClass = classLiteral("com.dallator.xml.core.view.css.BoxView"))
							: boxViewClass})
					.newInstance(new Object[]{view});
		}
		catch (Exception e)
		{
			BoxView v = ((BoxView) getView());
			v.logException(e);
			v.viewRoot.getLog()
					.finer("cloning formatter: additional  exception info: \r\n\treplacedElementFormatter: " + className);
		}
		return view.formatter;
	}

	static Class classLiteral(String s)
	{
		try
		{
			try
			{
				return Class.forName(s);
			}
			catch (ClassNotFoundException ex)
			{
				throw new NoClassDefFoundError().initCause(ex);
			}
		}
		catch (Throwable t)
		{
			throw rethrowUnchecked(t);
		}
	}

	/**
	 * The unchecked generic cast lets a checked Throwable be thrown without being declared.
	 */
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable exception) throws T
	{
		throw (T) exception;
	}

	static Class boxViewClass;

}
