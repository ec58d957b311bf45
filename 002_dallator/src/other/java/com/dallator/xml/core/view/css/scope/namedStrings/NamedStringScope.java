package com.dallator.xml.core.view.css.scope.namedStrings;

import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.PageBox;
import com.dallator.xml.core.view.css.scope.Scope;

public class NamedStringScope extends Scope<NamedStringEntry, String> {

    /**
     * Creates a new named string scope.
     *
     * @param name The name for which the scope is created.
     * @param box  The box whose view root the scope is created for.
     */
    public NamedStringScope(final String name, final Box box) {
        super(name, box.getViewRoot());
        // Every new scope starts with one "" range, so valueRanges is never empty and
        // getDefaultValue can read the first range safely.
        applyValue("");
    }

    @Override
    public void applyValue(final String namedString) {
        final NamedStringEntry entry = new NamedStringEntry(range, namedString);
        valueRanges.add(entry);
    }

    @Override
    public String getDefaultValue() {
        // The default is the value of the initial range.
        return valueRanges.get(0).getValue();
    }

    @Override
    public String getValueAt(final Box box) {
        return resolveValue(box, null);
    }

    /**
     * Returns the value for the provided page class and position.
     *
     * @param currentBox The box at which position the value should be returned.
     * @param pageClass  The page class name, for example <code>start</code>,
     *                   <code>last</code>, <code>last-except</code> or
     *                   <code>ro-continuous</code>, or <code>null</code>. For
     *                   <code>ro-continuous</code> or boxes outside a page, the
     *                   value at the box position is returned.
     * @return The string value for the provided page class and position, or
     *         <code>null</code> if no value is set.
     */
    public String resolveValue(final Box currentBox, final String pageClass) {
        // check if any value is set
        if (valueRanges.isEmpty()) {
            return null;
        }

        // ensure lower case of page class
        String pc = pageClass;
        if (pc != null && pc.length() > 0) {
            // Page classes are compared in lower case, so "START" and "start" are treated the
            // same.
            pc = pc.toLowerCase();
        }

        final PageBox pageBox = currentBox.getPageBox();
        // Inside a page, the page class decides the value. "ro-continuous", or a box outside any
        // page, uses the value at the box's own position.
        if (pageBox != null && (pc == null || !pc.equals("ro-continuous"))) {
            return resolvePageValue(pageBox, pc);
        } else {
            // return the value as of the box position
            final int index = findValueRangeIndex(currentBox);
            if (index > -1) {
                final int sz = valueRanges.size();
                // An index past the end is clamped to the last range.
                return ((index < sz) ? valueRanges.get(index).getValue() :
                        valueRanges.get(sz - 1).getValue());
            } else {
                return getDefaultValue();
            }
        }
    }  // resolveValue()

    private String resolvePageValue(final PageBox page, final String pageClass) {
        // The page's value is judged from the span of ranges covered by the first and last
        // descendants of its last content child.
        final Box child = page.findLastContentChild();
        if (child != null) {
            final Box firstDescendant = child.getFirstDescendant();
            final Box lastDescendant = child.getLastDescendant();
            final int startIndex = findValueRangeIndex(firstDescendant);
            final int endIndex = findValueRangeIndex(lastDescendant);

            // Neither end falls in any range, so the document start value applies.
            if (startIndex < 0 && endIndex < 0) {
                return getDefaultValue();
            }
            if (pageClass != null && pageClass.length() > 0) {
                if (pageClass.startsWith("last")) {
                    return resolveLastValue(page, startIndex, endIndex, pageClass);
                } else if (pageClass.equals("start")) {
                    return resolveIndexedValue(page, startIndex);
                }
            }

            // if possible, return the value used for the page
            final int sz = valueRanges.size();
            // The first range in the span that starts on this very page wins. Negative indices are
            // skipped but still counted.
            for (int i = startIndex; (i <= endIndex) && (i < sz); i++) {
                if (i >= 0) {
                    final NamedStringEntry entry = valueRanges.get(i);
                    final PageBox pb = entry.getBox().getPageBox();
                    if (pb != null && pb.compareTo(page) == 0) {
                        return entry.getValue();
                    }
                }
            }

            // otherwise, return the best matching value
            return resolveIndexedValue(page, startIndex);
        } else {
            return getDefaultValue();
        }
    }  // resolvePageValue()

    /**
     * If the range at startId began on an earlier page, it is still in effect. Otherwise the range
     * before it is used. For example, with startId 3 on the same page, range 2's value is
     * returned.
     */
    private String resolveIndexedValue(final PageBox page, final int startId) {
        if (startId >= 0) {
            final NamedStringEntry entry = valueRanges.get(startId);
            final PageBox pb = entry.getBox().getPageBox();
            if (pb != null && pb.compareTo(page) < 0) {
                return entry.getValue();
            } else if (startId - 1 >= 0) {
                return valueRanges.get(startId - 1).getValue();
            }
        }
        return getDefaultValue();
    }  // resolveIndexedValue()

    private String resolveLastValue(final PageBox page, final int startId, final int endId,
                                    final String pageClass) {
        // endId is not checked for a negative value here, so this relies on valueRanges.get
        // handling or rejecting -1.
        NamedStringEntry entry = valueRanges.get(endId);
        // "last-except" gives "" on a page where the last range itself starts; other "last"
        // classes return the range's value.
        if (pageClass.equals("last-except")) {
            final PageBox pb = entry.getBox().getPageBox();
            if (pb != null && pb.compareTo(page) == 0) {
                return "";
            }
        }
        return entry.getValue();
    }  // resolveLastValue()

}
