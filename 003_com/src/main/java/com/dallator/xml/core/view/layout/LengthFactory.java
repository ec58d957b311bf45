/*
 * Turns CSS computed values into LengthValue instances, scaling absolute lengths by the device
 * resolution. Non-calc results go through a KeyedValueCache keyed by value, unit and keyword:
 * lookup writes these into the cache's key object and asks the cache for the matching value, which
 * LengthKey.create builds when needed. Calc values that cannot be reduced to pixels or a plain
 * percentage bypass the cache. The constructor and reset both prefill the cache with the standard
 * keyword, zero and half-percent values.
 */
package com.dallator.xml.core.view.layout;

import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.CssUnit;
import com.dallator.css.dom.CalcTree;
import com.dallator.css.dom.CalcValue;
import com.dallator.css.dom.declarations.CascadedStyle;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.xml.core.model.style.DefaultStyleTables;
import com.dallator.xml.core.util.KeyedValueCache;

import org.w3c.dom.DOMException;

public final class LengthFactory {
	/**
	 * Must be set before resolving, because getPixelScale divides by it.
	 */
	private float deviceDpi;
	private final KeyedValueCache<LengthKey, LengthValue> cache = new KeyedValueCache<>(LengthKey::new);

	public LengthFactory() {
		addDefaults();
	}

	public void setDeviceDpi(float dpi) {
		this.deviceDpi = dpi;
	}

	public float getDeviceDpi() {
		return deviceDpi;
	}

	// ratio of the CSS reference resolution (96 dpi) to the device resolution
	final float getPixelScale() {
		// A device at 192 dpi gives a scale of 96 / 192 = 0.5.
		return 96.0f / deviceDpi;
	}

	public LengthValue resolveDeclared(CascadedStyle style, CssProperty property) {
		return resolveDeclaredWith(style, property, deviceDpi, getPixelScale());
	}

	/**
	 * If reading the declared value raises DOMException, the property's value from
	 * DefaultStyleTables is resolved instead, with the same dpi and scale.
	 */
	public LengthValue resolveDeclaredWith(CascadedStyle style, CssProperty property, float deviceDpi, float pixelScale) {
		ComputedValue value = style.getValue(property);
		try {
			return resolveValueWith(value, deviceDpi, pixelScale);
		} catch (DOMException e) {
			return resolveValueWith(DefaultStyleTables.resolve(property), deviceDpi, pixelScale);
		}
	}

	public LengthValue resolveValue(ComputedValue value) {
		return resolveValueWith(value, deviceDpi, getPixelScale());
	}

	/**
	 * The checks run in order: absolute length, percentage, calc expression, then a plain number
	 * or keyword. A null value gives zeroValue.
	 */
	public LengthValue resolveValueWith(ComputedValue value, float deviceDpi, float pixelScale) {
		if (value != null) {
			CssUnit unit = value.getUnit();
			if (value.isAbsoluteLength()) {
				// A value of 10 px at a scale of 0.5 becomes 5.
				float pixels = value.getFloatValue(CssUnit.PX, deviceDpi) * pixelScale;
				return ofPixels(pixels);
			}
			if (value.isPercentage()) {
				// Percentages are stored as fractions, so 50% becomes 0.5.
				float percent = value.getFloatValue(CssUnit.PERCENTAGE) / 100.0f;
				return ofPercentage(percent);
			}
			CalcTree calcTree = value.getCalcTree();
			if (calcTree != null) {
				CalcValue calcValue = new CalcValue(calcTree, CssUnit.PX, null, CalcValue.TYPE_SET_PIXEL, deviceDpi, pixelScale, (byte) 2);
				if (calcValue.isAbsolute()) {
					// LengthValue refuses absolute calc values, so they are flattened to pixels
					// here.
					return ofPixels(calcValue.resolve(0.0f).getValue());
				}
				if (calcValue.isSimplePercentage()) {
					return ofPercentage(calcValue.getSimplePercentageValue() / 100.0f);
				}
				// A calc that mixes units is kept whole with a value of 0 and is not cached.
				return lookup(0.0f, unit, null, calcValue);
			}
			// Non-numeric values such as keywords store 0 together with their ident keyword.
			return lookup(value.isNumber() ? value.getFloatValue(unit) : 0.0f, unit, value.getIdentValue(), null);
		}
		return LengthValue.zeroValue;
	}

	public LengthValue ofPixels(float f) {
		return lookup(f, CssUnit.PX, null, null);
	}

	public LengthValue ofPercentage(float f) {
		return lookup(f, CssUnit.PERCENTAGE, null, null);
	}

	public void reset() {
		cache.clear();
		addDefaults();
	}

	/**
	 * Calc values skip the cache because LengthKey holds no calc field.
	 */
	private LengthValue lookup(float v, CssUnit u, CssKeyword i, CalcValue c) {
		if (c != null) {
			return LengthValue.create(v, u, i, c);
		}
		// The key object comes from the cache and is overwritten on every lookup, so lookups must
		// not overlap.
		LengthKey key = cache.getKey();
		key.value = v;
		key.unit = u;
		key.keyword = i;
		return cache.getValue();
	}

	private void addDefaults() {
		cacheValue(LengthValue.noneValue);
		cacheValue(LengthValue.autoValue);
		cacheValue(LengthValue.normalValue);
		cacheValue(LengthValue.maxContentValue);
		cacheValue(LengthValue.zeroValue);
		cacheValue(LengthValue.halfPercentValue);
	}

	private void cacheValue(LengthValue value) {
		lookup(value.value, value.unit, value.keyword, value.calcValue);
	}

	static final class LengthKey implements KeyedValueCache.CacheKey<LengthValue> {
		public float value;
		public CssUnit unit;
		public CssKeyword keyword;

		@Override
		public boolean equals(Object other) {
			// The cast assumes only LengthKey objects are compared. floatToIntBits makes NaN equal
			// to itself and tells 0.0 and -0.0 apart.
			LengthKey that = (LengthKey) other;
			return Float.floatToIntBits(that.value) == Float.floatToIntBits(value) && that.unit == unit && that.keyword == keyword;
		}

		@Override
		public int hashCode() {
			// Hashes the same way as LengthValue.hashOf with no calc value, so a key and the value
			// it creates agree.
			return LengthValue.hashOf(value, unit, keyword, null);
		}

		@Override
		public LengthValue create() {
			return LengthValue.create(value, unit, keyword, null);
		}
	}
}
