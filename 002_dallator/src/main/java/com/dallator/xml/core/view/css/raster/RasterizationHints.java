package com.dallator.xml.core.view.css.raster;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.util.Strings;
import com.dallator.xml.core.view.css.BoxView;

import java.awt.Graphics2D;
import java.awt.RenderingHints;

import org.w3c.dom.DOMException;
import org.w3c.dom.css.CSSPrimitiveValue;

/**
 * A utility class to pass rasterization and supersampling rendering hints to LoadedImages.
 */
public class RasterizationHints
{

	/**
	 * Computed style property to define supersampling factor.
	 */
	public static final String SUPERSAMPLING_PROPERTY = "-ro-rasterization-supersampling";
	/**
	 * Default value for supersampling factor value, if none has been defined.
	 * The units here are: "supersampled_pixels per real pixel"
	 */
	public static final int DEFAULT_SUPERSAMPLING = 2;


	private static final SupersamplingKey SUPERSAMPLING_KEY = new SupersamplingKey();
	/**
	 * Computed style property that can indicate that rasterization should be avoided.
	 */
	public static final String RASTERIZATION_PROPERTY = "-ro-rasterization";
	public static final String EMPTY_STRING = "";
	private static final RasterizationKey RASTERIZATION_KEY = new RasterizationKey();

	/**
	 * Rendering hint key for image rasterization.
	 */
	private static final class RasterizationKey extends RenderingHints.Key
	{

		private RasterizationKey()
		{
			super(321001);
		}

		@Override
		public boolean isCompatibleValue(final Object value)
		{
			return value instanceof String;
		}
	}

	/**
	 * Rendering hint key for image supersampling.
	 */
	private static final class SupersamplingKey extends RenderingHints.Key
	{

		private SupersamplingKey()
		{
			super(321002);
		}

		@Override
		public boolean isCompatibleValue(final Object value)
		{
			return value instanceof Integer;
		}
	}

	/**
	 * Paint a loaded image, passing the rasterization hints of the box to it if it is configurable.
	 *
	 * @param subject the image.
	 * @param box the box into which it will be drawn.
	 * @param graphics the graphics to paint onto.
	 * @param x the x position at which the image is located.
	 * @param y the y position at which the image is located.
	 * @param width the target width.
	 * @param height the target height.
	 */
	public static void paintWithHints(LoadedImage subject, BoxView box, Graphics2D graphics, float x, float y, float width, float height)
	{
		if (subject instanceof RasterConfig || subject instanceof PaintWrapper && ((PaintWrapper) subject).getDelegate() instanceof RasterConfig)
		{
			graphics.setRenderingHint(RASTERIZATION_KEY,Strings.nullToEmpty(box.getComputedStyle().getPropertyValueSimple(RASTERIZATION_PROPERTY)).trim());
			graphics.setRenderingHint(SUPERSAMPLING_KEY, Integer.valueOf(supersamplingOf(box)));  
		} // of if
		subject.paint(graphics, x, y, width, height);

	}

	/**
	 * Apply any defined rendering hints to an SVG rasterizer.
	 * This sets the supersampling factor based on the hint value or to {@link #DEFAULT_SUPERSAMPLING} if no hint value.
	 *
	 * @param graphics the Graphics2D whose rendering hints may apply.
	 * @param config the rasterizer configuration to apply them to.
	 */
	public static void applyHints(Graphics2D graphics, RasterConfig config)
	{
		String rasterization = EMPTY_STRING;
		Object value = graphics.getRenderingHint(RASTERIZATION_KEY);
		if (value instanceof String)
		{
			rasterization = (String) value;
		} // of if
		config.setAvoidMode(rasterization);
		int supersampling = DEFAULT_SUPERSAMPLING;
		value = graphics.getRenderingHint(SUPERSAMPLING_KEY); 
		if (value instanceof Integer)
		{
			supersampling = ((Integer) value).intValue();  
		} // of if
		config.setSupersampling(supersampling);
	}

	/**
	 * Copy applicable hints from one graphics to another.
	 *
	 * @param source the graphics from which the hints are copied.
	 * @param target the graphics onto which the hints are installed.
	 */
	public static void copyHints(Graphics2D source, Graphics2D target)
	{
		target.setRenderingHint(SUPERSAMPLING_KEY, source.getRenderingHint(SUPERSAMPLING_KEY));
		target.setRenderingHint(RASTERIZATION_KEY, source.getRenderingHint(RASTERIZATION_KEY));
	}

	/**
	 * Find the hint values in a graphics which may affect caching of images rendered into it.
	 * The signature is formed by joining both values with a '+'.
	 *
	 * @param graphics the graphics whose rendering hints to collect.
	 * @return the signature of the applicable hints.
	 */
	public static String hintsSignature(Graphics2D graphics)
	{
		return graphics.getRenderingHint(RASTERIZATION_KEY) + "+" + graphics.getRenderingHint(SUPERSAMPLING_KEY); 
	}

	/**
	 * Retrieve the supersampling factor value for a given box.
	 * @param box the box which may specify the supersampling factor.
	 * @return the supersampling factor value (in "supersampled pixels per pixel" units) or {@code -1}, if none has been defined.
	 */
	public static int supersamplingOf(BoxView box)
	{
		if (box != null)
		{
			try
			{
				CSSValueImpl value = (CSSValueImpl) box.getComputedStyle().getPropertyCSSValueSimple(SUPERSAMPLING_PROPERTY);
				if (value == null)
					return -1;
				return Math.round(value.getFloatValue(CSSPrimitiveValue.CSS_NUMBER));
			}
			catch (DOMException e)
			{
				// no usable value, fall back to -1
			} // of try-catch
		} // of if
		return -1;
	}

}
