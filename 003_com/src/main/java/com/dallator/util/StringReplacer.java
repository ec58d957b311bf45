/*
 * Applies each literal replacement in the map's iteration order, so later pairs see the output of
 * earlier ones: with "a"→"b" applied before "b"→"c", "a" becomes "c". Entries with a null key or
 * value are skipped, and a null map returns the input unchanged.
 */
package com.dallator.util;

import java.util.Map;

public class StringReplacer {

    private final Map<String,String> replacements;


    public StringReplacer(Map<String,String> replacements) {
        this.replacements = replacements;
    }

    public String replaceAll(String source) {
        if (replacements != null) {
            for (Map.Entry<String,String> entry : replacements.entrySet()) {
                if ((entry.getKey() != null) && (entry.getValue() != null)) {
                    source = source.replace(entry.getKey(), entry.getValue());
                }
            }
        }
        return source;
    }

}
