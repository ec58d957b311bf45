package com.dallator.edf.inline;

import com.dallator.edf.format.FormatManager;
import com.dallator.util.GeneralUtils;

import java.util.ArrayList;

/**
 * Holds the format lists that an inline insertion applies to the inserted
 * fragment.
 */
public final class InlinePostFormatter {

    private final InlineToolkit toolkit;
    private ArrayList<FormatManager> formatLists;

    /**
     * Package-private constructor.
     */
    InlinePostFormatter(InlineToolkit toolkit) {
        this.toolkit = toolkit;
    }


    /**
     * Returns the associated toolkit.
     */
    public InlineToolkit getToolkit() {
        return toolkit;
    }

    /**
     * Adds a new format list.
     *
     * @param formatList  the new format list
     */
    public void addFormatList(FormatManager formatList) {
        if (formatList != null) {
            if (formatLists == null) {
                formatLists = new ArrayList<FormatManager>();
            }
            // Duplicates are found with equals, but removal works by identity.
            if (formatLists.contains(formatList)) {
                throw new IllegalArgumentException(
                        "format list is already added");
            }
            formatLists.add(formatList);
        }
    }

    /**
     * Remove an existing format list.
     *
     * @param formatList  format list to be removed
     */
    public void removeFormatList(FormatManager formatList) {
        if (formatLists != null) {
            GeneralUtils.removeByIdentity(formatLists, formatList);
        }
    }

    /**
     * Returns the number of registered format lists.
     *
     * @return format list count
     */
    public int getFormatListCount() {
        if (formatLists != null) {
            return formatLists.size();
        } else {
            return 0;
        }
    }

    /**
     * Returns a format list by index.
     *
     * @param index index, must be in the range [0, count)
     * @return format list or null for an index out of range
     */
    public FormatManager getFormatList(int index) {
        // Unlike InlineControllers.getFilter, an index out of range returns null instead of
        // throwing.
        if (formatLists != null &&
                index >= 0 &&
                index < formatLists.size()) {
            return formatLists.get(index);
        }
        return null;
    }

    /**
     * <p>Returns if this formatter has any format lists with content, i.e.
     * if <code>FormatManager#getFormatCount() > 0</code> for any of them.
     *
     * @return true if any one of the format lists contains formats, false
     * if this object has no format lists or does only contain empty format lists
     */
    public boolean hasFormats() {
        if (formatLists != null) {
            for (int loop = 0, max = formatLists.size();
                 loop < max;
                 loop++) {
                // Lists without formats are skipped, so a formatter that only holds empty lists
                // counts as having no formats.
                if (formatLists.get(loop).getFormatCount() > 0) {
                    return true;
                }
            }
        }
        return false;
    }
}
