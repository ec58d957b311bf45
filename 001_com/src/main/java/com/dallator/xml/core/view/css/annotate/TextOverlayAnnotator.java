/*
 * Finds each maximal run of characters that belong to the overlayChars set and sets
 * AttributedText.TEXT_OVERLAY to overlayText on that run, over the whole text or a given range.
 * Runs are applied through the overlayAnnotator field, which subclasses may replace so that more
 * attributes are written per run.
 */
package com.dallator.xml.core.view.css.annotate;

import com.dallator.xml.core.view.css.AttributedText;

import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.text.CharacterIterator;

/** an annotator that sets the TEXT_OVERLAY attribute to the overlay text
 *  on every run of characters that are contained in the overlay characters.
 */
public class TextOverlayAnnotator implements Annotator {
    final String overlayText;
    private final String overlayChars;

    Annotator overlayAnnotator =
            new AbstractAnnotator() {
                protected AttributedCharacterIterator.Attribute getAnnotationAttribute() {
                    return AttributedText.TEXT_OVERLAY;
                }

                protected Object getAnnotationValue() {
                    return overlayText;
                }
            };

    public TextOverlayAnnotator(String overlayText, String overlayChars) {
        this.overlayText = overlayText;
        this.overlayChars = overlayChars;
    }

    // public interface
    public final void annotate(AttributedString text) {
        AttributedCharacterIterator aci = text.getIterator();
        annotateOverlayRuns(text, aci);
    }

    public final void annotate(AttributedString text, int beginIndex, int endIndex) {
        AttributedCharacterIterator aci = text.getIterator(
                null, beginIndex, endIndex);
        annotateOverlayRuns(text, aci);
    }

    void annotateOverlayRuns(AttributedString text,
                             AttributedCharacterIterator i
    ) {
        final int eia = i.getEndIndex() - 1; // index of the last char
        int rsi = -1, ei = -1; // run start and end index

        // A run opens at the first overlay char and closes at the next char outside the set, or at
        // the end when the last char is in the set. Example: "a..b" with "." opens at 1, closes at
        // 3 on 'b' and annotates 1..3; "ab.." closes at 4 through the last-char check.
        for (char c = i.first(); c != CharacterIterator.DONE; c = i.next()) {
            if (overlayChars.indexOf(c, 0) >= 0) {
                final int ia = i.getIndex();
                if (rsi < 0) {
                    rsi = ia;
                }
                if (ia == eia) {
                    ei = eia + 1;
                }
            } else if (rsi >= 0) {
                ei = i.getIndex();
            }

            // rsi and ei are both -1 while no run has closed, so this only fires once ei has been
            // set; resetting them lets the next run start.
            if (ei > rsi) {
                overlayAnnotator.annotate(text, rsi, ei);
                rsi = -1;
                ei = -1;
            }
        }
    }

    public final void unannotate(AttributedString text) {
        overlayAnnotator.unannotate(text);
    }

    public final void unannotate(AttributedString text, int beginIndex, int endIndex) {
        overlayAnnotator.unannotate(text);
    }
}
