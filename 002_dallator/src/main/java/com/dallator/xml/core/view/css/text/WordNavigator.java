package com.dallator.xml.core.view.css.text;

import com.dallator.util.StringUtils;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.text.TextRange;
import com.dallator.util.textbreak.BreakIteratorFactory;

import java.text.BreakIterator;

/**
 * Word lookups over a ViewCharSequence using a word BreakIterator, converting between text offsets
 * and boundary points.
 */
public class WordNavigator {

  // Members

  private ViewCharSequence text = null;
  private BreakIterator breakIterator = null;
  
  
  // Constructor

  WordNavigator(ViewCharSequence text) {
    this.text = text;
    breakIterator = BreakIteratorFactory.getWordIterator();
  }


  // Public Methods

  /**
   * Returns the word at the position specified by boundary_point.
   * @return the word; Null, if no word could be determined from the given boundary point.
   */
  public String wordTextAt(BoundaryPoint boundary_point) {
    String word = null;
    if (boundary_point != null) {
      int offset = wordOffsetAt(boundary_point);
      // An offset outside the text, including the -32768 "not found" value, gives null.
      if (isInRange(offset)) {
        TextRange tr = nextWord(offset);
        if (tr != null) {
          // The word text runs from the word start to the end of the next word found from there.
          CharSequence cs = text.subSequence(offset, tr.getEnd());
          if (cs != null) {
            word = cs.toString();
          }
        }
      }
    }
    return word;
  }//end wordTextAt()


  /**
   * Returns the offset of the word boundary at the position specified by boundary_point.
   * @param boundary_point  The boundary point to determine the word offset for.
   * @return The word offset; if no word is found, the offset of the boundary point in the text.
   */
  public int wordOffsetAt(BoundaryPoint boundary_point) {
    // If the point cannot be placed, the negative offset is returned unchanged.
    int offset = text.offsetOf(boundary_point);
    if (isInRange(offset)) {
      TextRange tr = StringUtils.findWordAt(text, offset, breakIterator);
      if (tr != null) {
        offset = tr.index;
      }
    }
    return offset;
  }//end wordOffsetAt()

  /**
   * Returns the BoundaryPoint of the start of the word at the position specified by bp.
   * @param bp  The BoundaryPoint to find the word boundary for.
   * @return the BoundaryPoint of the word start.
   */
  public BoundaryPoint wordStartPoint(BoundaryPoint bp) {
    BoundaryPoint bp2 = null;
    int offset = wordOffsetAt(bp);
    // Negative offsets mean the point could not be placed, so null is returned.
    if (offset > -1) {
      bp2 = startPointOfWord(offset);
    }
    return bp2;
  }//end wordStartPoint()


  public TextRange nextWord(int offset) {
    return findWord(offset, true);
  }//end nextWord()


  public TextRange findWord(int offset, boolean forward) {
    TextRange tr = null;
    if (forward) {
      int length = text.length();
      if (offset < length) {
        // Forward search skips whitespace and no-break spaces first; at or past the end no word is
        // returned.
        while (offset < length && StringUtils.isWhitespaceOrNbsp(((AbstractViewSequence)text).charAt(offset))) {
          ++offset;
        }
        tr = StringUtils.findWordAt(text, offset, breakIterator);
      }
    } else {
      if (offset > 0) {
        // Backward search starts at the character before offset; offset 0 yields no word.
        --offset;
        while (offset > 0 && StringUtils.isWhitespaceOrNbsp(((AbstractViewSequence)text).charAt(offset))) {
          --offset;
        }
        tr = StringUtils.findWordAt(text, offset, breakIterator);
      }
    }
    return tr;
  }//end findWord()


  /**
   * Returns the offset of the first character after the word of the given TextRange
   * if it is a delimiter; otherwise returns -1.
   * @param tr  The TextRange containing the word.
   * @param delimiters  A char array with delimiter characters to test for the end of a word.
   * @return The offset of the first character after the word of the given TextRange
   * if it is a delimiter; otherwise returns -1.
   */
  public int delimiterEnd(TextRange tr, char[] delimiters) {
    int retvalue = -1;
    int offset = tr.getEnd();
    // Looks at the character right after the word; a word ending at the text end never has a
    // delimiter.
    if (text.length() >= offset + 1) {
      char endChar = text.charAt(offset);
      for (int i = 0; i < delimiters.length; i++) {
        if (endChar == delimiters[i]) {
          retvalue = offset + 1;
          break;
        }
      }//end for()
    }//end if()
    return retvalue;
  }//end delimiterEnd()


  public BoundaryPoint startPointOfWord(int wordOffset) {
    BoundaryPoint retValue = null;
    TextRange tr = StringUtils.findWordAt(text, wordOffset, breakIterator);
    if (tr != null) {
      retValue = text.startPointAt(tr.index);
    }
    return retValue;
  }

  public BoundaryPoint endPointOfWord(int wordOffset) {
    BoundaryPoint retValue = null;
    TextRange tr = StringUtils.findWordAt(text, wordOffset, breakIterator);
    if (tr != null) {
      retValue = text.startPointAt(tr.getEnd());
    }
    return retValue;
  }//end endPointOfWord()


  public int nextBoundary(int offset) {
    return StringUtils.findNextBreak(text, offset, breakIterator);
  }

  public BoundaryPoint nextBoundaryPoint(BoundaryPoint startPoint) {
    BoundaryPoint retValue = null;
    int offset = nextBoundary(wordOffsetAt(startPoint));
    // A break at offset 0 or a negative result yields null.
    if (offset > 0) {
      retValue = text.startPointAt(offset);
    }
    return retValue;
  }


  public int previousBoundary(int offset) {
    return StringUtils.findPreviousBreak(text, offset, breakIterator);
  }

  public BoundaryPoint boundaryNear(int offset) {
    BoundaryPoint result = null;
    String content = text.toString();

    // Find the nearest previous word break.
    int previous = StringUtils.findPreviousBreak(content, offset, breakIterator);
    TextRange range = StringUtils.findWordAt(content, previous, breakIterator);
    int end = previous;
    // A break one position before offset returns the end point of that character; otherwise the
    // end of the word at the break is used, or the break itself when it is 0 or no word is found.
    if (previous + 1 == offset) {
      // The break lies directly before the offset: use the end point there.
      result = text.endPointAt(previous);
    } else {
      // Otherwise use the end of the word found at the break, unless the break is at 0.
      if (range != null && end != 0) {
        end = range.getEnd();
      }
      result = text.startPointAt(end);
    }

    return result;
  }//end boundaryNear())


  public ViewCharSequence getText() {
    return this.text;
  }

  
  // Private Methods

  private boolean isInRange(int offset) {
    // Without text every offset is out of range.
    return (text != null)
            ? (offset >= 0 && offset < text.length())
            : false;
  }

}//end WordNavigator
