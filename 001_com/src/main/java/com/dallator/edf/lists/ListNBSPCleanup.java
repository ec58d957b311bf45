package com.dallator.edf.lists;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.Block;
import com.dallator.edf.dom.ChildInsertion;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.inline.SingleNBSPCleanup;
import com.dallator.util.StringToolkit;
import com.dallator.util.dom.BoundaryContainer;

import org.w3c.dom.Node;

/**
 * <code>ListNBSPCleanup</code> performs an <b>NBSP cleanup</b>
 * operation for all empty blocks in the given <code>list</code> or
 * <code>listItem</code>, including nested lists. A list without list items
 * gets a default list item containing an NBSP.
 * <br/><br/>
 * <b>Remark:</b> Whether inline formats are applied can be changed
 * by the {@link #setApplyInlineFormats(boolean)} method.
 */
public class ListNBSPCleanup extends EditOperation {

  /**
   * The <code>list</code> for which the NBSP cleanup is performed.
   */
  private Node list;

  /**
   * The <code>listItem</code> for which the NBSP cleanup is performed.
   */
  private Node listItem;

  /**
   * Whether the NBSP cleanup of the single blocks applies inline formats.
   */
  private boolean applyInlineFormats = true;

  /**
   * Temporary object that stores as long as this <code>ListNBSPCleanup</code>
   * operation runs the <code>XMLEditorKit</code>.
   */
  private XMLEditorKit editorKit;

  /**
   * Temporary object that stores as long as this <code>ListNBSPCleanup</code>
   * operation runs the <code>ListToolkit</code>.
   */
  private ListToolkit listToolkit;

  /**
   * Lazily created <code>ChildInsertion</code> operation.
   */
  private ChildInsertion childInsertion;

  /**
   * Lazily created <code>SingleNBSPCleanup</code> operation.
   */
  private SingleNBSPCleanup singleNBSPCleanup;

  /**
   * Creates a <code>ListNBSPCleanup</code> instance.
   */
  public ListNBSPCleanup() {
    this(null);
  }

  /**
   * Creates a <code>ListNBSPCleanup</code> instance for the given editor
   * kit instance.
   */
  public ListNBSPCleanup(XMLEditorKit editorKit) {
    super(editorKit, "List NBSP Cleanup");
  }

  /**
   * Sets the <code>list</code> for which the
   * <code>listNBSPCleanup</code> will be performed.
   */
  public void setList(Node list) {
    this.list = list;
    this.listItem = null;
  }

  /**
   * Retrieves the <code>list</code> for which the
   * <code>listNBSPCleanup</code> will be or was performed.
   */
  public Node getList() {
    return list;
  }

  /**
   * Sets the <code>listItem</code> for which the
   * <code>listNBSPCleanup</code> will be performed.
   */
  public void setListItem(Node listItem) {
    this.listItem = listItem;
    this.list = null;
  }

  /**
   * Retrieves the <code>listItem</code> for which the
   * <code>listNBSPCleanup</code> will be or was performed.
   */
  public Node getListItem() {
    return listItem;
  }

  /**
   * Sets whether the NBSP cleanup of the empty blocks applies inline
   * formats. The default is <code>true</code>.
   */
  public void setApplyInlineFormats(boolean applyInlineFormats) {
    this.applyInlineFormats = applyInlineFormats;
  }

  /**
   * Retrieves whether the NBSP cleanup of the empty blocks applies inline
   * formats. The default is <code>true</code>.
   */
  public boolean getApplyInlineFormats() {
    return applyInlineFormats;
  }

  /**
   * Sets the <code>XMLEditorKit</code> for this <code>EditOperation</code>
   * and its already created sub operations.
   */
  public void setEditorKit(XMLEditorKit editorKit) {
    super.setEditorKit(editorKit);
    if (childInsertion != null) {
      childInsertion.setEditorKit(editorKit);
    }
    if (singleNBSPCleanup != null) {
      singleNBSPCleanup.setEditorKit(editorKit);
    }
  }

  /**
   * This method will perform the initialized <code>ListNBSPCleanup</code>
   * operation.
   */
  public void performEditOperation() {
    prepareOperation();
    try {
      editorKit = getEditorKit();
      listToolkit = getListToolkit();
      // A list takes priority; the setters clear the other field, so at most one of the two is
      // set.
      if (list != null) {
        cleanupList(list);
      } else if (listItem != null) {
        cleanupListItem(listItem);
      }
    } finally {
      releaseToolkits();
    }
  }

  /**
   * Will perform an NBSP cleanup on the given list.
   * This means, that all list items are cleaned up; a list without list
   * items gets a default list item containing an NBSP.
   */
  private void cleanupList(Node list) {
    if (list != null) {
      Node listItem = listToolkit.getFirstListItem(list);
      if (listItem != null) {
        // Process all list items:
        while (listItem != null) {
          cleanupListItem(listItem);
          listItem = listToolkit.getNextListItem(listItem);
        }
      } else {
        // If there's no listItem yet: Insert listItem with blank:
        initChildInsertion();
        // An empty list gets a default list item holding an NBSP at position 0, so the list keeps
        // a visible, editable item.
        childInsertion.setPosition(list, 0);
        childInsertion.setNode(listToolkit.createDefaultListItem(StringToolkit.STRING_NBSP));
        childInsertion.setBoundaryContainerList(getBoundaryContainerList());
        childInsertion.setIgnoreReadOnly(getIgnoreReadOnly());
        childInsertion.performEditOperation();
      }
    }
  }

  /**
   * Will perform an NBSP cleanup on the given list item.
   * This means, that all empty blocks are cleaned up and nested lists
   * are processed recursively.
   */
  private void cleanupListItem(Node listItem) {
    if (listItem != null) {
      // The single cleanup is configured once per list item and reused for each empty block in it.
      initSingleNBSPCleanup();
      singleNBSPCleanup.setBoundaryContainerList(getBoundaryContainerList());
      singleNBSPCleanup.setIgnoreReadOnly(getIgnoreReadOnly());
      singleNBSPCleanup.setApplyInlineFormats(applyInlineFormats);
      BoundaryContainer currentChild = editorKit.getBlockLevelIterator().getFirstChild(listItem);
      // A list item with no block child is treated as one empty block at its start, so it still
      // receives an NBSP.
      if (currentChild == null) {
        // No block level child: clean up an empty block at the start of the listItem:
        singleNBSPCleanup.setBlock(new Block(listItem, 0, listItem, 0, editorKit));
        singleNBSPCleanup.performEditOperation();
      } else {
        while (currentChild != null) {
          if (currentChild instanceof Block) {
            if (((Block)currentChild).isEmpty()) {
              // An empty block => needs to be cleaned up:
              singleNBSPCleanup.setBlock((Block)currentChild);
              singleNBSPCleanup.performEditOperation();
            }
          } else {
            // Apply NBSP cleanup on a nested list:
            Node listElement = currentChild.getSingleNodeFragmentNode();
            if (listToolkit.isList(listElement)) {
              cleanupList(listElement);
            }
          }
          // The next sibling is taken after the cleanup, so the iteration sees the block just
          // cleaned.
          currentChild = editorKit.getBlockLevelIterator().getNextSibling(currentChild);
        }
      }
    }
  }

  /**
   * Will be called to prepare the <code>ListNBSPCleanup</code> before performing.
   */
  private final void prepareOperation() {
  }

  /**
   * Resets the <code>editorKit</code> and the <code>listToolkit</code> of this
   * <code>ListNBSPCleanup</code>.
   */
  private final void releaseToolkits() {
    editorKit = null;
    listToolkit = null;
  }

  /**
   * Ensures, that the <code>childInsertion</code> instance of this
   * is present.
   */
  private final void initChildInsertion() {
    if (childInsertion == null) {
      childInsertion = new ChildInsertion(editorKit);
    }
  }

  /**
   * Ensures, that the <code>singleNBSPCleanup</code> instance of this
   * is present.
   */
  private final void initSingleNBSPCleanup() {
    if (singleNBSPCleanup == null) {
      singleNBSPCleanup = new SingleNBSPCleanup(editorKit);
    }
  }

}
