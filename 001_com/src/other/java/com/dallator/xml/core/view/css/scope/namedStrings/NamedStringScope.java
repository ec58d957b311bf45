package com.dallator.xml.core.view.css.scope.namedStrings;

import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.PageBox;
import com.dallator.xml.core.view.css.scope.Scope;

/**
 * Scope holding the ordered value ranges of one named string, plus a start value that applies
 * before any range.
 */
public class NamedStringScope extends Scope {

    public NamedStringScope(String scopeName, BoxViewNode scopeRange) {
        super(scopeName, scopeRange.getViewRoot());
        // The start value defaults to "", so a scope without 'string-set' entries still yields an
        // empty string.
        setStartValue("");
    }

    public void setStartValue(Object value) {
        // Non-String values are silently ignored; a null value throws here.
        if (value.getClass() == String.class) {
            setStringStartValue((String) value);
        }
    }

    /**
     * Return the start value, which is actually wrapped.
     * 
     * @return String
     */
    public Object getStartValue() {
        return getStringStartValue();
    }

    /**
     * Set the start value as a String.
     */
    public void setStringStartValue(String value) {
        NamedStringValueRange valueRange = new NamedStringValueRange(scopeRange, value);
        valueRanges.setStartValue(valueRange);
    }

    public String getStringStartValue() {
        return ((NamedStringValueRange) valueRanges.getStartValue()).getStringValue();
    }

    protected void addValue(NamedStringValueRange valueRange) {
        valueRanges.add(valueRange);
    }

    /**
     * Return the value applying to box, which may be the start value.
     * 
     */
    public Object getValue(BoxViewNode box) {
        return getStringValue(box, null);
    }

    public String getStringValue(BoxViewNode box, String modifier) {
        String result = null;

        // With no ranges at all, null is returned so callers can fall back to an outer value.
        if (valueRanges.isEmpty()) {
            return result;
        }

        if (modifier != null && modifier.length() > 0) {
            modifier = modifier.toLowerCase();
        }
        PageBox pageBox = box.getPageBox();
        // Inside a page the modifier picks first, start, last or last-except semantics;
        // "ro-continuous" forces the plain document order lookup even within a page.
        if (pageBox != null && (modifier == null || !modifier.equals("ro-continuous"))) {
            result = getStringValueForPage(pageBox, modifier);
        } else {
            /*
             * Outside a page context the modifier is ignored. An index below
             * zero means the start value applies; an index beyond the list is
             * clamped to the last range.
             */
            int valueIndex = getIndexForBox(box);
            if (valueIndex > -1) {
                int numRanges = valueRanges.size();
                if (valueIndex >= numRanges) {
                    valueIndex = numRanges - 1;
                }
                result = ((NamedStringValueRange) valueRanges.get(valueIndex)).getStringValue();
            } else {
                result = getStringStartValue();
            }
        }
        return result;
    }

    public String getLastStringValue() {
        return (String) getLastValue();
    }

    /*
     * Only called with a page box.
     */
    private String getStringValueForPage(PageBox pageBox, String modifier) {
        // The page value is derived from the first and last descendants of the latest content
        // child, bracketing the ranges that reach this page.
        BoxViewNode contentBox = pageBox.getLatestPageContentChild();

        if (contentBox != null) {
            BoxViewNode vbFirst = contentBox.getFirstDescendant();
            BoxViewNode vbLast = contentBox.getLastDescendant();
            int indexFirst = getIndexForBox(vbFirst);
            int indexLast = getIndexForBox(vbLast);

            // # No definition, so use start value
            if (indexFirst < 0 && indexLast < 0) {
                return getStringStartValue();
            }

            if (modifier != null && modifier.length() > 0) {
                // Both "last" and "last-except" go here; the distinction is made inside
                // getLastStringValueForPage.
                if (modifier.startsWith("last")) {
                    return getLastStringValueForPage(pageBox, indexFirst, indexLast, modifier);
                }
                if (modifier.equals("start")) {
                    return getStringValueForPageIndex(pageBox, indexFirst);
                }
            }

            /*
             * None or other modifier. Look for a range starting on this page
             * box.
             */
            int rangeCount = valueRanges.size();
            // Returns the first range that starts on this page. Example: indexFirst 2, indexLast
            // 4, ranges 3 and 4 on this page gives range 3; negative indexes are skipped.
            for (int index = indexFirst; index <= indexLast && index < rangeCount; index++) {
                if (index >= 0) {
                    NamedStringValueRange range = (NamedStringValueRange) valueRanges.get(index);
                    /*
                     * Just compare page boxes to find out if the range is
                     * within this particular page box.
                     */
                    PageBox existingPageBox = range.getRangeStart().getPageBox();
                    if (existingPageBox != null && existingPageBox.compareTo(pageBox) == 0) {
                        return range.getStringValue();
                    }
                }
            }

            // No range on this page; use nearest value before
            return getStringValueForPageIndex(pageBox, indexFirst);
        } else {
            return getStringStartValue();
        }
    }

    /*
     * Given the index of the first entry for pageBox, return its value if it
     * starts on an earlier page, else the value of the entry before it, else
     * the start value.
     */
    private String getStringValueForPageIndex(PageBox pageBox, int leftIndex) {
        if (leftIndex >= 0) {
            NamedStringValueRange range = (NamedStringValueRange) valueRanges.get(leftIndex);
            /*
             * Just compare page boxes to find out if the range starts before
             * this particular page box.
             */
            PageBox existingPageBox = range.getRangeStart().getPageBox();
            // A range starting on an earlier page still applies at the top of this page; one
            // starting here means the previous range is what carries over.
            if (existingPageBox != null && existingPageBox.compareTo(pageBox) < 0) {
                return range.getStringValue();
            } else {
                if (leftIndex - 1 >= 0) {
                    return ((NamedStringValueRange) valueRanges.get(leftIndex - 1)).getStringValue();
                }
            }
        }
        return getStringStartValue();
    }

    /**
     * Assumes lastIndex is a valid index; a negative one makes valueRanges.get fail.
     */
    private String getLastStringValueForPage(PageBox pageBox, int firstIndex, int lastIndex, String modifier) {
        NamedStringValueRange range = (NamedStringValueRange) valueRanges.get(lastIndex);
        if (modifier.equals("last-except")) {
            PageBox existingPageBox = range.getRangeStart().getPageBox();
            if (existingPageBox != null && existingPageBox.compareTo(pageBox) == 0) {
                // last-except yields "" on a page where the last value is set, and the last value
                // otherwise.
                return "";
            }
            /*
             * Not in page box, so drop down to using last.
             */
        }
        return range.getStringValue();

    }


}
