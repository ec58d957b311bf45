package com.dallator.edf.autocorrect.word;

import com.dallator.editor.XMLEditorKit;
import com.dallator.util.Strings;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.text.TextRange;
import com.dallator.util.textbreak.BreakIteratorFactory;
import com.dallator.xml.core.view.css.text.ViewCharSequence;

import java.text.BreakIterator;

/**
 * Finds the word ending just before the caret in the full view.
 */
class WordLookup {

    private XMLEditorKit kit;
    private BreakIterator iterator;

    /**
     * Creates a new word lookup instance for the given editor kit.
     *
     * @param kit associated editor kit
     */
    public WordLookup(XMLEditorKit kit) {
        this.kit = kit;
        iterator = BreakIteratorFactory.getWordIterator();
    }

    /**
     * Lookup word under the current caret position.
     *
     * @return word range at current caret position
     */
    TextRange findWord() {
        ViewCharSequence view = getView();
        int caretOffset = view.offsetOf(
                kit.getComponent().getCaret().getDot());

        // Starting one character before the caret, this finds the preceding break and then the
        // word at that break. It may return null when no word is found.
        int pivotOffset = Strings.findPreviousBreak(
                view, caretOffset - 1, iterator);
        TextRange workRange = Strings.findWordAt(
                view, pivotOffset, iterator);

        return workRange;
    }

    /**
     * @return word text under the current caret position
     */
    String getWordText() {
        String text = null;
        TextRange workRange = findWord();
        if (workRange != null) {
            // Offsets are absolute in the full view, so the text is read from getView() and not
            // from a block view.
            text = getView().subSequence(workRange.index, workRange.getEnd())
                    .toString();
        }
        return text;
    }

    /**
     * @return boundary position of the current working word
     */
    BoundaryPoint getWordStart() {

        BoundaryPoint pos = null;
        TextRange workRange = findWord();

        if (workRange != null) {
            pos = getView().startPointAt(workRange.index);
        }

        return pos;
    }

    private ViewCharSequence getView() {
        return kit.getComponent().getViewCharSequence();
    }

}
