package com.dallator.xml.core.form;

import com.dallator.xml.core.color.ColorUtils;
import com.dallator.xml.core.util.FloatRect;
import com.dallator.xml.core.view.background.BorderColors;
import com.dallator.xml.core.view.background.ShapeFactory;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;

/**
 * This class paints a check box.
 * 
 *
 */
public class CheckBoxPainter
{
	public static final int DEFAULT_STROKE_WIDTH = 2;
	public static final int DEFAULT_WIDTH = 15;
	public static final int DEFAULT_HEIGHT = 15;
	
	// config
	
	/** the stroke color  */
	private Color checkColor;

	/** the background color */
	private Color fillColor;

	/** the border color */
	private Color borderColor;

	private BorderColors paintStyle = new BorderColors();
	private float strokeWidth = DEFAULT_STROKE_WIDTH;
	private float checkRatio = 1.0f / 10.0f;
	/**
	 * -1 means no override, and updateSize then falls back to the default size.
	 */
	private float widthOverride = -1;
	private float heightOverride = -1;
	private float defaultWidth = DEFAULT_WIDTH;
	private float defaultHeight = DEFAULT_HEIGHT;

	// state
	private boolean checked;
	private float width;
	private float height;
	private ColorUtils colorShader;
	private ShapeFactory shapeFactory;
	private GeneralPath checkPath;
	
	/**
	 * Constructs a new <code>CheckBoxPainter</code>.
	 * 
	 * @param element the form element to get a context from
	 */
	public CheckBoxPainter(FormElement element)
	{
		// The defaults are a white border, a silver fill and a black check mark.
		shapeFactory = element.getPageContext().getLayoutContext().getShapeFactory();
		colorShader = element.getPageContext().getLayoutContext().getColorContext().getColorUtils();
		setBorderColor(element.getWhiteColor());
		setFillColor(element.getSilverColor());
		setCheckColor(element.getBlackColor());
	}

	/**
	 * Sets the background color of the checkbox.
	 * 
	 * @param fillColor  the color to set
	 */
	public void setFillColor(Color fillColor)
	{
		this.fillColor = fillColor;
	}

	/**
	 * Sets the color of the checkbox border.
	 * 
	 * @param borderColor  the color to set
	 */
	public void setBorderColor(Color borderColor)
	{
		this.borderColor = borderColor;
		// paintStyle mirrors the border color on all sides and is kept in step here.
		paintStyle.setAll(this.borderColor);
	}

	/**
	 * Sets the color of the value mark.
	 * 
	 * @param checkColor  the color to set
	 */
	public void setCheckColor(Color checkColor)
	{
		this.checkColor = checkColor;
	}

	public void setStrokeWidth(float strokeWidth)
	{
		this.strokeWidth = strokeWidth;
	}

	public void setCheckRatio(float ratio)
	{
		this.checkRatio = ratio;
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
	
	public boolean isChecked()
	{
		return checked;
	}

	public float getWidth()
	{
		return width;
	}

	public float getHeight()
	{
		return height;
	}

	public void updateSize()
	{
		// This must be called before paint. Until then, width and height are 0 and nothing visible
		// is drawn.
		this.width = widthOverride != -1 ? widthOverride : defaultWidth;
		this.height = heightOverride != -1 ? heightOverride : defaultHeight;
	}

	/**
	 * Paints this check box.
	 * 
	 * @param graphics  the graphic device to paint on
	 */
	public void paint(Graphics2D graphics)
	{
		// paint background
		if (fillColor != null) {
			graphics.setColor(fillColor);
			// The fill is inset by the stroke width so it lies inside the border.
			graphics.fill(new FloatRect(strokeWidth, strokeWidth, width - 2*strokeWidth, height - 2*strokeWidth));
		}
		
		// paint border
		if (borderColor != null && strokeWidth > 0) {
			// The top and left edges are darkened and the bottom and right brightened, giving a
			// sunken look. A zero stroke width draws no border.
			graphics.setColor(colorShader.darken(borderColor));
			// top
			graphics.fill(shapeFactory.parallelogramHorizontal(0, width, strokeWidth, width - strokeWidth, 0, strokeWidth));
			// left
			graphics.fill(shapeFactory.parallelogramVertical(0, strokeWidth, 0, strokeWidth, height, height - strokeWidth));
			
			graphics.setColor(colorShader.brighten(borderColor));
			// bottom
			graphics.fill(shapeFactory.parallelogramHorizontal(strokeWidth, width - strokeWidth, 0, width, height - strokeWidth, height));
			// right
			graphics.fill(shapeFactory.parallelogramVertical(width - strokeWidth, width, strokeWidth, 0, height - strokeWidth, height));
		}

		// paint check mark
		if (checkColor != null && checked) {
			graphics.setColor(checkColor);
			
			// The mark keeps at least one unit clear of the border. Example: 15x15, stroke 2 and
			// ratio 1/10 give max(3, 1.5) = 3, so the mark fills a 9x9 box at (3,3).
			float checkBorder = Math.max(strokeWidth + 1, width * checkRatio);
			float checkVerticalBorder = Math.max(strokeWidth + 1, height * checkRatio);
			drawCheck(graphics, checkBorder, checkVerticalBorder, width - 2*checkBorder, height - 2*checkVerticalBorder);
		}
	}

	/**
	 * Draws the check mark.
	 * 
	 * @param graphics  the graphic device to paint on
	 * @param x  the x position
	 * @param y  the y position
	 * @param width  the width of the check mark
	 * @param height  the height of the check mark
	 */
	private void drawCheck(Graphics2D graphics, float x, float y, float width, float height)
	{
		// The mark is laid out on an 11x11 grid scaled to the box. With a 9x9 box, one grid unit
		// is 9/11, about 0.82.
		float internalWidth = width / 11f;
		float internalHeight = height / 11f;
		
		// The path is reused across paints and reset each time.
		if (checkPath == null) {
			checkPath = new GeneralPath();
		}
		
		checkPath.reset();
		checkPath.moveTo(x + 2*internalWidth, y + 4*internalHeight);
		checkPath.lineTo(x + 4*internalWidth, y + 6*internalHeight);
		checkPath.lineTo(x + 9*internalWidth, y + 1*internalHeight);
		checkPath.lineTo(x + 11*internalWidth, y + 3*internalHeight);
		checkPath.lineTo(x + 4*internalWidth, y + 10*internalHeight);
		checkPath.lineTo(x + 0*internalWidth, y + 6*internalHeight);
		checkPath.closePath();
		
		graphics.fill(checkPath);
	}
}
