package com.dallator.edf.lists;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.dom.NodeMerging;
import com.dallator.edf.editop.EditOperation;
import com.dallator.util.StringToolkit;

import org.w3c.dom.Node;

/**
 * <code>ListMerging</code> performs a <b>list merging</b> operation:
 * The second <code>list</code> is merged with the first <code>list</code>.
 * If the second list starts with a list item that contains a list element,
 * that list item is merged with the last list item of the first list.
 * <br/><br/><b>Hints:</b> <li/> the lists to be merged have to be specified
 * using {@link #setFirstList(Node)} and {@link #setSecondList(Node)} before
 * this <code>ListMerging</code> operation can be started.
 * <li/> After performing, it can be tested, whether the operation
 * has been successfully performed using <code>hasBeenPerformed()</code>.
 */
public class ListMerging extends EditOperation {

  /**
   * The first <code>list</code> that will be merged with the
   * <code>secondList</code>.
   */
  private Node firstList;

  /**
   * The second <code>list</code> that will be merged with the
   * <code>firstList</code>.
   */
  private Node secondList;

  /**
   * <code>true</code> iff the first <code>list</code> should be preserved;
   * <code>false</code> iff the second <code>list</code> should be preserved.
   * The default value of <code>preserveFirst</code> is <code>true</code>.
   */
  private boolean preserveFirst = true;

  /**
   * <code>true</code> iff the list should always be merged;
   * <code>false</code> iff the list shall only be merged when the two list
   * are of the same type (tag name).
   */
  private boolean mergeAlways;

  /**
   * This state flag will be <code>true</code> when this operation has
   * successfully been performed.
   */
  private boolean performed;

  /**
   * Temporary object that stores as long as this <code>ListMerging</code>
   * operation runs the <code>XMLEditorKit</code>.
   */
  private XMLEditorKit editorKit;

  /**
   * Temporary object that stores as long as this <code>ListMerging</code>
   * operation runs the <code>ListToolkit</code>.
   */
  private ListToolkit listToolkit;

  /**
   * Lazily created <code>NodeMerging</code> operation.
   */
  private NodeMerging nodeMerging;

  /**
   * Lazily created <code>ListItemMerge</code> operation.
   */
  private ListItemMerge listItemMerge;

  /**
   * Creates a <code>ListMerging</code> instance.
   */
  public ListMerging() {
    this(null);
  }

  /**
   * Creates a <code>ListMerging</code> instance for the given editor
   * kit instance.
   */
  public ListMerging(XMLEditorKit editorKit) {
    super(editorKit, "List Merge");
  }

  /**
   * Sets the <code>firstList</code> for this <code>ListMerging</code> that is
   * merged with the <code>secondList</code>.
   */
  public void setFirstList(Node firstList) {
    this.firstList = firstList;
  }

  /**
   * Retrieves the <code>firstList</code> for this <code>ListMerging</code> that
   * is merged with the <code>secondList</code>.
   */
  public Node getFirstList() {
    return firstList;
  }

  /**
   * Sets the <code>secondList</code> for this <code>ListMerging</code> that is
   * merged into the <code>firstList</code>.
   */
  public void setSecondList(Node secondList) {
    this.secondList = secondList;
  }

  /**
   * Retrieves the <code>secondList</code> for this <code>ListMerging</code> that
   * is merged into the <code>firstList</code>.
   */
  public Node getSecondList() {
    return secondList;
  }

  /**
   * Sets whether the <code>firstList</code> or the
   * <code>secondList</code> shall be preserved when merging. <br/><br/>
   * <code>true</code> iff the <code>firstList</code> should be preserved;
   * <code>false</code> iff the <code>secondList</code> should be preserved.
   * The default value of <code>preserveFirst</code> is <code>true</code>.
   */
  public void setPreserveFirst(boolean preserveFirst) {
    this.preserveFirst = preserveFirst;
  }

  /**
   * Retrieves whether the <code>firstList</code> or the
   * <code>secondList</code> shall be preserved when merging. <br/><br/>
   * <code>true</code> iff the <code>firstList</code> should be preserved;
   * <code>false</code> iff the <code>secondList</code> should be preserved.
   * The default value of <code>preserveFirst</code> is <code>true</code>.
   */
  public boolean isPreserveFirst() {
    return preserveFirst;
  }

  /**
   * Sets whether the lists shall always be merged. <br/><br/>
   * <code>true</code> iff the list should always be merged;
   * <code>false</code> iff the list shall only be merged when the
   * type of the two list (tag name) are the same.
   */
  public void setMergeAlways(boolean mergeAlways) {
    this.mergeAlways = mergeAlways;
  }

  /**
   * Retrieves whether the lists shall always be merged. <br/><br/>
   * <code>true</code> iff the list should always be merged;
   * <code>false</code> iff the list shall only be merged when the
   * type of the two list (tag name) are the same.
   */
  public boolean isMergeAlways() {
    return mergeAlways;
  }

  /**
   * Sets the <code>XMLEditorKit</code> for this <code>EditOperation</code>
   * and its already created sub operations.
   */
  public void setEditorKit(XMLEditorKit editorKit) {
    super.setEditorKit(editorKit);
    if (nodeMerging != null) {
      nodeMerging.setEditorKit(editorKit);
    }
    if (listItemMerge != null) {
      listItemMerge.setEditorKit(editorKit);
    }
  }

  /**
   * Retrieves <code>true</code> iff the <code>ListMerging</code>
   * has previously been successfully performed.
   */
  public boolean hasBeenPerformed() {
    return performed;
  }

  /**
   * This method will perform the initialized <code>ListMerging</code>
   * operation.
   */
  public void performEditOperation() {
    resetPerformed();
    try {
      editorKit = getEditorKit();
      listToolkit = getListToolkit();
      if (canMerge()) {
        // The adjoining list items are fetched before the merge, because merging may reparent or
        // replace the list nodes.
        Node firstListLastListItem = listToolkit.getLastListItem(firstList);
        Node secondListFirstListItem = listToolkit.getFirstListItem(secondList);
        // Merge the two list nodes:
        initNodeMerging();
        nodeMerging.setFirstNode(firstList);
        nodeMerging.setSecondNode(secondList);
        nodeMerging.setPreserveFirst(preserveFirst);
        nodeMerging.setBoundaryContainerList(getBoundaryContainerList());
        // NodeMerging receives the same read-only setting, so a restricted list blocks the merge
        // unless restrictions are ignored.
        nodeMerging.setIgnoreReadOnly(getIgnoreReadOnly());
        nodeMerging.performEditOperation();
        // The list items are only merged and performed only set if the node merge itself
        // succeeded.
        if (nodeMerging.hasBeenPerformed()) {
          // The adjoining items are merged only when the second list's first item contains a list,
          // so a nested list continues the first list's last item.
          if (   firstListLastListItem != null
              && listToolkit.getFirstListElement(secondListFirstListItem, true) != null) {
            // Merge the adjoining listItems of the merged lists:
            initListItemMerge();
            listItemMerge.setBoundaryContainerList(getBoundaryContainerList());
            listItemMerge.setFirstListItem(firstListLastListItem);
            listItemMerge.setSecondListItem(secondListFirstListItem);
            // The last list item of the first list is always kept, independent of preserveFirst.
            listItemMerge.setPreserveFirst(true);
            listItemMerge.setIgnoreReadOnly(getIgnoreReadOnly());
            listItemMerge.performEditOperation();
          }
          // Remember successful performance:
          this.performed = true;
        }
      }
    } finally {
      releaseToolkits();
    }
  }

  /**
   * Whether the two lists can be merged or not.
   */
  private boolean canMerge() {
    // A list is never merged with itself; unless mergeAlways is set, the node names must match,
    // honouring isIgnoreCase().
    return    listToolkit.isList(firstList)
           && listToolkit.isList(secondList)
           && firstList != secondList
           && (   mergeAlways
               || StringToolkit.stringEquals(firstList.getNodeName(), secondList.getNodeName(), isIgnoreCase()));
  }

  /**
   * Resets the <code>performed</code> field of this
   * <code>ListMerging</code>.
   */
  private final void resetPerformed() {
    performed = false;
  }

  /**
   * Resets the <code>editorKit</code> and the <code>listToolkit</code> of this
   * <code>ListMerging</code>.
   */
  private final void releaseToolkits() {
    editorKit = null;
    listToolkit = null;
  }

  /**
   * Ensures, that the <code>nodeMerging</code> instance of this
   * is present.
   */
  private final void initNodeMerging() {
    if (nodeMerging == null) {
      nodeMerging = new NodeMerging(editorKit);
    }
  }

  /**
   * Ensures, that the <code>listItemMerge</code> instance of this
   * is present.
   */
  private final void initListItemMerge() {
    if (listItemMerge == null) {
      listItemMerge = new ListItemMerge(editorKit);
    }
  }

}
