package com.dallator.xml.core.color;

import java.util.Arrays;
import java.util.Objects;

import com.dallator.xml.core.color.ColorSpaces2.ColorSpaceType;

/**
 * A color as the converters handle it: its color space type, its components in that space and
 * its alpha. A spot color (type SPOT) has a name, its tint as the only component and the fallback
 * color that stands for it where the spot itself can't be painted.
 */
public class SpotColor2 {

	private final ColorSpaceType type;
	private final float[] components;
	private float alpha;
	private final String name;
	private final SpotColor2 fallback;

	public SpotColor2(ColorSpaceType type, float[] components, float alpha) {
		this(type, components, alpha, null, null);
	}

	public SpotColor2(String name, float tint, SpotColor2 fallback) {
		this(ColorSpaceType.SPOT, new float[] { tint }, 1, name, fallback);
	}

	private SpotColor2(ColorSpaceType type, float[] components, float alpha, String name, SpotColor2 fallback) {
		this.type = type;
		this.components = components;
		this.alpha = alpha;
		this.name = name;
		this.fallback = fallback;
	}

	public ColorSpaceType getType() {
		return type;
	}

	/** The components themselves, not a copy. */
	public float[] getComponents() {
		return components;
	}

	public float getAlpha() {
		return alpha;
	}

	public void setAlpha(float alpha) {
		this.alpha = alpha;
	}

	public SpotColor2 getFallback() {
		return fallback;
	}

	/** A spot color of the same name, tint and alpha with another fallback. */
	public SpotColor2 withFallback(SpotColor2 fallback) {
		return new SpotColor2(type, components.clone(), alpha, name, fallback);
	}

	/** Whether the output paints the color as it is: sRGB, CMYK and spot colors. */
	public boolean isPaintable() {
		return type == ColorSpaceType.SRGB || type == ColorSpaceType.CMYK || type == ColorSpaceType.SPOT;
	}

	public String toCssString() {
		StringBuilder sb = new StringBuilder();
		if (type == ColorSpaceType.SPOT) {
			sb.append("-ro-spot(\"").append(name).append("\", ").append(components[0]);
			if (fallback != null) {
				sb.append(", ").append(fallback.toCssString());
			}
			return sb.append(')').toString();
		}
		sb.append(type.name().toLowerCase().replace('_', '-')).append('(');
		for (int i = 0; i < components.length; i++) {
			sb.append(i > 0 ? " " : "").append(components[i]);
		}
		return sb.append(" / ").append(alpha).append(')').toString();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof SpotColor2)) {
			return false;
		}
		SpotColor2 other = (SpotColor2) obj;
		return type == other.type && alpha == other.alpha && Arrays.equals(components, other.components)
				&& Objects.equals(name, other.name) && Objects.equals(fallback, other.fallback);
	}

	@Override
	public int hashCode() {
		return Objects.hash(type, alpha, Arrays.hashCode(components), name, fallback);
	}

	@Override
	public String toString() {
		return toCssString();
	}
}
