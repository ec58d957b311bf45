package com.dallator.css.parser.selectors;

import java.util.Objects;

/**
 * Specificity of a selector. Small values are cached. A selector may have a priority value associated with it which takes
 * precedence over the specificity value when comparing, and the rank of its sheet's origin precedes both.
 */
public class SpecificityImpl implements Comparable<SpecificityImpl> {

    /**
     * Only priorities from -3 to +1 (PRIORITY_RANGE = 5) are cached. Others still work but
     * allocate a new instance.
     */
    private static final int MIN_PRIORITY = -3;

    private static final int MAX_PRIORITY = +1;

    private static final int PRIORITY_RANGE = MAX_PRIORITY - MIN_PRIORITY + 1;

    private static final int MIN_COUNT = -1;

    /*
     * Cache small values and the values from B_MIN to B_MAX for all priorities
     */
    private static final int B_MIN = 256;

    private static final int B_MAX = 258;

    private static final int SMALL_MAX = 3;

    private static final int SMALL_CACHE_COUNT = SMALL_MAX - MIN_COUNT + 1;

    /**
     * 5 columns for values -1..3 plus 3 columns for 256..258, giving CACHE_COLUMNS = 8.
     */
    private static final int CACHE_COLUMNS = SMALL_MAX - MIN_COUNT + 1 + B_MAX - B_MIN + 1;

    private static final SpecificityImpl[][] CACHE = new SpecificityImpl[PRIORITY_RANGE][CACHE_COLUMNS];

    /**
     * The value packs four 8-bit counts, with the style attribute in bits 24-31, A in 16-23, B in
     * 8-15 and C in 0-7. Each count must stay below 256, since a larger count carries into the
     * next field.
     */
    private static final int STYLE_ATTRIBUTE_WEIGHT = 1 << 24;

    private static final int A_WEIGHT = 1 << 16;

    private static final int B_WEIGHT = 1 << 8;

    private static final int C_WEIGHT = 1;

    static {
        // Must run before the SPECIFICITY_* constants below, because create reads CACHE. Static
        // initializers run in textual order, so moving them above this block would make create
        // return null entries.
        for (int i = 0; i < PRIORITY_RANGE; i++) {
            short p = (short) (i + MIN_PRIORITY);
            for (int j = 0; j < SMALL_CACHE_COUNT; j++) {
                CACHE[i][j] = new SpecificityImpl(j + MIN_COUNT, p);
            }
            for (int j = 0; j < (B_MAX - B_MIN + 1); j++) {
                CACHE[i][SMALL_CACHE_COUNT + j] = new SpecificityImpl(j + B_MIN, p);
            }
        }
    }

    /**
     * Specificity (0, 0, 0, 0), priority = 0
     */
    public static final SpecificityImpl SPECIFICITY_NULL = create(0);

    /**
     * Specificity (1, 0, 0, 0), priority = 0
     */
    public static final SpecificityImpl SPECIFICITY_STYLE_ATTRIBUTE = create(STYLE_ATTRIBUTE_WEIGHT);

    /**
     * Specificity (0, 1, 0, 0), priority = 0
     */
    public static final SpecificityImpl SPECIFICITY_A = create(A_WEIGHT);

    /**
     * Specificity (0, 0, 1, 0), priority = 0
     */
    public static final SpecificityImpl SPECIFICITY_B = create(B_WEIGHT);

    /**
     * Specificity (0, 0, 0, 1), priority = 0
     */
    public static final SpecificityImpl SPECIFICITY_C = create(C_WEIGHT);

    final int value;

    final short priority;

    /**
     * Rank of the origin of the rule's sheet, 0 for the author's and for values not from a sheet.
     */
    final short origin;

    private SpecificityImpl(int value, short priority) {
        this(value, priority, (short) 0);
    }

    private SpecificityImpl(int value, short priority, short origin) {
        this.value = value;
        this.priority = priority;
        this.origin = origin;
    }

    /**
     * The getters name the four bytes from high to low, one letter ahead of the weight constants.
     * SPECIFICITY_A (1 << 16) has getB() == 1. Masking makes a value of -1 read as 255 in every
     * field.
     */
    public short getA() {
        return (short) ((value >> 24) & 0xFF);
    }

    public short getB() {
        return (short) ((value >> 16) & 0xFF);
    }

    public short getC() {
        return (short) ((value >> 8) & 0xFF);
    }

    public short getD() {
        return (short) (value & 0xFF);
    }

    public short getPriority() {
        return priority;
    }

    /**
     * A null or zero addend (value 0, priority 0) returns x itself. Otherwise the values and
     * priorities are summed, with the priority narrowed to short.
     */
    public static SpecificityImpl add(SpecificityImpl x, SpecificityImpl y) {
        if (y == null || (y.value == 0 && y.priority == 0)) {
            return x;
        }
        return withOrigin(create(x.value + y.value, (short) (x.priority + y.priority)), x.origin);
    }

    /**
     * Shifts only the priority, and an offset of 0 returns x itself.
     */
    public static SpecificityImpl add(SpecificityImpl x, short ofs) {
        if (ofs == 0) {
            return x;
        }
        return withOrigin(create(x.value, (short) (x.priority + ofs)), x.origin);
    }

    /**
     * The same specificity and priority with the given origin rank, which counts before both.
     */
    public static SpecificityImpl withOrigin(SpecificityImpl x, short origin) {
        if (x.origin == origin) {
            return x;
        }
        return new SpecificityImpl(x.value, x.priority, origin);
    }

    /**
     * For an important declaration: !important reverses the order of the origins below the
     * author's, which then count above it.
     */
    public static SpecificityImpl important(SpecificityImpl x) {
        return x != null && x.origin < 0 ? withOrigin(x, (short) -x.origin) : x;
    }

    public static SpecificityImpl create(int value) {
        return create(value, (short) 0);
    }

    /**
     * Build a SpecificityImpl with the parameters
     * 
     * @param value Specificity value
     * @param priority Priority of this selector
     */
    public static SpecificityImpl create(int value, short priority) {
        // Values in the cached ranges return shared instances, so use equals or compareTo, not
        // identity. For example, create(257, 0) returns CACHE[3][6]: row 0 - (-3) = 3, column 5 +
        // (257 - 256) = 6.
        if (priority >= MIN_PRIORITY && priority <= MAX_PRIORITY) {
            if (value <= SMALL_MAX) {
                if (value >= MIN_COUNT) {
                    return CACHE[priority - MIN_PRIORITY][value - MIN_COUNT];
                }
            } else if (value >= B_MIN && value <= B_MAX) {
                return CACHE[priority - MIN_PRIORITY][SMALL_CACHE_COUNT + (value - B_MIN)];
            }
        }
        return new SpecificityImpl(value, priority);
    }

    @Override
    public int compareTo(SpecificityImpl o) {
        if (origin != o.origin) {
            return origin - o.origin;
        }
        return compareTo(o.value, o.priority);
    }

    /**
     * Compare the SpecificityImpl with another
     * 
     * @param value Specificity value to compare to
     * @param priority Priority to compare to
     * @return > 0, 0 or < 0 according first to the difference of the priorities and then to the difference of the specificity values if the priorities are equal.
     */
    public int compareTo(int value, short priority) {
        // Priority dominates: priority 1 with value 0 ranks above priority 0 with value 1 << 24.
        // Values are compared only when priorities are equal.
        return this.priority != priority ? this.priority - priority : this.value - value;
    }

    /**
     * String representation of the specificity value.
     */
    @Override
    public String toString() {
        // Priority is printed only when it is non-zero. SPECIFICITY_A prints "(0, 1, 0, 0)", and
        // with priority -1 the same value prints "(-1, 0, 1, 0, 0)".
        StringBuilder sb = new StringBuilder("(");
        if (priority != 0) {
            sb.append(priority).append(", ");
        }
        sb.append(getA()).append(", ");
        sb.append(getB()).append(", ");
        sb.append(getC()).append(", ");
        sb.append(getD()).append(")");
        return sb.toString();
    }

    @Override
    public int hashCode() {
        return Objects.hash(value, priority, origin);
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
        SpecificityImpl other = (SpecificityImpl) obj;
        return value == other.value && priority == other.priority && origin == other.origin;
    }
}
