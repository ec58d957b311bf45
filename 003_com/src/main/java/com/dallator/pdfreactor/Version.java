/*
 * Wraps a parsed VersionInfo2 and orders versions by major, minor, micro and build numbers, then
 * by revision text, then by label, with beta labels compared by their numbers. Getters delegate to
 * the wrapped info, and the micro number comes from its patch field.
 */
package com.dallator.pdfreactor;

import com.dallator.util.VersionInfo2;

/**
 * A version of PDFreactor.
 */
public class Version implements Comparable<Version> {

    /**
     * Matches whole labels such as "beta3" or "beta12", since matches() must fit the entire
     * string.
     */
    private static final String BETA_PATTERN = "(beta)\\d+";

    /**
     * Strips everything except digits and dots, so "beta12" becomes "12".
     */
    private static final String NON_DIGIT_PATTERN = "[^\\d.]";

    private final VersionInfo2 version;

    private final int[] segments;


    /**
     * Creates a new Version.
     * 
     * @param version a version
     */
    public Version(final VersionInfo2 version) {
        this.version = version;
        // Leaves segments null rather than an empty array when the version has no extra parts.
        if (version.getExtraCount() > 0) {
            this.segments = new int[version.getExtraCount()];
            for (int i = 0; i < version.getExtraCount(); i++) {
                segments[i] = version.getPart(i);
            }
        } else {
            this.segments = null;
        }
    }


    /**
     * Creates a new Version.
     * 
     * @param version a version
     */
    public Version(final String version) {
        this(new VersionInfo2(version));
    }


    public int getMajor() {
        return version.getMajor();
    }


    public int getMinor() {
        return version.getMinor();
    }


    public int getMicro() {
        return version.getPatch();
    }


    public int getBuild() {
        return version.getBuild();
    }


    public String getRevision() {
        return version.getSuffix();
    }


    /**
     * @return the label
     * @deprecated in favor of {@link #getLabel()}
     */
    @Deprecated
    public String getSuffix() {
        return getLabel();
    }


    /**
     * @return the label
     */
    public String getLabel() {
        return version.getPreRelease();
    }


    /**
     * @return the version as text
     */
    public String getText() {
        return version.toString();
    }


    @Override
    public String toString() {
        return getText();
    }


    @Override
    public int compareTo(final Version that) {
        // Compares field by field and stops at the first difference; for 3.1 against 3.4 the major
        // step gives 0, then minor gives 1 - 4 = -3.
        int result = getMajor() - that.getMajor();
        if (result == 0) {
            result = getMinor() - that.getMinor();
            if (result == 0) {
                result = getMicro() - that.getMicro();
                if (result == 0) {
                    result = getBuild() - that.getBuild();
                    if (result == 0) {
                        // Null revisions become empty strings, so a missing revision sorts before
                        // any non-empty one.
                        result = nullToEmpty(getRevision()).compareTo(nullToEmpty(that.getRevision()));
                        if (result == 0) {
                            result = compareLabels(nullToEmpty(getLabel()), nullToEmpty(that.getLabel()));
                        }
                    }
                }
            }
        }
        return result;
    }


    /**
     * Compares two beta labels by their numbers, any other labels as text.
     */
    private int compareLabels(final String thisLabel, final String thatLabel) {
        // For "beta3" against "beta12" this returns 3 - 12 = -9, whereas text comparison would put
        // beta12 first.
        if (thisLabel.matches(BETA_PATTERN) && thatLabel.matches(BETA_PATTERN)) {
            try {
                return Integer.parseInt(thisLabel.replaceAll(NON_DIGIT_PATTERN, "")) - Integer.parseInt(thatLabel.replaceAll(NON_DIGIT_PATTERN, ""));
            } catch (final NumberFormatException nfe) {
                // will be handled below
            }
        }

        // Reached for other labels or when parseInt fails; an empty label sorts before a labelled
        // one, e.g. "" before "beta1".
        return thisLabel.compareTo(thatLabel);
    }


    private String nullToEmpty(final String string) {
        if (string == null) {
            return "";
        } else {
            return string;
        }
    }
}
