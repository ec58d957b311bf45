package com.dallator.css.dom.util;

import java.util.Iterator;
import java.util.TreeMap;

/**
 * Performs conversions between CSS units of the same kind
 * (lengths, angles, times, frequencies and resolutions).
 */
public class CSSUnitConversion {
	
	/** default pixel resolution: 1px == 1/96 in */
	public static final int CSS_DEFAULT_PIXEL_RESOLUTION = 96;

	/**
	 * Each length factor is the count of that unit in one inch. Conversion divides two such
	 * counts.
	 */
	private static final double pixelsPerInch = CSS_DEFAULT_PIXEL_RESOLUTION;
	private static final double centimetersPerInch = 2.54;
	private static final double millimetersPerInch = 25.4;
	private static final double unityFactor = 1.0;
	private static final double pointsPerInch = 72.0;
	private static final double picasPerInch = 6.0;
	private static final double qPerInch = 101.6;
	
	/**
	 * The factor tables must be initialized before conversionTable, which reads them. Static
	 * fields initialize in source order.
	 */
	private static final TreeMap<Short, Double> lengthFactors = createLengthFactors();
	private static final TreeMap<Short, Double> angleFactors = createAngleFactors();
	private static final TreeMap<Short, Double> timeFactors = createTimeFactors();
	private static final TreeMap<Short, Double> frequencyFactors = createFrequencyFactors();
	private static final TreeMap<Short, Double> resolutionFactors = createResolutionFactors();
	
	private static final TreeMap<Short, TreeMap<Short, Double>> conversionTable = createConversionTable();

	private static TreeMap<Short, TreeMap<Short, Double>> createConversionTable() {
		final TreeMap<Short, TreeMap<Short, Double>> conversions = new TreeMap<Short, TreeMap<Short, Double>>();
		
		addFactorTable(conversions, lengthFactors);
		addFactorTable(conversions, angleFactors);
		addFactorTable(conversions, timeFactors);
		addFactorTable(conversions, frequencyFactors);
		addFactorTable(conversions, resolutionFactors);
			
		return conversions;
	}
	
	private static TreeMap<Short, Double> createLengthFactors() {
		final TreeMap<Short, Double> lengthFactors = new TreeMap<Short, Double>();
		lengthFactors.put((short) 5, pixelsPerInch);          // px
		lengthFactors.put((short) 6, centimetersPerInch);     // cm
		lengthFactors.put((short) 7, millimetersPerInch);     // mm
		lengthFactors.put((short) 8, unityFactor);            // in
		lengthFactors.put((short) 9, pointsPerInch);          // pt
		lengthFactors.put((short) 10, picasPerInch);          // pc
		lengthFactors.put((short) 9023, qPerInch);            // q
		return lengthFactors;
	}
		
	/**
	 * Angle factors are the count of each unit in one turn. For example, deg to rad is 2π/360 ≈
	 * 0.01745.
	 */
	private static TreeMap<Short, Double> createAngleFactors() {	
		final TreeMap<Short, Double> angleFactors = new TreeMap<Short, Double>();
		angleFactors.put((short) 11, 360.0);       // deg
		angleFactors.put((short) 12, 2 * Math.PI); // rad
		angleFactors.put((short) 13, 400.0);       // grad
		angleFactors.put((short) 9024, 1.0);       // turn
		return angleFactors;
	}
	
	/**
	 * Time factors are counts per second. For example, s to ms is 1000/1 = 1000.
	 */
	private static TreeMap<Short, Double> createTimeFactors() {
		final TreeMap<Short, Double> timeFactors = new TreeMap<Short, Double>();
		timeFactors.put((short) 14, 1000.0); // ms
		timeFactors.put((short) 15, 1.0);    // s
		return timeFactors;
	}
		
	private static TreeMap<Short, Double> createFrequencyFactors() {		
		final TreeMap<Short, Double> frequencyFactors = new TreeMap<Short, Double>();
		frequencyFactors.put((short) 16, 1.0);   // Hz
		frequencyFactors.put((short) 17, 1e-3);  // kHz
		return frequencyFactors;
	}
		
	/**
	 * Resolution factors scale inversely with the unit size. For example, dpi to dppx is (1/96)/1,
	 * so 96dpi is 1dppx.
	 */
	private static TreeMap<Short, Double> createResolutionFactors() {
		
		/* Factors relative to dpi, which has a factor of 1.0 */
		
		final TreeMap<Short, Double> resolutionFactors = new TreeMap<Short, Double>();
		resolutionFactors.put((short) 9001, 1.0); 				// dpi, uses inches as reference
		resolutionFactors.put((short) 9002, 1.0/centimetersPerInch); 	// dpcm, uses centimeters as reference
		resolutionFactors.put((short) 9003, 1.0/pixelsPerInch);  		// dppx, each pixel
		return resolutionFactors;
	}
	
	/**
	 * The normalized factor for a target unit is factor(target) / factor(reference). For example,
	 * in to px is 96/1 = 96, and cm to mm is 25.4/2.54 = 10.
	 */
	private static TreeMap<Short, Double> normalizeFactors(final short referenceUnit, final TreeMap<Short, Double> factorMap) {
		final TreeMap<Short, Double> nfm = new TreeMap<Short, Double>();
		final Iterator<Short> iterator = factorMap.keySet().iterator();
		while (iterator.hasNext()) {
			final Short unit = iterator.next();
			if (unit == referenceUnit)
				nfm.put(unit, 1.0);
			else {
				final double digits = factorMap.get(unit) / factorMap.get(referenceUnit);
				nfm.put(unit, digits);
			}
		}
		return nfm;
	}
	
	/**
	 * Each unit gets a row that holds only units of its own kind, so converting between kinds
	 * finds no factor and yields NaN.
	 */
	private static TreeMap<Short, TreeMap<Short, Double>> addFactorTable(final TreeMap<Short, TreeMap<Short, Double>> conversions,
			final TreeMap<Short, Double> factors) {
		for (final Short unit : factors.keySet()) {
			conversions.put(unit, normalizeFactors(unit, factors));
		}
		return conversions;
	}
	
	/**
	 * Converts the given amount from one unit to another, using the given pixel
	 * resolution for conversions from or to pixels.
	 * Returns {@link Float#NaN} if no conversion between the units is registered.
	 * 
	 * @param amount the value to convert
	 * @param fromUnit the unit to convert from
	 * @param toUnit the unit to convert to
	 * @param pixelResolution the pixels per inch
	 */
	public static float convertUnit(final float amount, final short fromUnit, final short toUnit, final float pixelResolution) {
		if (fromUnit == toUnit)
			return amount;
		// Pixel conversions at a non-default resolution go through inches (unit 8). For example,
		// 192px at 192 pixels per inch gives 1in.
		if ((fromUnit == 5) && (pixelResolution != CSS_DEFAULT_PIXEL_RESOLUTION) && !Float.isNaN(pixelResolution)) 
			return convertUnit(amount/pixelResolution, (short) 8, toUnit);
		if ((toUnit == 5) && (pixelResolution != CSS_DEFAULT_PIXEL_RESOLUTION) && !Float.isNaN(pixelResolution)) 
			return (convertUnit(amount, fromUnit, (short) 8) * pixelResolution);
		return convertUnit(amount, fromUnit, toUnit);
	}
	
	/**
	 * Converts the given amount from one unit to another.
	 * Returns {@link Float#NaN} if no conversion between the units is registered.
	 * A number of zero converts to zero.
	 * 
	 * @param amount the value to convert
	 * @param fromUnit the unit to convert from
	 * @param toUnit the unit to convert to
	 */
	public static float convertUnit(final float amount, final short fromUnit, final short toUnit) {
		if (fromUnit == toUnit)
			return amount;
		else if (fromUnit == 1 && amount == 0)
			return 0; 
		else {
			final TreeMap<Short, Double> factors = conversionTable.get(fromUnit);
			if (factors != null) {
				final Double factor = factors.get(toUnit);
				if (factor != null) {
					return (float)(amount * factor);
				}
			}
		}
		// Returned for units that are unregistered or of different kinds. Callers must check with
		// Float.isNaN.
		return Float.NaN;
	}
	
}
