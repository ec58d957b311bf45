/*
 * Presents the laid-out text of one inline box as a leaf segment and caches that text until reset.
 * Local offsets translate to the box's character data by adding the text data's start offset, and
 * the caret toolkit turns them into DOM boundaries. The reverse lookup maps a DOM offset back
 * through the aligner. Highlights go to the text data's marker renderer, and the segment has no
 * children and no containment.
 */
package com.dallator.xml.core.view.css.p;

import com.dallator.util.dom.DomPosition;
import com.dallator.w3c.dom.css.CSSStyleDeclaration;
import com.dallator.xml.core.view.css.InlineBox;
import com.dallator.xml.core.view.css.BlockBox;

import org.w3c.dom.Node;

/**
 * A segment for the text of an inline box.
 */

public final class TextBox2 extends Segment {

  /**
   * Cached layout text; null means not yet read, and reset clears it so the next toString reloads
   * it.
   */
  private String text;

  @Override
  public void reset() {
    super.reset();
    this.text = null;
  }

  public TextBox2(BlockBox b) {
    super(b);
  }

  /**
   * Clamps offset to the range 0 to length, then adds the text data's start offset: with a start
   * offset of 10, local offset 3 becomes 13 in the character data.
   */
  private DomPosition findPosition(int offset, boolean checkDirection, boolean after) {
    InlineBox box = (InlineBox) contentBox();
    if (offset < 0) {
      offset = 0;
    } else {
      int len = length();
      if (offset > len) {
        offset = len;
      }
    }
    int insertionOffset = box.getTextData().getStartOffset() + offset;
    return box.getViewRoot().getCaretToolkit().findBoundary(box, insertionOffset, checkDirection, after);
  }

  @Override
  DomPosition startBoundary(int offset, boolean checkDirection) {
    return findPosition(offset, checkDirection, false);
  }

  @Override
  DomPosition endBoundary(int offset, boolean checkDirection) {
    // Looks one past the offset with the after flag, so the boundary lies after the character at
    // offset.
    return findPosition(offset + 1, checkDirection, true);
  }

  @Override
  public void addHighlight(Object tag, int start, int end) throws IllegalArgumentException {
    // start equal to end is accepted, while start past end throws; tags that are not a TextStyle
    // are ignored.
    if (start <= end) {
      BlockBox layoutBox = contentBox();

      if (layoutBox != null && tag instanceof com.dallator.xml.core.view.css.textstyle.TextStyle) {
        layoutBox.getTextData().getMarkerRenderer().addRange((com.dallator.xml.core.view.css.textstyle.TextStyle) tag, start, end);
      }
    } else {
      throw new IllegalArgumentException("Illegal indices inserted (start index > end index)");
    }
  }

  @Override
  public void removeHighlight(Object tag, int start, int end) {
    if (start <= end) {
      BlockBox layoutBox = contentBox();

      if (layoutBox != null && tag instanceof com.dallator.xml.core.view.css.textstyle.TextStyle) {
        layoutBox.getTextData().getMarkerRenderer().removeRange((com.dallator.xml.core.view.css.textstyle.TextStyle) tag, start, end);
      }
    } else {
      throw new IllegalArgumentException("Illegal indices inserted (start index > end index)");
    }
  }

  @Override
  public void clearHighlights() {
    BlockBox layoutBox = contentBox();

    if (layoutBox != null) {
      layoutBox.getTextData().getMarkerRenderer().clearRanges();
    }
  }

  @Override
  public final String toString() {
    // An inline under active editing, or a missing box, yields empty text, which is cached like
    // any other.
    if (text == null) {
      BlockBox box = contentBox();
      if (box != null && !((InlineBox) box).isEditingActive()) {
        text = box.getTextData().getLayoutText();
      } else {
        text = "";
      }
    }
    return text;

  }

  @Override
  public int indexOfPoint(DomPosition p) {
    if (p != null) {
      Node container = p.getContainer();
      BlockBox box = contentBox();
      if (box != null) {
        com.dallator.xml.core.view.css.layout.TextStyle textData = box.getTextData();
        if (container == textData.getCharacterData()) {
          // Important: subtract starting offset index:
          int index = textData.getAligner().mapNewToOldChecked(p.getOffset()) - textData.getStartOffset();
          if (index >= 0) {
            return index;
          }

        }
        // Positions in other nodes, or with a negative local index, clamp to 0 at or before the
        // box's start and to the length after it.
        switch (p.compareTo(box.getStartBoundaryPoint())) {
        case -1:
        case 0:
          return 0;
        case 1:
          return length();
        }
      }
    }
    // Reached with a null position, no box, or a compareTo result outside -1 to 1.
    return -32768;
  }

  @Override
  char charAtInternal(int offset, int mode) {
    checkIndex(offset, mode);
    return toString().charAt(offset);
  }

  @Override
  public int length() {
    return toString().length();
  }

  @Override
  CSSStyleDeclaration styleOf(int offset, int flags) {
    checkIndex(offset, flags);
    BlockBox box = contentBox();
    return box.getComputedStyle();
  }

  @Override
  public Fragment childAt(int i) {
    return null;
  }

  @Override
  public int childCount() {
    return 0;
  }

  @Override
  public int[] breakPositions(int offset) {
    return null;
  }

  @Override
  public boolean isInlineContext() {
    return false;
  }

  @Override
  public Containment containment() {
    // NONE leaves a composite that holds only text segments at NONE as well.
    return Containment.NONE;
  }

  @Override
  boolean containsOffsets(int start, int end) {
    checkIndex(start, end);
    return false;
  }

}
