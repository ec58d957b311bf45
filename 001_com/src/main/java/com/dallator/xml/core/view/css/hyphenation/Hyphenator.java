/*
 * Decides whether a word in a box view may be hyphenated and where, using a pluggable
 * HyphenationEngine and the view's text settings. The active flag requires that init has run, that
 * the mode is CSS or ALL and that an engine is set; init, release and refresh recompute it, and
 * setHyphenationEngine and setHyphenateMode call refresh. The two determine methods share one
 * scheme: trim non-letters from both ends, reject short text or text that already holds a soft
 * hyphen, and ask findBreak for break points in the element's language. The first method walks
 * those points forward to build a prefix, the second walks them backward to fit a width. Static
 * helpers read the hyphenate-before and hyphenate-after values, with fallbacks.
 */
package com.dallator.xml.core.view.css.hyphenation;

import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.dom.util.ComputedCSSStyleDeclarationStatics;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.TextFormatter;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.boxData.TextData;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

/**
 * Top level hyphenator for CSS text rendering.
 */
public class Hyphenator
{
    private static final boolean alwaysEnabled = true;
    public static final short HYPHENATE_MODE_NONE = 0;
    public static final short HYPHENATE_MODE_CSS = 1;
    public static final short HYPHENATE_MODE_ALL = 2;
    public static final short HYPHENATE_MODE_DEFAULT = HYPHENATE_MODE_CSS;

    public static final int HYPHENATE_BEFORE_AFTER_DEFAULT = 2;
    /**
     * Read once when the class is initialised, from the default style. It is -1 when that value is
     * not of primitive type 1; readBeforeAfter then replaces it with
     * HYPHENATE_BEFORE_AFTER_DEFAULT.
     */
    public static final int DEFAULT_HYPHENATE_BEFORE = readHyphenateValue(
        ComputedCSSStyleDeclarationStatics.DEFAULT_STYLE, "hyphenate-before");
    public static final int DEFAULT_HYPHENATE_AFTER = readHyphenateValue(
        ComputedCSSStyleDeclarationStatics.DEFAULT_STYLE, "hyphenate-after");

    /**
     * U+00AD, the soft hyphen; both determine methods leave alone any text that already contains
     * one.
     */
    public static final String LINEHYPHEN_SYMBOL_STR = "\u00ad";
    public static final String DEFAULT_LANGUAGE = "en";

    private ViewRoot viewRoot;
    private HyphenationEngine engine = null;
    private boolean initialized = false;
    /**
     * Cached result of isEnabled, recomputed by init, release and refresh; the public checks read
     * this flag instead of recomputing it.
     */
    private boolean active = false;
    private int mode = HYPHENATE_MODE_DEFAULT;

    //------------------------------------------------------------------------

    public Hyphenator(ViewRoot rootView)
    {
        this.viewRoot = rootView;
    }

    //------------------------------------------------------------------------

    public void init()
    {
        // a repeated initialization releases the previous state first
        if (initialized) release();

        // Must be set before isEnabled runs, because isEnabled requires it.
        initialized = true;
        active = isEnabled();
    }

    public void release()
    {
        initialized = false;
        // initialized is now false, so isEnabled returns false and release always leaves the
        // hyphenator inactive.
        active = isEnabled();
    }

    //------------------------------------------------------------------------

    private HyphenationEngine.HyphenationBreak findBreak(BoxView view,
        String word)
    {
        Element elementNode = view.getElementNode();
        String language = null;
        if (elementNode != null) {
            org.w3c.dom.Element element = (org.w3c.dom.Element)elementNode;
            // The language comes from the styled document for this element; a view without an
            // element node keeps a null language.
            language = viewRoot.getCSSStyledDocument().getLanguageOfElement(element);
        }
        // A missing or empty language gives no break. An exception from the engine is logged and
        // also gives null, so callers see null for every kind of failure.
        if (language != null && language.length() > 0) {
            HyphenationEngine.HyphenationBreak hb = null;
            try {
                hb = engine.hyphenate(language,
                    view.getTextData().getHyphenateResource(), word);
            } catch (Throwable ex) {
                viewRoot.logException(ex, null);
            }
            return hb;
        }
        return null;
    }

    public final String
        determineFirstHyphenationPrefix(BoxView view, String text)
    {
        TextData textData = view.getTextData();
        String hyphenationChar = textData.getHyphenateCharacter();
        // Without a hyphenate character the text is returned unchanged.
        if (hyphenationChar == null)
            return text;

        int firstHardChar = 0;
        int lastHardChar = text.length();
        // Moves firstHardChar to the first letter and lastHardChar to just past the last letter.
        // For "(hyphenation)." they stop at 1 and 12, leaving the region "hyphenation".
        for (; firstHardChar < lastHardChar; ++firstHardChar) {
            char ch = text.charAt(firstHardChar);
            if (Character.isLetter(ch)) break;
        }
        for (; lastHardChar > firstHardChar; --lastHardChar) {
            char ch = text.charAt(lastHardChar - 1);
            if (Character.isLetter(ch)) break;
        }
        int hyphenateBefore = textData.getHyphenateBefore();
        int hyphenateAfter = textData.getHyphenateAfter();
        // Gives up when the text has no letters, or when the letter region is shorter than
        // hyphenate-before plus hyphenate-after (with 2 and 2, a three-letter region is too
        // short), or when a soft hyphen is already present.
        if ((lastHardChar <= firstHardChar) ||
            (lastHardChar - firstHardChar) < hyphenateBefore+hyphenateAfter ||
            (text.indexOf(LINEHYPHEN_SYMBOL_STR.charAt(0)) >= 0))
        {
            return text;
        }

        String hTextRegion = text;
        if (firstHardChar > 0 || lastHardChar < text.length())
            hTextRegion = text.substring(firstHardChar, lastHardChar);

        assert isHyphenAddable(view, hTextRegion);
        try {
            HyphenationEngine.HyphenationBreak hb = findBreak(view, hTextRegion);
            if (hb != null) {
                int breakCount = hb.length();
                if (breakCount > 0) {
                    // Break points are offsets inside the letter region. They are usable only from
                    // hyphenateBefore up to the region length minus hyphenateAfter; for an
                    // 11-letter region with 2 and 2 that is 2 to 9.
                    int minIndexStart = hyphenateBefore;
                    int maxIndexEnd = hTextRegion.length()-hyphenateAfter;
                    // Relies on ascending break points. The first point above the upper bound
                    // returns the text unchanged, and the first point inside the bounds is used.
                    for (int hb_idx = 0; ; ++hb_idx) {
                        int hyphIndex = hb.getHyphenationPoint(hb_idx);
                        if (hyphIndex > maxIndexEnd) return text;
                        if (hyphIndex >= minIndexStart) {
                            StringBuffer buf = new StringBuffer();
                            // The result keeps the leading non-letters, then the region text
                            // before the break, then the hyphenate character; everything after the
                            // break is dropped. For "(hyphenation)" broken at 2 with "-" this
                            // gives "(hy-".
                            if (firstHardChar > 0)
                                buf.append(text.substring(0, firstHardChar));
                            buf.append(hb.getPreHyphenText(hb_idx));
                            buf.append(textData.getHyphenateCharacter());
                            text = buf.toString();
                            break;
                        }
                        // This is the only exit from the otherwise endless loop once every break
                        // point has been tried.
                        if (hb_idx + 1 >= breakCount) break;
                    }
                }
            }
        } catch (Throwable ex) {
            // Any exception is logged and the method falls back to whatever text holds at that
            // point.
            viewRoot.logException(ex, null);
        }
        return text;
    }

    public final int determineHyphenationOffset(BoxView view, String text,
        double startWidthOffset, int maxWidth)
    {
        int firstHardChar = 0;
        int lastHardChar = text.length();
        for (; firstHardChar < lastHardChar; ++firstHardChar) {
            char ch = text.charAt(firstHardChar);
            if (Character.isLetter(ch)) break;
        }
        for (; lastHardChar > firstHardChar; --lastHardChar) {
            char ch = text.charAt(lastHardChar - 1);
            if (Character.isLetter(ch)) break;
        }
        int hyphenateBefore = view.getTextData().getHyphenateBefore();
        int hyphenateAfter = view.getTextData().getHyphenateAfter();
        if ((lastHardChar <= firstHardChar) ||
            (lastHardChar - firstHardChar) < hyphenateBefore+hyphenateAfter ||
            (text.indexOf(LINEHYPHEN_SYMBOL_STR.charAt(0)) >= 0))
        {
            // Returns 0 for the same rejected cases that leave text unchanged in
            // determineFirstHyphenationPrefix.
            return 0;
        }

        String hTextRegion = text;
        if (firstHardChar > 0 || lastHardChar < text.length())
            hTextRegion = text.substring(firstHardChar, lastHardChar);

        assert isHyphenAddable(view, hTextRegion);
        try {
            HyphenationEngine.HyphenationBreak hb = findBreak(view, hTextRegion);
            if (hb != null) {
                int breakCount = hb.length();
                if (breakCount > 0) {
                    int minIndexStart = hyphenateBefore;
                    int maxIndexEnd = hTextRegion.length()-hyphenateAfter;

                    double hyphSymbolWidth = -1.0;
                    String hyphenationChar = view.getTextData().getHyphenateCharacter();
                    TextFormatter formatter = (TextFormatter)view.getFormatter();
                    // Walks backward from the last break point, so the longest prefix that fits
                    // wins. The first point below hyphenateBefore returns 0, because every earlier
                    // point is smaller still.
                    for (int hb_idx = breakCount-1; ; --hb_idx) {
                        int hyphIndex = hb.getHyphenationPoint(hb_idx);
                        if (hyphIndex < minIndexStart)
                            return 0; // ... cause we didn't meet restriction
                        if (hyphIndex <= maxIndexEnd) {
                            // candidate for hyphenation ...
                            if (hyphSymbolWidth < 0) {
                                hyphSymbolWidth = formatter.getStringWidthDouble(
                                    hyphenationChar);
                                // include the prefix- text-width in the first
                                // part of the entire width ...
                                if (firstHardChar > 0) {
                                    hyphSymbolWidth += formatter.getStringWidthDouble(
                                        text.substring(0, firstHardChar));
                                }
                            }
                            String currentBreakText = hb.getPreHyphenText(hb_idx);
                            // parts: left of annotation point ...
                            double partWidth = formatter.getStringWidthDouble(
                                currentBreakText);
                            partWidth += startWidthOffset; // text that is prefix
                            // the hyphenation symbol wishing after part ..
                            partWidth += hyphSymbolWidth;
                            // For example, a prefix width of 35.6 plus startWidthOffset 10 plus a
                            // symbol width of 4 gives 49.6. That rounds to 50 and fits a maxWidth
                            // of 50. A prefix width of 36.6 would round to 51, and the next
                            // earlier break is tried.
                            if (Math.round(partWidth) <= maxWidth) {
                                // Adds the skipped leading non-letters to turn the region offset
                                // into an offset within the full text.
                                return firstHardChar+currentBreakText.length();
                            }
                        }
                        if (hb_idx-1 < 0) break;
                    }
                }
            }
        } catch (Throwable ex) {
            viewRoot.logException(ex, null);
        }
        // 0 means no break fits; this also covers rejected text, a missing break object and a
        // logged exception.
        return 0;
    }

    //------------------------------------------------------------------------

    public final boolean
        isHyphenationPermittedByCSS(short cssHyphenateValue)
    {
        // When inactive, hyphenation is never permitted. In mode CSS, and for any mode value not
        // matched below, it is permitted only when the CSS value is 2. ALL always permits it and
        // NONE never does.
        if (active) {
            switch (mode) {
            default:
            case HYPHENATE_MODE_CSS:
                return (cssHyphenateValue == 2);
            case HYPHENATE_MODE_ALL:
                return true;
            case HYPHENATE_MODE_NONE:
                return false;
            }
        } else return false;
    }

    public final boolean isHyphenAddable(BoxView view, String text)
    {
        TextData textData = view.getTextData();
        // For example "cat" with before and after both 2 is not addable, because 3 is less than 4.
        return (active && textData.isHyphenationPermitted() &&
            (text.length() >= (textData.getHyphenateBefore() +
            textData.getHyphenateAfter())));
    }

    //------------------------------------------------------------------------

    public final HyphenationEngine getHyphenationEngine()
    {
        return engine;
    }

    public final void setHyphenationEngine(HyphenationEngine engine)
    {
        // Compares references, so setting the same engine again skips the refresh.
        if (this.engine != engine) {
            this.engine = engine;
            refresh();
        }
    }

    public int getHyphenateMode()
    {
        return mode;
    }

    public void setHyphenateMode(int mode)
    {
        // Out-of-range modes such as 5 or -1 become HYPHENATE_MODE_DEFAULT, which is CSS.
        if (mode < HYPHENATE_MODE_NONE || mode > HYPHENATE_MODE_ALL)
            mode = HYPHENATE_MODE_DEFAULT;

        if (this.mode != mode) {
            this.mode = mode;
            refresh();
        }
    }

    //------------------------------------------------------------------------

    public static int computeBeforeAfterValue(
        ComputedCSSStyleDeclaration style, boolean before)
    {
        if (before) {
            return readBeforeAfter(style, "hyphenate-before", DEFAULT_HYPHENATE_BEFORE);
        } else {
            return readBeforeAfter(style, "hyphenate-after", DEFAULT_HYPHENATE_AFTER);
        }
    }

    private static final int readBeforeAfter(ComputedCSSStyleDeclaration style,
        String cssOptionName, int defaultHyphenValue)
    {
        try {
            // A DOMException or a negative value falls through to the default, and a negative
            // default falls back to 2.
            int value = readHyphenateValue(style, cssOptionName);
            if (value >= 0) return value;
        } catch (DOMException ex) {
        }
        return defaultHyphenValue >= 0
            ? defaultHyphenValue : HYPHENATE_BEFORE_AFTER_DEFAULT;
    }

    private static final int readHyphenateValue(
        ComputedCSSStyleDeclaration style, String cssOptionName)
    {
        CSSValueImpl cssValue =
            style.getPropertyDeclarationSimple(cssOptionName).getValue();
        // Rounds the value, so 2.6 becomes 3. Any other primitive type gives -1, which means no
        // usable value.
        if (cssValue.getPrimitiveType() == 1)
            return Math.round(cssValue.getFloatValue((short) 1));
        return -1;
    }

    //------------------------------------------------------------------------

    private final boolean isEnabled()
    {
        // NONE disables hyphenation even when an engine is set.
        return (initialized && mode >= HYPHENATE_MODE_CSS &&
            engine != null);
    }

    private final void refresh() {
        boolean enable = isEnabled();
        // Checks the old active flag, so styles are invalidated when hyphenation turns on, turns
        // off or stays on. Only staying off skips this, and validate runs in every case.
        if (enable || active)
            viewRoot.invalidate(com.dallator.xml.core.view.UpdateLevel.NEED_STYLE);
        active = enable;
        viewRoot.validate();
    }

    static final CSSValueImpl getLoadableValue(String cssPropertyId,
        CSSStyleDeclarationImpl computedStyle)
    {
        CSSValueImpl cssValue =
            computedStyle.getPropertyDeclarationSimple(cssPropertyId).getValue();
        // Returns the value only when it is a loadable destination; otherwise it returns null.
        if (cssValue.isLoadableDestination()) return cssValue;
        return null;
    }

}
