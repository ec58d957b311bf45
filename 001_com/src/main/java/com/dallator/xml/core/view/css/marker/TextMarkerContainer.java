package com.dallator.xml.core.view.css.marker;

/**
 * <p>A TextMarkerContainer holds the start and end offsets of text marker in non-overlapping ranges.<br>
 * The TextMarkerContainer merges overlapping and adjacent ranges when added a new marker.
 */
public class TextMarkerContainer {

  /**
   * The number of valid entries in the list.
   */
  private int count = 0;
  /**
   * The start offsets of the marker in the list.
   */
  private int[] starts = null;
  /**
   * The end offsets of the marker in the list.
   */
  private int[] ends = null;

  /**
   * Creates a new and empty TextMarkerContainer.
   */
  public TextMarkerContainer() {
    // Starts with ten slots, filled with -1.
    resizeArrays(10);
  }

  /**
   * Adds a new text marker to this list.<br>
   * If the added marker overlapping or adjacent the marker list, the marker list will be adjusted accordingly.
   *
   * @param start the start offset of the added marker
   * @param end the end offset of the added marker
   * @return true if the container was changed, false if not
   */
  public boolean add(int start, int end) {

    // there can be no negative offsets
    if (isInvalidRange(start, end)) {
      return false;
    }

    // if empty, it is easy
    if (isEmpty()) {
      return addFirst(start, end);
    }

    int startIdx = findIndex(start);
    int endIdx   = findIndex(end);

    // Equal indexes mean no existing start lies strictly between start and end, so at most the
    // preceding range and the one at the index can touch it.
    if (startIdx == endIdx) {
      assert startIdx == count || start < starts[startIdx];
      return extendRange(start, end, startIdx);
    } else {
      assert startIdx < endIdx;
      return mergeSpanning(start, end, startIdx, endIdx);
    }
  }

  // Adds the first entry to this container.
  private boolean addFirst(int start, int end) {
    starts[0] = start;
    ends[0]   = end;
    count++;
    return true;
  }

  // Extends start and end offset for marker at specified index position.
  private boolean extendRange(int start, int end, int startIdx) {

    boolean hasChanged = false;
    boolean startIsNeeded = true;

    // The new range touches or overlaps the previous one, so they merge into one; a range fully
    // inside it changes nothing.
    if ((startIdx > 0) && (start <= ends[startIdx - 1])) {

      // adjust start to one when there are preceeding markers
      if (end > ends[startIdx - 1]) {
        // end not contained in preceeding marker
        start       = starts[startIdx - 1];
        ends[startIdx - 1] = end;
        hasChanged  = true;
        startIsNeeded = false;
      } else {
        return hasChanged;
      }
    }

    if (startIdx == count) {

      // append to last
      if (startIsNeeded) {
        insertAt(startIdx, start, end);
        hasChanged = true;
      }
    } else if (end == starts[startIdx]) {

      // to empty position or after preceeding marker
      if (startIsNeeded) {
        starts[startIdx] = start;
        hasChanged = true;
      } else {
        ends[startIdx - 1] = ends[startIdx];
        removeAt(startIdx);
        hasChanged = true;
      }
    } else {
      assert end < starts[startIdx];
      if (startIsNeeded) {
        insertAt(startIdx, start, end);
        hasChanged = true;
      }
    }
    return hasChanged;
  }

  // Merges a new maker overlapping previous and next entry.
  private boolean mergeSpanning(int start, int end, int startIdx, int endIdx) {

    boolean hasChanged = false;
    int idx;
    boolean startIsSet = false;

    // remove if possible
    for (idx = startIdx ; idx < endIdx - 1 ; idx++) {
      removeAt(startIdx);
      hasChanged = true;
    }

    endIdx = startIdx + 1;
    startIsSet = false;

    // start in existing marker ?
    if (startIdx > 0) {
      if (start < starts[startIdx]) {
        // Touching or overlapping the previous range merges them, shifting the working index down
        // by one.
        if (start <= ends[startIdx - 1]) {
          start = starts[startIdx - 1];
          // adjust preceding end
          ends[startIdx - 1] = ends[startIdx];
          
          // adjust position
          removeAt(startIdx);
          startIdx--;
          endIdx--;
          hasChanged = true;
        } else {
          startIsSet = true;
        }
      } else {
        assert start == starts[startIdx];
      }
    } else {
      startIsSet = true;
    }

    if (startIsSet && starts[startIdx] > start) {
      starts[startIdx] = start;
      hasChanged = true;
    }

    // end in existing marker ?
    if (endIdx == count) {
      if (ends[startIdx] < end) {
        ends[startIdx] = end;
        hasChanged = true;
      }
    } else if (end == starts[endIdx]) {
      ends[startIdx] = ends[endIdx];
      removeAt(endIdx);
      hasChanged = true;
    } else {
      assert end < starts[endIdx];
      if (ends[startIdx] < end) {
        ends[startIdx] = end;
        hasChanged = true;
      }
    }

    return hasChanged;
  }

  /**
   * Removes a marker with the specified start and end offset from the list.<br>
   * If the marker made holes in the existing markers, the list will be adjusted accordingly.
   *
   * @param start the start offset of the removed marker
   * @param end the end offset of the removed marker
   */
  public boolean remove(int start, int end) {

    if (isEmpty()) {
      return false;
    }

    int startIdx = findIndex(start);
    int endIdx = findIndex(end);

    // Both ends fall in the same gap, so only the previous range can be cut.
    if (startIdx == endIdx) {
      // all within one range, find preceeding start if start is outside
      return removeFromIndex(start, end, startIdx);

    } else {
      // remove spans multiple ranges
      assert startIdx < endIdx;
      return removeSpanning(start, end, startIdx, endIdx);
    }
  }

  private boolean removeFromIndex(int start, int end, int startIdx) {

    if (startIdx < count) {

      // start must be inside range, only trim previous
      if (start < starts[startIdx]) {
        if (startIdx > 0) {
          return trimPrevious(start, end, startIdx);
        }
      } else {
        // trim current end
        assert start == starts[startIdx];
      }
    } else {
      // appended
      return trimPrevious(start, end, startIdx);
    }

    return false;
  }


  private boolean trimPrevious(int start, int end, int startIdx) {

    // Cutting out the middle splits the previous range in two; e.g. [2,10[ minus [4,6[ gives [2,4[
    // and [6,10[.
    if (start < ends[startIdx - 1]) {
      // start inside previous range

      if (end < ends[startIdx - 1]) {

        int newStart = end;
        int newEnd = ends[startIdx - 1];
        int previousEnd = start;

        insertAt(startIdx, newStart, newEnd);

        ends[startIdx - 1] = previousEnd;
        return true;

      } else if (end >= ends[startIdx - 1]) {

        int newEnd = start;
        ends[startIdx - 1] = newEnd;
        return true;
      }
    }

    return false;
  }

  private boolean removeSpanning(int start, int end, int startIdx, int endIdx) {

    int idx;
    // Trims the range before startIdx first; the loop below then drops whole ranges in between.
    removeFromIndex(start, end, startIdx);

    // remove if possible
    for (idx = startIdx ; idx < endIdx - 1 ; idx++) {
      removeAt(startIdx);
      final boolean hasChanged = true;
    }

    endIdx = startIdx + 1;

    // adjust end in last overlapping marker, only if there is an end start which is not end point
    // or if end point is less then the end of the last marker, meaning we only need to adjust start
    // of next marker
    if ((endIdx < count && end == starts[endIdx]) || end >= ends[startIdx]) {

      // no hole, remove next and return
      removeAt(startIdx);
      return true;
    } else {

      // end is still existing
      assert endIdx == count || end < starts[endIdx];

      // hole, so adjusted start
      assert end < ends[startIdx];
      starts[startIdx] = end;
      return true;
    }
  }

  /**
   * Removes all markers from this list.
   */
  public void clear() {
    // Capacity shrinks to one; makeRoom grows it again as needed.
    starts    = new int[]{ -1};
    ends      = new int[]{ -1};
    count     = 0;
  }

  /**
   * Finds the shift-index where shifting from the last entry onwards will suffice to
   * insert an object with the specified range while keeping the entries in order.<br>
   * If the specified range is already existing, the index of this already existing range will be returned.
   *
   * @param charIdx the start offset of the new marker
   * @return the shift-index to use for an array shift
   */
  public int findIndex(int charIdx) {

    // easy, charIdx is lowest
    if (count == 0 || charIdx < starts[0]) {
      return 0;
    }

    // easy, charIdx is highest
    if (charIdx > starts[count - 1]) {
      return count;
    }

    int lo = 0;
    int hi = count;
    int st = -1;

    // binary search
    while (lo < hi) {

      int mid = lo + (hi - lo) / 2;
      assert mid < count;
      st = starts[mid];

      if (charIdx > st) {

        lo = mid + 1;
      } else if (charIdx < st) {

        // check if within previous range
        if (mid > 0 && charIdx > starts[mid - 1]) {
          return mid;
        }

        hi = mid -1;
      } else {
        // equal start
        return mid;
      }
    }
    return lo;
  }

  /**
   * Returns the index of the first marker related to the specified position.
   */
  public int findFirstRelatedMarker(int position) {
    int idx = findIndex(position);
    // if the position is inside a marker, we must go back, if possible, to collect all markers related to this position
    if (idx > 0 && getMarkerEnd(idx - 1) >= position) {
      idx--;
    }
    return idx;
  }

  /**
   * Returns the index of the last marker related to the specified position.
   */
  public int findLastRelatedMarker(int position) {
    int idx = findIndex(position);
    // Clamps to the last marker; with an empty container this yields -1.
    if (idx >= count) {
      idx = count - 1;
    }
    return idx;
  }

  /**
   * Returns the start offset of the marker at the specified index.
   */
  public int getMarkerStart(int idx)
    throws IndexOutOfBoundsException {

    if (idx >= 0 && idx < count) {
      return starts[idx];
    } else {
      throw new IndexOutOfBoundsException();
    }
  }

  /**
   * Returns the end offset of the marker at the specified index.
   */
  public int getMarkerEnd(int idx)
    throws IndexOutOfBoundsException {

    if (idx >= 0 && idx < count) {
      return ends[idx];
    } else {
      throw new IndexOutOfBoundsException();
    }
  }

  /**
   * Returns the number of markers in the list.
   */
  public int size() {
    return count;
  }

  /**
   * Indicates if any entries are in this list at all.
   */
  public boolean isEmpty() {
    return count == 0;
  }

  // Inserts a new element at specified idx
  private void insertAt(int idx, int start, int end) {
    makeRoom(idx);
    starts[idx] = start;
    ends[idx] = end;
    count++;
  }

  // Removes the element at specified idx
  private void removeAt(int idx) {
    shiftEntriesDown(idx);
    count--;
  }

  /**
   * Resizes the arrays, copying the existing entries and filling the rest with -1.
   */
  private void resizeArrays(int size) {

    int[] newStarts = new int[size];
    int[] newEnds = new int[size];

    for (int i1 = 0 ; i1 < newStarts.length ; i1++) {
      if (starts == null || i1 >= starts.length) {
        newStarts[i1] = -1;
        newEnds[i1] = -1;
      } else {
        newStarts[i1] = starts[i1];
        newEnds[i1] = ends[i1];
      }
    }
    starts = newStarts;
    ends = newEnds;
  }

  /**
   * The arrays grow by 50% when needed, using resize.
   */
  private void makeRoom(int shiftIndex) {

    if (count >= starts.length) {
      // Grows by half, rounded up; e.g. 10 becomes 15, and 1 becomes 2.
      resizeArrays((int)Math.ceil(starts.length * 1.5));
    }

    // shift end elements upwards
    for (int i1 = starts.length - 1 ; i1 > shiftIndex ; i1--) {
      starts[i1] = starts[i1 - 1];
      ends[i1] = ends[i1 - 1];
    }

    starts[shiftIndex] = -1;
    ends[shiftIndex] = -1;
  }

  /**
   * Shifts entries above the shift index down by one.
   * Overwrites existing element at specified shift index.
   */
  private void shiftEntriesDown(int shiftIndex) {

    // shift end elements downwards
    for (int i1 = shiftIndex ; i1 < starts.length - 1 ; i1++) {
      starts[i1] = starts[i1 + 1];
      ends[i1] = ends[i1 + 1];
    }

    // The top slot is reset to -1 so unused slots stay marked as empty.
    starts[starts.length - 1] = -1;
    ends[starts.length - 1] = -1;
  }

  private boolean isInvalidRange(int start, int end) {
    return start >= end || start < 0 || end < 0;
  }

  @Override
  public String toString() {
    final StringBuilder builder = new StringBuilder();
    builder.append(getClass().getSimpleName());
    builder.append("[");
    builder.append(hashCode());
    builder.append("] = {");
    for (int i = 0 ; i < count ; i++) {
      builder.append("[");
      builder.append(starts[i]);
      builder.append(", ");
      builder.append(ends[i]);
      builder.append("[");
      if (i < starts.length - 1) {
        builder.append(", ");
      }
    }
    builder.append(" }, size = ");
    builder.append(count);
    return builder.toString();
  }
}
