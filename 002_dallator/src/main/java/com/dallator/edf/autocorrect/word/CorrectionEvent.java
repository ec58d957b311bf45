/*
 * Holds what a listener needs to correct one word: the editor kit, the word's start point, its
 * span and a trigger span, all given to the constructor. The end point and caret ranges are set
 * afterwards through package-private setters, which the corrector fills from the caret's dot and
 * selection list before dispatching.
 */
package com.dallator.edf.autocorrect.word;

import com.dallator.editor.XMLEditorKit;
import com.dallator.util.ObjectUtils;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.CaretRange;
import com.dallator.util.text.TextRange;

public class CorrectionEvent
    extends TriggerEvent {

  private TextRange wordSpan = null;
  /**
   * Runs from the word start up to the caret, so it can include the typed trigger text; a word at
   * block index 3 of length 3 with the caret at 7 gives index 3 plus the block's start offset,
   * count 4.
   */
  private TextRange triggerSpan;

  private BoundaryPoint wordStart;
  private BoundaryPoint endPoint;
  private CaretRange[] ranges;


  public CorrectionEvent(XMLEditorKit kit,
                         BoundaryPoint wordStart,
                         TextRange wordSpan,
                         TextRange triggerSpan) {
    super(kit);
    this.wordStart = wordStart;
    this.wordSpan = wordSpan;
    this.triggerSpan = triggerSpan;
  }

  void setEndPoint(BoundaryPoint endPoint) {
    this.endPoint = endPoint;
  }
  void setRanges(CaretRange[] ranges) {
    this.ranges = ranges;
  }

  public BoundaryPoint getEndPoint() {
    return endPoint;
  }
  public TextRange getWordSpan() {
    return wordSpan;
  }

  public BoundaryPoint getWordStart() {
    return wordStart;
  }

  public TextRange getTriggerSpan() {
    return triggerSpan;
  }

  public CaretRange[] getRanges() {
    return ranges;
  }

  @Override
  public String toString() {
    StringBuffer s = new StringBuffer();

    s.append(ObjectUtils.getClassSimpleName(getClass()));
    s.append("@").append(hashCode());
    if (isConsumed()) {
      s.append(" [consumed]");
    } else {
      s.append("[unconsumed]");
    }

    // Reads wordStart and both spans directly, so all three must be non-null here.
    s.append(" : ");
    s.append("word range [container=");
    s.append(wordStart.getContainer());
    s.append(", offset=");
    s.append(wordStart.getOffset());
    s.append("], ");

    TextRange wordSpan = getWordSpan();
    s.append("word span [index=");
    s.append(wordSpan.index);
    s.append(", count=");
    s.append(wordSpan.count);
    s.append("], ");

    TextRange triggerSpan = getTriggerSpan();
    s.append("word with trigger characters span [index=");
    s.append(triggerSpan.index);
    s.append(", count=");
    s.append(triggerSpan.count);
    s.append("]");

    return s.toString();

  }
}
