/*
 * Detaches a node from its parent and, when a new parent is set, re-attaches it there as the first
 * or last child. performEditOperation checks the edit restrictions unless read-only checks are
 * ignored. It then runs the inner Adjustment over the shared boundary containers before touching
 * the tree, so boundary offsets are computed against the old positions. The old parent is held in
 * a field during the call so Adjustment can read it. hasBeenPerformed reports whether the latest
 * call changed the tree.
 */
package com.dallator.edf.dom;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.AbstractAdjustment;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.util.dom.DOMToolkit;

import java.util.List;

import org.w3c.dom.Node;

public class ChildDeletion extends EditOperation {
   Node node;
   Node newParent;
   boolean insertAtStart;
   private boolean performed;
   private Adjustment adjustment;
   /**
    * Filled from node's parent on each call and read by Adjustment; performEditOperation clears it
    * in its finally block.
    */
   Node originalParent;


   public ChildDeletion() {
      this(null);
   }

   public ChildDeletion(XMLEditorKit editorKit) {
      super(editorKit, "Child Deletion");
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

   public boolean hasBeenPerformed() {
      return performed;
   }

   public void performEditOperation() {
      resetPerformed();

      try {
         if (node != null) {
            originalParent = node.getParentNode ();
            XMLEditorKit editor = getEditorKit ();

            if (originalParent != null && (getIgnoreReadOnly () ||
             !editor.isRestrictedNode (node, false, RestrictionSet.NOT_EDITABLE) &&
             !editor.isRestrictedNode (originalParent,true, RestrictionSet.NOT_EDITABLE))) {

               ensureAdjustment ();
               // Must run before removeChild, because Adjustment reads the node's index in its old
               // parent, which is gone once the node is detached.
               adjustment.check (getBoundaryContainerList ());

               originalParent.removeChild (node);

               if (newParent != null) {
                  if (insertAtStart) {
                     // insertBefore with a null reference appends, so an empty new parent also
                     // works here.
                     newParent.insertBefore (node, newParent.getFirstChild ());
                  }
                  else {
                     newParent.appendChild (node);
                  }
               }

               performed = true;
            }
         }
      }
      finally {
         clearOriginalParent ();
      }
   }

   public boolean canBePerformed() {
      if (node != null) {
         originalParent = node.getParentNode ();
         XMLEditorKit editor = getEditorKit ();

         if (originalParent != null && (getIgnoreReadOnly () ||
          !editor.isRestrictedNode (node, false, RestrictionSet.NOT_EDITABLE) &&
          !editor.isRestrictedNode (originalParent,true, RestrictionSet.NOT_EDITABLE))) {

            return true;
         }
      }

      return false;
   }

   private final void resetPerformed() {
      performed = false;
   }

   private final void clearOriginalParent() {
      originalParent = null;
   }

   private final void ensureAdjustment() {
      if (adjustment == null) {
         adjustment = new Adjustment ();
      }
   }

   /**
    * Moves boundary points that the removal would leave pointing at the wrong place. Points in the
    * old parent after the node shift down by one. A point right before the node follows it into
    * the new parent only if it is forwards, and a point right after it follows only if it is
    * backwards.
    */
   final class Adjustment extends AbstractAdjustment {
      private int cachedIndex;

      public void check (List boundaryContainerList) {
         // -2 marks the index as not yet computed, so indexOf runs at most once per check instead
         // of once per boundary point.
         cachedIndex = -2;

         super.check (boundaryContainerList);
      }

      protected void adjust() {
         Node container = getContainer ();

         if (container == originalParent) {
            int offset = getOffset ();
            int index = getIndex ();

            if (offset == index) { // before node
               if (newParent != null && isForwards ()) {
                  if (insertAtStart) {
                     setValues (newParent, 0);
                  }
                  else {
                     // The child count is read before the node is appended, so a count of 3 puts
                     // the point at 3, just before the node's new slot.
                     setValues (newParent, DOMToolkit.getChildCount (newParent));
                  }
               }
            }
            else if (offset == index + 1) { // after node
               if (newParent != null && !isForwards ()) {
                  if (insertAtStart) {
                     // With insertAtStart the node lands at 0, so offset 1 is right after it; when
                     // appending, count+1 is likewise right after the appended node.
                     setValues (newParent, 1);
                  }
                  else {
                     setValues (newParent, DOMToolkit.getChildCount (newParent) + 1);
                  }
               }
               else {
                  // A point just after the node ends at the node's old index; for example, 5
                  // becomes 4 when the node sat at 4.
                  setOffset (offset - 1);
               }
            }
            else if (offset > index + 1) {
               setOffset (offset - 1);
            }
         }
         else { // not container == originalParent
            if (newParent == null &&
             (container == node || DOMToolkit.hasAncestorNode (container, node))) {
               // Points inside the detached subtree collapse to the node's former index in its
               // parent. With a new parent they travel with the node and need no change.
               setValues (originalParent, getIndex ());
            }
         }
      }

      private int getIndex() {
         if (cachedIndex == -2) {
            cachedIndex = DOMToolkit.indexOf (node);
         }

         return cachedIndex;
      }
   }
}
