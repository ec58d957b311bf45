package com.dallator.edf.block;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.ElementList;
import com.dallator.edf.editop.FormattingOperation;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatIterator;
import com.dallator.util.dom.BoundaryContainer;

import javax.swing.ListModel;

/**
 * Applies a format to every block of the element list, one BlockFormatting run per block.
 */
public class BlockFormattingOperation extends FormattingOperation {

  /** Performs the block formatting. */
  private BlockFormatting blockFormatting;

  /** Creates a new BlockFormattingOperation with default properties. */
  public BlockFormattingOperation() {
    this(null);
  }

  /** Creates a new BlockFormattingOperation for the given editor kit. */
  public BlockFormattingOperation(XMLEditorKit kit) {
    super(kit, "Block Formatting");
  }

  /** Sets the editor kit to use for this format application. */
  public void setEditorKit(XMLEditorKit kit) {
    super.setEditorKit(kit);
    if (blockFormatting != null) {
      blockFormatting.setEditorKit(kit);
    }
  }

  /**
   * Performs the block formatting operation
   */
  public void performEditOperation() {
    beginOperation();
    try {
      ElementList list = getElementList();
      Format format = getFormat();
      if ((list != null) && (format != null)) {
        formatBlocks(format, toListModel(list, format));
      }
    } finally {
      endOperation();
    }
  }

  //--------------------------------------------------------------------------
  // Private Methods
  //--------------------------------------------------------------------------

  /**
   * Returns the ElementList as the ListModel of blocks to format.
   */
  private ListModel toListModel(ElementList list, Format format) {
    // The element list is used directly as the list model, so its elements must be Block
    // instances.
    return list;
  }

  /**
   * Applies the blockFormat to the BlockList.
   */
  private void formatBlocks(Format format, ListModel model) {
    int size = model.getSize();
    if (size > 0) {
      ensureBlockFormatting();
      blockFormatting.setBoundaryContainerList(getBoundaryContainerList());
      blockFormatting.setIgnoreReadOnly(getIgnoreReadOnly());
      blockFormatting.setRecorder(getRecorder());

      // First lock all boundary containers
      for (int i=0; i<size; i++) {
        ((BoundaryContainer)model.getElementAt(i)).lock(true);
      }

      for (int i=0; i<size; i++) {
        Block block = (Block)model.getElementAt(i);

        // Unlock each block just before it is formatted.
        block.unlock();

        // With a format iterator, each block gets the next format after its current one; without
        // one, or when the current format is unknown, the given format is used.
        Format _format = resolveBlockFormat(block, format);
        // A null format from the iterator leaves that block untouched.
        if (_format != null) {
          blockFormatting.setBlock(block);
          blockFormatting.setFormat(_format);
          blockFormatting.performEditOperation();
        }
      }
    }
  }

  private Format resolveBlockFormat(Block block, Format format) {
    FormatIterator iterator = getFormatIterator();
    if (iterator != null) {
      Format baseFormat = getBlockToolkit().getFormatForBlock(block, format.getFormatDescriptor());
      if (baseFormat != null) {
        return iterator.next(baseFormat);
      }
    }
    return format;
  }

  /**
   * Unused at the moment.
   */
  private void beginOperation() {}

  /**
   * Unused at the moment.
   */
  private void endOperation() {}

  /**
   * One BlockFormatting instance is reused for all blocks, with its settings applied at the start
   * of each formatBlocks call.
   */
  private void ensureBlockFormatting() {
    if (blockFormatting == null) {
      blockFormatting = new BlockFormatting(getEditorKit());
    }
  }

}
