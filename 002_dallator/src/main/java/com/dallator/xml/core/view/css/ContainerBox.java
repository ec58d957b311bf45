/*
 * Defines the abstract base for boxes whose isUndividableContainerBox answer is fixed to true, so
 * every subclass reports itself as undividable. Subclasses supply a container type, taken from the
 * seven short constants 0 to 6, plus first and last child indexes, a child count and first and
 * last child boxes. PlaceholderContainerBox, for example, answers type 5 with zero indexes and no
 * child boxes.
 */
package com.dallator.xml.core.view.css;

import com.dallator.css.parser.selectors.PseudoClassCombination;

import org.w3c.dom.Node;

/** 
 * A box view that is never divided.
 */ 
public abstract class ContainerBox extends BoxView {

   //------------------------------------------------------------------------| Constants

   public static final short CONTAINER_TYPE_0 = 0;
   
   public static final short CONTAINER_TYPE_1 = 1;
   
   public static final short CONTAINER_TYPE_2 = 2;
   
   public static final short CONTAINER_TYPE_3 = 3;
   
   public static final short CONTAINER_TYPE_4 = 4;
   
   public static final short CONTAINER_TYPE_5 = 5;
   
   public static final short CONTAINER_TYPE_6 = 6;
   
   //------------------------------------------------------------------------| Construction

   public ContainerBox(Node node, ViewRoot viewRoot, PseudoClassCombination pseudoElement) {
      super(node, viewRoot, pseudoElement);
   }

   //------------------------------------------------------------------------| Abstract methods

   public abstract int getFirstChildIndex();
   /**
    * Child index and box accessors are left to each subclass; a box without children may answer 0
    * indexes and null boxes.
    */
   public abstract int getLastChildIndex();
   public abstract int getContainerChildCount();
   public abstract short getContainerType();
   public abstract ContainerBox getFirstChildBox();
   public abstract ContainerBox getLastChildBox();
   
   //------------------------------------------------------------------------| Methods

   @Override
   public final boolean isUndividableContainerBox() {
      // Final, so no subclass can report itself as dividable.
      return true;
   }
   
}
