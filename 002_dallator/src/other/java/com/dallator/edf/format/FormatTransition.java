/*
 * Defines tests on a before/after pair of format values that tell which kind of change took place
 * between two states. The three shared instances sort a pair by emptiness and validity into
 * addition, change or deletion. SetTransition and PairTransition instead test each side against
 * given format sets or exact values. Every accepts call treats its first argument as the earlier
 * value and its second as the later one, so argument order matters.
 */
package com.dallator.edf.format;

import com.dallator.util.GeneralUtils;

/**
 * The <code>FormatTransition</code> interface is used to indicate a transition
 * between two formats.
 */
public interface FormatTransition {

    /**
     * Returns true when a, the earlier value, and b, the later value, form a transition of this
     * kind; no implementation here changes either value.
     */
    boolean accepts(FormatValue a, FormatValue b);

    /**
     * These instances hold no state, so they can be shared and reused.
     */
    public static final FormatTransition ADDITION = new AdditionTransition();
    public static final FormatTransition CHANGE = new ChangeTransition();
    public static final FormatTransition DELETION = new DeletionTransition();

    final class SetTransition implements FormatTransition {
        private final FormatSet formatSetBefore;
        private final FormatSet formatSetAfter;

        public SetTransition(FormatSet formatSetBefore, FormatSet formatSetAfter) {
            this.formatSetBefore = formatSetBefore;
            this.formatSetAfter = formatSetAfter;
        }

        /**
         * Each side is delegated to its own set's matches, so null handling follows FormatSet.
         */
        public boolean accepts(FormatValue a, FormatValue b) {
            return formatSetBefore.matches(a)
                && formatSetAfter.matches(b);
        }

        /**
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() {
            StringBuffer s = new StringBuffer();
            s.append(GeneralUtils.getClassSimpleName(getClass()));
            s.append("[");
            s.append("formatSetBefore=");
            s.append(formatSetBefore);
            s.append(",");
            s.append("formatSetAfter=");
            s.append(formatSetAfter);
            s.append("]");
            return s.toString();
        }
    }

    final class PairTransition implements FormatTransition {
        private final FormatValue formatBefore;
        private final FormatValue formatAfter;

        public PairTransition(FormatValue formatBefore, FormatValue formatAfter) {
            this.formatBefore = formatBefore;
            this.formatAfter = formatAfter;
        }

        /**
         * Uses the stored values' equals: a is compared with formatBefore and b with formatAfter.
         */
        public boolean accepts(FormatValue a, FormatValue b) {
            return formatBefore.equals(a)
                && formatAfter.equals(b);
        }

        /**
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() {
            StringBuffer s = new StringBuffer();
            s.append(GeneralUtils.getClassSimpleName(getClass()));
            s.append("[");
            s.append("formatBefore=");
            s.append(formatBefore);
            s.append(",");
            s.append("formatAfter=");
            s.append(formatAfter);
            s.append("]");
            return s.toString();
        }
    }

    final class AdditionTransition implements FormatTransition {
        /**
         * @see com.dallator.edf.format.FormatTransition#accepts(com.dallator.edf.format.FormatValue,
         *      com.dallator.edf.format.FormatValue)
         */
        public boolean accepts(FormatValue a, FormatValue b) {
            // The null checks come first, so a null on either side gives false. An empty before
            // value with a valid after value is accepted; a valid before value is not.
            return a != null
                && a.isEmpty()
                && b != null
                && b.isValid();
        }

        /**
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() {
            return "Format Addition";
        }
    }

    final class ChangeTransition implements FormatTransition {
        /**
         * @see com.dallator.edf.format.FormatTransition#accepts(com.dallator.edf.format.FormatValue,
         *      com.dallator.edf.format.FormatValue)
         */
        public boolean accepts(FormatValue a, FormatValue b) {
            // Both values must be valid and b.equals(a) must be false, so a valid value paired
            // with an equal one is not a change; a null on either side gives false.
            return a != null
                && a.isValid()
                && b != null
                && b.isValid()
                && !b.equals(a);
        }

        /**
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() {
            return "Format Change";
        }
    }

    final class DeletionTransition implements FormatTransition {
        /**
         * @see com.dallator.edf.format.FormatTransition#accepts(com.dallator.edf.format.FormatValue,
         *      com.dallator.edf.format.FormatValue)
         */
        public boolean accepts(FormatValue a, FormatValue b) {
            // The reverse of addition: a valid before value and an empty after value; a null on
            // either side gives false.
            return a != null
                && a.isValid()
                && b != null
                && b.isEmpty();
        }

        /**
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() {
            return "Format Deletion";
        }
    }
}
