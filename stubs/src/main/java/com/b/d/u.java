// Stand-in for the spelling checker engine that the editor calls under the shrunk names com.b.d.* (a commercial engine that no registry serves): called members only, checking words against word lists.
package com.b.d;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of suggestions, filled by the spelling session.
 */
public class u {

    private final List<String> items;

    public u(int capacity) {
        items = new ArrayList<String>(capacity);
    }

    /** The number of suggestions. */
    public int d() {
        return items.size();
    }

    /** The suggestion at an index. */
    public String b(int index) {
        return items.get(index);
    }

    void add(String suggestion) {
        items.add(suggestion);
    }
}
