package com.dallator.xml.core.view.page;

import com.dallator.util.FloatTolerance;

/**
 * Provides a common interface for bisection utility classes.
 *
 */
interface Bisector {

    /**
     * Each step halves a float range, so 18 steps shrink it by a factor of 262144. Example: a
     * range of 0 to 1000 narrows to about 0.0038.
     */
    public static final int MAX_ITERATIONS = 18;

    /**
     * Returns the value currently at the center of the range, or NaN if the bisection
     * cannot continue.
     *
     * @return the bisection result, or NaN if the bisection is not possible
     */
    public float getValue();

    /**
     * Narrows the range to one of its halves and moves the mid-point to the center of the
     * new range.
     *
     * @param down true to continue with the upper half, false to continue with the lower half
     */
    public void narrow(boolean down);

    /**
	 * Bisects a float range, stopping after {@link Bisector#MAX_ITERATIONS} steps or when the
	 * range can no longer be split.
	 */
    public static final class FloatBisector implements Bisector {

        private float low, high, mid;
        private int iters;

        /**
         * Resets the initial bisection parameter.
         *
         * @param low the lowest bisection value
         * @param high the highest bisection value
         */
        public void reset(float low, float high) {

            this.iters = 0;

            this.low = low;
            this.high = high;
            this.mid = (this.low + this.high) / 2;
        }

        @Override
        public float getValue() {

            // The first call always returns the midpoint, even for an empty range. After that, NaN
            // is returned once 18 narrowings are done or high no longer exceeds low within
            // tolerance.
            if( this.iters == 0 || this.iters < Bisector.MAX_ITERATIONS && FloatTolerance.isGreaterThan(this.high, this.low) ) {
                return this.mid;
            }
            return Float.NaN;
        }

        @Override
        public void narrow(boolean down) {

            this.iters += 1;

            // down=true raises the lower bound, so the search continues in the upper half.
            if( down ) {
                this.low = this.mid;
            }
            else {
                this.high = this.mid;
            }
            this.mid = (this.low + this.high) / 2;
        }
    }

    /**
     * The bisection class, customized for an array bisection.
     */
    public static final class IndexBisector implements Bisector {

        private float [] values;
        private int low, high, mid;

        /**
         * Resets the initial bisection parameter.
         *
         * @param values the array containing the values
         * @param low the start index of indexed values
         * @param high the end index of indexed values
         */
        public void reset(float [] values, int low, int high) {

            // The range is inclusive at both ends and must hold at least one index.
            if( low < 0 || high >= values.length || high < low ) {
                throw new IllegalArgumentException("invalid indices");
            }

            this.values = values;
            this.low = low;
            this.high = high;
            // + binds tighter than >>>, so this is (low + high) >>> 1. The unsigned shift keeps
            // the midpoint right even if the int sum overflows. Example: low 2 and high 7 give 4.
            this.mid = low + high >>> 1;
        }

        @Override
        public float getValue() {
            // NaN is returned once low passes high. There is no iteration cap here; a range of n
            // indices ends after at most about log2(n)+1 narrowings.
            return this.low <= this.high ? this.values[this.mid] : Float.NaN;
        }

        @Override
        public void narrow(boolean down) {

            if( down ) {
                // The midpoint is excluded from both halves, which guarantees the range shrinks on
                // every call.
                this.low = this.mid + 1;
            }
            else {
                this.high = this.mid - 1;
            }
            this.mid = this.low + this.high >>> 1;
        }
    }
}
