package com.dallator.xml.core.view.css;

/**
 * Anonymous block that holds the flowed content of a column or region box (box type
 * CONTENT_CONTAINER).
 */
public class ContentContainerBox extends BlockBoxView {

  public ContentContainerBox(ViewRoot viewRoot) {
    super(null, viewRoot, null);
  }

  @Override
  public BoxType getBoxViewType() {
    return BoxType.CONTENT_CONTAINER;
  }
}
