/*
 * Applies an inline format value to the current selection. doEdit first widens a caret-only
 * selection through InlineRangeExpander, then walks the selection's block fragment lists with one
 * shared InlineFormatting2 helper. When a format mapper is present, each fragment gets a format
 * mapped from what it already carries; otherwise the list's whole range receives the given value.
 * pendingStack is shared with the helper, holds the item list and the fragment list in progress,
 * and is cleared when doEdit ends, even on failure.
 */
package com.dallator.edf.inline;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.editop.FormattingOperation;
import com.dallator.edf.editop.SelectionListModel;
import com.dallator.edf.block.BlockFragmentList;
import com.dallator.edf.block.BlockRange;
import com.dallator.edf.format.FormatBase;
import com.dallator.edf.format.FormatMapper;
import com.dallator.edf.format.FormatValue;
import com.dallator.util.dom.CaretRange;

import java.util.ArrayList;
import java.util.List;

public class InlineFormatCommand extends FormattingOperation {

  /**
   * Created lazily with the current editor kit and kept across edits; setEditorKit forwards to it
   * once it exists.
   */
  private InlineFormatting2 formatHelper;
  private ArrayList pendingStack;
  private InlineRangeExpander expander = new InlineRangeExpander();

  public InlineFormatCommand() {
    this( null);
  }

  public InlineFormatCommand( XMLEditorKit editorKit) {
    super( editorKit, "Inline Formatting");
  }

  public void setEditorKit( XMLEditorKit editorKit) {
    super.setEditorKit( editorKit);
    if (formatHelper != null) {
      formatHelper.setEditorKit( editorKit);
    }
  }

  public InlineFormatting2 getFormatHelper() {
    ensureFormatHelper();
    return formatHelper;
  }

  public void doEdit() {
    beginAction();
    try {
      SelectionListModel selection = getSelection();
      FormatValue formatValue = getFormat();
      if (selection != null && formatValue != null) {
        selection = expandSelectionForFormat( selection, formatValue);
        applyFormatToFragments( formatValue, selection);
      }
    } finally {
      clearPending();
    }
  }

  private SelectionListModel expandSelectionForFormat( SelectionListModel selection, FormatValue fv) {
    ensureFormatHelper();
    // Helper mode 1 limits expansion to ancestors matching the format's base; any other mode
    // clears the filter, so only the word, block and line-break steps can widen a caret.
    if (formatHelper.getMode() == 1) {
      expander.setNodeFilter( getFormat().getFormatBase());
    } else {
      expander.setNodeFilter( (FormatBase)null);
    }
    expander.setEditorKit( getEditorKit());
    selection = expander.transform( selection);
    // When nothing could be expanded, the value's own text is overwritten with its mapped form and
    // format updates are switched off on the kit. The null still goes back, so
    // applyFormatToFragments changes nothing.
    if (selection == null) {
      FormatMapper fl = getFormatSet();
      if (fl != null) {
        FormatValue f2 = fl.map( fv);
        if (f2 != null) {
          fv.setValueText( f2.getValueText());
        }
        getEditorKit().setFormatUpdateEnabled( false);
      }
    }
    return selection;
  }

  private void applyFormatToFragments( FormatValue fv, SelectionListModel selection) {
    if (fv != null && selection != null) {
      int pos, max;
      if ((max = selection.getSize()) > 0) {
        ensureFormatHelper();
        formatHelper.setRecorder( getRecorder());
        formatHelper.setSilent( isSilent());
        List list = getItems();
        if (list != null) {
          ensurePendingStack();
          pendingStack.add( list);
        }
        FormatMapper fl = getFormatSet();
        // Lists are handled from last to first, and fragments within a list likewise.
        for (pos = max - 1; pos >= 0; pos--) {
          BlockFragmentList fragmentList;
          BlockRange block;
          fragmentList = (BlockFragmentList)selection.getElementAt( pos);
          block = fragmentList.getBlock();
          formatHelper.setBlock( block);
          if (fl != null) {
            int i;
            int max2 = fragmentList.size();
            ensurePendingStack();
            pendingStack.add( fragmentList);
            for (i = max2 - 1; i >= 0; i--) {
              CaretRange range;
              // The helper gets a new CaretRange copied from the stored fragment, not the list's
              // own object.
              range = new CaretRange( (CaretRange)fragmentList.get( i));
              formatHelper.setRange( range);
              formatHelper.setFormat( resolveFragmentFormat( range, block, fv, fl));
              formatHelper.apply();
            }
            pendingStack.remove( fragmentList);
          } else {
            formatHelper.setRange( fragmentList.getRange());
            formatHelper.setFormat( fv);
            formatHelper.apply();
          }
        }
      }
    }
  }

  /**
   * Asks the inline toolkit for the format the fragment already has for the same base; if there is
   * one, its mapped value is used, otherwise the requested value is used as is.
   */
  private FormatValue resolveFragmentFormat( CaretRange range, BlockRange block, FormatValue fv, FormatMapper fl) {
    FormatValue v = getInlineToolkit3().getFormatForBlockFragment( range, block,fv.getFormatBase());
    return (v != null)? fl.map( v) : fv;
  }

  private void beginAction() {
  }

  private void clearPending() {
    if (pendingStack != null) {
      pendingStack.clear();
    }
  }

  private void ensureFormatHelper() {
    if (formatHelper == null) {
      formatHelper = new InlineFormatting2( getEditorKit());
    }
  }

  /**
   * Must run after ensureFormatHelper, because the new list is handed to the helper at once;
   * applyFormatToFragments keeps that order.
   */
  private void ensurePendingStack() {
    if (pendingStack == null) {
      pendingStack = new ArrayList();
      formatHelper.setPendingStack( pendingStack);
    }
  }
}
