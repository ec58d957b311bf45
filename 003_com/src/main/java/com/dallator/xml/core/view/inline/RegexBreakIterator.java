/*
 * Finds text break positions by testing zero-width regular expressions, each built from a
 * before-context and an after-context, at candidate offsets. A position where any rule matches is
 * a boundary unless an exception pattern also matches there. In strict mode a base ICU iterator
 * supplies boundaries too: next and previous take whichever is nearer, its boundary or the closest
 * rule match, then check exceptions. BreakIteratorSpec is a cache key over the rule arrays that
 * creates a BreakIteratorFactory, which compiles one iterator on first use and hands out that same
 * instance afterwards. setText must be called before iterating, because it binds the text and
 * resets the matchers.
 */
package com.dallator.xml.core.view.inline;

import com.ibm.icu.text.BreakIterator;
import com.dallator.css.CssProperty;
import com.dallator.xml.core.util.KeyedValueCache;
import com.dallator.xml.core.view.layout.ViewRoot;

import java.text.CharacterIterator;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * A BreakIterator which tests the text for a certain set of regular expressions. If the regex
 * matches then the position is marked as boundary.
 */
public class RegexBreakIterator extends BreakIterator {
    /**
     * Starts at -1, the value of BreakIterator.DONE, until setText sets it to 0.
     */
    private int currentPosition = -1;
    private CharSequence text = null;
    private final Pattern[] rulePatterns, exceptionPatterns;
    /**
     * Built lazily per pattern for the current text and cleared by setTextInternal, since each
     * matcher is bound to the text it was made for.
     */
    private final Matcher[] ruleMatchers, exceptionMatchers;
    /**
     * True after previous() last moved the base iterator backwards, so next() must resynchronise
     * it with following(); previous() reads the flag the other way.
     */
    private boolean baseUsed = false;

    private final BreakIterator baseIterator;

    /**
     * Rules must not be null, since rulePatterns.length is read; exceptions may be null. The base
     * iterator is kept only in strict mode. A pattern that still fails to compile propagates as
     * PatternSyntaxException, which is an IllegalArgumentException.
     */
    public RegexBreakIterator(String[][] rules, String[][] exceptions, boolean strict, BreakIterator baseIterator) throws IllegalArgumentException {
        this.rulePatterns = compilePatterns(rules);
        this.exceptionPatterns = compilePatterns(exceptions);
        this.ruleMatchers = new Matcher[rulePatterns.length];
        this.exceptionMatchers = exceptionPatterns != null ? new Matcher[exceptionPatterns.length] : null;
        this.baseIterator = baseIterator != null && strict ? baseIterator : null;
    }

    /**
     * Turns each [before, after] pair into look-behind then look-ahead, matching the empty
     * position between them; for example {"a", "b"} gives (?<=a)(?=b), true only between an a and
     * a following b. The before part must be non-null and the after part may be null; a pair with
     * both empty leaves a null entry that getMatcher skips.
     */
    private Pattern[] compilePatterns(String[][] rules) throws IllegalArgumentException {
        if (rules == null) {
            return null;
        }
        Pattern[] result = new Pattern[rules.length];
        for (int i = 0; i < rules.length; i++) {
            StringBuilder sb = new StringBuilder();
            if (!rules[i][0].isEmpty()) {
                sb.append("(?<=");
                sb.append(rules[i][0]);
                sb.append(")");
            }
            String postContext = rules[i][1];
            if (postContext != null && !postContext.isEmpty()) {
                sb.append("(?=");
                sb.append(postContext);
                sb.append(")");
            }
            if (sb.length() > 0) {
                try {
                    result[i] = Pattern.compile(sb.toString(), Pattern.MULTILINE);
                } catch (PatternSyntaxException pe) {
                    // Retry with bounded quantifiers instead of '*' and '+'
                    String simpleRule = sb.toString();
                    // Java look-behind needs a bounded maximum length, so unbounded quantifiers
                    // are replaced by explicit bounds before the second attempt.
                    simpleRule = simpleRule.replace("*", "{0,1000000}").replace("+", "{1,1000000}");
                    result[i] = Pattern.compile(simpleRule, Pattern.MULTILINE);
                }
            }
        }
        return result;
    }

    /**
     * Returns null for an empty pattern slot. Transparent bounds let the look-around parts see
     * characters outside the zero-width regions set later, without which they could never match.
     */
    private Matcher getMatcher(int i, boolean exceptionSet) {
        Pattern[] patterns = exceptionSet ? exceptionPatterns : rulePatterns;
        Matcher[] matchers = exceptionSet ? exceptionMatchers : ruleMatchers;

        Matcher result = matchers[i];
        if (result == null && patterns[i] != null) {
            result = patterns[i].matcher(text);
            result.useTransparentBounds(true);
            matchers[i] = result;
        }
        return result;
    }

    @Override
    public boolean isBoundary(int index) {
        // Offsets outside 0..length are never boundaries, and the text end always is; this
        // iterator's own position is not changed here.
        if (index > text.length() || index < 0) {
            return false;
        }
        if (index == text.length()) {
            return true;
        }

        boolean isBoundary = false;

        // ICU's isBoundary repositions the base iterator, so its position is saved and restored by
        // a second isBoundary call, keeping next() and previous() in step.
        if (baseIterator != null) {
            int basePosition = baseIterator.current();
            isBoundary = baseIterator.isBoundary(index);
            baseIterator.isBoundary(basePosition);
        }

        // Rules are tried only if the base found no boundary; a zero-width region makes matches()
        // test the look-around at exactly this offset.
        if (!isBoundary) {
            for (int i = 0; i < rulePatterns.length; i++) {
                Matcher m = getMatcher(i, false);
                if (m != null) {
                    m.region(index, index);
                    if (m.matches()) {
                        isBoundary = true;
                        break;
                    }
                }
            }
        }

        // Exceptions veto rule boundaries and base boundaries alike.
        if (isBoundary && exceptionPatterns != null) {
            for (int i = 0; i < exceptionPatterns.length; i++) {
                Matcher m = getMatcher(i, true);
                if (m != null) {
                    m.region(index, index);
                    if (m.matches()) {
                        isBoundary = false;
                        break;
                    }
                }
            }
        }

        return isBoundary;
    }

    @Override
    public int current() {
        return currentPosition;
    }

    @Override
    public int first() {
        if (text == null) {
            currentPosition = BreakIterator.DONE;
        } else {
            if (baseIterator != null) {
                baseIterator.first();
            }
            currentPosition = 0;
        }
        return currentPosition;
    }

    @Override
    public int last() {
        if (text == null) {
            currentPosition = BreakIterator.DONE;
        } else {
            if (baseIterator != null) {
                baseIterator.last();
            }
            currentPosition = text.length();
        }
        return currentPosition;
    }

    @Override
    public int next() {
        // Without text, at the text end, or once DONE, the result is DONE, so stepping past the
        // last boundary stays at DONE.
        if (text == null || currentPosition == text.length() || currentPosition == BreakIterator.DONE) {
            currentPosition = BreakIterator.DONE;
            return currentPosition;
        }

        // Iterate to next non-exception match
        boolean exceptionMatched;
        do {
            if (currentPosition == text.length()) {
                return currentPosition;
            }
            exceptionMatched = false;
            int nextToMatch = text.length();
            // Base candidate: after a backward move the base is resynchronised with following();
            // if it sits at the current offset it is advanced; otherwise it is already ahead, as
            // following() leaves it. DONE counts as the text end.
            if (baseIterator != null) {
                if (baseUsed) {
                    baseUsed = false;
                    nextToMatch = baseIterator.following(currentPosition);

                } else {
                    if (baseIterator.current() == currentPosition) {
                        nextToMatch = baseIterator.next();

                    } else {
                        nextToMatch = baseIterator.current();
                    }
                }
                if (nextToMatch == BreakIterator.DONE) {
                    nextToMatch = text.length();
                }
            }

            // nextToMatch is now the next offset denoted by base iterator or the end of the text.
            // Now, check for a closer regex match.
            currentPosition++;
            // Stepping one past the current offset keeps a match there from being returned again,
            // and the earliest match of any rule before the base candidate wins. Example: text
            // ab-cd, one rule with before "-", no base: from 0 the search finds 3; from 3 nothing
            // matches before 5, so 5 is returned; the next call gives DONE.
            for (int i = 0; i < rulePatterns.length; i++) {
                Matcher matcher = getMatcher(i, false);
                if (matcher != null) {
                    matcher.region(currentPosition, nextToMatch);
                    if (matcher.find()) {
                        nextToMatch = Math.min(matcher.start(), nextToMatch);
                    }
                }
            }
            currentPosition = nextToMatch;

            // We know the next offset, but check for exceptions
            if (exceptionPatterns != null) {
                for (int i = 0; i < exceptionPatterns.length; i++) {
                    Matcher matcher = getMatcher(i, true);
                    if (matcher != null) {
                        matcher.region(currentPosition, currentPosition);
                        if (matcher.matches()) {
                            exceptionMatched = true;
                            break;
                        }
                    }
                }
            }
        } while (exceptionMatched && currentPosition != DONE);
        return currentPosition;
    }

    @Override
    public int next(int offset) {
        // For offset == 0 we do nothing at all:
        if (offset == 0) {
            return currentPosition;
        }

        boolean isBackward = offset < 0;

        while (offset != 0) {
            if (isBackward) {
                previous();
                offset++;
            } else {
                next();
                offset--;
            }
            if (currentPosition == DONE) {
                break;
            }
        }
        return currentPosition;
    }

    @Override
    public int following(int offset) {
        if (text == null) {
            currentPosition = DONE;
        } else {
            currentPosition = offset;
            if (baseIterator != null) {
                baseIterator.following(offset);
            }
            next();
        }
        return currentPosition;
    }

    @Override
    public int previous() {
        if (text == null || currentPosition == 0 || currentPosition == BreakIterator.DONE) {
            currentPosition = BreakIterator.DONE;
            return currentPosition;
        }

        // Iterate to previous non-exception match
        boolean exceptionMatched;
        do {
            if (currentPosition == 0) {
                return currentPosition;
            }
            exceptionMatched = false;
            int nextToMatch = 0;
            if (baseIterator != null) {
                if (!baseUsed) {
                    baseUsed = true;
                    nextToMatch = baseIterator.preceding(currentPosition);

                } else {
                    if (baseIterator.current() == currentPosition) {
                        nextToMatch = baseIterator.previous();

                    } else {
                        nextToMatch = baseIterator.current();
                    }
                }
                if (nextToMatch == BreakIterator.DONE) {
                    nextToMatch = 0;
                }
            }

            // nextToMatch is now the previous offset denoted by base iterator or the start of the text.
            // Now, check for a closer regex match.
            currentPosition--;
            for (int i = 0; i < rulePatterns.length; i++) {
                Matcher matcher = getMatcher(i, false);
                if (matcher != null) {
                    matcher.region(nextToMatch, currentPosition);
                    while (matcher.find()) {
                        nextToMatch = Math.max(matcher.start(), nextToMatch);
                    }
                }
            }
            currentPosition = nextToMatch;

            // We know the previous offset, but check for exceptions
            if (exceptionPatterns != null) {
                for (int i = 0; i < exceptionPatterns.length; i++) {
                    Matcher matcher = getMatcher(i, true);
                    if (matcher != null) {
                        matcher.region(currentPosition, currentPosition);
                        if (matcher.matches()) {
                            exceptionMatched = true;
                            break;
                        }
                    }
                }
            }
        } while (exceptionMatched && currentPosition != DONE);
        return currentPosition;
    }

    @Override
    public void setText(String text) {
        if (baseIterator != null) {
            baseIterator.setText(text);
        }
        setTextInternal(text);
    }

    @Override
    public void setText(CharSequence text) {
        if (text instanceof String) {
            setText ((String)text);
            return;
        }
        if (baseIterator != null) {
            baseIterator.setText(text);
        }
        setTextInternal(text);
    }

    /**
     * Resets to offset 0 with no pending backward move and drops all matchers, which are bound to
     * the old text.
     */
    private void setTextInternal(CharSequence text) {
        this.text = text;
        currentPosition = 0;
        baseUsed = false;
        for (int i = 0; i < ruleMatchers.length; i++) {
            ruleMatchers[i] = null;
        }
        if (exceptionMatchers != null) {
            for (int i = 0; i < exceptionMatchers.length; i++) {
                exceptionMatchers[i] = null;
            }
        }
    }

    @Override
    public void setText(CharacterIterator newText) {
        throw new UnsupportedOperationException();
    }

    @Override
    public CharacterIterator getText() {
        throw new UnsupportedOperationException();
    }

    public static class BreakIteratorFactory {
        private final String[][] rules, exceptionRules;
        private final boolean strict;
        private boolean failed = false;
        private RegexBreakIterator cachedIterator;

        BreakIteratorFactory(BreakIteratorSpec specs) {
            this.rules = specs.breakRules;
            this.exceptionRules = specs.exceptionRules;
            this.strict = specs.strict;
        }

        /**
         * Compiles the iterator on the first call with the view root's line-break iterator as
         * base, then returns that same instance, so its text and position are shared by every
         * caller. An invalid pattern is logged at debug level once and makes this and every later
         * call return null without recompiling.
         */
        public RegexBreakIterator create(ViewRoot viewRoot) {
            if (!failed) {
                if (cachedIterator == null) {
                    try {
                        cachedIterator = new RegexBreakIterator(getRules(), getExceptionRules(), isStrict(), viewRoot.getLineBreakIterator());
                    } catch (IllegalArgumentException e) {
                        viewRoot.getLog().debug("The regex set by \"" + CssProperty.RO_LINE_BREAK_OPPORTUNITY.toString() + "\" property is invalid: " + e.getMessage());
                        failed = true;
                        return null;
                    }
                }
                return cachedIterator;
            }
            return null;
        }

        public String[][] getRules() {
            return rules;
        }

        public String[][] getExceptionRules() {
            return exceptionRules;
        }

        public boolean isStrict() {
            return strict;
        }
    }

    public static class BreakIteratorSpec implements KeyedValueCache.CacheKey<BreakIteratorFactory> {
        /**
         * Each entry is a [before, after] pair of regex fragments, read as compilePatterns
         * expects.
         */
        public String[][] breakRules;
        public String[][] exceptionRules;
        public boolean strict;

        @Override
        public int hashCode() {
            // Combines the deep hashes of both rule arrays with 1231 or 1237 for strict, the
            // values Boolean.hashCode uses, so specs equal by content hash alike.
            final int prime = 31;
            int result = 1;
            result = prime * result + Arrays.deepHashCode(exceptionRules);
            result = prime * result + (strict ? 1231 : 1237);
            result = prime * result + Arrays.deepHashCode(breakRules);
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            // Comparing hash codes first rejects most unequal specs before the deep array
            // comparisons.
            if (hashCode() != obj.hashCode()) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            BreakIteratorSpec other = (BreakIteratorSpec) obj;
            if (!Arrays.deepEquals(exceptionRules, other.exceptionRules)) {
                return false;
            }
            if (strict != other.strict) {
                return false;
            }
            if (!Arrays.deepEquals(breakRules, other.breakRules)) {
                return false;
            }
            return true;
        }

        @Override
        public BreakIteratorFactory create() {
            return new BreakIteratorFactory(this);
        }
    }
}
