package com.dallator.xml.core.view.css.grid;

import com.dallator.util.SystemUtils;
import com.dallator.xml.core.view.css.CssValue;

import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

/**
 * An object representation of a track breadth.
 *
 */
final class TrackBreadth2 {

  /**
   * An enumeration of all possible breadth types.
   *
   */
  enum BreadthType {

    LENGTH_PERCENTAGE,
    FLEX,
    MIN_CONTENT,
    MAX_CONTENT,
    AUTO
  }

  public static final Set<BreadthType> ALL_TYPES = EnumSet.allOf(BreadthType.class);
  /**
   * LENGTH_PERCENTAGE is grouped with the content keywords here because an indefinite percentage
   * resolves to AUTO; FLEX is the only type left out.
   */
  public static final Set<BreadthType> INTRINSIC_TYPES = EnumSet.of(BreadthType.LENGTH_PERCENTAGE, BreadthType.MIN_CONTENT, BreadthType.MAX_CONTENT, BreadthType.AUTO);
  public static final Set<BreadthType> PERCENTAGE_TYPES = EnumSet.of(BreadthType.LENGTH_PERCENTAGE);

  public static final TrackBreadth2 MIN_CONTENT = new TrackBreadth2(BreadthType.MIN_CONTENT);
  public static final TrackBreadth2 MAX_CONTENT = new TrackBreadth2(BreadthType.MAX_CONTENT);
  public static final TrackBreadth2 AUTO = new TrackBreadth2(BreadthType.AUTO);

  public static final TrackBreadth2 ZERO_LENGTH = new TrackBreadth2(CssValue.ZERO_PIXELS);

  private final BreadthType type;
  private final CssValue length;
  private final float flex;

  private TrackBreadth2(BreadthType type) {
    this(type, null, 0);
  }

  private TrackBreadth2(CssValue length) {
    this(BreadthType.LENGTH_PERCENTAGE, length, 0);
  }

  /**
   * Only type is null-checked; length and flex are stored as given, so a FLEX breadth normally has
   * a null length and resolves to 0.
   */
  TrackBreadth2(BreadthType type, CssValue length, float flex) {
    this.type = Objects.requireNonNull(type);
    this.length = length;
    this.flex = flex;
  }

  public BreadthType getType() {
    return type;
  }

  /**
   * Returns whether the breadth type is <code>LENGTH_PERCENTAGE</code>.
   *
   * @return <code>true</code> when the breadth type corresponds to
   *         <code>LENGTH_PERCENTAGE</code>, <code>false</code> otherwise.
   */
  public boolean isLengthPercentage() {
    return type == BreadthType.LENGTH_PERCENTAGE;
  }

  /**
   * Returns whether this breadth describes a definite, i.e. non-percentage length.
   *
   * If the flag {@code percentageIsDefinite} is set to {@code true}, percent lengths will also be treated as definite.
   *
   * @param percentageIsDefinite if {@code true}, percent length is treated as definite
   * @return {@code true} if the track breadth describes a definite length
   */
  public boolean isDefinite(boolean percentageIsDefinite) {
    // Only LENGTH_PERCENTAGE breadths can be definite, and the short-circuit keeps length from
    // being read on other types, where it may be null. A LENGTH_PERCENTAGE breadth must therefore
    // carry a non-null length.
    return isLengthPercentage() && (!length.isPercentOrCalc() || percentageIsDefinite);
  }

  /**
   * Returns whether the breadth type is <code>FLEX</code>.
   *
   * @return <code>true</code> when the breadth type corresponds to
   *         <code>FLEX</code>, <code>false</code> otherwise.
   */
  public boolean isFlex() {
    return type == BreadthType.FLEX;
  }

  /**
   * Returns whether the breadth type is <code>MIN_CONTENT</code>.
   *
   * @return <code>true</code> when the breadth type corresponds to
   *         <code>MIN_CONTENT</code>, <code>false</code> otherwise.
   */
  public boolean isMinContent() {
    return type == BreadthType.MIN_CONTENT;
  }

  /**
   * Returns whether the breadth type is <code>MAX_CONTENT</code>.
   *
   * @return <code>true</code> when the breadth type corresponds to
   *         <code>MAX_CONTENT</code>, <code>false</code> otherwise.
   */
  public boolean isMaxContent() {
    return type == BreadthType.MAX_CONTENT;
  }

  /**
   * Returns whether the breadth type is <code>AUTO</code>.
   *
   * @return <code>true</code> when the breadth type corresponds to
   *         <code>AUTO</code>, <code>false</code> otherwise.
   */
  public boolean isAuto() {
    return type == BreadthType.AUTO;
  }

  /**
   * @return the length of this breadth, may be {@code null}
   */
  public CssValue getLength() {
    return length;
  }

  /**
   * Resolves the absolute value from the breadth against the container length.
   *
   * @param container the container length
   * @return the resolved length, never negative; {@code 0} if there is no length
   */
  public float resolveLength(float container) {
    if (length != null) {
      // A calc() or percentage result can come out below zero, for example a resolved value of -5
      // against a small container; it is clamped to 0 on the next line.
      float l = length.resolve(container);
      return l >= 0 ? l : 0f; // negative results are treated as zero
    }
    return 0;
  }

  /**
   *
   * @return the flex factor assigned to the breadth value.
   */
  public float getFlex() {
    return flex;
  }

  /**
   * Maps an indefinite length, such as a percentage when percentageIsDefinite is false, to AUTO,
   * so callers treat it as intrinsic. Every other type is returned unchanged.
   */
  public TrackBreadth2.BreadthType resolveType(boolean percentageIsDefinite) {
    if (isLengthPercentage() && !isDefinite(percentageIsDefinite)) {
      return BreadthType.AUTO;  // indefinite length is handled like auto
    }
    return type;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    } else if (obj instanceof TrackBreadth2) {
      TrackBreadth2 other = (TrackBreadth2) obj;
      // Flex is compared with ==, so two NaN flex factors never compare equal.
      return other.type == type && other.flex == flex && SystemUtils.areEqual(other.length, length);
    }
    return false;
  }

  @Override
  public int hashCode() {
    return hashOf(type, length, flex);
  }

  public static int hashOf(BreadthType type, CssValue length, float flex) {
    // XOR of the parts, so this must stay in step with equals; a null length adds nothing to the
    // hash. floatToIntBits gives 0f and -0f different bits, while == in equals treats them as
    // equal.
    int hashCode = type.hashCode() ^ Float.floatToIntBits(flex);
    if (length != null) {
      hashCode ^= length.hashCode();
    }
    return hashCode;
  }

  @Override
  public String toString() {
    StringBuilder b = new StringBuilder();
    switch (getType()) {
      case LENGTH_PERCENTAGE:
        b.append(length);
        break;
      case FLEX:
        b.append(getFlex());
        b.append("fr");
        break;
      case MIN_CONTENT:
        b.append("min-content");
        break;
      case MAX_CONTENT:
        b.append("max-content");
        break;
      case AUTO:
        b.append("auto");
        break;
      default:
        b.append("<unknown breadth>");
    }
    return b.toString();
  }
}
