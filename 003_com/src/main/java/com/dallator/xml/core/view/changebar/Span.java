/*
 * Mutable vertical interval ordered by end, then by start, and stored in the TreeSet inside
 * SpanSet. SpanSet copies spans through the copy constructor and trims their ends in place.
 */
package com.dallator.xml.core.view.changebar;

import java.util.Objects;

class Span implements Comparable<Span> {
    float start;
    float end;
    
    public Span(float start, float end) {
      this.start = start;
      this.end = end;
    }
    
    public Span(Span copyFrom) {
        start = copyFrom.start;
        end = copyFrom.end;
    }

    public float getLength() {
        return end - start;
    }
  
    @Override
    public int compareTo(Span other) {
      // Signum rounds each difference to −1, 0 or 1. Example: ends 10 and 12 give −1; equal ends
      // fall back to comparing starts.
      if (end == other.end) return Math.round(Math.signum(start - other.start));
      return Math.round(Math.signum(end - other.end));
    }

    @Override
    public int hashCode() {
      return Objects.hash(end, start);
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (obj == null) {
        return false;
      }
      if (getClass() != obj.getClass()) {
        return false;
      }
      Span other = (Span) obj;
      // Bitwise float comparison matches the hash, so spans that compare equal also hash equally.
      return Float.floatToIntBits(end) == Float.floatToIntBits(other.end) &&
         Float.floatToIntBits(start) == Float.floatToIntBits(other.start);
    }
}
