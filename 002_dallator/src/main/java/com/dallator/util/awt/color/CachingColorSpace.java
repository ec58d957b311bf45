package com.dallator.util.awt.color;

import com.dallator.util.WeakCanonicalSet;

import java.awt.Color;
import java.awt.color.ColorSpace;
import java.util.Arrays;

/**
 * An extended color space that caches all accessed colors.
 * <p>
 * Caching is useful when accessing the same color often. Since instances of this
 * class automatically submit all colors to a cache, its use prevents several copies
 * of the same color instance stored by the JVM.
 */
public abstract class CachingColorSpace extends ColorSpace {

	/**
	 * Shared by all caching color spaces. Colors of different spaces never match, because equals
	 * compares the color space by identity.
	 */
	private static final WeakCanonicalSet colorCache = new WeakCanonicalSet();

	/**
	 * A {@link Color} that caches its hash of its component values for faster
	 * comparison.
	 */
	private static final class CachedColor extends Color {

		private final int hash;

		CachedColor(ColorSpace cspace, float[] components, float alpha) {
			super(cspace, components, alpha);
			hash = computeHash(components, alpha) + cspace.hashCode();
		}

		public boolean equals(Object obj) {
			if (obj == this)
				return true;

			if (obj instanceof CachedColor) {
				CachedColor other = (CachedColor) obj;
				// The stored hash is compared first as a cheap rejection, before the component
				// arrays are copied and compared.
				return hash == other.hash
						&& this.getColorSpace() == other.getColorSpace()
						&& this.getAlpha() == other.getAlpha()
						&& Arrays.equals(this.getColorComponents(null),
								other.getColorComponents(null));
			}

			return false;
		}

		// id does not have to be good, it should (best case) be unique.
		// we shift the float values, so the most significant digits
		// aren't always most significant for the int value.
		public int hashCode() {
			return hash;
		}

		private static final int computeHash(float[] components, float alpha) {
			int hash = Float.floatToIntBits(alpha);
			for (int i = components.length - 1; i >= 0; i--) {
				int id = Float.floatToIntBits(components[i]);
				// Shifting by the index keeps equal values in different positions from cancelling
				// each other in the XOR.
				hash ^= (id >> i);
			}
			return hash;
		}

		/**
		 * {@inheritDoc }
		 */
		public String toString() {
			ColorSpace colorSpace = getColorSpace();
			float[] components = getColorComponents(null);
			int nComponents = colorSpace.getNumComponents();

			StringBuffer sb = new StringBuffer("CustomColor");
			sb.append('[');
			for (int i = 0; i < nComponents; ++i) {
				// Uses the first letter of each component name with no separators, e.g.
				// CustomColor[h=0.5s=1.0l=0.5].
				sb.append(colorSpace.getName(i).charAt(0)).append('=').append(
						components[i]);
			}
			sb.append(']');
			return sb.toString();
		}

	}

	/**
	 * Package-private, so only color spaces in this package can extend it.
	 */
	CachingColorSpace(int type, int numComponents) {
		super(type, numComponents);
	}

	/**
	 * Returns an instance in this color space that represents the given components
	 * and alpha value.<br>
	 * Equal colors must always return the same {@link Color} instance.
	 * 
	 * @param components the components of this color space (with alpha).
	 * @param alpha the alpha value.
	 * @return the registered color instance.
	 */
	public Color getCachedColor(float[] components, float alpha) {
		// A new CachedColor is built on every call; intern hands back the instance already
		// registered for an equal color.
		Color uncached = new CachedColor(this, components, alpha);
		return (Color) colorCache.intern(uncached);
	}

}
