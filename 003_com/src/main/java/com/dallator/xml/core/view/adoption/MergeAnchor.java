package com.dallator.xml.core.view.adoption;

import com.dallator.xml.core.view.layout.LayoutBox;

import java.util.Objects;

/**
 * Merkt sich die Box, hinter der zusammengeführt wird.
 */
public final class MergeAnchor
{
  private final LayoutBox box;

  /**
   * Der Konstruktor ist paketsichtbar und nicht öffentlich.
   * 
   * @param box
   *          Die Box, nicht NULL.
   */
  MergeAnchor(LayoutBox box)
  {
    super();
    this.box = Objects.requireNonNull(box);
  }

  /**
   * Liefert die Box, die mit diesem Anchor korrespondiert.
   * 
   * @return Die Box, nicht NULL.
   */
  public LayoutBox getBox()
  {
    return this.box;
  }

  @Override
  public String toString()
  {
    StringBuilder builder = new StringBuilder();
    builder.append(getClass().getSimpleName());
    builder.append("[mergeAfterBox=");
    builder.append(getBox());
    if (getBox() != null)
    {
      builder.append(", container=");
      builder.append(getBox().getRegionContainer());
    }
    builder.append("]");
    return builder.toString();
  }
}
