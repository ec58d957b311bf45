/*
 * Holds three sets of colors: one default color, eleven gray steps and eleven palette colors. Each
 * is parsed from a fixed cmyk() CSS value through the color converter of the ViewRoot passed to
 * the constructor. The getters return null until initialize() has run. reset() clears the two
 * arrays, so isInitialized() reports false until initialize() is called again.
 */
package com.dallator.xml.core.util;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.util.exceptions.DallaTorException;
import com.dallator.xml.core.view.css.ViewRoot;

import java.awt.Color;

public class ColorPalette {

	private static final CSSValueImpl defaultCssValue = new CSSValueImpl("cmyk(0%, 0%, 0%, 80%)");
	/**
	 * The gray values fall from 100% to 0% in steps of 10%, with cyan, magenta and yellow kept
	 * equal and black at 0%.
	 */
	private static final CSSValueImpl[] grayCssValues = new CSSValueImpl[] {new CSSValueImpl("cmyk(100%, 100%, 100%, 0%)"),
			new CSSValueImpl("cmyk( 90%,  90%,  90%, 0%)"), new CSSValueImpl("cmyk( 80%,  80%,  80%, 0%)"),
			new CSSValueImpl("cmyk( 70%,  70%,  70%, 0%)"), new CSSValueImpl("cmyk( 60%,  60%,  60%, 0%)"),
			new CSSValueImpl("cmyk( 50%,  50%,  50%, 0%)"), new CSSValueImpl("cmyk( 40%,  40%,  40%, 0%)"),
			new CSSValueImpl("cmyk( 30%,  30%,  30%, 0%)"), new CSSValueImpl("cmyk( 20%,  20%,  20%, 0%)"),
			new CSSValueImpl("cmyk( 10%,  10%,  10%, 0%)"), new CSSValueImpl("cmyk( 0%,    0%,   0%, 0%)")};
	private static final CSSValueImpl[] paletteCssValues = new CSSValueImpl[] {new CSSValueImpl("cmyk(   0%,   0%, 100%,   0%)"),
			new CSSValueImpl("cmyk(   0%, 100%,   0%,   0%)"), new CSSValueImpl("cmyk( 100%,   0%,   0%,   0%)"),
			new CSSValueImpl("cmyk( 100%, 100%,   0%,   0%)"), new CSSValueImpl("cmyk( 100%,   0%, 100%,   0%)"),
			new CSSValueImpl("cmyk(   0%, 100%, 100%,   0%)"), new CSSValueImpl("cmyk(   0%,   0%,   0%, 100%)"),
			new CSSValueImpl("cmyk( 0%,  0%, 50%,  0%)"), new CSSValueImpl("cmyk( 0%, 50%,  0%,  0%)"),
			new CSSValueImpl("cmyk(50%,  0%,  0%,  0%)"), new CSSValueImpl("cmyk( 0%,  0%,  0%, 50%)")};

	private Color defaultColor;
	private Color[] grayColors;
	private Color[] paletteColors;

	private ViewRoot viewContext;


	public ColorPalette(ViewRoot v) {
		viewContext = v;
	}

	public void initialize() {
		// Any of these conversions can return null, so each slot of the resulting arrays may be
		// null.
		defaultColor = convertColor(defaultCssValue);
		grayColors = new Color[grayCssValues.length];

		for (int i = 0; i < grayColors.length; i++) {
			grayColors[i] = convertColor(grayCssValues[i]);
		}
		paletteColors = new Color[paletteCssValues.length];

		for (int i = 0; i < paletteColors.length; i++) {
			paletteColors[i] = convertColor(paletteCssValues[i]);
		}

	}

	public Color convertColor(CSSValueImpl value) {
		try {
			// Parses with a null context argument. On DallaTorException the converter reports the
			// error against the view and null is returned in place of a color.
			return viewContext.getColorConverter().parseCssValueInContext(value, null);

		} catch (DallaTorException ex) {
			viewContext.getColorConverter().reportException(viewContext, ex);
			return null;
		}
	}

	public Color getDefaultColor() {
		return defaultColor;
	}

	/**
	 * Returns the internal array itself, so a caller's writes change what later callers see.
	 */
	public Color[] getGrayColors() {
		return grayColors;
	}

	public Color[] getPaletteColors() {
		return paletteColors;
	}

	public ViewRoot getViewContext() {
		return viewContext;
	}

	/**
	 * Checks only the two arrays, so a set defaultColor alone does not count as initialized.
	 */
	public boolean isInitialized() {
		return grayColors != null &&
			   paletteColors != null;
	}

	public void reset() {
		grayColors = null;
		paletteColors = null;
	}
}
