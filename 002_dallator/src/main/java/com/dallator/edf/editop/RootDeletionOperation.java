package com.dallator.edf.editop;

import com.dallator.editor.BlockRangeFinder;
import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.block.BlockDeletionAction;
import com.dallator.edf.block.BlockRange;
import com.dallator.edf.container.ContainerToolkit;
import com.dallator.edf.lists.ListNodeOperation;
import com.dallator.edf.lists.ListRootDeletion;
import com.dallator.edf.lists.ListToolkit;
import com.dallator.edf.nodeedit.ContentOperation;
import com.dallator.edf.nodeedit.RangeDeletion;
import com.dallator.edf.tables.RootDeleteOperation;
import com.dallator.edf.tables.TableToolkit;
import com.dallator.util.dom.CaretRange;
import com.dallator.util.dom.DomDisplayUtils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * This operation deletes the nodes of a DOM subtree. The subtree
 * is defined either by a root node or by a start and an end point
 * marker of a range.
 */
public class RootDeletionOperation extends EditOperation {

   /**
    * The root node of the subtree to process.
    */
   private Node rootNode;

   /**
    * Defines the start of the range to process.
    */
   private CaretRange startPoint;

   /**
    * Defines the end of the range to process.
    */
   private CaretRange endPoint;

   /**
    * The formats passed on to the sub-operations; may be null.
    */
   private List formats;

   /**
    * Contains the operation mode.
    */
   private int mode;

   /**
    * Holds the result state.
    */
   private int result;

   /**
    * The editor kit to perform this operation on.
    */
   private XMLEditorKit currentEditorKit;

   /**
    * A cached reference to a container toolkit.
    */
   private ContainerToolkit containerToolkit;

   /**
    * A cached reference to a list toolkit.
    */
   private ListToolkit listToolkit;

   /**
    * A cached reference to a table toolkit.
    */
   private TableToolkit tableToolkit;

   /**
    * A cached reference to a block range iterator.
    */
   private BlockRangeFinder blockIterator;

   /**
    * A list of deferred ranges to be deleted after scanning is complete.
    */
   private ArrayList deferredRanges;

   /**
    * Operation for processing block ranges.
    */
   private BlockDeletionAction blockOperation;

   /**
    * Operation for processing container elements.
    */
   private RootDeletionOperation containerOperation;

   /**
    * Operation for processing list elements or fragments.
    */
   private ListRootDeletion listOperation;

   /**
    * Operation for processing table elements or fragments.
    */
   private RootDeleteOperation tableOperation;

   /**
    * Operation for processing inline fragments.
    */
   private RangeDeletion inlineOperation;

   /**
    * Operation for processing elements.
    */
   private ColumnInsertOperation elementOperation;

   /**
    * Operation for processing list nodes.
    */
   private ListNodeOperation listNodeOperation;

   /**
    * Operation for processing inline nodes.
    */
   private ContentOperation inlineNodeOperation;

   /**
    * Creates a new root deletion operation.
    */
   public RootDeletionOperation() {
      // The no-argument form leaves the editor kit null, so doEdit returns at once until
      // setEditorKit supplies one.
      this(null);
   }

   /**
    * Creates a new root deletion operation for the given editor kit.
    *
    * @param editorKit the editor kit to perform this operation on.
    */
   public RootDeletionOperation(XMLEditorKit editorKit) {
      super(editorKit, "Edit Root Deletion");

   } // RootDeletionOperation

   /**
    * Defines the root node of the subtree to be processed.
    * Setting this property immediately replaces {@link #setStartPoint} and
    * {@link #setEndPoint} with null values.
    *
    * @param node the root node to be processed.
    */
   public void setRootNode(Node node) {
      // Root node and range markers are mutually exclusive: setting the root clears both markers,
      // so doEdit falls back to deriving them from this node.
      rootNode = node;
      startPoint = null;
      endPoint = null;

   } // setRootNode

   /**
    * Returns the range root node to process.
    *
    * @return the root node to process, or null
    *    if no node has been specified.
    */
   public Node getRootNode() {
      return rootNode;

   } // getRootNode

   /**
    * Defines the start point marker of a range to delete.
    * Setting this property immediately replaces {@link #setRootNode}
    * with a null value.
    *
    * @param startPoint the caret range signaling the start of a range.
    */
   public void setStartPoint(CaretRange startPoint) {
      // Clearing the root node means a range is only usable once both start and end points are
      // set; with just one, doEdit does nothing.
      this.startPoint = startPoint;
      rootNode = null;

   } // setStartPoint

   /**
    * Returns the user-specified start point marker of a range to process.
    *
    * @return the start point marker, or null if no start range
    *    was specified.
    */
   public CaretRange getStartPoint() {
      return startPoint;

   } // getStartPoint

   /**
    * Defines the end point marker of a range to delete.
    * Setting this property immediately replaces {@link #setRootNode}
    * with a null value.
    *
    * @param endPoint the caret range signaling the end of a range.
    */
   public void setEndPoint(CaretRange endPoint) {
      this.endPoint = endPoint;
      rootNode = null;

   } // setEndPoint

   /**
    * Returns the user-specified end point marker of a range to process.
    *
    * @return the end point marker, or null if no end range
    *    was specified.
    */
   public CaretRange getEndPoint() {
      return endPoint;

   } // getEndPoint

   /**
    * Defines the formats passed on to the sub-operations.
    *
    * @param formats a list of format descriptors.
    */
   public void setFormats(List formats) {
      this.formats = formats;

   } // setFormats

   /**
    * Returns the formats passed on to the sub-operations.
    *
    * @return the formats, or null if none were set.
    */
   public List getFormats() {
      return formats;

   } // getFormats

   /**
    * Defines the mode of operation to use: 1 validates and deletes the range,
    * 2 deletes the root node, 3 deletes the fragments of the range and
    * the enclosing element.
    *
    * @param mode the mode of operation.
    */
   public void setMode(int mode) {
      this.mode = mode;

   } // setMode

   /**
    * Returns the mode of operation to use.
    *
    * @return the mode of operation.
    */
   public int getMode() {
      return mode;

   } // getMode

   /**
    * Defines the editor kit to perform this operation on.
    *
    * @param editorKit the editor kit to edit.
    */
   @Override
   public void setEditorKit(XMLEditorKit editorKit) {
      // Cached sub-operations keep the kit they were created with, so each one that already exists
      // is switched to the new kit here.
      super.setEditorKit(editorKit);
      if (blockOperation != null)
         blockOperation.setEditorKit(editorKit);
      if (containerOperation != null)
         containerOperation.setEditorKit(editorKit);
      if (listOperation != null)
         listOperation.setEditorKit(editorKit);
      if (tableOperation != null)
         tableOperation.setEditorKit(editorKit);
      if (inlineOperation != null)
         inlineOperation.setEditorKit(editorKit);
      if (elementOperation != null)
         elementOperation.setEditorKit(editorKit);
      if (listNodeOperation != null)
         listNodeOperation.setEditorKit(editorKit);
      if (inlineNodeOperation != null)
         inlineNodeOperation.setEditorKit(editorKit);

   } // setEditorKit

   /**
    * Returns the result of the processed range.
    *
    * @return the result of the operation.
    */
   public int getResult() {
      return result;

   } // getResult

   /**
    * Deletes the user specified range of nodes.
    */
   @Override
   public void doEdit() {

      // The result defaults to 3 so that an early return, or a mode other than 1 to 3, still
      // reports 3.
      resetResult();

      try {

         // Fetch references to common toolkits.
         currentEditorKit = getEditorKit();
         listToolkit = getListToolkit();
         tableToolkit = getTableToolkit();
         containerToolkit = getContainerToolkit();

         // Mode 2 reads only rootNode, but this guard also accepts a complete start/end pair; with
         // markers and no root node, mode 2 passes here and then deleteNode returns on the null
         // node.
         if (currentEditorKit == null || ((startPoint == null || endPoint == null) && rootNode == null))
            return;

         // Prepare range resolution.
         blockIterator = currentEditorKit.getBlockLevelIterator();

         // Perform range operation.
         switch (mode) {
         case 1:
            // When only rootNode is set, the markers are its first and last blocks.
            deleteRange(resolveStartPoint(), resolveEndPoint());
            break;
         case 2:
            deleteNode(rootNode);
            break;
         // Mode 3 skips the validation pass of mode 1, always deletes the fragments, and then
         // removes the common element regardless of restrictions.
         case 3:
            CaretRange start = resolveStartPoint();
            CaretRange end = resolveEndPoint();
            Node commonElement = findCommonElement(start, end);
            if (commonElement != null) {

               // Check whether there are no blocks before and after the range.
               boolean collapsed = blockIterator.previousBlock(start) == null
                       && blockIterator.nextBlock(end) == null;

               // Check whether the range starts at the first element of the
               // common element and is followed by a list.
               boolean listBoundary = hasListBoundary(commonElement, start, end);

               // Delete fragments within range.
               scanRange(start, end, 2, false);

               // Perform removal of common element.
               removeNode(commonElement, collapsed, listBoundary);
            }
            break;
         }

      } finally {

         // The editor kit, toolkits and iterator are cleared even on an exception, so no document
         // references outlive the call.
         releaseState();
      }

   } // doEdit

   /**
    * Deletes the given range of nodes.
    *
    * @param start the beginning of the iteration subtree.
    * @param end the end of the iteration subtree.
    */
   private void deleteRange(CaretRange start, CaretRange end) {

      // Find common element.
      Node commonElement = findCommonElement(start, end);
      // No shared parent, or markers out of document order, means nothing is deleted and the
      // result stays 3.
      if (commonElement == null)
         return;

      // Check whether there are no blocks before and after the range.
      boolean collapsed = blockIterator.previousBlock(start) == null
              && blockIterator.nextBlock(end) == null;

      // Check whether the range starts at the first element of the
      // common element and is followed by a list.
      boolean listBoundary = hasListBoundary(commonElement, start, end);

      // Validate the range first.
      switch (scanRange(start, end, 1, collapsed)) {
      // Every fragment was deletable, so the deferred fragments were never flushed; the whole
      // range is deleted here only if the element's deletability check does not return 1.
      case 1:

         // Check whether element is restricted.
         int result = currentEditorKit.determineDeletability(commonElement, isSilent());
         if (result != 1) {
            // Deferred ranges were cleared at the end of the validation scan, so a second pass in
            // delete mode removes the fragments.
            scanRange(start, end, 2, false);
            removeNode(commonElement, true, listBoundary);
         }
         this.result = result;
         break;

      // The fragments were already deleted during the scan, and only the element is removed here,
      // without collapsing.
      case 2:

         removeNode(commonElement, false, listBoundary);
         if (currentEditorKit.isRestrictionContainer(commonElement))
            this.result = 1;
         else
            this.result = 2;
         break;

      case 3:

         removeNode(commonElement, false, listBoundary);
         this.result = 3;
         break;
      }

   } // deleteRange

   /**
    * Iterates the given range backwards from its end, processing each
    * block range in the given mode.
    *
    * @param start the beginning of the iteration subtree.
    * @param end the end of the iteration subtree.
    * @param mode the mode passed on to {@link #processNode}.
    * @param collapsed true if deletable fragments should be deferred until
    *    a fragment is found that is not deletable.
    *
    * @return the highest result code reported for the fragments.
    */
   private int scanRange(CaretRange start, CaretRange end, int mode, boolean collapsed) {

      // Collapsed scans start at 1 so that an all-deletable range reports 1; other scans start at
      // 3. Because the maximum is kept, any fragment reporting 2 or 3 raises it.
      int result = collapsed ? 1 : 3;
      CaretRange current = end;

      // Both boundaries stay locked so the markers stay valid while fragments are deleted.
      CaretRange.setLocked(start, true);
      CaretRange.setLocked(current, true);

      while (current != null) {

         // Iterate blocks in reverse order.
         CaretRange previous = blockIterator.previousBlock(current);
         // The previous block is found and locked before the current one is processed, because
         // deleting the current block may disturb the way back.
         CaretRange.setLocked(previous, true);

         // Check whether the start of the range was reached.
         boolean exit = current.isSameRange((Range)start);

         // Process the current range.
         int nodeResult = processNode(current, mode);
         // Example: fragment results 1, 1 and 2 make the scan report 2.
         if (nodeResult > result)
            result = nodeResult;

         // Process outcome of scanning the fragment.
         if (nodeResult == 1) {

            // Store deletable fragments for later deletion.
            if (collapsed)
               addDeferred(current);

            // Delete fragments immediately otherwise.
            else
               processNode(current, 2);

         } else if (collapsed) {

            // The entire range cannot be deleted as soon as a restriction
            // was found, so delete the deferred fragments individually.
            flushDeferred();
            // Once a restriction is found, each later deletable fragment is deleted right away
            // rather than deferred.
            collapsed = false;
         }

         // Terminate if top-level range was processed.
         if (exit)
            break;

         current = previous;
      }

      // Clean up any pending ranges.
      if (deferredRanges != null)
         deferredRanges.clear();

      // Deferred ranges left over from a collapsed scan that never hit a restriction are
      // discarded, not deleted; the caller decides what happens to the whole element.
      return result;

   } // scanRange

   /**
    * Processes the given range, validating or deleting its content.
    *
    * @param range the range to process.
    * @param mode the mode of operation, 1 to validate and 2 to delete.
    *
    * @return the result reported by the sub-operation; or 1 for a
    *    deletable fragment when validating, otherwise 3.
    */
   private int processNode(CaretRange range, int mode) {

      // Excluded ranges are never deleted.
      mode = adjustMode(range, mode);

      //
      // Block Range Handling
      // ====================
      //

      if (range instanceof BlockRange) {

         // Each sub-operation is cached and reconfigured on every call, so all of its settings
         // must be set again here.
         ensureBlockOperation();
         blockOperation.setRange(range);
         blockOperation.setItemList(getItems());
         blockOperation.setSilent(isSilent());
         blockOperation.setFragments(this.formats);
         blockOperation.setMode(mode);
         blockOperation.doEdit();

         // Return deletability.
         return blockOperation.getResult();

      }

      //
      // Container Processing
      // ====================
      //

      else if (containerToolkit.isContainer(range) && !currentEditorKit.isEmptyBlockElement(range)) {

         // Process container content.
         ensureContainerOperation();
         // A container is handled by a nested RootDeletionOperation on its node, which makes the
         // deletion recursive.
         containerOperation.setRootNode(DomDisplayUtils.getRangeNode(range));
         containerOperation.setItemList(getItems());
         containerOperation.setSilent(isSilent());
         containerOperation.setFormats(this.formats);
         containerOperation.setMode(mode);
         containerOperation.doEdit();
         return containerOperation.getResult();

      }

      //
      // Delete or Scan Lists
      //
      else if (listToolkit.isList(range)) {

         // Process list items.
         ensureListOperation();
         listOperation.setRoot(DomDisplayUtils.getRangeNode(range));
         listOperation.setItemList(getItems());
         listOperation.setSilent(isSilent());
         listOperation.setFormatList(this.formats);
         listOperation.setMode(mode);
         listOperation.doEdit();
         return listOperation.getResult();

      }

      //
      // Delete or Scan a Table
      //
      else if (tableToolkit.isTable(range)) {

         // Process the table.
         ensureTableOperation();
         tableOperation.setRoot(DomDisplayUtils.getRangeNode(range));
         tableOperation.setItemList(getItems());
         tableOperation.setSilent(isSilent());
         tableOperation.setSelection(this.formats);
         // For the table operation, setMode receives the constant 2 and this operation's mode goes
         // to setOperation.
         tableOperation.setMode(2);
         tableOperation.setOperation(mode);
         tableOperation.doEdit();

         // Return deletability.
         return tableOperation.getDeletability();

      }

      //
      // Fragment Processing
      // ===================
      //

      else
         switch (mode) {
         // When validating, an unrestricted fragment (or any fragment in silent mode) reports 1,
         // meaning deletable; a restricted one falls through and reports 3.
         case 1:
            if (isSilent() || !currentEditorKit.isRestrictedElement(range,
                    false, RangeValidator.VALIDATE_ALL))
               return 1;
            break;
         case 2:
            // Null or empty ranges are skipped, because there is nothing to delete.
            if (range != null && range.hasContent()) {

               // Check if fragment or its ancestry are protected.
               if (isSilent()
                       || !currentEditorKit.isRestrictedFragment(range.getContainerNode(),
                       range.getStartOffset(), range.getEndOffset(),
                       RangeValidator.VALIDATE_ALL)) {

                  // Delete fragment.
                  ensureInlineOperation();
                  inlineOperation.setRange(range);
                  inlineOperation.setItemList(getItems());
                  inlineOperation.doEdit();
               }
            }
            break;
         }

      // Mode 3 from adjustMode reaches this line without any change, so excluded ranges report 3.
      return 3;

   } // processNode

   /**
    * Stores deferred ranges for deletion when the iteration
    * has finished.
    *
    * @param range the range to add to the deferred list.
    */
   private void addDeferred(Range range) {

      // Null ranges are ignored, and the list is only allocated when the first range arrives.
      if (range != null) {

         if (deferredRanges == null)
            deferredRanges = new ArrayList();

         deferredRanges.add(range);
      }

   } // addDeferred

   /**
    * Deletes all deferred ranges collected during iteration.
    */
   private void flushDeferred() {

      if (deferredRanges == null || deferredRanges.isEmpty())
         return;

      // Ranges are deleted in the order they were collected, which is the same end-to-start order
      // as the scan.
      int count = deferredRanges.size();
      for (int i = 0; i < count; i++)
         processNode((CaretRange)deferredRanges.get(i), 2);

      deferredRanges.clear();

   } // flushDeferred

   /**
    * Removes the given element from the DOM tree.
    *
    * @param element the node to remove.
    * @param collapse the collapse flag passed to the element operation.
    * @param listBoundary true if the list node operation should also be
    *    applied to the element.
    */
   private void removeNode(Node element, boolean collapse, boolean listBoundary) {

      if (element == null)
         return;

      ensureElementOperation();
      elementOperation.setNode(element);
      elementOperation.setItemList(getItems());
      elementOperation.setCollapse(collapse);
      elementOperation.doEdit();

      // The list node operation runs on the element after the element operation has finished.
      if (listBoundary) {
         ensureListNodeOperation();
         listNodeOperation.setNode(element);
         listNodeOperation.setItemList(getItems());
         listNodeOperation.setSilent(isSilent());
         listNodeOperation.doEdit();
      }

   } // removeNode

   /**
    * Deletes a single node.
    * 
    * @param node the node to delete.
    */
   private void deleteNode(Node node) {

      // Skip missing nodes and the document root.
      if (node == null || currentEditorKit.hasDocumentRootName(node))
         return;

      // Check for restricted nodes.
      if (isSilent() || !currentEditorKit.isRestrictedNode(node, false, RangeValidator.VALIDATE_ALL)) {

         // Dispatch node to deletion handler.
         ensureInlineNodeOperation();
         // The inline node operation is created with silent set to true, since the restriction
         // check has already been done here.
         inlineNodeOperation.setNode(node);
         inlineNodeOperation.setItemList(getItems());
         inlineNodeOperation.doEdit();
      }

   } // deleteNode

   /**
    * Resolves the start point specification of this operation.
    * If rootNode was set instead of startPoint, the start point
    * marker calculated from the root node point is returned.
    *
    * @return the start point marker of operation.
    */
   private CaretRange resolveStartPoint() {

      // Use marker if set. rootNode is only set when startPoint is null!
      if (startPoint != null)
         return startPoint;

      // Generate range from node.
      else
         return blockIterator.firstBlock(rootNode);
   }

   /**
    * Resolves the end point specification of this operation.
    * If rootNode was set instead of endPoint, the end point
    * marker calculated from the root node point is returned.
    *
    * @return the end point marker of operation.
    */
   private CaretRange resolveEndPoint() {

      // Use marker if set. rootNode is only set when endPoint is null!
      if (endPoint != null)
         return endPoint;

      // Generate range from node.
      else
         return blockIterator.lastBlock(rootNode);
   }

   /**
    * Returns the common parent element of the given markers.
    * 
    * @param start the start marker of the common range.
    * @param end the end marker of the common range.
    * 
    * @return the common parent element or null if the markers
    *    have different parents or are not in document order.
    */
   private Node findCommonElement(CaretRange start,
           CaretRange end) {

      // Find common element.
      Node startParent = blockIterator.getParentElement(start);
      // The parents are compared by identity, so both markers must resolve to the same node
      // object.
      Node endParent = blockIterator.getParentElement(end);
      if (startParent != null && endParent == startParent
              && currentEditorKit.isEarlierElement(start, end, true))

         // Return parent node of range.
         return startParent;

      else
         return null;
   }

   /**
    * Checks whether a the given range has a list boundary.
    * 
    * @param parent the common parent element of the range.
    * @param start the start of operation.
    * @param end the end of operation.
    * 
    * @return true if the start range is the first element of the parent
    *    and the block following the end range is a list.
    */
   private boolean hasListBoundary(Node parent, CaretRange start, CaretRange end) {

      // The null checks come first, so a missing marker never reaches the list toolkit.
      return start != null
              && end != null
              && start.isSameRange((Range)listToolkit.getFirstElement(parent))
              && listToolkit.isList(blockIterator.nextBlock(end));
   }

   /**
    * Returns the current mode of operation or an adjusted mode
    * for ranges excluded from deletion.
    *
    * @param range the DOM range represented by CaretRange markers.
    * @param mode the mode of operation.
    *
    * @return 3 if the range must not be deleted, otherwise the given mode.
    */
   private int adjustMode(CaretRange range, int mode) {

      // Only delete mode is downgraded; validation of excluded ranges still runs as usual.
      if (mode == 2 && blockIterator.isExcluded(range))
         return 3;

      return mode;

   } // adjustMode

   /**
    * Clears the previous operation result.
    */
   private void resetResult() {

      result = 3;

   } // resetResult

   /**
    * Resets all temporary state of this object to allow reusing the
    * object for a new operation.
    */
   private void releaseState() {

      // The sub-operations stay cached for reuse; only the state of each call is dropped.
      currentEditorKit = null;
      containerToolkit = null;
      listToolkit = null;
      tableToolkit = null;
      blockIterator = null;

      // Clear temporary lists.
      if (deferredRanges != null)
         deferredRanges.clear();

   } // releaseState

   /**
    * Creates the cached block operation if needed.
    */
   private void ensureBlockOperation() {
      if (blockOperation == null)
         blockOperation = new BlockDeletionAction(currentEditorKit);
   }

   /**
    * Creates the cached container operation if needed.
    */
   private void ensureContainerOperation() {
      // The nested container operation is a separate instance; it cannot be this instance, since a
      // recursive doEdit would reset this instance's state.
      if (containerOperation == null)
         containerOperation = new RootDeletionOperation(currentEditorKit);
   }

   /**
    * Creates the cached list operation if needed.
    */
   private void ensureListOperation() {
      if (listOperation == null)
         listOperation = new ListRootDeletion(currentEditorKit);
   }

   /**
    * Creates the cached table operation if needed.
    */
   private void ensureTableOperation() {
      if (tableOperation == null)
         tableOperation = new RootDeleteOperation(currentEditorKit);
   }

   /**
    * Creates the cached inline operation if needed.
    */
   private void ensureInlineOperation() {
      if (inlineOperation == null) {
         inlineOperation = new RangeDeletion(currentEditorKit);
         // The inline deletion is silent because processNode checks restrictions before it is
         // called.
         inlineOperation.setSilent(true);
      }
   }

   /**
    * Creates the cached element operation if needed.
    */
   private void ensureElementOperation() {

      if (elementOperation == null) {
         elementOperation = new ColumnInsertOperation(currentEditorKit);
      }
   }

   /**
    * Creates the cached list node operation if needed.
    */
   private void ensureListNodeOperation() {
      if (listNodeOperation == null) {
         listNodeOperation = new ListNodeOperation(currentEditorKit);
         // The list node operation is marked internal when it is created, and it keeps that
         // setting for later use.
         listNodeOperation.setInternal(true);
      }
   }

   /**
    * Creates the cached inline node operation if needed.
    */
   private void ensureInlineNodeOperation() {
      if (inlineNodeOperation == null) {
         inlineNodeOperation = new ContentOperation(currentEditorKit);
         inlineNodeOperation.setSilent(true);
      }
   }

} // class RootDeletionOperation
