/*
 * Capitalizes the first letter of a finished word when that word begins a table cell, and then
 * puts the caret back. handleEvent takes the word's start point and its span (trigger sign
 * included) from a WordFinishedEvent and finds the enclosing cell, either the start container
 * itself or the cell around its Block. It compares the cell's first global character index with
 * the span start. Only on a match with a lowercase first letter does it rewrite the span through
 * one shared Replacement and mark the event consumed.
 */
package com.dallator.eong.autocorrect;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.autocorrect.listener.WordFinishedTriggerListener;
import com.dallator.edf.autocorrect.trigger.WordFinishedEvent;
import com.dallator.edf.block.Block;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.editop.Replacement;
import com.dallator.edf.tables.TableToolkit;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.text.Span;
import com.dallator.xml.core.view.css.text.ViewCharSequence;

import org.w3c.dom.Node;

/**
 * A word finished trigger listener which corrects first letters in table cells
 */
public class CellStartWordCorrector extends WordFinishedTriggerListener {

    private static final String PRESENTATION_NAME = "Cell Start Word Correction";
    /**
     * One Replacement is built once with its presentation name and reused for every correction;
     * applyReplacement resets its range and text before each perform.
     */
    private Replacement replacement;

    public CellStartWordCorrector(XMLEditorKit editorKit) {
        super(editorKit);
        replacement = new Replacement(editorKit);
        replacement.setPresentationName(PRESENTATION_NAME);
    }

    @Override
    public void handleEvent(WordFinishedEvent e) {
        // Both the start point and the span must be non-null for any correction; otherwise the
        // method only restores the caret.
        BoundaryPoint end = e.getStart();
        Span globalTextInEditor = e.getSpanWithTriggerSign();
        if (end != null && globalTextInEditor != null) {
            Node correctionTarget = end.getContainer();
            com.dallator.edf.XMLEditorKit editorKit = getEditorKit();
            TableToolkit tableToolkit = editorKit.getTableToolkit();

            Node tableCell = null;
            if (tableToolkit.isTableCell(correctionTarget)) {
                tableCell = correctionTarget;
            } else {
                Block block = new Block(end, editorKit);
                if (block.getContainingTableCell() != null) {
                    tableCell = block.getContainingTableCell();
                }
            }
            if (tableCell != null) {
                ViewCharSequence viewCharSequence = editorKit.getComponent().getViewCharSequence();
                int globalIndexOfCellStart = viewCharSequence.getFirstIndexForBoundaryPoint(new BoundaryPoint(tableCell, 0));
                // Only a word whose span starts exactly at the cell's first global index is
                // corrected; e.g. with the cell starting at 40, a span at index 40 is corrected
                // and one at index 45 is left alone.
                if (globalIndexOfCellStart == globalTextInEditor.index){
                    // The text covers the whole span including the trigger sign, and capitalize
                    // changes only its first character, so "hello " becomes "Hello " with the sign
                    // kept.
                    String text = viewCharSequence.subSequence(globalTextInEditor.index, globalTextInEditor.getEnd()).toString();
                    String correction = capitalize(text);
                    if (correction != null) {
                        applyReplacement(editorKit, globalTextInEditor, correction);
                        e.setConsumed();
                    }
                }
            }
        }
        // Runs on every path, whether or not a replacement was made, so the caret always returns
        // to its saved dot or selection.
        restoreCaret(e);
    }

    /**
     * Always consumes events.
     * @see com.dallator.edf.autocorrect.listener.WordFinishedTriggerListener#isConsuming()
     */
    @Override
    public boolean isConsuming() {
        return true;
    }

    private void restoreCaret(WordFinishedEvent e) {
        Caret caret = getEditorKit().getCaret();
        BoundaryPoint initialCaretDot = e.getInitialCaretDot();
        // A saved dot wins over a saved selection; if both are null the caret stays wherever the
        // replacement left it.
        if (initialCaretDot != null) {
            caret.move(initialCaretDot);
        } else {
            BoundaryContainer[] initialSelection = e.getInitialSelection();
            if (initialSelection != null) {
                caret.select(initialSelection);
            }
        }
    }

    private String capitalize(String text) {
        // Requires non-empty text, since charAt(0) is read unconditionally.
        char firstChar = text.charAt(0);
        // Digits, punctuation and uppercase letters yield null so the caller skips the
        // replacement; e.g. "apple" gives "Apple", "Apple" gives null.
        if (Character.isLowerCase(firstChar)) {
            return Character.toUpperCase(firstChar) + text.substring(1);
        } else {
            return null;
        }
    }

    private void applyReplacement(XMLEditorKit editorKit, Span globalTextInEditor, String replacementText) {
        ViewCharSequence viewCharSequence = editorKit.getComponent().getViewCharSequence();
        // The range is rebuilt from the span's global start and end on the current view sequence,
        // replacing the range of any earlier correction.
        replacement.setRange(viewCharSequence.getBoundaryContainer(globalTextInEditor.index, globalTextInEditor.getEnd()));
        replacement.setNodeByString(replacementText);
        replacement.perform();

    }

}
