/*
 * Inserts a node, or the children of a document fragment, into a container at a child offset taken
 * from the insertion position. Before inserting, performEditOperation rewrites namespace prefixes
 * in the inserted element trees to match declarations already in scope. When none exists, it
 * declares a new prefix on the document element. It then runs the inner Adjustment over the shared
 * boundary containers, inserts, and records the span of inserted nodes in nodeRange for
 * getNodeRange. The container and inserted node are held in fields during the call so the prefix
 * helpers and Adjustment can read them.
 */
package com.dallator.edf.dom;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.AbstractAdjustment;
import com.dallator.edf.editop.AbstractInsertion;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;

import org.w3c.dom.Attr;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class ChildInsertion extends AbstractInsertion {
   private boolean performed;
   private BoundaryContainer nodeRange;
   Node container;
   int offset;
   Node insertedNode;
   boolean isFragment;
   /**
    * Taken from DOMToolkit.getInsertionCount and used as the shift for boundary offsets past the
    * insertion point; zero takes the path that inserts nothing.
    */
   int insertionCount;
   private Adjustment adjustment;


   public ChildInsertion() {
      this(null);
   }

   public ChildInsertion(XMLEditorKit editorKit) {
      super(editorKit, "Child Insertion");
   }

   public boolean hasBeenPerformed() {
      return performed;
   }

   public BoundaryContainer getNodeRange() {
      // Hands out a new BoundaryContainer built from the stored range rather than the stored
      // object. It is null unless the latest performEditOperation got as far as setting the range.
      if (nodeRange != null) {
         return new BoundaryContainer (nodeRange);
      }

      return null;
   }

   public void performEditOperation() {
      resetState ();

      try {
         XMLEditorKit editor = getEditorKit ();
         BoundaryPoint startPosition = getPosition ();
         this.insertedNode = getNode ();

         if (startPosition != null && insertedNode != null &&
          (getIgnoreReadOnly () || !editor.isRestrictedNode (startPosition.getContainer (), true, RestrictionSet.NOT_EDITABLE))) {
            this.container = startPosition.getContainer ();

            if (container != null) {
               this.offset = startPosition.getOffset ();

               // Offsets run from 0 to the child count inclusive; the upper end means append.
               if (offset >= 0 && offset <= container.getChildNodes().getLength ()) {
                  this.isFragment = insertedNode instanceof DocumentFragment;
                  this.insertionCount = DOMToolkit.getInsertionCount (insertedNode);

                  if (insertionCount > 0) {
                     // Prefixes are fixed while the nodes are still detached, with the container
                     // used only for scope lookups.
                     fixInsertedNodes (insertedNode);
                     ensureAdjustment ();
                     // Adjustment runs before the insert, while offsets in the container and
                     // points inside a fragment still refer to the old layout.
                     adjustment.check (getBoundaryContainerList ());

                     // First and last are read before inserting, because inserting a fragment
                     // moves its children out and leaves it empty.
                     Node first = isFragment ? insertedNode.getFirstChild () : insertedNode;
                     Node last = isFragment ? insertedNode.getLastChild () : insertedNode;
                     // item returns null for an offset equal to the child count, and insertBefore
                     // with a null reference appends.
                     container.insertBefore (insertedNode, container.getChildNodes().item (offset));

                     ensureNodeRange ();
                     // nodeRange spans exactly the inserted nodes, from before the first to after
                     // the last.
                     nodeRange.setStartBefore (first);
                     nodeRange.setEndAfter (last);
                     nodeRange.setStartForwards (true);
                     nodeRange.setEndForwards (false);
                  }
                  else {
                     // With nothing to insert, boundaries are still checked and the range
                     // collapses at the insertion position.
                     ensureAdjustment ();
                     adjustment.check (getBoundaryContainerList ());

                     ensureNodeRange ();
                     nodeRange.setAll (startPosition, startPosition);
                     nodeRange.setStartForwards (true);
                     nodeRange.setEndForwards (false);
                  }

                  performed = true;
               }
            }
         }
      }
      finally {
         clearReferences ();
      }
   }

   public boolean canBePerformed() {
      BoundaryPoint startPosition = getPosition ();

      if (startPosition != null && getNode () != null && (getIgnoreReadOnly () ||
       !getEditorKit ().isRestrictedNode (startPosition.getContainer (), true,
       RestrictionSet.NOT_EDITABLE))) {

         return true;
      }
      else {
         return false;
      }
   }

   /**
    * Only an element, or the element children of a fragment, get prefix fixes; other node types
    * pass through unchanged.
    */
   private final void fixInsertedNodes (Node node) {
      switch (node.getNodeType()) {
         case Node.ELEMENT_NODE:
            fixElementTree (node);
            break;

         case Node.DOCUMENT_FRAGMENT_NODE:
            for (Node firstChild = node.getFirstChild (); firstChild != null; firstChild = firstChild.getNextSibling ()) {
               if (firstChild.getNodeType () == Node.ELEMENT_NODE) {
                  fixElementTree (firstChild);
               }
            }
            break;
      }
   }

   /**
    * Walks the element subtree depth first, fixing each element's own prefix and then its
    * attributes' prefixes.
    */
   private final void fixElementTree (Node node) {
      if (node.getNodeType() == Node.ELEMENT_NODE) {
         fixPrefix (node, node);
         fixAttributes (node);

         for (Node firstChild = node.getFirstChild (); firstChild != null; firstChild = firstChild.getNextSibling ()) {
            fixElementTree (firstChild);
         }
      }
   }

   /**
    * Picks the prefix for a namespaced element or attribute in three steps. First a prefix already
    * declared for its namespace in scope at node, then one declared in scope at the target
    * container, and failing both a fresh prefix declared on the document element. Nodes without a
    * prefix or namespace, or in the reserved xmlns or xml namespaces, are left alone.
    */
   private final void fixPrefix (Node prefixNode, Node node) {
      String prefix = prefixNode.getPrefix ();

      if (prefix != null) {
         String namespaceURI = prefixNode.getNamespaceURI ();

         if (namespaceURI != null && !namespaceURI.equals ("http://www.w3.org/2000/xmlns/") && !namespaceURI.equals ("http://www.w3.org/XML/1998/namespace")) {
            String unusedPrefix = DOMToolkit.lookupPrefixDecl (node, namespaceURI);

            if (unusedPrefix != null) {
               setPrefixIfDifferent (prefixNode, prefix, unusedPrefix);
            }
            else {
               String containerPrefix = DOMToolkit.lookupPrefixDecl (container, namespaceURI);

               if (containerPrefix != null) {
                  setPrefixIfDifferent (prefixNode, prefix, containerPrefix);
               }
               else {
                  String uniqueNSPrefix = uniquePrefix (node, prefix);
                  setPrefixIfDifferent (prefixNode, prefix, uniqueNSPrefix);
                  // The declaration goes on the document element, an ancestor of every element in
                  // the document, rather than on the inserted node.
                  DOMToolkit.setNamespaceAttribute (DOMToolkit.getDocumentElement (container), namespaceURI, uniqueNSPrefix);
               }
            }
         }
      }
   }

   private final void fixAttributes (Node node) {
      if (node.hasAttributes ()) {
         NamedNodeMap attrMap = node.getAttributes ();
         int length = attrMap.getLength ();

         for (int i = 0; i < length; i ++) {
            Attr attr = (Attr)attrMap.item (i);
            // The owner element is the node whose namespace scope is searched for the attribute.
            Node ownerElement = attr.getOwnerElement ();
            fixPrefix (attr, ownerElement);
         }
      }
   }

   private final void setPrefixIfDifferent (Node prefixNode, String currentPrefix, String newPrefix) {
      if (!currentPrefix.equals (newPrefix)) {
         prefixNode.setPrefix (newPrefix);
      }
   }

   /**
    * Returns prefix if it is unbound both at node and at the container. Otherwise it appends 1, 2,
    * 3 and so on until a name is unbound at both; with "a" and "a1" taken it returns "a2". The
    * loop has no other exit.
    */
   private final String uniquePrefix (Node node, String prefix) {
      if (DOMToolkit.lookupNamespaceURIDecl (node, prefix) == null &&
       DOMToolkit.lookupNamespaceURIDecl (container, prefix) == null) {
         return prefix;
      }

      StringBuffer buffer = new StringBuffer ();

      for (int increment = 1; true; increment ++) {
         buffer.setLength (0);
         buffer.append (prefix);
         buffer.append (increment);
         String unusedPrefix = buffer.toString ();

         if (DOMToolkit.lookupNamespaceURIDecl (node, unusedPrefix) == null &&
          DOMToolkit.lookupNamespaceURIDecl (container, unusedPrefix) == null) {
            return unusedPrefix;
         }
      }
   }

   /**
    * Dropping nodeRange makes a call that stops early leave getNodeRange returning null.
    */
   private final void resetState() {
      performed = false;
      nodeRange = null;
   }

   /**
    * Only the node references are cleared; offset, isFragment and insertionCount keep their last
    * values.
    */
   private final void clearReferences() {
      this.container = null;
      this.insertedNode = null;
   }

   private final void ensureAdjustment() {
      if (adjustment == null) {
         adjustment = new Adjustment ();
      }
   }

   private final void ensureNodeRange() {
      if (nodeRange == null) {
         nodeRange = new BoundaryContainer ();
      }
   }

   /**
    * Shifts boundary points in the container past the insertion point and moves points inside an
    * inserted fragment into the container.
    */
   final class Adjustment extends AbstractAdjustment {
      protected void adjust() {
         Node container = getContainer ();

         if (container == ChildInsertion.this.container) {
            int offset = getOffset ();

            // A point exactly at the insertion offset moves only when forwards. With offset 2 and
            // three inserted nodes, a forwards point goes to 5, after the new nodes, while a
            // backwards one stays at 2, before them.
            if (isForwards ()) {
               if (offset >= ChildInsertion.this.offset) {
                  setOffset (offset + ChildInsertion.this.insertionCount);
               }
            }
            else {
               if (offset > ChildInsertion.this.offset) {
                  setOffset (offset + ChildInsertion.this.insertionCount);
               }
            }
         }
         else if (isFragment && container == insertedNode) { // => ChildInsertion.this.container != insertedNode
            // A point at offset 1 inside a fragment inserted at offset 4 ends at container offset
            // 5, next to the same child.
            setValues (ChildInsertion.this.container, ChildInsertion.this.offset + getOffset ());
         }
      }

      /**
       * A nonzero direction set on the operation overrides the point's own. 1 means forwards, and
       * any other nonzero value, such as the 2 used by NodeDeletion, means backwards.
       */
      protected boolean isForwards() {
         int adjustmentDirection = getAdjustmentDirection ();

         if (adjustmentDirection == 0) {
            return super.isForwards ();
         }
         else {
            return adjustmentDirection == 1;
         }
      }
   }
}
