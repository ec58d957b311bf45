package com.dallator.edf.lists;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.Block;
import com.dallator.edf.dom.NodeInsertion;
import com.dallator.edf.dom.RangeMovement;
import com.dallator.edf.editop.EditOperation;
import com.dallator.util.StringToolkit;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;

import java.util.ArrayList;

import org.w3c.dom.Node;

/**
 * Splits the lists around a list item and lifts the item out of them.
 */
public class ListTotalSplit extends EditOperation {

  private Node listItem = null;
  private Node [] resultingElements = null;
  private ListToolkit listKit;
  
  public ListTotalSplit(XMLEditorKit editorKit) {
    super(editorKit, "List Total Split");
    // The editor kit must not be null here.
    this.listKit = editorKit.getListToolkit();
  }
  
  /**
   * Sets the point to be split.
   * @param point the point
   */
  public void setPoint(BoundaryPoint point) {
    // determineBlock must yield a block for the point; its result is used without a check.
    Block block = this.getEditorKit().getBlockToolkit().determineBlock(point);
    listItem = block.getListItem();
  }
  
  /**
   * Sets the block to be split, that is, the list item where the block belongs
   * to.
   * @param block the block
   */
  public void setBlock(Block block) {
    this.listItem = block.getListItem();
  }
  
  /**
   * Sets the list item to be split.
   * @param listItem the list item
   */
  public void setListItem(Node listItem) {
    this.listItem = listItem;
  }
  
  public Node[] getResultingElements() {
    return this.resultingElements;
  }

  
  public void performEditOperation() {
    XMLEditorKit kit = this.getEditorKit();
    if (this.listItem != null) {
      // The original parent is captured before anything moves, so its leftover content can be
      // moved out later.
      Node listItemParent = this.listItem.getParentNode();
      Node outermostList = this.findOutermostList(this.listItem, kit);
      if (outermostList != null) {
        {
          // get block before list item
          BoundaryPoint startBeforeList = new BoundaryPoint(outermostList, 0);
          // Both ranges are built from the item's current index before any change is made.
          BoundaryPoint endBeforeList = new BoundaryPoint(this.listItem.getParentNode(), DOMToolkit
              .indexOf(this.listItem));
          BoundaryContainer beforeListItem = new BoundaryContainer(startBeforeList, endBeforeList);
          // get block after list item
          BoundaryPoint startAfterList = new BoundaryPoint(this.listItem.getParentNode(), DOMToolkit
              .indexOf(this.listItem) + 1);
          BoundaryPoint endAfterList = new BoundaryPoint(outermostList, BoundaryPoint.getMaxOffset(outermostList));
          BoundaryContainer afterListItem = new BoundaryContainer(startAfterList, endAfterList);

          // check if block has non-empty text content
          Block blockBefore = new Block(outermostList, 0, this.listItem.getParentNode(), DOMToolkit
              .indexOf(this.listItem), this.getEditorKit());
          Block blockAfter = new Block(this.listItem.getParentNode(), DOMToolkit
              .indexOf(this.listItem) + 1, outermostList, BoundaryPoint.getMaxOffset(outermostList), this
              .getEditorKit());
          Node newListAfter = null;
          // The part after the item is moved out first. Removing content after the item keeps its
          // index, so the range for the part before stays valid.
          if (!blockAfter.isEmpty()) {
            // split list after list item
            newListAfter = outermostList.cloneNode(false);
            kit.applyCloneRules(newListAfter);

            NodeInsertion ni = new NodeInsertion(this.getEditorKit());
            ni.setNode(newListAfter);
            ni.setPosition(new BoundaryPoint(outermostList.getParentNode(), DOMToolkit.indexOf(outermostList) + 1));
            ni.performEditOperation();

            RangeMovement move = new RangeMovement(this.getEditorKit());
            move.setRange(afterListItem);
            move.setPosition(new BoundaryPoint(newListAfter, 0));
            move.performEditOperation();

            // Moving a range that starts inside nested lists can bring along empty partial lists
            // and items, which are cleaned up here.
            removeEmptyItems(newListAfter.getFirstChild());
          }
          if (!blockBefore.isEmpty()) {
            Node newListBefore = outermostList.cloneNode(false);
            kit.applyCloneRules(newListBefore);

            NodeInsertion ni = new NodeInsertion(this.getEditorKit());
            ni.setNode(newListBefore);
            ni.setPosition(new BoundaryPoint(outermostList.getParentNode(), DOMToolkit.indexOf(outermostList)));
            ni.performEditOperation();

            RangeMovement move = new RangeMovement(this.getEditorKit());
            move.setRange(beforeListItem);
            move.setPosition(new BoundaryPoint(newListBefore, 0));
            move.performEditOperation();
          }
          // unpack listitem to parent level
          ListItemUncasement lite = new ListItemUncasement(this.getEditorKit(), this.listItem);
          ArrayList ranges = new ArrayList();
          // The uncasement receives only the current selection as its range list.
          ranges.add(this.getCaret().getSelection());
          lite.setBoundaryContainerList(ranges);
          lite.performEditOperation();
          this.resultingElements = lite.getResultingElements();
          // move elements outside old list
          RangeMovement move = new RangeMovement(this.getEditorKit());
          // Everything left in the item's former parent is moved to where the outermost list
          // stands, which places it between the two partial lists.
          move.setRange(new BoundaryContainer(listItemParent, 0, listItemParent, BoundaryPoint
              .getMaxOffset(listItemParent)));
          move.setPosition(new BoundaryPoint(outermostList.getParentNode(), DOMToolkit.indexOf(outermostList)));
          move.performEditOperation();

          // remove old list
          DOMToolkit.remove(outermostList);
          // cleanly merge partial lists
          if (newListAfter != null && this.listKit.isList(newListAfter.getPreviousSibling())) {
            ListRootCleanup rootCleanup = new ListRootCleanup(this.getEditorKit());
            rootCleanup.setBoundaryContainerList(this.getBoundaryContainerList());
            rootCleanup.setList(newListAfter);
            rootCleanup.setPreserveList(false);
            rootCleanup.performEditOperation();
          }
        }
      }
    }
  }

  /**
   * Removes empty lists and list items along the chain of first children
   * starting at the node; a list item or list beginning with a list gets a
   * leading non-breaking space.
   * @param node beginning from this element
   */
  private void removeEmptyItems(Node node) {
    if (node != null) {
      // Children are handled before the node, so a node emptied by removing its only child is
      // removed as well.
      removeEmptyItems(node.getFirstChild());
      if(this.listKit.isListItem(node) || this.listKit.isList(node)) {
      if (node.hasChildNodes()) {
        if (this.listKit.isList(node.getFirstChild())) {
          DOMToolkit.insertChild(node, 0, this.getEditorKit().createTextNode(
              StringToolkit.STRING_NBSP));
        }
      } else {
        DOMToolkit.remove(node);
      }
      }
    }
  }
  
  /**
   * Finds the topmost list in structure.
   * @param listItem the start item
   * @param kit the editor kit
   * @return the topmost parent list (if any). If no list ancestor is found,
   * the parent of <code>listItem</code> will be returned.
   */
  private Node findOutermostList(Node listItem, XMLEditorKit kit) {
    // The item must have a parent. With no list ancestor, that parent itself is returned.
    Node startList = listItem.getParentNode();
    Node outermostList = startList;
    Node newOuterList = startList.getParentNode();
    // The climb stops at the document root, a table or an absolutely positioned element, so lists
    // beyond these never count as outermost.
    while((newOuterList != null) && !(kit.hasDocumentRootName(newOuterList))
        && !(kit.getTableToolkit().isTable(newOuterList)) && !kit.isAbsolutePositioned(newOuterList)) {
      if (kit.getListToolkit().isList(newOuterList)) {
        outermostList = newOuterList;
      }
      newOuterList = newOuterList.getParentNode();
    }
    
    return outermostList;
  }

}
