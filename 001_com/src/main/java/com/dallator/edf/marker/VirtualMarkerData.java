package com.dallator.edf.marker;

import com.dallator.xml.core.view.css.marker.MarkerData;

/**
 * Implementation of a MarkerData used for 'virtual' markers.
 * <p/>
 * A virtual marker is one that defines a rather logical range of contents.
 * It is applied on a certain area of textual contents identified by the
 * offset to the first character of this range of contents and the number
 * of characters that are related to this virtual marker.
 * <p/>
 *
 * @see VirtualMarkerAdaptionListener
 * @see AbstractVirtualMarkerHandler
 */
public class VirtualMarkerData implements MarkerData, Comparable {

   /**
    * Offsets count characters within the text of a single node; the end is startOffset + length.
    */
   private int startOffset;
   private int length;

   /**
    * The former values keep the state from before the most recent change, so hasChanged() reports
    * only that one change.
    */
   private int formerStartOffset;
   private int formerLength;

   /**
    * A marker always covers at least one character at a non-negative offset; zero length is
    * rejected too, although the message says "< 0".
    */
   public VirtualMarkerData(int startOffset, int length) throws IllegalArgumentException {
     if (startOffset < 0) {
        throw new IllegalArgumentException("Illegal virtual marker offset (offset < 0)");
     }
     if (length < 1) {
        throw new IllegalArgumentException("Illegal virtual marker length (length < 0)");
     }
     this.startOffset = startOffset;
     this.length = length;

     // Former equals current at construction, so a new marker reports hasChanged() as false.
     this.formerStartOffset = startOffset;
     this.formerLength = length;
  }


  /**
   * Returns the number of characters that belong to
   * this virtual marker.
   * @return The number of characters.
   */
  public int getLength() {
    return length;
  }

   /**
    * Returns the character offset at which this marker
    * starts. The end of this marker is start offset +
    * marker length.
    * @return The offset.
    */
   public int getStartOffset() {
     return startOffset;
   }

  /**
    * Returns the number of characters that had belonged to
    * this virtual marker. This information is only useful
    * after the length has been changed.
    * @return The former number of characters.
    */
   public int getFormerLength() {
     return formerLength;
   }

   /**
    * Returns the character offset, at which this marker
    * had been started. The end of this marker was former start offset +
    * former marker length. This information is only useful
    * after the start offset has been changed.
    * @return The offset.
    */
   public int getFormerStartOffset() {
     return formerStartOffset;
   }

  /**
   * Sets the new number of charcaters.
   * @param newLength The number of charcaters.
   */
  public void changeLength(int newLength) {
    changeWhole(newLength, startOffset);
  }

  /**
    * Sets the new start offset.
    * @param newOffset The character offset.
    */
   public void changeOffset(int newOffset) {
     changeWhole(length, newOffset);
   }

  /**
   * Sets both values.
   * @param length The number of characters.
   * @param startOffset The offset of the start of this marker.
   */
  public void changeWhole(int length, int startOffset) {
    // The previous values must be saved before the assignments below, or they are lost.
    this.formerLength = this.length;
    this.formerStartOffset = this.startOffset;
    this.length = length;
    this.startOffset = startOffset;
  }

  public boolean hasChanged() {
    return startOffset != formerStartOffset || length != formerLength;
  }

  /**
   * Equality compares only offset and length; the former values are ignored.
   */
  public boolean equals(Object obj) {

    if (obj instanceof VirtualMarkerData) {
      VirtualMarkerData markerData = (VirtualMarkerData) obj;
      return markerData.getLength() == this.length && markerData.getStartOffset() == this.startOffset;
    } else {
      return false;
    }
  }

  public int hashCode() {
    return 31 * startOffset + length;
  }

  public String toString() {
    return "[o:" + startOffset + ", l:" + length + "]-[" +hashCode()+"]";
  }

   /**
    * Ordering uses only the start offset, so two markers of different length at the same offset
    * compare as 0 while not being equal.
    */
   public int compareTo(Object obj) {
      if (obj instanceof VirtualMarkerData) {
         VirtualMarkerData markerData = (VirtualMarkerData) obj;
         int otherOffset = markerData.getStartOffset();

         if (this.startOffset < otherOffset) {
            return -1;
         } else if (this.startOffset > otherOffset) {
            return 1;
         } else {
            return 0;
         }
      } else {

         // Objects of other types compare as equal in order.
         return 0;
      }
   }
}
