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
import com.dallator.xml.core.view.layout.InlineWhiteSpaceCollapser;

import java.io.IOException;
import java.nio.charset.Charset;
import java.text.StringCharacterIterator;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.function.Function;
import java.util.function.IntPredicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

/**
 * Holds only static members apart from diff, which needs an instance; nested types supply the
 * predicates, the collators, the diff result and a one-character sequence.
 */
public class TextUtils {

    public static final char TAB = '\t';

    /**
     * Interned so that codePointToString can hand back this one shared instance instead of
     * building a new string for a frequent character; the other single-character string constants
     * below follow the same rule.
     */
    public static final String TAB_STRING = String.valueOf(TAB).intern();

    public static final char NEWLINE = '\n';

    public static final String NEWLINE_STRING = String.valueOf(NEWLINE).intern();

    public static final char CARRIAGE_RETURN = '\r';

    public static final String CARRIAGE_RETURN_STRING = String.valueOf(CARRIAGE_RETURN).intern();

    public static final char SPACE = ' ';

    public static final String SPACE_STRING = String.valueOf(SPACE).intern();

    public static final char NBSP = '\u00a0';

    public static final String NBSP_STRING = String.valueOf(NBSP).intern();

    public static final char SOFT_HYPHEN = '\u00ad';

    public static final String SOFT_HYPHEN_STRING = String.valueOf(SOFT_HYPHEN).intern();

    public static final char PILCROW = '¶';

    public static final String PILCROW_STRING = String.valueOf(PILCROW).intern();

    /**
     * Shared zero-length array; being empty it cannot be altered, so one instance serves every
     * caller.
     */
    public static final String[] EMPTY_ARRAY = new String[0];

    public static final Charset UTF_8 = Charset.forName("UTF-8");

    /** The charset used for text given as bytes without a declared encoding. */
    public static final Charset DEFAULT_CHARSET = UTF_8;

    public static final Charset UTF_16BE = Charset.forName("UTF-16BE"); // BigEndian

    /**
     * Each predicate holds no state, so a single shared instance per test is enough; they plug
     * into indexOfMatching, skipMatching, replaceMatching, allMatch, anyMatch and the span
     * methods.
     */
    public static final CharPredicate IS_SPACE = new SpacePredicate();

    public static final CharPredicate IS_NOT_SPACE = new NotSpacePredicate();

    public static final CharPredicate IS_NBSP = new NbspPredicate();

    public static final CharPredicate IS_NOT_NBSP = new NotNbspPredicate();

    public static final CharPredicate IS_WHITESPACE = new WhitespacePredicate();

    public static final CharPredicate IS_NOT_WHITESPACE = new NotWhitespacePredicate();

    /**
     * These two test for whitespace or a no-break space through isWhitespaceOrNbsp, via their
     * predicate classes below.
     */
    public static final CharPredicate IS_NON_SPACING_MARK = new NonSpacingMarkPredicate();

    public static final CharPredicate IS_NOT_NON_SPACING_MARK = new NotNonSpacingMarkPredicate();

    public static final CharPredicate IS_LETTER = new LetterPredicate();

    public static final CharPredicate IS_NOT_LETTER = new NotLetterPredicate();

    public static final CharPredicate IS_DIGIT = new DigitPredicate();

    public static final CharPredicate IS_NOT_DIGIT = new NotDigitPredicate();

    public static final CharPredicate IS_LETTER_OR_DIGIT = new LetterOrDigitPredicate();

    public static final CharPredicate IS_NOT_LETTER_OR_DIGIT = new NotLetterOrDigitPredicate();

    /**
     * To detect 'entities', aka strings that begin with '&' and
     * end with ';'.
     */
    private static final Pattern ENTITY_PATTERN = Pattern.compile("&#?\\w+;");

    /**
     * ICU's whitespace test leaves out U+00A0, so it is added here explicitly; no other no-break
     * space is added.
     */
    public static boolean isWhitespaceOrNbsp(int c) {
        return UCharacter.isWhitespace(c) || (c == 0xA0);
    }

    public static boolean isSingleSpace(String string) {
        return string != null && string.equals(SPACE_STRING);
    }

    public static boolean isSingleNbsp(String string) {
        return string != null && string.equals(NBSP_STRING);
    }

    /**
     * Only null and length zero count as empty; a string made of spaces is not empty.
     */
    public static final boolean isEmpty(CharSequence text) {
        return (text == null) || (text.length() == 0);
    }

    public static final boolean isNullOrEmpty(CharSequence text) {
        return isEmpty(text);
    }

    /**
     * Same test as isNotEmpty, so whitespace-only text such as " " counts as having text.
     */
    public static final boolean hasText(CharSequence text) {
        return isNotEmpty(text);
    }

    /** The string form of obj, or the empty string for null. */
    public static String toNonNullString(Object obj) {
        return toStringOrEmpty(obj);
    }

    /** Converts all whitespace intervals to a single space. */
    public static String normalizeWhitespace(String string) {
        // Leading and trailing whitespace each become one space rather than being trimmed, because
        // collapseWhitespace passes trim as false.
        return collapseWhitespace(string);
    }

    public static final boolean isNotEmpty(CharSequence text) {
        return (isEmpty(text) == false);
    }

    /**
     * Unlike toStringOrEmpty, a null input stays null.
     */
    public static final String toStringOrNull(Object object) {
        return (object == null) ? null : object.toString();
    }

    public static boolean charsMatch(char char1, char char2, boolean ignoreCase) {
        return charsMatchWithOptions(char1, char2, ignoreCase, false);
    }

    /**
     * Checks run cheapest first. Identical chars match outright. With dropAccents, any two
     * non-spacing marks match each other, whichever marks they are. Last, with ignoreCase, both
     * chars are case-folded with ICU's default folding and compared. A base letter never matches a
     * mark here, since only a pair of marks passes the second test. Example: 'A' and 'a' with
     * ignoreCase fold to the same value and match.
     */
    public static boolean charsMatchWithOptions(char char1, char char2, boolean ignoreCase, boolean dropAccents) {

        if (char1 == char2) {
            return true;
        }

        if (dropAccents && UCharacter.getType(char1) == UCharacter.NON_SPACING_MARK && UCharacter.getType(char2) == UCharacter.NON_SPACING_MARK) {
            return true;
        }

        return ignoreCase && UCharacter.foldCase(char1, true) == UCharacter.foldCase(char2, true);
    }

    /**
     * Two chars that InlineWhiteSpaceCollapser.isWhiteSpaceChar accepts always match. Otherwise
     * the secondary-strength US collator decides, which ignores case differences but counts
     * accents, so 'a' equals 'A' but not 'á'. Wrapping each char in SingleCharSequence hands the
     * collator a CharSequence without building a String.
     */
    public static final boolean charsMatchCollated(char char1, char char2) {
        if (char1 == char2) {
            return true;
        } else {
            // Make all whitespaces alike
            if (InlineWhiteSpaceCollapser.isWhiteSpaceChar(char1) && InlineWhiteSpaceCollapser.isWhiteSpaceChar(char2)) {
                return true;
            } else {
                return SecondaryCollatorHolder.collator.compare(new SingleCharSequence(char1), new SingleCharSequence(char2)) == 0;
            }
        }
    }

    /**
     * Returns false whenever either argument is null, including when both are null; stringsEqual
     * differs by treating two nulls as equal.
     */
    public static final boolean equalsNullSafe(String str1, String str2, boolean ignoreCase) {
        if ((str1 != null) && (str2 != null)) {
            if (ignoreCase) {
                return str1.equalsIgnoreCase(str2);
            } else {
                return str1.equals(str2);
            }
        }
        return false;
    }

    public static final boolean stringsEqual(String str1, String str2, boolean ignoreCase) {
        // The identity check makes two nulls, or the same instance, equal without comparing
        // characters.
        if (str1 == str2) {
            return true;
        }

        if ((str1 != null) && (str2 != null)) {
            if (ignoreCase) {
                return str1.equalsIgnoreCase(str2);
            } else {
                return str1.equals(str2);
            }
        }
        return false;
    }

    /**
     * Arrays of equal length match when each pair passes stringsEqual, so null elements at the
     * same index count as equal. Two null arrays are equal, but a single null array is not.
     */
    public static final boolean arraysEqual(String[] a, String[] a2, boolean ignoreCase) {
        if (a == a2) {
            return true;
        }

        if ((a == null) || (a2 == null)) {
            return false;
        }
        int length = a.length;
        if (length != a2.length) {
            return false;
        }

        for (int i = 0; i < length; i++) {
            if (!stringsEqual(a[i], a2[i], ignoreCase)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Null on either side gives false instead of throwing.
     */
    public static boolean containsString(String text, String test) {
        return (text != null) && (test != null) && text.contains(test);
    }

    public static String toStringOrEmpty(Object obj) {
        return (obj == null) ? "" : obj.toString();
    }

    /**
     * Never truncates: if str already reaches padLen it comes back unchanged, and null is treated
     * as "". Example: pad("7", 3, '0', true) computes padChars = 2 and returns "007"; with padLeft
     * false it returns "700".
     */
    public static String pad(String str, int padLen, char padCharA, boolean padLeft) {
        str = toStringOrEmpty(str);
        int padChars = padLen - str.length();
        if (padChars <= 0) {
            return str;
        }
        StringBuilder buf = new StringBuilder(padChars + 8);
        if (!padLeft) {
            buf.append(str);
        }
        for (int i = 0; i < padChars; i++) {
            buf.append(padCharA);
        }
        if (padLeft) {
            buf.append(str);
        }
        return buf.toString();
    }

    /**
     * Integer.toHexString treats the value as unsigned, so negative numbers give eight digits: -1
     * becomes "FFFFFFFF", while 255 with padLen 4 becomes "00FF".
     */
    public static String toHexPadded(int value, int padLen) {
        return pad(Integer.toHexString(value).toUpperCase(), padLen, '0', true);
    }

    public static String toDecimalPadded(int value, int padLen) {
        return pad(Integer.toString(value), padLen, '0', true);
    }

    /**
     * Places the match so it starts at column leftLength and leaves rightLength columns from the
     * match's start onward, padding with spaces on both sides and never cutting text. Example: str
     * "ab=cd", pattern "=", leftLength 4, rightLength 5. Index 2 gives 2 left spaces, and 2 chars
     * follow indexAfter 3, so rightFill is 3, giving "  ab=cd   ". With a null or empty pattern
     * the whole string is treated as the left part. str must be non-null.
     */
    public static final String padAroundMatch(String str, String pattern, boolean fromBack, int leftLength, int rightLength) {
        int len = str.length();
        int index = -1;
        int patternLength = 0;
        if ((pattern != null) && (pattern.length() > 0)) {
            if (fromBack) {
                index = str.lastIndexOf(pattern);
            } else {
                index = str.indexOf(pattern);
            }
            patternLength = pattern.length();
        }
        if (index == -1) {
            index = len;
        }
        // Pad on left
        str = pad("", leftLength - index, ' ', false) + str;

        // Pad on right
        int indexAfter = index + patternLength;
        int rightFill = rightLength - (len - indexAfter);

        str += pad("", rightFill, ' ', false);
        return str;
    }

    /**
     * With allowBlank true, the first non-null string wins even if it is empty; with false, empty
     * strings are skipped. Returns null when nothing qualifies; the varargs array itself must not
     * be null.
     */
    public static String firstNonEmpty(boolean allowBlank, String... strings) {
        for (String string : strings) {
            if (string != null && (allowBlank || (string.length() > 0))) {
                return string;
            }
        }
        return null;
    }

    /**
     * Takes the first startText and the first endText after it, so repeated or nested markers are
     * not paired. Example: ("a[b]c[d]", "[", "]") gives "b". Returns null when any argument is
     * null or either marker is absent.
     */
    public static String substringBetween(String str, String startText, String endText) {
        if (str == null || startText == null || endText == null) {
            return null;
        }
        int start = str.indexOf(startText);
        if (start != -1) {
            int end = str.indexOf(endText, start + startText.length());
            if (end != -1) {
                return str.substring(start + startText.length(), end);
            }
        }
        return null;
    }

    /**
     * Turns CRLF and lone CR into a single LF and leaves existing LFs alone, so "a\r\nb\rc"
     * becomes "a\nb\nc". A string without CR comes back as the same instance, since the builder is
     * created only at the first CR.
     */
    public static String normalizeCarriageReturns(final String string) {
        if (string != null) {
            int len = string.length();
            int begin = 0;
            int i = 0;
            StringBuilder newStr = null;
            while (i < len) {
                char c = string.charAt(i);
                if (c == CARRIAGE_RETURN) {
                    if (newStr == null) {
                        newStr = new StringBuilder(len);
                    }
                    if (begin < i) {
                        newStr.append(string.substring(begin, i));
                    }
                    newStr.append(NEWLINE);
                    // Skipping the LF that directly follows a CR keeps CRLF from producing two
                    // newlines.
                    if (++i < len && string.charAt(i) == NEWLINE) {
                        i++;
                    }
                    begin = i;
                } else {
                    i++;
                }
            }
            // The run after the last CR has not been copied yet.
            if (newStr != null) {
                if (begin < len) {
                    newStr.append(string.substring(begin, i));
                }
                return newStr.toString();
            }
        }
        return string;
    }

    /**
     * Each CR, LF or CRLF is replaced by lineBreak, and CRLF counts as one break, so "a\r\nb" with
     * "<br>" gives "a<br>b". An empty lineBreak deletes the breaks, which escapeQuotes relies on.
     * Input without breaks comes back as the same instance.
     */
    public static String replaceLineBreaks(final String string, String lineBreak) {
        if (string != null) {
            int len = string.length();
            int begin = 0;
            int i = 0;
            StringBuilder newStr = null;
            while (i < len) {
                char c = string.charAt(i);
                if (c == CARRIAGE_RETURN) {
                    if (newStr == null) {
                        newStr = new StringBuilder(len);
                    }
                    if (begin < i) {
                        newStr.append(string.substring(begin, i));
                    }
                    newStr.append(lineBreak);
                    if (++i < len && string.charAt(i) == NEWLINE) {
                        i++;
                    }
                    begin = i;
                } else if (c == NEWLINE) {
                    if (newStr == null) {
                        newStr = new StringBuilder(len);
                    }
                    if (begin < i) {
                        newStr.append(string.substring(begin, i));
                    }
                    newStr.append(lineBreak);
                    begin = ++i;
                } else {
                    i++;
                }
            }
            if (newStr != null) {
                if (begin < len) {
                    newStr.append(string.substring(begin, i));
                }
                return newStr.toString();
            }
        }
        return string;
    }

    /**
     * Each matching char is replaced by the whole replacement sequence. When something changed,
     * the result is the StringBuilder itself, not a String; otherwise it is the very sequence
     * passed in, so callers must not assume either type. The builder's capacity is doubled when
     * the replacement is longer than one char. replacement must be non-null once any char matches.
     */
    public static CharSequence replaceMatching(CharSequence sequence, CharPredicate condition, CharSequence replacement) {
        if (sequence != null) {
            int len = sequence.length();
            int begin = 0;
            int i = 0;
            StringBuilder newStr = null;
            while (i < len) {
                char c = sequence.charAt(i);
                if (condition.matches(c)) {
                    if (newStr == null) {
                        newStr = new StringBuilder(len * (replacement.length() > 1 ? 2 : 1));
                    }
                    if (begin < i) {
                        newStr.append(sequence, begin, i);
                    }
                    newStr.append(replacement);
                    // Moving past the matched char makes the next unchanged run start right after
                    // it.
                    begin = ++i;
                } else {
                    i++;
                }
            }
            if (newStr != null) {
                if (begin < len) {
                    newStr.append(sequence, begin, i);
                }
                return newStr;
            }
        }
        return sequence;
    }

    /**
     * Uses ICU StringSearch with the primary collator, which ignores accents and case, or the
     * secondary one, which ignores only case. Input with no match comes back as the same instance.
     */
    public static final String replaceCollated(String string, String pattern, String replacement, boolean primaryCollation) {
        StringSearch search = new StringSearch(pattern, new StringCharacterIterator(string), primaryCollation ? PrimaryCollatorHolder.collator : SecondaryCollatorHolder.collator);
        int i = search.first();
        StringBuilder newStr = null;
        int begin = 0;
        while (i != -1) {
            if (newStr == null) {
                newStr = new StringBuilder(string.length() * 2);
            }
            newStr.append(string, begin, i);
            newStr.append(replacement);

            // The copy position moves past the matched text using the length the search reports,
            // because a collation match can span a different number of chars than the pattern has.
            begin = i + search.getMatchLength();
            i = search.next();
        }
        if (newStr != null) {
            newStr.append(string, begin, string.length());
            return newStr.toString();
        }
        return string;
    }

    /**
     * Compiles the pattern on every call and, like replacePatternWithFunction, replaces only the
     * first whole match, group 0.
     */
    public static final String replaceFirstWithFunction(String string, String pattern, Function<String, String> fun) {
        return replaceGroupWithFunction(string, pattern, 0, fun);
    }

    public static final String replacePatternWithFunction(String string, Pattern pattern, Function<String, String> fun) {
        return replaceGroupOfPattern(string, pattern, 0, fun);
    }

    /**
     * group selects which capture group of the first match is replaced.
     */
    public static final String replaceGroupWithFunction(String string, String pattern, int group, Function<String, String> fun) {
        return replaceGroupOfPattern(string, Pattern.compile(pattern), group, fun);
    }

    /**
     * Replaces the given group of the first match with the result of the function.
     */
    public static final String replaceGroupOfPattern(String string, Pattern pattern, int group, Function<String, String> fun) {
        // Only the first match is used. The text before the group's start and after its end is
        // kept, and only the group's own text goes through fun. Example: pattern "(\\d+)px", group
        // 1, and a fun that doubles the number turn "w: 10px" into "w: 20px". The group must take
        // part in the match, since a group that did not reports -1 as its start.
        Matcher matcher = pattern.matcher(string);
        if (matcher.find()) {
            return string.substring(0, matcher.start(group)) + fun.apply(matcher.group(group)) + string.substring(matcher.end(group));
        }
        return string;
    }

    /**
     * Returns a new string with all codepoints in the source that pass the
     * filter removed.
     * <p>
     * This is equivalent to filtering {@link String#codePoints()} and
     * collecting the remaining points into a string.
     */
    public static String removeMatching(String string, IntPredicate remove) {
        // A null or empty string, or a null filter, returns the input unchanged.
        if ((string == null) || string.isEmpty() || (remove == null)) {
            return string;
        }
        StringBuilder sb = null;
        int cp, clen;
        int last = 0;
        // last marks where the current kept run begins; each removed code point flushes the kept
        // run before it and moves last past itself.
        for (int i = 0, len = string.length(); i < len; i += clen) {
            char ch = string.charAt(i);
            // Chars below the surrogate range are whole code points, so the ICU lookup is needed
            // only from there up.
            if (ch < 0xd800) {
                cp = ch;
                clen = 1;
            } else {
                cp = UCharacter.codePointAt(string, i);
                clen = UCharacter.charCount(cp);
            }
            if (remove.test(cp)) {
                if (last < i) {
                    if (sb == null) {
                        // Sized as len - last - clen, which is what remains once this removal and
                        // any run already dropped are gone, and so an upper bound on what can
                        // still be kept.
                        sb = new StringBuilder(len - last - clen);
                    }
                    sb.append(string, last, i);
                }
                last = i + clen;
            }
        }

        // Example: "aXbXc" with 'X' removed copies "a" and "b" into the builder, then this tail
        // "c", giving "abc". When only a leading run is removed, as in "XXab", no builder exists
        // and the substring "ab" is returned. When nothing is removed, last is still 0 and the
        // input comes back unchanged.
        if (last < string.length()) {
            if (last == 0) {
                return string;
            }
            if (sb == null) {
                return string.substring(last, string.length());
            }
            sb.append(string, last, string.length());
            return sb.toString();
        }

        // Reached when the string ends with removed code points: the result is the builder's text,
        // or "" if every code point was removed.
        return (sb != null) ? sb.toString() : "";
    }

    /**
     * Takes a string and converts all whitespace intervals to a single space ' '. If the string has whitespace as first or last char, these will be left.
     */
    public static String collapseWhitespace(String string) {
        return collapseWhitespaceOption(string, false);
    }

    /**
     * Takes a string and converts all whitespace intervals to a single space
     * ' '. If the string has whitespace as first or last char, these will be
     * left or trimmed, depending on the option.
     */
    public static String collapseWhitespaceOption(String string, boolean trim) {
        // Any whitespace char triggers a rebuild, even a single plain space, so the result is a
        // new string whenever the input holds whitespace. Each run becomes one space. With trim,
        // that space is written only when text follows and something has already been written.
        // Example: " a  b " gives " a b " without trim and "a b" with trim.
        if (string != null) {
            int last = 0;
            int i = 0;
            StringBuilder newStr = null;
            int len = string.length();
            while (i < len) {
                char c = string.charAt(i);
                if (UCharacter.isWhitespace(c)) {
                    if (newStr == null) {
                        newStr = new StringBuilder(len);
                    }
                    if (last < i) {
                        newStr.append(string.substring(last, i));
                    }
                    // Advances i past the whole run, leaving it on the next non-whitespace char or
                    // at len.
                    while ((++i < len) && UCharacter.isWhitespace(string.charAt(i))) {
                        // Skip; comment to avoid SONAR issue
                    }

                    if ((trim == false) || ((i < len) && (newStr.length() > 0))) {
                        newStr.append(SPACE);
                    }
                    last = i;
                } else {
                    i++;
                }
            }
            if (newStr != null) {
                if (last < len) {
                    newStr.append(string.subSequence(last, i));
                }
                return newStr.toString();
            }
        }
        return string;
    }

    public static String charToString(char c) {
        return codePointToString(c);
    }

    /**
     * Returns interned strings for frequent characters.
     */
    public static String codePointToString(int codePoint) {
        // Matches the int against the char constants; anything else, including supplementary code
        // points, is built by ICU into a one- or two-char string.
        switch (codePoint) {
            case SPACE -> {
                return SPACE_STRING;
            }
            case NBSP -> {
                return NBSP_STRING;
            }
            case NEWLINE -> {
                return NEWLINE_STRING;
            }
            case CARRIAGE_RETURN -> {
                return CARRIAGE_RETURN_STRING;
            }
            case PILCROW -> {
                return PILCROW_STRING;
            }
            default -> {
                return UCharacter.toString(codePoint);
            }
        }
    }

    /**
     * A null buffer is returned as null, and times of zero or less appends nothing; the same
     * buffer is returned for chaining.
     */
    public static StringBuffer appendRepeated(StringBuffer stringBuffer, char character, int times) {
        if (stringBuffer != null) {
            for (int i = 0; i < times; i++) {
                stringBuffer.append(character);
            }
        }
        return stringBuffer;
    }

    /**
     * An IOException from the receiver stops the remaining appends and is dropped, so the caller
     * cannot tell how many copies were written.
     */
    public static void appendRepeatedTo(Appendable receiver, String str, int times) {
        if ((receiver != null) && (str != null)) {
            try {
                for (int i = 0; i < times; i++) {
                    receiver.append(str);
                }
            } catch (IOException ignored) {
            }
        }
    }

    public static String toTitleCase(String string) {
        return toTitleCaseWords(string, false);
    }

    /**
     * Words are found with a US word break iterator, and null becomes "". With onlyFirst false,
     * the TITLECASE_NO_LOWERCASE option leaves the rest of each word as it was, so "hello wORLD"
     * becomes "Hello WORLD". With onlyFirst true, the rest is lowercased, giving "Hello World".
     */
    public static String toTitleCaseWords(String string, boolean onlyFirst) {
        return UCharacter.toTitleCase(ULocale.US, toStringOrEmpty(string), BreakIterator.getWordInstance(ULocale.US), (onlyFirst ? 0 : UCharacter.TITLECASE_NO_LOWERCASE));
    }

    public static String toLowerCaseDefault(String string) {
        return toLowerCaseLocale(string, null);
    }

    /**
     * A null locale falls back to US, and empty or null strings come back unchanged.
     */
    public static String toLowerCaseLocale(String string, ULocale locale) {
        if (isEmpty(string)) {
            return string;
        }
        if (locale == null) {
            locale = ULocale.US;
        }
        String result = UCharacter.toLowerCase(locale, string);
        // This works almost always, except when a character in the string
        // maps to more than one code point after lowercasing.
        if (codePointLength(result) != codePointLength(string)) {
            final ULocale fLocale = locale;
            // The fallback maps each code point on its own. It keeps the full locale mapping when
            // that yields one code point and otherwise uses ICU's single code point mapping, so
            // the result keeps the input's code point count. Example: U+0130 lowercases under US
            // rules to "i" plus a combining dot, two code points, so this path gives plain "i"
            // instead.
            result = string.codePoints().mapToObj(cp -> {
                String str = UCharacter.toLowerCase(fLocale, UCharacter.toString(cp));
                if (codePointLength(str) == 1) {
                    return str;
                } else {
                    return UCharacter.toString(UCharacter.toLowerCase(cp));
                }
            }).collect(Collectors.joining());
        }
        return result;
    }

    /**
     * A surrogate pair counts as one; the argument must not be null.
     */
    public static int codePointLength(CharSequence string) {
        return UCharacter.codePointCount(string, 0, string.length());
    }

    /**
     * Converts a camel case name to a hyphenated lower case name.
     */
    public static final String toHyphenated(String string, boolean strict) {
        // Null or empty input is returned as is.
        if (isEmpty(string)) {
            return string;
        }
        if ((strict == false) && (string.length() == 1)) {
            return string.toLowerCase();
        }
        StringBuilder builder = null;
        for (int i = 0; i < string.length(); i++) {
            char c = string.charAt(i);
            // In non-strict mode any hyphen means the input is just lowercased as a whole. In
            // strict mode a hyphen followed by a lowercase letter makes the result null, and any
            // other hyphen is copied only once the builder has started.
            if (c == '-') {
                if (strict == false) {
                    return string.toLowerCase();
                }
                if ((i + 1 < string.length()) && Character.isLowerCase(string.charAt(i + 1))) {
                    return null;
                }
                if (builder != null) {
                    builder.append("-");
                }
            } else if (Character.isUpperCase(c)) {
                if (builder == null) {
                    builder = new StringBuilder(string.length());
                    builder.append(string.substring(0, i).toLowerCase());
                }
                builder.append("-");
                builder.append(Character.toLowerCase(c));
            } else {
                if (builder != null) {
                    builder.append(c);
                }
            }
        }
        if (builder != null) {
            String result = builder.toString();
            // In non-strict mode, names with the "ro-" prefix get a leading hyphen
            if ((strict == false) && (result.length() > 3) && result.startsWith("ro-")) {
                // Example: "roFoo" first becomes "ro-foo" and then "-ro-foo".
                result = "-" + result;
            }
            return result;
        }

        // No capital was found, so only the case changes.
        return string.toLowerCase();
    }

    /**
     * Converts a hyphenated name to camel case.
     */
    public static final String toCamelCase(String string, boolean includeLeadHyphen) {
        if (isEmpty(string)) {
            return string;
        }
        if (string.length() == 1) {
            return string.toLowerCase();
        }
        StringBuilder builder = null;
        for (int i = 0; i < string.length(); i++) {
            char c = string.charAt(i);
            if (c == '-') {
                if (builder == null) {
                    builder = new StringBuilder(string.length());
                    builder.append(string.substring(0, i).toLowerCase());

                }
                // A hyphen at the very start capitalizes the next letter only with
                // includeLeadHyphen and is otherwise dropped, so "-moz-x" gives "mozX" without the
                // option and "MozX" with it. A hyphen not followed by a letter is kept only with
                // includeLeadHyphen, so "a-1" gives "a1" or "a-1".
                if ((i + 1 < string.length()) && Character.isLetter(string.charAt(i + 1)) && (includeLeadHyphen || (builder.length() > 0))) {
                    builder.append(Character.toUpperCase(string.charAt(i + 1)));
                    i++;
                } else if (includeLeadHyphen) {
                    builder.append("-");
                }
            } else {
                if (builder != null) {
                    builder.append(Character.toLowerCase(c));
                }
            }
        }
        return (builder != null) ? builder.toString() : string.toLowerCase();
    }

    /**
     * Line breaks are removed first, then each double quote gets a backslash, so a"b becomes a\"b.
     * The regex replacement needs the doubled escaping to emit one literal backslash. Null input
     * is not allowed.
     */
    public static String escapeQuotes(String string) {
        return replaceLineBreaks(string, "").replaceAll("\"", "\\\\\"");
    }

    public static String collapseSpaces(String str) {
        // Java's \s without the Unicode flag covers only ASCII whitespace, so a no-break space
        // survives here, unlike collapseWhitespace, which uses ICU's test. Leading and trailing
        // runs also become one space, and str must be non-null.
        return str.replaceAll("\\s+", " ");
    }

    public static int indexOfString(CharSequence sequence, int fromIndex, String pattern, boolean ignoreCase) {
        return indexOfStringWithOptions(sequence, fromIndex, pattern, ignoreCase, false);
    }

    /**
     * Scans naively from fromIndex, comparing each char through charsMatchWithOptions and moving
     * on by one position after a mismatch. An empty pattern gives -1, not fromIndex. Stopping at
     * len - patternLen keeps the inner loop inside the sequence, and a pattern longer than the
     * text never enters the loop.
     */
    public static int indexOfStringWithOptions(CharSequence sequence, int fromIndex, String pattern, boolean ignoreCase, boolean dropAccents) {
        if ((sequence == null) || (pattern == null) || (fromIndex < 0)) {
            return -1;
        }
        int len = sequence.length();
        int patternLen = pattern.length();
        if ((len <= 0) || (patternLen <= 0)) {
            return -1;
        }
        int max = len - patternLen;
        search:
        while (fromIndex <= max) {
            if (charsMatchWithOptions(sequence.charAt(fromIndex), pattern.charAt(0), ignoreCase, dropAccents)) {
                for (int i = 1; i < pattern.length(); i++) {
                    if (charsMatchWithOptions(sequence.charAt(fromIndex + i), pattern.charAt(i), ignoreCase, dropAccents) == false) {
                        fromIndex++;
                        continue search;
                    }
                }
                return fromIndex;
            } else {
                fromIndex++;
            }
        }
        return -1;
    }

    /**
     * Compares char by char with charsMatch, so ignoreCase uses ICU case folding; a fromIndex at
     * or past the end gives -1.
     */
    public static int indexOfChar(CharSequence sequence, int fromIndex, char c, boolean ignoreCase) {
        if ((sequence == null) || (fromIndex < 0)) {
            return -1;
        }
        int len = sequence.length();
        if (len <= 0) {
            return -1;
        }
        int max = len - 1;
        while (fromIndex <= max) {
            if (charsMatch(sequence.charAt(fromIndex), c, ignoreCase)) {
                return fromIndex;
            }
            fromIndex++;
        }
        return -1;
    }

    /**
     * A fromIdx past the end simply finds nothing and gives -1.
     */
    public static int indexOfMatching(CharSequence sequence, int fromIdx, TextUtils.CharPredicate condition) {
        if ((sequence == null) || (condition == null) || (fromIdx < 0)) {
            return -1;
        }
        int len = sequence.length();
        for (int i = fromIdx; i < len; i++) {
            if (condition.matches(sequence.charAt(i))) {
                return i;
            }
        }
        return -1;
    }

    public static int indexOfStringSimple(CharSequence sequence, int fromIndex, String pattern, boolean ignoreCase) {
        return indexOfString(sequence, fromIndex, pattern, ignoreCase);
    }

    /**
     * fromIndex is the last start allowed, and values above len - patternLen are pulled down to
     * it: with len 10, a 3-char pattern and fromIndex 10, the search starts at 7. A fromIndex
     * beyond len gives -1. Each candidate start moves back by one after a mismatch.
     */
    public static int lastIndexOfStringWithOptions(CharSequence sequence, int fromIndex, String pattern, boolean ignoreCase, boolean dropAccents) {
        if ((sequence == null) || (pattern == null) || (fromIndex < 0)) {
            return -1;
        }
        int len = sequence.length();
        int patternLen = pattern.length();
        if ((len <= 0) || (patternLen <= 0) || (fromIndex > len)) {
            return -1;
        }
        int half = len - patternLen;
        if (fromIndex > half) {
            fromIndex = half;
        }
        search:
        while (fromIndex >= 0) {
            if (charsMatchWithOptions(sequence.charAt(fromIndex), pattern.charAt(0), ignoreCase, dropAccents)) {
                for (int i = 1; i < pattern.length(); i++) {
                    if (charsMatchWithOptions(sequence.charAt(fromIndex + i), pattern.charAt(i), ignoreCase, dropAccents) == false) {
                        fromIndex--;
                        continue search;
                    }
                }
                return fromIndex;
            } else {
                fromIndex--;
            }
        }
        return -1;
    }

    /**
     * Unlike String.lastIndexOf, a fromIndex at or past the end is not clamped but gives -1.
     */
    public static int lastIndexOfChar(CharSequence sequence, int fromIndex, char c, boolean ignoreCase) {
        if ((sequence == null) || (fromIndex < 0)) {
            return -1;
        }
        int len = sequence.length();
        if ((len <= 0) || (fromIndex > len - 1)) {
            return -1;
        }
        while (fromIndex >= 0) {
            if (charsMatch(sequence.charAt(fromIndex), c, ignoreCase)) {
                return fromIndex;
            }
            fromIndex--;
        }
        return -1;
    }

    /**
     * Same rule as lastIndexOfChar: fromIndex must lie inside the sequence.
     */
    public static int lastIndexOfMatching(CharSequence sequence, int fromIndex, TextUtils.CharPredicate condition) {
        if ((sequence == null) || (condition == null) || (fromIndex < 0) || (fromIndex >= sequence.length())) {
            return -1;
        }
        while (fromIndex >= 0) {
            if (condition.matches(sequence.charAt(fromIndex))) {
                return fromIndex;
            }
            fromIndex--;
        }
        return -1;
    }

    /**
     * Returns the first index at or after fromIndex whose character does not match the condition.
     */
    public static int skipMatching(CharSequence sequence, int fromIndex, TextUtils.CharPredicate condition) {
        // Invalid arguments return fromIndex unchanged; when every char to the end matches, the
        // result is the sequence length.
        if ((sequence != null) && (fromIndex >= 0) && (condition != null)) {
            int len = sequence.length();
            while (fromIndex < len) {
                if (condition.matches(sequence.charAt(fromIndex)) == false) {
                    break;
                }
                fromIndex++;
            }
        }
        return fromIndex;
    }

    /**
     * The span starts at the first match at or after fromIdx and runs to the end of that matching
     * run. Example: "ab  cd" with IS_SPACE from 0 gives index 2, count 2. When reUse is given, it
     * is filled in and returned, so the caller gets that same object back.
     */
    public static TextSpan matchSpanForward(CharSequence sequence, int fromIdx, TextUtils.CharPredicate condition, TextSpan reUse) {
        if ((sequence == null) || (condition == null)) {
            return null;
        }
        int idx1st = indexOfMatching(sequence, fromIdx, condition);
        if (idx1st == -1) {
            return null;
        }
        int idxAfter = skipMatching(sequence, idx1st + 1, condition);
        if (reUse == null) {
            reUse = new TextSpan();
        }
        reUse.index = idx1st;
        reUse.count = idxAfter - idx1st;
        return reUse;
    }

    /**
     * Finds the last match at or before fromIdx and extends the run backward only, so matching
     * chars after fromIdx are left out. Example: in "a   b" (three spaces) with IS_SPACE from 2,
     * the span is index 1, count 2.
     */
    public static TextSpan matchSpanBackward(CharSequence sequence, int fromIdx, TextUtils.CharPredicate condition, TextSpan reUse) {
        if ((sequence == null) || (condition == null)) {
            return null;
        }
        int idx1st = lastIndexOfMatching(sequence, fromIdx, condition);
        if (idx1st == -1) {
            return null;
        }
        int idxFirst = skipMatchingBackward(sequence, idx1st, condition);
        if (reUse == null) {
            reUse = new TextSpan();
        }
        reUse.index = idxFirst;
        reUse.count = (idx1st - idxFirst) + 1;
        return reUse;
    }

    public static boolean matchesChar(char c, TextUtils.CharPredicate condition) {
        return (condition != null) && condition.matches(c);
    }

    /**
     * Returns true only for a non-empty sequence whose characters all match.
     */
    public static boolean allMatch(CharSequence sequence, TextUtils.CharPredicate condition) {
        if ((sequence != null) && (condition != null)) {
            int len = sequence.length();
            if (len > 0) {
                for (int i = 0; i < len; i++) {
                    if (condition.matches(sequence.charAt(i)) == false) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Empty or null input gives false.
     */
    public static boolean anyMatch(CharSequence sequence, TextUtils.CharPredicate condition) {
        if ((sequence != null) && (condition != null)) {
            for (int i = 0, len = sequence.length(); i < len; i++) {
                if (condition.matches(sequence.charAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Moves backward from fromIdx while the preceding character matches the condition.
     */
    public static int skipMatchingBackward(CharSequence sequence, int fromIdx, TextUtils.CharPredicate condition) {
        if ((sequence != null) && (condition != null) && (fromIdx <= sequence.length())) {
            while (fromIdx > 0) {
                if (condition.matches(sequence.charAt(fromIdx - 1)) == false) {
                    break;
                }
                fromIdx--;
            }
        }
        return fromIdx;
    }

    /**
     * Null entries never match, because equalsNullSafe rejects nulls.
     */
    public static boolean arrayContains(String[] strings, String str, boolean ignoreCase) {
        if ((strings != null) && (str != null)) {
            for (String arrayStr : strings) {
                if (equalsNullSafe(str, arrayStr, ignoreCase)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * pos may equal the length. The span covers the line holding pos without its '\n'. Only '\n'
     * ends a line, so a '\r' stays inside the span, and a pos on a '\n' returns the line before
     * it. Example: "ab\ncd" at pos 4 gives index 3, count 2.
     */
    public static TextSpan lineSpan(CharSequence string, int pos) {
        if ((string == null) || (pos < 0) || (pos > string.length())) {
            return null;
        }
        int start, end;
        for (start = pos; start > 0; start--) {
            if (string.charAt(start - 1) == NEWLINE) {
                break;
            }
        }

        for (end = pos; end < string.length(); end++) {
            if (string.charAt(end) == NEWLINE) {
                break;
            }
        }

        return new TextSpan(start, end - start);
    }

    /**
     * setText replaces the iterator's text and position, so a shared iterator is changed by this
     * call. following(pos) moves to the first boundary after pos, and stepping back then forward
     * gives the segment containing pos. A pos at the end is moved onto the last char so a caret
     * after the final word still finds it. Segments holding only whitespace give null.
     */
    public static TextSpan wordSpan(CharSequence string, int pos, BreakIterator boundaryIter) {
        if ((string == null) || (pos < 0) || (boundaryIter == null)) {
            return null;
        }
        String text = string.toString();
        int end, start, len = text.length();
        if (pos <= len && len > 0) {
            boundaryIter.setText(text);
            if (pos == len) {
                pos = len - 1;
            }
            boundaryIter.following(pos);

            // Find the word that contains pos, or rather one of
            // the boundaries
            start = boundaryIter.previous();
            end = boundaryIter.next();

            // Only return the span if it contains more than whitespace
            for (int i = start; i < end; i++) {
                if (isWhitespaceOrNbsp(text.charAt(i)) == false) {
                    return new TextSpan(start, end - start);
                }
            }
        }
        return null;
    }

    public static TextSpan wordAt(CharSequence string, int pos) {
        // A new default-locale word iterator is created on each call.
        return wordSpan(string, pos, BreakIterator.getWordInstance());
    }

    /**
     * Narrowing to the line first keeps the boundary search inside it, with positions converted to
     * line-relative and back. The end is the next boundary after pos, and the start is the
     * boundary before that end, both found by the paragraph helpers. An empty line gives a
     * zero-length span at its start.
     */
    public static TextSpan wordSpanOf(CharSequence string, int pos, BreakIterator boundaryIter) {
        if ((string == null) || (pos < 0) || (pos > string.length()) || (boundaryIter == null)) {
            return null;
        }
        // Find the current line
        TextSpan lineSpan = lineSpan(string, pos);
        if (lineSpan != null) {
            String text = string.subSequence(lineSpan.index, lineSpan.getEnd()).toString();
            // Line was empty
            if (text.length() == 0) {
                return new TextSpan(lineSpan.index, 0);
            }
            int end = nextParagraphBoundaryWith(text, pos - lineSpan.index, boundaryIter);
            int begin = previousParagraphBoundaryWith(text, end, boundaryIter);
            return new TextSpan(lineSpan.index + begin, end - begin);
        }
        return null;
    }

    /**
     * Same line narrowing as wordSpanOf but with the sentence helpers, so a span never crosses a
     * '\n'. An empty line yields a zero-length span because both helpers return pos for empty
     * text.
     */
    public static TextSpan sentenceSpan(CharSequence string, int pos, BreakIterator boundaryIter) {
        if ((string == null) || (pos < 0) || (pos > string.length()) || (boundaryIter == null)) {
            return null;
        }
        // Find the current line
        TextSpan lineSpan = lineSpan(string, pos);
        if (lineSpan != null) {
            String text = string.subSequence(lineSpan.index, lineSpan.getEnd()).toString();
            int end = nextSentenceBoundary(text, pos - lineSpan.index, boundaryIter);
            int begin = previousSentenceBoundary(text, end, boundaryIter);
            return new TextSpan(lineSpan.index + begin, end - begin);
        }
        return null;
    }

    /**
     * before selects previousParagraphBoundaryWith; otherwise nextParagraphBoundaryWith is used.
     */
    public static int boundaryBefore(CharSequence sequence, int fromIndex, BreakIterator boundaryIter, boolean before) {
        return (before) ? previousParagraphBoundaryWith(sequence, fromIndex, boundaryIter) : nextParagraphBoundaryWith(sequence, fromIndex, boundaryIter);
    }

    /**
     * before selects previousSentenceBoundary; otherwise nextSentenceBoundary is used.
     */
    public static int boundaryAfter(CharSequence sequence, int fromIndex, BreakIterator boundaryIter, boolean before) {
        return (before) ? previousSentenceBoundary(sequence, fromIndex, boundaryIter) : nextSentenceBoundary(sequence, fromIndex, boundaryIter);
    }

    public static int nextParagraphBoundaryWith(CharSequence sequence, int pos, BreakIterator boundaryIter) {
        // Invalid input or empty text gives pos back unchanged, and pos at the end gives the
        // length.
        if ((sequence == null) || (pos < 0) || (pos > sequence.length()) || ((sequence.length() <= 0))) {
            return pos;
        }
        int len = sequence.length();
        if (pos < len) {
            boundaryIter.setText(new CharSequenceIterator(sequence));
            boundaryIter.following(pos);

            int start = boundaryIter.previous();
            int end = boundaryIter.next();

            // Walks the segments from the one containing pos. It returns the start of the first
            // later segment holding non-whitespace, or the first position after pos that is a '\n'
            // or follows one, whichever is met first, and the length if neither turns up. Example
            // with a word iterator: "ab  cd" at pos 0 gives 4, the start of "cd", after the
            // whitespace is passed over.
            while (end != BreakIterator.DONE) {
                // Check if the current word has more than just spaces
                if (start > pos) {
                    boolean isSpace = true;
                    for (int i = start; i < end; i++) {
                        if (isWhitespaceOrNbsp(sequence.charAt(i)) == false) {
                            isSpace = false;
                            break;
                        }
                    }
                    if (isSpace == false) {
                        return start;
                    }
                }
                // Seek the current word for a newline
                for (int i = start; i < end; i++) {
                    if (((sequence.charAt(i) == NEWLINE)
                            || ((i > 0) && (sequence.charAt(i - 1) == NEWLINE)))
                            && (i > pos)) {
                        return i;
                    }
                }
                start = end;
                end = boundaryIter.next();
            }
        }
        return len;
    }

    public static int nextParagraphBoundary(CharSequence sequence, int pos) {
        // Uses a fresh default-locale word iterator, so the segments examined are words.
        return nextParagraphBoundaryWith(sequence, pos, BreakIterator.getWordInstance());
    }

    /**
     * Just the iterator's next boundary after pos, or the length when there is none; invalid input
     * gives pos back.
     */
    public static int nextSentenceBoundary(CharSequence sequence, int pos, BreakIterator boundaryIter) {
        if ((sequence == null) || (pos < 0) || (pos > sequence.length()) || ((sequence.length() <= 0))) {
            return pos;
        }
        int len = sequence.length();
        if (pos < len) {
            boundaryIter.setText(new CharSequenceIterator(sequence));
            int end = boundaryIter.following(pos);
            if (end != BreakIterator.DONE) {
                return end;
            }
        }
        return len;
    }

    /**
     * Mirror of nextParagraphBoundaryWith. It starts from the segment around pos, or from the last
     * segment when pos is the length, and walks backward. It returns the start of the nearest
     * segment before pos holding non-whitespace, or the last position before pos that is a '\n' or
     * follows one, and 0 when nothing is found. Example: "ab  cd" gives 4 at pos 6 and 0 at pos 4.
     */
    public static int previousParagraphBoundaryWith(CharSequence sequence, int pos, BreakIterator boundaryIter) {
        if ((sequence == null) || (pos < 0) || (pos > sequence.length()) || ((sequence.length() <= 0))) {
            return pos;
        }
        int start, end, len = sequence.length();
        if (pos > 0) {
            boundaryIter.setText(new CharSequenceIterator(sequence));
            // preceding followed by next and previous leaves start before pos and end at or after
            // it.
            if (pos < len) {
                boundaryIter.preceding(pos);
                end = boundaryIter.next();
                start = boundaryIter.previous();
            } else {
                end = boundaryIter.last();
                start = boundaryIter.previous();
            }
            while (start != BreakIterator.DONE) {
                if (start < pos) {
                    boolean isSpace = true;
                    for (int i = start; i < end; i++) {
                        if (isWhitespaceOrNbsp(sequence.charAt(i)) == false) {
                            isSpace = false;
                            break;
                        }
                    }
                    if (isSpace == false) {
                        return start;
                    }
                }
                // Scanned from the segment end backward, so the newline nearest pos is found
                // first.
                for (int i = end - 1; i >= start; i--) {
                    if (((sequence.charAt(i) == NEWLINE)
                            || (i > 0) && (sequence.charAt(i - 1) == NEWLINE))
                            && (i < pos)) {
                        return i;
                    }
                }
                end = start;
                start = boundaryIter.previous();
            }
        }
        return 0;
    }

    public static int previousParagraphBoundary(CharSequence sequence, int pos) {
        return previousParagraphBoundaryWith(sequence, pos, BreakIterator.getWordInstance());
    }

    /**
     * Returns 0 when pos is 0 or no earlier boundary exists; invalid input gives pos back.
     */
    public static int previousSentenceBoundary(CharSequence sequence, int pos, BreakIterator boundaryIter) {
        if ((sequence == null) || (pos < 0) || (pos > sequence.length()) || ((sequence.length() <= 0))) {
            return pos;
        }
        int len = sequence.length();
        if (pos > 0) {
            boundaryIter.setText(new CharSequenceIterator(sequence));
            int end = adjustBoundary(boundaryIter, pos, len);
            if (end != BreakIterator.DONE) {
                return end;
            }
        }
        return 0;
    }

    /**
     * At the very end, the boundary is sought before the last char rather than at the length, so
     * the result is never the length itself; len - 1 is used directly when it already is a
     * boundary. Elsewhere it is the last boundary before pos.
     */
    private static final int adjustBoundary(BreakIterator boundaryIter, int pos, int len) {
        if (pos == len) {
            if (boundaryIter.isBoundary(len - 1)) {
                return len - 1;
            }
            return boundaryIter.preceding(len - 1);
        }

        return boundaryIter.preceding(pos);
    }

    /**
     * Each element goes through String.valueOf, so null elements appear as "null".
     */
    public static String join(String separator, Object... objects) {
        return join(separator, Arrays.asList(objects));
    }

    public static String join(String separator, Iterable<?> iterable) {
        return StreamSupport.stream(iterable.spliterator(), false).map(String::valueOf).collect(Collectors.joining(separator));
    }

    /**
     * Steps forward to the next boundary and back again, and pos counts only when the step back
     * lands on it. Example: in "ab  cd", positions 0 and 4 are boundaries, while 1 and 2 are not,
     * because the step back from 4 lands on 0.
     */
    public static boolean isWordBoundary(CharSequence sequence, int pos, BreakIterator boundaryIter) {
        int posWordStart = nextParagraphBoundaryWith(sequence, pos, boundaryIter);
        int posWordEnd = previousParagraphBoundaryWith(sequence, posWordStart, boundaryIter);
        return pos == posWordEnd;
    }

    /**
     * The char at pos itself is not examined; scanning starts just before it and skips whitespace
     * and no-break spaces. Reaching '\n', '.', '?', '!' or the start of the text gives true, and
     * any other char gives false. Example: in "Hi. there", pos 4 sees a space and then '.', so the
     * result is true.
     */
    public static final boolean isSentenceStart(CharSequence sequence, int pos) {
        pos--;
        while (pos >= 0) {
            char c = sequence.charAt(pos--);
            switch (c) {
                case NEWLINE:
                case '.':
                case '?':
                case '!':
                    return true;
            }
            if (isWhitespaceOrNbsp(c) == false) {
                return false;
            }
        }
        return true;
    }

    /**
     * Unlike the rest of the class, this needs an instance; the TextDiff is computed in its
     * constructor.
     */
    public TextDiff diff(CharSequence left, CharSequence right) {
        return new TextDiff(left, right);
    }

    /**
     * Each char of delimeters is a separator, and empty tokens are never produced. No tokens, or a
     * null argument, gives null rather than EMPTY_ARRAY.
     */
    public static String[] splitTokens(String string, String delimeters) {
        if ((string != null) && (delimeters != null)) {
            StringTokenizer tokenizer = new StringTokenizer(string, delimeters);
            int count = tokenizer.countTokens();
            if (count > 0) {
                String[] tokens = new String[count];
                for (int i = 0; i < tokens.length; i++) {
                    tokens[i] = tokenizer.nextToken();
                }
                return tokens;
            }
        }
        return null;
    }

    /**
     * Checks whether the character at the index lies in a fixed set of combining ranges.
     */
    public final static boolean isCombiningAt(String string, int i) {
        // The chained comparisons form nested ranges, and each later range is reached only after c
        // passes the lower bound before it. In the last range only even values count, plus one
        // single value. i must be a valid index.
        char c = string.charAt(i);
        return c >= 0x0483 && (c <= 0x0486 || c >= 0x06D6 && (c <= 0x06ED
                && c != 0x06DB && c != 0x06DD && c != 0x06E9 || c >= 0x20D0 && (c
                <= 0x20DC || c == 0x20E1 || c >= 0x302A && (c <= 0x302D || c >= 0x3099
                && (c <= 0x309A || c >= 0xFC5E && (c <= 0xFC63 || c >= 0xFE20 && (c
                <= 0xFE23 || c >= 0xFE70 && (c <= 0xFE7E && c % 2 == 0 || c == 0xFFFC))))))));
    }

    /**
     * Returns whether the code point is an invisible, ignorable character.
     */
    public static boolean isInvisible(int ch) {

        // The nested thresholds split the tested values into four groups, so each call makes only
        // a few comparisons. The int parameter lets values above the 16-bit range, tested in the
        // last group, be matched; removeInvisible passes full code points through removeMatching
        // so they can be seen. The first group includes SOFT_HYPHEN.
        if (ch < 0xFE00) {

            if (ch < 0x200B) {

                return ((ch == 0x00AD)
                        || (ch == 0x034F)
                        || (ch == 0x061C)
                        || ((ch >= 0x115F) && (ch <= 0x1160))
                        || ((ch >= 0x17B4) && (ch <= 0x17B5))
                        || ((ch >= 0x180B) && (ch <= 0x180E)));

            } else {

                return ((ch <= 0x200F)
                        || ((ch >= 0x202A) && (ch <= 0x202E))
                        || ((ch >= 0x2060) && (ch <= 0x206F))
                        || (ch == 0x3164));
            }

        } else {

            if (ch < 0x1BCA0) {

                return ((ch <= 0xFE0F)
                        || (ch == 0xFEFF)
                        || (ch == 0xFFA0)
                        || ((ch >= 0xFFF0) && (ch <= 0xFFF8)));

            } else {
                return ((ch <= 0x1BCA3)
                        || ((ch >= 0x1D173) && (ch <= 0x1D17A))
                        || ((ch >= 0xE0000) && (ch <= 0xE0FFF)));
            }
        }
    }

    /**
     * Returns the input itself when nothing invisible is present.
     */
    public final static String removeInvisible(String string) {
        return removeMatching(string, TextUtils::isInvisible);
    }

    public static String describeException(Throwable ex) {
        return describeExceptionWith(ex, false, null);
    }

    /**
     * Describes an exception, either by its class name or by its simple name
     * split into words, optionally followed by its message.
     */
    public static String describeExceptionWith(Throwable ex, boolean simpleName, String cause) {
        String description;
        String name = ex.getClass().getName();
        if ((simpleName == false)
                || ((ex instanceof IOException) && name.startsWith("java."))
                || (ex instanceof ConnectionSecurityException)) {
            description = ex.getClass().getSimpleName();
            // to drops a trailing "Exception" and points at the last kept char, which is appended
            // after the loop. Example: "FileNotFoundException" has length 21, so to is 11, the
            // final 'd' of "FileNotFound".
            int to = description.endsWith("Exception") && description.length() > "Exception".length() ? description.length() - "Excpetion".length() - 1 : description.length() - 1;
            StringBuilder builder = new StringBuilder(to * 2);
            char first = description.charAt(0);
            boolean wasCapped = false;
            boolean isCapped = Character.isUpperCase(first);
            // Each char is appended one step behind while the next char is inspected. A capital
            // followed by lowercase starts a lowercased word with a space, and a capital after a
            // non-capital starts an uppercase run with a space. So "FileNotFound" gives "file not
            // found", "SSLHandshake" gives "SSL handshake", and "IO" stays "IO".
            for (int i = 0; i < to; i++) {
                char next = description.charAt(i + 1);
                boolean nextCap = Character.isUpperCase(next);
                if (isCapped) {
                    if (nextCap == false) {
                        builder.append(' ');
                        first = Character.toLowerCase(first);
                    } else {
                        if (wasCapped == false) {
                            builder.append(' ');
                        }
                    }
                }
                builder.append(first);
                wasCapped = isCapped;
                isCapped = nextCap;
                first = next;
            }
            builder.append(description.charAt(to));
            // The leading space written before the first word is dropped.
            description = builder.substring((builder.charAt(0) == ' ') ? 1 : 0);
        } else {
            description = name;
        }
        if (cause != null) {
            String message = ex.getMessage();
            if (isEmpty(message) == false) {
                description += cause + message;
            }
        }
        return description;
    }

    /**
     * Shorten a string with '...' in the middle
     */
    public static String abbreviateMiddle(String string, int maxLen) {
        // maxLen is raised to at least 10. The head keeps maxLen / 2 - 1 chars and the tail gets
        // what is left after the three dots, so the result is exactly maxLen long: with maxLen 10,
        // a 20-char string keeps 4 head chars, "..." and 3 tail chars.
        maxLen = Math.max(maxLen, 10);
        if (string.length() <= maxLen) {
            return string;
        }
        int half = (maxLen / 2) - 1;
        return string.substring(0, half) + "..." + string.substring(string.length() - (maxLen - half - 3));
    }

    /**
     * The preferred quote is tried first, then the other one, then a backtick; when all three
     * occur in the string, it is wrapped in ">" and "<". The content is never escaped, and string
     * must be non-null.
     */
    public static String quoteString(String string, boolean preferSingle) {
        if (preferSingle) {
            if (string.contains("'") == false) {
                return "'" + string + "'";
            }
            if (string.contains("\"") == false) {
                return "\"" + string + "\"";
            }
        } else {
            if (string.contains("\"") == false) {
                return "\"" + string + "\"";
            }
            if (string.contains("'") == false) {
                return "'" + string + "'";
            }
        }
        if (string.contains("`") == false) {
            return "`" + string + "`";
        }

        return ">" + string + "<";
    }

    public static String pluralS(int count) {
        return pluralSuffix("s", count);
    }

    public static String pluralSuffix(String suffix, int count) {
        return selectPlural("", suffix, count);
    }

    public static String selectPlural(String singular, String plural, int count) {
        // Only 1 and -1 take the singular, so zero is plural: pluralS(0) gives "s" and pluralS(1)
        // gives "".
        return ((count == 1) || (count == -1)) ? singular : plural;
    }

    /**
     * Null or empty input gives 0.
     */
    public static int countChar(String string, char c) {
        if (isEmpty(string)) {
            return 0;
        }
        int count = 0;
        for (int i = 0; i < string.length(); i++) {
            if (string.charAt(i) == c) {
                count++;
            }
        }
        return count;
    }

    // Base64 stuff

    public static String base64Encode(byte[] original) {
        // Uses the standard Base64 alphabet with padding; null stays null.
        if (original == null) {
            return null;
        }
        return Base64.getEncoder().encodeToString(original);
    }

    /**
     * The basic decoder throws IllegalArgumentException on chars outside the alphabet, line breaks
     * included.
     */
    public static byte[] base64Decode(String encoded) {
        if (encoded == null) {
            return null;
        }
        return Base64.getDecoder().decode(encoded);
    }

    public static String decodeHtmlEntities(String text) {
        if (isEmpty(text)) {
            return text;
        }
        // ENTITY_PATTERN uses \w+, so hex forms such as "&#x41;" match as well. Text outside
        // matches, and unknown entities, are kept as they are.
        Matcher matcher = ENTITY_PATTERN.matcher(text);
        if (matcher.find()) {
            // Each decoded entity goes through quoteReplacement, so a '$' or '\' in it is copied
            // literally instead of being read as a group reference; appendReplacement also copies
            // the text between matches.
            StringBuffer result = new StringBuffer();
            do {
                matcher.appendReplacement(result, Matcher.quoteReplacement(decodeEntity(matcher.group())));
            } while (matcher.find());
            matcher.appendTail(result);
            return result.toString();
        }

        return text;
    }

    /**
     * Works with or without the surrounding '&' and ';'. Unknown names and unparsable numbers come
     * back as the original entity string.
     */
    public static String decodeEntity(String entity) {
        if (isEmpty(entity)) {
            return entity;
        }

        String result = entity;

        // Trim surrounding ampersand and semicolon
        if (result.startsWith("&") && result.endsWith(";")) {
            result = result.substring(1, result.length() - 1);
        }

        // Numeric entities (#ddddd; or #xhhhh;)
        if (result.startsWith("#")) {
            try {
                int offset = 1;
                int base = 10;
                // Example: "&#65;" and "&#x41;" both give "A", and an upper-case X works too. A
                // failed parse returns the entity unchanged.
                if ((result.length() > 1) && ("x".equalsIgnoreCase(result.substring(1, 2)))) {
                    offset = 2;
                    base = 16;
                }
                int value = Integer.parseInt(result.substring(offset), base);
                result = UCharacter.toString(value);
            } catch (Exception e) {
                return entity;
            }

            return result;
        }
        // Try various combinations of upper- and lowercase
        Map<String, String> nameToChar = HtmlEntities.getNameToCharTable();
        // Exact case match
        String char1 = nameToChar.get(result);
        // Direct lookups run from the exact name through several fixed case forms, so a name that
        // differs only in case from another entry resolves to its exact entry first.
        if (char1 != null) {
            return char1;
        }
        // First character unchanged, rest lower case
        String char2 = nameToChar.get(result.substring(0, 1) + result.substring(1).toLowerCase());
        if (char2 != null) {
            return char2;
        }
        // All lower case
        String char3 = nameToChar.get(result.toLowerCase());
        if (char3 != null) {
            return char3;
        }
        // All upper case
        String char4 = nameToChar.get(result.toUpperCase());
        if (char4 != null) {
            return char4;
        }
        // Capitalized
        char4 = nameToChar.get(result.substring(0, 1).toUpperCase() + result.substring(1).toLowerCase());
        if (char4 != null) {
            return char4;
        }
        // Everything fails?
        for (Map.Entry<String, String> entry : nameToChar.entrySet()) {
            // As a last resort, a linear case-insensitive pass over every entry finds names that
            // none of the fixed case forms produce.
            if (result.equalsIgnoreCase(entry.getKey())) {
                return entry.getValue();
            }
        }

        return entity; // give up!
    }

    // Tests the space separators: the view's callers ask whether a text ends in such a space.
    public static final boolean isNonSpacingMark(char c) {
        return UCharacter.getType(c) == UCharacter.SPACE_SEPARATOR;
    }

    // 8< --------------------------------------------------------------------

    public interface CharPredicate {

        /**
         * Tests a single UTF-16 char, so each half of a surrogate pair is tested on its own.
         */
        public boolean matches(char c);
    }

    // 8< --------------------------------------------------------------------

    public static class SpacePredicate implements CharPredicate {

        @Override
        public boolean matches(char c) {
            return c == SPACE;
        }
    }

    // 8< --------------------------------------------------------------------

    public static class NotSpacePredicate implements CharPredicate {

        @Override
        public boolean matches(char c) {
            return c != SPACE;
        }
    }

    // 8< --------------------------------------------------------------------

    public static class NbspPredicate implements CharPredicate {

        @Override
        public boolean matches(char c) {
            return c == NBSP;
        }
    }

    // 8< --------------------------------------------------------------------

    public static class NotNbspPredicate implements CharPredicate {

        @Override
        public boolean matches(char c) {
            return c != NBSP;
        }
    }

    // 8< --------------------------------------------------------------------

    public static class WhitespacePredicate implements CharPredicate {

        @Override
        public boolean matches(char c) {
            return UCharacter.isWhitespace(c);
        }
    }

    // 8< --------------------------------------------------------------------

    public static class NotWhitespacePredicate implements CharPredicate {

        @Override
        public boolean matches(char c) {
            return UCharacter.isWhitespace(c) == false;
        }
    }

    // 8< --------------------------------------------------------------------

    public static class NonSpacingMarkPredicate implements CharPredicate {

        @Override
        public boolean matches(char c) {
            // Accepts exactly what isWhitespaceOrNbsp accepts; NotNonSpacingMarkPredicate below is
            // its negation.
            return TextUtils.isWhitespaceOrNbsp(c);
        }
    }

    // 8< --------------------------------------------------------------------

    public static class NotNonSpacingMarkPredicate implements CharPredicate {

        @Override
        public boolean matches(char c) {
            return TextUtils.isWhitespaceOrNbsp(c) == false;
        }
    }

    // 8< --------------------------------------------------------------------

    public static class LetterPredicate implements CharPredicate {

        @Override
        public boolean matches(char c) {
            return UCharacter.isLetter(c);
        }
    }

    // 8< --------------------------------------------------------------------

    public static class NotLetterPredicate implements CharPredicate {

        @Override
        public boolean matches(char c) {
            return UCharacter.isLetter(c) == false;
        }
    }

    // 8< --------------------------------------------------------------------

    public static class DigitPredicate implements CharPredicate {

        @Override
        public boolean matches(char c) {
            return UCharacter.isDigit(c);
        }
    }

    // 8< --------------------------------------------------------------------

    public static class NotDigitPredicate implements CharPredicate {

        @Override
        public boolean matches(char c) {
            return UCharacter.isDigit(c) == false;
        }
    }

    // 8< --------------------------------------------------------------------

    public static class LetterOrDigitPredicate implements CharPredicate {

        @Override
        public boolean matches(char c) {
            return UCharacter.isLetterOrDigit(c);
        }
    }

    // 8< --------------------------------------------------------------------

    public static class NotLetterOrDigitPredicate implements CharPredicate {

        @Override
        public boolean matches(char c) {
            return UCharacter.isLetterOrDigit(c) == false;
        }
    }

    // 8< --------------------------------------------------------------------

    public final static class CharMatcher implements CharPredicate {

        /**
         * ch is used only when chars is null; a one-element array is folded into ch.
         */
        final private char ch;

        final private char[] chars;

        public CharMatcher(char c) {
            this.ch = c;
            this.chars = null;
        }

        /**
         * The array is stored without a copy, so later changes to it change what matches. An empty
         * array matches nothing, and a null array leaves ch at 0, matching only the char 0.
         */
        public CharMatcher(char[] chars) {
            if (chars != null) {
                if (chars.length == 1) {
                    this.ch = chars[0];
                    this.chars = null;
                } else {
                    this.chars = chars;
                    this.ch = 0;
                }
            } else {
                this.ch = 0;
                this.chars = null;
            }
        }

        @Override
        public boolean matches(char ch) {
            if (this.chars != null) {
                for (int i = 0, to = this.chars.length; i < to; i++) {
                    if (ch == this.chars[i]) {
                        return true;
                    }
                }
                return false;
            }

            return ch == this.ch;
        }
    }

    // 8< --------------------------------------------------------------------

    private static final class SecondaryCollatorHolder {

        /**
         * Built the first time this holder class is initialized, and frozen so it cannot be
         * modified after setup. Secondary strength ignores case but not accents.
         */
        static private final RuleBasedCollator collator;

        static {
            collator = (RuleBasedCollator) Collator.getInstance(ULocale.US);
            collator.setDecomposition(Collator.NO_DECOMPOSITION);
            collator.setStrength(Collator.SECONDARY);
            collator.freeze();
        }
    }

    // 8< --------------------------------------------------------------------

    private static final class PrimaryCollatorHolder {

        /**
         * Set up like the secondary holder, but primary strength ignores both case and accents.
         */
        static private final RuleBasedCollator collator;

        static {
            collator = (RuleBasedCollator) Collator.getInstance(ULocale.US);
            collator.setDecomposition(Collator.NO_DECOMPOSITION);
            collator.setStrength(Collator.PRIMARY);
            collator.freeze();
        }
    }

    // 8< --------------------------------------------------------------------

    public static class TextDiff {

        /**
         * Both difference fields stay empty strings until a comparison finds a difference.
         */
        private String leftDifference;

        private String rightDifference;

        /**
         * Stays -1 until a comparison with two non-null sides runs; 0 is also used for identical
         * input.
         */
        private int commonPrefixLength;

        public TextDiff() {
            super();
            reset();
        }

        public TextDiff(CharSequence left, CharSequence right) {
            super();
            compare(left, right);
        }

        private void reset() {
            leftDifference = "";
            rightDifference = "";
            commonPrefixLength = -1;
        }

        /**
         * Finds the longest common prefix, then trims a common suffix that cannot reach into the
         * prefix, and what lies between them on each side is the difference. Example: "abcXdef"
         * and "abcYYdef" give prefix 3, left "X" and right "YY"; "aa" and "aaa" give prefix 2,
         * left "" and right "a". With a null side nothing is computed and the prefix stays -1.
         */
        public void compare(CharSequence left, CharSequence right) {
            reset();
            if ((commonPrefixLength < 0) && (left != null) && (right != null)) {
                int leftLength = left.length();
                int rightLength = right.length();
                // Common prefix
                commonPrefixLength = 0;
                while ((commonPrefixLength < leftLength) && (commonPrefixLength < rightLength) && (left.charAt(commonPrefixLength) == right.charAt(commonPrefixLength))) {
                    commonPrefixLength++;
                }
                // Identical sequences leave both differences empty and report a prefix length of
                // 0, not their full length.
                if ((commonPrefixLength == leftLength) && (commonPrefixLength == rightLength)) {
                    // Inhibit other comparisons
                    commonPrefixLength = 0;
                    return;
                }
                // Common suffix
                while ((commonPrefixLength < leftLength) && (commonPrefixLength < rightLength) && (left.charAt(leftLength - 1) == right.charAt(rightLength - 1))) {
                    leftLength--;
                    rightLength--;
                }
                if ((commonPrefixLength >= 0) && leftLength > commonPrefixLength) {
                    leftDifference = left.subSequence(commonPrefixLength, leftLength).toString();
                }
                if ((commonPrefixLength >= 0) && rightLength > commonPrefixLength) {
                    rightDifference = right.subSequence(commonPrefixLength, rightLength).toString();
                }
            }
        }

        public String getLeftDifference() {
            return leftDifference;
        }

        public String getRightDifference() {
            return rightDifference;
        }

        public int getCommonPrefixLength() {
            return commonPrefixLength;
        }
    }

    // 8< --------------------------------------------------------------------

    /**
     * A CharSequence holding a single character.
     */
    public final static class SingleCharSequence implements CharSequence {

        final private char value;

        public SingleCharSequence(char value) {
            this.value = value;
        }

        /**
         * Every index returns the single value; the index is not checked.
         */
        @Override
        public char charAt(int index) {
            return value;
        }

        @Override
        public int length() {
            return 1;
        }

        /**
         * An empty range gives "", and any other range gives the whole sequence.
         */
        @Override
        public CharSequence subSequence(int start, int end) {
            return (start == end) ? "" : this;
        }

        @Override
        public String toString() {
            return value + "";
        }
    }
}
