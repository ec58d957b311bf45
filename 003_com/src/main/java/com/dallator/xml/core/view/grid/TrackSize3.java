package com.dallator.xml.core.view.grid;

import com.dallator.util.ClassNames;

import java.util.Objects;

/**
 * Represents a full track size definition (e.g., a breadth, minmax(...),
 * fit-content, or fixed-length breadth). Encapsulates both simple and complex
 * track-sizing logic used during layout.
 */
final class TrackSize3 {
  enum BreadthKind {
    BREADTH,
    BREADTH_FUNCTION,
  }

  enum TrackKind {
    TRACK_SIZE,
    FIXED_SIZE,
  }

  /**
   * Determines how fallback breadth resolution behaves for auto and
   * fit-content breadths.
   */
  enum FallbackMode {
    /**
     * DEFAULT_FALLBACK turns both auto and fit-content into max-content. ALLOW_AUTO keeps auto,
     * and ALLOW_FIT_CONTENT keeps the fit-content argument.
     */
    DEFAULT_FALLBACK,
    ALLOW_AUTO,
    ALLOW_FIT_CONTENT,
  }

  public static final TrackSize3[] EMPTY_ARRAY = new TrackSize3[0];

  public static final TrackSize3 MIN_CONTENT_SIZE = new TrackSize3(TrackBreadth.MIN_CONTENT_BREADTH);
  public static final TrackSize3 MAX_CONTENT_SIZE = new TrackSize3(TrackBreadth.MAX_CONTENT_BREADTH);
  public static final TrackSize3 AUTO_SIZE = new TrackSize3(TrackBreadth.AUTO_BREADTH);
  /**
   * Used for collapsed tracks that nothing occupies.
   */
  public static final TrackSize3 ZERO_SIZE = new TrackSize3(TrackBreadth.ZERO_LENGTH);

  private final BreadthKind kind;
  private final TrackBreadth breadth;
  private final TrackSize function;

  /**
   * Constructs a TrackSize from a simple breadth (e.g., auto, min-content,
   * fixed).
   *
   * @param breadth
   *          a simple track breadth
   */
  private TrackSize3(TrackBreadth breadth) {
    this(BreadthKind.BREADTH, breadth, null);
  }

  /**
   * Constructs a full TrackSize with custom breadth/function.
   *
   * @param kind
   *          value for kind
   * @param breadth
   *          breadth
   * @param function
   *          function
   */
  TrackSize3(BreadthKind kind, TrackBreadth breadth, TrackSize function) {
    // Only kind is checked. A BREADTH size needs a breadth and a BREADTH_FUNCTION size needs a
    // function, because the queries below dereference whichever one the kind selects.
    this.kind = Objects.requireNonNull(kind);
    this.breadth = breadth;
    this.function = function;
  }

  /**
   * Operation: get kind.
   *
   * @return kind
   */
  public BreadthKind getKind() {
    return kind;
  }

  /**
   * Query if breadth.
   *
   * @return boolean state.
   */
  public boolean isBreadth() {
    return this.kind == BreadthKind.BREADTH;
  }

  /**
   * Query if breadth function.
   *
   * @return boolean state.
   */
  public boolean isBreadthFunction() {
    return this.kind == BreadthKind.BREADTH_FUNCTION;
  }

  /**
   * Get the simple breadth, or null if this is a function.
   *
   * @return the simple track breadth (if not a function)
   */
  public TrackBreadth getBreadth() {
    return this.breadth;
  }

  /**
   * Get the breadth function, or null if this is a breadth.
   *
   * @return the breadth function if applicable
   */
  public TrackSize getFunction() {
    return this.function;
  }

  /**
   * Returns true if this track participates in flexible sizing (e.g., minmax(..., 1fr)).
   *
   * @return true if flexible; false otherwise
   */
  public boolean isFlexible() {
    switch(kind) {
    case BREADTH:
      return this.breadth.isFlex();
    // Only minmax with a flex maximum is flexible; fit-content never is.
    case BREADTH_FUNCTION:
      return this.function.isMinMax() && this.function.getMaxSize().isFlex();
    default:
      return false;
    }
  }

  /**
   * Get flex factor of this track.
   *
   * For flexible tracks, this returns the 'fr' factor associated with the
   * flexibility, used during distribution of remaining space.
   *
   * @return flex factor, or 0 if none is set
   */
  public float getFlexFactor() {
    switch(kind) {
    case BREADTH:
      return this.breadth.getFlexFactor();
    case BREADTH_FUNCTION: {
      TrackBreadth maxSize = this.function.getMaxSize();
      // A function without a max size gives a factor of 0.
      return (maxSize != null) ? maxSize.getFlexFactor() : 0;
    }
    default:
      return 0;
    }
  }

  /**
   * Returns true if this track has a fit-content function with a resolvable
   * length.
   *
   * @param autoRepeat flag passed to the percentage resolution check
   * @return true if definite length can be determined
   */
  public boolean isResolvableLength(boolean autoRepeat) {
    // True only for fit-content whose argument is a length, or a percentage with autoRepeat set.
    return this.function != null && this.function.isFitContent() && this.function.getMinSize().isPercentageResolvable(autoRepeat);
  }

  /**
   * Resolves the length to a value if this track uses a fit-content
   * function.
   *
   * @param fontSize
   *          base for the length resolution
   * @return resolved length
   */
  public float resolve(float fontSize) {
    // Sizes other than fit-content resolve to 0.
    return (this.function != null && this.function.isFitContent()) ?
      this.function.getMinSize().resolve(fontSize) : 0;
  }

  /**
   * Determines whether this track uses an intrinsic sizing function like
   * auto, min-content, or max-content.
   *
   * @param autoRepeat flag passed to the breadth type resolution
   * @return true if the track is intrinsic
   */
  public boolean isIntrinsicSize(boolean autoRepeat) {
    // A track is intrinsic when either bound, after normalizing, is min-content, max-content or
    // auto. A plain 1fr counts, since its min breadth is auto. minmax(100px, 1fr) and
    // minmax(100px, 200px) do not count. An unresolvable percentage counts as auto.
    TrackBreadth.BreadthType minBreadthType = getMinBreadth().getResolvedType(autoRepeat);
    if (minBreadthType == TrackBreadth.BreadthType.MIN_CONTENT ||
      minBreadthType == TrackBreadth.BreadthType.MAX_CONTENT ||
      minBreadthType == TrackBreadth.BreadthType.AUTO) {
      return true;
    }
    TrackBreadth.BreadthType type = getBreadthFor(FallbackMode.DEFAULT_FALLBACK).getResolvedType(autoRepeat);
    return type == TrackBreadth.BreadthType.MIN_CONTENT ||
      type == TrackBreadth.BreadthType.MAX_CONTENT ||
      type == TrackBreadth.BreadthType.AUTO;
  }

  /**
   * Get the minimum (first) track breadth, if it isn't flexible.
   * Otherwise, fallback to 'auto'
   *
   * @return value for min breadth
   */
  public TrackBreadth getMinBreadth() {
    // A flex breadth and every function other than minmax, fit-content included, report auto as
    // their minimum.
    switch(this.kind) {
    case BREADTH:
      if ( !this.breadth.isFlex()) {
        return this.breadth;
      }
      break;
    case BREADTH_FUNCTION:
      switch(this.function.getType()) {
      case MINMAX:
        return this.function.getMinSize();
      }
      break;
    }
    return TrackBreadth.AUTO_BREADTH;
  }

  /**
   * Resolves the maximum breadth for layout, applying fallback logic as needed.
   *
   * With ALLOW_AUTO an auto breadth is kept, with ALLOW_FIT_CONTENT the
   * argument of a fit-content() track size is kept; otherwise both fall back
   * to max-content.
   *
   * @param fallbackMode how fallback should behave
   * @return resolved track breadth for layout
   */
  public TrackBreadth getBreadthFor(FallbackMode fallbackMode) {
    TrackBreadth result = null;
    boolean isFitContent = false;
    switch(this.kind) {
    case BREADTH:
      result = this.breadth;
      break;
    case BREADTH_FUNCTION:
      switch(this.function.getType()) {
      case MINMAX:
        result = this.function.getMaxSize();
        break;
      case FIT_CONTENT:
        result = this.function.getMinSize();
        isFitContent = true;
        break;
      }
    }
    // A function with no max or argument resolves to max-content.
    if (result == null) {
      return TrackBreadth.MAX_CONTENT_BREADTH;
    }
    // For fit-content(100px), ALLOW_FIT_CONTENT gives 100px and the other modes give max-content.
    // For minmax(0, auto), ALLOW_AUTO gives auto and the other modes give max-content.
    switch(fallbackMode) {
    case ALLOW_AUTO:
      if (isFitContent) {
        return TrackBreadth.MAX_CONTENT_BREADTH;
      }
      break;
    case ALLOW_FIT_CONTENT:
      if (result.isAuto()) {
        return TrackBreadth.MAX_CONTENT_BREADTH;
      }
      break;
    default:
      if (result.isAuto() || isFitContent) {
        return TrackBreadth.MAX_CONTENT_BREADTH;
      }
      break;
    }
    return result;
  }

  /**
   * Equality comparison.
   *
   * @param o object
   * @return boolean state
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof TrackSize3) {
      TrackSize3 other = (TrackSize3)o;
      return other.kind == this.kind &&
        ClassNames.equal(other.breadth, this.breadth) &&
        ClassNames.equal(other.function, this.function);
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
    return computeHash(this.kind, this.breadth, this.function);
  }

  public static int computeHash(BreadthKind kind, TrackBreadth breadth,
                                TrackSize function) {
    // Combines the same parts that equals compares; a null part adds nothing.
    int result =  kind.hashCode();
    if (breadth != null) {
      result ^= breadth.hashCode();
    }
    if (function != null) {
      result ^= function.hashCode();
    }
    return result;
  }

  /**
   * Human-readable string representation.
   *
   * @return string value
   */
  @Override
  public String toString() {
    StringBuilder result = new StringBuilder();
    switch (this.getKind()) {
      case BREADTH -> result.append(getBreadth());
      case BREADTH_FUNCTION -> result.append(getFunction());
    }
    return result.toString();
  }
}
