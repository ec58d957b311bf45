/*
 * Creates an element's effect painters on demand and keeps them, together with an active flag and
 * cached bounds. Callers get the general effect, or the inset and drop box-shadow effects. reset
 * drops the bounds and cached painters but keeps the effect objects.
 */
package com.dallator.xml.core.view.effect;

import com.dallator.xml.core.util.FloatRect;
import com.dallator.xml.core.view.layout.LayoutBox;

/**
 * Holds the effect and box shadow painters of an element.
 */
public final class EffectState {

  private final LayoutBox owner;

  private boolean active;
  private FloatRect bounds;
  private BoxEffect shadow;
  private BoxShadowEffect insetEffect;
  private BoxShadowEffect dropEffect;

  public EffectState(LayoutBox owner) {
    this.owner = owner;
  }

  public BoxEffect getShadow() {
    // Created only when the state is active or the owner needs a paint group, otherwise null is
    // returned. Once created, it is returned even if those conditions later stop holding.
    if (shadow == null && (isActive() || owner.needsPaintGroup())) {
      shadow = new BoxEffect(owner);
    }
    return shadow;
  }

  /**
   * The inset and drop effects are cached separately. Each is null while the owner has no box
   * shadow.
   */
  public BoxShadowEffect getEffect(boolean inset) {
    if (inset) {
      if (insetEffect == null && owner.hasBoxShadow()) {
        insetEffect = new BoxShadowEffect(owner, inset);
      }
      return insetEffect;
    } else {
      if (dropEffect == null && owner.hasBoxShadow()) {
        dropEffect = new BoxShadowEffect(owner, inset);
      }
      return dropEffect;
    }
  }

  /**
   * Clears cached painters so they are rebuilt, while the effect instances themselves stay.
   */
  public void reset() {
    setBounds(null);

    if (shadow != null) {
      shadow.clearCachedPainter();
    }
    if (insetEffect != null) {
      insetEffect.clearCachedPainter();
    }
    if (dropEffect != null) {
      dropEffect.clearCachedPainter();
    }
  }

  public boolean isActive() {
    return active;
  }

  public void setActive(boolean active) {
    this.active = active;
  }

  public FloatRect getBounds() {
    return bounds;
  }

  public void setBounds(FloatRect bounds) {
    this.bounds = bounds;
  }
}
