/*
 * Turns fixed CMYK values into printer-mark colors and draws colored outlines of the areas of a
 * page box. Colors come in two groups, black and white, then dark gray, grey scale and palette,
 * and each group is loaded on the first call to one of its getters. A loaded group is kept until
 * reset clears it. When the output does not allow CMYK, a group is still marked as loaded but its
 * fields stay null, so its getters return null. The paint method uses only fixed RGB colors and
 * gives the stroke and color it changed back to the graphics.
 */
package com.dallator.xml.core.view.page;

import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.css.dom.declarations.ValueFactoryImpl;
import com.dallator.util.exceptions.DallaTorException;
import com.dallator.xml.core.color.SpotColor2;
import com.dallator.xml.core.util.FloatRect;
import com.dallator.xml.core.view.layout.BoxContextHolder;
import com.dallator.xml.core.view.layout.ViewRoot;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;

/**
 * Provides the colors of the printer marks and paints the outlines of the areas of a {@link PageBox}.
 */
public final class ColorSwatchPainter extends BoxContextHolder {

	/**
	 * Parsed once when the class is initialised and shared by every instance; the context only
	 * turns them into colors later.
	 */
	private static final ComputedValue blackValue = ValueFactoryImpl.plainFactory.parseValue("cmyk(100%,100%,100%,100%)", null);
	private static final ComputedValue whiteValue = ValueFactoryImpl.plainFactory.parseValue("cmyk(0%,0%,0%,0%)", null);
	private static final ComputedValue darkGrayValue = ValueFactoryImpl.plainFactory.parseValue("cmyk(0%,0%,0%,80%)", null);

	/**
	 * Eleven steps, from 100% cyan, magenta and yellow at index 0 down to 0% at index 10, in 10%
	 * steps with black at 0%.
	 */
	private static final ComputedValue[] greyScaleValues = {
		ValueFactoryImpl.plainFactory.parseValue("cmyk(100%, 100%, 100%, 0%)", null)
		, ValueFactoryImpl.plainFactory.parseValue("cmyk( 90%,  90%,  90%, 0%)", null)
		, ValueFactoryImpl.plainFactory.parseValue("cmyk( 80%,  80%,  80%, 0%)", null)
		, ValueFactoryImpl.plainFactory.parseValue("cmyk( 70%,  70%,  70%, 0%)", null)
		, ValueFactoryImpl.plainFactory.parseValue("cmyk( 60%,  60%,  60%, 0%)", null)
		, ValueFactoryImpl.plainFactory.parseValue("cmyk( 50%,  50%,  50%, 0%)", null)
		, ValueFactoryImpl.plainFactory.parseValue("cmyk( 40%,  40%,  40%, 0%)", null)
		, ValueFactoryImpl.plainFactory.parseValue("cmyk( 30%,  30%,  30%, 0%)", null)
		, ValueFactoryImpl.plainFactory.parseValue("cmyk( 20%,  20%,  20%, 0%)", null)
		, ValueFactoryImpl.plainFactory.parseValue("cmyk( 10%,  10%,  10%, 0%)", null)
		, ValueFactoryImpl.plainFactory.parseValue("cmyk( 0%,    0%,   0%, 0%)", null)
	};

	/**
	 * Seven full-strength inks, then four half-strength ones; getPaletteColors returns colors in
	 * this same order.
	 */
	private static final ComputedValue[] paletteValues = {
		ValueFactoryImpl.plainFactory.parseValue("cmyk(   0%,   0%, 100%,   0%)", null), // yellow
		ValueFactoryImpl.plainFactory.parseValue("cmyk(   0%, 100%,   0%,   0%)", null), // magenta
		ValueFactoryImpl.plainFactory.parseValue("cmyk( 100%,   0%,   0%,   0%)", null), // cyan
		ValueFactoryImpl.plainFactory.parseValue("cmyk( 100%, 100%,   0%,   0%)", null), // blue
		ValueFactoryImpl.plainFactory.parseValue("cmyk( 100%,   0%, 100%,   0%)", null), // green
		ValueFactoryImpl.plainFactory.parseValue("cmyk(   0%, 100%, 100%,   0%)", null), // red
		ValueFactoryImpl.plainFactory.parseValue("cmyk(   0%,   0%,   0%, 100%)", null), // black

		ValueFactoryImpl.plainFactory.parseValue("cmyk( 0%,  0%, 50%,  0%)", null), // light yellow
		ValueFactoryImpl.plainFactory.parseValue("cmyk( 0%, 50%,  0%,  0%)", null), // light magenta
		ValueFactoryImpl.plainFactory.parseValue("cmyk(50%,  0%,  0%,  0%)", null), // light cyan
		ValueFactoryImpl.plainFactory.parseValue("cmyk( 0%,  0%,  0%, 50%)", null), // gray
	};

	/**
	 * A length of 1 that paint scales through the context to get the outline stroke width.
	 */
	private static final int strokeStyle = 1;
	/**
	 * Outline colors are plain RGB and do not depend on isColorEnabled, so the outlines are drawn
	 * even when the marks have no colors.
	 */
	private static final Color outlineColor = new Color(0, 0, 0, 255);
	private static final Color bleedColor = new Color(0, 0, 255, 255);
	private static final Color cropColor = new Color(0, 255, 255, 255);
	private static final Color trimColor = new Color(0, 255, 0, 255);
	private static final Color marginColor = new Color(255, 128, 0, 255);
	private static final Color artColor = new Color(255, 0, 0, 255);

	/**
	 * Set to true even when CMYK is not allowed, so a disabled check is not repeated on each
	 * getter call until reset.
	 */
	private boolean basicLoaded;
	private Color blackColor;
	private Color whiteColor;

	/**
	 * Loaded apart from the basic group, so asking only for black or white never parses the
	 * palette.
	 */
	private boolean paletteLoaded;
	private Color darkGrayColor;
	private Color[] greyScaleColors;
	private Color[] paletteColors;

	public ColorSwatchPainter(ViewRoot context) {
		super(context);
	}

	/**
	 * Clearing both flags makes the next getter call check isColorEnabled again and parse the
	 * values again.
	 */
	public void reset() {
		basicLoaded = false;
		blackColor = null;
		whiteColor = null;
		paletteLoaded = false;
		darkGrayColor = null;
		greyScaleColors = null;
		paletteColors = null;
	}

	protected boolean isColorEnabled() {
		// the marks are CMYK colors: they are drawn where the output lets CMYK colors through
		return getContext().getColorContext().getOptions().isCmykAllowed();
	}

	/**
	 * Returns null when CMYK is not allowed or when parsing black failed.
	 */
	public Color getBlackColor() {
		loadBasicColors();
		return blackColor;
	}

	public Color getWhiteColor() {
		loadBasicColors();
		return whiteColor;
	}

	private void loadBasicColors() {
		if (basicLoaded) {
			return;
		}
		if (isColorEnabled()) {
			blackColor = parseColor(blackValue);
			whiteColor = parseColor(whiteValue);
		}
		// Set after the branch so the disabled case is cached as well.
		basicLoaded = true;
	}

	public Color getDarkGrayColor() {
		loadPaletteColors();
		return darkGrayColor;
	}

	/**
	 * Returns the cached array itself, so changing its entries changes what later callers get; an
	 * entry is null if its value failed to parse.
	 */
	public Color[] getGreyScaleColors() {
		loadPaletteColors();
		return greyScaleColors;
	}

	public Color[] getPaletteColors() {
		loadPaletteColors();
		return paletteColors;
	}

	private void loadPaletteColors() {
		if (paletteLoaded) {
			return;
		}
		if (isColorEnabled()) {
			darkGrayColor = parseColor(darkGrayValue);
			// Sized from the value arrays so that color i always comes from value i.
			greyScaleColors = new Color[greyScaleValues.length];
			for (int i = 0; i < greyScaleColors.length; i++) {
				greyScaleColors[i] = parseColor(greyScaleValues[i]);
			}
			paletteColors = new Color[paletteValues.length];
			for (int i = 0; i < paletteColors.length; i++) {
				paletteColors[i] = parseColor(paletteValues[i]);
			}
		}
		paletteLoaded = true;
	}

	/**
	 * The color factory turns the value into a SpotColor2 and the converter gives the matching
	 * Color. A DallaTorException is reported to the context and gives null, so one bad value does
	 * not stop the others from loading.
	 */
	private Color parseColor(ComputedValue value) {
		try {
			SpotColor2 color = getContext().getColorContext().getColorFactory().parseValue(value);
			return getContext().getColorContext().getColorConverter().cachedColor(color);
		} catch (DallaTorException e) {
			getContext().reportError(e);
			return null;
		}
	}

	/**
	 * Paints the outlines of the page box areas on the Graphics2D.
	 *
	 * @param g the graphics
	 */
	public void paint(Graphics2D g, PageBox pageBox) {
		// store and restore stroke and color:
		Color oldColor = g.getColor();
		// Saved so that the caller's stroke and color can be set back at the end.
		Stroke oldStroke = g.getStroke();

		// border:
		float strokeWidth = getContext().scaleLength(strokeStyle);
		g.setStroke(new BasicStroke(strokeWidth));
		g.setColor(outlineColor);
		// Insets the page border by half the stroke so the whole stroke falls inside the page. For
		// example, a width of 2 gives an offset of 1, so a page at 0,0 sized 100x50 is drawn as
		// 1,1 sized 98x48.
		float offset = strokeWidth / 2f;
		// Edits a new FloatRect rather than the rectangle returned by getPageArea2.
		FloatRect pageBounds = new FloatRect(pageBox.getPageArea2());
		pageBounds.setRect(pageBounds.x + offset, pageBounds.y + offset,
			pageBounds.width - (2 * offset), pageBounds.height - (2 * offset));
		g.draw(pageBounds);

		// bleed:
		g.setColor(bleedColor);
		// Bleed, margin and trim are always drawn; art and crop are drawn only when the page box
		// returns a non-null area.
		g.draw(pageBox.getBleedArea());

		// margin:
		g.setColor(marginColor);
		g.draw(pageBox.getMarginArea());

		// trim:
		g.setColor(trimColor);
		g.draw(pageBox.getTrimArea());

		// art:
		FloatRect artBounds = pageBox.getArtArea();
		if (artBounds != null) {
			g.setColor(artColor);
			g.draw(artBounds);
		}

		// crop:
		FloatRect cropBounds = pageBox.getCropOrTrimArea();
		if (cropBounds != null) {
			// Dash sizes are scaled through the context and rounded to whole numbers. Crop is
			// drawn last, with the dashed stroke, on top of the other outlines.
			int dash = Math.round(getContext().scaleLength(20f));
			int space = Math.round(getContext().scaleLength(10f));
			float[] dashPattern = new float[] { dash };
			BasicStroke dashStroke = new BasicStroke(strokeWidth, 2, BasicStroke.JOIN_MITER, 1.0f,
				dashPattern, space);
			g.setStroke(dashStroke);
			g.setColor(cropColor);
			g.draw(cropBounds);
		}

		// restore stroke and color:
		g.setStroke(oldStroke);
		g.setColor(oldColor);
	}

}
