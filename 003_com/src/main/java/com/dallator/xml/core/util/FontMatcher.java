/*
 * Picks the best font loader of one family for a requested weight, style and stretch. add stores
 * candidates as entries that count as equal when those three attributes match, so each combination
 * holds one loader. select copies the candidates and narrows them by stretch, then by style, then
 * by weight, in the manner of the CSS font matching rules; each filter keeps only the entries that
 * share the single value it chose. Because entries are unique by the three attributes, at most one
 * entry survives the three filters.
 */
package com.dallator.xml.core.util;

import com.dallator.css.dom.CssValueExt;
import com.dallator.xml.core.util.FontFace2.FontStretch;
import com.dallator.xml.core.util.FontFace2.FontStyle;
import com.dallator.xml.core.util.FontFace2.FontWeight;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

public class FontMatcher {

    private final String familyName;

    /**
     * Unique by weight, style and stretch; the loader is not part of an entry's identity.
     */
    private final Set<FontEntry> entries = new HashSet<FontEntry>();

    public FontMatcher(String familyName) {
        this.familyName = familyName;
    }

    /**
     * HashSet.add keeps the old element when an equal one exists, so the old entry is removed
     * first. Adding loader B with the same weight, style and stretch as loader A leaves only B.
     */
    public void add(FontLoader2 fontFace, float weight, FontStyle style, FontStretch stretch) {
        FontEntry entry = new FontEntry(fontFace, weight, style, stretch);
        if (!entries.add(entry)) {
            entries.remove(entry);
            entries.add(entry);
        }
    }

    /**
     * A single candidate is returned without checking the request. Filtering works on a copy, so
     * the stored entries stay intact.
     */
    public FontLoader2 select(final float weight, final FontStyle style, final FontStretch stretch) {
        if (entries.isEmpty()) {
            return null;
        } else if (entries.size() == 1) {
            return entries.iterator().next().getFace();
        }

        // filter by stretch, then by style, then by weight
        HashSet<FontEntry> matchingFaces = new HashSet<FontEntry>(entries);
        filterByStretch(matchingFaces, stretch);
        filterByStyle(matchingFaces, style);
        // The weight filter empties the set only when it finds no target weight, and select then
        // returns null.
        filterByWeight(matchingFaces, weight);

        if (matchingFaces.isEmpty()) {
            return null;
        } else {
            FontLoader2 face = null;
            FontEntry entry = matchingFaces.iterator().next();
            if (entry != null) {
                face = entry.getFace();
            }
            return face;
        }
    }

    /**
     * styleValue must not be null. The TreeSet orders by stretch ordinal only, so entries with the
     * same stretch collapse into one point. It holds only the entries seen before an exact match
     * and is used only when no entry matches exactly.
     */
    private void filterByStretch(Set<FontEntry> setToFilter, FontStretch styleValue) {
        if (setToFilter.size() <= 1) {
            return;
        }

        final TreeSet<FontEntry> values = new TreeSet<FontEntry>(new Comparator<FontEntry>() {
            @Override
            public int compare(FontEntry o1, FontEntry o2) {
                return o1.stretch.ordinal() - o2.stretch.ordinal();
            }
        });

        FontStretch targetValue = null;
        for (FontEntry entry : setToFilter) {
            if (entry.stretch == styleValue) {
                targetValue = styleValue;
                break;
            }
            values.add(entry);
        }

        if (targetValue == null) {
            // Probe entry that carries only the requested stretch, used to find its neighbours in
            // the ordered set.
            FontEntry matching = new FontEntry(null, 0, FontStyle.NORMAL, styleValue);
            FontEntry closest = null;
            // Example by ordinal: requesting 2 with 1 and 4 available gives 1 when 2 is at or
            // below NORMAL, and 4 when it is above.
            if (styleValue.ordinal() <= FontStretch.NORMAL.ordinal()) {
                // at or below normal: substitute by
                // - the closest stretch value that is less than or equal to the target value, or
                // - if there are no less than or equal values, the closest stretch value that is greater

                closest = values.floor(matching);
                if (closest == null) {
                    closest = values.ceiling(matching);
                }
            } else {
                // above normal: substitute by
                // - the closest stretch value that is greater than or equal to the target value, or
                // - if there are no greater than or equal values, the closest stretch value that is less

                closest = values.ceiling(matching);
                if (closest == null) {
                    closest = values.floor(matching);
                }
            }

            targetValue = closest.stretch;
        }

        Iterator<FontEntry> iterator = setToFilter.iterator();
        while (iterator.hasNext()) {
            FontEntry entry = iterator.next();
            if (entry.stretch != targetValue) {
                iterator.remove();
            }
        }
    }

    /**
     * styleValue must be one of the three styles the switch handles, because fontStyles is read
     * afterwards without a null check.
     */
    private void filterByStyle(Set<FontEntry> setToFilter, FontStyle styleValue) {
        if (setToFilter.size() <= 1) {
            return;
        }

        // order of preference
        FontStyle[] fontStyles = null;
        switch (styleValue) {
            case NORMAL:
                fontStyles = new FontStyle[]{FontStyle.NORMAL, FontStyle.OBLIQUE, FontStyle.ITALIC};
                break;
            case OBLIQUE:
                fontStyles = new FontStyle[]{FontStyle.OBLIQUE, FontStyle.ITALIC, FontStyle.NORMAL};
                break;
            case ITALIC:
                fontStyles = new FontStyle[]{FontStyle.ITALIC, FontStyle.OBLIQUE, FontStyle.NORMAL};
                break;
        }

        FontStyle targetValue = null;
        // Index in fontStyles of the best fallback seen so far; index 0 is the requested style
        // itself, which the exact-match check handles.
        int mostDesirableStyleIndex = fontStyles.length;

        Iterator<FontEntry> iterator = setToFilter.iterator();
        while (iterator.hasNext()) {
            FontEntry current = iterator.next();
            if (current.style == styleValue) {
                targetValue = styleValue;
                break;
            }

            // Only indices better than the current best are tried, so a worse style cannot
            // overwrite a better one. Requesting ITALIC with NORMAL and OBLIQUE present settles on
            // OBLIQUE at index 1, whatever the iteration order.
            for (int i = 1; i < mostDesirableStyleIndex; i++) {
                if (current.style == fontStyles[i]) {
                    targetValue = current.style;
                    mostDesirableStyleIndex = i;
                }
            }
        }

        iterator = setToFilter.iterator();
        while (iterator.hasNext()) {
            FontEntry entry = iterator.next();
            if (entry.style != targetValue) {
                iterator.remove();
            }
        }
    }

    /**
     * An exact weight match is taken at once, using float equality. Otherwise all weights are
     * collected in sorted order for floor and ceiling lookups.
     */
    private void filterByWeight(Set<FontEntry> setToFilter, float weight) {
        if (setToFilter.size() <= 1) {
            return;
        }

        TreeSet<Float> values = new TreeSet<Float>();

        // sort the weights
        Float targetValue = null;
        for (FontEntry entry : setToFilter) {
            if (entry.weight == weight) {
                targetValue = weight;
                break;
            }

            values.add(entry.weight);
        }

        if (targetValue == null) {
            // Requests from NORMAL to MEDIUM prefer the nearest heavier weight that is still at
            // most MEDIUM, then the nearest lighter weight, then the nearest heavier weight above
            // MEDIUM. With only weights below NORMAL and above MEDIUM available, the lighter one
            // therefore wins.
            if (weight >= FontWeight.NORMAL.getValue() && weight <= FontWeight.MEDIUM.getValue()) {
                Float closest = values.ceiling(weight);
                if (closest != null && closest <= FontWeight.MEDIUM.getValue()) {
                    targetValue = closest;
                }
                if (targetValue == null) {
                    targetValue = values.floor(weight);
                }
                if (targetValue == null) {
                    targetValue = closest;
                }
            } else if (weight < FontWeight.NORMAL.getValue()) {
                // Below NORMAL the nearest lighter weight is preferred, falling back to the
                // nearest heavier one.
                targetValue = values.floor(weight);
                if (targetValue == null) {
                    targetValue = values.ceiling(weight);
                }
            } else if (weight > FontWeight.MEDIUM.getValue()) {
                // Above MEDIUM the nearest heavier weight is preferred, falling back to the
                // nearest lighter one.
                targetValue = values.ceiling(weight);
                if (targetValue == null) {
                    targetValue = values.floor(weight);
                }
            }
        }

        if (targetValue != null) {
            Iterator<FontEntry> iterator = setToFilter.iterator();
            while (iterator.hasNext()) {
                FontEntry entry = iterator.next();
                if (entry.weight != targetValue) {
                    iterator.remove();
                }
            }
        } else {
            // Reached only when no target weight was found; select then returns null.
            setToFilter.clear();
        }
    }

    public String getFamilyName() {
        return familyName;
    }

    /**
     * Whether a font-weight value (non-null) is bold: see CssFontUtil.isBoldWeight.
     */
    public static boolean isBold(CssValueExt fontWeight) {
        return CssFontUtil.isBoldWeight(CssFontUtil.getFontWeight(fontWeight));
    }

    /**
     * Whether a font-style value (non-null) is italic or oblique.
     */
    public static boolean isItalic(CssValueExt fontStyle) {
        return CssFontUtil.isItalicValue(fontStyle);
    }

    /**
     * Candidate record whose equals and hashCode cover weight, style and stretch but not the
     * loader. Weights are compared by their float bits, so 0.0 and -0.0 differ while NaN equals
     * NaN.
     */
    private static class FontEntry {

        private final FontLoader2 face;

        public final float weight;

        public final FontStyle style;

        public final FontStretch stretch;

        public FontEntry(FontLoader2 face, float weight, FontStyle style, FontStretch stretch) {
            this.face = face;
            this.weight = weight;
            this.style = style;
            this.stretch = stretch;
        }

        public FontLoader2 getFace() {
            return face;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((stretch == null) ? 0 : stretch.hashCode());
            result = prime * result + ((style == null) ? 0 : style.hashCode());
            result = prime * result + Float.floatToIntBits(weight);
            return result;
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
            FontEntry other = (FontEntry) obj;
            if (stretch != other.stretch) {
                return false;
            }
            if (style != other.style) {
                return false;
            }
            if (Float.floatToIntBits(weight) != Float.floatToIntBits(other.weight)) {
                return false;
            }
            return true;
        }
    }

}
