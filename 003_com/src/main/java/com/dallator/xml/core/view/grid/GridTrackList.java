package com.dallator.xml.core.view.grid;

import com.dallator.util.FloatTolerance;
import com.dallator.util.ClassNames;

/**
 * Track list of one grid axis that precomputes layout helpers and convenience queries.
 */
public final class GridTrackList {
  private final boolean horizontal;
  private final GridTrack[] tracks;
  private final GridTrack[] nonEmptyTracks;
  private final boolean autoRepeat;
  private final float gap;
  private final int startIndex;
  private final int endIndex;
  final boolean reversed;
  private final boolean hasFlexTrack;
  private final boolean hasAutoOrIntrinsicTrack;
  private final boolean hasGrowableTrack;
  private final int autoTrackCount;
  float totalSize;
  float offsetStart;
  float offsetEnd;
  int flexCount;
  /**
   * These lookup tables and the two prefix-sum tables below are built on first use and never
   * cleared. Whether a track is collapsed, and its size, must not change once a flow or span query
   * has run.
   */
  private int[] nextVisibleIndexes;
  private int[] prevVisibleIndexes;
  private float[] minSizePrefixSums;
  private float[] maxSizePrefixSums;
  enum SizingRule {
      FLEXIBLE_TSF,
      INTRINSIC_TSF,
      MIN_TSF_AUTO,
      MAX_TSF_NON_FIXED_WITH_FIT_CONTENT,
      MAX_TSF_NON_FIXED_NO_FIT_CONTENT
  }

  /**
   * One lazily built index table per SizingRule, filled by computeRuleIndexes. The empty list
   * fills every slot with an empty array up front.
   */
  private final int[][] cachedRuleIndexes = new int[SizingRule.values().length][];

  /**
   * Create an empty placeholder track list.
   *
   * @param horizontal true for column lists.
   */
  GridTrackList(boolean horizontal) {
    this.horizontal = horizontal;
    this.tracks = GridTrack.EMPTY;
    this.nonEmptyTracks = this.tracks;
    this.autoRepeat = false;
    this.gap = 0;
    this.startIndex = 0;
    this.endIndex = 0;
    this.reversed = false;
    this.hasFlexTrack = false;
    this.hasAutoOrIntrinsicTrack = false;
    this.hasGrowableTrack = false;
    this.autoTrackCount = 0;
    for (int i = 0; i < cachedRuleIndexes.length; i++) {
      cachedRuleIndexes[i] = ClassNames.EMPTY_INT_ARRAY;
    }
  }

  /**
   * Create a populated track list and precompute sizing metadata.
   *
   * @param size count.
   * @param gridLayout layout context.
   * @param horizontal true for column list.
   * @param base value.
   * @param startIndex start index.
   * @param endIndex end index.
   * @param reversed reverse flag.
   */
  GridTrackList(int size, GridLayout3 gridLayout, boolean horizontal, ItemSizing base,
                int startIndex, int endIndex,
                boolean reversed) {
    GridTrack[] trackList = new GridTrack[size];
    TrackLayout trackLayout = horizontal ? gridLayout.getColumnTrackSpec() : gridLayout.getRowTrackSpec();
    TrackList gridTracks = horizontal ? gridLayout.getJustifyContent() : gridLayout.getAlignContent();
    int fixedCount = 0;
    GridRegion fixed = gridLayout.getPadding();
    boolean hasFlexible = false;
    boolean hasAutoIntrinsic = false;
    boolean hasGrowable = false;
    int autoCount = 0;
    boolean autoRepeat = base.isDefinite(horizontal);
    for (int i = 0; i < trackList.length; i++) {
      // Entry i of this list sits at grid index i - startIndex. With startIndex 2, entry 0 is grid
      // index -2, which lies before the explicit grid.
      int outer = i - startIndex;
      // Without an occupied region every track counts as occupied, so none is collapsed.
      boolean currentFixed = fixed == null || fixed.isFlagged(outer, horizontal);
      // collapsible tracks that are not occupied are reduced to zero size
      boolean startEdge = trackLayout.isAutoFitTrack(outer) && !currentFixed;
      TrackSize3 trackSize;
      if (startEdge) {
        fixedCount += 1;
        trackSize = TrackSize3.ZERO_SIZE;
      } else {
        trackSize = resolveTrackSize(outer, trackLayout, gridTracks);
      }
      boolean hasGrowable1 = trackSize.isIntrinsicSize(autoRepeat);
      hasFlexible |= trackSize.isFlexible();
      hasAutoIntrinsic |= hasGrowable1;
      // Only occupied intrinsic tracks count as growable; hasAutoIntrinsic also counts unoccupied
      // ones.
      hasGrowable |= hasGrowable1 && currentFixed;
      // ALLOW_AUTO keeps an auto breadth but maps fit-content to max-content, so fit-content
      // tracks are never counted here.
      if (trackSize.getBreadthFor(TrackSize3.FallbackMode.ALLOW_AUTO).isAuto()) {
        autoCount += 1;
      }
      // The track receives this list before the fields below are assigned, so it must not read
      // them while it is being built.
      trackList[i] = new GridTrack(this, i, trackSize, startEdge);
    }
    final GridTrack[] nonEmptyTrackList;
    // With nothing collapsed, both fields share one array.
    if (fixedCount == 0) {
      nonEmptyTrackList = trackList;
    } else {
      nonEmptyTrackList = new GridTrack[trackList.length - fixedCount];
      int index = 0;
      for (int i = 0; i < trackList.length; i++) {
        GridTrack currentTrack = trackList[i];
        if (!currentTrack.isFixed()) {
          nonEmptyTrackList[index++] = currentTrack;
        }
      }
    }
    this.horizontal = horizontal;
    this.tracks = trackList;
    this.nonEmptyTracks = nonEmptyTrackList;
    this.autoRepeat = autoRepeat;
    this.gap = base.getSize(horizontal);
    this.startIndex = startIndex;
    this.endIndex = endIndex;
    this.reversed = reversed;
    this.hasFlexTrack = hasFlexible;
    this.hasAutoOrIntrinsicTrack = hasAutoIntrinsic;
    this.hasGrowableTrack = hasGrowable;
    this.autoTrackCount = autoCount;
  }

/**
 * Operation: resolve track size.
 *
 * @param trackIndex track index
 * @param trackLayout track layout
 * @param trackList track list
 * @return result of the operation
 */
  private TrackSize3 resolveTrackSize(int trackIndex, TrackLayout trackLayout,
                                      TrackList trackList) {
    // A size from the layout wins. Otherwise the index is wrapped into the track list.
    // Non-negative indexes are first shifted past the layout's track count, so the first track
    // after the explicit grid maps to 0. A missing entry falls back to auto.
    TrackSize3 line = trackLayout.getLine(trackIndex);
    if (line != null) {
      return line;
    }
    TrackSize3 fallback = trackIndex < 0 ? trackList.getTrackWrapped(trackIndex)
            : trackList.getTrackWrapped(trackIndex - trackLayout.getTrackCount());
    return fallback != null ? fallback : TrackSize3.AUTO_SIZE;
  }

  public boolean isHorizontal() {
    return horizontal;
  }

  public boolean isAutoRepeat() {
    return autoRepeat;
  }

  /**
   * Get count.
   *
   * @return requested count.
   */
  public int getTrackCount() {
    return tracks.length;
  }

  /**
   * Resolve a track by index.
   *
   * @param index index.
   * @return requested track.
   */
  public GridTrack getTrack(int index) {
    // Out-of-range indexes give null instead of throwing, so the first/last helpers return null on
    // an empty list.
    return index < 0 || index >= getTrackCount() ? null : tracks[index];
  }

  /**
   * Return the first track in the list.
   *
   * @return first track.
   */
  public GridTrack getFirstTrack() {
    return getTrack(0);
  }

  /**
   * Return the last track in the list.
   *
   * @return last track.
   */
  public GridTrack getLastTrack() {
    return getTrack(getTrackCount() - 1);
  }

  /**
   * Resolve the next flow-aware track from the supplied index.
   *
   * @param index requested index.
   * @param forward traversal direction flag.
   * @return flow-aware track.
   */
  public GridTrack getFlowTrack(int index, boolean forward) {
    return getTrack(findFlowIndex(index, forward));
  }

  /**
   * Find the index of the next flow-aware track starting at the supplied
   * index.
   *
   * @param index requested index.
   * @param forward traversal direction flag.
   * @return flow-aware track index.
   */
  private int findFlowIndex(int index, boolean forward) {
    // Non-collapsed and out-of-range indexes come back unchanged. A collapsed one moves to the
    // nearest visible track in the requested direction, then in the other. If every track is
    // collapsed, the index itself is returned.
    GridTrack track = getTrack(index);
    if (track == null || !track.isFixed()) {
      return index;
    }
    if (forward) {
      int nextIndex = computeNextVisible()[index];
      if (nextIndex != -1) {
        return nextIndex;
      }

      int prevIndex = computePrevVisible()[index];
      if (prevIndex != -1) {
        return prevIndex;
      }
    } else {
      int prevIndex = computePrevVisible()[index];
      if (prevIndex != -1) {
        return prevIndex;
      }

      int nextIndex = computeNextVisible()[index];
      if (nextIndex != -1) {
        return nextIndex;
      }
    }
    return index;
  }

  private int[] computeNextVisible() {
    if (nextVisibleIndexes == null) {
      // nextIndex[i] is the smallest visible index at or after i, or -1. With tracks 0 and 3
      // visible and tracks 1 and 2 collapsed, this gives [0, 3, 3, 3].
      int trackCount = getTrackCount();
      int[] nextIndex = new int[trackCount];
      int lastVisibleTrackIndex = -1;
      for (int i = trackCount - 1; i >= 0; i--) {
        if (!getTrack(i).isFixed()) {
          lastVisibleTrackIndex = i;
        }
        nextIndex[i] = lastVisibleTrackIndex;
      }
      nextVisibleIndexes = nextIndex;
    }
    return nextVisibleIndexes;
  }

  private int[] computePrevVisible() {
    if (prevVisibleIndexes == null) {
      // previousIndex[i] is the largest visible index at or before i, or -1. The same tracks give
      // [0, 0, 0, 3].
      int trackCount = getTrackCount();
      int[] previousIndex = new int[trackCount];
      int lastVisibleTrackIndex = -1;
      for (int i = 0; i < trackCount; i++) {
        if (!getTrack(i).isFixed()) {
          lastVisibleTrackIndex = i;
        }
        previousIndex[i] = lastVisibleTrackIndex;
      }
      prevVisibleIndexes = previousIndex;
    }
    return prevVisibleIndexes;
  }

  /**
   * Is empty.
   *
   * @return boolean state.
   */
  public boolean isEmpty() {
    return getTrackCount() == 0;
  }

  /**
   * Query is Invalid Span.
   *
   * @param startIndex start index
   * @param endIndex end exclusive
   * @return boolean state
   */
  public boolean isInvalidSpan(int startIndex, int endIndex) {
    // Spans are half-open [start, end). Any span reaching outside the list is invalid here, unlike
    // the clamping span queries below.
    return startIndex < 0 || endIndex > getTrackCount() || endIndex <= startIndex ||
      startIndex >= getTrackCount() || endIndex <= 0;
  }

  /**
   * Get non-empty count.
   *
   * @return requested non-empty track count.
   */
  public int getNonEmptyTrackCount() {
    return nonEmptyTracks.length;
  }

  /**
   * Resolve a non-empty track by index.
   *
   * @param index index.
   * @return requested non-empty track.
   */
  public GridTrack getNonEmptyTrack(int index) {
    return index < 0 || index >= getNonEmptyTrackCount() ? null : nonEmptyTracks[index];
  }

  /**
   * Return the first non-empty track.
   *
   * @return first non-empty track.
   */
  public GridTrack getFirstNonEmptyTrack() {
    return getNonEmptyTrack(0);
  }

  /**
   * Return the last non-empty track.
   *
   * @return last non-empty track.
   */
  public GridTrack getLastNonEmptyTrack() {
    return getNonEmptyTrack(getNonEmptyTrackCount() - 1);
  }

  /**
   * Get start index.
   *
   * @return requested start index.
   */
  public int getStartIndex() {
    return startIndex;
  }

  /**
   * Get end index.
   *
   * @return requested end index.
   */
  public int getEndIndex() {
    return endIndex;
  }

  /**
   * Get total size.
   *
   * @return requested total size.
   */
  public float getTotalSize() {
    return totalSize;
  }

  /**
   * Get span base size.
   *
   * @param startIndex start index.
   * @param endIndex end index exclusive
   * @param min min value.
   * @return requested span base size.
   */
  public float getSpanBaseSize(int startIndex, int endIndex, boolean min) {
    int trackCount = getTrackCount();
    // A span that misses the list entirely gives 0. One that overlaps it partly is clamped to the
    // list.
    if (startIndex >= trackCount || endIndex <= 0 || endIndex <= startIndex || trackCount == 0) {
      return 0;
    }
    if (startIndex < 0) {
      startIndex = 0;
    }
    if (endIndex > trackCount) {
      endIndex = trackCount;
    }
    // The min sum keeps fit-content arguments. The max sum turns auto and fit-content into
    // max-content, which has no length and so adds 0 in getTrackLimit.
    TrackSize3.FallbackMode mode = min ? TrackSize3.FallbackMode.ALLOW_FIT_CONTENT
            : TrackSize3.FallbackMode.DEFAULT_FALLBACK;
    // A single track needs no prefix sums.
    if (endIndex - startIndex == 1) {
      return getTrackLimit(getTrack(startIndex), mode);
    }
    if (min) {
      if (minSizePrefixSums == null) {
        minSizePrefixSums = computePrefixSums(trackCount, mode);
      }
      // sums[k] holds the first k limits added up. For limits 10, 0 and 30 the table is [0, 10,
      // 10, 40], so span [1, 3) gives 40 - 10 = 30.
      return minSizePrefixSums[endIndex] - minSizePrefixSums[startIndex];
    } else {
      if (maxSizePrefixSums == null) {
        maxSizePrefixSums = computePrefixSums(trackCount, mode);
      }
      return maxSizePrefixSums[endIndex] - maxSizePrefixSums[startIndex];
    }
  }

  /**
   * Query for a specified span size.
   *
   * @param startIndex start index
   * @param endIndex end exclusive
   * @param startEdge start edge
   * @param endEdge end edge
   * @return float value
   */
  public float getSpanSize(int startIndex, int endIndex, boolean startEdge, boolean endEdge) {
    if (isInvalidSpan(startIndex, endIndex)) {
      return 0;
    }
    // With reversed set, the first and last track of the span swap their edge roles.
    return reversed
            ? getTrack(startIndex).getOppositeEdge(startEdge) -
            getTrack(endIndex - 1).getEdge(endEdge)
            : getTrack(endIndex - 1).getOppositeEdge(endEdge) -
            getTrack(startIndex).getEdge(startEdge);
  }

  /**
   * Set the offset start.
   *
   * @param offsetStart new offset start.
   */
  public void setOffsetStart(float offsetStart) {
    this.offsetStart = offsetStart;
  }

  /**
   * Set the offset end.
   *
   * @param offsetEnd new offset end.
   */
  public void setOffsetEnd(float offsetEnd) {
    this.offsetEnd = offsetEnd;
  }

  /**
   * Checks if has flex tracks.
   *
   * @return boolean state.
   */
  public boolean hasFlexTracks() {
    // Reads flexCount, which is set after construction, not the hasFlexTrack flag fixed in the
    // constructor.
    return flexCount > 0;
  }

  /**
   * Clear growth flags from index.
   *
   * @param startIndex start index.
   */
  void clearGrowthFlagsFrom(int startIndex) {
    // Clears laid-out tracks from startIndex up to the first one that is not laid out. Laid-out
    // tracks are expected to form an unbroken run, as markGrowthFlagsUpTo leaves them.
    for (int i = startIndex; i < tracks.length; i++) {
      GridTrack track = tracks[i];
      if (track.laidOut) {
        track.laidOut = false;
      } else {
        break;
      }
    }
  }

  /**
   * Mark growth flags up to the given index.
   *
   * @param finishIndex Index
   */
  void markGrowthFlagsUpTo(int finishIndex) {
    // Walks back to the nearest laid-out track, then lays out only the tracks after it, starting
    // at its end offset or at 0. If track 1 ends at 50 and tracks 2 and 3 have outer sizes 20 and
    // 30, they get 50..70 and 70..100. finishIndex must be below the track count.
    int startIndex = finishIndex;
    while (startIndex >= 0 && !tracks[startIndex].laidOut) {
      --startIndex;
    }
    float startPosition = startIndex >= 0 ? tracks[startIndex].endOffset : 0;
    for (int i = startIndex + 1; i <= finishIndex; i++) {
      GridTrack track = tracks[i];
      float endPosition = startPosition + track.getOuterSize();
      track.startOffset = startPosition;
      track.endOffset = endPosition;
      track.laidOut = true;
      startPosition = endPosition;
    }
  }

  /**
   * Check whether any track has a flexible size.
   *
   * @return boolean state.
   */
  public boolean hasFlexTrackFlag() {
    return hasFlexTrack;
  }

  /**
   * Check whether any track has an intrinsic size.
   *
   * @return boolean state.
   */
  public boolean hasAutoOrIntrinsicFlag() {
    return hasAutoOrIntrinsicTrack;
  }

  /**
   * Check whether any occupied track has an intrinsic size.
   *
   * @return boolean state.
   */
  public boolean hasGrowableFlag() {
    return hasGrowableTrack;
  }

  /**
   * Get auto track count.
   *
   * @return requested auto track count.
   */
  public int getAutoTrackCount() {
    return autoTrackCount;
  }

  /**
   * Query is Flexible Span.
   *
   * @param startIndex start index
   * @param endIndex end exclusive
   * @return boolean state
   */
  public boolean isFlexibleSpan(int startIndex, int endIndex) {
    return isSpanMatching(startIndex, endIndex, SizingRule.FLEXIBLE_TSF);
  }

  /**
   * Query is Intrinsic Span.
   *
   * @param startIndex start index
   * @param endIndex end exclusive
   * @return boolean state
   */
  public boolean isIntrinsicSpan(int startIndex, int endIndex) {
    return isSpanMatching(startIndex, endIndex, SizingRule.INTRINSIC_TSF);
  }

  /**
   * Inspect whether a span has minimum span auto.
   *
   * @param startIndex start index.
   * @param endIndex end index exclusive.
   * @return true if the span has minimum span auto; false otherwise.
   */
  public boolean isMinAutoSpan(int startIndex, int endIndex) {
    return isSpanMatching(startIndex, endIndex, SizingRule.MIN_TSF_AUTO);
  }

  /**
   * Inspect whether a span has maximum span fit.
   *
   * @param startIndex start index.
   * @param endIndex end index exclusive.
   * @return true if the span has maximum span fit; false otherwise.
   */
  public boolean isMaxFitSpan(int startIndex, int endIndex) {
    return isSpanMatching(startIndex, endIndex, SizingRule.MAX_TSF_NON_FIXED_WITH_FIT_CONTENT);
  }

  /**
   * Inspect whether a span has maximum span no fit.
   *
   * @param startIndex start index.
   * @param endIndex end index exclusive.
   * @return true if the span has maximum span no fit; false otherwise.
   */
  public boolean isMaxNoFitSpan(int startIndex, int endIndex) {
    return isSpanMatching(startIndex, endIndex, SizingRule.MAX_TSF_NON_FIXED_NO_FIT_CONTENT);
  }

  private boolean isSpanMatching(int startIndex, int endIndex, SizingRule rule) {
    int trackCount = getTrackCount();
    if (startIndex >= trackCount || endIndex <= 0 || endIndex <= startIndex || trackCount == 0) {
      return false;
    }
    if (startIndex < 0) {
      startIndex = 0;
    }
    if (endIndex > trackCount) {
      endIndex = trackCount;
    }
    // Uses the same clamping as getSpanBaseSize. A single track is checked directly, without
    // building a table.
    if (endIndex - startIndex == 1) {
      return matchesRule(getTrack(startIndex), rule);
    } else {
      int[] indexes = computeRuleIndexes(rule);
      // indexes[start] is the first matching track at or after start, so the span matches when
      // that index lies before end. With a match only at 2, [0, 2) is false and [0, 3) is true.
      int index = indexes[startIndex];
      return index >= 0 && index < endIndex;
    }
  }

  /**
   * Compute suffix-minimum indexes in O(N) given a per-track predicate.
   * indexes[i] = smallest track index j >= i that matches 'rule',
   * or -1 if none from i..N-1 match.
   */
  private int[] computeRuleIndexes(SizingRule rule) {
    // A table depends only on the track sizes and autoRepeat, so it is cached per rule for the
    // life of the list.
    int[] indexes = cachedRuleIndexes[rule.ordinal()];
    if (indexes == null) {
      int trackCount = getTrackCount();
      indexes = new int[trackCount];
      int lastIndex = -1;
      for (int i = trackCount - 1; i >= 0; i--) {
        if (matchesRule(getTrack(i), rule)) {
          lastIndex = i;
        }
        indexes[i] = lastIndex;
      }
      cachedRuleIndexes[rule.ordinal()] = indexes;
    }
    return indexes;
  }

  /**
   * Operation: apply gutter.
   *
   * @param gutter gutter
   */
  public void applyGutter(float gutter) {
    // Half the gutter goes to each side of every boundary between non-empty tracks. The outer
    // sides of the first and last track get nothing, and so do collapsed tracks. A gutter of 10
    // over three tracks adds 5 to the end of track 0, 5 to both sides of track 1 and 5 to the
    // start of track 2.
    int trackCount = getNonEmptyTrackCount();
    if (trackCount > 1 && gutter > 0) {
      gutter /= 2;
      GridTrack currentTrack = getNonEmptyTrack(0);
      for (int i = 1; i < trackCount; i++) {
        currentTrack.addEndMargin(gutter);
        currentTrack = getNonEmptyTrack(i);
        currentTrack.addStartMargin(gutter);
      }
    }
  }

  public int getFirstMatching(SizingRule rule) {
    // Returns -1 for an empty list or when no track matches.
    if (isEmpty()) {
      return -1;
    }
    return computeRuleIndexes(rule)[0];
  }

  public int getNextMatching(int indexAfter, SizingRule rule) {
    // Returns the first match strictly after indexAfter. Gives -1 for a negative index, for the
    // last index, or when no later track matches.
    if (indexAfter < 0 || isEmpty()) {
      return -1;
    }
    int[] indexes = computeRuleIndexes(rule);
    return indexAfter < indexes.length - 1
            ? indexes[indexAfter + 1]
            : -1;
  }

  private float getTrackLimit(GridTrack trackAt, TrackSize3.FallbackMode fallbackMode) {
    TrackBreadth base = trackAt.getSize().getBreadthFor(fallbackMode);
    float limit = base.resolve(gap);
    // NaN, infinite and non-positive limits count as 0, which keeps the prefix sums finite.
    return limit > 0 && Float.isFinite(limit) ? limit : 0;
  }

  /**
   * Check whether a track matches the requested size classification.
   *
   * @param track candidate track.
   * @param rule rule used to classify the track.
   * @return {@code true} when the track matches; {@code false} otherwise.
   */
  private boolean matchesRule(GridTrack track, SizingRule rule) {
    return switch (rule) {
      case FLEXIBLE_TSF -> track.getSize().isFlexible();
      case INTRINSIC_TSF -> track.getSize().isIntrinsicSize(autoRepeat);
      // A percentage that cannot be resolved counts as auto here.
      case MIN_TSF_AUTO -> track.getSize().getMinBreadth().getResolvedType(autoRepeat) ==
              TrackBreadth.BreadthType.AUTO;
      // A max breadth is non-fixed unless it resolves to a length or percentage. This rule keeps
      // the fit-content argument, so fit-content(100px) is fixed here. The next rule turns it into
      // max-content, so there it is non-fixed.
      case MAX_TSF_NON_FIXED_WITH_FIT_CONTENT -> track.getSize().
              getBreadthFor(TrackSize3.FallbackMode.ALLOW_FIT_CONTENT).
              getResolvedType(autoRepeat) != TrackBreadth.BreadthType.LENGTH_PERCENTAGE;
      case MAX_TSF_NON_FIXED_NO_FIT_CONTENT -> track.getSize().
              getBreadthFor(TrackSize3.FallbackMode.DEFAULT_FALLBACK).
                getResolvedType(autoRepeat) != TrackBreadth.BreadthType.LENGTH_PERCENTAGE;
    };
  }

  private float[] computePrefixSums(int trackCount,TrackSize3.FallbackMode fallbackMode) {
    float[] sums = new float[trackCount+1];
    float sum = 0;
    for (int i = 0; i < trackCount; i++) {
      sum += getTrackLimit(getTrack(i), fallbackMode);
      sums[i+1] = sum;
    }
    return sums;
  }

  /**
   * Find the index of the track that spans a specific position.
   *
   * @param position position along the axis.
   * @param startEdge edge flag passed to the tracks' edge queries.
   * @return index of the spanning track or {@code -(insertion point) - 1} when no such track exists.
   */
  public int findTrackIndex(float position, boolean startEdge) {
    int low = 0;
    // The binary search needs tracks ordered by ascending edges. A position within FloatTolerance
    // of an edge counts as inside the track. A miss returns -(insertion point) - 1, as
    // Arrays.binarySearch does, so the result is negative exactly when no track holds the
    // position.
    int high = this.tracks.length - 1;
    while (low <= high) {
      // The unsigned shift keeps the midpoint correct even if low + high overflows.
      int middle = (low + high) >>> 1;
      GridTrack track = this.tracks[middle];
      if (FloatTolerance.isLessThan(position, track.getEdge(startEdge))) {
        high = middle - 1;
      } else if (FloatTolerance.isGreaterThan(position, track.getOppositeEdge(startEdge))) {
        low = middle + 1;
      } else {
        return middle;
      }
    }
    return -low - 1;
  }

  @Override
  public String toString() {
    StringBuilder result = new StringBuilder();
    result.append(getClass().getSimpleName());
    result.append("[trackCount=");
    result.append(getTrackCount());
    if (getTrackCount() != 0) {
      result.append(", index=[size,baseSize,growthLimit,startPos,endPos]: ");
      for (int i = 0; i < getTrackCount(); i++) {
        result.append(getTrack(i));
        if (i < getTrackCount() - 1) {
          result.append(" ");
        }
      }
    }
    result.append("]");
    return result.toString();
  }
}
