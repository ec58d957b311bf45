package com.dallator.css;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A static helper / tool class for quick access to different kinds of units or unit categories.
 */
public class CssUnits {

    /**
     * Map that holds all available units along with their canonical CSS names. The names are normalized to lower the
     * case.
     */
    private final static Map<String, CssUnit> unitsByName;

    /**
     * Map that holds all available units along with their Sac identifier. This map is used to retrieve a CssUnit
     * objects via the SAC type code. The map returns null for all sac type values that are not mapped to a unit.
     */
    private final static Map<Short, CssUnit> unitsBySacType;

    /**
     * Map that holds all available units along with their CSSOM type code. This map is used to retrieve a CssUnit
     * objects via the CSSOM type code. The map returns null for all CSSOM type values that are not mapped to a unit.
     */
    private final static Map<Short, CssUnit> unitsByCssType;

    /**
     * A set that holds all absolute length units
     */
    private final static Set<CssUnit> absoluteLengthUnits;

    /**
     * A set of all relative length units.
     */
    private final static Set<CssUnit> relativeLengthUnits;

    /**
     * This set and the next three are filled in the static block from each unit's getCategory().
     */
    private final static Set<CssUnit> angleUnits;

    private final static Set<CssUnit> frequencyUnits;

    private final static Set<CssUnit> timeUnits;

    private final static Set<CssUnit> resolutionUnits;

    /**
     * Fixed list in the static block, independent of getCategory(), so a viewport unit may also be
     * in a length set.
     */
    private final static Set<CssUnit> viewportUnits;

    /**
     * Set that holds all units whose name starts with "-ro-". These units are not part of any known CSS specification
     * but are custom extension units.
     */
    private final static Set<CssUnit> roExtensionUnits;

    /**
     * A set of all length units (relative and absolute).
     */
    private final static Set<CssUnit> lengthUnits;

    /**
     * Provides the {@link CssUnit} constant that corresponds to the given name. Unless caseSensitive is true the given
     * name is lower cased before the lookup. Returns null if the name is not a recognized unit name.
     * 
     * @param unitName the name of the unit that should be looked up. This method only returns a result if the
     *                 query string matches the CSS string representation of the unit, like "cm", "rad" etc.
     * @param caseSensitive whether the name is looked up without lower casing it first
     * @return the {@link CssUnit} constant that corresponds to the given unit name string, or null if the name is
     * unknown.
     */
    public static CssUnit unitByName(String unitName, boolean caseSensitive) {
        // With caseSensitive false a null name throws NullPointerException. With true it reaches
        // HashMap.get and yields null.
        if (!caseSensitive) {
            unitName = unitName.toLowerCase();
        }
        // Keys were lower-cased when built, so in case-sensitive mode a name containing upper-case
        // letters never matches.
        return unitsByName.get(unitName);
    }

    /**
     * Returns the CssUnit associated with the given SAC type code.
     * 
     * @param sacType the type
     * @return the associated CssUnit or null if the sac type is not mapped
     */
    public static CssUnit unitBySacType(short sacType) {
        // The short is boxed to a Short key; codes not registered return null.
        return unitsBySacType.get(sacType);
    }

    /**
     * Returns the CssUnit associated with the given CSSOM type code.
     * 
     * @param cssomType the type
     * @return the associated CssUnit or null if the CSSOM type is not mapped
     */
    public static CssUnit unitByCssType(short cssomType) {
        return unitsByCssType.get(cssomType);
    }

    /**
     * Checks if the given (absolute) unit is a relative length unit. Invalid objects are not a relative length unit.
     * 
     * @param unit the (absolute) unit to check
     * @return true if the given unit is a relative length unit, else false
     */
    public static boolean isRelativeLength(CssUnit unit) {
        return relativeLengthUnits.contains(unit);
    }

    /**
     * Checks if the given (absolute) unit is a absolute length unit. Invalid objects are not an absolute length unit.
     * 
     * @param unit the (absolute) unit to check
     * @return true if the given unit is a absolute length unit, else false
     */
    public static boolean isAbsoluteLength(CssUnit unit) {
        return absoluteLengthUnits.contains(unit);
    }

    public static boolean isLength(CssUnit unit) {
        return lengthUnits.contains(unit);
    }

    public static boolean isLengthOrPercentage(CssUnit unit) {
        // PERCENTAGE is not in lengthUnits, so it is added here explicitly.
        return (unit == CssUnit.PERCENTAGE) || (lengthUnits.contains(unit));
    }

    public static boolean isAngle(CssUnit unit) {
        return angleUnits.contains(unit);
    }

    public static boolean isFrequency(CssUnit unit) {
        return frequencyUnits.contains(unit);
    }

    public static boolean isTime(CssUnit unit) {
        return timeUnits.contains(unit);
    }

    public static boolean isViewportUnit(CssUnit unit) {
        // Membership comes from the fixed list built in the static block, not from the unit's
        // category.
        return viewportUnits.contains(unit);
    }

    public static boolean isResolution(CssUnit unit) {
        return resolutionUnits.contains(unit);
    }

    public static boolean isRoExtension(CssUnit unit) {
        return roExtensionUnits.contains(unit);
    }

    /**
     * Each copy is a new EnumSet, so callers may change it without touching the static set.
     * Because the argument is an EnumSet at runtime, copyOf works even when the set is empty.
     */
    public static EnumSet<CssUnit> copyAbsoluteLengthUnits() {
        return EnumSet.copyOf(absoluteLengthUnits);
    }

    public static EnumSet<CssUnit> copyAngleUnits() {
        return EnumSet.copyOf(angleUnits);
    }

    public static EnumSet<CssUnit> copyFrequencyUnits() {
        return EnumSet.copyOf(frequencyUnits);
    }

    public static EnumSet<CssUnit> copyRoExtensionUnits() {
        return EnumSet.copyOf(roExtensionUnits);
    }

    public static EnumSet<CssUnit> copyRelativeLengthUnits() {
        return EnumSet.copyOf(relativeLengthUnits);
    }

    public static EnumSet<CssUnit> copyLengthUnits() {
        return EnumSet.copyOf(lengthUnits);
    }

    public static EnumSet<CssUnit> copyResolutionUnits() {
        return EnumSet.copyOf(resolutionUnits);
    }

    public static EnumSet<CssUnit> copyTimeUnits() {
        return EnumSet.copyOf(timeUnits);
    }

    public static EnumSet<CssUnit> copyViewportUnits() {
        return EnumSet.copyOf(viewportUnits);
    }

    static {
        // This block runs during class initialization, before any static method can be called, so
        // the sets are complete when first queried.
        unitsByName = new HashMap<String, CssUnit>();
        unitsBySacType = new HashMap<Short, CssUnit>();
        unitsByCssType = new HashMap<Short, CssUnit>();
        absoluteLengthUnits = EnumSet.noneOf(CssUnit.class);
        relativeLengthUnits = EnumSet.noneOf(CssUnit.class);
        angleUnits = EnumSet.noneOf(CssUnit.class);
        frequencyUnits = EnumSet.noneOf(CssUnit.class);
        timeUnits = EnumSet.noneOf(CssUnit.class);
        resolutionUnits = EnumSet.noneOf(CssUnit.class);
        viewportUnits = EnumSet.of(CssUnit.VW, CssUnit.VH, CssUnit.VI, CssUnit.VB, CssUnit.VMIN, CssUnit.VMAX, CssUnit.LVW, CssUnit.LVH, CssUnit.LVI, CssUnit.LVB, CssUnit.LVMIN, CssUnit.LVMAX, CssUnit.SVW, CssUnit.SVH, CssUnit.SVI, CssUnit.SVB, CssUnit.SVMIN, CssUnit.SVMAX, CssUnit.DVW, CssUnit.DVH, CssUnit.DVI, CssUnit.DVB, CssUnit.DVMIN, CssUnit.DVMAX, CssUnit.RO_PW, CssUnit.RO_PH,
                CssUnit.RO_PI, CssUnit.RO_PB, CssUnit.RO_PMIN, CssUnit.RO_PMAX, CssUnit.RO_BW, CssUnit.RO_BH, CssUnit.RO_BMIN, CssUnit.RO_BMAX);
        roExtensionUnits = EnumSet.noneOf(CssUnit.class);

        for (CssUnit unit : CssUnit.values()) {
            final String unitName = unit.toString();

            // Units with an empty name are neither registered by name nor checked for the "-ro-"
            // prefix. They still receive type-code mappings below.
            if (!unitName.isEmpty()) {
                // A second unit with the same lower-cased name aborts class initialization with an
                // Error, leaving the class unusable.
                CssUnit duplicate = unitsByName.put(unitName.toLowerCase(), unit);
                if (duplicate != null) {
                    throw new Error("The String \"" + unitName + "\" was already mapped to " + duplicate.name() + ".");
                }
                if (unitName.startsWith("-ro-")) {
                    roExtensionUnits.add(unit);
                }
            }

            // Every unit, including those with an empty name, must have a distinct alternative
            // type code.
            CssUnit duplicate = unitsBySacType.put(unit.getAltTypeCode(), unit);
            if (duplicate != null) {
                throw new Error("The SAC type value \"" + unit.getAltTypeCode() + "\" was already mapped to " + duplicate.name() + ".");
            }
            if (unit != CssUnit.INTEGER) { // INTEGER is not mapped by its CSS type code
                duplicate = unitsByCssType.put(unit.getTypeCode(), unit);
                if (duplicate != null) {
                    throw new Error("The CSS type value \"" + unit.getTypeCode() + "\" was already mapped to " + duplicate.name() + ".");
                }
            }
            // Categories without a case here leave the unit in none of these sets.
            switch (unit.getCategory()) {
                case ABSOLUTE_LENGTH:
                    absoluteLengthUnits.add(unit);
                    break;
                case RELATIVE_LENGTH:
                    relativeLengthUnits.add(unit);
                    break;
                case ANGLE:
                    angleUnits.add(unit);
                    break;
                case FREQUENCY:
                    frequencyUnits.add(unit);
                    break;
                case TIME:
                    timeUnits.add(unit);
                    break;
                case RESOLUTION:
                    resolutionUnits.add(unit);
                    break;
            }
        }
        // Built only after the loop, when both source sets are complete. It is the union of
        // relative and absolute lengths.
        lengthUnits = EnumSet.copyOf(relativeLengthUnits);
        lengthUnits.addAll(absoluteLengthUnits);
    }

}
