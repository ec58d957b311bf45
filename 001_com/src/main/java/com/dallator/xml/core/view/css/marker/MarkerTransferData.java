package com.dallator.xml.core.view.css.marker;

import com.dallator.xml.core.view.css.text.BoxViewCharSequence;

/**
 * <p>The MarkerTransferData is a package visible helper class used for the exchange of data relevant for annotation.<br>
 * This class is a simple data storage class used to provide all needed data at a glance.
 */
class MarkerTransferData {

  // the char offsets of the transfered annotation
  int viewStart = 0;
  int viewEnd = 0;

  // the indexes to the affected char sequence
  int startIndex = 0;
  int endIndex = 0;

  // the char sequence holding the data
  BoxViewCharSequence sequence = null;

  /**
   * Creates an instance of this class.
   */
  public MarkerTransferData(int viewStart, int viewEnd, BoxViewCharSequence sequence) {
    // Index range equals the view range when the whole view is affected.
    this(viewStart, viewEnd, viewStart, viewEnd, sequence);
  }

  /**
   * Creates an instance of this class.
   */
  public MarkerTransferData(int viewStart, int viewEnd, int startIndex, int endIndex, BoxViewCharSequence sequence) {
    this.viewStart = viewStart;
    this.viewEnd = viewEnd;
    this.startIndex = startIndex;
    this.endIndex = endIndex;
    this.sequence = sequence;
  }

  /**
   * Returns true if this holds valid data or false if not.
   */
  public boolean isValid() {
    // Empty or reversed ranges and negative starts are rejected; the end is not checked against
    // the sequence length.
    return startIndex < endIndex && startIndex >= 0;
  }
}
