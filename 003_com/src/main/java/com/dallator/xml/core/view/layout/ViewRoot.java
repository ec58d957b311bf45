package com.dallator.xml.core.view.layout;

/**
 * Root box of the layout tree: the box every other box of one view registers with, and the
 * context the boxes reach through {@link LayoutBox#getLayoutContext()}.
 */
public class ViewRoot extends LayoutBox {

  public ViewRoot() {
    super(null, null, null);
  }

  @Override
  public BoxType2 getBoxType() {
    return BoxType2.VIEW_ROOT;
  }
}
