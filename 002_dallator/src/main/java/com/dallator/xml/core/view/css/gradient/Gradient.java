package com.dallator.xml.core.view.css.gradient;

import java.awt.Paint;
import java.util.ArrayList;

/**
 * Base class for different gradient types.
 */
public class Gradient {

  private boolean repeating;

  /**
   * Created lazily; null means no stops, and the getters handle that case.
   */
  private ArrayList<ColorStop> stops;

  private float cachedX, cachedY, cachedWidth, cachedHeight;
  private Paint cachedPaint;

  /**
   * Interprets this gradient as repeating gradient,
   * which - instead of using pad mode - wraps one period of the defined color stops
   * outside of their defined range until the color stop range fills its specified space.
   *
   * @param repeating Make this repeating gradient
   */
  public void setRepeating(final boolean repeating) {
    // No clearCache here, so a paint already cached keeps its old cycle mode until the area
    // changes.
    this.repeating = repeating;
  }

  /**
   * Determines whether this gradient is specified as repeating gradient,
   * which - instead of using pad mode - wraps one period of the defined color stops
   * outside of their defined range until the color stop range fills its specified space.
   *
   * @return <code>true</code> if this is a repeating gradient, <code>false</code> if not.
   */
  public boolean isRepeating() {
    return repeating;
  }

  /**
   * Appends a color stop to the list of color stops.
   *
   * @param stop The color stop to add; <i>null</i> is ignored.
   */
  public void addStop(final ColorStop stop) {
    if (stop != null) {
      if (stops == null) {
        stops = new ArrayList<>();
      }
      stops.add(stop);
    }
  }

  /**
   * Clears all previously defined color stops.
   */
  public void clearStops() {
    if (stops != null) {
      stops.clear();
      // Dropping the list makes getStopCount return 0 through the null check.
      stops = null;
    }
  }

  /**
   * Retrieves the number of color stops of this gradient.
   *
   * @return the number of defined color stops.
   */
  public int getStopCount() {
    if (stops != null) {
      return stops.size();
    }
    else {
      return 0;
    }
  }

  /**
   * Retrieves the color stop at the specified index.
   *
   * @param index the index of the color stop to return.
   * @return the color stop at the specified index, or <i>null</i> if no stops are defined.
   */
  public ColorStop getStop(final int index) {
    if (stops != null) {
      return stops.get(index);
    }
    else {
      return null;
    }
  }

  protected final void clearCache() {
    cachedPaint = null;
  }

  /**
   * Retrieves the paint for the specified area.
   * The paint is cached until the area changes or the cache is cleared.
   */
  public final Paint getPaint(final float x, final float y, final float width, final float height) {
    // The cache holds only the last area, so alternating between areas recreates the paint each
    // time.
    if (cachedPaint != null && x == cachedX && y == cachedY && width == cachedWidth && height == cachedHeight) {
      return cachedPaint;
    }
    else {
      cachedX = x;
      cachedY = y;
      cachedWidth = width;
      cachedHeight = height;
    }
    // A null paint from createPaint is stored too, and is never served from the cache.
    cachedPaint = createPaint(x, y, width, height);
    return cachedPaint;
  }

  protected Paint createPaint(final float x, final float y, final float width, final float height) {
    // Subclasses override this; the base class gradient paints nothing.
    return null;
  }
}
