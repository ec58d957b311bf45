/*
 * Holds an ordered batch of change sections without repeats, with the first in a field and later
 * ones in a list. A HashSet is built only when adding to a batch that already holds two sections.
 * prune drops sections no longer in a SectionList before the batch goes to listeners, and
 * getSection reads the batch by index.
 */
package com.dallator.xml.core.view.changes;

import com.dallator.util.dom.Section;
import com.dallator.util.dom.SectionList;

import java.util.ArrayList;
import java.util.HashSet;

final class PendingChanges {

    /**
     * Number of sections held: first plus every entry of rest.
     */
    private int count;
    private Section first;
    private ArrayList<Section> rest;
    private HashSet<Section> seen;

    PendingChanges() {
    }

    PendingChanges(Section section) {
        add(section);
    }

    void add(Section s) {
        if (count == 0) {
            append(s);
        } else if (count == 1) {
            if (!s.equals(first)) {
                append(s);
            }
        } else {
            if (seen == null) {
                seen = new HashSet<Section>();
                seen.add(first);
                seen.addAll(rest);
            }
            if (seen.add(s)) {
                append(s);
            }
        }
    }

    private void append(Section s) {
        if (count == 0) {
            first = s;
        } else {
            if (rest == null) {
                rest = new ArrayList<Section>();
            }
            rest.add(s);
        }
        count++;
    }

    /**
     * Set of sections might have just had the document changed, so some might
     * not be in
     * the document anymore.  Returns true if at least one remains.
     */
    boolean prune(SectionList sectionList) {
        // Index n of rest is section n+1, so count-2 is the last index of rest; walking backward
        // keeps unvisited indices valid after a removal, and with count 1 the loop does not run.
        for (int n = count - 2; n >= 0; --n) {
            if (!sectionList.contains(rest.get(n))) {
                rest.remove(n);
                --count;
            }
        }
        if (!sectionList.contains(first)) {
            if (rest == null || rest.isEmpty()) {
                first = null;
            } else {
                // The first surviving entry of rest is promoted so getSection(0) stays the
                // earliest remaining section.
                first = rest.remove(0);
            }
            --count;
        }
        // The set may still hold pruned sections, so it is rebuilt from first and rest on the next
        // add that needs it.
        seen = null;
        return count > 0;
    }

    public int size() {
        return count;
    }

    public Section getSection(int i) {
        if (i >= 0 && i < count) {
            if (i == 0) {
                return first;
            }
            return rest.get(i - 1);
        }
        return null;
    }
}
