/*
 * Tests whether a change from one Format to another, given as a before and after pair, belongs to
 * a kind of transition. The three shared instances classify by state: empty to valid is an
 * addition, valid to a different valid format is a change, and valid to empty is a deletion.
 * ValueTransition matches one exact pair by equality. SetTransition matches any pair whose two
 * sides lie in two given FormatSets.
 */
package com.dallator.edf.format;

import com.dallator.util.SystemToolkit;

public interface FormatTransition {


    //=========================================
    //   Constants
    //=========================================

    public static final FormatTransition ADDITION = new FormatAddition();
    public static final FormatTransition CHANGE = new FormatChange();
    public static final FormatTransition DELETION = new FormatDeletion();


    //=========================================
    //   Interface Methods
    //=========================================

    boolean accept(Format formatBefore, Format formatAfter);


    //=========================================
    //   Subclasses
    //=========================================

    public final static class FormatAddition implements FormatTransition {

        public boolean accept(Format formatBefore, Format formatAfter) {
            // Null on either side is rejected; only an empty before and a valid after are
            // accepted.
            return ((formatBefore != null) && formatBefore.isEmpty()) &&
                    ((formatAfter != null) && formatAfter.isValid());
        }

        public String toString() {
            return "Format Addition";
        }
        
    }

    public final static class FormatChange implements FormatTransition {

        public boolean accept(Format formatBefore, Format formatAfter) {
            // Two valid formats that are equal do not count as a change, so applying the same
            // value again is not accepted here.
            return ((formatBefore != null) && formatBefore.isValid()) &&
                    ((formatAfter != null) && formatAfter.isValid()) &&
                    !formatAfter.equals(formatBefore);
        }

        public String toString() {
            return "Format Change";
        }
        
    }

    public final static class FormatDeletion implements FormatTransition {

        public boolean accept(Format formatBefore, Format formatAfter) {
            // Mirrors the addition test: a valid before and an empty after, with no nulls allowed.
            return ((formatBefore != null) && formatBefore.isValid()) &&
                    ((formatAfter != null) && formatAfter.isEmpty());
        }

        public String toString() {
            return "Format Deletion";
        }
        
    }

    public final static class ValueTransition implements FormatTransition {

        private final Format formatBefore;
        private final Format formatAfter;

        public ValueTransition(Format formatBefore, Format formatAfter) {
            this.formatBefore = formatBefore;
            this.formatAfter = formatAfter;
        }

        public boolean accept(Format formatBefore, Format formatAfter) {
            // The parameters shadow the fields, hence the this. prefix. The stored formats are the
            // receivers of equals, so both are dereferenced on every call.
            return this.formatBefore.equals(formatBefore) &&
                    this.formatAfter.equals(formatAfter);
        }

        public String toString() {
            StringBuffer buffer = new StringBuffer();
            buffer.append(SystemToolkit.getSimpleClassName(getClass()));
            buffer.append("[formatBefore=");
            buffer.append(formatBefore);
            buffer.append(",formatAfter=");
            buffer.append(formatAfter);
            buffer.append("]");
            return buffer.toString();
        }

    }

    public final static class SetTransition implements FormatTransition {

        private final FormatSet formatSetBefore;
        private final FormatSet formatSetAfter;

        public SetTransition(FormatSet formatSetBefore,
                             FormatSet formatSetAfter) {
            this.formatSetBefore = formatSetBefore;
            this.formatSetAfter = formatSetAfter;
        }

        public boolean accept(Format formatBefore, Format formatAfter) {
            // Example: new SetTransition(FormatSet.EMPTY_SET, FormatSet.VALID_SET) requires a
            // non-null empty before and a non-null valid after, which are the same pairs ADDITION
            // accepts. The after side is tested only when the before side has matched.
            return formatSetBefore.contains(formatBefore) &&
                    formatSetAfter.contains(formatAfter);
        }

        public String toString() {
            StringBuffer buffer = new StringBuffer();
            buffer.append(SystemToolkit.getSimpleClassName(getClass()));
            buffer.append("[formatSetBefore=");
            buffer.append(formatSetBefore);
            buffer.append(",formatSetAfter=");
            buffer.append(formatSetAfter);
            buffer.append("]");
            return buffer.toString();
        }

    }

}
