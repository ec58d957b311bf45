package com.dallator.edf.lists;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.EditOperation;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;

import org.w3c.dom.Node;

/**
 * This class merges similar lists adjacent to a list or to a position.
 */
public class ListRootCleanup extends EditOperation {

  private Node               list;
  private BoundaryPoint      position;
  private boolean            preserveList;

  private XMLEditorKit      editor;
  private ListToolkit        listToolkit;
  private ListMerging        listMerging;

  /**
   * Creates a new edit operation.
   * 
   * @param editorKit
   *          the editor kit for which this <code>EditOperation</code> object
   *          has been instantiated.
   */
  public ListRootCleanup(XMLEditorKit editorKit) {
    super(editorKit, "List Root Cleanup");
  }

  /**
   * Setting a list clears any position; the two targets are mutually exclusive, and the last
   * setter called wins.
   */
  public void setList(Node list) {
    this.list = list;
    this.position = null;
  }

  public Node getList() {
    return this.list;
  }

  /**
   * Setting a position clears any list, so only one of the two targets is ever active.
   */
  public void setPosition(BoundaryPoint point) {
    this.position = point;
    this.list = null;
  }

  public BoundaryPoint getPosition() {
    return this.position;
  }

  public void setPreserveList(boolean preserve) {
    this.preserveList = preserve;
  }

  public boolean getPreserveList() {
    return this.preserveList;
  }

  /**
   * Sets the editor kit for which this object has been instantiated.
   * 
   * @param editorKit
   *          the editor kit for which this object has been instantiated.
   */
  public void setEditorKit(XMLEditorKit editorKit) {
    super.setEditorKit(editorKit);
    if (this.listMerging != null) {
      this.listMerging.setEditorKit(editorKit);
    }
  }

  public void performEditOperation() {
    beginEdit();
    try {
      editor = getEditorKit();
      listToolkit = getListToolkit();
      // A position takes precedence over a list. If neither is set, the operation does nothing.
      if (this.position != null) {
        mergeAdjacentLists(findAdjacentList());
      }
      else if (this.list != null) {
        mergeAdjacentLists(this.list);
      }
    }
    finally {
      endEdit();
    }
  }

  /**
   * Determines a list directly after or, failing that, directly before the
   * position.
   * 
   * @return the list on one side of the position, or <code>null</code>.
   */
  private Node findAdjacentList() {
    // The list after the position wins over the list before it.
    Node nodeAfter = this.position.getFirstNodeAfter();
    if (listToolkit.isList(nodeAfter)) {
      return nodeAfter;
    }
    Node nodeBefore = this.position.getFirstNodeBefore();
    if (listToolkit.isList(nodeBefore)) {
      return nodeBefore;
    }
    return null;
  }

  /**
   * Merges the indicated list with the preceding list, and the following list
   * with its preceding list, if compatible.
   */
  private void mergeAdjacentLists(Node list) {
    if (list != null) {
      ensureListMerging();
      listMerging.setBoundaryContainerList(getBoundaryContainerList());
      listMerging.setIgnoreReadOnly(getIgnoreReadOnly());

      Node pre = findSiblingList(list, true);
      Node post = findSiblingList(list, false);

      // The target list is the second list in this merge, so keeping it means not keeping the
      // first.
      if (areSimilarNodes(pre, list)) {
        listMerging.setFirstList(pre);
        listMerging.setSecondList(list);
        listMerging.setPreserveFirst(!this.preserveList);
        listMerging.performEditOperation();
      }

      // The sibling before the following list is looked up again, because the first merge may have
      // removed one of the two lists.
      Node postPrevious = findSiblingList(post, true);

      if (areSimilarNodes(postPrevious, post)) {
        listMerging.setFirstList(postPrevious);
        listMerging.setSecondList(post);
        // Here the target list, possibly already merged, comes first, so keeping the first keeps
        // it.
        listMerging.setPreserveFirst(this.preserveList);
        listMerging.performEditOperation();
      }
    }
  }

  private Node findSiblingList(Node list, boolean before) {
    BoundaryContainer range = editor.getBlockLevelIterator().getSibling(list, before);
    if (range != null) {
      Node node = range.getSingleNodeFragmentNode();
      if (listToolkit.isList(node)) {
        return node;
      }
    }
    return null;
  }

  private boolean areSimilarNodes(Node firstList, Node secondList) {
    return DOMToolkit.isSimilarNode(firstList, secondList, isIgnoreCase());
  }

  /**
   * Updates the state of this <code>EditOperation</code> object.
   */
  private final void beginEdit() {
    /* nothing to do here */
  }

  /**
   * Resets the state of this <code>EditOperation</code> object.
   */
  private final void endEdit() {
    // Editor and toolkit are held only during a run. The ListMerging instance is kept and gets
    // later kit changes through setEditorKit.
    editor = null;
    listToolkit = null;
  }

  /**
   * Ensures that the <code>ListMerging</code> has been initialized properly.
   */
  private final void ensureListMerging() {
    if (listMerging == null) {
      // Created lazily with the kit of the current run.
      listMerging = new ListMerging(editor);
    }
  }

}
