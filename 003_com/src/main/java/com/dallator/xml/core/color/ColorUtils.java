package com.dallator.xml.core.color;

import com.dallator.css.CssUnit;
import com.dallator.css.dom.CssValueExt;
import com.dallator.util.awt.PaintHelper;
import com.dallator.xml.core.color.ColorSpaces2.ColorSpaceType;
import com.dallator.xml.core.view.layout.LayoutBox;

import java.awt.Color;
import java.awt.color.ColorSpace;
import java.util.ArrayList;
import java.util.Objects;

/**
 * Helpers for AWT colors: the static ones for gradients, hues and comparisons, the instance ones
 * (handed out by {@link ColorContext#getColorUtils()}) for the color model of an AWT color and the
 * shades of 3D borders and controls.
 */
public class ColorUtils {

	/** Gradient stops as the AWT gradient paints take them. */
	public static final class ColorStops {
		public final float[] fractions;
		public final Color[] colors;

		public ColorStops(float[] fractions, Color[] colors) {
			this.fractions = fractions;
			this.colors = colors;
		}
	}

	public static boolean isVisible(Color color) {
		return PaintHelper.isVisible(color);
	}

	public static boolean isOpaque(Color color) {
		return PaintHelper.isOpaque(color);
	}

	/**
	 * Null-safe comparison of two colors.
	 */
	public static boolean equal(Color first, Color second) {
		return Objects.equals(first, second);
	}

	/**
	 * "#rrggbb", or "#rrggbbaa" for a color that is not opaque.
	 */
	public static String toHex(Color color) {
		if (color.getAlpha() == 255) {
			return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
		}
		return String.format("#%02x%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha());
	}

	/**
	 * The color at the fraction between two colors, each channel and alpha interpolated linearly.
	 */
	public static Color interpolate(Color from, Color to, float fraction) {
		float f = Math.max(0, Math.min(1, fraction));
		return new Color(
				Math.round(from.getRed() + (to.getRed() - from.getRed()) * f),
				Math.round(from.getGreen() + (to.getGreen() - from.getGreen()) * f),
				Math.round(from.getBlue() + (to.getBlue() - from.getBlue()) * f),
				Math.round(from.getAlpha() + (to.getAlpha() - from.getAlpha()) * f));
	}

	/** The same red, green and blue with the given alpha (0 to 255). */
	public static Color withAlpha(Color color, int alpha) {
		return new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha);
	}

	/**
	 * A hue in degrees, 0 to below 360: a number counts as degrees, an angle is converted.
	 */
	public static float parseHue(CssValueExt value) {
		float hue = value.getRawFloatValue();
		CssUnit unit = value.getUnit();
		if (unit == CssUnit.RAD) {
			hue = (float) Math.toDegrees(hue);
		} else if (unit == CssUnit.GRAD) {
			hue = hue * 0.9f;
		} else if (unit == CssUnit.TURN) {
			hue = hue * 360;
		}
		hue = hue % 360;
		return hue < 0 ? hue + 360 : hue;
	}

	/**
	 * Makes stops fit the AWT gradient paints: at least two stops, fractions in [0,1] and strictly
	 * increasing (a stop at or before the previous one moves just after it, stops beyond 1 are
	 * dropped).
	 */
	public static ColorStops normalizeStops(float[] fractions, Color[] colors) {
		ArrayList<Float> f = new ArrayList<>();
		ArrayList<Color> c = new ArrayList<>();
		float previous = -1;
		for (int i = 0; i < fractions.length && i < colors.length; i++) {
			float fraction = Math.max(0, Math.min(1, fractions[i]));
			if (fraction <= previous) {
				fraction = Math.nextUp(previous);
			}
			if (fraction > 1) {
				break;
			}
			f.add(fraction);
			c.add(colors[i]);
			previous = fraction;
		}
		if (c.isEmpty()) {
			c.add(colors.length > 0 ? colors[0] : new Color(0, 0, 0, 0));
			f.add(0f);
		}
		if (f.size() == 1) {
			// A single stop paints its color throughout.
			float only = f.get(0);
			f.set(0, only < 1 ? only : Math.nextDown(1f));
			f.add(1f);
			c.add(c.get(0));
		}
		return toStops(f, c);
	}

	/**
	 * The mean color of a gradient over [0,1]: each stretch between two stops counts with the mean
	 * of its two colors, the stretches before the first and after the last stop with their color.
	 * Used where a gradient is too small to show and is painted in one color.
	 */
	public static Color blendStops(Color[] colors, float[] fractions) {
		int count = Math.min(colors.length, fractions.length);
		if (count == 0) {
			return null;
		}
		float[] sum = new float[4];
		float last = 0;
		Color previous = colors[0];
		for (int i = 0; i <= count; i++) {
			float position = i < count ? Math.min(Math.max(fractions[i], last), 1) : 1;
			Color color = i < count ? colors[i] : colors[count - 1];
			float weight = (position - last) / 2;
			addWeighted(sum, previous, weight);
			addWeighted(sum, color, weight);
			last = position;
			previous = color;
		}
		return new Color(clamp(sum[0] / 255), clamp(sum[1] / 255), clamp(sum[2] / 255), clamp(sum[3] / 255));
	}

	private static void addWeighted(float[] sum, Color color, float weight) {
		sum[0] += color.getRed() * weight;
		sum[1] += color.getGreen() * weight;
		sum[2] += color.getBlue() * weight;
		sum[3] += color.getAlpha() * weight;
	}

	private static float clamp(float value) {
		return Math.min(Math.max(value, 0f), 1f);
	}

	/**
	 * Stops of a CSS gradient for the AWT gradient paints. CSS interpolates in premultiplied
	 * alpha: a transparent stop takes the color of its neighbours, so that it fades without a dark
	 * fringe (between two different neighbours it is split in two). Positions outside [0,1] are cut
	 * at 0 and 1 with the color the gradient has there.
	 */
	public static ColorStops blendStops(float[] positions, Color[] colors) {
		ArrayList<Float> f = new ArrayList<>();
		ArrayList<Color> c = new ArrayList<>();
		int count = Math.min(positions.length, colors.length);
		for (int i = 0; i < count; i++) {
			Color color = colors[i];
			if (color.getAlpha() == 0) {
				Color before = i > 0 ? colors[i - 1] : null;
				Color after = i + 1 < count ? colors[i + 1] : null;
				if (before != null && after != null && !sameRgb(before, after)) {
					f.add(positions[i]);
					c.add(withAlpha(before, 0));
					f.add(positions[i]);
					c.add(withAlpha(after, 0));
					continue;
				}
				Color neighbour = before != null ? before : after;
				if (neighbour != null) {
					color = withAlpha(neighbour, 0);
				}
			}
			f.add(positions[i]);
			c.add(color);
		}
		cut(f, c);
		float[] fractions = new float[f.size()];
		for (int i = 0; i < fractions.length; i++) {
			fractions[i] = f.get(i);
		}
		return normalizeStops(fractions, c.toArray(new Color[0]));
	}

	/** Cuts the stops at 0 and 1, with the interpolated color at each cut. */
	private static void cut(ArrayList<Float> f, ArrayList<Color> c) {
		while (f.size() > 1 && f.get(1) <= 0) {
			f.remove(0);
			c.remove(0);
		}
		if (f.size() > 1 && f.get(0) < 0) {
			float span = f.get(1) - f.get(0);
			c.set(0, interpolate(c.get(0), c.get(1), span > 0 ? -f.get(0) / span : 1));
			f.set(0, 0f);
		}
		int last = f.size() - 1;
		while (last > 0 && f.get(last - 1) >= 1) {
			f.remove(last);
			c.remove(last);
			last--;
		}
		if (last > 0 && f.get(last) > 1) {
			float span = f.get(last) - f.get(last - 1);
			c.set(last, interpolate(c.get(last - 1), c.get(last), span > 0 ? (1 - f.get(last - 1)) / span : 0));
			f.set(last, 1f);
		}
	}

	private static boolean sameRgb(Color a, Color b) {
		return (a.getRGB() & 0xFFFFFF) == (b.getRGB() & 0xFFFFFF);
	}

	private static ColorStops toStops(ArrayList<Float> f, ArrayList<Color> c) {
		float[] fractions = new float[f.size()];
		for (int i = 0; i < fractions.length; i++) {
			fractions[i] = f.get(i);
		}
		return new ColorStops(fractions, c.toArray(new Color[0]));
	}

	/**
	 * The color space type of an AWT color: CMYK and gray by the type of its color space, sRGB for
	 * every other.
	 */
	public ColorSpaceType getColorModel(Color color) {
		switch (color.getColorSpace().getType()) {
			case ColorSpace.TYPE_CMYK:
				return ColorSpaceType.CMYK;
			case ColorSpace.TYPE_GRAY:
				return ColorSpaceType.GRAY;
			default:
				return ColorSpaceType.SRGB;
		}
	}

	/** The components of the color in its own color space, without alpha. */
	public float[] getComponents(Color color) {
		if (getColorModel(color) == ColorSpaceType.SRGB && !color.getColorSpace().isCS_sRGB()) {
			return color.getRGBColorComponents(null);
		}
		return color.getColorComponents(null);
	}

	/**
	 * The spot color of an AWT color in a separation space: that space's single component is the
	 * tint and its name the colorant's; the color's sRGB value stands for it where it can't be
	 * painted.
	 */
	public SpotColor2 toSpotColor(Color color) {
		float[] fallback = color.getRGBColorComponents(null);
		return new SpotColor2(color.getColorSpace().getName(0), color.getColorComponents(null)[0],
				new SpotColor2(ColorSpaceType.SRGB, fallback, color.getAlpha() / 255f));
	}

	/**
	 * Conforms a color just parsed from the CSS value (for the box context, may be null) in place:
	 * its alpha, the product of the value's alpha and the caller's opacity factor, is kept within 0
	 * and 1, and so is a spot color's fallback. Nothing happens for null (an unparsable value). The
	 * output settings themselves are applied when the color is converted (ColorConverter).
	 */
	public void apply(SpotColor2 color, OutputColorConfig options, CssValueExt value, LayoutBox context) {
		for (SpotColor2 current = color; current != null; current = current.getFallback()) {
			current.setAlpha(clamp(current.getAlpha()));
		}
	}

	/** The darker shade of a 3D border or control edge. */
	public Color darken(Color color) {
		return PaintHelper.getInstance().darken(color);
	}

	/** The lighter shade of a 3D border or control edge. */
	public Color brighten(Color color) {
		return PaintHelper.getInstance().lighten(color);
	}
}
