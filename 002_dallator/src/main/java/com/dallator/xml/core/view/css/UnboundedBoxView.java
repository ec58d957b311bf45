/*
 * Provides a container box bound to no DOM node whose overrides report no children: a child count
 * of zero, null first and last child boxes, and Integer.MAX_VALUE for both the first and last
 * child index.
 */
package com.dallator.xml.core.view.css;

import org.w3c.dom.Node;

/**
 * A container box without a node that reports no children.
 */
public class UnboundedBoxView extends ContainerBox
{
  public UnboundedBoxView(ViewRoot root)
  {
    // Casting null to Node makes the call select the superclass constructor whose first parameter
    // is a Node; no node is attached.
    super((Node) null, root, null);
  }

  /**
   * @see com.dallator.xml.core.view.css.ContainerBox#getBoxViewType()
   */
  @Override
  public short getBoxViewType() {
    return 12;
  }

  /**
   * @see com.dallator.xml.core.view.css.ContainerBox#getContainerType()
   */
  @Override
  public short getContainerType()
  {
    return 1;
  }

  /**
   * @see com.dallator.xml.core.view.css.ContainerBox#getLastChildIndex()
   */
  @Override
  public int getLastChildIndex()
  {
    return Integer.MAX_VALUE;
  }

  /**
   * @see com.dallator.xml.core.view.css.ContainerBox#getFirstChildIndex()
   */
  @Override
  public int getFirstChildIndex()
  {
    // Returns the same value as getLastChildIndex, alongside the zero child count.
    return Integer.MAX_VALUE;
  }

  /**
   * @see com.dallator.xml.core.view.css.ContainerBox#getChildCount2()
   */
  @Override
  public int getChildCount2()
  {
    return 0;
  }

  /**
   * @see com.dallator.xml.core.view.css.ContainerBox#getLastChildBox()
   */
  @Override
  public ContainerBox getLastChildBox()
  {
    return null;
  }

  /**
   * @see com.dallator.xml.core.view.css.ContainerBox#getFirstChildBox()
   */
  @Override
  public ContainerBox getFirstChildBox()
  {
    return null;
  }
}
