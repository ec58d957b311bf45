package com.dallator.xml.core.view.css;

/**
 * This class is used to translate character offsets between a String and its
 * Element counterpart. The differences might occur due to whitespace removal or
 * text suppression as defined by the CSS. This class is used internally to
 * exchange the character offsets and to store these offsets for one selected
 * Element.
 */
public class OffsetCache {

    public final static boolean ADJUST_REMOVED_OFFSET_TO_START = false;

    private final static short MATCH_WEIGHT = 1;
    private final static short NO_MATCH_WEIGHT = 0;
    private int[] viewOffsets;
    private int[] domOffsets;
    private String viewText;
    private String domText;
    private int viewLength;
    private int domLength;
    private boolean dirty;

    public OffsetCache() {
        this(null, null);
    }

    public OffsetCache(String viewText, String domText) {
        this.setTexts(viewText, domText);
    }

    /**
     * Rebuilds the offset translation tables from the texts set last.
     */
    void computeOffsets() {
        if (dirty) {
            this.viewLength = (viewText != null ? viewText.length() : 0);
            this.domLength = (domText != null ? domText.length() : 0);
            // Equal lengths are treated as a one-to-one mapping and no tables are kept, so lookups
            // return the index itself.
            if (viewLength == domLength) {
                this.viewOffsets = null;
                this.domOffsets = null;
            } else {
                if (viewOffsets == null || viewOffsets.length < viewLength) {
                    // Five spare slots let slightly longer texts reuse the arrays.
                    viewOffsets = new int[viewLength + 5];
                }
                if (domOffsets == null || domOffsets.length < domLength) {
                    domOffsets = new int[domLength + 5];
                }
                int _l = viewLength;
                int diff = 0;
                // Tables are filled by walking the longer text and advancing the index of the
                // shorter text only on a match.
                if (_l >= domLength) {
                    for (int i = 0, j = 0; i < _l; i++) {
                        if (j < domLength) {
                            viewOffsets[i] = j;
                            domOffsets[j] = i;

                            char ch = viewText.charAt(i);
                            char chD = domText.charAt(j);

                            diff = matchCharacters(ch, chD);
                            // The DOM index advances only on a match, so surplus view characters
                            // map to the same DOM offset.
                            if (diff >= MATCH_WEIGHT) {
                                j++;
                            }
                        } else {
                            break;
                        }
                    }
                } else {
                    for (int i = 0, j = 0; j < domLength; j++) {
                        domOffsets[j] = i;
                        if (i < _l) {
                            viewOffsets[i] = j;
                            diff = matchCharacters(viewText.charAt(i), domText.charAt(j));
                            if (diff >= MATCH_WEIGHT) {
                                i++;
                            }
                        }
                    }
                }

            }
            dirty = false;
            // The texts are dropped after computing; only the lengths and tables remain until
            // setTexts marks the cache dirty again.
            viewText = domText = null;
        }

    }

    /**
     * Returns the zero-based character index in the dom-tree of the view-tree
     * text offset index passed as a parameter.
     *
     * @param newIndex the view-tree-text offset index.
     * @return the dom-tree-text offset index.
     */
    public int getDomTextOffset(int newIndex) {
        if (dirty) {
            computeOffsets();
        }
        // Negative indexes map to 0.
        if (newIndex < 0) {
            return 0;
        } else if (newIndex >= domLength) {
            return viewLength;
        }
        return (domOffsets != null ? domOffsets[newIndex] : newIndex);
    }

    /**
     * Returns the zero-based character index in the view-tree of the dom-tree
     * text offset index passed as a parameter.
     *
     * @param oldIndex the dom-tree-text offset index.
     * @return the view-tree-text offset index.
     */
    public int getViewTextOffset(int oldIndex) {
        if (dirty) {
            computeOffsets();
        }
        if (oldIndex < 0) {
            return 0;
        } else if (oldIndex >= viewLength) {
            return domLength;
        }
        return (viewOffsets != null ? viewOffsets[oldIndex] : oldIndex);
    }

    /**
     * Sets the strings this {@link OffsetCache}has to compute the offset
     * translation tables for.
     *
     * @param viewText the view text
     * @param domText the dom text
     */
    public void setTexts(String viewText, String domText) {
        this.viewText = viewText;
        this.domText = domText;
        this.dirty = true;
    }

    private final static short matchCharacters(char viewChar, char domChar) {
        if (viewChar == domChar) {
            // absolute match
            return MATCH_WEIGHT;
        } else if (WhiteSpaceManager.isWS(viewChar) && WhiteSpaceManager.isWS(domChar)) {
            // both are whitespace-characters
            return MATCH_WEIGHT;
        } else if (Character.isLetterOrDigit(viewChar)
                && Character.toLowerCase(viewChar) == Character.toLowerCase(domChar)) {
            return MATCH_WEIGHT;
        }
        return NO_MATCH_WEIGHT;
    }

}
