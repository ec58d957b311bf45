package com.dallator.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Matches values such as host names or paths against patterns with wildcards. The separator splits
 * a value into segments: '*' matches any characters within one segment, '**' any characters across
 * segments, '?' one character other than the separator. All other characters match themselves.
 */
public class WildcardMatcher {

    private final String separator;
    private final Map<String, Pattern> compiled = new ConcurrentHashMap<>();

    public WildcardMatcher(String separator) {
        this.separator = separator;
    }

    /**
     * Whether the whole value matches the pattern. A null pattern or value never matches.
     */
    public boolean matches(String pattern, String value) {
        if (pattern == null || value == null) {
            return false;
        }
        return compiled.computeIfAbsent(pattern, this::compile).matcher(value).matches();
    }

    private Pattern compile(String pattern) {
        final String notSeparator = "[^" + Pattern.quote(separator) + "]";
        final StringBuilder regex = new StringBuilder();
        int literalStart = 0;
        for (int i = 0; i < pattern.length(); i++) {
            final char c = pattern.charAt(i);
            if (c == '*' || c == '?') {
                if (literalStart < i) {
                    regex.append(Pattern.quote(pattern.substring(literalStart, i)));
                }
                if (c == '?') {
                    regex.append(notSeparator);
                } else if (i + 1 < pattern.length() && pattern.charAt(i + 1) == '*') {
                    regex.append(".*");
                    i++;
                } else {
                    regex.append(notSeparator).append('*');
                }
                literalStart = i + 1;
            }
        }
        if (literalStart < pattern.length()) {
            regex.append(Pattern.quote(pattern.substring(literalStart)));
        }
        return Pattern.compile(regex.toString());
    }
}
