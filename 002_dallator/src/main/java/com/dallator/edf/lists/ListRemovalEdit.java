package com.dallator.edf.lists;

import com.dallator.editor.BlockRangeFinder;
import com.dallator.editor.IterationMode;
import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.editop.SelectionListModel;
import com.dallator.edf.xhtml.XHTMLEditorKit;

import org.w3c.dom.Node;

/**
* An editing operation that removes list item(s) from lists
* in the XHTML document.
*/
final class ListRemovalEdit extends com.dallator.edf.editop.EditOperation {
  private SelectionListModel selectedItems;
  private com.dallator.util.dom.CaretRange selectedBlock;
  private XMLEditorKit kit;
  private ListToolkit listToolkit;
  private ListFormatEdit listFormatEdit;
  private ListLevelFormatOp listItemRemoval;



  /**
  * Creates an instance.
  */
  public ListRemovalEdit() {
    this(null);
  }


  /**
  * Creates an instance operating on the given editor kit.
  */
  public ListRemovalEdit(XMLEditorKit kit) {
    super(kit, "List Removal");
  }



  /**
  * Sets the list of selected ranges to be removed from the list. If previously a
  * block was set, it is unset by this method.
  *
  * @param selectedItems the list of selected ranges
  * @see #setSelectedBlock(com.dallator.util.dom.CaretRange)
  */
  public void setSelectedItems(SelectionListModel selectedItems) {
    this.selectedItems = selectedItems;
    this.selectedBlock = null;
  }


  /**
  * Returns the selected ranges to which this operation is being applied.
  *
  * @return the list of selected ranges
  */
  public SelectionListModel getSelectedItems() {
    return selectedItems;
  }


  /**
  * Sets the block from which the containing list item is to be removed. If previously
  * a list of selected items was set, it is unset by this method.
  *
  * @param selectedBlock the range to be removed
  * @see #setSelectedItems(com.dallator.edf.editop.SelectionListModel)
  */
  public void setSelectedBlock(com.dallator.util.dom.CaretRange selectedBlock) {
    this.selectedBlock = selectedBlock;
    this.selectedItems = null;
  }


  /**
  * Returns the block to which this operation is being applied.
  *
  * @return the range to be removed
  */
  public com.dallator.util.dom.CaretRange getSelectedBlock() {
    return selectedBlock;
  }


  /**
  * Sets the editor kit to operate on.
  *
  * @param kit the edited editor kit
  */
  @Override
  public void setEditorKit(XMLEditorKit kit) {
    super.setEditorKit(kit);

    if(listFormatEdit != null) listFormatEdit.setEditorKit(kit);
    if(listItemRemoval != null) listItemRemoval.setEditorKit(kit);
  }


  /**
  * Performs the list removal.
  */
  @Override
  public void doEdit() {
    resetState();

    try {
      kit = getEditorKit();
      listToolkit = getListToolkit();

      if(selectedItems != null) {
        // All selected ranges are locked before any removal so they survive the DOM changes.
        kit.lockElements(selectedItems);
        // Items are processed from last to first, so each removal cannot shift the ranges of those
        // still waiting.
        for(int i = selectedItems.getSize()-1; i >= 0; i--) {
          removeListItemAt((com.dallator.util.dom.CaretRange)selectedItems.getElementAt(i));
        }
      }
      else if(selectedBlock != null) {
        selectedBlock.setLocked(true);
        removeListItemAt(selectedBlock);
      }
    } finally {
      clearState();
    }
  }


  /**
  * Removes a list item at the given position.
  *
  * @param item the position to be unlisted
  */
  private void removeListItemAt(com.dallator.util.dom.CaretRange item) {
    if(item == null) return;

    com.dallator.util.dom.CaretRange listItem = kit.getBlockLevelIterator().findBlockMatchingAncestor(item,
                                                        IterationMode.IMAGE_OPTIONS,
                                                        true);
    if(listItem != null) {
      // The item is first raised to its outermost list level and then removed from that list.
      item = findOuterListItem(listItem);
      removeFromList(item);
    }
 }


  /**
  * Lowers the list level of the given list item for as long as each step
  * moves it exactly one level closer to the root list.
  *
  * @param item the list item to be moved
  * @return the given list item
  */
  private com.dallator.util.dom.CaretRange findOuterListItem(com.dallator.util.dom.CaretRange item) {
    if(item == null) return null;

    BlockRangeFinder iter = kit.getBlockLevelIterator();
    Node listItem = iter.findAncestorMatching(item, IterationMode.IMAGE_OPTIONS);
    Node itemList = listToolkit.getListForListItem(listItem);
    Node parentList = listToolkit.getListForListItem(iter.findAncestorMatchingFrom(itemList, IterationMode.IMAGE_OPTIONS));
    Node rootList = listToolkit.getRootList(itemList, true);

    // An item that is not nested inside another list is returned unchanged, with no level changes.
    if(listItem == null || itemList == null || parentList == null || rootList == null)  return item;

    int distance = listToolkit.getListDistance(itemList, rootList, true);

    if(distance > 0) {
      ensureListItemRemoval();
      listItemRemoval.setRange(item);
      listItemRemoval.setSilent(isSilent());
      listItemRemoval.setItems(getItems());

      // Each step lowers the level once; the loop ends when the list is lost (distance -1) or a
      // step did not reduce the distance by exactly one, for example from 3 to 2 continuing but
      // from 2 to 2 stopping.
      while(true) {
        listItemRemoval.doEdit();
        int d = listToolkit.getListDistance(listToolkit.getListForElement(item), rootList, true);
        if(d == -1 || distance-d != 1) break;
        distance = d;
      }
    }
    return item;
}


  /**
  * Removes the given list item from its current list. If the item is not within a
  * list, this method performs no operation.
  *
  * @param item the list item to be unlisted
  */
  private void removeFromList(com.dallator.util.dom.CaretRange item) {
    if(item == null)  return;

    ensureListFormatEdit();
    listFormatEdit.setSelection(item);
    // The parent of the list format is handed to ListFormatEdit to ask for the list to be removed
    // around the item; this cast requires an XHTMLEditorKit.
    listFormatEdit.setListFormat(((XHTMLEditorKit)kit).getListFormat().getParentFormat());
    // The shared undo items are passed on so the removal is undone together with this edit.
    listFormatEdit.setItems(getItems());
    listFormatEdit.setSilent(isSilent());
    listFormatEdit.doEdit();
  }


  /**
  * Returns the caret edit observer for this edit.
  *
  * @return the caret selection observer
  */
  @Override
  protected com.dallator.edf.caret.CaretEditObserver createCaretLink() {
    return new com.dallator.edf.caret.CaretSelectionOperation();
  }



  /**
  * Resets the internal state of this instance prior to any editing operation.
  */
  private void resetState() {
  }


  /**
  * Clears the internal state of this instance.
  */
  private void clearState() {
    kit = null;
    listToolkit = null;
  }


  /**
  * Ensures this edit has an initialized list format edit applied.
  */
  private void ensureListFormatEdit() {
    if(listFormatEdit == null) {
      listFormatEdit = new ListFormatEdit(kit);
    }
  }


  /**
  * Ensures this edit has an initialized list level format edit applied.
  */
  private void ensureListItemRemoval() {
    if(listItemRemoval == null) {
      listItemRemoval = new ListLevelFormatOp(kit);
      listItemRemoval.setIncrease(false);
    }
  }

}
