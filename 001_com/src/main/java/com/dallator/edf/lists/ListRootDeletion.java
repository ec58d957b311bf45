/*
 * Deletes list content in one of three modes: mode 1 removes a whole list root as a child node,
 * mode 2 deletes an item range but reports the whole list through getNodeToBeDeleted when the
 * range covers it, and mode 3 deletes the item range item by item. Items are processed from the
 * end item back to the start item, each through a shared EditRootDeletion. Results stay readable
 * after the call through hasBeenPerformed and getNodeToBeDeleted.
 */
package com.dallator.edf.lists;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.dom.ChildDeletion;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.EditRootDeletion;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.util.dom.DOMToolkit;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

public class ListRootDeletion extends EditOperation {

  private Node                 listRoot;
  private Node                 startListItem;
  private Node                 endListItem;
  /**
   * Passed unchanged to the EditRootDeletion for every item.
   */
  private List               readOnlyNodes;
  /**
   * Only the values 1, 2 and 3 are acted on; any other value leaves the document unchanged.
   */
  private int                  deletionMode;

  /**
   * Set only by mode 2, when every item of the list yielded a node to delete and the list itself
   * is not restricted from deletion.
   */
  private Node                 nodeToBeDeleted;
  private boolean              performed;

  private XMLEditorKit        editor;
  private ListToolkit          listToolkit;
  /**
   * Items held back while the range may still turn out to cover the whole list.
   */
  private ArrayList            deferredNodes;
  private ChildDeletion        childDeletion;
  private EditRootDeletion rootDeletion;

  /**
   * Creates a new edit operation.
   */
  public ListRootDeletion() {
    this(null);
  }

  /**
   * Creates a new edit operation.
   * 
   * @param editorKit
   *          the editor kit for which this <code>EditOperation</code> object
   *          has been instantiated.
   */
  public ListRootDeletion(XMLEditorKit editorKit) {
    super(editorKit, "List Root Deletion");
  }

  /**
   * Setting a root clears the item range, and setting either item clears the root, so each run
   * works from one of the two inputs.
   */
  public void setListRoot(Node node) {
    this.listRoot = node;
    this.startListItem = null;
    this.endListItem = null;
  }

  public Node getListRoot() {
    return this.listRoot;
  }

  public void setStartListItem(Node node) {
    this.startListItem = node;
    this.listRoot = null;
  }

  public Node getStartListItem() {
    return this.startListItem;
  }

  public void setEndListItem(Node node) {
    this.endListItem = node;
    this.listRoot = null;
  }

  public Node getEndListItem() {
    return this.endListItem;
  }

  public void setReadOnlyNodes(List nodeList) {
    this.readOnlyNodes = nodeList;
  }

  public List getReadOnlyNodes() {
    return this.readOnlyNodes;
  }

  public void setDeletionMode(int mode) {
    this.deletionMode = mode;
  }

  public int getDeletionMode() {
    return this.deletionMode;
  }

  /**
   * Sets the editor kit for which this object has been instantiated.
   * 
   * @param editorKit
   *          the editor kit for which this object has been instantiated.
   */
  public void setEditorKit(XMLEditorKit editorKit) {
    // Passes the kit on to the helper operations, which are created lazily and reused across runs.
    super.setEditorKit(editorKit);
    if (this.childDeletion != null) {
      this.childDeletion.setEditorKit(editorKit);
    }
    if (this.rootDeletion != null) {
      this.rootDeletion.setEditorKit(editorKit);
    }
  }

  public boolean hasBeenPerformed() {
    return this.performed;
  }

  public Node getNodeToBeDeleted() {
    return this.nodeToBeDeleted;
  }

  public void performEditOperation() {
    // Clears the results first so an earlier run's outcome is never reported for this one.
    resetState();

    try {
      editor = getEditorKit();
      listToolkit = getListToolkit();
      if (editor != null) {
        // A range needs both items; with a root alone, the items are later resolved to its first
        // and last item.
        if ((this.startListItem != null && this.endListItem != null) || this.listRoot != null) {
          switch (this.deletionMode) {
            case 1:
              // Uses only the root, so with an item range set the root is null and nothing is
              // deleted.
              deleteChildNode(this.listRoot);
              break;

            case 2: {
                Node listItem1 = resolveStartItem();
                Node listItem2 = resolveEndItem();
                deleteListRange(listItem1, listItem2);
              }
              break;

            case 3: {
                Node start = resolveStartItem();
                Node end = resolveEndItem();
                // Items from different lists, or in the wrong order, give no common list and are
                // skipped.
                if (getCommonList(start, end) != null) {
                  deleteItems(start, end, 1);
                }
              }
              break;
          }
        }
      }
    }
    finally {
      // Drops the kit, the toolkit and the deferred items, but keeps the results and the helper
      // operations.
      releaseResources();
    }
  }

  /* deletes the items from startItem to endItem, or marks the whole list for deletion */
  private void deleteListRange(Node startItem, Node endItem) {
    Node list = getCommonList(startItem, endItem);
    if (list != null) {
      // A true result means the items were only collected, not deleted, so the list can be
      // reported as a single node.
      if (deleteItems(startItem, endItem, 2)) {
        if (getIgnoreReadOnly() || !editor.isRestrictedNode(list, false, RestrictionSet.NO_DELETION)) {
          this.nodeToBeDeleted = list;
          this.performed = true;
        }
        else {
          // The list may not be deleted, so the same items are deleted one by one instead.
          deleteItems(startItem, endItem, 1);
        }
      }
    }
  }

  private boolean deleteItems(Node from, Node to, int mode) {
    Node end = to;
    // True only when the range starts at the first item and ends at the last, e.g. items A to C of
    // the list A, B, C.
    boolean wholeList = (listToolkit.getPreviousListItem(from) == null) && (listToolkit.getNextListItem(to) == null);
    while (end != null) {
      // Taken before the deletion, since deleting the item may detach it from its siblings.
      Node next = listToolkit.getPreviousListItem(end);
      boolean stop = end == from;
      Node node = deleteEditRoot(end, mode);

      if (node != null) {
        if (wholeList) {
          // Deferred rather than deleted, so the whole list can still be reported later.
          deferDeletion(end);
        }
        else {
          // With mode 1 an item that reported a node is sent through a second time; in the example
          // B to C of A, B, C, both C and B get this.
          deleteEditRoot(end, 1);
        }
      }
      else if (wholeList) {
        // flush the deferred items and stop deferring
        flushDeferredDeletions();
        // One item yielded nothing, so the list cannot go as a whole and the held-back items are
        // deleted now.
        wholeList = false;
      }

      if (stop) {
        break;
      }
      end = next;
    }

    // Items are left here only if every item was deferred; they are cleared without being deleted.
    if (this.deferredNodes != null && !this.deferredNodes.isEmpty()) {
      this.deferredNodes.clear();
      return true;
    }
    return false;
  }

  private Node deleteEditRoot(Node node, int deletionMode) {
    ensureRootDeletion();
    rootDeletion.setEditRoot(node);
    rootDeletion.setBoundaryContainerList(getBoundaryContainerList());
    rootDeletion.setIgnoreReadOnly(getIgnoreReadOnly());
    rootDeletion.setReadOnlyNodes(this.readOnlyNodes);
    // Mode 1 becomes 3 for an item that is the only child list item.
    rootDeletion.setDeletionMode(resolveDeletionMode(node, deletionMode));
    rootDeletion.performEditOperation();
    // Compares the requested mode, not the resolved one, so a mode 3 run triggered by a mode 1
    // request still counts as performed.
    if (deletionMode == 1) {
      this.performed = true;
    }

    return rootDeletion.getNodeToBeDeleted();
  }

  private void deferDeletion(Node node) {
    if (node != null) {
      if (deferredNodes == null) {
        deferredNodes = new ArrayList();
      }
      deferredNodes.add(node);
    }
  }

  private void flushDeferredDeletions() {
    if (deferredNodes != null && !deferredNodes.isEmpty()) {
      int count = deferredNodes.size();
      Node node;
      for (int i = 0; i < count; ++i) {
        node = (Node)deferredNodes.get(i);
        deleteEditRoot(node, 1);
      }
      deferredNodes.clear();
    }
  }

  /* deletes the list root as a child node, unless it is restricted */
  private void deleteChildNode(Node node) {
    if (node != null) {
      if (getIgnoreReadOnly() || !editor.isRestrictedNode(node, false, RestrictionSet.NO_DELETION)) {
        ensureChildDeletion();
        childDeletion.setNode(node);
        childDeletion.setBoundaryContainerList(getBoundaryContainerList());
        childDeletion.setIgnoreReadOnly(getIgnoreReadOnly());
        childDeletion.performEditOperation();
        this.performed = true;
      }
    }
  }

  private Node resolveStartItem() {
    if (this.startListItem != null) {
      return this.startListItem;
    }

    // Falls back to the root's first item when no start item is set.
    return listToolkit.getFirstListItem(this.listRoot);
  }

  private Node resolveEndItem() {
    if (this.endListItem != null) {
      return this.endListItem;
    }

    return listToolkit.getLastListItem(this.listRoot);
  }

  private Node getCommonList(Node startItem, Node endItem) {
    Node startList = listToolkit.getListForListItem(startItem);
    Node endList = listToolkit.getListForListItem(endItem);

    if (startList != null && endList == startList) {
      // Requires both items in the same non-null list, with compareSiblings of the end against the
      // start item not negative.
      if (DOMToolkit.compareSiblings(endItem, startItem) >= 0) {
        return startList;
      }
    }

    return null;
  }

  private int resolveDeletionMode(Node node, int mode) {
    if (mode == 1) {
      if (listToolkit.isOnlyChildListItem(node)) {
        return 3;
      }
    }

    return mode;
  }

  /**
   * Resets the state of this <code>EditOperation</code> object.
   */
  private void resetState() {
    this.nodeToBeDeleted = null;
    this.performed = false;
  }

  /**
   * Releases the resources held by this object.
   */
  private void releaseResources() {
    editor = null;
    listToolkit = null;
    if (this.deferredNodes != null) {
      this.deferredNodes.clear();
    }
  }

  /**
   * Ensures that the child deletion has been initialized properly.
   */
  private void ensureChildDeletion() {
    if (this.childDeletion == null) {
      this.childDeletion = new ChildDeletion(editor);
      // Only an initial value, since deleteChildNode sets the flag from this operation on each
      // call.
      this.childDeletion.setIgnoreReadOnly(true);
    }
  }

  /**
   * Ensures that the root deletion has been initialized properly.
   */
  private void ensureRootDeletion() {
    if (this.rootDeletion == null) {
      this.rootDeletion = new EditRootDeletion(editor);
    }
  }

}
