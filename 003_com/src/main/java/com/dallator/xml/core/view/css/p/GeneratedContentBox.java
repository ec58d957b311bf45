/*
 * Exposes one piece of CSS generated content as a segment of at most one character, computed once
 * from the box's style at construction. Offsets inside it map to caret positions before or after
 * the box: the first half of its length means before, the rest means after. The after side walks
 * the caret toolkit forward past positions that coincide with the box's start. Mapping a position
 * back to an offset gives 0 or 1 for an inline being edited and otherwise defers to
 * NewlineSequence. The segment holds no highlights or children and reports SELF containment.
 */
package com.dallator.xml.core.view.css.p;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.util.css.CssValueUtil;
import com.dallator.util.dom.DomPosition;
import com.dallator.util.dom.NodeUtils;
import com.dallator.util.bidi.BidiProcessor;
import com.dallator.w3c.dom.css.CSSStyleDeclaration;
import com.dallator.w3c.dom.css.CSSValue;
import com.dallator.xml.core.view.css.CaretNavigator;
import com.dallator.xml.core.view.css.CaretPosition;
import com.dallator.xml.core.view.css.InlineBox;
import com.dallator.xml.core.view.css.BlockBox;

import java.awt.geom.Point2D;
import java.util.ArrayList;

import org.w3c.dom.Node;

/**
 *
 * A segment for generated content, holding at most one character.
 *
 */

public final class GeneratedContentBox extends Segment {

  public final static String TEXTLAYER_CONTENT = "-ro-textlayer-content";
  public final static String CONTENT_PROPERTY = CssProperty.CONTENT.toString();

  public static final String SPACE = " ";

  /**
   * Set once at construction; length and charAtInternal read it, and it is at most one character
   * long.
   */
  private String text;

  public GeneratedContentBox(BlockBox anonBox) {
    super(anonBox);
    text = computeContent();
  }

  /**
   * An inline generated box under active editing yields the empty string. Otherwise a qualifying
   * property string is used, and anything else becomes a single space. Longer results keep only
   * their first character, so abc becomes a.
   */
  private String computeContent() {
    String result = null;
    BlockBox anonBox = contentBox();
    // We take the -ro-textlayer-content property - if there is one and it holds an identifier or a string.
    CSSValueImpl content = anonBox.getCSSValue(TEXTLAYER_CONTENT);
    if (anonBox.isDOMROGeneratedContent() && anonBox.isInline() && ((InlineBox) anonBox).isEditingActive()) {
      result = "";
    } else if (CssValueUtil.isNotNumber((CSSValue) content)
        && (content.getPrimitiveType() == 21 || content.getPrimitiveType() == 19)) {
      result = content.getStringValue();
    }
    if (result == null) {
      result = SPACE;
    }
    if (result.length() > 1) {
      result = result.substring(0, 1);
    }
    return result;
  }

  @Override
  public final String toString() {
    return text;
  }

  @Override
  public void appendWithBreaks(StringBuilder target, ArrayList<Integer> indexBuffer) {
    BlockBox anonBox = contentBox();
    // Writes the box's text through the bidi processor rather than the cached character.
    BidiProcessor.appendText(target, anonBox, indexBuffer);
  }

  @Override
  public void addHighlight(Object tag, int start, int end) {
    // Nothing to highlight
  }

  @Override
  public void removeHighlight(Object tag, int start, int end) {
    // Nothing to highlight
  }

  @Override
  public void clearHighlights() {
    // Nothing
  }

  @Override
  DomPosition startBoundary(int index, boolean climb) {
    // Clamps index to the length. With length 1, index 0 maps to the caret point before the box
    // and index 1 to the position after it; with length 0, every index maps before.
    BlockBox anonBox = contentBox();
    int length = length();
    if (index > length) {
      index = length;
    }
    if (index <= (length / 2)) {
      return caretPoint(true, climb);
    } else {
      // Offsets past the middle map to the position after the box.
      boolean outOfFlow = this.hasOutOfFlowSibling(anonBox);
      // While the layouter is busy, and with no out-of-flow sibling, the box's end boundary point
      // is returned without caret navigation.
      if (!outOfFlow && anonBox.getViewRoot().getCSSLayouter().isBusy()) {
        return anonBox.getEndBoundaryPoint();
      }
      CaretNavigator caret = anonBox.getViewRoot().getCaretToolkit();
      Point2D.Float p = caret.getStartPoint(anonBox);
      // Initial
      CaretPosition result = caret.getEndPosition(anonBox);
      if (outOfFlow) {
        // An out-of-flow sibling moves the starting position one caret step further.
        result = nextCaret(anonBox, result);
      }
      // Skip caret positions located at the start point of the box
      CaretPosition tmp = result;
      // If stepping runs out, result keeps the position it held before this loop.
      while (tmp != null && p.equals(tmp.getCaretPoint())) {
        tmp = nextCaret(tmp.getBox(), tmp);
      }
      if (tmp != null) {
        result = tmp;
      }
      return result;
    }
  }

  /**
   * Only generated content can report true. A container with several children whose first and last
   * agree on being generated content reports false without scanning; otherwise any child that is
   * neither generated nor in normal flow makes the result true.
   */
  private boolean hasOutOfFlowSibling(BlockBox anchor) {
    boolean result = false;
    if (anchor.isGeneratedContent()) {
      BlockBox container = anchor.getParent();
      BlockBox first = container.getFirstChild();
      if (container.getChildCount() > 1) {
        if (first.isGeneratedContent() == container.getLastChild()
            .isGeneratedContent()) {
          return false;
        }
      }
      for (BlockBox tmp = first; tmp != null; tmp = tmp.getNextSibling()) {
        if ((!tmp.isGeneratedContent()) && (!tmp.isNormalFlow())) {
          result = true;
          break;
        }
      }
    }
    return result;
  }

  @Override
  DomPosition endBoundary(int index, boolean climb) {
    // One past the offset, so endBoundary(0) with length 1 lands past the middle and maps to the
    // end side.
    return startBoundary(index + 1, climb);
  }

  /**
   * Returns the caret position after caretPoint, trying in order: one character forward inside
   * editable text, offset 0 of a text formatting context sitting at its start, the first child
   * when at the box's start, and the box's end when not yet there. After those it tries the start
   * of the next box after the subtree, and returns null when none remains.
   */
  private CaretPosition nextCaret(BlockBox layoutBox,
      CaretPosition caretPoint) {
    // check for text data
    if (layoutBox.isInline()) {
      Node textNode = caretPoint.getContainer();
      int offset = caretPoint.getOffset();
      if (NodeUtils.isTextOrCDATA(textNode) && layoutBox.hasEditableContent()) {
        // A step is allowed before the last character, but not from offset 0 of an inline being
        // edited.
        if (offset < textNode.getNodeValue().length()
            && (offset != 0 || (!isEmptyInline(layoutBox)))) {
          return new CaretPosition(layoutBox, textNode, offset + 1, null);
        }
      }
      // check for transparent formatting boxes
      else if (layoutBox.isTextFormattingContext() && layoutBox.hasEditableContent()) {
        DomPosition start = layoutBox.getStartBoundaryPoint();
        if (start.equals(caretPoint)) {
          CaretPosition result = new CaretPosition(layoutBox,
              layoutBox.getTextData().getCharacterData(), 0, null);
          // Used only when the new position sorts after the box's start point.
          if (start.compareTo(result) < 0) {
            return result;
          }
        }
      }
    }
    // start position => first child
    if (layoutBox.getStartBoundaryPoint().equals(caretPoint) && layoutBox.hasChildren()) {
      return contentBox().getViewRoot().getCaretToolkit()
          .getStartPosition(layoutBox.getFirstChild());
    }
    if (!layoutBox.getEndBoundaryPoint().equals(caretPoint)) {
      return layoutBox.getViewRoot().getCaretToolkit()
          .getEndPosition(layoutBox);
    }
    // Boxes with children and empty formatting contexts are passed over in document order.
    BlockBox result = layoutBox.iterateNextBoxViewSkipSubtree();
    // Skip boxes with children or empty formatting contexts
    while (result != null
        && (result.hasChildren() || result.isEmptyFormattingContext())) {
      result = result.iterateNextBoxView();
    }
    if (result != null) {
      return contentBox().getViewRoot().getCaretToolkit()
          .getStartPosition(result);
    }
    return null;
  }

  private boolean isEmptyInline(BlockBox layoutBox) {
    return layoutBox.isInline() && ((InlineBox) layoutBox).isEditingActive();
  }

  @Override
  public int indexOfPoint(DomPosition position) {
    if (position == null) {
      return -32768;
    }
    BlockBox anonBox = contentBox();
    if (anonBox.isInline() && ((InlineBox) anonBox).isEditingActive()) {
      // For an inline being edited, a position at or before the box's start maps to 0 and any
      // later one to 1; a -32768 result from compareTo passes through.
      switch (position.compareTo(this.startBoundary(0, false))) {
      case -32768:
        return -32768;
        // before
      case -1:
      case 0:
        return 0; // as if the box starts at offset 0.
      }
      return 1;
    } else {
      if (length() == 0) {
        // An empty box maps every position to 0.
        return 0;
      }
      return NewlineSequence.indexOfPointIn(this, position);
    }
  }

  @Override
  final char charAtInternal(int index, int mode) {
    checkIndex(index, mode);
    return toString().charAt(index);
  }

  @Override
  public final int length() {
    return toString().length();
  }

  @Override
  public int getSegmentCount() {
    // Generated content adds nothing to the segment counts of its composites.
    return 0;
  }

  @Override
  CSSStyleDeclaration styleOf(int offset, int flags) {
    checkIndex(offset, flags);
    BlockBox anonBox = contentBox();
    return anonBox.getComputedStyle();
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
    // SELF makes any composite holding this box report CONTAINS.
    return Containment.SELF;
  }

  @Override
  public boolean containsOffsets(int start, int end) {
    checkIndex(start, end);
    // Always true once checkIndex accepts the offsets.
    return containment() == Containment.SELF;
  }

}
