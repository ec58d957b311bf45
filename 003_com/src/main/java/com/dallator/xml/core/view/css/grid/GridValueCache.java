/*
 * Interns grid sizing values (track sizes, breadth limits, length or flex breadths, and line-name
 * lists) so that equal values share one instance. Each factory fills a reusable key, looks it up
 * in that key's map, and only builds and stores a new value on a miss. Once a key is stored, its
 * field is set to null, so a key inside a map is never changed afterward and the next lookup
 * allocates a fresh one. The constructor and clear seed the size and length maps with the
 * predefined constants, so lookups for those return the shared instances.
 */
package com.dallator.xml.core.view.css.grid;

import com.dallator.apache.xerces.util.WeakValueHashMap;
import com.dallator.util.SystemUtils;
import com.dallator.xml.core.view.css.CssValue;

import java.util.LinkedHashSet;
import java.util.Map;

final class GridValueCache {
    private final Map<TrackSizeKey,TrackSize> trackBreadthCache = new WeakValueHashMap();
    private TrackSizeKey trackBreadthKey;
    private final Map<TrackLimitKey,TrackBreadth> trackLimitCache = new WeakValueHashMap();
    private TrackLimitKey trackLimitKey;
    private final Map<LengthKey,TrackBreadth2> lengthCache = new WeakValueHashMap();
    private LengthKey lengthKey;
    private final Map<NameListKey,LineNames> nameListCache = new WeakValueHashMap();
    private NameListKey nameListKey;


    public GridValueCache() {
        cacheDefaultBreadths();
        cacheDefaultSizes();
    }

    /**
     * Only non-empty maps are cleared. The track size and length maps are then reseeded with their
     * constants, and each cleared map's key field is reset.
     */
    public void clear() {
        if ( !trackBreadthCache.isEmpty() ) {
            trackBreadthCache.clear();
            trackBreadthKey = null;
            cacheDefaultBreadths();
        }
        if ( !trackLimitCache.isEmpty() ) {
            trackLimitCache.clear();
            trackLimitKey = null;
        }
        if ( !lengthCache.isEmpty() ) {
            lengthCache.clear();
            lengthKey = null;
            cacheDefaultSizes();
        }
        if ( !nameListCache.isEmpty() ) {
            nameListCache.clear();
            nameListKey = null;
        }
    }

    /**
     * An invalid or missing length turns into null through toLength, and breadthFromSize passes
     * that null on.
     */
    public TrackSize breadthFromLength( CssValue l ) {
        return breadthFromSize(toLength(l));
    }

    public TrackSize breadthFromFlex( float f ) {
        return breadthFromSize(flexSize(f));
    }

    /**
     * A BREADTH size keys on the breadth with no function; a BREADTH_FUNCTION size keys on the
     * function with no breadth.
     */
    public TrackSize breadthFromSize( TrackBreadth2 b ) {
        return b != null ? getOrCreateBreadth(TrackSize.SizeType.BREADTH, b, null) : null;
    }

    public TrackSize breadthFromLimit( TrackBreadth l ) {
        return l != null ? getOrCreateBreadth(TrackSize.SizeType.BREADTH_FUNCTION, null, l) : null;
    }

    private TrackSize getOrCreateBreadth( TrackSize.SizeType type, TrackBreadth2 b, TrackBreadth l ) {
        prepareBreadthKey(type, b, l);
        TrackSize b2 = trackBreadthCache.get(trackBreadthKey);
        if ( b2 == null ) {
            b2 = new TrackSize(type, b, l);
            trackBreadthCache.put(trackBreadthKey, b2);
            // The key now belongs to the map; dropping the reference stops the next
            // prepareBreadthKey from rewriting a stored key and corrupting its entry.
            trackBreadthKey = null;
        }
        return b2;
    }

    /**
     * Stores a predefined value under its own key without a lookup, replacing any equal entry.
     */
    private void putBreadth( TrackSize b ) {
        prepareBreadthKey(b.getSizeType(), b.getBreadth(), b.getFunction());
        trackBreadthCache.put(trackBreadthKey, b);
        trackBreadthKey = null;
    }

    private void prepareBreadthKey( TrackSize.SizeType type, TrackBreadth2 b, TrackBreadth l ) {
        if ( trackBreadthKey == null ) {
            trackBreadthKey = new TrackSizeKey();
        }
        trackBreadthKey.type = type;
        trackBreadthKey.min = b;
        trackBreadthKey.max = l;
        // The hash is computed once per lookup with the value class's hashOf, and hashCode returns
        // it.
        trackBreadthKey.hash = TrackSize.hashOf(type, b, l);
    }

    private void cacheDefaultBreadths() {
        putBreadth(TrackSize.MIN_CONTENT);
        putBreadth(TrackSize.MAX_CONTENT);
        putBreadth(TrackSize.AUTO);
        putBreadth(TrackSize.ZERO_LENGTH);
    }

    public TrackBreadth minMax( TrackBreadth2 min, TrackBreadth2 max ) {
        // Both bounds are required; fitContent keys on its single length with a null max.
        if ( min == null || max == null ) {
            return null;
        }
        return getOrCreateLimit(TrackBreadth.BreadthKind.MINMAX, min, max);
    }

    public TrackBreadth fitContent( CssValue fit ) {
        TrackBreadth2 size = toLength(fit);
        if ( size == null ) {
            return null;
        }
        return getOrCreateLimit(TrackBreadth.BreadthKind.FIT_CONTENT, size, null);
    }

    private TrackBreadth getOrCreateLimit( TrackBreadth.BreadthKind type, TrackBreadth2 min, TrackBreadth2 max ) {
        prepareLimitKey(type, min, max);
        TrackBreadth b = trackLimitCache.get(trackLimitKey);
        if ( b == null ) {
            b = new TrackBreadth(type, min, max);
            trackLimitCache.put(trackLimitKey, b);
            trackLimitKey = null;
        }
        return b;
    }

    private void prepareLimitKey( TrackBreadth.BreadthKind type, TrackBreadth2 min, TrackBreadth2 max ) {
        if ( trackLimitKey == null ) {
            trackLimitKey = new TrackLimitKey();
        }
        trackLimitKey.type = type;
        trackLimitKey.min = min;
        trackLimitKey.max = max;
        trackLimitKey.hash = TrackBreadth.hashOf(type, min, max);
    }

    public TrackBreadth2 toLength( CssValue l ) {
        // Rejects null, units other than pixels, percent or calc, and numbers that are negative or
        // NaN, since NaN fails the >= 0 test.
        if ( l == null || !(l.isPixels() || l.isPercentOrCalc()) || !(l.number >= 0) ) {
            return null;
        }
        // Lengths are stored with a flex value of 0, so only the CssValue tells them apart in the
        // key.
        return getOrCreateSize(TrackBreadth2.BreadthType.LENGTH_PERCENTAGE, l, 0);
    }

    public TrackBreadth2 flexSize( float f ) {
        // Infinite, NaN or negative flex factors give null; 0 is accepted.
        if ( !Float.isFinite(f) || f < 0 ) {
            return null;
        }
        return getOrCreateSize(TrackBreadth2.BreadthType.FLEX, null, f);
    }

    private TrackBreadth2 getOrCreateSize( TrackBreadth2.BreadthType type, CssValue l, float f ) {
        prepareSizeKey(type, l, f);
        TrackBreadth2 size = lengthCache.get(lengthKey);
        if ( size == null ) {
            size = new TrackBreadth2(type, l, f);
            lengthCache.put(lengthKey, size);
            lengthKey = null;
        }
        return size;
    }

    private void putSize( TrackBreadth2 size ) {
        prepareSizeKey(size.getType(), size.getLength(), size.getFlex());
        lengthCache.put(lengthKey, size);
        lengthKey = null;
    }

    private void prepareSizeKey( TrackBreadth2.BreadthType type, CssValue l, float f ) {
        if ( lengthKey == null ) {
            lengthKey = new LengthKey();
        }
        lengthKey.type = type;
        lengthKey.length = l;
        lengthKey.value = f;
        lengthKey.hash = TrackBreadth2.hashOf(type, l, f);
    }

    private void cacheDefaultSizes() {
        putSize(TrackBreadth2.MIN_CONTENT);
        putSize(TrackBreadth2.MAX_CONTENT);
        putSize(TrackBreadth2.AUTO);
        putSize(TrackBreadth2.ZERO_LENGTH);
    }

    public LineNames lineNames( String[] n ) {
        return getOrCreateNames(uniqueNames(n));
    }

    /**
     * Drops null strings, empty strings and duplicates while keeping first-seen order, e.g. {a,
     * null, b, a, ""} gives {a, b}. If nothing is left, the result is null, which getOrCreateNames
     * turns into LineNames.EMPTY.
     */
    private String[] uniqueNames( String[] n ) {
        if ( n == null || n.length == 0 ) {
            return null;
        }
        final LinkedHashSet<String> set = new LinkedHashSet<>();
        for ( int i = 0; i < n.length; ++i ) {
            String str = n[i];
            if ( str != null && !str.isEmpty() ) {
                set.add(str);
            }
        }
        return set.isEmpty() ? null : set.toArray(new String[set.size()]);
    }

    /**
     * Gives null if either side is null, and returns the other instance unchanged if one side is
     * empty. Otherwise the ordered union is interned, e.g. {a, b} and {b, c} give {a, b, c}.
     */
    public LineNames mergeNames( LineNames n1, LineNames n2 ) {
        if ( n1 == null || n2 == null ) {
            return null;
        } else if ( n1.isEmpty() ) {
            return n2;
        } else if ( n2.isEmpty() ) {
            return n1;
        }
        return getOrCreateNames(unionNames(n1, n2));
    }

    private String[] unionNames( LineNames n1, LineNames n2 ) {
        final LinkedHashSet<String> set = new LinkedHashSet<>();
        for ( int i = 0; i < n1.getCount(); ++i ) {
            set.add(n1.getName(i));
        }
        for ( int i = 0; i < n2.getCount(); ++i ) {
            set.add(n2.getName(i));
        }
        return set.toArray(new String[set.size()]);
    }

    private LineNames getOrCreateNames( String[] n ) {
        if ( n == null || n.length == 0 ) {
            return LineNames.EMPTY;
        }
        prepareNameKey(n);
        LineNames l = nameListCache.get(nameListKey);
        if ( l == null ) {
            l = new LineNames(n);
            nameListCache.put(nameListKey, l);
            nameListKey = null;
        }
        return l;
    }

    private void prepareNameKey( String[] n ) {
        if ( nameListKey == null ) {
            nameListKey = new NameListKey();
        }
        nameListKey.names = n;
        nameListKey.hash = LineNames.hashOf(n);
    }

    /**
     * Lookup keys compare the type by identity and the values with SystemUtils.areEqual; equals
     * casts its argument, so a key is only compared with keys from its own map.
     */
    static final class TrackSizeKey {
        public int hash;
        public TrackSize.SizeType type;
        public TrackBreadth2 min;
        public TrackBreadth max;

        @Override
        public boolean equals( Object o ) {
            final TrackSizeKey o2 = (TrackSizeKey) o;
            return o2.type == type && SystemUtils.areEqual(o2.min, min) && SystemUtils.areEqual(o2.max, max);
        }
        @Override
        public int hashCode() {
            return hash;
        }
    }

    static final class TrackLimitKey {
        public int hash;
        public TrackBreadth.BreadthKind type;
        public TrackBreadth2 min;
        public TrackBreadth2 max;

        @Override
        public boolean equals( Object o ) {
            final TrackLimitKey o2 = (TrackLimitKey) o;
            return o2.type == type && SystemUtils.areEqual(o2.min, min) && SystemUtils.areEqual(o2.max, max);
        }
        @Override
        public int hashCode() {
            return hash;
        }
    }

    static final class LengthKey {
        public int hash;
        public TrackBreadth2.BreadthType type;
        public CssValue length;
        public float value;

        @Override
        public boolean equals( Object o ) {
            final LengthKey o2 = (LengthKey) o;
            // Flex values are compared with ==, which is exact here because flexSize rejects NaN.
            return o2.type == type && o2.value == value && SystemUtils.areEqual(o2.length, length);
        }
        @Override
        public int hashCode() {
            return hash;
        }
    }

    static final class NameListKey {
        public int hash;
        public String[] names;

        @Override
        public boolean equals( Object o ) {
            // Name lists match by array contents through SystemUtils.areArraysEqual, while the
            // stored hash comes from LineNames.hashOf.
            return SystemUtils.areArraysEqual(((NameListKey) o).names, names);
        }
        @Override
        public int hashCode() {
            return hash;
        }
    }
}
