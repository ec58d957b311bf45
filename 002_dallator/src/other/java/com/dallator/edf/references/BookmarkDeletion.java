/*
 * Removes bookmarks from the document as one edit operation. A caller sets either one bookmark
 * node or a selection of targets, may add bookmark format descriptors, and then calls doEdit. A
 * node with children has its formats stripped by an inline-formatting sub-edit; a childless node
 * is deleted by an element-delete sub-edit. Both sub-edits are created on first use, take this
 * operation's recorder, items and silent flag before every run, and follow editor-kit changes.
 * Every doEdit ends by clearing the node, the targets and the added descriptors, so they must be
 * set again for the next run.
 */
package com.dallator.edf.references;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.block.BlockRange;
import com.dallator.edf.caret.CaretEditObserver;
import com.dallator.edf.caret.CaretSelectionOperation;
import com.dallator.edf.editop.ElementDeleteOperation;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.SelectionListModel;
import com.dallator.edf.format.FormatBase;
import com.dallator.edf.format.FormatValue;
import com.dallator.edf.inline.InlineFormatting2;
import com.dallator.util.GeneralUtils;
import com.dallator.util.dom.CaretRange;

import java.util.ArrayList;
import java.util.List;

import javax.swing.ListModel;

import org.w3c.dom.Node;

public class BookmarkDeletion extends EditOperation
{
  // Properties
  private Node bookmarkNode;
  /**
   * Read only when bookmarkNode is null.
   */
  private SelectionListModel targets;
  /**
   * FormatBase descriptors; each one's default format is applied to a node with children before
   * the anchor format, one inline run per entry.
   */
  private List bookmarks;
  
  // Internal
  private XMLEditorKit activeKit;
  /**
   * Built on the first node with children and reused for later nodes and later runs.
   */
  private InlineFormatting2 inlineEdit;
  /**
   * Built on the first childless node and reused in the same way.
   */
  private ElementDeleteOperation nodeEdit;
  
  
  public BookmarkDeletion()
  {
    this(null);
  }
  
  
  public BookmarkDeletion(XMLEditorKit editorKit)
  {
    super(editorKit, "Bookmark Deletion");
  }
  
  
  
  public void setBookmarkNode(Node bookmarkNode)
  {
    this.bookmarkNode = bookmarkNode;
  }
  
  public Node getBookmarkNode()
  {
    return bookmarkNode;
  }
  
  
  public void setTargets(SelectionListModel targets)
  {
    this.targets = targets;
  }
  
  public SelectionListModel getTargets()
  {
    return targets;
  }
  
  
  
  public void addBookmark(FormatBase bookmark)
  {
    if (bookmark != null)
    {
      ensureBookmarks();
      bookmarks.add(bookmark);
    }
  }
  
  
  public void clearBookmarks()
  {
    if (bookmarks != null)
    {
      bookmarks.clear();
    }
  }
  
  
  
  /**
   * Forwards the new kit to any sub-edit already built, so a reused operation does not keep
   * editing through the previous kit.
   */
  @Override
  public void setEditorKit(XMLEditorKit editorKit)
  {
    super.setEditorKit(editorKit);
    if (inlineEdit != null)
    {
      inlineEdit.setEditorKit(editorKit);
    }
    if (nodeEdit != null)
    {
      nodeEdit.setEditorKit(editorKit);
    }
  }
  
  
  @Override
  public void doEdit()
  {
    prepare();
    try
    {
      activeKit = getEditorKit();
      // A single bookmark node takes precedence, and the targets are then ignored.
      if (bookmarkNode != null)
      {
        removeNode(bookmarkNode);
      }
      else if (targets != null)
      {
        // Walks a snapshot of the targets taken before any removal rather than the live model, and
        // skips elements that are not DOM nodes.
        ListModel model = GeneralUtils.snapshotListModel(targets);
        if (model != null)
        {
          int size = model.getSize();
          for (int i = 0; i < size; i++)
          {
            Object element = model.getElementAt(i);
            if (element instanceof Node)
            {
              removeNode((Node)element);
            }
          }
        }
      }
    }
    finally
    {
      // Runs even when a sub-edit throws, so no node, targets or descriptors carry over into the
      // next call.
      reset();
    }
  }
  
  
  /**
   * Chooses the path by children alone: a node with any child goes through format removal, a leaf
   * through element deletion. A null node is ignored.
   */
  private final void removeNode(Node node)
  {
    if (node != null)
    {
      if (node.hasChildNodes())
      {
        removeNodeTree(node);
      }
      else
      {
        removeLeafNode(node);
      }
    }
  }
  
  
  private void removeNodeTree(Node bookmarkNode)
  {
    ensureInlineEdit();
    inlineEdit.setBlock(new BlockRange(bookmarkNode, 0, activeKit));
    inlineEdit.setRange(new CaretRange(bookmarkNode));
    // Refreshes the sub-edit's items from this operation's current items each time, because the
    // sub-edit is shared across nodes.
    inlineEdit.updateItems(readItems());
    inlineEdit.setRecorder(getRecorder());
    inlineEdit.setSilent(isSilent());
    
    // Remove Bookmark Entry
    if (bookmarks != null)
    {
      int size = bookmarks.size();
      for (int i = 0; i < size; i++)
      {
        // Each added descriptor costs one run; with two descriptors added, a node gets two runs
        // here plus the anchor run, three in all.
        inlineEdit.setFormat(((FormatBase)bookmarks.get(i)).createDefaultFormat());
        inlineEdit.doEdit();
      }
    }
    
    // Remove Bookmark Anchor
    inlineEdit.setFormat(getBookmarkAnchorFormat());
    // The anchor run always comes last, even when no descriptors were added.
    inlineEdit.doEdit();
  }
  
  
  private final FormatValue getBookmarkAnchorFormat()
  {
    FormatBase bookmarkAnchorIdDescriptor = activeKit.getReferenceToolkit().getBookmarkAnchorIdDescriptor();
    if (bookmarkAnchorIdDescriptor != null)
    {
      return bookmarkAnchorIdDescriptor.createDefaultFormat();
    }
    return null;
  }
  
  
  private void removeLeafNode(Node bookmarkNode)
  {
    ensureNodeEdit();
    
    // Remove Bookmark Anchor
    nodeEdit.setRange(new CaretRange(bookmarkNode));
    nodeEdit.updateItems(readItems());
    nodeEdit.setRecorder(getRecorder());
    nodeEdit.setSilent(isSilent());
    nodeEdit.doEdit();
  }
  
  
  @Override
  protected CaretEditObserver createCaretLink()
  {
    return new CaretSelectionOperation();
  }
  
  
  private final void prepare()
  {
  }
  
  
  /**
   * Clears only the per-run inputs and activeKit; the lazily built sub-edits are kept for reuse.
   */
  private final void reset()
  {
    activeKit = null;
    bookmarkNode = null;
    targets = null;
    
    clearBookmarks();
  }
  
  
  private final void ensureBookmarks()
  {
    if (bookmarks == null)
    {
      bookmarks = new ArrayList();
    }
  }
  
  
  private final void ensureInlineEdit()
  {
    if (inlineEdit == null)
    {
      // Uses activeKit, so this is only reached inside doEdit after that field is set.
      inlineEdit = new InlineFormatting2(activeKit);
    }
  }
  
  
  private final void ensureNodeEdit()
  {
    if (nodeEdit == null)
    {
      nodeEdit = new ElementDeleteOperation(activeKit);
    }
  }
}
