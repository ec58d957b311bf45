/*
 * Two static helpers: one turns a camel-case identifier into space-separated words with a
 * capitalised first letter, and one compares an array with a list element by element.
 */
package com.dallator.util.beans;

import com.dallator.util.StringUtils;

import java.util.List;

public class BeanUtil {
    /**
     * Returns null for a null or empty name. Each uppercase letter starts a new word: "fontSize"
     * becomes "F", then "ont " at the 'S', then "Size", giving "Font Size". "URL" becomes "U R L".
     */
    public static String splitCamelCase(String name) {
        if (name != null) {
            int length = name.length();

            if (length > 0) {
                StringBuffer splitName = new StringBuffer();
                splitName.append(Character.toUpperCase(name.charAt(0)));

                int startOfWord = 1;
                int endOfWord;
                for (endOfWord = 1; endOfWord < length; endOfWord++) {
                    if (Character.isUpperCase(name.charAt(endOfWord))) {
                        splitName.append(name.subSequence(startOfWord, endOfWord));
                        splitName.append(StringUtils.SPACE);
                        startOfWord = endOfWord;
                    }
                }

                // endOfWord equals the length here. For a one-character name both values are 1 and
                // nothing more is appended.
                if (endOfWord != startOfWord) {
                    splitName.append(name.subSequence(startOfWord, endOfWord));
                }

                return splitName.toString();
            }
        }

        return null;
    }

    /**
     * True only when both are non-null, have the same size, and each pair is the same reference or
     * equal by equals. Two nulls give false.
     */
    public static boolean contentsEqual(Object[] array, List list) {
        if (list != null && array != null) {
            int count = list.size();
            if (count == array.length) {
                for (int i = 0; i < count; i++) {
                    Object item0 = list.get(i);
                    Object item1 = array[i];

                    if (item0 != item1 && (item0 == null || item1 == null || !item0.equals(item1)))
                        return false;
                }

                return true;
            }
        }

        return false;
    }
}
