/*
 * Lists the unit suffixes a number token may carry, each with a category and two short integer
 * codes. NUMBER and INTEGER have an empty suffix and are told apart only by their constants and
 * codes. fromSuffix resolves a suffix through the nested UnitLookup table, which the JVM builds on
 * first use, that is, on the first fromSuffix call. Matching is case-sensitive, which matters for
 * "Q", "Hz" and "kHz".
 */
package com.dallator.css;

import java.util.HashMap;

/**
 * A single unit suffix that may be allowed for a number token.
 */
public enum CssUnit {
    /**
     * NUMBER and INTEGER share the empty suffix and typeCode 1. Only altTypeCode (14 versus 13)
     * separates them, and neither can be returned by fromSuffix.
     */
    NUMBER("", UnitCategory.NUMERIC, (short) 1, (short) 14),
    INTEGER("", UnitCategory.NUMERIC, (short) 1, (short) 13),
    PERCENTAGE("%", UnitCategory.PERCENTAGE, (short) 2, (short) 23),
    PX("px", UnitCategory.ABSOLUTE_LENGTH, (short) 5, (short) 17),
    PT("pt", UnitCategory.ABSOLUTE_LENGTH, (short) 9, (short) 21),
    PC("pc", UnitCategory.ABSOLUTE_LENGTH, (short) 10, (short) 22),
    IN("in", UnitCategory.ABSOLUTE_LENGTH, (short) 8, (short) 18),
    /**
     * The only suffix written with an upper-case letter, so fromSuffix("q") returns null.
     */
    Q("Q", UnitCategory.ABSOLUTE_LENGTH, (short) 9051, (short) 9029),
    MM("mm", UnitCategory.ABSOLUTE_LENGTH, (short) 7, (short) 20),
    CM("cm", UnitCategory.ABSOLUTE_LENGTH, (short) 6, (short) 19),
    EM("em", UnitCategory.RELATIVE_LENGTH, (short) 3, (short) 15),
    REM("rem", UnitCategory.RELATIVE_LENGTH, (short) 9005, (short) 9004),
    EX("ex", UnitCategory.RELATIVE_LENGTH, (short) 4, (short) 16),
    CH("ch", UnitCategory.RELATIVE_LENGTH, (short) 9004, (short) 9003),
    DPI("dpi", UnitCategory.RESOLUTION, (short) 9001, (short) 9052),
    DPCM("dpcm", UnitCategory.RESOLUTION, (short) 9002, (short) 9053),
    DPPX("dppx", UnitCategory.RESOLUTION, (short) 9003, (short) 9054),
    VW("vw", UnitCategory.RELATIVE_LENGTH, (short) 9006, (short) 9005),
    VH("vh", UnitCategory.RELATIVE_LENGTH, (short) 9007, (short) 9006),
    VI("vi", UnitCategory.RELATIVE_LENGTH, (short) 9008, (short) 9007),
    VB("vb", UnitCategory.RELATIVE_LENGTH, (short) 9009, (short) 9008),
    VMIN("vmin", UnitCategory.RELATIVE_LENGTH, (short) 9010, (short) 9009),
    VMAX("vmax", UnitCategory.RELATIVE_LENGTH, (short) 9011, (short) 9010),
    LVW("lvw", UnitCategory.RELATIVE_LENGTH, (short) 9012, (short) 9011),
    LVH("lvh", UnitCategory.RELATIVE_LENGTH, (short) 9013, (short) 9012),
    LVI("lvi", UnitCategory.RELATIVE_LENGTH, (short) 9014, (short) 9013),
    LVB("lvb", UnitCategory.RELATIVE_LENGTH, (short) 9015, (short) 9014),
    LVMIN("lvmin", UnitCategory.RELATIVE_LENGTH, (short) 9016, (short) 9015),
    LVMAX("lvmax", UnitCategory.RELATIVE_LENGTH, (short) 9017, (short) 9016),
    SVW("svw", UnitCategory.RELATIVE_LENGTH, (short) 9018, (short) 9017),
    SVH("svh", UnitCategory.RELATIVE_LENGTH, (short) 9019, (short) 9018),
    SVI("svi", UnitCategory.RELATIVE_LENGTH, (short) 9020, (short) 9019),
    SVB("svb", UnitCategory.RELATIVE_LENGTH, (short) 9021, (short) 9020),
    SVMIN("svmin", UnitCategory.RELATIVE_LENGTH, (short) 9022, (short) 9021),
    SVMAX("svmax", UnitCategory.RELATIVE_LENGTH, (short) 9023, (short) 9022),
    DVW("dvw", UnitCategory.RELATIVE_LENGTH, (short) 9024, (short) 9023),
    DVH("dvh", UnitCategory.RELATIVE_LENGTH, (short) 9025, (short) 9024),
    DVI("dvi", UnitCategory.RELATIVE_LENGTH, (short) 9026, (short) 9025),
    DVB("dvb", UnitCategory.RELATIVE_LENGTH, (short) 9027, (short) 9026),
    DVMIN("dvmin", UnitCategory.RELATIVE_LENGTH, (short) 9028, (short) 9027),
    DVMAX("dvmax", UnitCategory.RELATIVE_LENGTH, (short) 9029, (short) 9028),
    FR("fr", UnitCategory.FLEXIBALE_LENGTH, (short) 9050, (short) 9050),
    DEG("deg", UnitCategory.ANGLE, (short) 11, (short) 28),
    RAD("rad", UnitCategory.ANGLE, (short) 12, (short) 30),
    GRAD("grad", UnitCategory.ANGLE, (short) 13, (short) 29),
    TURN("turn", UnitCategory.ANGLE, (short) 9052, (short) 9051),
    MS("ms", UnitCategory.TIME, (short) 14, (short) 31),
    S("s", UnitCategory.TIME, (short) 15, (short) 32),
    HZ("Hz", UnitCategory.FREQUENCY, (short) 16, (short) 33),
    KHZ("kHz", UnitCategory.FREQUENCY, (short) 17, (short) 34),
    /**
     * These suffixes include the leading "-ro-". Unlike CssKeywords.findKeyword, fromSuffix does
     * not add the hyphen to "ro-pw", so callers must pass the full text.
     */
    RO_PW("-ro-pw", UnitCategory.RELATIVE_LENGTH, (short) 9030, (short) 9030),
    RO_PH("-ro-ph", UnitCategory.RELATIVE_LENGTH, (short) 9031, (short) 9031),
    RO_PI("-ro-pi", UnitCategory.RELATIVE_LENGTH, (short) 9032, (short) 9032),
    RO_PB("-ro-pb", UnitCategory.RELATIVE_LENGTH, (short) 9033, (short) 9033),
    RO_PMIN("-ro-pmin", UnitCategory.RELATIVE_LENGTH, (short) 9034, (short) 9034),
    RO_PMAX("-ro-pmax", UnitCategory.RELATIVE_LENGTH, (short) 9035, (short) 9035),
    RO_BW("-ro-bw", UnitCategory.RELATIVE_LENGTH, (short) 9036, (short) 9036),
    RO_BH("-ro-bh", UnitCategory.RELATIVE_LENGTH, (short) 9037, (short) 9037),
    RO_BI("-ro-bi", UnitCategory.RELATIVE_LENGTH, (short) 9038, (short) 9038),
    RO_BB("-ro-bb", UnitCategory.RELATIVE_LENGTH, (short) 9039, (short) 9039),
    RO_BMIN("-ro-bmin", UnitCategory.RELATIVE_LENGTH, (short) 9040, (short) 9040),
    RO_BMAX("-ro-bmax", UnitCategory.RELATIVE_LENGTH, (short) 9041, (short) 9041),
    LH("lh", UnitCategory.RELATIVE_LENGTH, (short) 9046, (short) 9046),
    RO_LH("-ro-lh", UnitCategory.RELATIVE_LENGTH, (short) 9042, (short) 9042),
    RLH("rlh", UnitCategory.RELATIVE_LENGTH, (short) 9047, (short) 9047),
    RO_RLH("-ro-rlh", UnitCategory.RELATIVE_LENGTH, (short) 9043, (short) 9043),
    CAP("cap", UnitCategory.RELATIVE_LENGTH, (short) 9048, (short) 9048),
    RO_CAP("-ro-cap", UnitCategory.RELATIVE_LENGTH, (short) 9044, (short) 9044),
    IC("ic", UnitCategory.RELATIVE_LENGTH, (short) 9049, (short) 9049),
    RO_IC("-ro-ic", UnitCategory.RELATIVE_LENGTH, (short) 9045, (short) 9045);
    ;
    /**
     * Each constant has exactly one category, set in its constructor and read through the
     * package-private getCategory.
     */
    public enum UnitCategory {
        ABSOLUTE_LENGTH, RELATIVE_LENGTH, ANGLE, FREQUENCY, RESOLUTION, TIME, FLEXIBALE_LENGTH, NUMERIC, PERCENTAGE
    }

    /**
     * Empty for NUMBER and INTEGER; non-empty and distinct for every other constant, which is what
     * lets UnitLookup key its map on it.
     */
    private final String suffix;
    /**
     * Identical to altTypeCode for some units (FR, the "-ro-" units, LH) and different for most
     * others, so the two codes must not be used interchangeably.
     */
    private final short typeCode;
    private final short altTypeCode;
    private final UnitCategory category;

    CssUnit(final String suffix, final UnitCategory category, final short typeCode, final short altTypeCode) {
        this.suffix = suffix;
        this.category = category;
        this.typeCode = typeCode;
        this.altTypeCode = altTypeCode;
    }

    /**
     * Gives the bare suffix, which is an empty string for NUMBER and INTEGER; displayName covers
     * those cases for messages.
     */
    @Override
    public String toString() {
        return suffix;
    }

    /**
     * Unique except that NUMBER and INTEGER both return 1, so code that must tell them apart needs
     * getAltTypeCode.
     */
    public short getTypeCode() {
        return typeCode;
    }

    /**
     * @return an integer that can be used to identify the unit
     */
    public short getAltTypeCode() {
        return altTypeCode;
    }

    /**
     * @return the name of this unit suitable for display.
     *         This uses a more human readable name like "number" or "integer" when appropriate.
     */
    public String displayName() {
        // Only the three suffix-less or symbol units get a word. The switch has no default, so
        // every other constant falls through to its suffix: PX gives "px", while PERCENTAGE gives
        // "percentage" rather than "%".
        switch(this) {
            case NUMBER:
                return "number";
            case INTEGER:
                return "integer";
            case PERCENTAGE:
                return "percentage";
        }
        return toString();
    }

    /**
     * Retrieves a CSSUnit from its string suffix value.
     * Units without a suffix are never returned.
     * @param suffix the string suffix.
     * @return the corresponding unit, or null if there is none.
     */
    public static CssUnit fromSuffix(final String suffix) {
        // maxNameLength is 8, the length of "-ro-pmin", "-ro-pmax", "-ro-bmin" and "-ro-bmax". A
        // 9-character input returns null without hashing. A null suffix throws
        // NullPointerException here.
        if(suffix.length() > UnitLookup.maxNameLength) {
            return null;
        }
        // Matching is case-sensitive: "Hz" is found while "hz" and "PX" give null. An empty string
        // passes the length check but also gives null, since no empty key is stored.
        return UnitLookup.byName.get(suffix);
    }

    /**
     * This is package-private and available only inside com.dallator.css.
     */
    UnitCategory getCategory(){
        return this.category;
    }

    /** Lookup table of the units by their suffix. */
    private static final class UnitLookup {
        private static final HashMap<String, CssUnit> byName;
        private static final int maxNameLength;
        static {
            final HashMap<String, CssUnit> unitMap = new HashMap<String, CssUnit>();
            int unitMaxNameLenth = 0;
            for(CssUnit unit : CssUnit.values()) {
                // Leaving out empty suffixes keeps NUMBER and INTEGER out of the map, so neither
                // overwrites the other under an empty key.
                if(!unit.toString().isEmpty()) {
                    unitMap.put(unit.toString(), unit);
                    // Tracks the longest stored suffix, which is used as the cheap rejection bound
                    // in fromSuffix.
                    unitMaxNameLenth = Math.max(unitMaxNameLenth, unit.toString().length());
                }
            }
            byName = unitMap;
            maxNameLength = unitMaxNameLenth;
        }
    }
}
