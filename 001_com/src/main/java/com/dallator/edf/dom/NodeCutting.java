/*
 * Unwraps a node by removing it from its parent and moving its children, in order, into the parent
 * where the node was. performEditOperation checks edit restrictions on the parent and the node
 * unless they are ignored. It runs the inner Adjustment over the shared boundary containers while
 * the node is still in place, and only then changes the tree. The parent is held in a field during
 * the call for Adjustment and cleared afterwards.
 */
package com.dallator.edf.dom;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.AbstractAdjustment;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.util.dom.DOMToolkit;

import java.util.List;

import org.w3c.dom.Node;

public class NodeCutting extends EditOperation {
   Node node;
   private boolean performed;
   Node parentNode;
   private Adjustment adjustment;


   public NodeCutting() {
      this(null);
   }

   public NodeCutting(XMLEditorKit editorKit) {
      super(editorKit, "Node Cutting");
   }

   public void setNode(Node node) {
      this.node = node;
   }

   public Node getNode() {
      return node;
   }

   public boolean hasBeenPerformed() {
      return performed;
   }

   public void performEditOperation() {
      resetPerformed();

      try {
         if (node != null) {
            XMLEditorKit editor = getEditorKit ();
            this.parentNode = node.getParentNode ();

            if (parentNode != null && (getIgnoreReadOnly () ||
             !editor.isRestrictedNode (parentNode, true, RestrictionSet.NOT_EDITABLE) &&
             !editor.isRestrictedNode (node, false, RestrictionSet.NOT_EDITABLE) &&
             !editor.isRestrictedNode (node, true, RestrictionSet.NOT_EDITABLE))) {

               ensureAdjustment ();
               adjustment.check (getBoundaryContainerList ());

               // Captured before removal; moving each first child before it keeps the children's
               // order, and a null next sibling turns every insert into an append.
               Node nextSibling = node.getNextSibling ();

               parentNode.removeChild (node);

               // Each insertBefore takes the child out of node, so the loop ends once node is
               // empty.
               while (node.hasChildNodes ()) {
                  parentNode.insertBefore (node.getFirstChild (), nextSibling);
               }

               performed = true;
            }
         }
      }
      finally {
         clearParentNode ();
      }
   }

   public boolean canBePerformed() {
      if (node != null) {
         XMLEditorKit editor = getEditorKit ();
         Node parent = node.getParentNode ();

         if (parent != null && (getIgnoreReadOnly () ||
          !editor.isRestrictedNode (parent, true, RestrictionSet.NOT_EDITABLE) &&
          !editor.isRestrictedNode (node, false, RestrictionSet.NOT_EDITABLE) &&
          !editor.isRestrictedNode (node, true, RestrictionSet.NOT_EDITABLE))) {

            return true;
         }
      }

      return false;
   }

   private final void resetPerformed() {
      performed = false;
   }

   private final void clearParentNode() {
      parentNode = null;
   }

   private final void ensureAdjustment() {
      if (adjustment == null) {
         adjustment = new Adjustment ();
      }
   }

   /**
    * Rewrites boundary points for the unwrap; points deeper inside the moved children need no
    * change because their containers move with them.
    */
   final class Adjustment extends AbstractAdjustment {
      private int cachedIndex;
      private int cachedChildCount;

      public void check (List boundaryContainerList) {
         // Sentinels mark both values as not yet computed, so each is looked up at most once per
         // check.
         cachedIndex = -2;
         cachedChildCount = -1;

         super.check (boundaryContainerList);
      }

      protected void adjust() {
         Node container = getContainer ();

         if (container == node) {
            // A point inside node moves to the parent, offset by the node's old index. With node
            // at 2, a point at 1 gives parent offset 3, between the first and second moved
            // children.
            setValues (parentNode, getOffset () + getIndex ());
         }
         else if (container == parentNode) {
            int offset = getOffset ();
            int index = getIndex ();

            // One node is replaced by its children, so points after it shift by child count minus
            // one; with node at 2 and 3 children, offset 3 becomes 5. Points at or before the
            // node's index stay.
            if (offset > index) {
               setOffset (offset + getChildCount () - 1);
            }
         }
      }

      private int getIndex() {
         if (cachedIndex == -2) {
            cachedIndex = DOMToolkit.indexOf (node);
         }

         return cachedIndex;
      }

      private int getChildCount() {
         if (cachedChildCount == -1) {
            cachedChildCount = DOMToolkit.getChildCount (node);
         }

         return cachedChildCount;
      }
   }
}
