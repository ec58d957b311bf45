/*
 * Turns SpotColor2 values into java.awt.Color objects for output, in sRGB or in the CMYK color
 * space taken from the output options. cachedColor loads the color into the single reusable
 * ColorEntry key of a KeyedCache and asks the cache for the value; the entry's create() is what
 * calls convertColor. convertColor first replaces a spot color with its tinted fallback and maps
 * it to its display form through the context cache. sRGB or CMYK input is then kept in its own
 * space unless a profile is embedded and the output space differs, in which case it is converted
 * to the output space.
 */
package com.dallator.xml.core.color;

import com.dallator.util.KeyedCache;
import com.dallator.util.KeyedCache.CacheKey;
import com.dallator.xml.core.color.ColorSpaces2.ColorSpaceType;

import java.awt.Color;
import java.awt.color.ColorSpace;
import java.util.Objects;

public class ColorConverter {
	protected ColorContext context;

	/**
	 * Values are produced through ColorEntry.create(); the lambda supplies the key object the
	 * cache hands back from getKey().
	 */
	private KeyedCache<ColorEntry, Color> colorCache;

	public ColorConverter(ColorContext context) {
		colorCache = new KeyedCache<>(() -> new ColorEntry());				
		this.context = context;
	}

	/**
	 * The hash is taken once in setKey, so hashCode stays cheap; equality depends only on the
	 * wrapped SpotColor2.
	 */
	private class ColorEntry implements CacheKey<Color> {
		private SpotColor2 key;
		private int hash;
		
		public void setKey(SpotColor2 color) {
			this.key = color;
			this.hash = color.hashCode();
		}

		@Override
		public Color create() {
			return convertColor(key);
		}

		@Override
		public int hashCode() {
			return hash;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			ColorEntry other = (ColorEntry)obj;
			return Objects.equals(key, other.key);
		}		
	}

	/**
	 * Three or four values are accepted but only the first three are read; a fourth value is
	 * ignored and alpha comes from opacity.
	 */
	protected Color rgbColor(float values[], float opacity) {
		if (values.length >= 3 && values.length <= 4) {
			return new Color(values[0], values[1], values[2], opacity);
		}
		return null;
	}

	/**
	 * Four or five values are passed whole to the configured ColorSpace; any other length gives
	 * null.
	 */
	protected Color iccColor(float values[], float opacity) {
		if (values.length >= 4 && values.length <= 5) {
			ColorSpace space = context.getOptions().getColorSpace();
			return new Color(space, values, opacity);
		}
		return null;
	}

	public Color cachedColor(SpotColor2 color) {
		if (color != null) {
			// setKey must run before create(), because the entry's create() reads the color stored
			// here.
			colorCache.getKey().setKey(color);
			return colorCache.create();
		}
		return null;
	}
	
	protected Color convertColor(SpotColor2 color) {
		if (color != null) {
			if (color.getType() == ColorSpaceType.SPOT) {
				// The spot color is replaced by its fallback, tinted by the first component;
				// applyTint writes into the array returned by getComponents.
				color = applyTint(color.getComponents()[0], color.getFallback());
			}

			SpotColor2 inputColor = context.getCache().toDisplayColor(color);

			// keep the input space when no profile is embedded or the output space matches it
			OutputColorConfig output = context.getOptions();
			if (inputColor.getType() == ColorSpaceType.SRGB) {
				if (!output.isIncludeProfile() || output.getOutputSpace() == ColorSpaceType.SRGB) {
					return toSrgbColor(inputColor);
				}
			} else if (inputColor.getType() == ColorSpaceType.CMYK) {
				if (!output.isIncludeProfile() || output.getOutputSpace() == ColorSpaceType.CMYK) {
					return toCmykColor(inputColor);
				}
			}
			// Any output space other than sRGB or CMYK falls through to null.
			if (output.getOutputSpace() == ColorSpaceType.SRGB) {
				return toSrgbColor(inputColor);
			} else if (output.getOutputSpace() == ColorSpaceType.CMYK) {
				return toCmykColor(inputColor);
			}
		}
		return null;
	}

	/**
	 * Tints the components of the color towards white by the given amount.
	 * A tint of zero or less yields white, a full tint of an opaque color
	 * returns the color unchanged.
	 * @param tint the tint amount
	 * @param color the color to tint
	 * @return the tinted color
	 */
	private SpotColor2 applyTint(float tint, SpotColor2 color) {
		if (tint >= 1 && color.getAlpha() >= 1) {
			return color;
		} else if (tint <= 0) {
			return context.getColorFactory().createColor(ColorSpaceType.GRAY, new float[] { 1 }, 1);
		} else {
			// Each component moves linearly from white towards its value, e.g. value 0.2 with tint
			// 0.5 gives 1 + (0.2 - 1) * 0.5 = 0.6.
			float[] values = color.getComponents();
			for (int i = 0; i < values.length; i++) {
				values[i] = tintValue(values[i], tint);
			}
			color.setAlpha(1);
			return color;
		}
	}

	private float tintValue(float value, float alpha) {
		return 1 + ((value - 1) * alpha);
	}

	public Color toSrgbColor(SpotColor2 color) {
		color = context.getCache().convertTo(color, ColorSpaceType.SRGB);
		float values[] = color.getComponents();
		return new Color(values[0], values[1], values[2], color.getAlpha());
	}

	public Color toCmykColor(SpotColor2 color) {
		SpotColor2 cmykColor = context.getCache().convertTo(color, ColorSpaceType.CMYK);
		float values[] = cmykColor.getComponents();
		// Alpha comes from the color passed in, not from the converted CMYK color.
		return new Color(context.getOptions().getColorSpace(), values, color.getAlpha());
	}
}
