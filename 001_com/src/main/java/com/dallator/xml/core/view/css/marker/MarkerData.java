package com.dallator.xml.core.view.css.marker;

/**
 * <p>MarkerData is managed by a MarkerHandler.
 */
public interface MarkerData {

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
}
