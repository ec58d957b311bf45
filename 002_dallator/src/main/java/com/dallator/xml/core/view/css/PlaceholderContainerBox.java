/*
 * Makes a container box with no children. It answers box view type 13 and container type 5,
 * reports first index, last index and child count as 0, and returns null for both child boxes.
 */
package com.dallator.xml.core.view.css;

import com.dallator.css.parser.selectors.PseudoClassCombination;

import org.w3c.dom.Node;

public class PlaceholderContainerBox extends ContainerBox {

   //------------------------------------------------------------------------| Construction

   public PlaceholderContainerBox(Node node, ViewRoot viewRoot, PseudoClassCombination pseudoElement) {
      super(node, viewRoot, pseudoElement);
   }

   //------------------------------------------------------------------------| CSSViewNode impl

   @Override
   public short getBoxViewType() {
      return 13;
   }

   //------------------------------------------------------------------------| ContainerBox impl

   @Override
   public short getContainerType() {
      return CONTAINER_TYPE_5;
   }
   
   @Override
   public int getFirstChildIndex() {
      // Index 0 is answered even though there is no child, so callers have to check the zero count
      // or the null child boxes rather than trust the index.
      return  0;
   }

   @Override
   public int getLastChildIndex() {
      return 0;
   }

   @Override
   public int getContainerChildCount() {
      return 0;
   }

   @Override
   public ContainerBox getLastChildBox() {
      return null;
   }

   @Override
   public ContainerBox getFirstChildBox() {
      return null;
   }

}
