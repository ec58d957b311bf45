/*
 * Converts numbers between CSS units of the same kind: absolute lengths, angles, times,
 * frequencies and resolutions. Each kind has a table saying how many of each unit make one shared
 * reference, such as 96 px or 2.54 cm per inch, or 360 deg per turn. At class load these tables
 * are expanded into a from-unit to to-unit ratio map, and each table is checked against the unit
 * set from CssUnits. Conversions across kinds, or from units with no table, give NaN. The DPI
 * variants send pixel conversions through inches using the given dpi instead of the fixed 96.
 */
package com.dallator.css.dom.support;

import com.dallator.css.CssUnit;
import com.dallator.css.CssUnits;

import java.util.EnumMap;
import java.util.Map;

@SuppressWarnings("nls")
public class UnitConverter {

  public static final int defaultDpi = 96;
  
  private static final double pxPerInch = 96d;
  private static final double cmPerInch = 2.54d;
  private static final double mmPerInch = 25.4d;
  private static final double inchUnit = 1d;
  private static final double ptPerInch = 72d;
  private static final double pcPerInch = 6d;
  private static final double qPerInch = 101.6d;

  /**
   * Each table is keyed by unit and gives how many of that unit make one reference amount: one
   * inch, one turn, one second, one hertz or one dpi.
   */
  private static final Map<CssUnit, Double> absoluteTable = buildAbsoluteTable();
  
  private static final Map<CssUnit, Double> angleTable = buildAngleTable();
  
  private static final Map<CssUnit, Double> timeTable = buildTimeTable();

  private static final Map<CssUnit, Double> frequencyTable = buildFrequencyTable();
  
  private static final Map<CssUnit, Double> resolutionTable = buildResolutionTable();
  
  /**
   * Must be declared after the five tables, because static fields are set in textual order and
   * buildAllConversions reads them.
   */
  private static final Map<CssUnit, Map<CssUnit, Double>> allConversions = buildAllConversions();
  
  private static Map<CssUnit, Map<CssUnit, Double>> buildAllConversions() {
    final Map<CssUnit, Map<CssUnit, Double>> conversions = new EnumMap<>(CssUnit.class);
    addConversions(conversions, absoluteTable);
    addConversions(conversions, angleTable);
    addConversions(conversions, timeTable);
    addConversions(conversions, frequencyTable);
    addConversions(conversions, resolutionTable);
    return conversions;
  }
  
  private static Map<CssUnit, Double> buildAbsoluteTable() {
    final Map<CssUnit, Double> conversions = new EnumMap<>(CssUnit.class);
    conversions.put(CssUnit.PX, pxPerInch);
    conversions.put(CssUnit.CM, cmPerInch);
    conversions.put(CssUnit.MM, mmPerInch);
    conversions.put(CssUnit.IN, inchUnit);
    conversions.put(CssUnit.PT, ptPerInch);
    conversions.put(CssUnit.PC, pcPerInch);
    conversions.put(CssUnit.Q, qPerInch);
    // The key set must equal the absolute length units exactly, or class loading fails with an
    // Error.
    if (!conversions.keySet().equals(CssUnits.copyAbsoluteLengthUnits())) {
      throw new Error("Conversion table for absolute length units is incomplete.");
    }
    return conversions;
  }
  
  private static Map<CssUnit, Double> buildAngleTable() {
    final Map<CssUnit, Double> conversions = new EnumMap<>(CssUnit.class);
    conversions.put(CssUnit.DEG, 360.d);
    conversions.put(CssUnit.RAD, 2 * Math.PI);
    conversions.put(CssUnit.GRAD, 400.d);
    conversions.put(CssUnit.TURN, 1.d);
    if (!conversions.keySet().equals(CssUnits.copyAngleUnits())) {
      throw new Error("Conversion table for angle units is incomplete.");
    }
    return conversions;
  }
  
  private static Map<CssUnit, Double> buildTimeTable() {
    final Map<CssUnit, Double> conversions = new EnumMap<>(CssUnit.class);
    conversions.put(CssUnit.MS, 1000.d);
    conversions.put(CssUnit.S, 1.d);
    if (!conversions.keySet().equals(CssUnits.copyTimeUnits())) {
      throw new Error("Conversion table for time units is incomplete.");
    }
    return conversions;
  }
  
  private static Map<CssUnit, Double> buildFrequencyTable() {
    final Map<CssUnit, Double> conversions = new EnumMap<>(CssUnit.class);
    conversions.put(CssUnit.HZ, 1.d);
    // With one hertz as the reference, 1 Hz is 0.001 kHz.
    conversions.put(CssUnit.KHZ, 0.001d);
    if (!conversions.keySet().equals(CssUnits.copyFrequencyUnits())) {
      throw new Error("Conversion table for frequency units is incomplete.");
    }
    return conversions;
  }
  
  private static Map<CssUnit, Double> buildResolutionTable() {
    final Map<CssUnit, Double> conversions = new EnumMap<>(CssUnit.class);
    conversions.put(CssUnit.DPI, 1.d);
    // With one dpi as the reference, 1 dpi is about 0.3937 dpcm and 1/96 dppx.
    conversions.put(CssUnit.DPCM, 1.d / 2.54d);
    conversions.put(CssUnit.DPPX, 1.d / 96.d);
    if (!conversions.keySet().equals(CssUnits.copyResolutionUnits())) {
      throw new Error("Conversion table for resolution units is incomplete.");
    }
    return conversions;
  }

  /**
   * Units belong to exactly one table, so each unit gets one row that lists only units of its own
   * kind.
   */
  private static Map<CssUnit, Map<CssUnit, Double>> addConversions(Map<CssUnit, Map<CssUnit, Double>> conversions, Map<CssUnit, Double> table) {
    for (CssUnit fromUnit : table.keySet()) {
      final Map<CssUnit, Double> fromUnitTable = conversionsFrom(fromUnit, table);
      conversions.put(fromUnit, fromUnitTable);
    }
    return conversions;
  }
  
  /**
   * Each ratio is table(to) / table(from). For example, PX to PT is 72 / 96 = 0.75, so 16px
   * becomes 12pt, and IN to CM is 2.54. A unit converted to itself is set to exactly 1 to avoid
   * rounding.
   */
  private static Map<CssUnit, Double> conversionsFrom(CssUnit fromUnit, Map<CssUnit, Double> table) {
    final Map<CssUnit, Double> conversionTable = new EnumMap<>(CssUnit.class);
    for (CssUnit unit : table.keySet()) {
      if (unit == fromUnit)
        conversionTable.put(unit, 1.d);
      else
        conversionTable.put(unit, table.get(unit) / table.get(fromUnit));
    }
    return conversionTable;
  }

  public static float convertUnitCodesWithDpi(float value, short fromType, short toType, float dpi) {
    return convertUnitsWithDpi(value, CssUnits.unitByCssType(fromType), CssUnits.unitByCssType(toType), dpi);
  }
  
  /**
   * With a dpi of 300, 300px becomes 300 / 300 = 1 inch and then 72pt, while 1in becomes 300px. A
   * dpi of 96 or NaN falls through to the fixed table.
   */
  public static float convertUnitsWithDpi(float value, CssUnit fromUnit, CssUnit toUnit, float dpi) {
    if (fromUnit == toUnit || 
        (fromUnit == CssUnit.NUMBER || fromUnit == CssUnit.INTEGER) && (toUnit == CssUnit.NUMBER || toUnit == CssUnit.INTEGER)) {
      return value;
    }
    // A unitless zero converts to 0 in any target unit. A nonzero number has no table, so it ends
    // up as NaN.
    if ((fromUnit == CssUnit.NUMBER || fromUnit == CssUnit.INTEGER) && value == 0) {
      return 0;
    }
    if (fromUnit == CssUnit.PX && dpi != 96d && !Float.isNaN(dpi)) {
      return convertUnits(value / dpi, CssUnit.IN, toUnit);
    }
    if (toUnit == CssUnit.PX && dpi != 96d && !Float.isNaN(dpi)) {
      return convertUnits(value, fromUnit, CssUnit.IN) * dpi;
    }
    return convertUnits(value, fromUnit, toUnit);
  }

  /**
   * Maps short CSS type codes to units through CssUnits.unitByCssType, then converts without a
   * dpi.
   */
  public static float convertUnitCodes(float value, short fromType, short toType) {
    return convertUnits(value, CssUnits.unitByCssType(fromType), CssUnits.unitByCssType(toType));
  }
 
  public static float convertUnits(float value, CssUnit fromUnit, CssUnit toUnit) {
    if (fromUnit == toUnit || 
        (fromUnit == CssUnit.NUMBER || fromUnit == CssUnit.INTEGER) && (toUnit == CssUnit.NUMBER || toUnit == CssUnit.INTEGER)) {
      return value;
    }
    // The null check runs after the equality check, so converting null to null returns the value
    // unchanged.
    if (fromUnit == null || toUnit == null) {
      return Float.NaN;
    }
    if ((fromUnit == CssUnit.NUMBER || fromUnit == CssUnit.INTEGER)&& value == 0) {
      return 0;
    }
    final Map<CssUnit, Double> fromTable = allConversions.get(fromUnit);
    if (fromTable != null) {
      // A missing row or column, such as from PX to DEG, leaves the result as NaN.
      final Double conversion = fromTable.get(toUnit);
      if (conversion != null)
        return (float) (value * conversion);
    }
    return Float.NaN;
  }
  
}
