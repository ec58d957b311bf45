package com.dallator.edf.rootblock;

import com.dallator.edf.format.FormatBase;
import com.dallator.edf.format.FormatTransition;
import com.dallator.edf.format.FormatValue;

import java.util.ArrayList;

/**
 * instances of this class describes root block formatting rules which. A rule simply have an element matcher and a format transition
 * matcher object. If this objects matches, the claimed root block is limited by the style declarations in this rule
 */
public class RootBlockFormattingRule {
    private FormatBase elementMatcher;

    private FormatTransition formatMatcher;

    /**
     * this must be a list of FormatValue objects
     */
    private ArrayList formats;

    public RootBlockFormattingRule() {
        super();
    }

    /**
     * @param aMatcher
     *            com.dallator.edf.format.FormatBase
     */
    public void setElementMatcher(FormatBase aMatcher) {
        elementMatcher = aMatcher;
    }

    /**
     * @return com.dallator.edf.format.FormatBase
     */
    public FormatBase getElementMatcher() {
        return elementMatcher;
    }

    /**
     * @param aMatcher
     *            com.dallator.edf.format.FormatTransition
     */
    public void setFormatMatcher(FormatTransition aMatcher) {
        formatMatcher = aMatcher;
    }

    /**
     * @return com.dallator.edf.format.FormatTransition
     */
    public FormatTransition getFormatMatcher() {
        return formatMatcher;
    }

    /**
     * @param aFormat
     *            com.dallator.edf.format.FormatValue
     */
    public void addFormat(FormatValue aFormat) {
        // guard
        if (aFormat != null) {
            // ensure the formats list
            if (formats == null) {
                // Created lazily so a rule without formats holds no list; getFormatCount then
                // reports 0.
                formats = new ArrayList(3);
            }
            formats.add(aFormat);
        }
    }

    /**
     * @param aFormat
     *            com.dallator.edf.format.FormatValue
     */
    public void removeFormat(FormatValue aFormat) {
        // Removing the last format drops the list again, returning the rule to the no-formats
        // state.
        if (aFormat != null && formats != null) {
            formats.remove(aFormat);
            if (formats.isEmpty()) {
                formats = null;
            }
        }
    }

    /**
     * @return int
     */
    public int getFormatCount() {
        if (formats != null) {
            return formats.size();
        }
        return 0;
    }

    /**
     * @return com.dallator.edf.format.FormatValue
     * @param index
     *            int
     */
    public FormatValue getFormat(int index) {
        // An index out of range on a non-empty list throws from ArrayList.get; with no list any
        // index returns null.
        if (formats != null) {
            return (FormatValue) formats.get(index);
        }
        return null;
    }
}
