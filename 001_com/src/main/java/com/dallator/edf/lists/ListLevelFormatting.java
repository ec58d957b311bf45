package com.dallator.edf.lists;

import com.dallator.edf.BlockLevelIterator;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.caret.CaretContextInfo;
import com.dallator.edf.caret.CaretUpdate;
import com.dallator.edf.dom.ChildDeletion;
import com.dallator.edf.dom.NodeInjection;
import com.dallator.edf.dom.NodePull;
import com.dallator.edf.dom.NodeStrip;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.dom.RangeIterator;
import com.dallator.util.dom.RangeToolkit;

import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * <code>ListLevelFormatting</code> performs either an <b>increase</b> or a
 * <b>decrease list level</b> operation: <br/>
 * <li/> <b>increase list level:</b> The current list item is nested in the
 * previous list item. Depending on the previous list item, the current list
 * item is moved into the last list of the previous list item, into the
 * nested list that follows the first block of the current list item, or
 * into a newly created nested list.
 * <li/> <b>decrease list level:</b> The current list item is un-nested and
 * moved into the list of the parent list item. A list or parent list item
 * that is empty afterwards is removed.
 * <br/><br/>
 * The operation is applied to either the element given as
 * {@link org.w3c.dom.ranges.Range}, the <code>listItem</code> or the list of
 * <code>listItems</code>, depending on what was specified in the
 * <code>{@link #setElement(Range)}</code>,
 * <code>{@link #setListItem(Node)}</code> or
 * <code>{@link #setListItemList(List)}</code> methods.
 * <br/><br/>
 * <b>Hints:</b> <li/> the target has to be specified using the
 * <code>setXXX</code> methods mentioned above before this
 * <code>ListLevelFormatting</code> operation can be started.
 * <li/> The direction is set using <code>setIncrease(boolean)</code>.
 * <li/> After performing, it can be tested, whether the operation
 * has been successfully performed using <code>hasBeenPerformed()</code>.
 */
public class ListLevelFormatting extends EditOperation {

  /**
   * The <code>Element</code> for which this <code>ListLevelFormatting</code>
   * will be or has been performed.
   */
  private Range element;

  /**
   * The listItem for which this <code>ListLevelFormatting</code> will be or
   * has been performed.
   */
  private Node listItem;

  /**
   * The list of listItems for which this <code>ListLevelFormatting</code>
   * will be or has been performed.
   */
  private List listItemList;

  /**
   * <code>true</code> iff the level of the following element(s) has to be
   * increased; <code>false</code> iff the level of the current element
   * has to be decreased. Defaults to <code>true</code>.
   */
  private boolean increase = true;

  /**
   * This state flag will be <code>true</code> when this operation has
   * successfully been performed.
   */
  private boolean performed;

  /**
   * Temporary object that stores as long as this <code>ListLevelFormatting</code>
   * operation runs the <code>XMLEditorKit</code>.
   */
  private XMLEditorKit editorKit;

  /**
   * Temporary object that stores as long as this <code>ListLevelFormatting</code>
   * operation runs the <code>ListToolkit</code>.
   */
  private ListToolkit listToolkit;

  /**
   * Lazily created <code>ChildDeletion</code> operation.
   */
  private ChildDeletion childDeletion;

  /**
   * Lazily created <code>NodeInjection</code> operation.
   */
  private NodeInjection nodeInjection;

  /**
   * Lazily created <code>NodePull</code> operation.
   */
  private NodePull nodePull;

  /**
   * Lazily created <code>NodeStrip</code> operation.
   */
  private NodeStrip nodeStrip;

  /**
   * Lazily created <code>ListSplit</code> operation.
   */
  private ListSplit listSplit;

  /**
   * Lazily created <code>ListMerging</code> operation.
   */
  private ListMerging listMerging;

  /**
   * Lazily created <code>ListItemSplit</code> operation.
   */
  private ListItemSplit listItemSplit;

  /**
   * Creates a <code>ListLevelFormatting</code> instance.
   */
  public ListLevelFormatting() {
    this(null);
  }

  /**
   * Creates a <code>ListLevelFormatting</code> instance for the given editor
   * kit instance.
   */
  public ListLevelFormatting(XMLEditorKit editorKit) {
    super(editorKit, "List Level Formatting");
  }

  /**
   * Sets the <code>Element</code> for which this <code>ListLevelFormatting</code>
   * will be performed. <br/>
   * Further, the <code>listItem</code> and <code>listItemList</code>
   * references are reset.
   */
  public void setElement(Range element) {
    this.element = element;
    // reset the listItem and list of listItems references:
    this.listItem = null;
    this.listItemList = null;
  }

  /**
   * Retrieves the <code>Element</code> for which this <code>ListLevelFormatting</code>
   * will be or was performed.
   */
  public Range getElement() {
    return element;
  }

  /**
   * Sets the <code>listItem</code> for which this <code>ListLevelFormatting</code>
   * will be performed. <br/>
   * The level of the <code>listItem</code> is changed depending on
   * {@link #getIncrease()}.
   * <br/>
   * Further, the <code>element</code> and <code>listItemList</code> references
   * are reset.
   */
  public void setListItem(Node listItem) {
    this.listItem = listItem;
    // reset the element and list of listItems references:
    this.element = null;
    this.listItemList = null;
  }

  /**
   * Retrieves the <code>listItem</code> for which this <code>ListLevelFormatting</code>
   * will be or was performed.
   */
  public Node getListItem() {
    return listItem;
  }

  /**
   * Sets the <code>listItems</code> for which this <code>ListLevelFormatting</code>
   * will be performed. <br/>
   * For each <code>listItem</code> in the <code>listItemList</code>, the
   * level is changed depending on {@link #getIncrease()}.
   * <br/>
   * Further, the <code>element</code> and <code>listItem</code>
   * references are reset.
   * <br/>
   * <b>Remark:</b> When increasing, the listItems are
   * processed in their order of the <code>listItemList</code>, but when
   * decreasing this is done in reverse order.
   */
  public void setListItemList(List listItemList) {
    this.listItemList = listItemList;
    // reset the element and listItem references:
    this.element = null;
    this.listItem = null;
  }

  /**
   * Retrieves the <code>listItems</code> for which this
   * <code>ListLevelFormatting</code> will be or was performed.
   */
  public List getListItemList() {
    return listItemList;
  }

  /**
   * Sets whether the level of the element(s) has to be
   * increased or decreased. <br/><br/>
   * <code>true</code> iff the level of the following element(s) has to be
   * increased; <code>false</code> iff the level of the current element
   * has to be decreased.
   */
  public void setIncrease(boolean increase) {
    this.increase = increase;
  }

  /**
   * Retrieves whether this <code>ListLevelFormatting</code> will increase or
   * decrease the level of the current element(s). <br/><br/>
   * <code>true</code> iff the level of the following element(s) has to be
   * increased; <code>false</code> iff the level of the current element
   * has to be decreased.
   */
  public boolean getIncrease() {
    return increase;
  }

  /**
   * Sets the <code>XMLEditorKit</code> for this <code>EditOperation</code>
   * and its already created sub operations.
   */
  public void setEditorKit(XMLEditorKit editorKit) {
    super.setEditorKit(editorKit);
    if (childDeletion != null) {
      childDeletion.setEditorKit(editorKit);
    }
    if (nodeInjection != null) {
      nodeInjection.setEditorKit(editorKit);
    }
    if (nodePull != null) {
      nodePull.setEditorKit(editorKit);
    }
    if (nodeStrip != null) {
      nodeStrip.setEditorKit(editorKit);
    }
    if (listSplit != null) {
      listSplit.setEditorKit(editorKit);
    }
    if (listMerging != null) {
      listMerging.setEditorKit(editorKit);
    }
    if (listItemSplit != null) {
      listItemSplit.setEditorKit(editorKit);
    }
  }

  /**
   * Retrieves <code>true</code> iff the <code>ListLevelFormatting</code>
   * has previously been successfully performed.
   */
  public boolean hasBeenPerformed() {
    return performed;
  }

  /**
   * This method will perform the initialized <code>ListLevelFormatting</code>
   * operation.
   */
  public void performEditOperation() {
    resetPerformed();
    try {
      editorKit = getEditorKit();
      listToolkit = getListToolkit();
      if (editorKit != null && listToolkit != null) {
        if (element != null) {
          // An element target only increases if it is the first element of its list item; see
          // increaseElementLevel.
          if (increase) {
            increaseElementLevel((BoundaryContainer) element);
          } else {
            decreaseElementLevel((BoundaryContainer) element);
          }
        } else if (listItem != null) {
          if (increase) {
            increaseListItemLevel(listItem);
          } else {
            decreaseListItemLevel(listItem);
          }
        } else if (listItemList != null) {
          int listItemCount = listItemList.size();
          if (increase) {
            for (int i = 0; i < listItemCount; i++) {
              increaseListItemLevel((Node)listItemList.get(i));
            }
          } else {
            // Decreasing is done in reverse order:
            for (int i = listItemCount - 1; i >= 0; i--) {
              decreaseListItemLevel((Node)listItemList.get(i));
            }
          }
        }
      }
    } finally {
      // The toolkits are always released, even when a sub operation throws, so no stale editor kit
      // outlives this run.
      releaseToolkits();
    }
  }

  /**
   * Increases the level of the list item containing the given
   * <code>element</code>, if the <code>element</code> is the first element
   * of that list item.
   */
  private void increaseElementLevel(BoundaryContainer element) {
    Node listItem = listToolkit.getListItemForElement(element);
    if (listItem != null) {
      BoundaryContainer firstElement = listToolkit.getFirstElement(listItem);
      if (firstElement != null && firstElement.equals(element)) {
        increaseListItemLevel(listItem);
      }
    }
  }

  /**
   * Increases the level of the given <code>listItem</code>, by
   * nesting it into the previous list item. The way how this is done
   * depends on the previous list item and on the current list item.
   * @see #decreaseListItemLevel(Node)
   */
  private void increaseListItemLevel(Node listItem) {
    if (listItem != null) {
      Node list = listToolkit.getListForListItem(listItem);
      Node previousListItem = listToolkit.getPreviousListItem(listItem);
      boolean ignoreRestrictions = getIgnoreReadOnly();
      // No change happens without a list and a previous list item to nest into; read-only
      // restrictions only count when getIgnoreReadOnly() is false.
      if (   list != null
          && previousListItem != null
          && (   ignoreRestrictions
              || !editorKit.isRestrictedNode(list, false, RestrictionSet.NO_FORMATTING))) {
        // Preference order: the previous item's trailing list, then a list nested right after the
        // current item's first block, otherwise a brand new nested list.
        Node lastListElement = listToolkit.getLastListElement(previousListItem, true);
        if (   lastListElement != null
            && (   ignoreRestrictions
                || !editorKit.isRestrictedNode(lastListElement, false, RestrictionSet.NO_FORMATTING))) {
          moveIntoPreviousList(listItem, previousListItem, lastListElement);
        } else {
          Node nestedList = findNestedList(listItem);
          if (   nestedList != null
              && (   ignoreRestrictions
                  || !editorKit.isRestrictedNode(nestedList, false, RestrictionSet.NO_FORMATTING))) {
            appendToPreviousListItem(listItem, previousListItem, nestedList);
          } else {
            nestInNewList(listItem, previousListItem, list);
          }
        }
      }
    }
  }

  /**
   * Moves the given current <code>listItem</code> into the
   * <code>lastPreviousListElement</code>, the last list of the
   * previous list item. Afterwards that list is merged with a following
   * list, if present.
   */
  private void moveIntoPreviousList(Node listItem, Node previousListItem, Node lastPreviousListElement) {
    if (   listItem != null
        && previousListItem != null
        && lastPreviousListElement != null) {
      // The first pull lifts the list item out of its list, in front of it; the strip after the
      // first element and the second pull move the item into the previous list. The order of these
      // steps matters.
      initNodePull();
      nodePull.setBoundaryContainerList(getBoundaryContainerList());
      nodePull.setStartChild(listItem);
      nodePull.setEndChild(listItem);
      nodePull.setInsertAfter(false);
      nodePull.performEditOperation();
      BoundaryContainer firstElement = listToolkit.getFirstElement(listItem);
      if (firstElement != null) {
        initNodeStrip();
        nodeStrip.setPosition(editorKit.getEndBoundaryPoint(firstElement));
        nodeStrip.setInsertAfter(true);
        nodeStrip.setBoundaryContainerList(getBoundaryContainerList());
        nodeStrip.performEditOperation();
      }
      // The same NodePull is run again with its settings from above, so its start and end child
      // must still be this listItem.
      nodePull.performEditOperation();
      // Merge with the following list, if there is one:
      Node nextPreviousList = listToolkit.getNextListElement(new BoundaryContainer(lastPreviousListElement), true);
      if (   nextPreviousList != null) {
        initListMerging();
        listMerging.setFirstList(lastPreviousListElement);
        listMerging.setSecondList(nextPreviousList);
        listMerging.setBoundaryContainerList(getBoundaryContainerList());
        listMerging.setIgnoreReadOnly(getIgnoreReadOnly());
        listMerging.performEditOperation();
      }
      // Remember successful performance:
      this.performed = true;
    }
  }

  /**
   * Moves the current <code>listItem</code> into the previous list item,
   * using the <code>firstList</code> nested in the current list item.
   */
  private void appendToPreviousListItem(Node listItem, Node previousListItem, Node firstList) {
    if (   listItem != null
        && previousListItem != null
        && firstList != null) {
      initNodePull();
      nodePull.setBoundaryContainerList(getBoundaryContainerList());
      nodePull.setStartChild(listItem);
      nodePull.setEndChild(listItem);
      nodePull.setInsertAfter(false);
      nodePull.performEditOperation();
      initNodeStrip();
      // This strip position is at the start of firstList, so the list item is split just before
      // its nested list, and the second pull places the item in the previous list item.
      nodeStrip.setPosition(firstList, false);
      nodeStrip.setInsertAfter(true);
      nodeStrip.setBoundaryContainerList(getBoundaryContainerList());
      nodeStrip.performEditOperation();
      initNodePull();
      nodePull.setStartChild(listItem);
      nodePull.setEndChild(listItem);
      nodePull.setInsertAfter(true);
      nodePull.performEditOperation();
      // Remember successful performance:
      this.performed = true;
    }
  }

  /**
   * Increases the level of the current <code>listItem</code> by wrapping it
   * into a newly created nested list and moving that list into the
   * previous list item.
   */
  private void nestInNewList(Node listItem, Node previousListItem, Node list) {
    if (   listItem != null
        && previousListItem != null) {
      // The new list element is created first; if none can be made, nothing is changed and
      // performed stays false.
      Node newListElement = createListElement(list, listItem);
      if (newListElement != null) {
        // Wrap the listItem into the new list:
        initNodeInjection();
        nodeInjection.setParent(list);
        nodeInjection.setStartChild(listItem);
        nodeInjection.setEndChild(listItem);
        nodeInjection.setNewParent(newListElement);
        nodeInjection.setBoundaryContainerList(getBoundaryContainerList());
        nodeInjection.performEditOperation();
        initNodePull();
        nodePull.setStartChild(newListElement);
        nodePull.setEndChild(newListElement);
        nodePull.setInsertAfter(false);
        nodePull.setBoundaryContainerList(getBoundaryContainerList());
        nodePull.performEditOperation();
        BoundaryContainer firstElementOfListItem = listToolkit.getFirstElement(listItem);
        if (firstElementOfListItem != null) {
          initNodeStrip();
          nodeStrip.setInsertAfter(true);
          nodeStrip.setBoundaryContainerList(getBoundaryContainerList());
          nodeStrip.setPosition(editorKit.getEndBoundaryPoint(firstElementOfListItem));
          nodeStrip.performEditOperation();
          // The second strip, at the end of the list item, separates what follows it from the new
          // nested list.
          nodeStrip.setPosition(listItem, true);
          nodeStrip.performEditOperation();
        }
        // Remember successful performance:
        this.performed = true;
      }
    }
  }

  /**
   * Decreases the level of the given <code>element</code>: its list item is
   * split around the element and the resulting list item is decreased.
   */
  private void decreaseElementLevel(BoundaryContainer element) {
    if (element != null) {
      Node list = listToolkit.getListForElement(element);
      // The parent list is looked up before the null check, so getParentListForList may be called
      // with a null list.
      Node parentList = listToolkit.getParentListForList(list);
      if (   list != null
          && parentList != null
          && (   getIgnoreReadOnly()
              || (   !editorKit.isRestrictedNode(list, false, RestrictionSet.NO_FORMATTING)
                     && !editorKit.isRestrictedNode(parentList, false, RestrictionSet.NO_FORMATTING)))) {
        // Lock the element while its list item is split:
        element.lock(true);
        initListItemSplit();
        listItemSplit.setIgnoreReadOnly(getIgnoreReadOnly());
        listItemSplit.setBoundaryContainerList(getBoundaryContainerList());
        // Split in front of the element:
        listItemSplit.setInsertAfter(false);
        listItemSplit.setPosition(editorKit.getStartBoundaryPoint(element));
        listItemSplit.performEditOperation();
        // Split behind the element:
        listItemSplit.setInsertAfter(true);
        listItemSplit.setPosition(editorKit.getEndBoundaryPoint(element));
        listItemSplit.performEditOperation();
        // The list item is looked up again after splitting because the element now sits in a newly
        // split item.
        Node elementListItem = listToolkit.getListItemForElement(element);
        decreaseListItemLevel(elementListItem);
        element.unlock();
      }
    }
  }

  /**
   * Decreases the level of the given <code>listItem</code>, by
   * moving it out of its current <code>list</code> into the list of the
   * parent list item.
   */
  private void decreaseListItemLevel(Node listItem) {
    if (listItem != null) {
      Node list = listToolkit.getListForListItem(listItem);
      Node parentListItem = listToolkit.getParentListItemForList(list);
      // When the list has no parent list item, parentList is null and the level is left unchanged.
      Node parentList = listToolkit.getListForListItem(parentListItem);
      if (   list != null
          && parentList != null
          && (   getIgnoreReadOnly()
              || (   !editorKit.isRestrictedNode(list, false, RestrictionSet.NO_FORMATTING)
                     && !editorKit.isRestrictedNode(parentList, false, RestrictionSet.NO_FORMATTING)))) {
        if (listToolkit.isLastListItemOfList(listItem)) {
          // CASE 1: The listItem is the last list item of its list:
          Node currentList = list;
          // The next sibling of the list is captured before stripping, since stripping changes the
          // siblings.
          Node nextSibling = currentList.getNextSibling();
          initNodeStrip();
          nodeStrip.setBoundaryContainerList(getBoundaryContainerList());
          nodeStrip.setInsertAfter(true);
          nodeStrip.setPosition(listItem, false);
          nodeStrip.performEditOperation();
          // Any nodes after the list in the parent list item are pulled along so they stay behind
          // the moved item.
          if (nextSibling != null) {
            initNodePull();
            nodePull.setStartChild(nextSibling);
            nodePull.setEndChild(DOMToolkit.getLastSibling(nextSibling));
            nodePull.setInsertAfter(false);
            nodePull.setBoundaryContainerList(getBoundaryContainerList());
            nodePull.performEditOperation();
          }
          nodeStrip.setPosition(listItem, false);
          nodeStrip.performEditOperation();
          // Remove the list (or its parent list item) if the list is empty now:
          if (listToolkit.getFirstListItem(currentList) == null) {
            // If the emptied list was the only block child of its parent list item, that whole
            // parent item is deleted instead of leaving it empty.
            if (editorKit.getBlockLevelIterator().isOnlyChild(new BoundaryContainer(currentList))) {
              initChildDeletion();
              childDeletion.setNode(parentListItem);
              childDeletion.setBoundaryContainerList(getBoundaryContainerList());
              childDeletion.performEditOperation();
            } else {
              initChildDeletion();
              childDeletion.setNode(currentList);
              childDeletion.setBoundaryContainerList(getBoundaryContainerList());
              childDeletion.performEditOperation();
            }
          }

        } else {
          // CASE 2: The listItem is NOT the last list item of its list.
          // Unless it is the first list item, the list is split in front of it:
          Node secondListForSplit;
          // A first list item needs no list split; the whole list already starts with it.
          if (listToolkit.isFirstListItemOfList(listItem)) {
            secondListForSplit = list;
          } else {
            initListSplit();
            listSplit.setPosition(listItem, false);
            listSplit.setInsertAfter(true);
            listSplit.setBoundaryContainerList(getBoundaryContainerList());
            listSplit.setIgnoreReadOnly(getIgnoreReadOnly());
            listSplit.performEditOperation();
            // The second list from the split is the one beginning with listItem; it and all of its
            // following siblings are pulled out below.
            secondListForSplit = listSplit.getSecondList();
          }
          initNodeStrip();
          nodeStrip.setPosition(listItem, true);
          nodeStrip.setInsertAfter(false);
          nodeStrip.setBoundaryContainerList(getBoundaryContainerList());
          nodeStrip.performEditOperation();
          initNodePull();
          nodePull.setStartChild(secondListForSplit);
          nodePull.setEndChild(DOMToolkit.getLastSibling(secondListForSplit));
          nodePull.setInsertAfter(false);
          nodePull.setBoundaryContainerList(getBoundaryContainerList());
          nodePull.performEditOperation();
          initNodeStrip();
          nodeStrip.setPosition(listItem, false);
          nodeStrip.setInsertAfter(true);
          nodeStrip.setBoundaryContainerList(getBoundaryContainerList());
          nodeStrip.performEditOperation();
          // Remove the parentListItem if it has no elements left:
          if (listToolkit.getFirstElement(parentListItem) == null) {
            initChildDeletion();
            childDeletion.setNode(parentListItem);
            childDeletion.setBoundaryContainerList(getBoundaryContainerList());
            childDeletion.performEditOperation();
          }
        }
        // Remember successful performance:
        this.performed = true;
      }
    }
  }

  /**
   * Retrieves the list that directly follows the first block level child
   * of the given <code>listItem</code>, or <code>null</code> if there is
   * none.
   */
  private Node findNestedList(Node listItem) {
    if (listItem != null) {
      BlockLevelIterator blockLevelIterator = editorKit.getBlockLevelIterator();
      BoundaryContainer firstChild = blockLevelIterator.getFirstChild(listItem);
      // Only the block right after the first child is checked, so a list further down is not
      // found.
      BoundaryContainer sibling = blockLevelIterator.getNextSibling(firstChild);
      Node singleNodeFragmentNode = RangeToolkit.getSingleNodeFragmentNode(sibling);
      if (listToolkit.isList(singleNodeFragmentNode)) {
        return singleNodeFragmentNode;
      }
    }
    // No nested list found:
    return null;
  }

  /**
   * Creates a new list element for nesting the given <code>listItem</code>.
   * Its name is taken from a list one level deeper than <code>list</code>,
   * if one exists, otherwise from <code>list</code>.
   */
  private Node createListElement(Node list, Node listItem) {
    if (   list != null
        && listItem != null) {
      Node sibling = findListAtDistance(listItem, list);
      return editorKit.createElement(list,
                                     DOMToolkit.getLocalName(sibling != null ? sibling : list));
    } else {
      return null;
    }
  }

  /**
   * Retrieves the first node between the root list of the given
   * <code>list</code> and the given <code>listItem</code> that lies one list
   * level deeper than <code>list</code>.
   * @param listItem the end of the searched range.
   * @param list the <code>list</code> whose level is used.
   * @return the found node, or <code>null</code> if there is none.
   */
  private Node findListAtDistance(Node listItem, Node list) {
    if (listItem != null) {
      Node root = listToolkit.getRootList(list);
      // The target depth is one more than the list's distance from its root list, e.g. a list at
      // distance 1 looks for a node at distance 2.
      int distance = listToolkit.getListDistance(list, root) + 1;
      // Iterate through the nodes from the root list to the listItem:
      BoundaryContainer nodeRange = new BoundaryContainer(root, 0,
                                                          listItem, 0);
      RangeIterator nodeIterator = new RangeIterator(nodeRange);
      // The first node, the root itself, is skipped before the distance check.
      Node currentNode = nodeIterator.next();
      while (currentNode != null) {
        currentNode = nodeIterator.next();
        if (listToolkit.getListDistance(currentNode, root) == distance) {
          return currentNode;
        }
      }
    }
    return null;
  }

  /**
   * Creates a <code>CaretContextInfo</code> as default caret update of
   * this <code>ListLevelFormatting</code>.
   */
  protected CaretUpdate createDefaultCaretUpdate() {
    return new CaretContextInfo();
  }

  /**
   * Resets the <code>performed</code> field of this
   * <code>ListLevelFormatting</code>.
   */
  private void resetPerformed() {
    performed = false;
  }

  /**
   * Resets the <code>editorKit</code> and the <code>listToolkit</code> of this
   * <code>ListLevelFormatting</code>.
   */
  private void releaseToolkits() {
    editorKit = null;
    listToolkit = null;
  }

  /**
   * Ensures, that the <code>childDeletion</code> instance of this
   * is present.
   */
  private void initChildDeletion() {
    if (childDeletion == null) {
      childDeletion = new ChildDeletion(editorKit);
    }
  }

  /**
   * Ensures, that the <code>nodeInjection</code> instance of this
   * is present.
   */
  private void initNodeInjection() {
    if (nodeInjection == null) {
      nodeInjection = new NodeInjection(editorKit);
    }
  }

  /**
   * Ensures, that the <code>nodePull</code> instance of this
   * is present.
   */
  private void initNodePull() {
    if (nodePull == null) {
      nodePull = new NodePull(editorKit);
    }
  }

  /**
   * Ensures, that the <code>nodeStrip</code> instance of this
   * is present.
   */
  private void initNodeStrip() {
    if (nodeStrip == null) {
      nodeStrip = new NodeStrip(editorKit);
      // Empty elements are allowed so that strips at item boundaries don't fail when one side ends
      // up empty.
      nodeStrip.setAllowEmptyElements(true);
    }
  }

  /**
   * Ensures, that the <code>listSplit</code> instance of this
   * is present.
   */
  private void initListSplit() {
    if (listSplit == null) {
      listSplit = new ListSplit(editorKit);
    }
  }

  /**
   * Ensures, that the <code>listMerging</code> instance of this
   * is present.
   */
  private void initListMerging() {
    if (listMerging == null) {
      listMerging = new ListMerging(editorKit);
    }
  }

  /**
   * Ensures, that the <code>listItemSplit</code> instance of this
   * is present.
   */
  private void initListItemSplit() {
    if (listItemSplit == null) {
      listItemSplit = new ListItemSplit(editorKit);
    }
  }

}
