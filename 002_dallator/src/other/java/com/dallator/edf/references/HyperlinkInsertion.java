/*
 * Turns the targets selection into a hyperlink to anchorId as one edit operation. When targets are
 * present and an anchor id is set, doEdit first stores the current items in a collectors list
 * shared with both sub-edits. It then works out the text the link should show and replaces the
 * first target's range with it when that text differs from the current hyperlink text. Finally it
 * applies the anchor id format, plus any extra formats, to every target's range. Only activeKit
 * and collectors are cleared after a run, so targets, link text, anchor id and formats stay set
 * between calls.
 */
package com.dallator.edf.references;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.block.BlockFragmentList;
import com.dallator.edf.block.BlockRange;
import com.dallator.edf.caret.CaretEditObserver;
import com.dallator.edf.caret.CaretSelectionOperation;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.ReplacementEditOp;
import com.dallator.edf.editop.SelectionListModel;
import com.dallator.edf.format.FormatBase;
import com.dallator.edf.format.FormatValue;
import com.dallator.edf.inline.InlineFormatting2;
import com.dallator.util.StringUtils;
import com.dallator.util.dom.CaretRange;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.ranges.Range;

public class HyperlinkInsertion extends EditOperation
{
  // Properties
  private SelectionListModel targets;
  private String linkText;
  private String anchorId;
  /**
   * Each entry is cast to FormatValue when applied.
   */
  private List formats;
  
  /**
   * Only stored and returned; none of the edit steps read it.
   */
  private boolean selectionFlag;
  
  // Internal
  private XMLEditorKit activeKit;
  /**
   * Holds one item list per run. The same list object is handed to each sub-edit when it is
   * created, so later runs refill it instead of replacing it.
   */
  private ArrayList collectors;
  /**
   * Performs the text replacement; built only when the link text must change.
   */
  private ReplacementEditOp insertEdit;
  /**
   * Applies the anchor and extra formats; reused for every target.
   */
  private InlineFormatting2 inlineEdit;
  
  
  public HyperlinkInsertion()
  {
    this(null);
  }
  
  
  public HyperlinkInsertion(XMLEditorKit editorKit)
  {
    super(editorKit, "Hyperlink Insertion");
  }
  
  
  public void setTargets(SelectionListModel targets)
  {
    this.targets = targets;
  }
  
  public SelectionListModel getTargets()
  {
    return targets;
  }
  
  
  public void setLinkText(String linkText)
  {
    this.linkText = linkText;
  }
  
  public String getLinkText()
  {
    return linkText;
  }
  
  
  public void setAnchorId(String anchorId)
  {
    this.anchorId = anchorId;
  }
  
  public String getAnchorId()
  {
    return anchorId;
  }
  
  
  public void setFormats(List formats)
  {
    this.formats = formats;
  }
  
  public List getFormats()
  {
    return formats;
  }
  
  
  public void setSelectionFlag(boolean selectionFlag)
  {
    this.selectionFlag = selectionFlag;
  }
  
  public boolean isSelectionFlag()
  {
    return selectionFlag;
  }
  
  
  @Override
  public void setEditorKit(XMLEditorKit editorKit)
  {
    super.setEditorKit(editorKit);
    if (insertEdit != null)
    {
      insertEdit.setEditorKit(editorKit);
    }
    if (inlineEdit != null)
    {
      inlineEdit.setEditorKit(editorKit);
    }
  }
  
  
  @Override
  public void doEdit()
  {
    prepare();
    try
    {
      this.activeKit = getEditorKit();
      // Nothing happens without both targets and an anchor id, and an empty selection is also a
      // no-op.
      if ((targets != null) && (anchorId != null))
      {
        int size = targets.getSize();
        if (size > 0)
        {
          // Must run before any sub-edit is created, because that is where collectors first
          // becomes non-null.
          collectEdits();
          
          String linkText = resolveLinkText();
          // Only the first target gets new text; the loop below still marks every target, the
          // first included.
          if (needsTextUpdate(linkText))
          {
            insertHyperlink((BlockFragmentList) targets.getElementAt(0), linkText);
          }
          
          for (int i = 0; i < size; i++)
          {
            BlockFragmentList target = (BlockFragmentList) targets.getElementAt(i);
            // Each element is cast to BlockFragmentList, so the targets must hold only that type.
            insertAnchor(target.getBlock(), target.getRange());
          }
        }
      }
    }
    finally
    {
      reset();
    }
  }
  
  
  /**
   * Works out the link text. For a collapsed single target, a null or empty linkText falls back to
   * the anchor id. Otherwise a null linkText yields null, so the text is left alone, while an
   * empty one again falls back to the anchor id. For example, with a caret, no link text and
   * anchor sec1, the link text is sec1; with a text selection and no link text, the result is
   * null.
   */
  private String resolveLinkText()
  {
    if (targets.getSize() > 0)
    {
      // A non-null result is treated as the collapsed case.
      BlockFragmentList collapsed = activeKit.getInlineToolkit().getSingleCollapsedBFL(targets);
      if (collapsed != null)
      {
        if (StringUtils.isNotEmpty(linkText))
        {
          return linkText;
        }
        else
        {
          return anchorId;
        }
      }
      else
      {
        if (linkText != null)
        {
          if (linkText.length() > 0)
          {
            return linkText;
          }
          else
          {
            return anchorId;
          }
        }
      }
    }
    
    return null;
  }
  
  
  /**
   * Returns true only when the text is non-empty and the reference toolkit reports a current
   * hyperlink text that is different. If both read Home, or if no current text is reported,
   * nothing is replaced.
   */
  private boolean needsTextUpdate(String linkText)
  {
    if (StringUtils.isNotEmpty(linkText))
    {
      String hyperlinkText = activeKit.getReferenceToolkit().getHyperlinkText(targets);
      if (hyperlinkText != null && !hyperlinkText.equals(linkText))
      {
        return true;
      }
    }
    
    return false;
  }
  
  
  private void insertHyperlink(BlockFragmentList bfl, String linkText)
  {
    if (bfl != null && StringUtils.isNotEmpty(linkText))
    {
      Range target = bfl.getRange();
      if (target != null)
      {
        CaretRange.markBlock(bfl.getBlock(), false);
        ensureInsertEdit();
        insertEdit.setSingleRange(target);
        insertEdit.setReplacementText(linkText);
        // The range is kept only for a collapsed single-fragment target, as decided by
        // isCollapsedTarget.
        insertEdit.setKeepRange(isCollapsedTarget(bfl));
        insertEdit.setSilent(isSilent());
        insertEdit.setRecorder(getRecorder());
        insertEdit.doEdit();
      }
    }
  }
  
  
  /**
   * True for a list with zero or one fragment whose range is collapsed; two fragments give false
   * even on a collapsed range.
   */
  private boolean isCollapsedTarget(BlockFragmentList bfl)
  {
    if (bfl != null && (bfl.isEmpty() || bfl.size() == 1))
    {
      Range target = bfl.getRange();
      if (target != null && target.getCollapsed())
      {
        return true;
      }
    }
    return false;
  }
  
  
  private void insertAnchor(BlockRange block, Range target)
  {
    if (block != null && target != null)
    {
      FormatBase hyperlinkAnchorIdDescriptor = activeKit.getReferenceToolkit().getHyperlinkAnchorIdDescriptor();
      
      ensureInlineEdit();
      inlineEdit.setBlock(block);
      inlineEdit.setRange(target);
      inlineEdit.setSilent(isSilent());
      
      // The mode is set before each group because the sub-edit is reused. After the first target
      // it is left at 0, so the anchor pass must switch it back to 1.
      inlineEdit.setMode(1);
      // Builds the anchor format from the anchorId string through the descriptor.
      inlineEdit.setFormat(hyperlinkAnchorIdDescriptor.fromValue(anchorId));
      inlineEdit.setRecorder(getRecorder());
      inlineEdit.doEdit();
      
      // The extra formats apply to the same block and range as the anchor, one run each.
      if (formats != null)
      {
        inlineEdit.setMode(0);
        int size = formats.size();
        for (int i = 0; i < size; i++)
        {
          inlineEdit.setFormat((FormatValue) formats.get(i));
          inlineEdit.doEdit();
        }
      }
    }
  }
  
  
  @Override
  protected CaretEditObserver createCaretLink()
  {
    CaretSelectionOperation edit = new CaretSelectionOperation();
    // Unlike the deletion operations, the caret link here is switched to mode 1.
    edit.setMode(1);
    return edit;
  }
  
  
  private final void prepare()
  {
  }
  
  
  /**
   * The collectors list is emptied, not dropped, because the sub-edits still hold it.
   */
  private final void reset()
  {
    activeKit = null;
    if (collectors != null)
    {
      collectors.clear();
    }
  }
  
  
  private final void collectEdits()
  {
    if (collectors == null)
    {
      collectors = new ArrayList();
    }
    // After reset empties it, collectors holds at most the one list read in the current run.
    List list = readItems();
    if (list != null)
    {
      collectors.add(list);
    }
  }
  
  
  private final void ensureInsertEdit()
  {
    if (insertEdit == null)
    {
      insertEdit = new ReplacementEditOp(activeKit);
      // Hands over the list object once, on creation; later runs reach the sub-edit through that
      // same object.
      insertEdit.setCollectors(collectors);
    }
  }
  
  
  private final void ensureInlineEdit()
  {
    if (inlineEdit == null)
    {
      inlineEdit = new InlineFormatting2(activeKit);
      inlineEdit.setCollectors(collectors);
    }
  }
}
