package com.dallator.edf.block;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatIterator;

import java.util.Collection;
import java.util.Iterator;

/**
 * An edit operation to format a collection of blocks, using a supplied
 * Format as a starting point, and iterating format properties using a
 * FormatIterator.
 */

public class BlockIterationFormatting extends EditOperation {

  private Collection blockCollection;
  private Format format;
  private FormatIterator formatIterator;

  /**
   * Constructs a BlockIterationFormatting.
   *
   * @param editorKit the XMLEditorKit
   */

  public BlockIterationFormatting(XMLEditorKit editorKit) {
    super(editorKit, "Block Iteration Formatting");
  }

  /**
   * Sets the block collection to be formatted.
   *
   * @param blockCollection the block collection
   */

  public void setBlockCollection(Collection blockCollection) {
    this.blockCollection = blockCollection;
  }

  /**
   * Sets the format to be iterated.
   *
   * @param format the format
   */

  public void setFormat(Format format) {
    this.format = format;
  }

  /**
   * Sets the format iterator.
   *
   * @param formatIterator the format iterator
   */

  public void setFormatIterator(FormatIterator formatIterator) {
    this.formatIterator = formatIterator;
  }

  /**
   * Performs the iteration formatting.
   */

  public void performEditOperation() {
    // Does nothing unless a collection, a format and an iterator have all been set.
    if (blockCollection != null && format != null && formatIterator != null) {
      XMLEditorKit editorKit = getEditorKit();
      // One BlockFormatting is reused for every block. It shares the caller's boundary list and
      // read-only setting.
      BlockFormatting blockFormatting = new BlockFormatting(editorKit);
      blockFormatting.setBoundaryContainerList(getBoundaryContainerList());
      blockFormatting.setIgnoreReadOnly(getIgnoreReadOnly());
      for (Iterator it = blockCollection.iterator(); it.hasNext();) {
        Object range = it.next();
        // Entries of the collection that are not a Block are skipped without any error.
        if (range instanceof Block) {
          Block block = (Block)range;
          Format blockFormat = editorKit.getFormatForBlock(block, format);
          // The iterator gets each block's current format in collection order. Its state carries
          // over from one block to the next. A null result leaves that block unchanged.
          Format iterationFormat = formatIterator.next(blockFormat);
          if (iterationFormat != null) {
            blockFormatting.setBlock(block);
            blockFormatting.setFormat(iterationFormat);
            blockFormatting.performEditOperation();
          }
        }
      }
    }
  }

}
