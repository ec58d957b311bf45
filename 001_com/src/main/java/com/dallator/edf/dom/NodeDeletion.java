/*
 * Deletes a node through a nested ChildDeletion, optionally moving it under a new parent, after
 * first pulling listed retained descendants out of it. For each retained node inside the node, a
 * NodeCutting unwraps it in place. A ChildInsertion then reinserts the emptied node at the
 * position set by setPosition(node, false), treating boundaries as backwards. All nested
 * operations share this operation's boundary container list, so every step updates the same
 * boundary points. Nested operations are created on first use with the current editor kit, and
 * setEditorKit forwards a new kit to those that exist.
 */
package com.dallator.edf.dom;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.EditOperation;
import com.dallator.util.dom.DOMToolkit;

import java.util.List;

import org.w3c.dom.Node;

public class NodeDeletion extends EditOperation {
   Node node;
   Node newParent;
   boolean insertAtStart;
   /**
    * Entries are cast to Node. Only those inside node are moved, but the first and last entries
    * bound the range adjustments either way.
    */
   List retainNodes;
   private boolean performed;
   private RangeAdjustment rangeAdjustment;
   private ChildDeletion childDeletion;
   private NodeCutting nodeCutting;
   private ChildInsertion childInsertion;


   public NodeDeletion() {
      this(null);
   }

   public NodeDeletion(XMLEditorKit editorKit) {
      super(editorKit, "Node Deletion");
   }

   public void setNode(Node node) {
      this.node = node;
   }

   public Node getNode() {
      return node;
   }

   public void setNewParent(Node newParent) {
      this.newParent = newParent;
   }

   public Node getNewParent() {
      return newParent;
   }

   public void setInsertAtStart(boolean insertAtStart) {
      this.insertAtStart = insertAtStart;
   }

   public boolean getInsertAtStart() {
      return insertAtStart;
   }

   public void setRetainNodes(List retainNodes) {
      this.retainNodes = retainNodes;
   }

   public List getRetainNodes() {
      return retainNodes;
   }

   public void setEditorKit(XMLEditorKit editorKit) {
      super.setEditorKit(editorKit);

      if (childDeletion != null) {
         childDeletion.setEditorKit(editorKit);
      }

      if (nodeCutting != null) {
         nodeCutting.setEditorKit(editorKit);
      }

      if (childInsertion != null) {
         childInsertion.setEditorKit(editorKit);
      }
   }

   public boolean hasBeenPerformed() {
      return performed;
   }

   public void performEditOperation() {
      resetPerformed();

      try {
         if (node != null) {
            if (retainNodes != null && !retainNodes.isEmpty ()) {
               int retainNodeCount = retainNodes.size ();

               ensureRangeAdjustment ();
               // The range adjustment runs with forwards off for every span below.
               rangeAdjustment.setForwards (false);

               ensureNodeCutting ();
               nodeCutting.setBoundaryContainerList (getBoundaryContainerList ());

               ensureChildInsertion ();
               childInsertion.setBoundaryContainerList (getBoundaryContainerList ());

               // Boundary points are adjusted over the span between node and the first retained
               // node, then between the last retained node and node.
               Node first = (Node) retainNodes.get (0);
               rangeAdjustment.setStart (node, false);
               rangeAdjustment.setEnd (first, false);
               rangeAdjustment.check (getBoundaryContainerList ());

               Node last = (Node) retainNodes.get (retainNodeCount - 1);
               rangeAdjustment.setStart (last, true);
               rangeAdjustment.setEnd (node, true);
               rangeAdjustment.check (getBoundaryContainerList ());

               for (int i = 0; i < retainNodeCount; i ++) {
                  Node retainNode = (Node) retainNodes.get (i);

                  // Entries that are not descendants of node are skipped.
                  if (DOMToolkit.hasAncestorNode (retainNode, node)) {
                     rangeAdjustment.setStart (node, false);
                     rangeAdjustment.setEnd (retainNode, false);
                     rangeAdjustment.check (getBoundaryContainerList ());

                     nodeCutting.setNode (retainNode);
                     // Unwrapping leaves the retained node's children where it was, inside node,
                     // and detaches the retained node itself.
                     nodeCutting.performEditOperation ();

                     childInsertion.setPosition (node, false);
                     childInsertion.setNode (retainNode);
                     // Direction 2 makes ChildInsertion treat every boundary as backwards.
                     childInsertion.setAdjustmentDirection (2);
                     childInsertion.performEditOperation ();
                  }
               }
            }

            ensureChildDeletion ();
            // The nested deletion works on the same boundary points and read-only setting as this
            // operation.
            childDeletion.setBoundaryContainerList (getBoundaryContainerList ());
            childDeletion.setNode (node);
            childDeletion.setNewParent (newParent);
            childDeletion.setInsertAtStart (insertAtStart);
            childDeletion.setIgnoreReadOnly (getIgnoreReadOnly ());
            // Delegation means this operation's performed flag follows the nested deletion.
            childDeletion.performEditOperation ();
            performed = childDeletion.hasBeenPerformed ();
         }
      }
      finally {
         cleanup ();
      }
   }

   public boolean canBePerformed() {
      // The restriction checks happen in the nested ChildDeletion during performEditOperation.
      return true;
   }

   private final void resetPerformed() {
      performed = false;
   }

   private final void cleanup() {
   }

   private final void ensureRangeAdjustment() {
      if (rangeAdjustment == null) {
         rangeAdjustment = new RangeAdjustment ();
      }
   }

   private final void ensureChildDeletion() {
      // Built with the editor kit current at first use; later kit changes reach it through
      // setEditorKit.
      if (childDeletion == null) {
         childDeletion = new ChildDeletion (getEditorKit ());
      }
   }

   private final void ensureNodeCutting() {
      if (nodeCutting == null) {
         nodeCutting = new NodeCutting (getEditorKit ());
      }
   }

   private final void ensureChildInsertion() {
      if (childInsertion == null) {
         childInsertion = new ChildInsertion (getEditorKit ());
      }
   }
}
