package com.dallator.xml.core.view.css.marker;

import com.dallator.xml.core.view.css.p.Segment;

class MatchSegment {


  int segmentStart = 0;
  int segmentEnd = 0;
  int matchStart = 0;
  int matchEnd = 0;
  Segment text = null;
 
  /**
   * Without explicit match bounds the whole segment counts as matched.
   */
  public MatchSegment(int _segmentStart,
      int _segmentEnd,
      Segment _text) {
      this(_segmentStart, _segmentEnd, _segmentStart,_segmentEnd, _text);
  }

  public MatchSegment(int _segmentStart,
      int _segmentEnd,
      int _matchStart,
      int _matchEnd,
      Segment _text) {
    segmentStart = _segmentStart;
    segmentEnd = _segmentEnd;
    matchStart = _matchStart;
    matchEnd = _matchEnd;
    text = _text;
  }
  
  /**
   * Returns true if this match actually contains a paintable
   * match range, and false if the selection covers nothing 
   * of the sub-range of this Segment.
   */
  public boolean hasMatch() {    
        // A match counts only with a non-negative start strictly before its end.
        return ( (matchStart < matchEnd) && matchStart >= 0 );
  }
}
