package com.dallator.xml.core.view.css.marker;

/**
 * <p>MarkerData is managed by a MarkerHandler.
 */
public interface MarkerData extends MarkerSpan {

  /**
   * Returns the start offset of this marker.
   */
  public int getStartOffset();

  /**
   * Returns the length of this marker.
   */
  public int getLength();

  /**
   * Returns the former start offset of this marker.
   * <br>* Only needed, if the reason for a MarkerChangeEvent is REASON_CHANGED.<br>
   */
  public int getFormerStartOffset();

  /**
   * Returns the former length of this marker.<br>
   * Only needed, if the reason for a MarkerChangeEvent is REASON_CHANGED.<br>
   */
  public int getFormerLength();

  /**
   * Indicates if this marker has changed.
   */
  public boolean hasChanged();

  // The root's marker span under the data's names: start and length, and the former start and
  // length as the range cleared before the span is painted again.

  @Override
  default int getStart() {
    return getStartOffset();
  }

  @Override
  default int getEnd() {
    return getStartOffset() + getLength();
  }

  @Override
  default int getAltStart() {
    return getFormerStartOffset();
  }

  @Override
  default int getAltEnd() {
    return getFormerStartOffset() + getFormerLength();
  }

  @Override
  default boolean isForward() {
    return true;
  }
}
