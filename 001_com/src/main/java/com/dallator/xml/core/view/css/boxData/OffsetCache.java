package com.dallator.xml.core.view.css.boxData;

import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.WhiteSpaceManager;
import com.dallator.xml.core.view.css.formatter.ViewTextHelper;

/**
 * An offset cache maps offsets in a view's text to offsets in the
 * DOM text and back.
 */
public class OffsetCache {

    /** Indicates if mappings between view text and text model leave
        the position at the start or end of contiguous
        inserted or removed view text.
        False indicates the end. */
    public static final boolean ADJUST_REMOVED_OFFSET_TO_START = false;

    // The two texts are aligned character by character; the resulting
    // offset arrays viewToDomOffsets and domToViewOffsets are used for
    // mapping, and the texts are discarded after alignment.

    private int[] viewToDomOffsets;
    /**
     * Both arrays are null whenever the two texts have equal length.
     */
    private int[] domToViewOffsets;
    private String viewText;
    private String domText;

    private int viewTextLength;
    private int domTextLength;
    /**
     * Set by setTexts. The offset arrays are rebuilt lazily on the next lookup, not when the texts
     * change.
     */
    private boolean offsetsStale;
    private BoxView view;

    public OffsetCache(BoxView view) {
        this(view, null, null);
    }

    public OffsetCache(BoxView view, String viewText, String domText) {
        this.view = view;
        // Null texts are allowed and count as length 0 when offsets are computed.
        setTexts(viewText, domText);
    }

    /**
     * Computes offset arrays. Also resets the viewText and domText after
     * they are used to compute map offsets.
     */
    void computeOffsets() {
        if (offsetsStale) {
            this.viewTextLength = viewText != null? viewText.length(): 0;
            this.domTextLength = domText != null? domText.length(): 0;

            // Equal lengths map each offset to itself, so the arrays are dropped.
            if (viewTextLength == domTextLength) {
                // Equal lengths need no map offsets
                viewToDomOffsets = null;
                domToViewOffsets = null;
            }
            else {
                // Existing arrays are reused when large enough. New ones get 5 spare slots, so a
                // view text of 10 characters allocates 15.
                if (viewToDomOffsets == null || viewToDomOffsets.length < viewTextLength) {
                    viewToDomOffsets = new int[viewTextLength + 5];
                }
                if (domToViewOffsets == null || domToViewOffsets.length < domTextLength) {
                    domToViewOffsets = new int[domTextLength + 5];
                }
                // Every view character advances the view index. The DOM index advances only on a
                // match. View "a␣␣b" against DOM "a␣b" maps view offsets 0,1,2,3 to DOM 0,1,2,2.
                if (viewTextLength >= domTextLength) {
                    int viewEnd = viewTextLength;
                    int domEnd = domTextLength;
                    int domi = 0;
                    int viewi = 0;
                    while (viewi < viewEnd && domi < domEnd) {
                        viewToDomOffsets[viewi] = domi;
                        domToViewOffsets[domi] = viewi;
                        if (matchScore(viewText.charAt(viewi), domText.charAt(domi)) >= 1) {
                            domi++;
                        }
                        viewi++;
                    }
                }
            }
            // The strings are released after use and only their lengths remain. New mappings need
            // another setTexts call.
            viewText = null;
            domText = null;
            offsetsStale = false;
        }
    }

    /** Maps an offset through the DOM to view offset array. */
    public int getDomTextOffset(int viewOffset) {
        if (offsetsStale) computeOffsets();
        // Negative offsets clamp to 0.
        if (viewOffset < 0) {
            viewOffset = 0;
        }
        else if (viewOffset >= domTextLength) {
            viewOffset =  viewTextLength;
        }
        else if (domToViewOffsets != null) {
            viewOffset = domToViewOffsets[viewOffset];
        }

        return viewOffset;
    }

    /** Maps an offset through the view to DOM offset array. */
    public int getViewTextOffset(int domOffset) {
        if (offsetsStale) computeOffsets();
        // Negative offsets clamp to 0.
        if (domOffset < 0) {
            domOffset = 0;
        }
        else if (domOffset >= viewTextLength) {
            domOffset =  domTextLength;
        }
        else if (viewToDomOffsets != null) {
            domOffset = viewToDomOffsets[domOffset];
        }
        return domOffset;
    }

    public void setTexts(String viewText, String domText) {
        this.viewText = viewText;
        this.domText = domText;
        offsetsStale = true;
    }

    private static final short matchScore = 1;
    private static final short mismatchScore = 0;

    private static final short matchScore(char viewChar, char domChar) {
        if (viewChar == domChar) {
            return matchScore;
        }
        else if (WhiteSpaceManager.isWS(viewChar) && WhiteSpaceManager.isWS(domChar)) {
            // Any two whitespace characters match
            return matchScore;
        }
        else if (Character.isLetterOrDigit(viewChar)) {
            // Letters and digits in the view text count as a match
            return matchScore;
        }
        else {
            return mismatchScore;
        }
    }

    /**
     * @param offset DOM node offset
     * @return view text offset in corresponding view
     */
    public final int convertDomToViewTextOffset(int offset) {
        // The view's text content is computed first, so the mapping is based on its current text.
        ViewTextHelper.computeViewTextContent(view);
        return getViewTextOffset(offset);
    }

    /**
     * @param offset view text offset in this view
     * @return DOM node offset
     */
    public final int convertViewToDomTextOffset(int offset) {
        ViewTextHelper.computeViewTextContent(view);
        return getDomTextOffset(offset);
    }
}
