package com.dallator.xml.core.view.css;

import org.w3c.dom.Node;

/**
 * Representation of a continuous box of a view hierarchy. In contrast to a paged view this is a container
 * of unlimited height.
 */
public class ContinuousBox extends UndividableContainerBox {

// --------------------------- CONSTRUCTORS ---------------------------

  /**
   * Creates a new instance of <code>ContinuousBox</code>.
   *
   * @param viewRoot the view root as used here.
   */
  public ContinuousBox(final ViewRoot viewRoot) {
    super((Node) null, viewRoot, null);
  }

// -------------------------- OTHER METHODS --------------------------

  /**
   * Returns the <code>BoxView</code> type corresponding to a continuous box.
   *
   * @return the continuous box view type.
   */
  public short getBoxViewType() {
    return 11;
  }

  /**
   * Returns the <code>ContainerBox</code> type corresponding to a continuous box.
   *
   * @return the continuous container type.
   */
  public short getContainerType() {
    return 1;
  }

  /**
   * With unlimited height, content never has to move on to another container.
   */
  public int getContainerContentHeight() {
    return Integer.MAX_VALUE;
  }

  public int getMaxAvailableContentHeight() {
    return Integer.MAX_VALUE;
  }

  public int getNextContainerContentHeight() {
    // There is no next container, so the height it offers is zero.
    return 0;
  }

  public UndividableContainerBox getNext() {
    return null;
  }

  public UndividableContainerBox getPrevious() {
    return null;
  }
}
