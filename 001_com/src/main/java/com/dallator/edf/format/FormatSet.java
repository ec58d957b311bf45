/*
 * Defines sets of Format values as membership tests: contains decides whether a given format
 * belongs, and getFormatDescriptor names the descriptor a set is tied to. The nested classes each
 * use one test: emptiness, validity, equality with one format, the value text being in a string
 * set, or a StyleFormat's CSS value being in a CSSValueSet. Where a set holds a descriptor, a
 * format must also have an equal descriptor; a null descriptor lets formats of any descriptor
 * through. FormatTransition.SetTransition combines two of these sets into a before/after test.
 */
package com.dallator.edf.format;

import com.dallator.util.SystemToolkit;
import com.dallator.util.css.CSSValueSet;

import java.util.HashSet;

public interface FormatSet {


    //=========================================
    //   Constants
    //=========================================

    public static final FormatSet EMPTY_SET = new EmptySet();
    /**
     * Both shared instances are built without a descriptor, so they match empty or valid formats
     * from any descriptor.
     */
    public static final FormatSet VALID_SET = new ValidSet();


    //=========================================
    //   Interface Methods
    //=========================================

    FormatDescriptor getFormatDescriptor();

    boolean contains(Format format);



    //=========================================
    //   Subclasses
    //=========================================

    public final static class EmptySet implements FormatSet {

        private final FormatDescriptor formatDescriptor;

        public EmptySet() {
            formatDescriptor = null;
        }

        public EmptySet(FormatDescriptor formatDescriptor) {
            this.formatDescriptor = formatDescriptor;
        }

        public FormatDescriptor getFormatDescriptor() {
            return formatDescriptor;
        }

        /**
         * A null format never matches. An empty format matches only if this set has no descriptor
         * or the two descriptors are equal.
         */
        public boolean contains(Format format) {
            return ((format != null) && format.isEmpty() &&
                    ((formatDescriptor == null) ||
                    formatDescriptor.equals(format.getFormatDescriptor())));
        }

        public String toString() {
            return "Empty Set";
        }

    }

    public final static class ValidSet implements FormatSet {

        private final FormatDescriptor formatDescriptor;

        public ValidSet() {
            formatDescriptor = null;
        }

        public ValidSet(FormatDescriptor formatDescriptor) {
            this.formatDescriptor = formatDescriptor;
        }

        public FormatDescriptor getFormatDescriptor() {
            return formatDescriptor;
        }

        /**
         * Uses the same descriptor rule as EmptySet, but the format must report isValid instead of
         * isEmpty.
         */
        public boolean contains(Format format) {
            return ((format != null) && format.isValid() &&
                    ((formatDescriptor == null) ||
                    formatDescriptor.equals(format.getFormatDescriptor())));
        }

        public String toString() {
            return "Valid Set";
        }

    }

    public final static class Value implements FormatSet {

        private final Format format;

        public Value(Format format) {
            this.format = format;
        }

        /**
         * The format comes from the descriptor's getFormat. For a GenericFormatDescriptor, an
         * unknown text yields that descriptor's empty format rather than null, so the set then
         * matches the empty format.
         */
        public Value(String valueText, FormatDescriptor formatDescriptor) {
            format = formatDescriptor.getFormat(valueText);
        }

        public FormatDescriptor getFormatDescriptor() {
            // The descriptor is read from the held format, so this set is tied to that format's
            // descriptor rather than to one of its own.
            return format.getFormatDescriptor();
        }

        public boolean contains(Format format) {
            // Membership is plain equality with the held format; for GenericFormat that compares
            // value text and descriptor.
            return this.format.equals(format);
        }

        public String toString() {
            StringBuffer buffer = new StringBuffer();
            buffer.append(SystemToolkit.getSimpleClassName(getClass()));
            buffer.append("[format=");
            buffer.append(format);
            buffer.append("]");
            return buffer.toString();
        }

    }

    public final static class StringValueSet implements FormatSet {

        private final HashSet valueSet;
        private final FormatDescriptor formatDescriptor;
        private final boolean ignoreCase;

        public StringValueSet(String[] valueArray) {
            this(valueArray, null);
        }

        public StringValueSet(String[] valueArray, FormatDescriptor formatDescriptor) {
            this(valueArray, formatDescriptor, false);
        }

        /**
         * With ignoreCase, the strings are lowercased here and the looked-up text is lowercased in
         * contains, so both sides fold case the same way. Example: the values {"Bold"} with
         * ignoreCase store "bold", and a format whose value text is "BOLD" then matches. Repeated
         * strings collapse into one HashSet entry.
         */
        public StringValueSet(String[] valueArray, FormatDescriptor formatDescriptor, boolean ignoreCase) {
            int textCount = valueArray.length;
            valueSet = new HashSet(textCount);

            for (int i = 0; i < textCount; i++) {
                String text;
                if (ignoreCase) {
                    text = valueArray[i].toLowerCase();
                } else {
                    text = valueArray[i];
                }
                valueSet.add(text);
            }

            this.formatDescriptor = formatDescriptor;
            this.ignoreCase = ignoreCase;
        }

        public FormatDescriptor getFormatDescriptor() {
            return formatDescriptor;
        }

        public boolean isIgnoreCase() {
            return ignoreCase;
        }

        public boolean contains(Format format) {
            if ((format != null) &&
                    ((formatDescriptor == null) ||
                            formatDescriptor.equals(format.getFormatDescriptor())
                    )) {
                String valueText = format.getValueText();
                // A format without value text never matches, even when its descriptor fits.
                if (valueText != null) {
                    boolean result;
                    if (ignoreCase) {
                        result = valueSet.contains(valueText.toLowerCase());
                    } else {
                        result = valueSet.contains(valueText);
                    }
                    return result;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }

        public String toString() {
            StringBuffer buffer = new StringBuffer();
            buffer.append(SystemToolkit.getSimpleClassName(getClass()));
            buffer.append("[valueSet=");
            buffer.append(valueSet);
            buffer.append(",formatDescriptor=");
            buffer.append(formatDescriptor);
            buffer.append(",ignoreCase=");
            buffer.append(ignoreCase);
            buffer.append("]");
            return buffer.toString();
        }


    }

    public final static class CSSValueFormatSet implements FormatSet {

        private final CSSValueSet cssValueSet;
        private final FormatDescriptor formatDescriptor;

        public CSSValueFormatSet(CSSValueSet cssValueSet) {
            this.cssValueSet = cssValueSet;
            formatDescriptor = null;
        }

        public CSSValueFormatSet(CSSValueSet cssValueSet,
                                 StyleFormatDescriptor formatDescriptor) {
            this.cssValueSet = cssValueSet;
            this.formatDescriptor = formatDescriptor;
        }

        public FormatDescriptor getFormatDescriptor() {
            return formatDescriptor;
        }

        public boolean contains(Format format) {
            // The instanceof test also rejects null before the cast. Once the descriptor check
            // passes, the style format's CSS value decides membership.
            return (format instanceof StyleFormat) &&
                    ((formatDescriptor == null) ||
                            formatDescriptor.equals(format.getFormatDescriptor())) &&
                    cssValueSet.contains(((StyleFormat) format).getCSSValue());
        }

        public String toString() {
            StringBuffer buffer = new StringBuffer();
            buffer.append(SystemToolkit.getSimpleClassName(getClass()));
            buffer.append("[cssValueSet=");
            buffer.append(cssValueSet);
            buffer.append(",formatDescriptor=");
            buffer.append(formatDescriptor);
            buffer.append("]");
            return buffer.toString();
        }

    }

}
