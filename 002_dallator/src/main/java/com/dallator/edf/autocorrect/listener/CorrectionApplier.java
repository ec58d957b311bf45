/*
 * Replaces a span of the component's view text with a correction through a single
 * ReplacementEditOp, then moves the caret one step right. applyCorrection is the unnamed form of
 * applyCorrectionNamed. The caret is read before the edit runs, and that same caret object is
 * moved afterwards.
 */
package com.dallator.edf.autocorrect.listener;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.block.BlockRange;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.editop.ReplacementEditOp;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.text.TextRange;
import com.dallator.xml.core.view.css.text.ViewCharSequence;

import org.w3c.dom.ranges.Range;

class CorrectionApplier {

  static void applyCorrection(XMLEditorKit editorKit, TextRange modifiedRange, String correction) {
    applyCorrectionNamed(editorKit, modifiedRange, correction, null);
  }

  static void applyCorrectionNamed(XMLEditorKit editorKit, TextRange modifiedRange, String correction, String operatorPresentationName) {
    // create caret, char sequences and edit operation
    Caret caret = editorKit.getComponent().getCaret();
    ViewCharSequence acs = editorKit.getComponent().getViewCharSequence();
    ReplacementEditOp editOp = new ReplacementEditOp(editorKit);

    // A null or empty name leaves the edit operation's own presentation name in place.
    if (operatorPresentationName != null && operatorPresentationName.length() > 0) {
      editOp.setPresentationName(operatorPresentationName);
    }
    // View offsets [index, end) are mapped to a DOM range; for example, index 10 with count 3
    // covers view characters 10 to 12.
    Range range = acs.rangeOf(modifiedRange.index, modifiedRange.getEnd());
    editOp.setSingleRange(range);

    // complete edit operation
    editOp.setReplacementText(correction);

    // execute the edit operation and move caret to right
    editOp.execute();
    // This runs only after execute, so the move applies to the caret once the replacement is in
    // the document.
    caret.moveRight();
  }

  private static boolean isAdjacentInSameBlock(XMLEditorKit editorKit, int index, int end) {

    // only if the range represents exactly one character
    if (index + 1 == end) {
      ViewCharSequence acs = editorKit.getComponent().getViewCharSequence();
      BoundaryPoint startPointAt = acs.startPointAt(index);
      BoundaryPoint endPointAt = acs.startPointAt(end);
      BlockRange startBlockRange = new BlockRange(startPointAt, editorKit);
      BlockRange endBlockRang = new BlockRange(endPointAt, editorKit);
      return startBlockRange.isInSameBlockAs((Range) endBlockRang);
    }
    return false;
  }

}
