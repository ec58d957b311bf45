/*
 * Removes a block, or its content, from the DOM as a reversible-style edit operation selected by
 * deletionMode. performEditOperation clears its result flags, caches the editor kit and block
 * toolkit, runs one of three paths, and always clears the cached state afterwards. Mode 1 deletes
 * a single non-breaking-space paragraph or the whole block range; mode 2 asks inline deletion
 * whether the content can go and then sets blockCanBeDeleted or falls back to mode 3; mode 3
 * deletes content only. Sub-operations are created on first use, kept for later runs, and all
 * receive the same boundaryContainers list.
 */
package com.dallator.edf.block;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.changes.ChangeList;
import com.dallator.edf.dom.NodeCutting;
import com.dallator.edf.dom.NodeDeletion;
import com.dallator.edf.dom.RangeDeletion;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.edf.inline.InlineDeletion;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.dom.NodeMatcher;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * handles deletion of blocks
 */
public class BlockDeletion extends EditOperation {

   //////////////////
   // Helpers
   //////////////////

   static final class Collector implements NodeMatcher {

      /**
       * Created on the first call, so it stays null when no node is offered; collectChanges then
       * returns null.
       */
      public ArrayList list;

      public boolean matches(Node node) {
         if(list == null) {
            list = new ArrayList();
         }
         list.add(node);
         // Returning false reports no match; the collector only records each node it is handed.
         return false;
      }

   }


   //////////////////////
   // Constructors
   //////////////////////

   public BlockDeletion() {
      // Starts with no editor kit; one must be set before performEditOperation, which calls
      // getBlockToolkit on it.
      this(null);
   }

   public BlockDeletion(XMLEditorKit xmlEditorKit) {
      super(xmlEditorKit, "Block Deletion");
   }

   /////////////////////////
   // Variables
   /////////////////////////

   private Range block;
   /**
    * Handed to InlineDeletion in deleteContent; not read by the other paths.
    */
   private List readOnlyNodes;
   /**
    * 1 selects deleteBlockOrNbsp, 2 deleteWithReadOnlyCheck and 3 deleteContent(3); any other
    * value makes performEditOperation do nothing.
    */
   private int deletionMode = 1;
   private boolean performed;
   private boolean blockCanBeDeleted;
   /**
    * editorKit2 and blockToolkit are set only for the duration of one run and reset to null in
    * clearState.
    */
   private XMLEditorKit editorKit2;
   private BlockToolkit blockToolkit;
   /**
    * The same list instance is given to each sub-operation when it is created, so it is cleared
    * and refilled rather than replaced.
    */
   private ArrayList boundaryContainers;
   private NodeDeletion nodeDeletion;
   private RangeDeletion rangeDeletion;
   private NodeCutting nodeCutting;
   private InlineDeletion inlineDeletion;
   private BoundaryContainer rangeContainer;

   /////////////////////////
   // Properties
   /////////////////////////

   public void setBlock(Range block) {
      this.block = block;
   }

   public Range getBlock() {
      return block;
   }

   public void setReadOnlyNodes(List readOnlyNodes) {
      this.readOnlyNodes = readOnlyNodes;
   }

   public List getReadOnlyNodes() {
      return readOnlyNodes;
   }

   public void setDeletionMode(int deletionMode) {
      this.deletionMode = deletionMode;
   }

   public int getDeletionMode() {
      return deletionMode;
   }

   public void setEditorKit(XMLEditorKit xmlEditorKit) {
      // Sub-operations that already exist get the new kit here; ones created later take editorKit2
      // at construction.
      super.setEditorKit(xmlEditorKit);
      if(nodeDeletion != null) {
         nodeDeletion.setEditorKit(xmlEditorKit);
      }
      if(rangeDeletion != null) {
         rangeDeletion.setEditorKit(xmlEditorKit);
      }
      if(nodeCutting != null) {
         nodeCutting.setEditorKit(xmlEditorKit);
      }
      if(inlineDeletion != null) {
         inlineDeletion.setEditorKit(xmlEditorKit);
      }
   }

   public boolean hasBeenPerformed() {
      return performed;
   }

   public boolean getBlockCanBeDeleted() {
      return blockCanBeDeleted;
   }

   /////////////////////////
   // Execution
   /////////////////////////

   public void performEditOperation() {
      // Reset first so performed and blockCanBeDeleted describe only this run.
      resetState();
      try {
         // With no block nothing runs and performed stays false.
         if(block != null) {
            editorKit2 = getEditorKit();
            blockToolkit = editorKit2.getBlockToolkit();
            switch(deletionMode) {
               case 1:
                  deleteBlockOrNbsp();
                  break;
               case 2:
                  deleteWithReadOnlyCheck();
                  break;
               case 3:
                  deleteContent(3);
                  break;
            }
         }
      }
      finally {
         // Runs even when a path throws; performed and blockCanBeDeleted are left for the caller
         // to read.
         clearState();
      }
   }

   /////////////////////////
   // Status
   /////////////////////////

   private void resetState() {
      performed = false;
      blockCanBeDeleted = false;
   }

   private void clearState() {
      editorKit2 = null;
      blockToolkit = null;
      if(boundaryContainers != null) {
         boundaryContainers.clear();
      }
      if(rangeContainer != null) {
         rangeContainer.clear();
      }
   }

   /////////////////////////
   // Deletion
   /////////////////////////

   private void deleteWithReadOnlyCheck() {
      // Mode 2 removes nothing by itself when content may go: it only sets blockCanBeDeleted if
      // read-only is ignored or the block is not restricted against deletion, and otherwise
      // deletes the content in mode 3.
      if(deleteContent(2)) {
         if(getIgnoreReadOnly() || !editorKit2.isRestrictedElement(block, false, RestrictionSet.NO_DELETION)) {
            blockCanBeDeleted = true;
         }
         else {
            deleteContent(3);
         }
      }
   }

   /**
    * The block field must hold a Block here because of the cast. performed is set to true whatever
    * inline deletion did, and its getContentCanBeDeleted answer is returned.
    */
   private boolean deleteContent(int mode) {
      initBoundaryContainers();
      Block block = (Block)this.block;
      ensureInlineDeletion();
      inlineDeletion.setBlock(block);
      inlineDeletion.setRange(block.getContentRange());
      inlineDeletion.setIgnoreReadOnly(getIgnoreReadOnly());
      inlineDeletion.setReadOnlyNodes(readOnlyNodes);
      inlineDeletion.setDeletionMode(mode);
      inlineDeletion.performEditOperation();
      performed = true;
      return inlineDeletion.getContentCanBeDeleted();
   }

   private void deleteBlockOrNbsp() {
      initBoundaryContainers();
      // A block that holds only a single non-breaking space is removed node by node; every other
      // block goes through deleteBlockRange.
      BoundaryContainer singleNBSP = blockToolkit.getSingleNBSP(block);
      if(singleNBSP != null) {
         deleteParagraphNode(singleNBSP);
      }
      else {
         deleteBlockRange();
      }
   }

   private void deleteParagraphNode(BoundaryContainer singleNBSP) {
      // Starts at the node of the space fragment and climbs through only-child ancestors up to,
      // but not including, the paragraph container.
      Node paragraphNode = singleNBSP.getFragmentNode();
      paragraphNode = findDeletableNode(paragraphNode, blockToolkit.getParagraphContainer(block));
      // The block range joins the shared list the sub-operations were given for this run.
      boundaryContainers.add(block);
      if(getIgnoreReadOnly() ||
         !editorKit2.isRestrictedNode(paragraphNode, false, RestrictionSet.NO_DELETION)) {
         // An anonymous block needs only the climbed node deleted. Otherwise the paragraph element
         // must also be unrestricted; then the node is deleted and the element is cut with
         // NodeCutting.
         if(blockToolkit.isAnonymous(block)) {
            ensureNodeDeletion();
            nodeDeletion.setNode(paragraphNode);
            nodeDeletion.setRetainNodes(null);
            nodeDeletion.performEditOperation();
            performed = true;
         }
         else {
            Element paragraphElement = blockToolkit.getParagraphElement(block);
            if(paragraphElement != null &&
               (getIgnoreReadOnly() || !editorKit2.isRestrictedNode(paragraphElement, false, RestrictionSet.NO_DELETION))) {
               ensureNodeDeletion();
               nodeDeletion.setNode(paragraphNode);
               nodeDeletion.setRetainNodes(null);
               nodeDeletion.performEditOperation();
               ensureNodeCutting();
               nodeCutting.setNode(paragraphElement);
               nodeCutting.performEditOperation();
               performed = true;
            }
         }
      }
   }

   private void deleteBlockRange() {
      // For an anonymous block the restriction check covers the fragment between the block's
      // offsets in its paragraph container. The block's bounds are captured and locked in
      // rangeContainer around the deletion, then written back into block with getRange.
      if(blockToolkit.isAnonymous(block)) {
         Node containerNode = blockToolkit.getParagraphContainer(block);
         int fromOffset = block.getStartOffset();
         int toOffset = block.getEndOffset();
         if(getIgnoreReadOnly() ||
            !editorKit2.isRestrictedFragment
            (containerNode, fromOffset, toOffset, RestrictionSet.NO_DELETION)) {
            ensureRangeContainer();
            rangeContainer.setRange(block);
            rangeContainer.lock(false);
            ensureRangeDeletion();
            rangeDeletion.setRange(block);
            rangeDeletion.performEditOperation();
            rangeContainer.unlock();
            rangeContainer.getRange(block);
            performed = true;
         }
      }
      else {
         // For a block with its own element, rangeContainer selects that element before it is
         // deleted, and nodes collected from the change list are passed as nodes to retain.
         Element paragraphElement = blockToolkit.getParagraphElement(block);
         if(paragraphElement != null &&
            (getIgnoreReadOnly() || !editorKit2.isRestrictedNode(paragraphElement, false, RestrictionSet.NO_DELETION))) {
            ensureRangeContainer();
            rangeContainer.selectNode(paragraphElement);
            rangeContainer.lock(false);
            ensureNodeDeletion();
            nodeDeletion.setNode(paragraphElement);
            nodeDeletion.setRetainNodes(collectChanges(paragraphElement));
            nodeDeletion.performEditOperation();
            rangeContainer.unlock();
            rangeContainer.getRange(block);
            performed = true;
         }
      }
   }

   /**
    * climbs from a childless node through only-child ancestors, stopping
    * below the given container
    */
   private Node findDeletableNode(Node startNode, Node containerNode) {
      // Returns null when the start node has children, is the container, or the container is null.
      // Example: with div > p > span > text, each an only child and the div as container, the
      // climb goes text, span, p and stops when the parent is the div, returning p.
      if(startNode != null && !startNode.hasChildNodes() &&
         startNode != containerNode && containerNode != null) {
         Node deletableNode = startNode;
         while(DOMToolkit.isOnlyChild(deletableNode)) {
            Node parentNode = deletableNode.getParentNode();
            if(parentNode == containerNode) {
               break;
            }
            deletableNode = parentNode;
         }
         return deletableNode;
      }
      return null;
   }

   private List collectChanges(Node paragraphNode) {
      // Every node the change list's iterate hands to the collector within the paragraph's bounds
      // is returned; the result is null when there is no change list or nothing was collected.
      ChangeList changeList =
            editorKit2.getChangeToolkit().getChangeList();
      if(changeList != null) {
         Collector collector = new Collector();
         changeList.iterate(
               new BoundaryContainer(paragraphNode), collector, false);
         return collector.list;
      }
      else {
         return null;
      }
   }

   ////////////////////////
   // Content Related Helpers
   ////////////////////////

   private void initBoundaryContainers() {
      // Clearing rather than replacing keeps the reference the existing sub-operations hold.
      if(boundaryContainers == null) {
         boundaryContainers = new ArrayList();
      }
      else {
         boundaryContainers.clear();
      }
      List boxContainerList = getBoundaryContainerList();
      if(boxContainerList != null) {
         // The inherited list is added as one element, the list object itself, not its items.
         boundaryContainers.add(boxContainerList);
      }
   }

   private void ensureNodeDeletion() {
      if(nodeDeletion == null) {
         nodeDeletion = new NodeDeletion(editorKit2);
         nodeDeletion.setBoundaryContainerList(boundaryContainers);
         // Set to ignore read-only because this class runs the restriction checks itself before
         // invoking it; the range deletion and node cutting helpers are set up the same way.
         nodeDeletion.setIgnoreReadOnly(true);
      }
   }

   private void ensureRangeDeletion() {
      if(rangeDeletion == null) {
         rangeDeletion = new RangeDeletion(editorKit2);
         rangeDeletion.setBoundaryContainerList(boundaryContainers);
         rangeDeletion.setIgnoreReadOnly(true);
      }
   }

   private void ensureNodeCutting() {
      if(nodeCutting == null) {
         nodeCutting = new NodeCutting(editorKit2);
         nodeCutting.setBoundaryContainerList(boundaryContainers);
         nodeCutting.setIgnoreReadOnly(true);
      }
   }

   private void ensureInlineDeletion() {
      if(inlineDeletion == null) {
         inlineDeletion = new InlineDeletion(editorKit2);
         // Not set to ignore read-only here; deleteContent passes the current flag on every run.
         inlineDeletion.setBoundaryContainerList(boundaryContainers);
      }
   }

   private void ensureRangeContainer() {
      if(rangeContainer == null) {
         rangeContainer = new BoundaryContainer();
      }
   }

}
