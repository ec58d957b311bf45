package com.dallator.pdfreactor.color;

import com.dallator.lowagie.text.pdf.CMYKColor;
import com.dallator.lowagie.text.pdf.ExtendedColor;
import com.dallator.xml.core.color.ColorContext;
import com.dallator.xml.core.color.ColorConverter;

import java.awt.Color;
import java.awt.color.ColorSpace;

/**
 * The color converter of a PDF conversion: it also turns the colors that the PDF graphics paint
 * into the PDF writer's device colors.
 */
public class PdfColorConverter extends ColorConverter {

	public PdfColorConverter(ColorContext context) {
		super(context);
	}

	/**
	 * Returns the color to write: the writer's own colors (CMYK, gray, spot) pass unchanged; when
	 * colors are converted (or adjust is set) the color is converted into the output space first.
	 * Colors of a CMYK space become the writer's CMYK colors, keeping their alpha, since the writer
	 * writes every other color as RGB.
	 */
	public Color toDeviceColor(Color color, boolean adjust) {
		if (color == null || color instanceof ExtendedColor) {
			return color;
		}
		if (adjust || context.getOptions().isConvertColors()) {
			color = cachedColor(context.getColorFactory().fromAwtColor(color, 1f));
		}
		if (color != null && color.getColorSpace().getType() == ColorSpace.TYPE_CMYK) {
			float[] c = color.getColorComponents(null);
			return new AlphaCmykColor(c[0], c[1], c[2], c[3], color.getAlpha());
		}
		return color;
	}

	/**
	 * A CMYK color of the writer with an alpha value, which the PDF graphics write as opacity.
	 */
	private static final class AlphaCmykColor extends CMYKColor {
		private static final long serialVersionUID = 1L;
		private final int alpha;

		AlphaCmykColor(float cyan, float magenta, float yellow, float black, int alpha) {
			super(cyan, magenta, yellow, black);
			this.alpha = alpha;
		}

		@Override
		public int getAlpha() {
			return alpha;
		}
	}
}
