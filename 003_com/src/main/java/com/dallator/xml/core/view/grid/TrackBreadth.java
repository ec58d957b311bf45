package com.dallator.xml.core.view.grid;

import com.dallator.util.ClassNames;
import com.dallator.util.css.CssValues;
import com.dallator.xml.core.view.layout.LengthValue;

import java.util.Objects;

/**
 * Represents the breadth of a grid track, expressed as a length or
 * percentage, a flex factor (fr) or an intrinsic keyword
 * (min-content, max-content, auto).
 */
final class TrackBreadth {
  enum BreadthType {
    LENGTH_PERCENTAGE,
    FLEX,
    MIN_CONTENT,
    MAX_CONTENT,
    AUTO
  }

  public static final java.util.Set<BreadthType> ALL_BREADTH_TYPES =
          java.util.EnumSet.allOf(BreadthType.class);
  public static final java.util.Set<BreadthType> INTRINSIC_TYPES =
          java.util.EnumSet.of(BreadthType.LENGTH_PERCENTAGE, BreadthType.MIN_CONTENT,
                  BreadthType.MAX_CONTENT, BreadthType.AUTO);
  public static final java.util.Set<BreadthType> PERCENTAGE_ONLY =
          java.util.EnumSet.of(BreadthType.LENGTH_PERCENTAGE);
  public static final TrackBreadth MIN_CONTENT_BREADTH = new TrackBreadth(BreadthType.MIN_CONTENT);
  public static final TrackBreadth MAX_CONTENT_BREADTH = new TrackBreadth(BreadthType.MAX_CONTENT);
  public static final TrackBreadth AUTO_BREADTH = new TrackBreadth(BreadthType.AUTO);
  /**
   * This is the only LENGTH_PERCENTAGE constant. Every LENGTH_PERCENTAGE breadth must carry a
   * non-null length, because isPercentageResolvable and toString read it.
   */
  public static final TrackBreadth ZERO_LENGTH = new TrackBreadth(LengthValue.zeroValue);

  private final BreadthType type;
  private final LengthValue length;
  private final float flexFactor;

  /**
   * Private constructor for non-flex, non-length-based types.
   *
   * @param type the breadth type (MIN_CONTENT, MAX_CONTENT, AUTO)
   */
  private TrackBreadth(BreadthType type) {
    this(type, null, 0);
  }

  /**
   * Private constructor for fixed-length tracks.
   *
   * @param length the specified length value
   */
  private TrackBreadth(LengthValue length) {
    this(BreadthType.LENGTH_PERCENTAGE, length, 0);
  }

  /**
   * Internal constructor that all creation paths funnel through.
   *
   * @param type the type of track breadth
   * @param length the length value if applicable
   * @param flexFactor the flex factor (if type is FLEX)
   */
  TrackBreadth(BreadthType type, LengthValue length, float flexFactor) {
    // Only type is required. The length stays null for keyword and flex breadths.
    this.type = Objects.requireNonNull(type);
    this.length = length;
    this.flexFactor = flexFactor;
  }

  /**
   * Operation: get type.
   *
   * @return type
   */
  public BreadthType getType() {
    return type;
  }

  /**
   * Query if percentage.
   *
   * @return boolean state.
   */
  public boolean isPercentage() {
    // True for any length, not only for percentages.
    return this.type == BreadthType.LENGTH_PERCENTAGE;
  }

  /**
   * Operation: is percentage resolvable.
   *
   * @param autoRepeat auto repeat
   * @return result of the operation
   */
  public boolean isPercentageResolvable(boolean autoRepeat) {
    // Plain lengths are always resolvable. Percent-like lengths are resolvable only with
    // autoRepeat set.
    return isPercentage() && ( !this.length.isPercentLike() || autoRepeat);
  }

  /**
   * Returns true if this track uses a flex factor (fr).
   *
   * @return boolean state.
   */
  public boolean isFlex() {
    return this.type == BreadthType.FLEX;
  }

  /**
   * Returns true if this track uses the min-content sizing keyword.
   *
   * @return boolean state.
   */
  public boolean isMinContent() {
    return this.type == BreadthType.MIN_CONTENT;
  }

  /**
   * Returns true if this track uses the max-content sizing keyword.
   *
   * @return boolean state.
   */
  public boolean isMaxContent() {
    return this.type == BreadthType.MAX_CONTENT;
  }

  /**
   * Returns true if this track uses the auto sizing keyword.
   *
   * @return boolean state.
   */
  public boolean isAuto() {
    return this.type == BreadthType.AUTO;
  }
  /**
   * Returns the length value of this track, if any.
   *
   * @return the specified length or null for non-fixed tracks
   */
  public LengthValue getLength() {
    return this.length;
  }

  /**
   * Resolves the numeric value of this track breadth against the given
   * base. Returns 0 if no length is set or the result is negative.
   *
   * @param defaultLength default length
   * @return float value
   */
  public float resolve(float defaultLength) {
    if (this.length != null) {
      float result = this.length.resolve(defaultLength);
      // Negative results are clamped to 0.
      return result >= 0 ? result : 0;
    } else {
      // Non-length types like min-content/auto can't be resolved here.
      return 0;
    }
  }

  /**
   * Returns the flex factor of this track, used only if it is a flex track.
   *
   * @return the resolved flex factor
   */
  public float getFlexFactor() {
    return this.flexFactor;
  }
  
  /**
   * Returns the normalized breadth type for layout.
   * Percentages that cannot be resolved are treated as auto.
   *
   * @param autoRepeat flag passed to {@link #isPercentageResolvable(boolean)}
   * @return normalized breadth type
   */
  public BreadthType getResolvedType(boolean autoRepeat) {
    // An unresolvable percentage is reported as AUTO, so callers size it like an auto track.
    if (isPercentage()) {
      if (isPercentageResolvable(autoRepeat)) {
        return BreadthType.LENGTH_PERCENTAGE;
      }
      return BreadthType.AUTO;
    }
    return type;
  }

  /**
   * Equality comparison, including type and all relevant parameters.
   *
   * @param o object
   * @return boolean state
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof TrackBreadth) {
      TrackBreadth other = (TrackBreadth) o;
      // Flex factors are compared with ==, so a NaN factor never equals itself.
      return other.type == this.type
              && other.flexFactor == this.flexFactor
              && ClassNames.equal(other.length, this.length);
    }
    return false;
  }

  /**
   * Hash consistent with equals.
   *
   * @return int value
   */
  @Override
  public int hashCode() {
    return computeHash(this.type, this.length, this.flexFactor);
  }

  /**
   * Must combine the same parts that equals compares, so that equal breadths hash alike.
   */
  public static int computeHash(BreadthType type, LengthValue length, float flexFactor) {
    return type.hashCode() ^
            Float.floatToIntBits(flexFactor) ^
            (length != null ? length.hashCode() : 0);
  }

  /**
   * Human-readable string.
   *
   * @return string value
   */
  @Override
  public String toString() {
    StringBuilder result = new StringBuilder();
    switch (this.getType()) {
      case LENGTH_PERCENTAGE -> {
        if (length.isPixel()) {
          result.append(CssValues.formatFloat(length.value));
          result.append("px");
        } else if (length.isPercentage()) {
          // Percentages are stored as fractions, so 0.25 prints as 25.0%. Length units other than
          // px and percent print nothing.
          result.append(length.value * 100f);
          result.append("%");
        }
      }
      case FLEX -> {
        result.append(CssValues.formatFloat(getFlexFactor()));
        result.append("fr");
      }
      case MIN_CONTENT -> result.append("min-content");
      case MAX_CONTENT -> result.append("max-content");
      case AUTO -> result.append("auto");
    }
    return result.toString();
  }
}
