// Stand-in for the spelling checker engine that the editor calls under the shrunk names com.b.d.* (a commercial engine that no registry serves): called members only, checking words against word lists.
package com.b.d;

import java.util.Collection;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

/**
 * A lexicon: a set of words held in memory.
 */
public class v {

    protected final Set<String> words = new TreeSet<String>();

    /** Adds a word. */
    public void c(String word) {
        words.add(word);
    }

    /** Removes a word. */
    public void b(String word) {
        words.remove(word);
    }

    /** A word is known as written, or in lower case when only its first letter or all are capitals. */
    boolean contains(String word) {
        if (words.contains(word)) {
            return true;
        }
        String lower = word.toLowerCase(Locale.ROOT);
        return !lower.equals(word) && words.contains(lower);
    }

    Collection<String> all() {
        return words;
    }
}
