/*
 * Wraps a run of consecutive children of a parent in a new parent node and puts that node where
 * the run was. The run defaults to all children when no start or end child is set, and
 * setParentAndChildren can derive it from a range. performEditOperation resolves the run into
 * firstNode and lastNode and runs the inner Adjustment while the children are still in place. It
 * then moves the run and inserts the new parent, clearing firstNode and lastNode afterwards.
 * Nothing happens when parent or newParent is missing or both are the same node.
 */
package com.dallator.edf.dom;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.AbstractAdjustment;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.dom.RangeToolkit;

import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

public class NodeInjection extends EditOperation {
   Node parent;
   private Node startChild;
   private Node endChild;
   Node newParent;
   private boolean performed;
   Node firstNode;
   Node lastNode;
   private Adjustment adjustment;


   public NodeInjection() {
      this(null);
   }

   public NodeInjection(XMLEditorKit xmlEditorKit) {
      super(xmlEditorKit, "Node Injection");
   }

   public void setParent(Node parent) {
      this.parent = parent;
   }

   public Node getParent() {
      return parent;
   }

   public void setStartChild(Node startChild) {
      this.startChild = startChild;
   }

   public Node getStartChild() {
      return startChild;
   }

   public void setEndChild(Node endChild) {
      this.endChild = endChild;
   }

   public Node getEndChild() {
      return endChild;
   }

   public void setNewParent(Node newParent) {
      this.newParent = newParent;
   }

   public Node getNewParent() {
      return newParent;
   }

   /**
    * Accepts only non-collapsed ranges that RangeToolkit.isFragment accepts. The run is the
    * children from the start offset up to the end offset minus one, so (p,1) to (p,4) selects
    * children 1 to 3. Any other range clears parent and both children, which stops
    * performEditOperation.
    */
   public void setParentAndChildren(Range range) {
      if (RangeToolkit.isFragment (range) && !range.getCollapsed ()) {
         setParent (range.getStartContainer ());
         setStartChild (DOMToolkit.getChild (range.getStartContainer (), range.getStartOffset ()));
         setEndChild (DOMToolkit.getChild (range.getEndContainer (), range.getEndOffset () - 1));
      }
      else {
         setParent (null);
         setStartChild (null);
         setEndChild (null);
      }
   }

   public boolean hasBeenPerformed() {
      return performed;
   }

   public void performEditOperation() {
      resetPerformed();

      try {
         if (parent != null && newParent != null && parent != newParent) {
            // Either lookup gives null when the set child is not a child of parent.
            this.firstNode = findStartChild ();
            this.lastNode = findEndChild ();

            if (DOMToolkit.compareSiblings (lastNode, firstNode) >= 0) {
               XMLEditorKit editor = getEditorKit ();

               if (getIgnoreReadOnly () || !editor.isRestrictedNode (parent, true,
                RestrictionSet.NOT_EDITABLE)) {
                  ensureAdjustment ();
                  adjustment.check (getBoundaryContainerList ());

                  // Taken before moving, so newParent goes back exactly where the run ended, or at
                  // the end when the run reached the last child.
                  Node nextSibling = lastNode.getNextSibling ();

                  // Walks from last to first, inserting each child at the front of newParent. This
                  // keeps the run's order and puts it ahead of any children newParent already has.
                  // The previous sibling is saved first because the move detaches the child.
                  for (Node child = lastNode; child != null; ) {
                     Node nextChild = child.getPreviousSibling ();
                     newParent.insertBefore (child, newParent.getFirstChild ());

                     // Stops at firstNode, so siblings before the run are never moved.
                     if (child == firstNode) {
                        break;
                     }

                     child = nextChild;
                  }

                  parent.insertBefore (newParent, nextSibling);

                  performed = true;
               }
            }
         }
      }
      finally {
         clearNodes ();
      }
   }

   public boolean canBePerformed() {
      if (parent != null) {
         Node firstNode = findStartChild ();
         Node lastNode = findEndChild ();

         if (DOMToolkit.compareSiblings (lastNode, firstNode) >= 0) {
            XMLEditorKit editor = getEditorKit ();

            if (getIgnoreReadOnly () || !editor.isRestrictedNode (parent, true,
             RestrictionSet.NOT_EDITABLE)) {
               return true;
            }
         }
      }

      return false;
   }

   private Node findStartChild() {
      if (startChild != null) {
         if (startChild.getParentNode () == parent) {
            return startChild;
         }
         else {
            return null; // Not a child of parent
         }
      }
      else if (parent != null) {
         return parent.getFirstChild ();
      }
      else {
         return null;
      }
   }

   private Node findEndChild() {
      if (endChild != null) {
         if (endChild.getParentNode () == parent) {
            return endChild;
         }
         else {
            return null; // Not a child of parent
         }
      }
      else if (parent != null) {
         return parent.getLastChild ();
      }
      else {
         return null;
      }
   }

   private final void resetPerformed() {
      performed = false;
   }

   private final void clearNodes() {
      this.firstNode = null;
      this.lastNode = null;
   }

   private final void ensureAdjustment() {
      if (adjustment == null) {
         adjustment = new Adjustment ();
      }
   }

   /**
    * Remaps boundary points held by parent; points in other containers are left alone.
    */
   final class Adjustment extends AbstractAdjustment {
      private int cachedStartIndex;
      private int cachedEndIndex;

      public void check (List boundaryContainerList) {
         // -2 marks both indices as not yet computed for this check.
         cachedStartIndex = -2;
         cachedEndIndex = -2;

         super.check (boundaryContainerList);
      }

      protected void adjust() {
         if (getContainer () == parent) {
            int offset = getOffset ();

            // The run of n children becomes one node, so points past its end shift down by n minus
            // one. A run of children 1 to 3 gives start 1 and end 4, and offset 5 becomes 3.
            if (offset > getEndIndex ()) {
               // cachedEndIndex was filled by the getEndIndex call in the condition above, and
               // cachedStartIndex is filled by getStartIndex here before it is read.
               setOffset (offset - (cachedEndIndex - getStartIndex () - 1));
            }
            else if (offset >= getStartIndex ()) {
               setValues (newParent, offset - cachedStartIndex);
            }
         }
      }

      private int getStartIndex() {
         if (cachedStartIndex == -2) {
            cachedStartIndex = DOMToolkit.indexOf (firstNode);
         }

         return cachedStartIndex;
      }

      private int getEndIndex() {
         if (cachedEndIndex == -2) {
            // The end index is one past lastNode, the offset right after the run.
            cachedEndIndex = DOMToolkit.indexOf (lastNode) + 1;
         }

         return cachedEndIndex;
      }
   }
}
