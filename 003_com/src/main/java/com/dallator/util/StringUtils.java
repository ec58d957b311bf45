package com.dallator.util;

import com.ibm.icu.lang.UCharacter;
import com.ibm.icu.text.BreakIterator;
import com.ibm.icu.text.Collator;
import com.ibm.icu.text.RuleBasedCollator;
import com.ibm.icu.text.StringSearch;
import com.ibm.icu.util.ULocale;
import com.dallator.util.exceptions.ConnectionSecurityException;
import com.dallator.util.text.CharSequenceIterator;
import com.dallator.util.text.TextSpan;
import com.dallator.xml.core.view.css.CssWhitespaceCursor;

import java.io.IOException;
import java.nio.charset.Charset;
import java.text.StringCharacterIterator;
import java.util.Arrays;
import java.util.Base64;
import java.util.StringTokenizer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

/**
 * This class provides different utility methods for strings and text.
 *
 * @see Character
 *
 */
public class StringUtils {

    public static final char TAB_CHAR = '\t';
    /**
     * Tab string.
     */
    public static final String TAB = String.valueOf(TAB_CHAR).intern();
    /**
     * Newline character.
     */
    public static final char NEWLINE_CHAR = '\n';
    /**
     * The newline string. This String instance is interned so it can be
     * used for identity tests.
     */
    public static final String NEWLINE = String.valueOf(NEWLINE_CHAR).intern();
    /**
     * The carriage return character.
     */
    public static final char CARRIAGE_RETURN_CHAR = '\r';
    /**
     * The carriage return string. This String instance is interned so it can
     * be used for identity tests.
     */
    public static final String CARRIAGE_RETURN
            = String.valueOf(CARRIAGE_RETURN_CHAR).intern();
    /**
     * The space character.
     */
    public static final char SPACE_CHAR = ' ';
    /**
     * The space string. This String instance is interned so it can be
     * used for identity tests.
     */
    public static final String SPACE = String.valueOf(SPACE_CHAR).intern();
    /**
     * The nbsp character (non-breaking space).
     */
    public static final char NBSP_CHAR = '\u00A0';
    /**
     * The nbsp string (non-breaking space). This String instance is interned
     * so it can be used for identity tests.
     */
    public static final String NBSP = String.valueOf(NBSP_CHAR).intern();
    /**
     * The soft hyphen character.
     */
    public static final char SOFT_HYPHEN_CHAR = '\u00AD';
    /**
     * The softhyphen string. This String instance is interned so it can be
     * used for identity tests.
     */
    public static final String SOFT_HYPHEN
            = String.valueOf(SOFT_HYPHEN_CHAR).intern();
    /**
     * The pilcrow character.
     */
    public static final char PILCROW_CHAR = '\u00B6';
    /**
     * The pilcrow string. This String instance is interned so it can be
     * used for identity tests.
     */
    public static final String PILCROW = String.valueOf(PILCROW_CHAR).intern();
    /**
     * Constant that represents an empty String array. It can be used to return
     * an empty array without creating a new instance.
     */
    public static final String[] EMPTY_STRING_ARRAY = {};
    /**
     * The Charset for UTF-8 text encoding.
     */
    public static final Charset UTF8_CHARSET = Charset.forName("UTF-8");
    /**
     * The Charset for UTF-16 big endian text encoding.
     */
    public static final Charset UTF16BE_CHARSET = Charset.forName("UTF-16BE");
    /**
     * CharPredicate that matches spaces.
     */
    public static final CharPredicate SPACE_MATCHER = new SpaceMatcher();
    /**
     * CharPredicate that matches none spaces.
     */
    public static final CharPredicate NON_SPACE_MATCHER
            = new NonSpaceMatcher();
    /**
     * CharPredicate that matches nbsp.
     */
    public static final CharPredicate NBSP_MATCHER = new NbspMatcher();
    /**
     * CharPredicate that does not match nbsp.
     */
    public static final CharPredicate NON_NBSP_MATCHER = new NonNbspMatcher();
    /**
     * CharPredicate that matches whitespace. @see Character.isWhitespace().
     */
    public static final CharPredicate WHITESPACE_MATCHER
            = new WhitespaceMatcher();
    /**
     * CharPredicate that matches none whitespace. @see
     * Character.isWhitespace().
     */
    public static final CharPredicate NON_WHITESPACE_MATCHER
            = new NonWhitespaceMatcher();
    /**
     * CharPredicate that matches whitespace or nbsp. @see
     * Character.isWhitespace().
     */
    public static final CharPredicate WHITESPACE_OR_NBSP_MATCHER
            = new WhitespaceOrNbspMatcher();
    /**
     * CharPredicate that matches none whitespace or nbsp. @see
     * Character.isWhitespace().
     */
    public static final CharPredicate NON_WHITESPACE_OR_NBSP_MATCHER
            = new NonWhitespaceOrNbspMatcher();
    /**
     * Matcher matching letters (@see Character.isLetter()).
     */
    public static final CharPredicate LETTER_MATCHER
            = new LetterMatcher();
    /**
     * Matcher not matching letters (@see Character.isLetter()).
     */
    public static final CharPredicate NON_LETTER_MATCHER
            = new NonLetterMatcher();
    /**
     * Matcher matching digits (@see Character.isDigit()).
     */
    public static final CharPredicate DIGIT_MATCHER
            = new DigitMatcher();
    /**
     * Matcher not matching digits (@see Character.isDigit()).
     */
    public static final CharPredicate NON_DIGIT_MATCHER
            = new NonDigitMatcher();
    /**
     * Matcher matching letters or digits (@see Character.isLetterOrDigit()).
     */
    public static final CharPredicate LETTER_OR_DIGIT_MATCHER
            = new LetterOrDigitMatcher();
    /**
     * Matcher not matching letters or digits (@see Character.isLetterOrDigit()).
     */
    public static final CharPredicate NON_LETTER_OR_DIGIT_MATCHER
            = new NonLetterOrDigitMatcher();

    /**
     * Returns true if the given character is a whitespace or a nbsp.
     *
     * @param c character to test.
     * @return true for whitespace and nbsp, false for everything else.
     * @see UCharacter#isWhitespace(int)
     */
    public static boolean isWhitespaceOrNbsp(int c) {
        // UCharacter.isWhitespace does not count nbsp as whitespace, so it is added here.
        return UCharacter.isWhitespace(c)
                || c == NBSP_CHAR;
    }

    /**
     * Returns true if the given string is a single space (SPACE_CHAR).
     *
     * @param s string to check.
     * @return true if the string is a single space, false for everything else.
     */
    public static boolean isSingleSpace(String s) {
        // Uses equals and not identity, so strings equal to SPACE that are not interned also
        // match.
        return s != null
                && s.equals(SPACE);
    }

    /**
     * Returns true if the given string is a single nbsp (NBSP_CHAR).
     *
     * @param s string to check.
     * @return true if the string is a single nbsp, false for everything else.
     */
    public static boolean isNbspString(String s) {
        return s != null
                && s.equals(NBSP);
    }

    /**
     * Returns true if the given sequence of characters is null or has zero
     * length.
     *
     * @param seq char sequence to check.
     * @return true if the char sequence is null or has zero length, false
     *         otherwise.
     */
    public static final boolean isEmpty(CharSequence seq) {
        return (seq == null || seq.length() == 0);
    }

    /**
     * Returns true if the given sequence of characters is not null and has a
     * length > 0.
     *
     * @param seq char sequence to check.
     * @return true if the char sequence is not null and has a length > 0,
     *         false otherwise.
     *
     * @see #isEmpty(java.lang.CharSequence)
     */
    public static final boolean isNotEmpty(CharSequence seq) {
        return isEmpty(seq) == false;
    }

    /**
     * Returns the toString() method's result of the given instance or null if
     * the instance is null.
     *
     * @param o instance to return the String representation of.
     * @return o.toString() or null if o is null.
     *
     * @see Object#toString()
     */
    public static final String toStringOrNull(Object o) {
        return (o == null) ? null : o.toString();
    }

    /**
     * Compares two given characters. If both characters differ and
     * <code>ignoreCase</code> is <code>false</code> their case folded forms
     * are compared.
     *
     * @param c1 first character.
     * @param c2 second character.
     * @param ignoreCase if <code>true</code> no case folding is applied.
     * @return <code>true</code> if both characters are equal.
     *
     * @see UCharacter#foldCase(int, boolean)
     */
    public static boolean charsEqual(char c1, char c2, boolean ignoreCase) {
        return charsEqual(c1, c2, ignoreCase, false);
    }

    /**
     * Compares two given characters. If both characters differ and
     * <code>ignoreCase</code> is <code>false</code> their case folded forms
     * are compared. <br/>
     *
     * If lenient is set all characters of the Unicode category space
     * separator are treated as equal.
     *
     * @param c1 first character.
     * @param c2 second character.
     * @param ignoreCase if <code>true</code> no case folding is applied.
     * @param lenient if set space separators are treated as equal.
     * @return <code>true</code> if both characters are equal.
     *
     * @see UCharacter#foldCase(int, boolean)
     */
    public static boolean charsEqual(
            char c1, char c2, boolean ignoreCase, boolean lenient) {

        // && binds tighter than ||, so this reads as: identical, or both space separators when
        // lenient, or equal after case folding when ignoreCase is false.
        return c1 == c2
                || lenient
                && isSpaceSeparator(c1)
                && isSpaceSeparator(c2)
                || !ignoreCase
                && (UCharacter.foldCase(c1, true) == UCharacter.foldCase(c2, true));
    }

    /**
     * Compares two given characters using the accent sensitive US collator.
     *
     * @param c1 first character.
     * @param c2 second character.
     * @return <code>true</code> if both characters are equal.
     */
    public static final boolean charsEqualCollated(char c1, char c2) {
        // Any two ASCII whitespace chars count as equal before the collator is asked. The collator
        // has secondary strength, so case is ignored but accents are not.
        return c1 == c2
                || CssWhitespaceCursor.isAsciiWhitespace(c1)
                && CssWhitespaceCursor.isAsciiWhitespace(c2)
                || Collation.ACCENT_SENSITIVE_COLLATOR.compare(
                        new SingleCharSequence(c1), new SingleCharSequence(c2)) == 0;
    }

    /**
     * Compares two given strings. If both strings are equal according to
     * String.equals() the result is <code>true</code>. In all other cases
     * false is returned. If one or both strings are null the result is also
     * false.
     *
     * @param str1 first string.
     * @param str2 second string.
     * @param ignoreCase ignore case when comparing strings.
     * @return <code>true</code> if both strings are equal.
     */
    public static final boolean stringsEqualNonNull(
            String str1, String str2, boolean ignoreCase) {

        if (str1 != null
                && str2 != null) {

            if (ignoreCase) {
                return str1.equalsIgnoreCase(str2);
            } else {
                return str1.equals(str2);
            }
        }
        return false;
    }

    /**
     * Compares two given strings. If both strings are equal according to
     * String.equals() or both are null the result is <code>true</code>. In all
     * other cases false is returned.
     *
     * @param str1 first string.
     * @param str2 second string.
     * @param ignoreCase ignore case when comparing strings.
     * @return <code>true</code> if both strings are equal.
     */
    public static final boolean stringsEqual(
            String str1, String str2, boolean ignoreCase) {

        // The identity check makes two nulls equal, unlike stringsEqualNonNull.
        if (str1 == str2) {
            return true;
        }

        if (str1 != null
                && str2 != null) {

            if (ignoreCase) {
                return str1.equalsIgnoreCase(str2);
            } else {
                return str1.equals(str2);
            }
        }
        return false;
    }

    /**
     * Same as {@link #stringsEqual(String, String, boolean)}: two nulls, or the same instance, are
     * equal.
     */
    public static final boolean stringsEqualOrSame(String str1, String str2, boolean ignoreCase) {
        return stringsEqual(str1, str2, ignoreCase);
    }

    /**
     * Compares to given arrays of strings. Both arrays are regarded as equal
     * if they have the same length and each of the pairs in
     * each index position is equal according to <code>stringsEqual()</code>.
     *
     * @param latin the first array.
     * @param cyrillic the second array.
     * @param ignoreCase <code>true</code> if the case should be ignored.
     * @return <code>true</code> if both arrays of strings are equal in the
     *         above specified manner.
     */
    public static final boolean arraysEqual(
            String[] latin, String[] cyrillic, boolean ignoreCase) {

        // Two null arrays are equal, while a single null array is not equal to anything.
        if (latin == cyrillic) {
            return true;
        }

        if (latin != null
                && cyrillic != null) {

            final int length = latin.length;

            if (length == cyrillic.length) {

                for (int i = 0; i < length; i++) {

                    if (!stringsEqual(latin[i], cyrillic[i], ignoreCase)) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if the given string contains the given sub string.
     *
     * @param parent the string to search.
     * @param sub the possible child strng.
     * @return true if the child string is contained.
     */
    public static boolean containsString(String parent, String sub) {
        return parent != null
                && sub != null
                && parent.contains(sub);
    }

    public static String toStringOrEmpty(Object o) {
        return (o == null) ? "" : o.toString();
    }

    /**
     * Pads a String to a minimum width using a specified paddinig character.
     *
     * @param s the string to pad.
     * @param minimumWidth the minimum desired width.
     * @param padding the padding character.
     * @param padLeft <code>true</code> to insert the padding before the
     *         string, <code>false</code> to append it.
     * @return the new padded String instance.
     *
     * @see #toHexPadded(int, int)
     */
    public static String pad(String s, int minimumWidth, char padding,
            boolean padLeft) {

        // A null string is padded like an empty one.
        s = toStringOrEmpty(s);

        final int length = s.length();
        final int padLength = minimumWidth - length;

        if (padLength <= 0) {
            return s;
        }
        // The extra 8 is spare capacity; the builder still grows when s is longer.
        final StringBuilder sBuilder = new StringBuilder(padLength + 8);
        if (!padLeft) {
            sBuilder.append(s);
        }
        for (int i = 0; i < padLength; i++) {
            sBuilder.append(padding);
        }
        if (padLeft) {
            sBuilder.append(s);
        }

        return sBuilder.toString();
    }

    /**
     * Returns the hexadecimal representation of an integer padded with 0's to
     * a given minimum width.
     *
     * @param value the value to convert to hex and pad.
     * @param minimumDigets the minimum width of the resulting String
     * @return the padded hex representation.
     */
    public static String toHexPadded(int value, int minimumDigets) {
        // Negative values give the 8-digit two's complement form, which is never shortened by
        // padding.
        final String hex = Integer.toHexString(value).toUpperCase();

        return pad(hex, minimumDigets, '0', true);
    }

    /**
     * Creates a new String with a minimum width. The given String will be
     * centered.
     *
     * @param str        the string to process.
     * @param pattern    the pattern to center around.
     * @param last       center around last occurring pattern.
     * @param minimumLeftWidth the left minimum desired width.
     * @param minimumRightWidth the right minimum desired width.
     * @return the string padded with spaces on both sides.
     */
    public static final String padAround(String str, String pattern,
            boolean last, int minimumLeftWidth, int minimumRightWidth) {

        final int length = str.length();

        int index = -1;
        int patternLength = 0;

        if (pattern != null
                && pattern.length() > 0) {

            // Without a pattern, or when it is not found, index is the string length. The whole
            // string then counts as the left part and the right padding covers the full minimum.
            index = last
                    ? str.lastIndexOf(pattern)
                    : str.indexOf(pattern);
            patternLength = pattern.length();
        }
        if (index == -1) {
            index = length;
        }
        // For example, "12.5" with pattern ".", a left minimum of 4 and a right minimum of 3 gives
        // 2 spaces before and 2 after, so the dots of several lines line up.
        final int missingLeftPadding = minimumLeftWidth - index;
        final int missingRightPadding
                = minimumRightWidth - (length - (index + patternLength));

        // pad returns the empty string for zero or negative widths, so no padding is added when a
        // side is already wide enough.
        return pad("", missingLeftPadding, ' ', false)
                + str
                + pad("", missingRightPadding, ' ', false);
    }

    /**
     * Returns the first non-null String in an array of strings. Empty strings
     * are skipped unless <code>allowEmpty</code> is set. A null value is
     * returned if no entry qualifies.
     *
     * @param allowEmpty <code>true</code> to accept empty strings.
     * @param texts the strings to check for the first non-null String.
     * @return the first qualifying string or null.
     */
    public static String firstNonEmpty(boolean allowEmpty, String... texts) {
        // texts must not be null itself, while null entries are skipped.
        for (String text : texts) {
            if (text != null
                    && (allowEmpty || text.length() > 0)) {

                return text;
            }
        }
        return null;
    }

    /**
     * Returns a substring of the given String that lies between
     * <code>leftBound</code> and <code>rightBound</code>. So to get the data
     * of the fragment "somedata" the arguments leftBound = "SomeToken=" and
     * rightBound = ";" should be passed.
     *
     * @param text the text.
     * @param leftBound delimiter at the left of the segment.
     * @param rightBound delimiter at the right of the segment.
     * @return substring of text between the bounds, null if any parameter is
     *         null or if a bound could not be found.
     */
    public static String substringBetween(
            String text, String leftBound, String rightBound) {

        if (text != null
                && leftBound != null
                && rightBound != null) {

            int leftIndex = text.indexOf(leftBound);

            if (leftIndex != -1) {

                // The right bound is searched only after the left bound, so text like ";a=1;" with
                // "a=" and ";" gives "1".
                int rightIndex = text.indexOf(
                        rightBound, leftIndex + leftBound.length());

                if (rightIndex != -1) {
                    return text.substring(leftIndex + leftBound.length(),
                            rightIndex);
                }
            }
        }
        return null;
    }

    /**
     * Normalized a given String. All occurrences of the carriage return
     * character (CR) are replaced by newlines (NL). A sequence of CR NL
     * results in a single NL.
     *
     * @param str the String to convert.
     * @return the new String or the same instance if it was null or contained
     *         no carriage returns. In this case you should test the result for
     *         identity if you want to know if replacements were performed.
     */
    public static String normalizeCarriageReturns(String str) {
        if (str != null) {

            StringBuffer result = null;

            final int length = str.length();
            int next = 0;
            int current = 0;

            while (current < length) {

                if (str.charAt(current)
                        == CARRIAGE_RETURN_CHAR) {

                    if (result == null) {
                        result = new StringBuffer(length);
                    }
                    if (next < current) {
                        // Copy standard text until CR.
                        result.append(str.substring(next, current));
                    }
                    // now append NL
                    result.append(NEWLINE_CHAR);

                    // CR LF turns into a single NL. A lone CR at the very end is also turned into
                    // NL.
                    if (++current < length) {
                        if (str.charAt(current)
                                == NEWLINE_CHAR) {
                            // the following NL is omitted
                            current++;
                        }
                    }
                    // next always points at the first char not yet copied, so the tail after the
                    // loop starts there.
                    next = current;
                    continue;
                }
                current++;
            }

            // result is only created on the first CR, so a string without CR comes back as the
            // same instance.
            if (result != null) {
                if (next < length) {
                    // Copy standard text until end
                    result.append(str.substring(next, current));
                }
                // create result string
                str = result.toString();
            }
            // otherwise return the source data string.
        }
        return str;
    }

    public static String replaceLineBreaks(String str, String repl) {
        if (str != null) {

            StringBuffer result = null;

            final int length = str.length();
            int next = 0;
            int current = 0;
            char c;

            while (current < length) {

                // CR, CR LF and a lone LF each count as one break, so "a\r\nb\nc" with repl "|"
                // gives "a|b|c".
                if ((c = str.charAt(current))
                        == CARRIAGE_RETURN_CHAR) {

                    if (result == null) {
                        result = new StringBuffer(length);
                    }
                    if (next < current) {
                        // Copy standard text until CR.
                        result.append(str.substring(next, current));
                    }

                    result.append(repl);

                    if (++current < length) {

                        if (str.charAt(current)
                                == NEWLINE_CHAR) {
                            // the following NL is omitted
                            current++;
                        }
                    }

                    next = current;
                    continue;
                } else if (c
                        == NEWLINE_CHAR) {

                    if (result == null) {
                        result = new StringBuffer(length);
                    }
                    if (next < current) {
                        // Copy standard text until NL.
                        result.append(str.substring(next, current));
                    }

                    result.append(repl);
                    next = ++current;
                    continue;
                }

                ++current;
            }

            if (result != null) {
                if (next < length) {
                    // Copy standard text until end
                    result.append(str.substring(next, current));
                }

                // create result string
                str = result.toString();
            }
            // otherwise return the source data string.
        }
        return str;
    }

    /**
     * Replaces all chars in a given CharSequence given by a CharPredicate by
     * a replacement string. If the given char sequence is null or no matches
     * were found the same data instance is returned. If there were matches to
     * replace these are replaced in the result. The result is a StringBuilder
     * instance.
     *
     * @param data the CharSequence to check for replacements.
     * @param charPredicate the char test method to test each char.
     * @param replacement the sequence to be used as replacement.
     * @return the result after replacement.
     */
    public static CharSequence replaceChars(
            CharSequence data, CharPredicate charPredicate,
            CharSequence replacement) {

        if (data != null) {

            StringBuilder result = null;

            final int length = data.length();
            int next = 0;
            int current = 0;

            while (current < length) {

                if (charPredicate.test(data.charAt(current))) {

                    if (result == null) {
                        // When the replacement is longer than one char, double capacity is
                        // reserved as a guess. The builder grows anyway if more room is needed.
                        result = new StringBuilder(length * (replacement.length() > 1
                                ? 2 : 1));
                    }

                    if (next < current) {
                        // Copy standard text until the match.
                        result.append(data, next, current);
                    }
                    result.append(replacement);
                    next = ++current;
                    continue;
                }
                ++current;
            }

            if (result != null) {

                if (next < current) {
                    // Copy standard text until end
                    result.append(data, next, current);
                }

                // The result is a StringBuilder, not a String, and is only built when there was a
                // match. Otherwise the data instance itself is returned.
                return result;
            }
        }
        return data;
    }

    public static final String replaceAllCollated(
            String str, String pattern, String replacement,
            boolean ignoreAccents) {

        // The cast relies on Collator.getInstance returning a RuleBasedCollator, which
        // StringSearch needs.
        RuleBasedCollator collator = (RuleBasedCollator) (ignoreAccents
                ? Collation.CASE_AND_ACCENT_INSENSITIVE_COLLATOR
                : Collation.ACCENT_SENSITIVE_COLLATOR);

        StringSearch search = new StringSearch(
                pattern, new StringCharacterIterator(str), collator);

        int next = 0;
        // Matches come in text order and do not overlap. next marks the end of the previous match,
        // so the text between matches is copied without change.
        int current = search.first();
        StringBuilder builder = null;

        while (current != BreakIterator.DONE) {

            if (builder == null) {
                builder = new StringBuilder(str.length() * 2);
            }
            builder.append(str, next, current);
            builder.append(replacement);

            // The matched length can differ from the pattern length under collation, so the match
            // length is used to skip the matched text.
            next = current + search.getMatchLength();
            current = search.next();
        }

        // When nothing matched, the same instance is returned, so callers can test by identity.
        if (builder != null) {
            builder.append(str, next, str.length());
            return builder.toString();
        }
        return str;
    }

    public static final String replaceFirst(
            String str, String pattern,
            Function<String, String> replacer) {

        return replaceGroup(str, pattern, 0, replacer);
    }

    public static final String replaceFirst(
            String str, Pattern pattern,
            Function<String, String> replacer) {

        return replaceGroup(str, pattern, 0, replacer);
    }

    public static final String replaceGroup(
            String str, String pattern, int group,
            Function<String, String> replacer) {

        return replaceGroup(str, Pattern.compile(pattern), group, replacer);
    }

    /**
     * Replaces the first match of the given pattern.
     */
    public static final String replaceGroup(
            String str, Pattern pattern, int group,
            Function<String, String> replacer) {

        Matcher m = pattern.matcher(str);

        if (m.find()) {

            // Only the first match is replaced. Only the given group is swapped out, and the text
            // around it within the match stays. If the group took no part in the match,
            // m.start(group) is -1 and substring throws.
            return str.substring(0, m.start(group))
                    + replacer.apply(m.group(group))
                    + str.substring(m.end(group));
        }
        return str;
    }

    public static String collapseWhitespace(String str) {
        return collapseWhitespace(str, false);
    }

    /**
     * Replaces whitespace in a string by one space char. If trimEdges is set
     * whitespace at the start and the end of the string is removed instead.
     *
     * @param str the string to clean.
     * @param trimEdges set to true to remove whitespace at the start and end.
     * @return the cleaned string, or the same instance if it was null or
     *         contained no whitespace.
     */
    public static String collapseWhitespace(String str, boolean trimEdges) {
        if (str != null) {

            StringBuffer result = null;

            int next = 0;
            int current = 0;
            final int length = str.length();

            while (current < length) {

                if (UCharacter.isWhitespace(str.charAt(current))) {

                    if (result == null) {
                        result = new StringBuffer(length);
                    }

                    if (next < current) {
                        // Copy standard text until whitespace.
                        result.append(str.substring(next, current));
                    }
                    // skip whitspace
                    while (++current < length
                            && UCharacter.isWhitespace(str.charAt(current))) {
                    }

                    // With trimEdges, a run at the start is dropped because result is still empty,
                    // and a run at the end is dropped because current reached length. Other runs
                    // always become one space.
                    if (!trimEdges
                            || current < length
                            && result.length() > 0) {

                        result.append(SPACE_CHAR);
                    }
                    // keep one space char
                    next = current;
                    continue;
                }
                current++;
            }

            if (result != null) {

                if (next < length) {
                    // Copy standard text until end
                    result.append(str.subSequence(next, current));
                }

                return result.toString();
            }
        }
        return str;
    }

    /**
     * Gets a String for the data of a character provided specifics about space
     * characters.
     *
     * @param c char to content.
     * @return string for the character.
     */
    public static String charToString(char c) {
        return codePointToString(c);
    }

    /**
     * Gets a String for the data of a character provided specifics about space
     * characters.
     *
     * @param c char to content.
     * @return string for the character, interned constants for newline,
     *         carriage return, space, nbsp and pilcrow.
     */
    public static String codePointToString(int c) {
        // These five chars share the interned constants, so results can be compared by identity.
        switch (c) {
            case NEWLINE_CHAR:
                return NEWLINE;
            case CARRIAGE_RETURN_CHAR:
                return CARRIAGE_RETURN;
            case SPACE_CHAR:
                return SPACE;
            case NBSP_CHAR:
                return NBSP;
            case PILCROW_CHAR:
                return PILCROW;
        }
        // Supplementary code points come back as a two-char string.
        return UCharacter.toString(c);
    }

    /**
     * Appends a char repeatedly.
     *
     * @param app the StringBuffer to append to.
     * @param c the char to append.
     * @param count the number of times the char should be appended.
     */
    public static void appendRepeated(StringBuffer app, char c, int count) {
        if (app != null) {
            for (int i = 0; i < count; i++) {
                app.append(c);
            }
        }
    }

    /**
     * Appends a string repeatedly.
     *
     * @param app the Appendable to append to.
     * @param s the string to append.
     * @param count the number of times the string should be appended.
     */
    public static void appendRepeated(Appendable app, String s, int count) {
        // IOExceptions from the Appendable are swallowed, so a failing target only stops the
        // appending.
        if (app != null
                && s != null) {
            try {

                for (int i = 0; i < count; i++) {
                    app.append(s);
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Transforms a given text to title case. That means every first letter
     * of a word is transformed to title case while the following letters of
     * the word keep their case.
     *
     * @param text the text to transform.
     * @return title cased version of the text, an empty string for null.
     */
    public static String toTitleCase(String text) {
        return toTitleCase(text, false);
    }

    /**
     * Transforms a given text to title case using the US locale.
     *
     * @param text the text to transform.
     * @param lowerCaseRest <code>true</code> to transform the following
     *         letters of each word to lower case.
     * @return title cased version of the text, an empty string for null.
     */
    public static String toTitleCase(String text, boolean lowerCaseRest) {
        // The word break iterator decides which letter of each word is title cased. With
        // TITLECASE_NO_LOWERCASE, the rest of each word keeps its case.
        return UCharacter.toTitleCase(
                ULocale.US, toStringOrEmpty(text),
                BreakIterator.getWordInstance(ULocale.US),
                lowerCaseRest
                ? 0
                : UCharacter.TITLECASE_NO_LOWERCASE);
    }

    /**
     * Transforms a given text to lower case if possible. The US default locale
     * is used.
     *
     * @param text the text to transform.
     * @return transformed text, null for null values.
     */
    public static String toLowerCase(String text) {
        return toLowerCase(text, null);
    }

    /**
     * Transforms a given text to lower case. If lowering the whole text
     * changes its number of code points, each code point is lowered on its
     * own and the simple case mapping is used where the locale mapping
     * yields more than one char.
     *
     * @param text to transform
     * @param locale to be used, US if null
     * @return transformed text
     */
    public static String toLowerCase(String text, ULocale locale) {
        // Null and empty strings are returned as they are.
        if (isEmpty(text)) {
            return text;
        }
        if (locale == null) {
            locale = ULocale.US;
        }

        String lowerCase = UCharacter.toLowerCase(locale, text);

        // If lowering the whole text changes the number of code points, offsets into the text
        // would no longer line up. In that case each code point is lowered alone so the count
        // stays the same.
        if (UCharacter.codePointCount(lowerCase, 0, lowerCase.length())
                == UCharacter.codePointCount(text, 0, text.length())) {

            return lowerCase;
        }
        final ULocale usedLocale = locale;
        return text.codePoints().mapToObj(
                ch -> {
                    String lowercase = UCharacter.toLowerCase(usedLocale, UCharacter.toString(ch));
                    // A locale mapping that expands to more than one char is replaced by the
                    // simple one-to-one mapping.
                    if (lowercase.length() == 1) {
                        return lowercase;
                    } else {
                        return UCharacter.toString(UCharacter.toLowerCase(ch));
                    }
                }).collect(Collectors.joining());
    }

    /**
     * Removes line breaks from the given string and escapes double quotes
     * with a backslash.
     *
     * @param str the string to escape.
     * @return the escaped string.
     */
    public static String escapeQuotes(String str) {
        // Line breaks are removed first, then each double quote gets a backslash before it. The
        // four backslashes in the replacement are needed because both the Java literal and the
        // regex replacement treat backslash as an escape.
        return replaceLineBreaks(str, "").replaceAll("\"", "\\\\\"");
    }

    /**
     * Collapses all whitespace and newlines in a string to single spaces.
     *
     * @param str the String to collapse, must not be null
     * @return the collapsed String.
     */
    public static String collapseSpaces(String str) {
        // "\\s" only matches ASCII whitespace, so nbsp and other Unicode spaces stay unchanged.
        return str.replaceAll("\\s+", " ");
    }

    /**
     * Determines the index of the first occurrence of the given sub sequence
     * of chars in the data of the given CharSequence with respect to case
     * folding. The search starts at the given index.
     *
     * @param data the sequence of chars to search.
     * @param start the index to start the search.
     * @param sub the sub string to search.
     * @return index of the first occurrence of the sub string or -1 if not
     * found.
     */
    public static int indexOf(
            CharSequence data, int start, String sub, boolean ignoreCase) {

        return indexOf(data, start, sub, ignoreCase, false);
    }

    /**
     * Determines the index of the first occurrence of the given sub sequence
     * of chars in the data of the given CharSequence with respect to case
     * folding. The search starts at the given index. If spaces are set lenient
     * they will be matched independently from being "tabs", "no-break-space",
     * etc.
     *
     * @param data the sequence of chars to search.
     * @param start the index to start the search.
     * @param sub the sub string to search.
     * @return index of the first occurrence of the sub string or -1 if not
     * found.
     */
    public static int indexOf(
            CharSequence data, int start, String sub, boolean ignoreCase,
            boolean lenient) {

        if (data != null
                && sub != null
                && start >= 0) {

            int sourceLength = data.length();
            int subLength = sub.length();

            // Empty data or an empty sub string always gives -1, even though String.indexOf would
            // find an empty string.
            if (sourceLength > 0
                    && subLength > 0) {

                // A match must start no later than length minus sub length, so the inner loop
                // never reads past the end of the data.
                int sourceLengthMinusSub = sourceLength - subLength;

                outer:
                while (start <= sourceLengthMinusSub) {

                    if (charsEqual(data.charAt(start), sub.charAt(0),
                            ignoreCase, lenient)) {

                        // On a mismatch the search moves one char forward from the previous start,
                        // not past the partial match, so overlapping candidates are still tried.
                        for (int subIndex = 1; subIndex < sub.length(); subIndex++) {

                            if (!charsEqual(data.charAt(start + subIndex),
                                    sub.charAt(subIndex), ignoreCase,
                                    lenient)) {

                                start++;
                                continue outer;
                            }
                        }
                        return start;
                    }
                    start++;
                }
            }
        }
        return -1;
    }

    /**
     * Returns the sourceIndex of the first occurrence of the sub character
     * within the source string. If the sub char does not occur in the string
     * -1 is returned. Both string maybe null.
     *
     * @param data the source character sequence of the <code>length</code>
     *         first characters to search.
     * @param start the index to start the search.
     * @param sub the character to search for.
     * @param ignoreCase passed to charsEqual().
     * @return the found index, or -1 if not found.
     *
     * @see #indexOf(CharSequence, int, String, boolean)
     */
    public static int indexOf(CharSequence data, int start, char sub,
            boolean ignoreCase) {

        if (data != null
                && start >= 0) {

            int sourceLength = data.length();

            if (sourceLength > 0) {

                int sourceLengthMinusSub = sourceLength - 1;

                while (start <= sourceLengthMinusSub) {

                    // This overload is not lenient, so space separators only match when they are
                    // identical or equal after case folding.
                    if (charsEqual(data.charAt(start), sub, ignoreCase)) {
                        return start;
                    }
                    start++;
                }
            }
        }
        return -1;
    }

    /**
     * Returns the sourceIndex of the first occurrence of the character
     * matching the predicate. If there is no match -1 is returned.
     *
     * @param data the source character sequence of the <code>length</code>
     *         first characters to search.
     * @param start the index to start the search.
     * @param charPredicate a predicate test for each character.
     * @return the found index, or -1 if not found.
     */
    public static int indexOf(
            CharSequence data, int start, CharPredicate charPredicate) {

        // If the arguments are rejected, -1 is returned rather than an exception.
        if (data != null
                && charPredicate != null
                && start >= 0) {

            int length = data.length();

            while (start < length) {

                if (charPredicate.test(data.charAt(start))) {
                    return start;
                }
                ++start;
            }
        }
        return -1;
    }

    /**
     * Determines the last index of the given sub sequence
     * of chars in the data of the given CharSequence with respect to case
     * folding. The search begins at the given index.
     *
     * @param data the sequence of chars to search.
     * @param start the index to start the search.
     * @param sub the sub string to search.
     * @return index of the last occurrence of the sub string or -1 if not
     *         found.
     *
     * @see #indexOf(CharSequence, int, String, boolean)
     */
    public static int lastIndexOf(CharSequence data, int start,
            String sub, boolean ignoreCase) {

        return lastIndexOf(data, start, sub, ignoreCase, false);
    }

    /**
     * Determines the last index of the given sub sequence
     * of chars in the data of the given CharSequence with respect to case
     * folding. The search begins at the given index.If spaces are set lenient
     * they will be matched independently from being "tabs", "no-break-space",
     * etc.
     *
     * @param data the sequence of chars to search.
     * @param start the index to start the search.
     * @param sub the sub string to search.
     * @return index of the last occurrence of the sub string or -1 if not
     *         found.
     *
     * @see #indexOf(CharSequence, int, String, boolean, boolean)
     */
    public static int lastIndexOf(CharSequence data, int start,
            String sub, boolean ignoreCase, boolean lenient) {

        if (data != null
                && sub != null
                && start >= 0) {

            int sourceLength = data.length();
            int subLength = sub.length();

            // Empty data or an empty sub string always gives -1.
            if (sourceLength > 0
                    && subLength > 0
                    && start <= sourceLength) {

                int sourceLengthMinusSub = sourceLength - subLength;

                // A start near the end is pulled back so that the whole sub string still fits. A
                // start beyond the data length gives -1 instead.
                if (start > sourceLengthMinusSub) {
                    // only search in string.
                    start = sourceLengthMinusSub;
                }
                outer:
                while (start >= 0) {

                    if (charsEqual(data.charAt(start), sub.charAt(0),
                            ignoreCase, lenient)) {

                        for (int subIndex = 1; subIndex < sub.length(); subIndex++) {

                            if (!charsEqual(data.charAt(start + subIndex),
                                    sub.charAt(subIndex), ignoreCase,
                                    lenient)) {

                                start--;
                                continue outer;
                            }
                        }
                        return start;
                    }
                    start--;
                }
            }
        }
        return -1;
    }

    /**
     * Returns the last sourceIndex of the first occurrence of the sub
     * character within the source string. If the sub char does not occur in
     * the string -1 is returned. Both string maybe null.
     *
     * @param data the source character sequence of the <code>length</code>
     *          first characters to search.
     * @param start the index to start the search.
     * @param sub the character to search for.
     * @param ignoreCase passed to charsEqual().
     * @return the found index, or -1 if not found.
     *
     * @see #lastIndexOf(CharSequence, int, String, boolean)
     */
    public static int lastIndexOf(CharSequence data, int start, char sub,
            boolean ignoreCase) {

        if (data != null
                && start >= 0) {

            int sourceLength = data.length();

            // A start at or past the last char gives -1. It is not clamped to the end.
            if (sourceLength > 0
                    && start <= sourceLength - 1) {

                while (start >= 0) {

                    if (charsEqual(data.charAt(start), sub,
                            ignoreCase)) {

                        return start;
                    }
                    start--;
                }
            }
        }
        return -1;
    }

    /**
     * Returns the last index of the character
     * matching the predicate. If there is no match -1 is returned.
     *
     * @param data the source character sequence of the <code>length</code>
     *         first characters to search.
     * @param start the index to start the search.
     * @param charPredicate a predicate test for each character.
     * @return the found index, or -1 if not found.
     */
    public static int lastIndexOf(
            CharSequence data, int start, CharPredicate charPredicate) {

        // start must point at an existing char. Otherwise -1 is returned without any search.
        if (data != null
                && charPredicate != null
                && start >= 0
                && start < data.length()) {

            while (start >= 0) {

                if (charPredicate.test(data.charAt(start))) {
                    return start;
                }
                --start;
            }
        }
        return -1;
    }

    /**
     * Searches for a matching span in a CharSequence. Beginning at the given
     * index the first matching char starts the span, all following matching
     * chars are included.
     *
     * @param data CharSequence to analyze.
     * @param start the index to start the first search.
     * @param charPredicate test for chars to search for matches for.
     * @param span the span to fill, a new one is created if null.
     * @return the span match or null if not found.
     */
    public static TextSpan findSpan(
            CharSequence data, int start,
            CharPredicate charPredicate,
            TextSpan span) {

        if (data != null
                && charPredicate != null) {

            // A negative start yields no match and therefore null.
            int match = StringUtils.indexOf(data, start, charPredicate);
            if (match != -1) {

                // The span runs from the first match up to the first char that fails the
                // predicate, or up to the end.
                int end = StringUtils.skipForward(
                        data, match + 1, charPredicate);

                if (span == null) {
                    span = new TextSpan();
                }

                span.index = match;
                span.count = end - match;

                return span;
            }
        }
        return null;
    }

    /**
     * Searches backwards for a matching span in a CharSequence.
     * <br/>
     * Searching is done by beginning at the given index going backwards
     * until a char matches. All preceding chars that also match are included
     * in the span.
     *
     * @param data CharSequence to analyze.
     * @param start the index to start the first search.
     * @param charPredicate test for chars to search for matches for.
     * @param span the span to fill, a new one is created if null.
     * @return the span match or null if not found.
     */
    public static TextSpan findSpanBackward(
            CharSequence data, int start,
            CharPredicate charPredicate,
            TextSpan span) {

        if (data != null
                && charPredicate != null) {

            // -1 from lastIndexOf also covers a start that lies outside the data.
            int match = StringUtils.lastIndexOf(
                    data, start, charPredicate);

            if (match != -1) {

                // skipBackward returns the index of the first matching char in the run, so the
                // count includes the char at match.
                int begin = StringUtils.skipBackward(
                        data, match, charPredicate);

                if (span == null) {
                    span = new TextSpan();
                }
                span.index = begin;
                // For example, match 5 and begin 3 give a span of 3 chars, from index 3 to 5.
                span.count = (match - begin) + 1;
                return span;
            }
        }
        return null;
    }

    /**
     * Returns true if the given CharPredicate returns true on the given char,
     * i.e. tests to true.
     *
     * @param c the char to test.
     * @param charPredicate the test method to use.
     * @return true if the char matches, false otherwise.
     */
    public static boolean matches(char c, CharPredicate charPredicate) {

        return charPredicate != null
                && charPredicate.test(c);
    }

    /**
     * Returns true if all chars sequenced in the char sequence match.
     *
     * @param data the CharSequence to test.
     * @param charPredicate test for the char sequence.
     * @return true if all matched, false otherwise or for empty data.
     */
    public static boolean allMatch(
            CharSequence data, CharPredicate charPredicate) {

        if (data != null
                && charPredicate != null) {

            int length = data.length();

            if (length > 0) {

                // Empty data yields false, not the vacuous true.
                for (int i = 0; i < length; i++) {

                    if (!charPredicate.test(data.charAt(i))) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if any char sequenced in the char sequence match.
     *
     * @param data the CharSequence to test.
     * @param charPredicate test for the char sequence.
     * @return true if any matched, false otherwise.
     */
    public static boolean anyMatch(
            CharSequence data, CharPredicate charPredicate) {

        if (data != null
                && charPredicate != null) {

            int length = data.length();

            for (int i = 0; i < length; i++) {

                if (charPredicate.test(data.charAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the index of the first character that does not match the given
     * CharPredicate. This search includes the given index, so if the char at
     * position <code>start</code> fails the predicate <code>start</code> is
     * returned.
     *
     * @param data the CharSequence to scan.
     * @param start the index to start at.
     * @param charPredicate the test for each char.
     * @return the found index, or the length of the data if none found.
     */
    public static int skipForward(
            CharSequence data, int start, CharPredicate charPredicate) {

        if (data != null
                && start >= 0
                && charPredicate != null) {

            int length = data.length();

            while (start < length) {

                if (!charPredicate.test(data.charAt(start))) {
                    break;
                }
                ++start;
            }
        }
        // If the arguments are rejected, start comes back unchanged, which can be negative.
        return start;
    }

    /**
     * Moves backwards from the given index over all preceding characters that
     * match the given CharPredicate. If the char before <code>start</code>
     * fails the predicate <code>start</code> is returned.
     *
     * @param data the CharSequence to scan.
     * @param start the index to start at.
     * @param charPredicate the test for each char.
     * @return the index after the last non-matching char before start, or 0
     *         if all preceding chars match.
     */
    public static int skipBackward(
            CharSequence data, int start, CharPredicate charPredicate) {

        if (data != null
                && charPredicate != null
                && start <= data.length()) {

            // The char before start is tested, so start itself is an exclusive end and the result
            // is never below 0.
            while (start > 0) {

                if (!charPredicate.test(data.charAt(start - 1))) {
                    break;
                }
                --start;
            }
        }
        return start;
    }

    /**
     * Returns true if the given string (text) is equal to one string in the
     * given array of Strings using StringUtils.stringsEqualNonNull(String,
     * String, boolean).
     *
     * @param strings the array of reference strings.
     * @param text the string to test.
     * @param ignoreCase set to ignore case.
     * @return true if the reference array contains an equal string.
     *
     * @see #stringsEqualNonNull(String, String, boolean)
     */
    public static boolean containsEqual(
            String[] strings, String text, boolean ignoreCase) {

        if (strings != null
                && text != null) {

            for (String string : strings) {

                // Null entries in the array never match.
                if (stringsEqualNonNull(text, string, ignoreCase)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the offset of the first and the offset after the last char in
     * the line identified by the given index.
     * If the given index is at a newline this it identifies the line before
     * that newline.
     *
     * @param data the CharSequence to analyze.
     * @param index the index of a char within the line.
     * @return the text span of the line with the given index, null if the
     *         parameters are invalid.
     */
    public static TextSpan lineBounds(CharSequence data, int index) {

        if (data != null
                && index >= 0
                && index <= data.length()) {

            int first = index;
            // Both scans stop at a newline but do not include it. An index on a newline therefore
            // gets the line that ends there, and an empty line gives a zero-length span.
            while (first > 0
                    && data.charAt(first - 1)
                    != NEWLINE_CHAR) {

                first--;
            }

            int end = index;
            while (end < data.length()
                    && data.charAt(end)
                    != NEWLINE_CHAR) {

                end++;
            }

            return new TextSpan(first, end - first);
        }
        return null;
    }

    /**
     * Returns the offset of the first and the offset after the last char of the
     * word at the given index. Bounds of the word are constructed by using the
     * given BreakIterator.
     *
     * @param data the CharSequence to consider.
     * @param index the index within data.
     * @param bi the BreakIterator to define word boundaries. Note that the
     *         method may alter this iterators position.
     * @return the text span of the word enclosing the given position, null if
     *         the parameters are invalid or the word is only whitespace.
     */
    public static TextSpan wordBounds(
            CharSequence data, int index, BreakIterator bi) {

        if (data != null
                && index >= 0
                && bi != null) {

            // The iterator needs a String, so the data is copied once and then indexed by the same
            // offsets.
            String textStr = data.toString();
            final int textLength = textStr.length();

            if (index <= textLength
                    && textLength > 0) {

                bi.setText(textStr);

                // following() needs an offset inside the text, so an index at the end is moved
                // onto the last char. The span of the last word is then returned for the end
                // position.
                if (index == textLength) {
                    index = textLength - 1;
                }

                // following() followed by previous() and next() leaves the two boundaries that
                // enclose index, whatever the iterator's state was before.
                bi.following(index);

                int boundaryBefore = bi.previous();
                int boundaryAfter = bi.next();

                // A segment made only of whitespace or nbsp yields null instead of a span.
                for (int i = boundaryBefore; i < boundaryAfter; i++) {

                    if (!isWhitespaceOrNbsp(textStr.charAt(i))) {
                        return new TextSpan(
                                boundaryBefore,
                                boundaryAfter - boundaryBefore);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the text span of the word at the given index using a word
     * BreakIterator.
     *
     * @param data the CharSequence to consider.
     * @param index the index within data.
     * @return the text span of the word enclosing the given position, null if
     *         the parameters are invalid.
     *
     * @see #wordBounds(CharSequence, int, BreakIterator)
     */
    public static TextSpan wordAt(CharSequence data, int index) {

        return wordBounds(data, index, BreakIterator.getWordInstance());
    }

    /**
     * Returns the offset of the first and the offset after the last char of the
     * word at the given index. Bounds of the word are constructed by using the
     * given BreakIterator.
     *
     * @param data the CharSequence to consider.
     * @param index the index within data.
     * @param bi the BreakIterator to define word boundaries. Note that the
     *         method may alter this iterators position.
     * @return the text span of the word enclosing the given position, null if
     *         the parameters are invalid.
     */
    public static TextSpan wordAt(
            CharSequence data, int index, BreakIterator bi) {

        if (data != null
                && index >= 0
                && index <= data.length()
                && bi != null) {

            // The word search is limited to the line of index, so the boundary search never
            // crosses a newline.
            TextSpan line = lineBounds(data, index);

            if (line != null) {

                String textStr
                        = data.subSequence(line.index, line.getEnd()).toString();

                // An empty line has no boundaries, so an empty span at the line start is returned.
                if (textStr.length() == 0) {
                    // Return an empty span in case of an empty line.
                    return new TextSpan(line.index, 0);
                }

                // Line-relative offsets are used for the boundary search and are shifted back by
                // line.index for the result.
                index -= line.index;
                // The word end is searched first and the word start is searched backwards from
                // that end. This way an index between words gives the following word.
                index = nextBoundary(textStr, index, bi);
                int index2 = previousBoundary(textStr, index, bi);

                return new TextSpan(line.index + index2, index - index2);
            }
        }
        return null;
    }

    /**
     * Returns the offset of the first and the offset after the last char of the
     * word at the given index. Bounds of the word are constructed by using the
     * given BreakIterator within the line of the given index.
     *
     * @param data the CharSequence to consider.
     * @param index the index within data.
     * @param bi the BreakIterator to define word boundaries. Note that the
     *         method may alter this iterators position.
     * @return the text span of the word enclosing the given position, null if
     *         the parameters are invalid.
     */
    public static TextSpan wordSpan(CharSequence data, int index,
            BreakIterator bi) {
        if (data != null
                && index >= 0
                && index <= data.length()
                && bi != null) {

            TextSpan line = lineBounds(data, index);

            if (line != null) {

                String textStr
                        = data.subSequence(line.index, line.getEnd()).toString();

                index -= line.index;

                // Unlike wordAt, raw iterator boundaries are used here, so a whitespace run
                // between words can be returned as a span of its own.
                int followingBoundary = followingBoundary(textStr, index, bi);
                int precedingBoundary = precedingBoundary(textStr,
                        followingBoundary, bi);

                return new TextSpan(
                        line.index + precedingBoundary,
                        followingBoundary - precedingBoundary);
            }
        }
        return null;
    }

    /**
     * Returns the previous word break or the next word break as the nearest
     * boundaries for a given position in the char sequence. Bounds of the word
     * are constructed by using the given BreakIterator.
     *
     * @param data the CharSequence to consider.
     * @param index the index within data.
     * @param bi the BreakIterator to define word boundaries. Note that the
     *         method may alter this iterators position.
     * @param takePrevious <code>true</code> to use previousBoundary(),
     *         <code>false</code> to use nextBoundary().
     * @return the word break before or after the given position.
     */
    public static int boundaryBefore(
            CharSequence data, int index, BreakIterator bi,
            boolean takePrevious) {

        return takePrevious
                ? previousBoundary(data, index, bi)
                : nextBoundary(data, index, bi);
    }

    /**
     * Returns the nearest boundary for the given position in the char
     * sequence. The decision between following and preceding boundary is made
     * by <code>takePrevious</code>. Bounds of the word are constructed by using
     * the given BreakIterator.
     *
     * @param data the CharSequence to consider.
     * @param index the index within data.
     * @param bi the BreakIterator to define word boundaries. Note that the
     *         method may alter this iterators position.
     * @param takePrevious <code>true</code> to use precedingBoundary(),
     *         <code>false</code> to use followingBoundary().
     * @return the preceding or following word break.
     */
    public static int boundaryAfter(
            CharSequence data, int index, BreakIterator bi,
            boolean takePrevious) {

        return takePrevious
                ? precedingBoundary(data, index, bi)
                : followingBoundary(data, index, bi);
    }

    /**
     * Returns the first word break after the given index. Bounds of the word
     * are constructed by using the given BreakIterator.
     *
     * @param data the CharSequence to consider.
     * @param index the index within data.
     * @param bi the BreakIterator to define word boundaries. Note that the
     *         method may alter this iterators position.
     * @return the index of the first word break after the given position, or
     *         the end of the text, if there is no such boundary.
     */
    public static int nextBoundary(
            CharSequence data, int index, BreakIterator bi) {

        if (data != null
                && index >= 0) {

            int length = data.length();

            if (index <= length
                    && length > 0) {

                if (index < length) {

                    bi.setText(
                            new CharSequenceIterator(
                                    data));

                    bi.following(index);
                    int i = bi.previous();

                    // Each step covers the segment [i, n) between two adjacent boundaries. The
                    // first segment starts at the boundary at or before index, so a segment that
                    // begins after index and contains a non-blank char ends the search at its
                    // start.
                    for (int n = bi.next();
                            n
                            != BreakIterator.DONE;
                            n = bi.next()) {

                        if (i > index) {

                            for (int p = i; p < n; p++) {

                                if (!isWhitespaceOrNbsp(
                                        data.charAt(p))) {

                                    return i;
                                }
                            }
                        }

                        // Line breaks are also boundaries. A newline, or the char right after a
                        // newline, past index is returned even if it lies inside a segment. For
                        // example, for "ab\ncd" with index 0 the result is 2.
                        for (int p = i; p < n; p++) {

                            if ((data.charAt(p) == NEWLINE_CHAR
                                    || p > 0
                                    && data.charAt(p - 1)
                                    == NEWLINE_CHAR) && p > index) {

                                return p;
                            }
                        }

                        i = n;
                    }
                }
                // If no later segment qualifies, the end of the data is returned, so the result is
                // always within [index, length].
                return length;
            }
        }
        // For null data, a negative index, an index past the end or empty data, the index is
        // returned as it is.
        return index;
    }

    /**
     * Returns the first word break after the given index. Bounds of the word
     * are constructed by using a word iterator for the default locale.
     *
     * @param data the CharSequence to consider.
     * @param index the index within data.
     * @return the index of the first word break after the given position, or
     *         the end of the text, if there is no such boundary.
     *
     * @see BreakIterator#getWordInstance()
     */
    public static int nextBoundary(CharSequence data, int index) {

        return nextBoundary(
                data, index, BreakIterator.getWordInstance());
    }

    /**
     * Returns the first word break after the given index. Bounds of the word
     * are constructed by using the given BreakIterator.
     *
     * @param data the CharSequence to consider.
     * @param index the index within data.
     * @param bi the BreakIterator to define word boundaries. Note that the
     *         method may alter this iterators position.
     * @return the index of the first word break after the given position, or
     *         the end of the text, if there is no such boundary.
     */
    public static int followingBoundary(
            CharSequence data, int index, BreakIterator bi) {

        if (data != null
                && index >= 0) {

            int length = data.length();

            if (index <= length
                    && length > 0) {

                if (index < length) {

                    // The iterator reads the data through a CharacterIterator view, without
                    // copying it into a String.
                    bi.setText(
                            new CharSequenceIterator(
                                    data));

                    // following() gives DONE only past the last boundary, which maps to the text
                    // length.
                    int res = bi.following(index);

                    if (res
                            != BreakIterator.DONE) {

                        return res;
                    }
                }
                return length;
            }
        }
        return index;
    }

    /**
     * Returns the first word break before the given index. Bounds of the word
     * are constructed by using the given BreakIterator.
     *
     * @param data the CharSequence to consider.
     * @param index the index within data.
     * @param bi the BreakIterator to define word boundaries. Note that the
     *         method may alter this iterators position.
     * @return the word break before the given position, or the start of the
     *         text, if there is no such boundary.
     */
    public static int previousBoundary(
            CharSequence data, int index, BreakIterator bi) {

        if (data != null
                && index >= 0) {

            int length = data.length();

            if (index <= length
                    && length > 0) {

                if (index > 0) {

                    bi.setText(
                            new CharSequenceIterator(
                                    data));

                    int current;
                    int next;

                    // Inside the text, preceding() followed by next() and previous() leaves
                    // current as the boundary at or after index and next as the boundary before
                    // it. At the end of the text, the walk starts from the last two boundaries.
                    if (index
                            < length) {

                        bi.preceding(index);
                        current = bi.next();
                        next = bi.previous();

                    } else {
                        current = bi.last();
                        next = bi.previous();
                    }

                    while (next
                            != BreakIterator.DONE) {

                        // Only a segment that starts before index and holds a non-blank char is a
                        // word start, so whitespace-only segments are passed over when walking
                        // backwards.
                        if (next < index) {

                            for (int p = next; p < current; p++) {

                                if (!isWhitespaceOrNbsp(data.charAt(p))) {
                                    return next;
                                }
                            }
                        }

                        // The segment is scanned from its end down. The nearest newline, or the
                        // char after a newline, before index wins, so a word never spans a line
                        // start.
                        for (int p = current - 1;
                                p
                                >= next; p--) {

                            if ((data.charAt(p) == NEWLINE_CHAR
                                    || p > 0
                                    && data.charAt(p - 1)
                                    == NEWLINE_CHAR) && p < index) {

                                return p;
                            }
                        }

                        current = next;
                        next = bi.previous();
                    }
                }
                // If no earlier boundary qualifies, 0 is the start of the text.
                return 0;
            }
        }
        return index;
    }

    /**
     * Returns the first word break before the given index. Bounds of the word
     * are constructed by using a word iterator for the default locale.
     *
     * @param data the CharSequence to consider.
     * @param index the index within data.
     * @return the word break before the given position, or the start of the
     *         text, if there is no such boundary.
     *
     * @see BreakIterator#getWordInstance()
     */
    public static int previousBoundary(CharSequence data, int index) {

        return previousBoundary(
                data, index, BreakIterator.getWordInstance());
    }

    /**
     * Returns the first word break before or at the given index. Bounds of the
     * word are constructed by using the given BreakIterator.
     *
     * @param data the CharSequence to consider.
     * @param index the index within data.
     * @param bi the BreakIterator to define word boundaries. Note that the
     *         method may alter this iterators position.
     * @return the word break before or at the given position, or the start of
     *         the text, if there is no such boundary.
     */
    public static int precedingBoundary(
            CharSequence data, int index, BreakIterator bi) {

        if (data != null
                && index >= 0) {

            int length = data.length();

            if (index <= length
                    && length > 0) {

                if (index > 0) {

                    bi.setText(
                            new CharSequenceIterator(
                                    data));

                    // Returns 0 whenever the iterator finds no boundary before the offset.
                    int res = precedingIndex(bi, index, length);

                    if (res
                            != BreakIterator.DONE) {

                        return res;
                    }
                }
                return 0;
            }
        }
        return index;
    }

    /**
     * Joins a list of objects to one string using the given seperator.
     *
     * @param separator the separator between the entries.
     * @param objects the objects to join.
     * @return the joined string.
     */
    public static String join(String separator, Object... objects) {

        // The varargs array must not be null.
        return join(separator, Arrays.asList(objects));
    }

    /**
     * Joins a list of object to one string using the given seperator. Null
     * entries are written as "null".
     *
     * @param separator the separator between the entries.
     * @param objects the objects to join.
     * @return the joined string.
     */
    public static String join(String separator, Iterable<?> objects) {

        // Null entries are written as "null" by String.valueOf. A null Iterable throws.
        return StreamSupport.stream(objects.spliterator(), false)
                .map(String::valueOf)
                .collect(Collectors.joining(separator));
    }

    public static boolean isBoundary(
            CharSequence data, int index, BreakIterator bi) {

        // A position is a boundary if stepping to the next boundary and back again returns to it.
        return index
                == previousBoundary(
                        data, nextBoundary(data, index, bi), bi);
    }

    public final static boolean endsSentence(CharSequence data, int end) {

        int i = end - 1;

        // Trailing whitespace and nbsp are skipped. The first other char decides: '.', '?', '!' or
        // a newline ends a sentence, and anything else does not.
        while (i >= 0) {

            char c = data.charAt(i--);

            switch (c) {

                case '.':
                case '?':
                case '!':
                    return true;

                case NEWLINE_CHAR:
                    return true;
            }

            if (isWhitespaceOrNbsp(c)) {

                continue;
            }
            return false;
        }
        // Empty data, or data that is all blank before end, counts as a sentence end, so the text
        // start behaves like a sentence start.
        return true;
    }

    /**
     * Calculates the difference of two strings.
     *
     * @param left the first sequence.
     * @param right the second sequence.
     * @return with result of the diff, (null, null) for nulls.
     */
    public StringDiff diff(CharSequence left, CharSequence right) {

        return new StringDiff(left, right);
    }

    /**
     * Splits a String into tokens using a StringTokenizer and returns the
     * tokens as an array of String instances.
     *
     * @param text the String to split.
     * @param delim the delimiter String used to separate the tokens.
     * @return the array of tokens, null if an argument is null or there are
     *         no tokens.
     *
     * @see java.util.StringTokenizer
     */
    public static String[] tokenize(String text, String delim) {

        if (text != null
                && delim != null) {

            StringTokenizer st
                    = new StringTokenizer(text, delim);

            // The token count is read before the loop, so the array size matches the number of
            // nextToken calls.
            int size = st.countTokens();

            if (size > 0) {

                String[] tokens = new String[size];

                for (int i = 0; i < size; i++) {
                    tokens[i] = st.nextToken();
                }
                return tokens;
            }
        }
        // null is returned for no tokens, not an empty array.
        return null;
    }

    /**
     * Checks if the given char lies within the scripts that have combining
     * characters.
     *
     * @param data the string to check.
     * @param index the index of the char within the string.
     * @return true if the char lies in one of the tested ranges.
     */
    public static final boolean isCombiningMark(String data, int index) {
        final char c = data.charAt(index);

        return c
                >= 0x483
                && (c
                <= 0x486
                || c
                >= 0x6D6
                && (c
                <= 0x6ED
                && c
                != 0x6DB
                && c
                != 0x6DD
                && c
                != 0x6E9
                || c
                >= 0x20D0
                && (c
                <= 0x20DC
                || c
                == 0x20E1
                || c
                >= 0x302A
                && (c
                <= 0x302D
                || c
                >= 0x3099
                && (c
                <= 0x309A
                || c
                >= 0xFC5E
                && (c
                <= 0xFC63
                || c
                >= 0xFE20
                && (c
                <= 0xFE23
                || c
                >= 0xFE70
                && (c
                <= 0xFE7E
                && c
                % 2
                == 0
                || c
                == 0xFFFC))))))));
    }

    public static final String removeInvisible(final String data) {

        // Only the listed chars are removed. A null string throws.
        return Collation.IGNORABLE_PATTERN.matcher(data).replaceAll("");
    }

    public static String describeException(final Throwable t) {
        return describeException(t, false, null);
    }

    /**
     * Generates a readable exception text. The simple class name of the
     * throwable is split into words, a trailing "Exception" is dropped. If
     * <code>suffixAttachedMessage</code> is set this is only done for
     * IOExceptions of the java packages and ConnectionSecurityExceptions,
     * other throwables keep their full class name. If a suffix is given and
     * the throwable has a message, the suffix and the message are appended.
     *
     * @param t the exception.
     * @param suffixAttachedMessage if <code>true</code> only the exceptions
     *         named above are transformed.
     * @param suffix the text between name and message, null to omit the
     *         message.
     * @return a string representing the throwable.
     */
    public static String describeException(
            final Throwable t, boolean suffixAttachedMessage, String suffix) {

        // Both the transformed branch and the untransformed branch start from the class name;
        // exceptionType keeps the fully qualified name so the package test below still works after
        // text is reassigned to the simple name.
        String text = t.getClass().getName();
        final String exceptionType = text;

        /*
         * Only transform some general exceptions like IOException if
         * suffixAttachedMessage is set.
         */
        if (!suffixAttachedMessage
                || t instanceof IOException
                && exceptionType.startsWith("java.")
                || t instanceof ConnectionSecurityException) {

            text = t.getClass().getSimpleName();
            final int lastIndex
                    = text.endsWith("Exception") && text.length() > "Exception".length()
                    ? text.length() - "Excpetion".length() - 1
                    : text.length() - 1;
            // The capacity is only an estimate; the builder grows as needed when spaces are
            // inserted.
            StringBuilder builder = new StringBuilder(lastIndex * 2);

            // The loop looks one char ahead, so current, next and the upper-case flags of the
            // previous, current and next char move forward together on each step.
            char current = text.charAt(0);
            char next;

            boolean isLastUpper = false;
            boolean isCurrentUpper = Character.isUpperCase(current);
            boolean isNextUpper;

            for (int i = 0; i < lastIndex; i++) {

                next = text.charAt(i + 1);
                isNextUpper = Character.isUpperCase(next);

                // An upper-case char followed by a lower-case one starts a new word and is
                // lowered, so "FileNotFound" gives " file not found". An upper-case run such as
                // "URL" is opened by one space only and keeps its case, because isLastUpper
                // suppresses further spaces inside the run.
                if (isCurrentUpper) {

                    if (!isNextUpper) {

                        builder.append(' ');
                        current = Character.toLowerCase(current);

                    } else if (!isLastUpper) {
                        builder.append(' ');
                    }
                }

                builder.append(current);
                current = next;
                isLastUpper = isCurrentUpper;
                isCurrentUpper = isNextUpper;
            }

            // The char at lastIndex is never handled inside the loop, so it is appended as it is,
            // without case or space handling.
            builder.append(text.charAt(lastIndex));
            // A leading upper-case letter produces a leading space, which is cut off here.
            text = builder.substring(builder.charAt(0) == ' ' ? 1 : 0);
        }

        if (suffix != null) {

            final String message = t.getMessage();

            // Null and empty messages are both skipped, so the suffix only appears together with a
            // real message.
            if (!isEmpty(message)) {

                text += suffix + message;
            }
        }

        return text;
    }

    /**
     * Abbriviates a text to the given length by replacing the middle of the
     * text with "...".
     *
     * @param text the text to abbreviate.
     * @param maxLength the length above which the text is abbreviated.
     * @return the abbreviated text or the same text if it is short enough.
     */
    public static String abbreviateMiddle(String text, int maxLength) {

        if (text.length() > maxLength) {

            // The two kept parts are equal. Above 50 chars, each is shortened by 5 more, so the
            // result stays well below maxLength. For example, 100 gives 45 + "..." + 45 = 93
            // chars.
            int part = maxLength / 2;

            if (maxLength > 50) {
                part -= 5;
            }
            // For a maxLength of 1 or less, part is 0 and the result is just "...".
            text = text.substring(0, part) + "..."
                    + text.substring(text.length() - part);
        }
        return text;
    }

    public static String encodeBase64(byte[] data) {

        if (data == null) {
            return null;
        }
        return Base64.getEncoder().encodeToString(data);
    }

    public static byte[] decodeBase64(String text) {

        if (text == null) {
            return null;
        }
        // An input that is not valid Base64 throws IllegalArgumentException.
        return Base64.getDecoder().decode(text);
    }

    /**
     * Returns the boundary preceding the given offset. At the end of the text
     * the position of the last char is returned if it is a boundary,
     * otherwise the boundary preceding it.
     *
     * @param bi the BreakIterator to use.
     * @param offset the offset to start from.
     * @param length the length of the text.
     * @return the preceding boundary or BreakIterator.DONE.
     */
    private static final int precedingIndex(
            final BreakIterator bi, int offset, int length) {
        // At the end of the text, preceding(length) would give the last boundary before the end.
        // Instead, the offset of the last char is checked first, so a boundary directly in front
        // of the final char is returned.
        if (offset
                == length) {
            if (bi.isBoundary(length - 1)) {
                return length - 1;
            } else {
                return bi.preceding(length - 1);
            }
        }
        return bi.preceding(offset);
    }

    /**
     * Compares a character with the space character. This test is done using
     * UCharacter.getType(ch) == UCharacter.SPACE_SEPARATOR.
     *
     * @param ch the char to test.
     * @return true only if the data of the char is a space separator.
     *
     * @see UCharacter#getType(int)
     */
    private static final boolean isSpaceSeparator(char ch) {

        // Tab and newline are control chars, not space separators, so lenient matching leaves them
        // distinct from spaces.
        return UCharacter.getType(ch)
                == UCharacter.SPACE_SEPARATOR;
    }

    /**
     * CharPredicate implementation matching spaces.
     */
    public static class SpaceMatcher implements CharPredicate {

        @Override
        public boolean test(char c) {

            return c == SPACE_CHAR;
        }
    }

    /**
     * CharPredicate implementation not matching spaces.
     */
    public static class NonSpaceMatcher implements CharPredicate {

        @Override
        public boolean test(char c) {

            return c != SPACE_CHAR;
        }
    }

    /**
     * CharPredicate implementation for matching nbsp.
     */
    public static class NbspMatcher implements CharPredicate {

        @Override
        public boolean test(char c) {

            return c == NBSP_CHAR;
        }
    }

    /**
     * CharPredicate implementation for not matching nbsp.
     */
    public static class NonNbspMatcher implements CharPredicate {

        @Override
        public boolean test(char c) {

            return c != NBSP_CHAR;
        }
    }

    /**
     * CharPredicate implementation for matching whitespace.
     */
    public static class WhitespaceMatcher implements CharPredicate {

        @Override
        public boolean test(char c) {

            return UCharacter.isWhitespace(c);
        }
    }

    /**
     * CharPredicate implementation for not matching whitespace.
     */
    public static class NonWhitespaceMatcher implements CharPredicate {

        @Override
        public boolean test(char c) {

            return !UCharacter.isWhitespace(c);
        }
    }

    /**
     * CharPredicate implementation for matching whitespace or nbsp.
     */
    public static class WhitespaceOrNbspMatcher implements CharPredicate {

        @Override
        public boolean test(char c) {

            return isWhitespaceOrNbsp(c);
        }
    }

    /**
     * CharPredicate implementation for not matching whitespace or nbsp.
     */
    public static class NonWhitespaceOrNbspMatcher implements CharPredicate {

        @Override
        public boolean test(char c) {

            return !isWhitespaceOrNbsp(c);
        }
    }

    /**
     * CharPredicate implementation for matching letter chars.
     *
     * @see Character#isLetter(char)
     */
    public static class LetterMatcher implements CharPredicate {

        @Override
        public boolean test(char c) {

            return UCharacter.isLetter(c);
        }
    }

    /**
     * CharPredicate implementation for matching none letter chars.
     *
     * @see Character#isLetter(char)
     */
    public static class NonLetterMatcher implements CharPredicate {

        @Override
        public boolean test(char c) {

            return !UCharacter.isLetter(c);
        }
    }

    /**
     * CharPredicate implementation for matching digit characters.
     *
     * @see Character#isDigit(char)
     */
    public static class DigitMatcher implements CharPredicate {

        @Override
        public boolean test(char c) {

            return UCharacter.isDigit(c);
        }
    }

    /**
     * CharPredicate implementation for matching none digit characters.
     *
     * @see Character#isDigit(char)
     */
    public static class NonDigitMatcher implements CharPredicate {

        @Override
        public boolean test(char c) {

            return !UCharacter.isDigit(c);
        }
    }

    /**
     * CharPredicate implementation for matching letter or digit chars.
     *
     * @see Character#isLetterOrDigit(char)
     */
    public static class LetterOrDigitMatcher implements CharPredicate {

        @Override
        public boolean test(char c) {

            return UCharacter.isLetterOrDigit(c);
        }
    }

    /**
     * CharPredicate implementation for matching none letter or digit chars.
     *
     * @see Character#isLetterOrDigit(char)
     */
    public static class NonLetterOrDigitMatcher implements CharPredicate {

        @Override
        public boolean test(char c) {

            return !UCharacter.isLetterOrDigit(c);
        }
    }

    /**
     * CharPredicate implementation using a fixed char set or single char as the
     * test set.
     */
    public static final class CharSetMatcher implements CharPredicate {

        private final char singleChar;
        private final char[] charSet;

        public CharSetMatcher(char singleChar) {

            this.singleChar = singleChar;
            this.charSet = null;
        }

        /**
         * A one-element array is stored as a single char, so test() does not loop. A null array
         * matches only char 0.
         */
        public CharSetMatcher(char[] charSet) {

            if (charSet != null) {

                if (charSet.length == 1) {

                    this.singleChar = charSet[0];
                    this.charSet = null;
                } else {
                    this.charSet = charSet;
                    this.singleChar = 0;
                }

            } else {
                this.singleChar = 0;
                this.charSet = null;
            }
        }

        @Override
        public boolean test(char c) {

            // A non-null charSet always takes precedence over singleChar.
            if (charSet != null) {

                for (int i = 0, n = charSet.length; i < n; i++) {

                    if (c
                            == charSet[i]) {

                        return true;
                    }
                }
                return false;
            }
            return c == singleChar;
        }
    }

    /**
     * Encapsulation of single string diffs.
     */
    public static class StringDiff {

        private String leftDiff;
        private String rightDiff;
        private int diffStart;

        public StringDiff() {

            clear();
        }
        /**
         * Compares the String arguments and determines the simple diff between
         * the strings. It is assumed that the diff is a single continous
         * sequence of characters in the left and right string. An empty String
         * means that the Strings are equal or that the String at a specific
         * index is the same as the diff result.
         *
         * @param left the first sequence.
         * @param right the second sequence.
         */
        public StringDiff(
                CharSequence left, CharSequence right) {

            compare(left, right);
        }

        /**
         * Clears the simple diff.
         */
        private void clear() {

            leftDiff = "";
            rightDiff = "";
            diffStart = -1;
        }

        /**
         * Compares the String arguments and determines the simple diff between
         * the strings. It is assumed that the diff is a single continous
         * sequence of characters in the left and right string. An empty String
         * means that the Strings are equal or that the String at a specific
         * index is the same as the diff result.
         *
         * @param left the first sequence.
         * @param right the second sequence.
         */
        public void compare(
                CharSequence left, CharSequence right) {

            clear();

            // clear() sets diffStart to -1, so this part only checks for nulls. For a null
            // argument, diffStart stays -1 and both diffs stay empty.
            if (diffStart < 0
                    && left != null
                    && right != null) {

                int leftEnd, rightEnd;
                leftEnd = left.length();
                rightEnd = right.length();

                diffStart = 0;

                while (diffStart < leftEnd
                        && diffStart < rightEnd
                        && left.charAt(diffStart)
                        == right.charAt(diffStart)) {

                    diffStart++;
                }

                // Equal sequences report a diff start of 0 with empty diffs.
                if (diffStart == leftEnd
                        && diffStart == rightEnd) {

                    diffStart = 0;
                } else {
                    // find other end
                    while (diffStart < leftEnd
                            && diffStart < rightEnd
                            && left.charAt(leftEnd - 1)
                            == right.charAt(rightEnd - 1)) {

                        leftEnd--;
                        rightEnd--;
                    }

                    // diff
                    if (diffStart >= 0
                            && leftEnd > diffStart) {

                        leftDiff = left.subSequence(
                                diffStart, leftEnd).toString();
                    }
                    if (diffStart >= 0
                            && rightEnd > diffStart) {

                        rightDiff = right.subSequence(
                                diffStart, rightEnd).toString();
                    }
                }
            }
        }

        /**
         * @return the leftDiff
         */
        public String getLeftDiff() {

            return leftDiff;
        }

        /**
         * @return the rightDiff
         */
        public String getRightDiff() {

            return rightDiff;
        }

        /**
         * @return the diffStart
         */
        public int getDiffStart() {

            return diffStart;
        }
    }

    /**
     * CharSequence representing a single char.
     */
    public static final class SingleCharSequence implements CharSequence {

        private final char ch;

        public SingleCharSequence(char ch) {

            this.ch = ch;
        }

        @Override
        public char charAt(int index) {

            // Every index returns the single char, because callers are expected to use index 0
            // only.
            return ch;
        }

        @Override
        public int length() {

            return 1;
        }

        @Override
        public CharSequence subSequence(int start, int end) {

            // An empty range gives "", and any other range gives this instance.
            return (start == end) ? "" : this;
        }

        @Override
        public String toString() {

            return ch
                    + "";
        }
    }

    /**
     * Static holder of Collation related fields.
     */
    static final class Collation {

        static final Collator ACCENT_SENSITIVE_COLLATOR
                = Collator.getInstance(ULocale.US);

        static {
            // No decomposition is applied, so precomposed and decomposed accented forms are not
            // treated as equal.
            ACCENT_SENSITIVE_COLLATOR.setDecomposition(
                    Collator.NO_DECOMPOSITION);

            // Secondary strength compares base letters and accents but ignores case.
            ACCENT_SENSITIVE_COLLATOR.setStrength(Collator.SECONDARY);
            // Freezing makes the shared collator read-only, so it can be used from several
            // threads.
            ACCENT_SENSITIVE_COLLATOR.freeze();
        }

        static final Collator CASE_AND_ACCENT_INSENSITIVE_COLLATOR
                = Collator.getInstance(ULocale.US);

        static {
            CASE_AND_ACCENT_INSENSITIVE_COLLATOR.setDecomposition(
                    Collator.NO_DECOMPOSITION);

            // Primary strength compares base letters only, so both case and accents are ignored.
            CASE_AND_ACCENT_INSENSITIVE_COLLATOR.setStrength(Collator.PRIMARY);
            CASE_AND_ACCENT_INSENSITIVE_COLLATOR.freeze();
        }

        /**
         * Invisible and default ignorable characters removed by
         * {@link StringUtils#removeInvisible(String)}.
         */
        static final Pattern IGNORABLE_PATTERN
                = Pattern.compile(
                        "["
                        + "\u034F"
                        + // combining grapheme joiner.
                        "\u061C"
                        + // Arabic letter mark.
                        "\u115F"
                        + // Hangul choseong filler.
                        "\u1160"
                        + // Hangul jungseong filler.
                        "\u17B4"
                        + // Khmer vowel inherent Aq.
                        "\u17B5"
                        + // Khmer vowel inherent Aa.
                        "\u180B"
                        + // Mongolian free variation selector one
                        "\u180C"
                        + // Mongolian free variation selector two
                        "\u180D"
                        + // Mongolian free variation selector three
                        "\u180E"
                        + // Mongolian vowel separator
                        "\u200B"
                        + // Zero width space
                        "\u200C"
                        + // Zero width non-joiner
                        "\u200D"
                        + // Zero width joiner
                        "\u200E"
                        + // Left-to-right mark
                        "\u200F"
                        + // Right-to-left mark
                        "\u202A"
                        + // Left-to-right embedding
                        "\u202B"
                        + // Right-to-left embedding
                        "\u202C"
                        + // Pop directional formatting
                        "\u202D"
                        + // Left-to-right override
                        "\u202E"
                        + // Right-to-left override
                        "\u2060"
                        + // Word joiner
                        "\u2061"
                        + // Function application.
                        "\u2062"
                        + // Invisible times
                        "\u2063"
                        + // Invisible separator
                        "\u2064"
                        + // Invisible plus
                        "\u2065"
                        + // Undefined
                        "\u2066"
                        + // Left-to-right isolate
                        "\u2067"
                        + // Right-to-left isolate
                        "\u2068"
                        + // First strong isolate
                        "\u2069"
                        + // Pop directional isolate
                        "\u206A"
                        + // Inhibit symmetric swapping
                        "\u206B"
                        + // Activate symmetric swapping
                        "\u206C"
                        + // Inhibit Arabic form shaping
                        "\u206D"
                        + // Activate Arabic form shaping
                        "\u206E"
                        + // Nation digit shapes
                        "\u206F"
                        + // Nominal digit shapes
                        "\u3164"
                        + // Hangul filler
                        "\uFE00"
                        + // Variation selectors
                        "\uFE01"
                        + // Variation selectors
                        "\uFE02"
                        + // Variation selectors
                        "\uFE03"
                        + // Variation selectors
                        "\uFE04"
                        + // Variation selectors
                        "\uFE05"
                        + // Variation selectors
                        "\uFE06"
                        + // Variation selectors
                        "\uFE07"
                        + // Variation selectors
                        "\uFE08"
                        + // Variation selectors
                        "\uFE09"
                        + // Variation selectors
                        "\uFE0A"
                        + // Variation selectors
                        "\uFE0B"
                        + // Variation selectors
                        "\uFE0C"
                        + // Variation selectors
                        "\uFE0D"
                        + // Variation selectors
                        "\uFE0E"
                        + // Variation selectors
                        "\uFE0F"
                        + // Variation selectors
                        "\uFEFF"
                        + // Zero width non-breaking space
                        "\uFFA0"
                        + // Halfwidth hangul filler.
                        "\uFFF0"
                        + // Reserved in BMP
                        "\uFFF1"
                        + // Reserved in BMP
                        "\uFFF2"
                        + // Reserved in BMP
                        "\uFFF3"
                        + // Reserved in BMP
                        "\uFFF4"
                        + // Reserved in BMP
                        "\uFFF5"
                        + // Reserved in BMP
                        "\uFFF6"
                        + // Reserved in BMP
                        "\uFFF7"
                        + // Reserved in BMP
                        "\uFFF8"
                        + // Reserved in BMP
                        "\ud82f\udca0"
                        + // Shorthand format control
                        "\ud82f\udca1"
                        + // Shorthand format control
                        "\ud82f\udca2"
                        + // Shorthand format control
                        "\ud82f\udca3"
                        + // Shorthand format control
                        "\ud834\udd73"
                        + // musical symbol begin beam
                        "\ud834\udd74"
                        + // musical symbol end beam
                        "\ud834\udd75"
                        + // musical symbol begin tie
                        "\ud834\udd76"
                        + // musical symbol end tie
                        "\ud834\udd77"
                        + // musical symbol begin slur
                        "\ud834\udd78"
                        + // musical symbol end slur
                        "\ud834\udd79"
                        + // musical symbol begin phrase
                        "\ud834\udd7a"
                        + // musical symbol end phrase
                        "\udb40\udc00-\udb43\udfff"
                        + // Tags and variation selectors supplement
                        "]");
    }

    /**
     * Interface for testing a char.
     */
    public interface CharPredicate {

        /**
         * Tests a character.
         *
         * @param c character to test.
         * @return true if the character matches the predefined conditions that
         *         implement the testing method.
         */
        boolean test(char c);
    }
}
