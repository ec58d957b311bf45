package com.dallator.xml.core.view.css;

import com.dallator.css.parser.selectors.PseudoClassCombination;

import org.w3c.dom.Node;

/**
 * Base class of boxes that act as undividable containers.
 */
public abstract class UndividableContainerBox extends BoxView {

  /**
   * This container starts after the lastly layouted container. 
   */
  public static final short TYPE_NEXT = 0;

  /**
  * This container starts directly continuous after the previous one. 
  */
  public static final short TYPE_CONTINUOUS = 1;

  /**
   * This container starts at the top of a paged media.
   */
  public static final short TYPE_PAGE = 2;

  /**
   * This container starts at the top of a column.
   */
  public static final short TYPE_COLUMN = 3;
  
  /**
   * This container starts in a line. 
   */
  public static final short TYPE_LINE = 4; 
  
  /**
   * This container must be skipped
   */
  public static final short TYPE_SKIP = 5;
  
  //########## CONSTRUCTORS ##############################################
  
  /**
   * Constructs a new <code>UndividableContainerBox</code>.
   * 
   * @param node the node that is formatted
   * @param viewRoot the ViewRoot this box belongs to
   * @param pseudoClass a pseudo-class combination
   */
  public UndividableContainerBox(Node node, ViewRoot viewRoot, PseudoClassCombination pseudoClass) {
    super(node, viewRoot, pseudoClass);
  }

  
  //########## PARENT-CHILD ##############################################

  public final boolean isUndividableContainerBox() {
    return true;
  }

  /**
   * This is true only while the view root reports this box as the container currently being laid
   * out.
   */
  public final boolean isCurrentLayoutedUndividableContainer() {
    return viewRoot.isCurrentLayoutedContainer(this);
  }

  //########## MEASURES ##################################################
  
  /**
   * Returns the maximum available content height of this undividable container box.
   * 
   * @return the maximum available height within this undividable container box
   */
  public abstract int getMaxAvailableContentHeight();

  
  /**
   * Returns the current content height of this undividable container box.
   * 
   * @return the current content height of this undividable container box
   */
  public abstract int getContainerContentHeight();

  
  /**
   * Returns the content height of the next container.
   * 
   * @return the next container content height
   */
  public abstract int getNextContainerContentHeight();

  
  
  public abstract short getContainerType();

  
  //########## LAYOUT AND ROOT RELATION ##################################

  public abstract UndividableContainerBox getPrevious();
  
  public abstract UndividableContainerBox getNext();

}
