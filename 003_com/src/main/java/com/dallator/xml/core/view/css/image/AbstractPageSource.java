/*
 * Base for paged image sources: instances report themselves opaque and displayable, offer no
 * rendered image, and normalise page box names.
 */
package com.dallator.xml.core.view.css.image;

import com.dallator.util.StringUtils;

import java.awt.image.RenderedImage;

public abstract class AbstractPageSource extends AbstractPagedImage {
  
  /**
   * 96/72 turns points into pixels, so 72 pt becomes 96 px.
   */
  protected static final float POINTS_TO_PIXELS = 96f / 72f;

  @Override
  public boolean isOpaque() {
    return true;
  }

  @Override
  public boolean isDisplayable() {
    return true;
  }

  @Override
  public RenderedImage getRenderedImage() {
    return null;
  }

  /**
   * Matching ignores case, so "Trim" gives "trim"; null, empty or unknown names give "media".
   */
  protected String normalizeBoxType(String type) {
    if (!StringUtils.isEmpty(type)) {
      String lowerType = type.toLowerCase();
      switch (lowerType) {
        case "media":
        case "crop":
        case "bleed":
        case "trim":
        case "art":
          return lowerType;
      }
    }
    return "media";
  }
}
