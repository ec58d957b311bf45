/*
 * Decides whether and where words get hyphenated during text layout, using a pluggable
 * HyphenationProvider. It caches an active flag that is true only while the controller is enabled,
 * the mode is auto or always and a provider is set. setHyphenator and setMode recompute that flag
 * and refresh the view root, while enable and disable recompute it without a refresh. Layout code
 * asks shouldHyphenate or canHyphenate, then calls insertHyphen, computeFitLength or
 * measureHyphenatedWidth. Each of those strips non-letters from the word ends, looks up the
 * element's language through the style resolver and asks the provider for break points. The
 * remaining methods read hyphenation limits, the hyphen character and the resource from computed
 * CSS.
 */
package com.dallator.xml.core.view.css.ab;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.util.Strings;
import com.dallator.xml.core.model.style.AbstractStyleResolver;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.tablelayout.TextStyle;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.css.CSSPrimitiveValue;

/**
 * Encapsulating access to Hyphenation features
 */
public final class HyphenationController {
    
    /**
     * Modes are compared by order in isActive, so anything below MODE_AUTO keeps the controller
     * inactive.
     */
    public static final short MODE_NONE = 0;
    public static final short MODE_AUTO = 1;
    public static final short MODE_ALWAYS = 2;

    public static final short MODE_DEFAULT = MODE_AUTO;
    /**
     * Upper bound checked by setMode; values above it or below zero are replaced by MODE_DEFAULT.
     */
    public static final int MODE_LIMIT = MODE_ALWAYS;
    /**
     * Fallback for hyphenate-before and hyphenate-after when the property is missing, not a
     * number, negative or unreadable.
     */
    public static final int MIN_HYPHEN_LIMIT = 2;
    
    /**
     * Used by getHyphenCharacter when hyphenate-character is absent, not a string or empty.
     */
    public static final String DEFAULT_HYPHEN_CHARACTER = Strings.SOFT_HYPHEN; 

    /**
     * Returned by getHyphenResource when hyphenate-resource is not a loadable destination, so
     * callers must expect null.
     */
    public static final CSSValueImpl NO_RESOURCE = null;
    
    private final ViewRoot viewRoot;
    private HyphenationProvider hyphenator;
    private int mode = MODE_DEFAULT;
    private boolean enabled = false;
    /**
     * Cached result of isActive, read by shouldHyphenate and canHyphenate instead of re-checking
     * the three conditions.
     */
    private boolean active = false;

    /**
     * Returns new uninitialized HyphenationController.
     */
    public HyphenationController(ViewRoot viewRoot) {
        // A new controller is disabled and has no provider, so it stays inactive until both enable
        // and setHyphenator have been called.
        this.viewRoot = viewRoot;
    }
    
    public void setHyphenator(HyphenationProvider h) {
        // Compares by identity, so passing the same instance again skips the view refresh in
        // updateActive.
        if (hyphenator == h)
            return;
        hyphenator = h;
        updateActive();
    }
    
    /**
     * Returns current hyphenator.
     */
    public HyphenationProvider getHyphenator() {
        return hyphenator;
    }

    public void setMode(int m) {
        // For example, setMode(5) and setMode(-1) both become MODE_AUTO; setting the current mode
        // again returns before any refresh.
        if (m < 0 || m > MODE_LIMIT)
            m = MODE_DEFAULT;
        if (mode == m)
            return;
        mode = m;
        updateActive();
    }

    /**
     * Returns current mode.
     */
    public int getMode() {
        return mode;
    }
    
    /**
     * Dynamic enable/disable controlling.
     */
    public void enable() {
        // Calling enable twice goes through disable first, so active briefly drops to false.
        // Unlike setMode and setHyphenator, neither method invalidates or revalidates the view
        // root.
        if (enabled)
            disable();
        enabled = true;
        active = isActive();
    }

    /**
     * Dynamic enable/disable controlling.
     */
    public void disable() {
        enabled = false;
        active = isActive();
    }

    /**
     * Attempts to split the supplied String at the first allowed hyphenation
     * position from the left.
     * 
     * @param bb
     *            basic box where the line occurs (no other influence)
     * @param originalLine
     *            String without soft hyphen to analyze
     * @return the part of the line before the first allowed hyphenation
     *         position followed by the hyphen character, or the original line
     *         if no allowed position was found.
     */
    public String insertHyphen(BoxView bb, String originalLine) {
        // The same getLanguage value is appended after the prefix below, so a null value ends the
        // attempt before any provider call.
        if (bb.getTextData().getLanguage() == null)
            return originalLine;

        int start = 0;
        int end = originalLine.length();
        String trimmedWord = originalLine;
        // Leading and trailing non-letters are skipped so punctuation does not count toward the
        // limits; for "(word)," start becomes 1 and end becomes 5, giving "word".
        while ((start < end) && !Character.isLetter(originalLine.charAt(start))) {
            ++start;
        }
        while ((end > start) && !Character.isLetter(originalLine.charAt(end - 1))) {
            --end;
        }

        int hyphenLimit = bb.getTextData().getHyphenLimit();
        // getIndent serves as the minimum number of characters that must remain after a break, and
        // hyphenLimit as the minimum before it.
        int hyphenMinimum = bb.getTextData().getIndent();

        // Words shorter than hyphenLimit plus that minimum, or already containing a (char) 0xad
        // character, are left as they are.
        if (end > start && end - start >= hyphenLimit + hyphenMinimum
            && originalLine.indexOf((char) 0xad) < 0) {
            if (start > 0 || end < originalLine.length()) {
                trimmedWord = originalLine.substring(start, end);
            }
            try {
                HyphenationProvider.Hyphenation2 hyphens = findHyphenation(bb, trimmedWord);
                if (hyphens != null) {
                	int positionCount = hyphens.getPointCount();
                    if (positionCount > 0) {
                        int minPrefix = hyphenLimit;
                        int maxPrefix = trimmedWord.length() - hyphenMinimum;
                        // Scan in from the left until the 1st hyphenation position greater than maxPrefix
                        int index = 0, position;
                        // Points are taken left to right, and the first one between minPrefix and
                        // maxPrefix wins. The loop ends at a point beyond maxPrefix or after the
                        // last point; with limits 2 and 2 and the word "word", maxPrefix is 2, so
                        // only a point at 2 is accepted.
                        while ((position = hyphens.getHyphenationPoint(index)) <= maxPrefix) {
                            if (position >= minPrefix) {
                                StringBuffer sb = new StringBuffer();
                                // Leading non-letters are kept in front of the prefix, but
                                // trailing ones removed by trimming are not part of the result.
                                if (start > 0) { // insert trimmed off symbols from begin
                                    sb.append(originalLine.substring(0, start));
                                }
                                sb.append(hyphens.getPreHyphenText(index));
                                sb.append(bb.getTextData().getLanguage());
                                return sb.toString();
                            }
                            // not ok, search for the next candidate
                            ++index;
                            if (index >= positionCount) {
                                // no candidates
                                break;
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                // log and continue without hyphenation
                viewRoot.logException(e);
            }

        }
        // Reached when no point qualifies, when the word is too short or when the provider fails.
        return originalLine;
    }

    /**
     * Returns the number of leading characters of the line that fit into
     * maxLineLength together with the hyphen character, or 0 if none fit.
     */
    public int computeFitLength(BoxView bb, String originalLine, double lineLengthPx, int maxLineLength, boolean isFirstToken) {
        // Trimming and length checks match insertHyphen, so both methods accept and reject the
        // same words.
        int start = 0;
        int end = originalLine.length();
        String trimmedWord = originalLine;
        while ((start < end) && !Character.isLetter(originalLine.charAt(start))) {
            ++start;
        }
        while ((end > start) && !Character.isLetter(originalLine.charAt(end - 1))) {
            --end;
        }

        int hyphenLimit = bb.getTextData().getHyphenLimit();
        int hyphenMinimum = bb.getTextData().getIndent();

        if (end > start && end - start >= hyphenLimit + hyphenMinimum && originalLine.indexOf((char) 0xad) < 0) {
            if (start > 0 || end < originalLine.length()) {
                trimmedWord = originalLine.substring(start, end);
            }
            try {
                HyphenationProvider.Hyphenation2 hyphens = findHyphenation(bb, trimmedWord);
                if (hyphens != null) {
                	int positionCount = hyphens.getPointCount();
                    if (positionCount > 0) {
                        int minPrefix = hyphenLimit;
                        int maxPrefix = trimmedWord.length() - hyphenMinimum;
                        // Starts from the rightmost point to find the longest prefix that still
                        // fits.
                        int index = positionCount - 1;
                        // The value -1 marks that the width of the appended string plus any
                        // leading non-letters has not been measured yet; it is computed once, on
                        // the first point inside the limits.
                        double lineEndPx = -1;
                        String postfix = bb.getTextData().getLanguage();
                        // Scan leftwards from the rightmost position, find the first hyphen that fits the line length
                        int position;
                        // The scan stops at the first point below minPrefix, so points left of it
                        // are never tried; points above maxPrefix are skipped without ending the
                        // loop.
                        while ((position = hyphens.getHyphenationPoint(index)) >= minPrefix) {
                            if (position <= maxPrefix) {
                                if (lineEndPx < 0) {
                                    lineEndPx = bb.getFontData().getStringWidth(postfix);
                                    if (start > 0) { // insert trimmed off symbols from begin
                                        lineEndPx += bb.getFontData().getStringWidth(originalLine.substring(0, start));
                                    }
                                }
                                String preString = hyphens.getPreHyphenText(index);
                                // When isFirstToken is set, the leftmost point is accepted without
                                // a width check. Otherwise the rounded sum of line width, prefix
                                // width and lineEndPx must not exceed maxLineLength; 80.4 + 30.2 +
                                // 4.0 rounds to 115 and fits a limit of 115.
                                if ((index == 0 && isFirstToken)
                                    || Math.round(lineLengthPx + bb.getFontData().getStringWidth(preString) + lineEndPx) <= maxLineLength) {
                                    // The count includes the skipped leading characters: start 1
                                    // and prefix "wo" give 3.
                                    return start + preString.length();
                                }
                            }

                            --index;
                            if (index < 0) {
                                // no candidates, punt
                                break;
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                // log and continue without hyphenation
                viewRoot.logException(e);
            }
        }
        // Zero means no break fits, and is also returned when the word is too short or hyphenation
        // failed.
        return 0;
    }

    /**
     * Returns the most optimal width of the word based on hyphenation length.
     * The value returned takes into account any minimum and maximum length
     * constraints.
     * 
     * @param originalWord word to measure
     * @param bb box of the word
     * @return optimal width or -1 if the word cannot be hyphenated
     */
    public int measureHyphenatedWidth(String originalWord, BoxView bb) {
        int hyphenLimit = bb.getTextData().getHyphenLimit();
        int hyphenMinimum = bb.getTextData().getIndent();

        // A null result means the word is too short after trimming or already contains a (char)
        // 0xad character.
        String trimmedWord = trimWord(originalWord, hyphenLimit, hyphenMinimum);
        
        if (trimmedWord == null) {
            return -1;
        }
        
        HyphenationProvider.Hyphenation2 hyphens = findHyphenation(bb, trimmedWord);
        
        if (hyphens != null) {
            int positionCount = hyphens.getPointCount();
            if (positionCount > 0) {

                int optimalWidth = 0;

                // Get the hyphen character
                String hyphenCharacter = bb.getTextData().getLanguage();
                
                int length = trimmedWord.length();
                int lastPosition = 0;
                int nextPosition = 0;

                // Splits the word into pieces at accepted points. A point is accepted only if the
                // piece since the last accepted point has at least hyphenLimit characters and at
                // least hyphenMinimum characters remain after it. Rejected points do not move
                // lastPosition.
                for (int i = 0; i < positionCount; i++) {
                	nextPosition = hyphens.getHyphenationPoint(i);

                    // Suppose "hyphenation" (11 characters) with limits 2 and 2 and points 2 and
                    // 6. The pieces "hy" and "phen" are measured with the appended string, then
                    // "ation" is measured alone below.
                    if (nextPosition - lastPosition >= hyphenLimit && length - nextPosition >= hyphenMinimum) {
                        String subword = trimmedWord.substring(lastPosition, nextPosition);
                        int subwordWidth = (int)Math.round(bb.getFontData().getStringWidth(subword + hyphenCharacter));
                        if (subwordWidth > optimalWidth) {
                            optimalWidth = subwordWidth;
                        }

                        // Prepare for next iteration
                        lastPosition = nextPosition;
                    }
                }

                // Add the last bit
                String subword = trimmedWord.substring(lastPosition);
                int subwordWidth = (int)Math.round(bb.getFontData().getStringWidth(subword));

                // The result is the width of the widest single piece; if no point was accepted,
                // the tail is the whole word.
                if (subwordWidth > optimalWidth) {
                    optimalWidth = subwordWidth;
                }
                return optimalWidth;
            }
        }
        // Returned when the provider gives no result or no points.
        return -1;
    }

    /**
     * Same trimming and checks as insertHyphen, but returns null instead of the original word when
     * the checks fail.
     */
    private String trimWord(String originalWord, int hyphenLimit, int hyphenMinimum) {
        String trimmedWord = originalWord;
        int start = 0;
        int end = originalWord.length();
        while ((start < end) && !Character.isLetter(originalWord.charAt(start))) {
            ++start;
        }
        while ((end > start) && !Character.isLetter(originalWord.charAt(end - 1))) {
            --end;
        }
        if (end > start && end - start >= hyphenLimit + hyphenMinimum && originalWord.indexOf((char) 0xad) < 0) {
            if (start > 0 || end < originalWord.length()) {
                trimmedWord = originalWord.substring(start, end);
            }
        } else {
            return null;
        }
        return trimmedWord;
    }

    /**
     * Finds and returns hyphenation of the selected word.
     * 
     * @param bb basis Box View
     * @param selectedWord
     */
    private HyphenationProvider.Hyphenation2 findHyphenation(BoxView bb, String selectedWord) {
        // The language comes from the style resolver for the element. Text without an element
        // node, or an element without a language, yields null and so no hyphenation.
        Element elt = bb.getElementNode();
        String locale = null;
        if (elt != null) {
            locale = ((AbstractStyleResolver)viewRoot.getCSSStyledDocument()).getLanguageOfElement((Element)elt);
        }
        if (locale == null || locale.length() <= 0)
            return null;
        try {
            // The text data's CSS value is passed as the resource argument; any exception is
            // logged and treated as no result.
            return hyphenator.hyphenate(locale, bb.getTextData().getCssValue(), selectedWord);
        } catch (Exception e) {
            viewRoot.logException(e);
            return null;
        }
    }
    
    public boolean shouldHyphenate(short wouldHyphenate) {
        // An inactive controller never hyphenates, whatever the mode.
        if (!active)
            return false;
        
        switch (mode) {
            case MODE_ALWAYS:
                return true;
            case MODE_NONE:
                return false;
            case MODE_AUTO:
            default:
                // In auto mode the caller's value decides: MODE_ALWAYS gives true, while MODE_AUTO
                // or MODE_NONE gives false.
                return wouldHyphenate == MODE_ALWAYS;
        }
    }

    public boolean canHyphenate(BoxView bb, String selectedWord) {
        TextStyle style = bb.getTextData();
        
        // Checks the untrimmed word length, so surrounding punctuation counts here although the
        // hyphenation methods trim it off.
        return active
                && style.isWrappable()
                && selectedWord.length() >= style.getHyphenLimit()
                + style.getIndent();
    }
    
    public int getHyphenateBefore(ComputedCSSStyleDeclaration style) {
        return readIntProperty(style, "hyphenate-before", MIN_HYPHEN_LIMIT);
    }

    public int getHyphenateAfter(ComputedCSSStyleDeclaration style) {
        return readIntProperty(style, "hyphenate-after", MIN_HYPHEN_LIMIT);
    }

    /**
     * min is a fallback, not a floor: 0 and 1 pass through and 2.6 rounds to 3. A negative number,
     * a non-number type, a missing value or a DOMException gives min.
     */
    private static int readIntProperty(ComputedCSSStyleDeclaration style, String key, int min) {
        try {
            CSSValueImpl value = style.getPropertyDeclarationSimple(key).getValue();
            if (value == null || value.getPrimitiveType() != CSSPrimitiveValue.CSS_NUMBER)
                return min;
            int number = Math.round(value.getFloatValue(CSSPrimitiveValue.CSS_NUMBER));
            return number < 0 ? min : number;
        } catch (DOMException e) {
            return min;
        }
    }

    public String getHyphenCharacter(ComputedCSSStyleDeclaration style) {
        CSSValueImpl value = style.getPropertyDeclarationSimple("hyphenate-character").getValue();
        String hyphenCharacter = null;
        // String values for which isNumericalStringValue reports true are ignored and fall through
        // to the default.
        if (value != null && value.isString()) {
            if (!value.isNumericalStringValue((short) 2))
                hyphenCharacter = value.getStringValue();
        }
        if (hyphenCharacter == null || hyphenCharacter.isEmpty()) {
            hyphenCharacter = HyphenationController.DEFAULT_HYPHEN_CHARACTER;
        }
        return hyphenCharacter;
    }

    public CSSValueImpl getHyphenResource(ComputedCSSStyleDeclaration style) {
        CSSValueImpl value = style.getPropertyDeclarationSimple("hyphenate-resource").getValue();
        // Only values that can be loaded as a destination are passed on as resources.
        if (value != null && value.isLoadableDestination()) {
            return value;
        }
        return NO_RESOURCE;
    }
    
    private boolean isActive() {
        // MODE_NONE, the only mode below MODE_AUTO, keeps the controller inactive.
        return enabled && mode >= MODE_AUTO && hyphenator != null;
    }
    
    private void updateActive() {
        boolean b = isActive();
        // The view is invalidated when hyphenation turns on, stays on or turns off; staying off
        // skips that step, but validate runs in every case.
        if (b || active) {
            // only invalidate when necessary
            viewRoot.invalidate((short) 2);
        }
        active = b;
        viewRoot.validate();
    }
}
