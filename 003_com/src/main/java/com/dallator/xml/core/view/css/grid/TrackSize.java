package com.dallator.xml.core.view.css.grid;

import com.dallator.util.SystemUtils;

import java.util.Objects;

/**
 * An object representation of a track size.
 *
 */
final class TrackSize {

  /**
   * An enumeration to describe the type of the track size.
   *
   */
  enum SizeType {

    /**
     * The track size corresponds to a single track breadth.
     */
    BREADTH,

    /**
     * The track size uses either minmax() or fit-content().
     */
    BREADTH_FUNCTION
  }

  enum TrackKind {

    TRACK_SIZE,

    FIXED_SIZE
  }

  /**
   * Defines the allowed values and their fallbacks.
   *
   */
  enum FallbackPolicy {

    /**
     * The default policy. Neither auto nor fit-content() is allowed. Both values are replaced by the max-content fallback breadth.
     */
    DEFAULT_FALLBACK,

    /**
     * This policy allows the original auto value. fit-content() is replaced by the max-content fallback breadth.
     */
    ALLOW_AUTO,

    /**
     * This policy allows fit-content() values. auto is replaced by the max-content fallback breadth.
     */
    ALLOW_FIT_CONTENT
  }

  public static final TrackSize MIN_CONTENT = new TrackSize(TrackBreadth2.MIN_CONTENT);
  public static final TrackSize MAX_CONTENT = new TrackSize(TrackBreadth2.MAX_CONTENT);
  public static final TrackSize AUTO = new TrackSize(TrackBreadth2.AUTO);

  public static final TrackSize ZERO_LENGTH = new TrackSize(TrackBreadth2.ZERO_LENGTH);

  private final SizeType sizeType;
  private final TrackBreadth2 breadth;
  private final TrackBreadth function;

  /**
   * Creates a track size with a breadth type.
   *
   * @param breadth the breadth of the track size
   */
  private TrackSize(TrackBreadth2 breadth) {
    this(SizeType.BREADTH, breadth, null);
  }

  /**
   * Creates a track size with the track sizing function.
   *
   * @param sizeType the size type, must not be {@code null}
   * @param breadth the breadth, may be {@code null}
   * @param function the track sizing function, may be {@code null}
   * @throws java.lang.NullPointerException if {@code sizeType} is {@code null}
   */
  TrackSize(SizeType sizeType, TrackBreadth2 breadth, TrackBreadth function) {
    this.sizeType = Objects.requireNonNull(sizeType);
    this.breadth = breadth;
    this.function = function;
  }

  /**
   * Returns the size type.
   */
  public SizeType getSizeType() {
    return sizeType;
  }

  /**
   * Returns whether the track size is a single breadth (not using a track sizing function).
   *
   * @return <code>true</code> when this size corresponds to
   *         <code>BREADTH</code>, <code>false</code> otherwise.
   */
  public boolean isBreadth() {
    return sizeType == SizeType.BREADTH;
  }

  /**
   * Returns whether the track size uses a sizing (minmax() or fit-content()) function.
   *
   * @return <code>true</code> when this size corresponds to
   *         <code>BREADTH_FUNCTION</code>, <code>false</code> otherwise.
   */
  public boolean isBreadthFunction() {
    return sizeType == SizeType.BREADTH_FUNCTION;
  }

  public TrackBreadth2 getBreadth() {
    return breadth;
  }

  public TrackBreadth getFunction() {
    return function;
  }

  /**
   * Returns whether this track size is flexible, i.e. uses the {@code flex} unit in its breadth or in the second breadth of its function.
   *
   * @return {@code true} if this track size is flexible
   * @see #getFlex()
   */
  public boolean isFlexible() {
    switch (sizeType) {
      case BREADTH:
        // For a BREADTH size, breadth must be non-null here; for BREADTH_FUNCTION, function must
        // be non-null.
        return breadth.isFlex();
      case BREADTH_FUNCTION:
        return function.getMax() != null && function.getMax().isFlex();
      default:
        return false;
    }
  }

  /**
   * Returns the flex factor of this track size.
   *
   * @return the flex value, or {@code 0} if there is none
   * @see #isFlexible()
   */
  public float getFlex() {
    switch (sizeType) {
      case BREADTH:
        return breadth.getFlex();
      case BREADTH_FUNCTION:
        TrackBreadth2 b = function.getMax();
        // A function without a second breadth, such as fit-content(), has flex 0.
        return b != null ? b.getFlex() : 0;
      default:
        return 0;
    }
  }

  /**
   * Returns whether the first breadth of this track size's function is definite.
   *
   * @return {@code true} if this track size is definite
   */
  public boolean isDefinite(boolean percentageIsDefinite) {
    // Only the function's first breadth is checked; a plain BREADTH size has no function and is
    // never definite by this test.
    if (function != null && function.getMin() != null) {
      TrackBreadth2 restricted = function.getMin();
      return restricted.isDefinite(percentageIsDefinite);
    }
    return false;
  }

  /**
   * Resolves the first breadth of this track size's function.
   *
   * @return the length of the track size, or {@code 0} if there is no such breadth
   */
  public float resolve(float basisSize) {
    if (function != null && function.getMin() != null) {
      TrackBreadth2 restricted = function.getMin();
      // Negative results are already clamped to 0 by resolveLength.
      return restricted.resolveLength(basisSize);
    }
    return 0;
  }

  /**
   * Returns whether calculating this size uses intrinsic sizing functions.
   *
   * @return {@code true} if the track size is or may be dependent on intrinsic sizes
   */
  public boolean isIntrinsic(boolean percentageIsDefinite) {
    // intrinsic sizes are min-content, max-content, and auto
    // otherwise the fallback breadth decides
    TrackBreadth2.BreadthType type = this.resolveBreadth().resolveType(percentageIsDefinite);
    // A track is intrinsic when its minimum side, or an indefinite length standing in for it, is a
    // content keyword or auto. Otherwise the maximum side from the default fallback decides.
    if (type == TrackBreadth2.BreadthType.MIN_CONTENT || type == TrackBreadth2.BreadthType.MAX_CONTENT || type == TrackBreadth2.BreadthType.AUTO) {
      return true;
    }
    // With DEFAULT_FALLBACK, auto and fit-content() both become MAX_CONTENT, so a fit-content()
    // track always counts as intrinsic here.
    TrackBreadth2 fallbackSize = this.getBreadthFor(FallbackPolicy.DEFAULT_FALLBACK);
    type = fallbackSize.resolveType(percentageIsDefinite);
    return (type == TrackBreadth2.BreadthType.MIN_CONTENT || type == TrackBreadth2.BreadthType.MAX_CONTENT || type == TrackBreadth2.BreadthType.AUTO);
  }

  /**
   * For tracks with breadth sizes, returns the breadth unless it is flexible.
   * <p>
   * For minmax(), returns its first breadth. In all other cases auto is returned.
   *
   * @return the breadth, or the first breadth of a minmax() function, or auto
   */
  public TrackBreadth2 resolveBreadth() {
    switch (sizeType) {
      case BREADTH:
        if (!breadth.isFlex()) {
          return breadth;
        }
        break;
      case BREADTH_FUNCTION:
        // Only MINMAX gives a minimum breadth here; FIT_CONTENT and any other function type fall
        // through to AUTO.
        switch (function.getKind()) {
          case MINMAX:
            return function.getMin();
        }
    }
    return TrackBreadth2.AUTO;
  }
  
  /**
   *
   * @param fallbackPolicy the fallback policy
   * @return the breadth allowed by the policy, or max-content as fallback
   */
  public TrackBreadth2 getBreadthFor(FallbackPolicy fallbackPolicy) {

    TrackBreadth2 breadth = null;
    boolean isFitContent = false;

    switch (sizeType) {
      case BREADTH:
        breadth = this.breadth;
        break;
      case BREADTH_FUNCTION: {
          // For minmax() the maximum is the second breadth; fit-content() has only one argument,
          // which is its first breadth.
          switch (function.getKind()) {
            case MINMAX:
              breadth = function.getMax();
              break;
            case FIT_CONTENT:
              breadth = function.getMin();
              isFitContent = true;
              break;
          }
        }
    }

    // Reached when the function has no breadth on the chosen side or its type is not handled, and
    // always yields max-content.
    if (breadth == null) {
      return TrackBreadth2.MAX_CONTENT; // default fallback
    }
    
    switch (fallbackPolicy) {
      case ALLOW_AUTO:
        return isFitContent ? TrackBreadth2.MAX_CONTENT : breadth;
      case ALLOW_FIT_CONTENT:
        return breadth.isAuto() ? TrackBreadth2.MAX_CONTENT : breadth;

      default:
        // Worked case: fit-content(100px) under DEFAULT_FALLBACK or ALLOW_AUTO gives MAX_CONTENT;
        // under ALLOW_FIT_CONTENT it gives the 100px breadth.
        return breadth.isAuto() || isFitContent ? TrackBreadth2.MAX_CONTENT : breadth;
    }
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    } else if (obj instanceof TrackSize) {
      TrackSize other = (TrackSize) obj;
      return other.sizeType == sizeType && SystemUtils.areEqual(other.breadth, breadth) && SystemUtils.areEqual(other.function, function);
    }
    return false;
  }

  @Override
  public int hashCode() {
    return hashOf(sizeType, breadth, function);
  }

  /**
   * Must stay in step with equals; null parts add nothing, so a size with only a null breadth
   * hashes like one with only a null function.
   */
  public static int hashOf(SizeType sizeType, TrackBreadth2 breadth, TrackBreadth function) {
    int hashCode = sizeType.hashCode();
    if (breadth != null) {
      hashCode ^= breadth.hashCode();
    }
    if (function != null) {
      hashCode ^= function.hashCode();
    }
    return hashCode;
  }

  @Override
  public String toString() {
    StringBuilder b = new StringBuilder();
    switch (getSizeType()) {
      case BREADTH:
        b.append(getBreadth());
        break;
      case BREADTH_FUNCTION:
        b.append(getFunction());
        break;
      default:
        b.append("<unknown size>");
        break;
    }
    return b.toString();
  }
}
