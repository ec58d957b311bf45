/*
 * Wraps the DOM range of one paragraph-like unit and answers questions about it, mostly by
 * delegating to toolkits reached through the editor kit. Bounds come either straight from the
 * constructor arguments or from the block toolkit, which fills this object's inherited bounds when
 * determine is called. Many structural queries start from the edit root, the nearest ancestor
 * matching BlockLevelConfig.EDIT_ROOTS, and test whether that one node is a container, list item,
 * table cell or caption. Neighbouring blocks come from the block toolkit's paragraph iteration, so
 * each navigation call iterates again.
 */
package com.dallator.edf.block;

import com.dallator.edf.BlockLevelConfig;
import com.dallator.edf.EditableElementConfig;
import com.dallator.edf.XMLEditorKit;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.dom.RangeToolkit;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * A block represents a paragraph or list item or whatever an editor user
 * would perceive as a unit.
 *
 * As such, it is a wrapper for the corresponding paragraph container as found
 * in the editorKit's BlockToolkit.
 */
public class Block extends BoundaryContainer {

   ///////////////////////
   // Constructors
   ///////////////////////

   public Block(XMLEditorKit editorKit) {
      // Leaves the bounds unset until determine is called; getBlockElement and the
      // editable-element searches read those bounds.
      this.editorKit = editorKit;
   }

   public Block(BoundaryPoint boundaryPoint, XMLEditorKit editorKit) {
      this.editorKit = editorKit;
      // The editor kit must be assigned first, as here, because determine reaches the block
      // toolkit through it and the toolkit sets this block's bounds in place.
      determine(boundaryPoint);
   }

   public Block(Node paragraphNode, int offset, XMLEditorKit editorKit) {
      this.editorKit = editorKit;
      // Same order as above: the kit is set first, then the block toolkit fills the bounds from
      // the paragraph node and offset.
      determine(paragraphNode, offset);
   }
   
   public Block(Range range, XMLEditorKit editorKit) {
      // Bounds come from the range through the superclass constructor, and the block toolkit is
      // not consulted, so the range should already span a block.
      super(range);
      this.editorKit = editorKit;
   }

   public Block(Node startContainer, int startOffset, Node endContainer, int endOffset, XMLEditorKit xmlEditorKit) {
      super(startContainer, startOffset, endContainer, endOffset);
      this.editorKit = xmlEditorKit;
   }
   
   ///////////////////////
   // Variables
   ///////////////////////

   private XMLEditorKit editorKit;

   /////////////////////////
   // Properties
   /////////////////////////

   public XMLEditorKit getEditorKit() {
      return editorKit;
   }

   /////////////////////////
   // Config
   /////////////////////////

   public void determine(Node paragraphNode, int offset) {
      // The block toolkit receives this object and sets its bounds; what counts as the block
      // around the node and offset is decided there.
      editorKit.getBlockToolkit().determineBlock(this, paragraphNode, offset);
   }

   public void determine(BoundaryPoint blockPoint) {
      editorKit.getBlockToolkit().determineBlock(this, blockPoint);
   }

   /////////////////////////
   // Description
   /////////////////////////

   public boolean hasBlockElement() {
      // False both for anonymous ranges and for ranges that cover only part of an element's
      // children.
      return getBlockElement() != null;
   }
  
   /**
    * retrieves paragraph container node
    */
   public Node getBlockContainer() {
      return editorKit.getBlockToolkit().getParagraphContainer(this);
   }

   public Node getBlockParent() {
      return editorKit.getBlockLevelIterator().getParentNode(this);
   }

   /**
    * retrieves paragraph element node
    */
   public org.w3c.dom.Element getBlockElement() {
      // The start container counts as the block element only when the range covers all of one
      // element's children: same start and end container, an element node, start offset 0 and end
      // offset equal to its child count. For a para with 3 children, offsets 0 to 3 give the para;
      // 0 to 2 give null.
      Node startNode = getStartContainer();
      if(startNode != null &&
            startNode == getEndContainer() &&
            startNode.getNodeType() == Node.ELEMENT_NODE &&
            getStartOffset() == 0 &&
            getEndOffset() == DOMToolkit.getChildCount(startNode)) {
         return (org.w3c.dom.Element)startNode;
      }
      return null;
   }

   /**
    * whether the block is an anonymous paragraph rather than a paragraph node
    */
   public boolean isAnonymous() {
      org.w3c.dom.Element blockElement = getBlockElement();
      // A block whose element is the edit root itself is still treated as anonymous, so it has no
      // paragraph element of its own.
      return blockElement == null || blockElement == getEditRoot();
   }

   /////////////////////////
   // Edit root related
   /////////////////////////

   public Node getEditRoot() {
      // Most lookups below test only this single node, so a block nested deeper inside a list item
      // or cell gets null from the non-containing variants.
      return editorKit.getBlockLevelIterator().getAncestorNode(this, BlockLevelConfig.EDIT_ROOTS);
   }

   public Node getContainer() {
      Node editRootNode = getEditRoot();
      return editorKit.isContainer(editRootNode) ? editRootNode : null;
   }

   public Node getContainingContainer() {
      Node editRoot = getEditRoot();
      // When the edit root is not itself a container, the container toolkit searches from this
      // block instead; the true flag is passed through as given.
      if(editorKit.isContainer(editRoot)) {
         return editRoot;
      }
      else {
         return editorKit.getContainerToolkit().getContainerForElement(this, true);
      }
   }

   public Node getListItem() {
      Node editRootNode = getEditRoot();
      return editorKit.getListToolkit().isListItem(editRootNode) ? editRootNode : null;
   }

   public Node getContainingListItem() {
      Node editRootNode = getEditRoot();
      // Falls back to the nearest ancestor of the edit root whose computed display style matches
      // the value passed here.
      return
            editorKit.getListToolkit().isListItem(editRootNode) ?
            editRootNode :
            editorKit.getAncestorWithComputedStyle(editRootNode, "display", 205);
   }

   public Node getList() {
      return editorKit.getListToolkit().getListForListItem(getEditRoot());
   }

   public Node getContainingList() {
      // Unlike getList, this starts from the containing list item, so a list is found even when
      // the edit root is not a list item itself.
      return editorKit.getListToolkit().getListForListItem(getContainingListItem());
   }

   public Node getTable() {
      // The caption is checked before the cell, so a block whose edit root is a caption gets its
      // table through the caption; if the edit root is neither, the result is null.
      Node tableCaption = getTableCaption();
      if(tableCaption != null) {
         return editorKit.getTableToolkit().getTableForCaption(tableCaption);
      }
      else {
         Node tableCell = getTableCell();
         return tableCell != null ? editorKit.getTableToolkit().getTableForCell(tableCell) : null;
      }
   }

   public Node getTableRow() {
      // The cell comes from getTableCell, which is null unless the edit root itself is a table
      // cell.
      return editorKit.getTableToolkit().getRowForCell(getTableCell());
   }

   public Node getTableCell() {
      Node editRootNode = getEditRoot();
      return editorKit.getTableToolkit().isTableCell(editRootNode) ? editRootNode : null;
   }

   public Node getTableCaption() {
      Node editRootNode = getEditRoot();
      return editorKit.getTableToolkit().isTableCaption(editRootNode) ? editRootNode : null;
   }

   public Node getContainingTable() {
      // The four containing-table lookups search from the common ancestor of the range's bounds
      // rather than from the edit root, matching on the computed display style value each one
      // passes.
      return
            editorKit.getAncestorWithComputedStyle(
            getCommonAncestorContainer(), "display", 208, true);
   }

   public Node getContainingTableRow() {
      return
            editorKit.getAncestorWithComputedStyle(
            getCommonAncestorContainer(), "display", 212, true);
   }

   public Node getContainingTableCell() {
      return
            editorKit.getAncestorWithComputedStyle(
            getCommonAncestorContainer(), "display", 216, true);
   }

   public Node getContainingTableCaption() {
      return
            editorKit.getAncestorWithComputedStyle(
            getCommonAncestorContainer(), "display", 217, true);
   }

   /////////////////////////
   // Related Blocks
   /////////////////////////

   public boolean hasNextBlock() {
      return getNextBlock() != null;
   }

   public Block getNextBlock() {
      // Each call asks the block toolkit for a freshly built next block and casts it; hasNextBlock
      // builds one this way only to test it for null.
      return (Block)editorKit.getBlockToolkit().iterateNextParagraph(this, null, 0);
   }

   public boolean hasPreviousBlock() {
      return getPreviousBlock() != null;
   }

   public Block getPreviousBlock() {
      return (Block)editorKit.getBlockToolkit().iteratePreviousParagraph(this, null, 0);
   }

   public Block getNextEditRootBlock() {
      // The next block is returned only when both blocks have the same, non-null edit root node by
      // identity; crossing into another edit root gives null.
      Block nextBlock = getNextBlock();
      if(nextBlock != null) {
         Node editRoot = getEditRoot();
         Node nextEditRoot = nextBlock.getEditRoot();
         if(editRoot != null && nextEditRoot != null && editRoot == nextEditRoot) {
            return nextBlock;
         }
      }
      return null;
   }

   public Block getPreviousEditRootBlock() {
      Block previousBlock = getPreviousBlock();
      if(previousBlock != null) {
         Node editRoot = getEditRoot();
         Node previousEditRoot = previousBlock.getEditRoot();
         if(editRoot != null && previousEditRoot != null && editRoot == previousEditRoot) {
            return previousBlock;
         }
      }
      return null;
   }

   /////////////////////////
   // Contents
   /////////////////////////

   public boolean isEmpty() {
      return editorKit.getBlockToolkit().isEmpty(this);
   }

   public boolean hasInlineContent() {
      return editorKit.getBlockToolkit().hasInlineContent(this);
   }

   public boolean isSpaceOnly() {
      return editorKit.getBlockToolkit().isSingleNBSP(this);
   }

   public BoundaryContainer getSingleNBSP() {
      return editorKit.getBlockToolkit().getSingleNBSP(this);
   }

   public boolean hasLineBreakNBSP() {
      return getLineBreakNBSP() != null;
   }

   public BoundaryContainer getLineBreakNBSP() {
      return editorKit.getBlockToolkit().getLineBreakNBSP(this);
   }

   /////////////////////////
   // Fragmentation
   /////////////////////////

   public boolean isFirstInEditRoot() {
      // With no previous block the answer is true. Otherwise it is true only when the previous
      // block's edit root is neither this edit root nor one of its descendants; a previous block
      // inside a list item nested in this edit root therefore makes this block not first.
      Node editRoot = getEditRoot();
      Block previousBlock = getPreviousBlock();
      if(previousBlock != null) {
         Node previousEditRoot = previousBlock.getEditRoot();
         return
               !editRoot.equals(previousEditRoot) &&
               !DOMToolkit.hasAncestorNode(previousEditRoot, editRoot);
      }
      return true;
   }

   public boolean isLastInEditRoot() {
      // Mirror of isFirstInEditRoot, using the next block's edit root.
      Node editRoot = getEditRoot();
      Block nextBlock = getNextBlock();
      if(nextBlock != null) {
         Node nextEditRoot = nextBlock.getEditRoot();
         return
               !editRoot.equals(nextEditRoot) &&
               !DOMToolkit.hasAncestorNode(nextEditRoot, editRoot);
      }
      return true;
   }

   /////////////////////////
   // Positioning
   /////////////////////////

   public BoundaryPoint getStartPosition() {
      // A block with its own element starts before that element in its parent, so the position
      // lies outside the element's tags; anonymous blocks use their own start bound.
      if(!isAnonymous()) {
         org.w3c.dom.Element blockElement = getBlockElement();
         if(blockElement != null) {
            return BoundaryPoint.createBefore(blockElement);
         }
      }
      return getStartBoundaryPoint();
   }

   public BoundaryPoint getEndPosition() {
      if(!isAnonymous()) {
         org.w3c.dom.Element blockElement = getBlockElement();
         if(blockElement != null) {
            return BoundaryPoint.createAfter(blockElement);
         }
      }
      return getEndBoundaryPoint();
   }

   public BoundaryPoint getPosition(boolean forward) {
      // Forward selects the start position and backward the end position.
      return forward ? getStartPosition() : getEndPosition();
   }

   /////////////////////////
   // Editable Elements
   /////////////////////////

   public BoundaryContainer getBlockRange() {
      // For a block with its own element this spans the element itself, not just its children.
      return new BoundaryContainer(getStartPosition(), getEndPosition());
   }

   public BoundaryContainer getFirstEditableElement() {
      // Searches forward from the block's own start bound.
      return getNextEditableElement(getStartContainer(), getStartOffset());
   }

   public BoundaryContainer getLastEditableElement() {
      return getPreviousEditableElement(getEndContainer(), getEndOffset());
   }

   public BoundaryContainer getNextEditableElement(BoundaryPoint point) {
      return
            point != null ?
            getNextEditableElement(point.getContainer(), point.getOffset()) :
            null;
   }

   public BoundaryContainer getNextEditableElement(Node container, int offset) {
      // The search is bounded by this block's end, so it returns no editable element lying after
      // the block; EditableElementConfig.ALL is passed as the kind filter.
      return
            editorKit.getEditableElementIterator().next(
            container, offset, EditableElementConfig.ALL,
            null, getEndContainer(), getEndOffset());
   }

   public BoundaryContainer getPreviousEditableElement(BoundaryPoint point) {
      return
            point != null ?
            getPreviousEditableElement(point.getContainer(), point.getOffset()) :
            null;
   }

   public BoundaryContainer getPreviousEditableElement(Node container, int offset) {
      // Bounded by this block's start, so the backward search stays inside the block.
      return
            editorKit.getEditableElementIterator().previous(
            container, offset, EditableElementConfig.ALL,
            null, getStartContainer(), getStartOffset());
   }

   public BoundaryContainer getEditableElement(BoundaryPoint point, boolean forward) {
      return forward ? getNextEditableElement(point) : getPreviousEditableElement(point);
   }

   /////////////////////////
   // Insertion Position
   /////////////////////////

   public BoundaryPoint getFirstInsertionPosition() {
      // Unlike getStartPosition, these are the raw bounds and so stay inside a block element.
      return getStartBoundaryPoint();
   }

   public BoundaryPoint getLastInsertionPosition() {
      return getEndBoundaryPoint();
   }

   /////////////////////////
   // Boundaries
   /////////////////////////

   public BoundaryContainer getContentRange() {
      // Spans from the start of the first editable element to the end of the last. If either
      // search finds nothing, a copy-shaped container built from this block's own bounds is
      // returned instead.
      BoundaryContainer firstElement = getFirstEditableElement();
      BoundaryContainer lastElement = getLastEditableElement();
      return firstElement != null && lastElement != null ?
             new BoundaryContainer(
                   firstElement.getStartContainer(),
                   firstElement.getStartOffset(),
                   lastElement.getEndContainer(),
                   lastElement.getEndOffset()) :
            new BoundaryContainer(this);
   }

   public boolean isFirstPosition(BoundaryPoint point) {
      return editorKit.getBlockToolkit().isFirstPosition(this, point);
   }

   public boolean isLastPosition(BoundaryPoint point) {
      return editorKit.getBlockToolkit().isLastPosition(this, point);
   }

   /////////////////////////
   // Related Nodes
   /////////////////////////

   public boolean containsNode(Node node) {
      // Only relation codes 1 and 2 from RangeToolkit.nodeRelated count as contained; every other
      // code gives false.
      short relation =
            RangeToolkit.nodeRelated(
            getStartContainer(), getStartOffset(), getEndContainer(), getEndOffset(), node);
      return relation == 1 || relation == 2;
   }

   /////////////////////////
   // Fragments
   /////////////////////////

   public ArrayList getFragmentsFromRange(Range targetRange) {
      ArrayList fragmentList = new ArrayList();
      // The toolkit fills the fresh list; the false flag is passed through unchanged.
      editorKit.getInlineToolkit().collectFragments(this, targetRange, fragmentList, false);
      return fragmentList;
   }

   /////////////////////////
   // Equality
   /////////////////////////

   public boolean equals(Object object) {
      if(object == this) {
         return true;
      }
      else if(object instanceof Block) {
         Block block = (Block)object;
         // Equal blocks need the same editor kit instance as well as equal bounds as judged by the
         // superclass.
         return block.editorKit == editorKit && super.equals(object);
      }
      else {
         return false;
      }
   }

}
