/*
 * Moves the caret after an insertion operation; other operations and the prepare step are left
 * alone. If the inserted range holds a block, the caret goes to the block's single non-breaking
 * space, or selects the block's content when there is none. When no block is found, the whole
 * inserted node range is selected.
 */
package com.dallator.edf.block;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.caret.CaretUpdate;
import com.dallator.edf.editop.AbstractInsertion;
import com.dallator.edf.editop.EditOperation;
import com.dallator.util.dom.BoundaryContainer;

import java.util.ArrayList;

import org.w3c.dom.ranges.Range;

final class TemplateCaretUpdate extends CaretUpdate {

  
  public void prepareCaretUpdate(EditOperation operation) {
  }

  
  public void performCaretUpdate(EditOperation operation) {
    if (operation instanceof AbstractInsertion) {
      AbstractInsertion insertion = (AbstractInsertion) operation;
      XMLEditorKit editorKit = insertion.getEditorKit();
      BoundaryContainer nodeRange = insertion.getNodeRange();
      Block block = findBlock(nodeRange, editorKit);
      if (block != null) {
        BoundaryContainer nbsp = block.getSingleNBSP();
        if (nbsp != null) {
          insertion.getCaret().move(nbsp.getStartBoundaryPoint());
        } else {
          insertion.getCaret().select(block.getContentRange());
        }
      } else {
        insertion.getCaret().select(nodeRange);
      }
    }
  }

  
  /**
   * Treats the range as a block only when collectElements returns exactly two elements and the
   * second is a Block. For example, one or three elements give null.
   */
  private Block findBlock(Range range, XMLEditorKit editorKit) {
    ArrayList nodes = new ArrayList();
    editorKit.collectElements(new Range[] { range }, nodes, false);
    if (nodes.size() == 2) {
      BoundaryContainer container = (BoundaryContainer) nodes.get(1);
      if (container instanceof Block) {
        return (Block) container;
      }
    }
    return null;
  }

}
