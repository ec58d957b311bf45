package com.dallator.xml.core.view.replaced.content;

/**
 * A generic replaced element content factory.
 */
public interface ContentFactory {

  /**
   * Create the replaced content corresponding to the replaced element context.
   *
   * @param elementContext context of this replaced element.
   * @param changed true when the content is reloaded.
   * @return replaced content element.
   */
  ReplacedContent createContent(ReplacedElementContext elementContext, boolean changed);

  /**
   * Get specified width.
   * <p/>
   * Negative values will be interpreted as 'non specified'.
   *
   * @return fixed width.
   */
  float getSpecifiedWidth();

  /**
   * Get specified Height.
   * <p/>
   * Negative values will be interpreted as 'non specified'.
   *
   * @return fixed height.
   */
  float getSpecifiedHeight();

  /**
   * Returns the intrinsic ratio (width/height) of the element.
   *
   * @return the ratio.
   */
  float getIntrinsicRatio();

  /**
   * @return true if the width is fixed
   */
  boolean isWidthFixed();

  /**
   * @return true if the height is fixed
   */
  boolean isHeightFixed();

}
