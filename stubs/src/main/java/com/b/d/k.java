// Stand-in for the spelling checker engine that the editor calls under the shrunk names com.b.d.* (a commercial engine that no registry serves): called members only, checking words against word lists.
package com.b.d;

/**
 * How suggestions are found: the distance between a misspelled word and a known word.
 */
public interface k {

    int a(String word, String candidate);
}
