/*
 * Records which vertical stretches below the owner's root box are taken by floats. It stores them
 * as a bitset of 16-unit buckets packed 64 to a long word, so each word covers a 1024-unit band.
 * addBox and markRange set the buckets that a box or range touches, measured from the root, and
 * overlapsVertically and overlaps test a range against the set bits. In paginated layout the word
 * count is capped by a limit derived from the page height, and ranges past that limit count as
 * overlapping. clear resets both the bits and the cached limit.
 */
package com.dallator.xml.core.view.floating;

import com.dallator.util.TextUtils;
import com.dallator.xml.core.view.layout.LayoutBox;

import java.util.Arrays;

class ExclusionTracker {

    /**
     * Supplies the root box that all vertical positions are measured from; its layout context
     * decides the word limit.
     */
    private final FloatFormatter owner;

    /** Lazily computed limit in bands; 0 while not computed */
    private int cachedLimit = 0;

    /**
     * Height of one bit's bucket. The bucket index is floor(y / 16), so y = 40 falls in bucket 2.
     */
    private static final float BUCKET_HEIGHT = 16.0F;

    private static final int WORD_BITS = Long.SIZE;

    /**
     * Height covered by one word: 64 buckets of 16 give 1024 units. getLimit uses it to turn the
     * page height into a word count.
     */
    private static final float BAND_HEIGHT = WORD_BITS * BUCKET_HEIGHT;

    private static final long ALL_BITS = -1L;

    private static final float SCALE = 1.5F;

    /**
     * Bit i of word w stands for bucket w * 64 + i. The array grows in markRange and starts as one
     * zero word, which overlapsVertically treats as empty.
     */
    private long[] words = new long[1];

    ExclusionTracker(FloatFormatter owner) {
        this.owner = owner;
    }

    boolean overlapsVertically(LayoutBox w) {

        // One all-zero word means nothing has been marked, so the range test is skipped.
        if ((words.length == 1) && (words[0] == 0L)) {
            return false;
        }
        // A negative outer height is treated as zero, so start never exceeds end, which overlaps
        // would reject.
        float start = w.getSpacingTo(owner.getRoot(), true), exclusionHeight = Math.max(w.getOuterHeight(), 0), end = start + exclusionHeight;
        return overlaps(start, end);
    }

    /**
     * Both ends are inclusive at bucket level: y1 = 0 and y2 = 16 test buckets 0 and 1, so a range
     * that reaches the next bucket's top counts as touching it.
     */
    boolean overlaps(float y1, float y2) {
        if (y1 > y2) {
            throw new IllegalArgumentException("y1 must not be greater than y2.");
        }
        int bs = bucketIndex(y1);
        int be = bucketIndex(y2);

        if (wordIndex(be) > getLimit()) {

            // Correct under the assumption on caller side:
            // To increase performance, bits are never set beyond the end of the available space.
            return true;
        }

        int ws = wordIndex(bs);
        // Words past the stored array have no bits set, so the scan stops at the last stored word.
        int we = Math.min(wordIndex(be), words.length - 1);

        // Words strictly between the first and the last need only a zero test, while the first and
        // last are masked to the buckets inside the range. The be >= 0 test skips ranges that lie
        // wholly above the root.
        for (int w = ws; (w <= we) && (be >= 0); w++) {
            long word = words[w];
            if ((w > ws) && (w < we)) {
                if (word != 0) {
                    return true;
                }
            } else {
                if (word != 0) {
                    // A full word overlaps whatever the mask is, so the mask is not computed.
                    if (word == ALL_BITS) {
                        return true;
                    }

                    int ofs = w * WORD_BITS;
                    long mask = rangeMask(bs - ofs, be - ofs);
                    if ((word & mask) != 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    void addBox(FloatBox floatBox) {
        float start = floatBox.getSpacingTo(owner.getRoot(), true), exclusionHeight = Math.max(floatBox.getOuterHeight(), 0), end = start
                                                                                                                                  + exclusionHeight;
        markRange(start, end);
    }

    /**
     * A zero-height range marks nothing. Otherwise every bucket from floor(y1 / 16) to floor(y2 /
     * 16) is set, with the last word index clamped to the limit so no bits land past it.
     */
    void markRange(float y1, float y2) {
        if (y1 == y2) {
            return;
        }
        int bs = bucketIndex(y1);
        int be = bucketIndex(y2);

        int wsWordOnly = wordIndex(be);
        int we = Math.min(wsWordOnly, getLimit());

        // Arrays.copyOf keeps the existing bits and fills the new words with zeros.
        if (words.length <= we) {
            words = Arrays.copyOf(words, we + 1);
        }

        int ws = wordIndex(bs);

        for (int w = ws; (w <= we) && (be >= 0); w++) {
            if ((w > ws) && (w < we)) {
                words[w] = ALL_BITS;
            } else {
                // When the last word is later than the first, its start offset is at most 0. If
                // its end is at or past bit 63, as when we was clamped, rangeMask returns a full
                // word.
                int ofs = w * WORD_BITS;
                long mask = rangeMask(bs - ofs, be - ofs);
                long word = words[w];
                words[w] = word | mask;
            }
        }
    }

    /**
     * The limit is a word index: floor(pageHeight * 1.5 / 1024), but at least 1. A page height of
     * 800 gives 1, and 1500 gives 2. Unpaginated layout has no limit. Because the computed value
     * is never 0, the 0 sentinel only ever means "not yet computed".
     */
    private int getLimit() {

        if (cachedLimit == 0) {
            LayoutBox root = owner.getRoot();
            if (root.getLayoutContext().isPaginated()) {
                cachedLimit = Math.max(bandIndex(root.getPageArea().getHeight() * SCALE), 1);
            } else {
                cachedLimit = Integer.MAX_VALUE;
            }
        }

        return cachedLimit;
    }

    /**
     * Drops a grown array instead of zeroing it, and forgets the limit so that the next query
     * reads the page height again.
     */
    void clear() {

        if (words.length > 1) {
            words = new long[1];
        } else {
            words[0] = 0L;
        }
        cachedLimit = 0;
    }

    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder();
        sb.append("[");
        for (int i = 0; i < words.length; i++) {

            long w = words[i];
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(toBinary(w));
        }
        sb.append("]");

        return sb.toString();
    }

    /**
     * Prints each word as binary digits, padded with '0' to 64 characters.
     */
    private String toBinary(long value) {
        return TextUtils.pad(Long.toBinaryString(value), WORD_BITS, '0', true);
    }

    private int bandIndex(float y) {
        return (int) Math.floor(y / BAND_HEIGHT);
    }

    private int bucketIndex(float y) {
        return (int) Math.floor(y / BUCKET_HEIGHT);
    }

    /**
     * Integer division truncates toward zero, so buckets -1 to -63 map to word 0.
     */
    private int wordIndex(int bi) {
        return bi / WORD_BITS;
    }

    /**
     * Builds bits s to e inclusive within one word, with s raised to 0 and e lowered to 63. For s
     * = 2 and e = 4, (1 << 3) - 1 = 0b111, and shifting it by 2 gives 0b11100. The full-word case
     * returns -1 directly because Java masks long shift counts to 6 bits, so 1L << 64 would equal
     * 1L.
     */
    private long rangeMask(int s, int e) {

        if (s <= 0) {
            s = 0;
            if (e >= (WORD_BITS - 1)) {
                return ALL_BITS;
            }
        } else {
            if (e >= WORD_BITS) {
                e = WORD_BITS - 1;
            }
        }
        return ((1L << (e - s + 1)) - 1L) << s;
    }
}
