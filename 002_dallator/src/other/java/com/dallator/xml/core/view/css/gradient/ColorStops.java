package com.dallator.xml.core.view.css.gradient;

import com.dallator.util.awt.AwtUtils;
import com.dallator.xml.core.view.css.CssLength;

import java.awt.Color;
import java.awt.color.ColorSpace;
import java.util.ArrayList;

/**
 * Computes and correctly prepares the color stops to use for a gradient paint object.
 * This includes making the stop positions strictly increasing.
 *
 */
public final class ColorStops {

  /** Don't apply repeating or padding, use color stops as they are. */
  public static final int MODE_NONE = 0;

  /** Extend the specified color stops to the range from 0 to 1 and cut off stops outside of it. */
  public static final int MODE_PAD = 1;

  /** Insert a stop at position 0, remove the stops before it and normalize the remaining positions. */
  public static final int MODE_REPEAT = 2;

  /** Move the stops before position 0 behind the last stop and normalize the positions. */
  public static final int MODE_REFLECT = 3;

  /**
   * Boxed once so that positions compare with equals in removeDuplicates.
   */
  private static final Float DEFAULT_POSITION = 0f;

  private final StopList<Float> positions = new StopList<>();
  private final StopList<Color> colors = new StopList<>();
  /**
   * Final length of the gradient line after applyMode, which may scale it.
   */
  private final float length;

  /**
   * Creates a nicely sorted list of color stops for use with a gradient paint.
   *
   * @param gradient The gradient sources.
   * @param length The length of the gradient line in pixels.
   * @param mode One of the <code>MODE_</code> constants.
   */
  public ColorStops(final Gradient gradient, final float length, final int mode) {
    final int stopCount = gradient.getStopCount();
    // Modes and ordering fixes need at least two stops; a single stop is kept as is, at position
    // 0.
    if (stopCount >= 2) {
      addStops(gradient, length);
      float actualLength = applyMode(length, mode);
      // Order matters: duplicates go first, so the nudging below only separates stops whose colors
      // differ.
      removeDuplicates();
      enforceAscending();
      // Runs after enforceAscending, so positions end up strictly increasing and not above 1.
      enforceDescending();
      this.length = actualLength;
    }
    else if (stopCount == 1) {
      colors.add(gradient.getStop(0).getColor());
      positions.add(DEFAULT_POSITION);
      this.length = length;
    }
    else { // no stops
      this.length = length;
    }
  }

  public float[] getPositions() {
    int n = positions.size();
    float[] positions = new float[n];
    for (int i = 0; i < n; i++) {
      positions[i] = this.positions.get(i);
    }
    return positions;
  }

  public Color[] getColors() {
    return colors.toArray(new Color[0]);
  }

  /**
   * Checks whether all color stops define the same color.
   *
   * @return <code>true</code> if all colors are identical, <code>false</code> otherwise.
   */
  public boolean isSingleColor() {
    final int n = colors.size();
    if (n > 0) {
      Color firstColor = colors.get(0);
      for (int i = 1; i < n; i++) {
        if (!colors.get(i).equals(firstColor)) {
          return false;
        }
      }
      return true;
    }
    else {
      return false;
    }
  }

  /**
   * Resolves all color stops into an average color.
   * The weight of each color is based on the stop's position and its alpha value.
   *
   * @return The average color of the color stops.
   */
  public Color getAverageColor() {
    Color average;
    int stopCount = colors.size();
    // With one stop, that color is returned; with none, the result is null.
    if (stopCount > 1) {
      ColorSpace colorSpace = colors.get(0).getColorSpace();
      int componentCount = colorSpace.getNumComponents();

      int positionCount = positions.size();
      float[] total = new float[componentCount];
      float totalAlpha = 0;
      float range = positions.get(positionCount-1) - positions.get(0);
      float baseWeight;
      // A span of at least 1 weights each segment by its length; a shorter span weights all
      // segments equally.
      if (range >= 1) {
        // Example: positions 0, 0.25, 1 give baseWeight 0.5 and segment weights 0.125 and 0.375,
        // summing to 0.5 per endpoint.
        baseWeight = 1 / (range * 2);
      }
      else {
        baseWeight = 1 / ((stopCount - 1) * 2f);
      }
      for (int i = 0; i < stopCount - 1; i++) {
        float weight;
        if (range >= 1) {
          weight = (positions.get(i + 1) - positions.get(i)) * baseWeight;
        }
        else {
          weight = baseWeight;
        }
        float[] color = colors.get(i).getColorComponents(null);
        float alpha = colors.get(i).getAlpha() / 255f;
        for (int j = 0; j < componentCount; j++) {
          // Components are premultiplied by alpha, and divided back out below.
          total[j] += color[j] * alpha * weight;
        }
        totalAlpha += alpha * weight;
        color = colors.get(i + 1).getColorComponents(null);
        alpha = colors.get(i + 1).getAlpha() / 255f;
        for (int j = 0; j < componentCount; j++) {
          total[j] += color[j] * alpha * weight;
        }
        totalAlpha += alpha * weight;
      }
      totalAlpha = Math.min(Math.max(totalAlpha, 0), 1);
      // When the total alpha is 0, the zero components are passed through unchanged.
      if (totalAlpha != 0) {
        for (int i = 0; i < componentCount; i++) {
          // clamp the component to the valid range
          total[i] = Math.min(Math.max(total[i] / totalAlpha, 0), 1);
        }
      }
      average = new Color(colorSpace, total, totalAlpha);
    }
    else if (stopCount == 1) {
      average = colors.get(0);
    }
    else {
      average = null;
    }
    return average;
  }

  public float getLength() {
    return length;
  }

  private void addStops(final Gradient gradient, final float length) {
    final int stopCount = gradient.getStopCount();
    int lastPositionIndex = -1;
    // Any first defined position counts as not decreasing.
    float lastPositionValue = -Float.MAX_VALUE;
    for (int i = 0; i < stopCount; i++) {
      ColorStop stop = gradient.getStop(i);
      colors.add(stop.getColor());
      // insert a placeholder
      this.positions.add(null);
      CssLength positionCss = stop.getPosition();
      float positionValue;
      if (positionCss != null) {
        if (positionCss.isPercentage()) {
          positionValue = positionCss.getFraction();
        }
        else {
          // Absolute lengths become fractions of the gradient line; for example, 50px on a 200px
          // line gives 0.25.
          positionValue = positionCss.getResolvedValue() / length;
        }
      }
      else if (i == 0) {
        positionValue = 0;
      }
      else if (i == stopCount - 1) {
        positionValue = 1;
      }
      else {
        // the position is interpolated once the next defined position is known
        continue;
      }
      // A position below an earlier one is raised to it, as CSS requires.
      if (positionValue < lastPositionValue) {
        positionValue = lastPositionValue;
      }
      this.positions.set(i, positionValue);
      lastPositionValue = positionValue;
      // distribute the preceding stops without position evenly
      int undefinedCount = i - lastPositionIndex;
      if (undefinedCount > 1) {
        float deltaPosition = this.positions.get(i) - this.positions.get(lastPositionIndex);
        for (int j = 1; j < undefinedCount; j++) {
          this.positions.set(lastPositionIndex + j, this.positions.get(lastPositionIndex) + deltaPosition * j / undefinedCount);
        }
      }
      lastPositionIndex = i;
    }
  }

  private float applyMode(final float length, final int mode) {
    float multiplier;
    switch (mode) {
      case MODE_PAD:
        insertStop(0);
        insertStop(1);
        // Trimming happens after inserting the border stops, so colors at 0 and 1 survive the cut.
        trimStops(0, true);
        trimStops(1, false);
        // it is acceptable if duplicates were inserted at the borders, duplicates are removed later
        multiplier = length;
        break;

      case MODE_REPEAT:
        insertStop(0);
        trimStops(0, true);
        // The returned length covers only the kept span; for example, a span of 0.5 on a 200px
        // line gives 100px.
        multiplier = normalize(length);
        break;

      case MODE_REFLECT:
        // insert the wrap border first, then move the stops before it behind the last stop
        float wrapPosition = wrapValue(0);
        insertStop(wrapPosition);
        wrapStops(wrapPosition);
        multiplier = normalize(length);
        break;

      case MODE_NONE:
      default:
        multiplier = length;
    }
    return multiplier;
  }

  private void insertStop(float position) {
    int index = findIndex(position);
    // findIndex returns -(insertion point + 1) when the position is absent; an existing stop is
    // left unchanged.
    if (index < 0) {
      // use the insertion point
      index = -(index + 1);
      if (index == 0) {
        // true pad
        this.positions.add(0, position);
        this.colors.add(0, this.colors.get(0));
      }
      else if (index == this.positions.size()) {
        // true pad
        this.positions.add(position);
        this.colors.add(this.colors.get(index - 1));
      }
      else {
        // interpolate border color
        float minPosition = this.positions.get(index - 1);
        float maxPosition = this.positions.get(index);
        this.positions.add(index, position);
        // Linear blend at the fraction between its neighbours; for example, 0.5 between stops at
        // 0.25 and 0.75 gives 0.5.
        this.colors.add(index, AwtUtils.blendColors(this.colors.get(index - 1), this.colors.get(index), (position - minPosition) / (maxPosition - minPosition)));
      }
    }
  }

  private void trimStops(float limit, boolean removeBelow) {
    int index = findIndex(limit);
    if (index < 0) {
      // use the insertion point
      index = -(index + 1);
    }
    else if (!removeBelow) {
      // With an exact match and removeBelow false, the matching stop itself is kept.
      index += 1;
    }
    if (removeBelow) {
      if (index > 0) {
        this.positions.removeRange(0, index);
        this.colors.removeRange(0, index);
      }
    }
    else if (index < this.positions.size()) {
      this.positions.removeRange(index, this.positions.size());
      this.colors.removeRange(index, this.colors.size());
    }
  }

  private float wrapValue(float value) {
    float min = this.positions.get(0);
    float max = this.positions.get(this.positions.size() - 1);
    float range = max - min;
    if (value < min) {
      return max - min % range;
    }
    else if (value > max) {
      return min - max % range;
    }
    else {
      return value;
    }
  }

  private void wrapStops(float minValue) {
    int minIndex = findIndex(minValue);
    if (minIndex > 0) {
      float srcMin = this.positions.get(0);
      float dstMax = this.positions.get(this.positions.size() - 1);
      for (int i = 0; i < minIndex; i++) {
        // Moved stops keep their spacing, offset from the former last position.
        this.positions.add(dstMax + (this.positions.get(i) - srcMin));
        this.colors.add(this.colors.get(i));
      }
      this.positions.removeRange(0, minIndex);
      this.colors.removeRange(0, minIndex);
      // add the first stop to complete the loop
      this.positions.add(dstMax + (this.positions.get(0) - srcMin));
      this.colors.add(this.colors.get(0));
    }
  }

  private float normalize(float originalLength) {
    int count = this.positions.size();
    float min = this.positions.get(0);
    float max = this.positions.get(count - 1);
    float length = max - min;
    // A zero span collapses every stop to 0 and returns length 0, which callers treat as having no
    // size.
    if (length > 0) {
      for (int i = 0; i < count; i++) {
        this.positions.set(i, (this.positions.get(i) - min) / length);
      }
      return originalLength * length;
    }
    else {
      // all stops share one position
      for (int i = 0; i < count; i++) {
        this.positions.set(i, DEFAULT_POSITION);
      }
      return 0;
    }
  }

  /**
   * Binary search; requires positions sorted ascending.
   */
  private int findIndex(float position) {
    int minIndex = 0;
    int maxIndex = this.positions.size() - 1;
    int centerIndex;
    while (minIndex <= maxIndex) {
      centerIndex = (minIndex + maxIndex) / 2;
      float centerVal = this.positions.get(centerIndex);
      if (position < centerVal) {
        maxIndex = centerIndex - 1;
      }
      else if (position > centerVal) {
        minIndex = centerIndex + 1;
      }
      else {
        // key found
        return centerIndex;
      }
    }
    // key not found
    return -(minIndex + 1);
  }

  private void removeDuplicates() {
    // Walks backwards so that removals do not shift indexes still to be visited.
    for (int i = positions.size() - 1; i > 0; i--) {
      if (positions.get(i).equals(positions.get(i-1))
          && colors.get(i).equals(colors.get(i-1))) {
        positions.remove(i);
        colors.remove(i);
      }
    }
  }

  private void enforceAscending() {
    // the position must be actually increasing as the paint object does not accept duplicates
    float lastPositionValue = -Float.MIN_VALUE;
    int n = this.positions.size();
    for (int i = 0; i < n; i++) {
      float positionValue = this.positions.get(i);
      if (positionValue <= lastPositionValue) {
        // Moves to the next representable float, the smallest step that makes the positions
        // strictly increasing.
        positionValue = Math.nextAfter(lastPositionValue, Double.POSITIVE_INFINITY);
        this.positions.set(i, positionValue);
      }
      lastPositionValue = positionValue;
    }
  }

  private void enforceDescending() {
    // ensure max position does not exceed 1
    float lastPositionValue = Math.nextAfter(1f, Double.POSITIVE_INFINITY);
    for (int i = this.positions.size() - 1; i >= 0; i--) {
      float positionValue = this.positions.get(i);
      if (positionValue >= lastPositionValue) {
        positionValue = Math.nextAfter(lastPositionValue, Double.NEGATIVE_INFINITY);
        this.positions.set(i, positionValue);
      }
      lastPositionValue = positionValue;
    }
  }

  /**
   * Exists only to make the protected ArrayList.removeRange callable from this class.
   */
  static final class StopList<E> extends ArrayList<E> {
    @Override
    public void removeRange(int fromIndex, int toIndex) {
      super.removeRange(fromIndex, toIndex);
    }
  }
}
