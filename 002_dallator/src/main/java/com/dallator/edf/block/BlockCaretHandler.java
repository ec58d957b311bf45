/*
 * Repositions the caret after each positioned edit and ignores all other edits; beforeEdit does
 * nothing. afterEdit takes the block range of the edit and asks the kit which elements it covers.
 * When that yields exactly one BlockRange, the caret goes into that block; otherwise the whole
 * edited range is selected.
 */
package com.dallator.edf.block;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.caret.CaretEditObserver;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.PositionedEditOperation;
import com.dallator.util.dom.CaretRange;

import java.util.ArrayList;

import org.w3c.dom.ranges.Range;

/**
 *  Updates the caret after a positioned edit operation: if the edited range covers a single block,
 * the caret is placed in that block, otherwise the edited range is selected.
 */
final class BlockCaretHandler
  extends CaretEditObserver {
//---Methods----------------------------------------------------------------------------------------

  @Override
  public void beforeEdit(EditOperation editOp) {
  } /* beforeEdit() */

  @Override
  public void afterEdit(EditOperation editOp) {
    // Only positioned edits supply a caret and a range to compute, so any other operation leaves
    // the caret as it was.
    if (editOp instanceof PositionedEditOperation) {
      PositionedEditOperation positionedEdit = (PositionedEditOperation) editOp;
      XMLEditorKit kit = positionedEdit.getEditorKit();
      CaretRange range = positionedEdit.computeBlockRange();
      BlockRange block = findSingleBlock(range, kit);

      if (block != null) {
        // A block that holds only a single-NBSP range gets a collapsed caret at that range's end
        // instead of a selection.
        CaretRange r2 = block.getSingleNBSP2();

        if (r2 != null) {
          positionedEdit.getCaret().move(r2.getEndPoint());
        } else {
          positionedEdit.getCaret().select(block.getSpannedRange());
        }
      } else {
        // This is also the fallback when the edited range spans zero or several blocks.
        positionedEdit.getCaret().select(range);
      }
    }
  } /* afterEdit() */

  private BlockRange findSingleBlock(Range range, XMLEditorKit kit) {
    ArrayList list = new ArrayList();
    kit.collectElements(new Range[] { range }, list, false);

    // Only a result of exactly two entries counts. The block is the second entry, and it must also
    // be a BlockRange; any other size or type gives null.
    if (list.size() == 2) {
      CaretRange block = (CaretRange) list.get(1);
      if (block instanceof BlockRange) {
        return (BlockRange) block;
      }
    }

    return null;
  } /* findSingleBlock() */
} /*BlockCaretHandler*/
