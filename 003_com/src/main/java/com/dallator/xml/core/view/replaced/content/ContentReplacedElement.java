/*
 * Wraps a ContentFactory as a replaced element. updateStyle, or the public reloadContent, asks the
 * factory for a ReplacedContent built from the page element and layout context. That content then
 * supplies the intrinsic size and does the drawing. Width and height come first from the factory's
 * specified value, then from the content, then from the base class.
 */
package com.dallator.xml.core.view.replaced.content;

import com.dallator.xml.replacedElements.BaseReplacedElement;

import java.awt.Graphics2D;

/**
 * A ReplacedElement whose content is created by a {@link ContentFactory}.
 */
public class ContentReplacedElement extends BaseReplacedElement {

  private final ContentFactory factory;
  private ReplacedContent content = null;


  public ContentReplacedElement(ContentFactory factory) {
    this.factory = factory;
  }

  @Override
  public float getWidth() {
    // A negative specified width means not specified, so 0 still counts as fixed; with -1 the
    // content's intrinsic width is used if content exists.
    if (factory.getSpecifiedWidth() >= 0) {
      return factory.getSpecifiedWidth();
    }

    if(content != null) {
      return content.getIntrinsicWidth();
    }
    return super.getWidth();

  }

  @Override
  public float getHeight() {
    if(factory.getSpecifiedHeight() >= 0) {
      return factory.getSpecifiedHeight();
    }

    if(content != null) {
      return content.getIntrinsicHeight();
    }
    return super.getHeight();
  }

  @Override
  public float getDescent() {
    return super.getDescent();
  }

  @Override
  public void layout(float cx, float cy) {
  }

  @Override
  public void updateStyle() {
    reloadContent(false);
  }

  /**
   * changed tells the factory whether this is a first load from updateStyle (false) or an explicit
   * reload (true); a null result leaves content null.
   */
  private void reloadContent(boolean changed) {
    content = factory.createContent(new ReplacedElementContext(getPageContext().getElement(), getPageContext().getLayoutContext()), changed);
  }


  public boolean isWidthFixed() {
    return factory.isWidthFixed();
  }

  public boolean isHeightFixed() {
    return factory.isHeightFixed();
  }

  public void reloadContent() {
    reloadContent(true);
  }

  @Override
  public void paint(Graphics2D graphics) {

    // For example, an element 200 wide holding content 100 wide draws with an x scale of 2, so
    // content paints in its own intrinsic coordinates.
    if (content != null) {
      // scale the intrinsic content size to the element size
      graphics.scale(getWidth()/content.getIntrinsicWidth(),
                          getHeight()/content.getIntrinsicHeight());
      content.draw(graphics);
    } else {
      super.paint(graphics);
    }
  }

}
