package com.dallator.edf.references;

import org.w3c.dom.Element;

/**
 * Reusable container for newly created nodes required for cross references: an anchor node and possibly a hyperlink node.
 * <p/>
 *
 * @see ReferenceToolkit
 */
final class CrossReferenceContainer {

   /**
    * An anchor node.
    */
   private final Element anchorNode;

   /**
    * A hyperlink node, may be null.
    */
   private final Element hyperlinkNode;

   /**
    * Constructor that takes the newly created nodes.
     * If there is no hyperlink node, the hyperlinkNode parameter must be set to null.
     *
     * @param anchorNode    the anchor node.
     * @param hyperlinkNode the hyperlink node, may be null.
    */
   public CrossReferenceContainer(Element anchorNode, Element hyperlinkNode) {

      this.anchorNode = anchorNode;
      this.hyperlinkNode = hyperlinkNode;
   }


   public Element getAnchorNode() {
      return anchorNode;
   }

   public Element getHyperlinkNode() {
      return hyperlinkNode;
   }

   /**
    * Returns the node that must be inserted into the document.
    * - hyperlink node: if not null
    * - anchor node: otherwise.
    *
    * @return the node that must be inserted.
    */
   public Element getInsertionNode() {

      // When a hyperlink exists it is expected to contain the anchor, so it is the hyperlink that
      // gets inserted.
      if (hyperlinkNode != null) {
         return hyperlinkNode;
      } else {

         return anchorNode;
      }
   }
}
