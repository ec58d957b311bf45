package com.dallator.edf.lists;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.dom.ChildDeletion;
import com.dallator.edf.dom.NodeStrip;
import com.dallator.edf.editop.EditOperation;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;

import org.w3c.dom.Node;

/**
 * The <code>ListCleanup</code> operation can be run to cleanup a list item
 * that was emptied in some way.
 * <p>
 * Only list item cleanup is performed.
 *
 */
public class ListCleanup extends EditOperation {

  /**
   * The list item to cleanup, is set to <code>null</code> to cleanup list item
   * of {@link #position}.
   */
  private Node listItem;

  /**
   * The position where the list item is thought to be empty. It is
   * transformed into the list item before cleanup using
   * {@link ListToolkit#getListItem(BoundaryPoint, int)}.
   */
  private BoundaryPoint position;

  /**
   * Indicates whether the cleanup should happen from top to bottom instead of
   * from bottom to top.
   */
  private boolean topDown;

  /**
   * The current editor kit. Only set in
   * {@link #performEditOperation()}.
   */
  private XMLEditorKit currentEditorKit;

  /**
   * The current list toolkit. Only set in
   * {@link #performEditOperation()}.
   */
  private ListToolkit listToolkit;

  /**
   * The list item merge operation, created lazily.
   */
  private ListItemMerge listItemMerge;

  /**
   * The node strip operation, created lazily.
   */
  private NodeStrip nodeStrip;

  /**
   * The child deletion operation, created lazily.
   */
  private ChildDeletion childDeletion;

  /**
   * Creates a new edit operation.
   */
  public ListCleanup() {
    this(null);
  }

  /**
   * Creates a new edit operation.
   *
   * @param editorKit the <code>XMLEditorKit</code> where the new edit operation
   * should operate; can be set later through
   * {@link #setEditorKit(XMLEditorKit)}
   */
  public ListCleanup(XMLEditorKit editorKit) {
    super(editorKit, "List Cleanup");
  }

  /**
   * Sets the list item to cleanup.
   * <p>
   * Setting the list item here overwrites the position set for the cleanup.
   *
   * @param listItem the list item to cleanup
   */
  public void setListItem(Node listItem) {
    this.listItem = listItem;
    this.position = null;
  }

  /**
   * Returns the operation's list item.
   *
   * @return the list item to cleanup
   */
  public Node getListItem() {
    return listItem;
  }

  /**
   * Sets the position where a list item is thought to be empty, to handle the
   * cleanup of.
   * <p>
   * Setting the position here overwrites the list item set for the cleanup.
   *
   * @param position the position where a list item is thought to be empty
   */

  public void setPosition(BoundaryPoint position) {
    this.position = position;
    this.listItem = null;
  }

  /**
   * Returns the operation's position.
   *
   * @return the position where the list item is thought to be empty
   */
  public BoundaryPoint getPosition() {
    return position;
  }

  /**
   * Changes the cleanup behaviour from bottom to top to a cleanup process going
   * from top down.
   * <p>
   * For {@link #isTopDown() top down} = true the first nested list item of the
   * list item is stripped and removed if it is empty.<br>
   * For {@link #isTopDown() top down} = false the list item is cleaned up
   * level by level, using a {@link ListItemMerge} where a previous list item
   * exists.
   *
   * @param topDown whether the cleanup should happen from top to bottom
   */
  public void setTopDown(boolean topDown) {
    this.topDown = topDown;
  }

  /**
   * Returns whether the cleanup should happen from top to bottom.
   *
   * @return whether the cleanup should happen from top to bottom
   * @see #setTopDown(boolean)
   */
  public boolean isTopDown() {
    return topDown;
  }

  /**
   * Sets the <code>XMLEditorKit</code> where the operation should work in.
   *
   * @param editorKit the <code>XMLEditorKit</code> where the operation should
   * work in
   */
  public void setEditorKit(XMLEditorKit editorKit) {
    super.setEditorKit(editorKit);
    if (listItemMerge != null) {
      listItemMerge.setEditorKit(editorKit);
    }
    if (nodeStrip != null) {
      nodeStrip.setEditorKit(editorKit);
    }
    if (childDeletion != null) {
      childDeletion.setEditorKit(editorKit);
    }
  }

  /**
   * Performs this edit operation.
   * <p>
   * Performs the list cleanup.
   */
  public void performEditOperation() {
    beginOperation();
    try {
      currentEditorKit = getEditorKit();
      listToolkit = getListToolkit();
      if (position != null) {
        // Level 1 is passed when resolving the position, so a position takes precedence over a
        // list item; the setters clear each other, so only one is ever set.
        cleanupListItem(listToolkit.getListItem(position, 1));
      }
      else if (listItem != null) {
        cleanupListItem(listItem);
      }
    }
    finally {
      // The toolkit and editor kit fields are cleared even when cleanup throws, so they never
      // outlive one run.
      endOperation();
    }
  }

  /**
   * Cleanups the list item starting at highest or lowest level depending on the
   * type of cleanup.
   *
   * @param listItem the list item to cleanup
   */
  private void cleanupListItem(Node listItem) {
    if (listItem != null) {
      if (topDown) {
        removeEmptyListItem(listItem);
      }
      else {
        listItem = findTopListItem(listItem);
        // Walks upward level by level; the first level that has a previous sibling item is merged
        // into it and ends the whole cleanup, because the merge already absorbs the rest.
        while (listItem != null) {
          Node previousListItem = listToolkit.getPreviousListItem(listItem);
          if (previousListItem != null) {
            // Merge into the previous list item of the same level
            ensureListItemMerge();
            // The lazily created merge is reused, so its boundary list and read-only setting are
            // refreshed on every run rather than only at creation.
            listItemMerge.setBoundaryContainerList(getBoundaryContainerList());
            listItemMerge.setIgnoreReadOnly(getIgnoreReadOnly());
            listItemMerge.setFirstListItem(previousListItem);
            listItemMerge.setSecondListItem(listItem);
            listItemMerge.performEditOperation();
            return;
          }
          // The parent is looked up before the nested item is cleaned, since removing the nested
          // item can change what the parent lookup finds.
          Node parentListItem = getParentListItemOfFirstList(listItem);
          cleanupParentListItem(getFirstNestedListItem(listItem));
          // Go to next level
          listItem = parentListItem;
        }
      }
    }
  }

  /**
   * Returns the list item one level above the deepest first nested list item,
   * or the parent list item if there is no nested list item.
   */
  private Node findTopListItem(Node listItem) {
    // Descends along first nested items. For A containing B containing C, the loop ends with next
    // at C and returns B, one level above the deepest item.
    Node next = getFirstNestedListItem(listItem);
    if (next != null) {
      Node nested = getFirstNestedListItem(next);
      while (nested != null) {
        listItem = next;
        next = nested;
        nested = getFirstNestedListItem(next);
      }
      return listItem;
    }
    // With no nested item the start item is itself the lowest level, so cleanup begins at its
    // parent, which is null unless this item leads its parent's first nested list.
    return getParentListItemOfFirstList(listItem);
  }

  private Node getFirstNestedListItem(Node listItem) {
    return listToolkit.getFirstListItem(listToolkit.getFirstListElement(listItem,
        true));
  }

  private void cleanupParentListItem(Node nestedListItem) {
    removeEmptyListItem(listToolkit.getParentListItemForListItem(
        nestedListItem));
  }

  /**
   * Returns the parent list item for a nested list item.
   * <p>
   * The nested list item's list must be the first nested list of the parent
   * list item, otherwise <code>null</code> is returned.
   *
   * @param nestedListItem the first list item of the first list of a parent
   * list item
   * @return the parent list item of the given list item
   */
  private Node getParentListItemOfFirstList(Node nestedListItem) {
    if (nestedListItem != null) {
      Node nestedList = listToolkit.getListForListItem(nestedListItem);
      if (nestedList != null) {
        Node listItem = listToolkit.getParentListItemForList(nestedList);
        if (listItem != null) {
          Node firstNestedList = listToolkit.getFirstListElement(listItem, true);
          // Get just the parent list item if the given list item is the first
          // nested list item of its parent list item, else there is not
          // supposed to be a parent list item
          if (firstNestedList == nestedList) {
            return listItem;
          }
        }
      }
    }
    return null;
  }

  /**
   * Strips the first list item of the first nested list of the given list
   * item and removes it, and the list if that becomes empty, once it has no
   * elements left.
   *
   * @param listItem the list item whose first nested list item is cleaned up
   */
  private void removeEmptyListItem(Node listItem) {
    if (listItem != null) {
      Node list = listToolkit.getFirstListElement(listItem, true);
      if (list != null) {
        Node emptyListItem = listToolkit.getFirstListItem(list);
        if (emptyListItem != null) {
          BoundaryContainer firstListItemTextElement = listToolkit.getFirstElement(emptyListItem);
          if (firstListItemTextElement != null) {
            ensureNodeStrip();
            nodeStrip.setBoundaryContainerList(getBoundaryContainerList());
            // Two strips run: the first at the end of the first text element, the second at the
            // split boundary the first one produced, so the element is separated on both sides.
            nodeStrip.setPosition(currentEditorKit.getEndBoundaryPoint(
                firstListItemTextElement));
            nodeStrip.performEditOperation();
            nodeStrip.setPosition(nodeStrip.getSplitBoundary());
            nodeStrip.performEditOperation();
            firstListItemTextElement = listToolkit.getFirstElement(emptyListItem);
            // The item is deleted only once stripping left it without elements; its list is
            // deleted too if that removed its last item, so no empty list remains.
            if (firstListItemTextElement == null) {
              ensureChildDeletion();
              childDeletion.setBoundaryContainerList(getBoundaryContainerList());
              childDeletion.setNode(emptyListItem);
              childDeletion.performEditOperation();
              if (listToolkit.getFirstListItem(list) == null) {
                childDeletion.setNode(list);
                childDeletion.performEditOperation();
              }
            }
            else {
              Node stripNode = firstListItemTextElement.getSingleNodeFragmentNode();
              // When what remains is itself a list, the same removal repeats one level deeper
              // until a non-list element or an empty item is reached.
              if (listToolkit.isList(stripNode)) {
                // Recurse now, there is a list remaining
                removeEmptyListItem(emptyListItem);
              }
            }
          }
        }
      }
    }
  }

  // Helpers ------------------------------------------------------------------

  /**
   * Set up member fields for the edit operation.
   * <p>
   * Currently unused.
   */
  private final void beginOperation() {
    // Currently unused
  }

  /**
   * Reset member fields that are only valid inside the operation execution to
   * <code>null</code> to free the objects.
   */
  private final void endOperation() {
    // Both are set anew at the start of each run, so clearing them here only drops the references
    // between runs.
    currentEditorKit = null;
    listToolkit = null;
  }

  // Lazy operation instantiation ---------------------------------------------

  private final void ensureListItemMerge() {
    if (listItemMerge == null) {
      listItemMerge = new ListItemMerge(currentEditorKit);
      // The merge is configured to preserve the first list item, which is the previous item that
      // the emptied item is merged into.
      listItemMerge.setPreserveFirst(true);
    }
  }

  private final void ensureNodeStrip() {
    if (nodeStrip == null) {
      nodeStrip = new NodeStrip(currentEditorKit);
      // Empty elements are allowed so stripping an empty item does not fail; the setting is fixed
      // once, when the strip is first created.
      nodeStrip.setInsertAfter(false);
      nodeStrip.setAllowEmptyElements(true);
    }
  }

  private final void ensureChildDeletion() {
    if (childDeletion == null) {
      childDeletion = new ChildDeletion(currentEditorKit);
    }
  }

}
