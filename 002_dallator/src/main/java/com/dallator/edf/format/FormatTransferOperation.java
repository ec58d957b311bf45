/*
 * Applies a set of transferable formats to the editor's current selection as one edit, in up to
 * three passes. The primary formats go on expanded inline fragment lists, the secondary formats on
 * paragraphs, and the tertiary formats on listable elements. Each pass uses a delegate that is
 * created on first need and shares this operation's recorder, silent flag and items. Paragraph and
 * list selections are gathered only when the format toolkit does not report a single-paragraph
 * inline selection.
 */
package com.dallator.edf.format;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.block.BlockFormatAction;
import com.dallator.edf.block.BlockFragmentList;
import com.dallator.edf.block.BlockRange;
import com.dallator.edf.caret.CaretEditObserver;
import com.dallator.edf.caret.CaretSelectionOperation;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.SelectionListModel;
import com.dallator.edf.inline.InlineFormatting2;
import com.dallator.edf.inline.InlineRangeExpander;
import com.dallator.edf.lists.ListFormatEdit;
import com.dallator.util.dom.CaretRange;

final class FormatTransferOperation extends EditOperation
{
  // context
  private XMLEditorKit activeKit;

  // format list
  private CandidateBuckets formatSet;

  // action delegates
  private InlineFormatting2 inlineEditor;
  private BlockFormatAction blockEditor;
  private ListFormatEdit listEditor;

  /**
   * Reused across edits; it receives the active kit before each expansion.
   */
  private final InlineRangeExpander inlineHelper = new InlineRangeExpander();

  public FormatTransferOperation()
  {
    this(null);
  }

  public FormatTransferOperation(XMLEditorKit editorKit)
  {
    super(editorKit, "Format Transferable Formatting");
  }

  public void setFormatSet(CandidateBuckets formats)
  {
    formatSet = formats;
  }

  public CandidateBuckets getFormatSet()
  {
    return formatSet;
  }

  @Override
  public void setEditorKit(XMLEditorKit editorKit)
  {
    // Delegates that already exist are retargeted so they follow the new kit.
    super.setEditorKit(editorKit);
    if (inlineEditor != null) {
      inlineEditor.setEditorKit(editorKit);
    }
    if (blockEditor != null) {
      blockEditor.setEditorKit(editorKit);
    }
    if (listEditor != null) {
      listEditor.setEditorKit(editorKit);
    }
  }

  @Override
  public void doEdit()
  {
    beginTransfer();
    try {
      // activeKit is cleared in endTransfer inside finally, so it holds a value only during this
      // call, even when an edit throws.
      activeKit = getEditorKit();
      if (activeKit != null && formatSet != null) {

        // fetch and determine selections
        SelectionListModel inlineSelection = captureInlineSelection();
        SelectionListModel blockSelection = null;
        SelectionListModel listSelection = null;

        if (!activeKit.getFormatToolkit().isSingleParagraphInlineSelection()) {
          blockSelection = getParagraphSelection();
          listSelection = getListSelection();
        }

        // The inline pass runs while paragraphs and listable block ranges carry setMarked(false).
        // Listable ranges are set back to true only after that pass; paragraphs stay false.
        markParagraphs(blockSelection, false);
        markListableElements(listSelection, false);

        // inline format
        if (inlineSelection != null) {
          applyInlineFormats(inlineSelection);
        }

        markListableElements(listSelection, true);

        // block formats
        if (blockSelection != null) {
          applyBlockFormats(blockSelection);
        }

        // list formats
        if (listSelection != null) {
          applyListFormats(listSelection);
        }
      }
    } finally {
      endTransfer();
    }
  }

  private SelectionListModel captureInlineSelection()
  {
    SelectionListModel selectionModel = activeKit.getInlineToolkit().getBlockFragmentLists();
    if (selectionModel != null) {
      inlineHelper.setEditorKit(activeKit);
      return inlineHelper.expandSelection(selectionModel);
    }
    return null;
  }

  private void applyInlineFormats(SelectionListModel selectionModel)
  {
    if (selectionModel != null) {
      int count = selectionModel.getSize();
      // Nothing is done without fragment lists or primary formats, so the delegate is not created
      // in that case.
      if (count > 0 && formatSet.primaryCount() > 0) {
        ensureInlineEditor();
        inlineEditor.setRecorder(getRecorder());
        inlineEditor.setSilent(isSilent());
        inlineEditor.setItems(getItems());
        // process fragment range list in reverse order
        for (int i = count - 1; i >= 0; i--) {
          applyInlineFragment((BlockFragmentList) selectionModel.getElementAt(i));
        }
      }
    }
  }

  private void applyInlineFragment(BlockFragmentList fragmentList)
  {
    if (fragmentList != null) {
      inlineEditor.setBlock(fragmentList.getBlock());
      inlineEditor.setRange(fragmentList.getRange());
      // Each primary format is a separate doEdit on the same block and range. With three formats
      // and two fragment lists, the inline delegate runs six edits.
      for (int i = 0, count = formatSet.primaryCount(); i < count; i++) {
        inlineEditor.setFormat(formatSet.getPrimary(i));
        inlineEditor.doEdit();
      }
    }
  }

  private SelectionListModel getParagraphSelection()
  {
    // Returns the toolkit's paragraph model unchanged, including null.
    SelectionListModel listModel = activeKit.getBlockToolkit().getParagraphs();
    if (listModel != null) {
      return listModel;
    }
    return null;
  }

  private void markParagraphs(SelectionListModel blocks, boolean mark)
  {
    if (blocks != null) {
      int count = blocks.getSize();
      for (int i = 0; i < count; i++) {
        ((BlockRange) blocks.getElementAt(i)).setMarked(mark);
      }
    }
  }

  private void applyBlockFormats(SelectionListModel blocks)
  {
    if (blocks != null) {
      int count = blocks.getSize();
      if (count > 0 && formatSet.secondaryCount() > 0) {
        ensureBlockEditor();
        blockEditor.setRecorder(getRecorder());
        blockEditor.setSilent(isSilent());
        blockEditor.setItems(getItems());
        // process paragraph list in reverse order
        for (int i = count - 1; i >= 0; i--) {
          applyBlockFormat((BlockRange) blocks.getElementAt(i));
        }
      }
    }
  }

  private void applyBlockFormat(BlockRange block)
  {
    if (block != null) {
      // Each block is refreshed just before its edits, after the inline pass and any later blocks
      // in the list have already been edited.
      block.refresh();
      blockEditor.setBlock(block);
      for (int i = 0, count = formatSet.secondaryCount(); i < count; i++) {
        blockEditor.setFormat(formatSet.getSecondary(i));
        blockEditor.doEdit();
      }
    }
  }

  private SelectionListModel getListSelection()
  {
    SelectionListModel caretRanges = activeKit.getListToolkit().getListableElements();
    if (caretRanges != null) {
      return caretRanges;
    }
    return null;
  }

  private void markListableElements(SelectionListModel caretRanges, boolean mark)
  {
    if (caretRanges != null) {
      int count = caretRanges.getSize();
      for (int i = 0; i < count; i++) {
        // only block ranges can be marked
        Object entry = caretRanges.getElementAt(i);
        // The list model can hold other kinds of caret range; only BlockRange entries can be
        // marked.
        if (entry instanceof BlockRange) {
          ((BlockRange) entry).setMarked(mark);
        }
      }
    }
  }

  private void applyListFormats(SelectionListModel caretRanges)
  {
    if (caretRanges != null) {
      int count = caretRanges.getSize();
      if (count > 0 && formatSet.tertiaryCount() > 0) {
        ensureListEditor();
        listEditor.setRecorder(getRecorder());
        listEditor.setSilent(isSilent());
        listEditor.setItems(getItems());
        // process list ranges in reverse order
        for (int i = count - 1; i >= 0; i--) {
          applyListFormat((CaretRange) caretRanges.getElementAt(i));
        }
      }
    }
  }

  private void applyListFormat(CaretRange range)
  {
    if (range != null) {
      // Like blocks, each range is refreshed just before its edits, after the earlier passes and
      // later ranges have run.
      range.refresh();
      listEditor.setSelection(range);
      for (int i = 0, count = formatSet.tertiaryCount(); i < count; i++) {
        listEditor.setListFormat(formatSet.getTertiary(i));
        listEditor.doEdit();
      }
    }
  }

  @Override
  protected CaretEditObserver createCaretLink()
  {
    return new CaretSelectionOperation();
  }

  private void beginTransfer()
  {

  }

  private void endTransfer()
  {
    activeKit = null;
  }

  private void ensureInlineEditor()
  {
    if (inlineEditor == null) {
      // Each delegate is bound to the kit active when it is first needed. Later kit changes reach
      // it through setEditorKit.
      inlineEditor = new InlineFormatting2(activeKit);
    }
  }

  private void ensureBlockEditor()
  {
    if (blockEditor == null) {
      blockEditor = new BlockFormatAction(activeKit);
      // The block delegate is configured once, at creation, to use the default paragraph.
      blockEditor.setUseDefaultParagraph(true);
    }
  }

  private void ensureListEditor()
  {
    if (listEditor == null) {
      listEditor = new ListFormatEdit(activeKit);
    }
  }
}
