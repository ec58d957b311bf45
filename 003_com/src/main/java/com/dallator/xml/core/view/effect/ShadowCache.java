/*
 * Groups an element's shadow effects and soft-referenced painters in public fields.
 */
package com.dallator.xml.core.view.effect;

import com.dallator.util.awt.Paintable;

import java.lang.ref.SoftReference;

/**
 * Holds shadow effects and their cached painters.
 */
public final class ShadowCache {

  public SoftReference<Paintable> boxCache;
  public SoftReference<Paintable> innerCache;
  public SoftReference<Paintable> outerCache;
  public BoxShadow boxShadow;
  public BoxShadowEffect innerShadow;
  public BoxShadowEffect outerShadow;

  /**
   * Asks each non-null effect to drop its cached painter. The SoftReference fields are not cleared
   * here.
   */
  public void clear() {
    if (boxShadow != null) {
      boxShadow.clearCachedPainter();
    }
    if (innerShadow != null) {
      innerShadow.clearCachedPainter();
    }
    if (outerShadow != null) {
      outerShadow.clearCachedPainter();
    }
  }
}
