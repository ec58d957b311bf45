/*
 * Holds what all gradient kinds share: a repeat flag and an ordered list of color stops. It also
 * caches the Paint built for the last rectangle. getPaint reuses that Paint while the same bounds
 * are asked for, and otherwise calls the overridable createPaint. Subclasses call clearCache when
 * their own settings change.
 */
package com.dallator.xml.core.view.css.gradient;

import java.awt.Paint;
import java.util.ArrayList;

public class GradientDescriptor {

  private boolean repeating;

  private ArrayList<ColorStop> stops;

  private float cachedX;
  private float cachedY;
  private float cachedWidth;
  private float cachedHeight;
  private Paint cachedPaint;

  public void setRepeating(boolean repeating) {
    this.repeating = repeating;
  }

  public boolean isRepeating() {
    return repeating;
  }

  public void addStop(ColorStop stop) {
    if (stop != null) {
      // The list is created on the first added stop. Null means no stops, so getStopCount reports
      // 0 and getStop returns null for any index.
      if (this.stops == null) {
        this.stops = new ArrayList<ColorStop>();
      }
      this.stops.add(stop);
    }
  }

  public void clearStops() {
    if (this.stops != null) {
      this.stops.clear();
      this.stops = null;
    }
  }

  public int getStopCount() {
    if (this.stops != null) {
      return this.stops.size();
    }
    else {
      return 0;
    }
  }

  public ColorStop getStop(int index) {
    if (this.stops != null) {
      return this.stops.get(index);
    }
    else {
      return null;
    }
  }

  protected final void clearCache() {
    cachedPaint = null;
  }

  public final Paint getPaint(float x, float y, float width, float height) {
    // A null cached paint always forces a rebuild. So if createPaint returns null, it is called
    // again on every request, even for the same bounds.
    if (cachedPaint != null && x == cachedX && y == cachedY && width == cachedWidth && height == cachedHeight) {
      return cachedPaint;
    }
    cachedX = x;
    cachedY = y;
    cachedWidth = width;
    cachedHeight = height;
    cachedPaint = createPaint(x, y, width, height);
    return cachedPaint;
  }

  protected Paint createPaint(float x, float y, float width, float height) {
    return null;
  }
}
