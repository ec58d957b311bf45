package com.dallator.xml.core.view.table2;

/**
 * Lays out the rows of one row group as consecutive tracks separated by the shared row gap. A
 * track is positioned when it becomes attached and stays positioned until it is reset.
 */
final class TrackLayout implements Stretcher.Stretchable {

  private final RowGroupBox group;
  private final GridLine[] tracks;
  private final float gap;

  float totalGap = 0f;

  /** Sum of the track sizes, kept in step by the tracks. */
  float totalSize = 0f;

  private float stretch;

  /**
   * Creates an instance.
   */
  public TrackLayout(RowGroupBox rowGroup) {
    this.group = rowGroup;

    int rowCount = rowGroup.getChildCount();
    this.tracks = new GridLine[rowCount];
    this.gap = rowGroup.getTableGrid().getSharedData().getVerticalSpacing();
    // Gaps lie only between tracks. For example, 3 tracks with a gap of 2 give 4, and zero or one
    // track gives 0.
    this.totalGap = tracks.length > 1 ? (tracks.length - 1) * gap : 0f;

    int index = 0;
    TableRow child = rowGroup.getFirstRow();
    while (child != null) {
      tracks[index] = new GridLine(this, index, child);
      index++;
      child = child.getNextRow();
    }
  }

  public RowGroupBox getGroup() {
    return group;
  }

  public int getTrackCount() {
    return tracks.length;
  }

  /**
   * Get track
   *
   * @return <code>null</code> if not available or the index is out of range
   */
  public GridLine getTrack(int index) {
    if ((index >= 0) && (index < getTrackCount())) {
      return tracks[index];
    }
    return null;
  }

  public boolean isEmpty() {
    return getTrackCount() == 0;
  }

  /**
   * The end is exclusive, so a valid range needs 0 <= start < end <= track count. On an empty
   * layout every range is invalid.
   */
  public boolean isInvalidRange(int start, int end) {
    return start < 0
    || end > getTrackCount()
    || end <= start
    || start >= getTrackCount()
    || end <= 0;
  }

  public float getTotalGap() {
    return totalGap;
  }

  /**
   * Measures from the start of the first track to the end of the last one, including the gaps
   * between them. For example, tracks at [0,10] and [12,20] give rangeSize(0, 2) = 20.
   */
  public float rangeSize(int start, int end) {
    // end parameter needs no conversion
    if (isInvalidRange(start, end)) {
      return 0f;
    }
    GridLine startTrack = getTrack(start);
    GridLine endTrack = getTrack(end - 1);
    float width = endTrack.getEndPos() - startTrack.getStartPos();
    return width;
  }

  // ----------------------------------------
  // Interface Stretchable
  // ----------------------------------------

  @Override
  public boolean hasEmptyHeight() {
    return getGroup().isEmptyHeight();
  }

  @Override
  public float getStretchAmount() {
    return this.stretch;
  }

  @Override
  public void addStretch(float delta) {
    this.stretch += delta;
  }

  @Override
  public void finishStretch() {
  }

  // ----------------------------------------
  // Calculation helpers
  // ----------------------------------------

  void setStretch(float newStretch) {
    this.stretch = newStretch;
  }

  float getStretch() {
    return stretch;
  }

  /**
   * Reset all tracks starting from the specified index.
   * The start positions are kept.
   * 
   * @param startIndex the first track to reset
   */
  void resetFrom(int startIndex) {
    // Stops at the first unattached track. layoutFrom attaches tracks strictly in order, so no
    // later track can still be attached.
    for (int i = startIndex; i < tracks.length; i++) {
      GridLine track = tracks[i];
      if (track.attached) {
        track.attached = false;
      } else {
        // current track has not been layouted, so the followers must not be attached as well
        return;
      }
    }
  }

  /**
   * Layout the tracks following the last attached track up to startIndex (including)
   */
  void layoutFrom(int startIndex) {
    // startIndex must be below the track count. The loop walks back to the last attached track and
    // lays out only the tracks after it.
    int lastIndex = startIndex;
    while (lastIndex >= 0) {
      GridLine lastTrack = tracks[lastIndex];
      if (lastTrack.attached) {
        break;
      }
      lastIndex--;
    }
    // Starting at -gap makes the first track start at 0, because -gap + gap = 0.
    float lastEndPos = lastIndex >= 0 ? tracks[lastIndex].endPos : -gap;
    for (int index = lastIndex+1; index <= startIndex; index++) {
      GridLine track = tracks[index];
      float startPos = lastEndPos + gap;
      float endPos = startPos + track.getSize();
      track.startPos = startPos;
      track.endPos = endPos;
      track.attached = true;
      lastEndPos = endPos;
    }
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(getClass().getSimpleName());
    sb.append("[trackCount=");
    sb.append(getTrackCount());
    if (getTrackCount() != 0) {
      sb.append(", index=[size,startPos,endPos]: ");
      for (int i = 0; i < getTrackCount(); i++) {
        sb.append(getTrack(i));
        if (i < getTrackCount() - 1) {
          sb.append(" ");
        }
      }
    }
    sb.append("]");
    return sb.toString();
  }
}
