/*
 * Converts fixed CMYK values into AWT Colors through the color converter of a ViewRoot and keeps
 * them for painting. loadColors must run before the getters return arrays. clearColors drops the
 * grayscale and palette arrays, so hasColors stays false until the next load. A value that fails
 * to convert is reported to the converter and leaves a null entry.
 */
package com.dallator.xml.core.util;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.util.exceptions.DallaTorException;
import com.dallator.xml.core.view.css.ViewRoot;

import java.awt.Color;

public class ColorPalette {

	// constants --------------------------------------------------------------
	
	private final static CSSValueImpl BLACK_VALUE = new CSSValueImpl("cmyk(0%, 0%, 0%, 80%)"); // slightly reduced Black
	
	/**
	 * Eleven entries; the C, M and Y ink each fall by 10% per entry, from 100% at index 0 to 0% at
	 * the last index, with no K.
	 */
	private final static CSSValueImpl[] GRAYSCALE_VALUES = new CSSValueImpl[]{
			new CSSValueImpl("cmyk(100%, 100%, 100%, 0%)"),
			new CSSValueImpl("cmyk( 90%,  90%,  90%, 0%)"),
			new CSSValueImpl("cmyk( 80%,  80%,  80%, 0%)"),
			new CSSValueImpl("cmyk( 70%,  70%,  70%, 0%)"),
			new CSSValueImpl("cmyk( 60%,  60%,  60%, 0%)"),
			new CSSValueImpl("cmyk( 50%,  50%,  50%, 0%)"),
			new CSSValueImpl("cmyk( 40%,  40%,  40%, 0%)"),
			new CSSValueImpl("cmyk( 30%,  30%,  30%, 0%)"),
			new CSSValueImpl("cmyk( 20%,  20%,  20%, 0%)"),
			new CSSValueImpl("cmyk( 10%,  10%,  10%, 0%)"),
			new CSSValueImpl("cmyk( 0%,    0%,   0%, 0%)"),
	};

	/**
	 * Converted colors keep this order in paletteColors, index for index.
	 */
	private final static CSSValueImpl[] COLOR_VALUES = new CSSValueImpl[]{
			new CSSValueImpl("cmyk(   0%,   0%, 100%,   0%)"), // Yellow
			new CSSValueImpl("cmyk(   0%, 100%,   0%,   0%)"), // Magenta
			new CSSValueImpl("cmyk( 100%,   0%,   0%,   0%)"), // Cyan
			new CSSValueImpl("cmyk( 100%, 100%,   0%,   0%)"), // Blue
			new CSSValueImpl("cmyk( 100%,   0%, 100%,   0%)"), // Green
			new CSSValueImpl("cmyk(   0%, 100%, 100%,   0%)"), // Red
			new CSSValueImpl("cmyk(   0%,   0%,   0%, 100%)"), // K
			new CSSValueImpl("cmyk( 0%,  0%, 50%,  0%)"), // Yellow/2
			new CSSValueImpl("cmyk( 0%, 50%,  0%,  0%)"), // Magenta/2
			new CSSValueImpl("cmyk(50%,  0%,  0%,  0%)"), // Cyan/2
			new CSSValueImpl("cmyk( 0%,  0%,  0%, 50%)"), // K/2
	};

	// fields -----------------------------------------------------------------
	
	private Color blackColor;
	/**
	 * Both arrays are null until loadColors and again after clearColors.
	 */
	private Color[] grayscaleColors;
	private Color[] paletteColors;
	/**
	 * Must be non-null; every conversion goes through its color converter.
	 */
	private ViewRoot context;
	
	// interface --------------------------------------------------------------

	public ColorPalette(final ViewRoot context) {
		super();
		this.context = context;
	}
	
	/**
	 * Each call converts every value again and replaces all three results.
	 */
	public void loadColors() {
		blackColor = convertColor(BLACK_VALUE);
		
		grayscaleColors = new Color[GRAYSCALE_VALUES.length];
		for (int i=0; i<grayscaleColors.length; i++) {
			grayscaleColors[i] = convertColor(GRAYSCALE_VALUES[i]);
		}
		
		paletteColors = new Color[COLOR_VALUES.length];
		for (int i=0; i<paletteColors.length; i++) {
			paletteColors[i] = convertColor(COLOR_VALUES[i]);
		}
	}
	
	public Color convertColor(final CSSValueImpl colorValue) {
		try {
			return context.getColorConverter().toColor(colorValue, null);
		} catch (DallaTorException roe) {
			// The error is reported and null returned instead of throwing, so one bad value leaves
			// a single null slot and loading continues.
			context.getColorConverter().reportError(context, roe);
			return null;
		}
	}
	
	public Color getBlackColor() {
		return blackColor;
	}

	public Color[] getGrayscaleColors() {
		return grayscaleColors;
	}
	
	public Color[] getPaletteColors() {
		return paletteColors;
	}
	
	/**
	 * blackColor is not checked, so it may be null even when this returns true.
	 */
	public boolean hasColors() {
		return grayscaleColors != null && paletteColors != null;
	}
	
	/**
	 * blackColor is kept, so getBlackColor still returns the last loaded value.
	 */
	public void clearColors() {
		grayscaleColors = null;
		paletteColors = null;
	}
	
}
