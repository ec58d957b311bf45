/*
 * Applies one FormatValue to every block of the current selection as a single operation. The
 * per-block edits go to one lazily created BlockFormatAction, which is reused for every block.
 * doEdit reads the selection and the format and does nothing if either is missing. applyFormat
 * first suspends every selected range, then resumes and formats the blocks one at a time. When a
 * FormatMapper is present, getBlockFormat maps each block's current value for the format's key, so
 * different blocks can receive different formats.
 */
package com.dallator.edf.block;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.editop.SelectionListModel;
import com.dallator.edf.editop.FormattingOperation;
import com.dallator.edf.format.FormatValue;
import com.dallator.edf.format.FormatMapper;
import com.dallator.util.dom.CaretRange;

import javax.swing.ListModel;

/**
 *  Applies a format to each selected block. If a <code>FormatMapper</code> is set, the current
 * format of each block is mapped by it instead.
 */
public class BlockFormatter
  extends FormattingOperation {
//---Member Variables-------------------------------------------------------------------------------

  private BlockFormatAction formatOp;

//---Constructors-----------------------------------------------------------------------------------

  public BlockFormatter() {
    // A null kit here means one must be given through setEditorKit before doEdit runs.
    this(null);
  } /* BlockFormatter() */

  public BlockFormatter(XMLEditorKit kit) {
    super(kit, "Block Formatting");
  } /* BlockFormatter() */

//---Methods----------------------------------------------------------------------------------------

  @Override
  public void setEditorKit(XMLEditorKit kit) {
    super.setEditorKit(kit);

    // The delegate is created lazily and may not exist yet; once it does, it must follow kit
    // changes or it would keep editing the old kit.
    if (formatOp != null) {
      formatOp.setEditorKit(kit);
    }
  } /* setEditorKit() */

  @Override
  public void doEdit() {
    beginEdit();

    // The finally block makes endEdit run even when a block edit throws.
    try {
      SelectionListModel selection = getSelection();
      FormatValue format = getFormat();
      // Without a selection or a format, nothing is touched and no delegate is created.
      if ((selection != null) && (format != null)) {
        applyFormat(format, asListModel(selection, format));
      }
    } finally {
      endEdit();
    }
  } /* doEdit() */

  private ListModel asListModel(SelectionListModel selection,
    FormatValue format) {
    return selection;
  } /* asListModel() */

  private void applyFormat(FormatValue format, ListModel model) {
    int size = model.getSize();
    // An empty selection returns here without creating the delegate.
    if (size > 0) {
      ensureFormatOp();
      // Items, silent flag and recorder are copied to the delegate on every run, so changes made
      // to this operation between runs reach it.
      formatOp.setItems(getItems());
      formatOp.setSilent(isSilent());
      formatOp.setRecorder(getRecorder());

      // All ranges are suspended before any edit starts; each one is resumed only just before its
      // own block is formatted in the next loop.
      for (int i = 0; i < size; i++) {
        ((CaretRange) model.getElementAt(i)).setSuspended(true);
      }

      for (int i = 0; i < size; i++) {
        // Each element of the selection model is cast to BlockRange, so the model must hold only
        // blocks.
        BlockRange block = (BlockRange) model.getElementAt(i);
        block.resume();

        FormatValue blockFormat = getBlockFormat(block, format);
        // A null from the mapper skips this block and leaves it unchanged.
        if (blockFormat != null) {
          formatOp.setBlock(block);
          formatOp.setFormat(blockFormat);
          formatOp.doEdit();
        }
      }
    }
  } /* applyFormat() */

  private FormatValue getBlockFormat(BlockRange block, FormatValue format) {
    FormatMapper mapper = getFormatSet();
    // Without a mapper, every block receives the same given format.
    if (mapper != null) {
      FormatValue current = getBlockToolkit3().getFormatForBlock(block,
          format.getFormatKey());
      // A block with no current value for this key gets the unmapped format instead of being
      // skipped.
      if (current != null) {
        return mapper.map(current);
      }
    }
    return format;
  } /* getBlockFormat() */

  private void beginEdit() {
  } /* beginEdit() */

  private void endEdit() {
  } /* endEdit() */

  private void ensureFormatOp() {
    // Built with the kit current at first use; later kit changes reach it through setEditorKit.
    if (formatOp == null) {
      formatOp = new BlockFormatAction(getEditorKit());
    }
  } /* ensureFormatOp() */
} /*BlockFormatter*/
