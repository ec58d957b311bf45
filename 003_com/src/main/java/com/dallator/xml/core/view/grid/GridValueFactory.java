/*
 * Caches the values used by grid layout: track breadths, track sizes and sizing functions, line
 * names, line positions and areas. Each public factory method first checks and normalises its
 * arguments and returns null for input it rejects. It then fills the shared key of the matching
 * KeyedValueCache and asks it for the value. The nested key classes give each cache its equality,
 * hash and construction of a value. reset, which the constructor runs, empties all six caches and
 * then registers entries for the predefined constants.
 */
package com.dallator.xml.core.view.grid;

import com.dallator.util.ClassNames;
import com.dallator.xml.core.util.KeyedValueCache;
import com.dallator.xml.core.view.layout.LengthValue;

import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * Caches the values and name lists used by grid layout
 */
final class GridValueFactory {
    private final KeyedValueCache<TrackSizeKey, TrackSize3> trackSizeCache = new KeyedValueCache<>(TrackSizeKey::new);
    private final KeyedValueCache<TrackFunctionKey, TrackSize> trackFunctionCache = new KeyedValueCache<>(TrackFunctionKey::new);
    private final KeyedValueCache<LengthKey, TrackBreadth> lengthCache = new KeyedValueCache<>(LengthKey::new);
    private final KeyedValueCache<LineNamesKey, GridLineNames> lineNamesCache = new KeyedValueCache<>(LineNamesKey::new);
    private final KeyedValueCache<LinePositionKey, TrackSize2> linePositionCache = new KeyedValueCache<>(LinePositionKey::new);
    private final KeyedValueCache<AreaKey, GridLineSpan> areaCache = new KeyedValueCache<>(AreaKey::new);

    public GridValueFactory() {
        reset();
    }

    /**
     * Clearing must come before registering, or the freshly registered entries would be wiped.
     */
    public void reset() {
        // Clears the cache and registers the predefined constants.
        trackSizeCache.clear();
        trackFunctionCache.clear();
        lengthCache.clear();
        lineNamesCache.clear();
        linePositionCache.clear();
        areaCache.clear();

        registerTrackSizes();
        registerLengths();
        registerLinePositions();
        registerAreas();
    }

    public TrackSize3 trackSizeFromStyle(final LengthValue length) {
        return trackSizeBreadth(percentageLength(length));
    }

    public TrackSize3 flexTrackSize(final float flex) {
        return trackSizeBreadth(flexLength(flex));
    }

    /**
     * A null breadth passes through as null, so a rejected length from percentageLength or
     * flexLength carries through trackSizeFromStyle and flexTrackSize.
     */
    public TrackSize3 trackSizeBreadth(final TrackBreadth length) {
        return length == null ? null : obtainTrackSize(TrackSize3.BreadthKind.BREADTH, length, null);
    }

    public TrackSize3 trackSizeFunction(final TrackSize function) {
        return function == null ? null : obtainTrackSize(TrackSize3.BreadthKind.BREADTH_FUNCTION, null, function);
    }

    /**
     * The key object is owned by the cache and refilled on every call. All three fields are set
     * each time so that no value from an earlier lookup leaks into this one.
     */
    private TrackSize3 obtainTrackSize(final TrackSize3.BreadthKind kind, final TrackBreadth length, final TrackSize function) {
        TrackSizeKey key = trackSizeCache.getKey();
        key.kind = kind;
        key.length = length;
        key.function = function;
        return trackSizeCache.getValue();
    }

    /**
     * Creates cache entries keyed by the kind, breadth and function of each predefined track size.
     */
    private void registerTrackSizes() {
        registerTrackSize(TrackSize3.MIN_CONTENT_SIZE);
        registerTrackSize(TrackSize3.MAX_CONTENT_SIZE);
        registerTrackSize(TrackSize3.AUTO_SIZE);
        registerTrackSize(TrackSize3.ZERO_SIZE);
    }

    private void registerTrackSize(final TrackSize3 size) {
        obtainTrackSize(size.getKind(), size.getBreadth(), size.getFunction());
    }

    /**
     * Both bounds are required; either being null yields null rather than a half-specified minmax.
     */
    public TrackSize minMaxFunction(final TrackBreadth min, final TrackBreadth max) {
        return min == null || max == null ? null : obtainTrackFunction(TrackSize.SizeMode.MINMAX, min, max);
    }

    /**
     * Only the minimum slot is filled for fit-content; the maximum slot stays null.
     */
    public TrackSize fitContentFunction(final LengthValue length) {
        final TrackBreadth breadth = percentageLength(length);
        return breadth == null ? null : obtainTrackFunction(TrackSize.SizeMode.FIT_CONTENT, breadth, null);
    }

    private TrackSize obtainTrackFunction(final TrackSize.SizeMode kind, final TrackBreadth min, final TrackBreadth max) {
        TrackFunctionKey key = trackFunctionCache.getKey();
        key.kind = kind;
        key.min = min;
        key.max = max;
        return trackFunctionCache.getValue();
    }

    public TrackBreadth percentageLength(final LengthValue length) {
        // The length must be pixel or percent-like and non-negative. Because && binds tighter than
        // ||, the middle test rejects only lengths that are neither. !(value >= 0) also rejects
        // NaN, so -5 or NaN give null, while 0 is accepted.
        if (length == null || !length.isPixel() && !length.isPercentLike() || !(length.value >= 0)) {
            return null;
        }
        // A plain length stores its style and uses 0 as the numeric value.
        return obtainLength(TrackBreadth.BreadthType.LENGTH_PERCENTAGE, length, 0);
    }

    public TrackBreadth flexLength(final float flex) {
        // Rejects NaN, infinities and negative factors, while 0 is allowed. A flex breadth carries
        // no style, only the factor.
        if (!Float.isFinite(flex) || flex < 0) {
            return null;
        }
        return obtainLength(TrackBreadth.BreadthType.FLEX, null, flex);
    }

    private TrackBreadth obtainLength(final TrackBreadth.BreadthType kind, final LengthValue style, final float value) {
        LengthKey key = lengthCache.getKey();
        key.kind = kind;
        key.style = style;
        key.value = value;
        return lengthCache.getValue();
    }

    private void registerLengths() {
        registerLength(TrackBreadth.MIN_CONTENT_BREADTH);
        registerLength(TrackBreadth.MAX_CONTENT_BREADTH);
        registerLength(TrackBreadth.AUTO_BREADTH);
        registerLength(TrackBreadth.ZERO_LENGTH);
    }

    private void registerLength(final TrackBreadth breadth) {
        obtainLength(breadth.getType(), breadth.getLength(), breadth.getFlexFactor());
    }

    public GridLineNames lineNames(final ArrayList<String> names) {
        // Names are reduced to distinct, non-empty entries first. Input with no usable name
        // becomes EMPTY_LINE_NAMES via obtainLineNames.
        return obtainLineNames(distinctNames(names));
    }

    private String[] distinctNames(final ArrayList<String> names) {
        if (names == null || names.isEmpty()) {
            return null;
        }
        final int size = names.size();
        // A single name skips building the set.
        if (size == 1) {
            String name = names.get(0);
            return name == null || name.isEmpty() ? null : new String[]{name};
        }
        // LinkedHashSet keeps first-occurrence order while dropping duplicates. For example, ["a",
        // "b", "a", ""] becomes ["a", "b"].
        final LinkedHashSet<String> distinctNames = new LinkedHashSet<>();
        for (int index = 0; index < size; ++index) {
            String name = names.get(index);
            if (name != null && !name.isEmpty()) {
                distinctNames.add(name);
            }
        }
        return distinctNames.isEmpty() ? null : distinctNames.toArray(new String[distinctNames.size()]);
    }

    /**
     * A null argument yields null. An empty argument returns the other one unchanged. Otherwise
     * the names are united in order with duplicates dropped, so {a, b} merged with {b, c} gives
     * {a, b, c}.
     */
    public GridLineNames mergeLineNames(final GridLineNames lineNames1, final GridLineNames lineNames2) {
        if (lineNames1 == null || lineNames2 == null) {
            return null;
        } else if (lineNames1.isEmpty()) {
            return lineNames2;
        } else if (lineNames2.isEmpty()) {
            return lineNames1;
        } else {
            final LinkedHashSet<String> mergedNames = new LinkedHashSet<>();
            for (int i = 0; i < lineNames1.getNameCount(); ++i) {
                mergedNames.add(lineNames1.getName(i));
            }
            for (int i = 0; i < lineNames2.getNameCount(); ++i) {
                mergedNames.add(lineNames2.getName(i));
            }
            return obtainLineNames(mergedNames.toArray(new String[mergedNames.size()]));
        }
    }

    /**
     * Empty name lists share the EMPTY_LINE_NAMES constant instead of going through the cache.
     */
    private GridLineNames obtainLineNames(final String[] names) {
        if (names == null || names.length == 0) {
            return GridLineNames.EMPTY_LINE_NAMES;
        }
        LineNamesKey key = lineNamesCache.getKey();
        key.names = names;
        return lineNamesCache.getValue();
    }

    public TrackSize2 namedLinePosition(final String name) {
        // A named position uses index 0.
        return name == null || name.isEmpty() ? null : obtainLinePosition(TrackSize2.SizeType.NAMED, 0, name);
    }

    public TrackSize2 indexedLinePosition(final int index, final String name) {
        // Index 0 is rejected, but negative indices are kept. The name may be null but not empty.
        if (index == 0 || name != null && name.isEmpty()) {
            return null;
        }
        return obtainLinePosition(TrackSize2.SizeType.INDEX, index, name);
    }

    public TrackSize2 spanLinePosition(final int index, final String name) {
        // A span count must be positive, so 0 and negative counts give null.
        if (index <= 0 || name != null && name.isEmpty()) {
            return null;
        }
        return obtainLinePosition(TrackSize2.SizeType.SPAN, index, name);
    }

    private TrackSize2 obtainLinePosition(final TrackSize2.SizeType kind, final int index, final String name) {
        LinePositionKey key = linePositionCache.getKey();
        key.kind = kind;
        key.index = index;
        key.name = name;
        return linePositionCache.getValue();
    }

    /**
     * Only SPAN_SIZE is pre-registered as a position.
     */
    private void registerLinePositions() {
        registerLinePosition(TrackSize2.SPAN_SIZE);
    }

    private void registerLinePosition(final TrackSize2 position) {
        obtainLinePosition(position.getType(), position.getIndex(), position.getName());
    }

    /**
     * In symmetric mode the rules run in a fixed order, and each sees the result of the one
     * before. For example, start span 2 with end span 3 first sets end to AUTO_SIZE. If start
     * carries a name, it is then replaced by SPAN_SIZE. In asymmetric mode only the case where
     * neither side is named or indexed is normalised.
     */
    public GridLineSpan gridArea(final boolean symmetric, TrackSize2 start, TrackSize2 end) {
        if (start == null || end == null) {
            return null;
        }
        if (symmetric) {
            // Grid items without explicit areas
            if (start.isSpan() && end.isSpan()) {
                // A pair of spans keeps only the start span, which leaves the end auto for the
                // later rules.
                end = TrackSize2.AUTO_SIZE;
            }
            // Two autos become auto with a SPAN_SIZE end.
            if (start.isAuto() && end.isAuto()) {
                end = TrackSize2.SPAN_SIZE;
            }
            // A named span beside an auto side is replaced by the unnamed SPAN_SIZE.
            if (start.isAuto() && end.isSpan() && end.hasName()) {
                end = TrackSize2.SPAN_SIZE;
            } else if (end.isAuto() && start.isSpan() && start.hasName()) {
                start = TrackSize2.SPAN_SIZE;
            }

            // Grid items with explicit areas
            if (start.isNamedOrIndex() && end.isAuto()) {
                end = TrackSize2.SPAN_SIZE;
            } else if (end.isNamedOrIndex() && start.isAuto()) {
                start = TrackSize2.SPAN_SIZE;
            }
        } else {
            if (!start.isNamedOrIndex() && !end.isNamedOrIndex()) {
                // Both are invalid. replace with auto area
                start = TrackSize2.AUTO_SIZE;
                end = TrackSize2.AUTO_SIZE;
            }
        }
        return obtainArea(symmetric, start, end);
    }

    /**
     * The symmetric flag is stored in the key's explicit field and is part of equality, so the
     * same start and end give separate entries per mode.
     */
    private GridLineSpan obtainArea(final boolean symmetric, final TrackSize2 start, final TrackSize2 end) {
        AreaKey key = areaCache.getKey();
        key.explicit = symmetric;
        key.start = start;
        key.end = end;
        return areaCache.getValue();
    }

    /**
     * Pre-registers entries keyed by the fields of both predefined areas.
     */
    private void registerAreas() {
        registerArea(GridLineSpan.ASYMMETRIC);
        registerArea(GridLineSpan.SYMMETRIC);
    }

    private void registerArea(final GridLineSpan area) {
        obtainArea(area.isSymmetric(), area.getStart(), area.getEnd());
    }

    /**
     * Key for TrackSize3 values. It matches on kind, breadth and function, and its hash comes from
     * TrackSize3.computeHash over the same three fields.
     */
    static final class TrackSizeKey implements KeyedValueCache.CacheKey<TrackSize3> {
        public TrackSize3.BreadthKind kind;
        public TrackBreadth length;
        public TrackSize function;

        @Override
        public boolean equals(Object obj) {
            final TrackSizeKey other = (TrackSizeKey) obj;
            return other.kind == kind && ClassNames.equal(other.length, length) && ClassNames.equal(other.function, function);
        }

        @Override
        public int hashCode() {
            return TrackSize3.computeHash(kind, length, function);
        }

        @Override
        public TrackSize3 create() {
            return new TrackSize3(kind, length, function);
        }

    }

    static final class TrackFunctionKey implements KeyedValueCache.CacheKey<TrackSize> {
        public TrackSize.SizeMode kind;
        public TrackBreadth min;
        public TrackBreadth max;

        @Override
        public boolean equals(Object obj) {
            final TrackFunctionKey other = (TrackFunctionKey) obj;
            return other.kind == kind && ClassNames.equal(other.min, min) && ClassNames.equal(other.max, max);
        }

        @Override
        public int hashCode() {
            return TrackSize.combineHash(kind, min, max);
        }

        @Override
        public TrackSize create() {
            return new TrackSize(kind, min, max);
        }

    }

    /**
     * Key for TrackBreadth values. The float value is compared with ==, so NaN never matches;
     * flexLength never passes NaN.
     */
    static final class LengthKey implements KeyedValueCache.CacheKey<TrackBreadth> {
        public TrackBreadth.BreadthType kind;
        public LengthValue style;
        public float value;

        @Override
        public boolean equals(Object obj) {
            final LengthKey other = (LengthKey) obj;
            return other.kind == kind && other.value == value && ClassNames.equal(other.style, style);
        }

        @Override
        public int hashCode() {
            return TrackBreadth.computeHash(kind, style, value);
        }

        @Override
        public TrackBreadth create() {
            return new TrackBreadth(kind, style, value);
        }

    }

    /**
     * Key for line-name lists. It compares arrays through ClassNames.equalArrays, so two lists
     * with the same names in a different order are distinct entries.
     */
    static final class LineNamesKey implements KeyedValueCache.CacheKey<GridLineNames> {
        public String[] names;

        @Override
        public boolean equals(Object obj) {
            final LineNamesKey other = (LineNamesKey) obj;
            return ClassNames.equalArrays(other.names, names);
        }

        @Override
        public int hashCode() {
            return GridLineNames.computeHash(names);
        }

        @Override
        public GridLineNames create() {
            return new GridLineNames(names);
        }

    }

    /**
     * Key for line positions. It matches on kind, index and name, the same three fields passed to
     * TrackSize2.hashOf.
     */
    static final class LinePositionKey implements KeyedValueCache.CacheKey<TrackSize2> {
        public TrackSize2.SizeType kind;
        public int index;
        public String name;

        @Override
        public boolean equals(Object obj) {
            final LinePositionKey other = (LinePositionKey) obj;
            return other.kind == kind && other.index == index && ClassNames.equal(other.name, name);
        }

        @Override
        public int hashCode() {
            return TrackSize2.hashOf(kind, index, name);
        }

        @Override
        public TrackSize2 create() {
            return new TrackSize2(kind, index, name);
        }

    }

    /**
     * Key for areas. It matches on the explicit flag and on both start and end positions.
     */
    static final class AreaKey implements KeyedValueCache.CacheKey<GridLineSpan> {
        public boolean explicit;
        public TrackSize2 start;
        public TrackSize2 end;

        @Override
        public boolean equals(Object obj) {
            final AreaKey other = (AreaKey) obj;
            return other.explicit == explicit && ClassNames.equal(other.start, start) && ClassNames.equal(other.end, end);
        }

        @Override
        public int hashCode() {
            return GridLineSpan.hashOf(explicit, start, end);
        }

        @Override
        public GridLineSpan create() {
            return new GridLineSpan(explicit, start, end);
        }

    }

}
