// Stand-in for the spelling checker engine that the editor calls under the shrunk names com.b.d.* (a commercial engine that no registry serves): called members only, checking words against word lists.
package com.b.d;

import java.util.Locale;

/**
 * Suggestions by edit distance: insertions, deletions, substitutions and swaps of two neighbouring
 * letters each count one, letter case aside.
 */
public class p implements k {

    public int a(String word, String candidate) {
        String s = word.toLowerCase(Locale.ROOT);
        String t = candidate.toLowerCase(Locale.ROOT);
        int[][] d = new int[s.length() + 1][t.length() + 1];
        for (int i = 0; i <= s.length(); i++) {
            d[i][0] = i;
        }
        for (int j = 0; j <= t.length(); j++) {
            d[0][j] = j;
        }
        for (int i = 1; i <= s.length(); i++) {
            for (int j = 1; j <= t.length(); j++) {
                int cost = s.charAt(i - 1) == t.charAt(j - 1) ? 0 : 1;
                d[i][j] = Math.min(Math.min(d[i - 1][j] + 1, d[i][j - 1] + 1), d[i - 1][j - 1] + cost);
                if (i > 1 && j > 1 && s.charAt(i - 1) == t.charAt(j - 2) && s.charAt(i - 2) == t.charAt(j - 1)) {
                    d[i][j] = Math.min(d[i][j], d[i - 2][j - 2] + 1);
                }
            }
        }
        return d[s.length()][t.length()];
    }
}
