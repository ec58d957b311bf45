/*
 * Finds the word that covers a given boundary point in a view character sequence and records its
 * span, its text and the boundary points just before and after it. Call init after construction:
 * until it succeeds, the index getters return -1, the point and text getters return null, and
 * isAnalyzed is false. Subclasses can change how the word is read or ended by overriding analyze,
 * finalizeAnalysis and getNextCheckPoint.
 */
package com.dallator.edf.spellcheck;

import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.text.Span;
import com.dallator.xml.core.view.css.text.AbstractViewCharSequence;
import com.dallator.xml.core.view.css.text.ViewCharSequence;
import com.dallator.xml.core.view.css.text.ViewCharSequenceTools;

class Word {

  protected BoundaryPoint originalPosition;
  protected ViewCharSequence viewCharSequence;

  /**
   * Stays -1 until init maps originalPosition to an index in the sequence.
   */
  protected int originalIndex = -1;
  protected BoundaryPoint startPoint = null;
  protected BoundaryPoint endPoint = null;

  protected Span span = null;

  protected String wordString = null;
  
  protected boolean analyzed = false;

  public Word(BoundaryPoint originalPosition, ViewCharSequence viewCharSequence) {
    this.originalPosition = originalPosition;
    this.viewCharSequence = viewCharSequence;
  }

  /**
   * Maps the point to its first index and asks the sequence tools for the word span there. Start
   * and end points are set only when both the index and the span start fall in [0, length).
   * Analysis runs only when both points were found. The cast means the sequence must be an
   * AbstractViewCharSequence.
   */
  public void init() {
    if (originalPosition != null && viewCharSequence != null) {
      this.originalIndex = viewCharSequence.getFirstIndexForBoundaryPoint(originalPosition);

      if (originalIndex >= 0 && originalIndex < viewCharSequence.length()) {
 
        span = ((AbstractViewCharSequence) viewCharSequence).getTools().getWordSpanAt(originalIndex);
        
        if (span != null && span.index >= 0 && span.index < viewCharSequence.length()) {
          this.startPoint = viewCharSequence.getBoundaryPointBefore(span.index);
          // The end is the boundary point after the span's end, taken through the overridable
          // getNextCheckPoint.
          this.endPoint = getNextCheckPoint(span);
        }
      }
    }

    if (startPoint != null && endPoint != null) {
      analyze();
      finalizeAnalysis();
    }
  }

  protected void analyze() {
    this.wordString = viewCharSequence.subSequence(span.index, span.getEnd()).toString();
  }

  protected void finalizeAnalysis() {
    // A zero-length span never counts as analyzed, even when both points and the text exist.
    if (startPoint != null && endPoint != null && wordString != null && span.count > 0) {
      analyzed = true;
    }
  }
  
  protected BoundaryPoint getNextCheckPoint(Span span) {
    return viewCharSequence.getBoundaryPointAfter(span.getEnd());
  }

  public BoundaryPoint getOriginalPoint() {
    return originalPosition;
  }

  public int getOriginalIndex() {
    return originalIndex;
  }

  public BoundaryPoint getStartPoint() {
    return startPoint;
  }

  public BoundaryPoint getEndPoint() {
    return endPoint;
  }

  public int getStartIndex() {
    if (span == null) {
      return -1; 
    }
    return span.index;
  }

  public int getEndIndex() {
    if (span == null) {
      return -1; 
    }
    return span.getEnd();
  }

  public Span getSpan() {
    return span;
  }

  public String getWordString() {
    return wordString;
  }


  /**
   * The tools give an end index past the span, extended by the given token characters, or -1,
   * which yields null. The text always starts at the span start, so init must have set span first.
   */
  public String getWordStringExtended(char[] tokens) {

    ViewCharSequenceTools t = ((AbstractViewCharSequence) viewCharSequence).getTools();
    int extendedWordSpanEnd = t.getExtendedWordSpanEnd(span, tokens);
    
    if (extendedWordSpanEnd == -1) {
      return null;
    }
    
    return viewCharSequence.subSequence(span.index, extendedWordSpanEnd).toString();
  }

  
  public boolean isAnalyzed() {
    return analyzed;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("Word [");
    sb.append(hashCode());
    sb.append("] ");
    sb.append(" String [");
    sb.append(wordString);
    sb.append("]");

    return sb.toString();
  }
}
