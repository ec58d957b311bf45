package com.dallator.xml.core.form;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;

/**
 * This class paints a radio button.
 * 
 *
 */
public class RadioPainter
{
	public static final int DEFAULT_BORDER_WIDTH = 1;
	public static final int DEFAULT_WIDTH = 15;
	public static final int DEFAULT_HEIGHT = 15;
	
	// config
	
	/** the color of the inner marker */
	private Color foregroundColor; 
	private Color outerColor; 
	private Color ringColor;
	private float strokeWidth = DEFAULT_BORDER_WIDTH;
	private float innerRatio = 1.0f / 4.0f;
	/**
	 * -1 means no override, and updateShapes then uses the default size.
	 */
	private float widthOverride = -1;
	private float heightOverride = -1;
	private float defaultWidth = DEFAULT_WIDTH;
	private float defaultHeight = DEFAULT_HEIGHT;

	// state
	private boolean checked;
	private float width;
	private float height;
	private Shape outerShape;
	private Area ringArea;
	private Shape innerShape;
	
	/**
	 * Constructs a new <code>RadioPainter</code>.
	 * 
	 * @param element the form element to get a context from
	 */
	public RadioPainter(FormElement element)
	{
		foregroundColor = element.getBlackColor();
	}

	/**
	 * Sets the fill color of the area inside the ring.
	 * 
	 * @param outerColor  the color to set
	 */
	public void setOuterColor(Color outerColor)
	{
		this.outerColor = outerColor;
	}

	public void setRingColor(Color color)
	{
		ringColor = color;
	}


	/**
	 * Sets the color of the value mark.
	 * 
	 * @param foregroundColor  the color to set
	 */
	public void setForegroundColor(Color foregroundColor)
	{
		this.foregroundColor = foregroundColor;
	}

	public void setStrokeWidth(float strokeWidth)
	{
		this.strokeWidth = strokeWidth;
	}

	public void setInnerRatio(float ratio)
	{
		this.innerRatio = ratio;
	}

	public void setWidthOverride(float length)
	{
		widthOverride  = length;
	}

	public float getWidthOverride()
	{
		return widthOverride;
	}

	public void setHeightOverride(float length)
	{
		heightOverride = length;
	}

	public float getHeightOverride()
	{
		return heightOverride;
	}

	public void setDefaultWidth(float defaultWidth)
	{
		this.defaultWidth = defaultWidth;
	}

	public void setDefaultHeight(float defaultHeight)
	{
		this.defaultHeight = defaultHeight;
	}

	public void setChecked(boolean checked)
	{
		this.checked = checked;
	}

	public float getWidth()
	{
		return width;
	}

	public float getHeight()
	{
		return height;
	}

	/**
	 * Updates the internal widget postions and sizes to reflect changes in settings and state of this radio button.
	 * The sizes of outer ring and inner marker are dependend on size of the radio control.
	 */
	public void updateShapes()
	{
		// This must run after any size, stroke or ratio change and before paint. Until it first
		// runs, paint draws nothing because the shapes are null. Example: 15x15 with stroke 1
		// gives an outer fill at (1,1) of 13x13 and a 1-wide ring.
		this.width = widthOverride != -1 ? widthOverride : defaultWidth;
		this.height = heightOverride != -1 ? heightOverride : defaultHeight;
		float innerWidthFactor = innerRatio;
		float innerHeightFactor = innerRatio;

		this.outerShape = new Ellipse2D.Float(strokeWidth, strokeWidth, width - 2*strokeWidth, height - 2*strokeWidth);
		
		this.ringArea = new Area(new Ellipse2D.Float(0, 0, width, height));
		ringArea.subtract(new Area(outerShape));

		// The marker stays at least one unit inside the ring. Example: ratio 1/4 gives max(2,
		// 3.75) = 3.75, so the marker is 7.5x7.5. Ratios above 0.5 give a negative size.
		float innerBorder = Math.max(strokeWidth + 1, width * innerWidthFactor);
		float innerVerticalBorder = Math.max(strokeWidth + 1, height * innerHeightFactor);

		this.innerShape = new Ellipse2D.Float(innerBorder, innerVerticalBorder, width - 2*innerBorder, height - 2*innerVerticalBorder);
	}

	/**
	 * Paints this radio button.
	 * 
	 * @param graphics  the graphic device to paint on
	 */
	public void paint(Graphics2D graphics)
	{
		// paint outer color
		if (outerColor != null && outerShape != null) {
			// Painting goes back to front: fill, then ring, then marker. The constructor sets only
			// the marker color, so fill and ring are skipped until their colors are set.
			graphics.setColor(outerColor);
			graphics.fill(outerShape);
		}
		
		// paint ring
		if (ringColor != null && ringArea != null) {
			graphics.setColor(ringColor);
			graphics.fill(ringArea);
		}

		// paint inner marker
		if (checked && foregroundColor != null && innerShape != null) {
			graphics.setColor(foregroundColor);
			graphics.fill(innerShape);
		}
	}
}
