package com.dallator.xml.core.view.css.text;

import com.dallator.util.dom.BoundaryPoint;
import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.InlineBoxView;
import com.dallator.xml.core.view.css.tablelayout.TextStyle;
import com.dallator.xml.core.view.css.textstyle.StyleApplier;

import org.w3c.dom.Node;
import org.w3c.dom.css.CSSStyleDeclaration;

/**
 * A TextNodeRange represents a sequence of text characters
 * which are part of a DOM text node document structure.
 *
 */
public final class TextNodeRange extends WeakViewSequence {

  /**
   * Lazily filled by toString and cleared by invalidate.
   */
  private String cachedText;

  public TextNodeRange(Box view) {
    super(view);
  }

  @Override
  public void invalidate() {
    super.invalidate();
    cachedText = null;
  }

  /**
   * Returns the boundary point at the specified index within this range.
   * The index is clamped to the range.
   *
   * @param index  Index of the start point.
   * @param before  Passed on to the caret toolkit.
   * @return the requested start point.
   */
  @Override
  BoundaryPoint startPoint(int index, boolean before) {
    InlineBoxView rootBox = (InlineBoxView)boxView();
    int lgth;
    if (index < 0) {
      // Negative indexes are clamped to 0 and large ones to the length.
      index = 0;
    } else {
      lgth = length();
      if (index > lgth) {
        index = lgth;
      }
    }
    // Range indexes are relative to the box's part of the text data; getOrder() is the offset of
    // that part, e.g. order 10 and index 3 give 13.
    int characterOffset = rootBox.getTextData().getOrder();
    index += characterOffset;
    return rootBox.getViewRoot().getCaretToolkit().getBoundaryAt(rootBox, index, before);
  }//end startPoint()

  /**
   * Returns the boundary point at the specified index within this range.
   *
   * @param index  Index to return the end point for.
   * @param before  Passed on to startPoint.
   * @return the requested end point.
   */
  @Override
  BoundaryPoint endPoint(int index, boolean before) {
    return startPoint(index + 1, before);
  }//end endPoint()

  /**
   * Adds the attribute to the given range.
   *
   * @param attributeKey  The key to the attribute
   * @param attributeValue  The value of the attribute
   * @param start  Begin index of range
   * @param end  End index (exclusive)
   * @throws IllegalArgumentException if the start index is greater than the end index
   */
  @Override
  public void addAttributeRange(AttributeKey attributeKey, Object attributeValue, int start, int end) throws
      IllegalArgumentException {
    // Inverted ranges are rejected; only StyleApplier values are stored, other attribute values
    // are ignored.
    if (start > end) {
      throw new IllegalArgumentException("Illegal indices inserted (start index > end index)");
    }
    Box box = boxView();
    if (box != null) {
      if (attributeValue instanceof StyleApplier) {
        // set style
        box.getTextData().getInlineBoxLayout().addStyleRange((StyleApplier)attributeValue, start, end);
      }
    }
  }//end addAttributeRange()

  /**
   * Removes the attribute from the given range.
   *
   * @param attributeKey  The key to the attribute
   * @param attributeValue  The value of the attribute
   * @param start  Begin index of range
   * @param end  End index (exclusive)
   * @throws IllegalArgumentException if the start index is greater than the end index
   */
  @Override
  public void removeAttributeRange(AttributeKey attributeKey, Object attributeValue, int start, int end) {
    if (start > end) {
      throw new IllegalArgumentException("Illegal indices inserted (start index > end index)");
    }
    Box box = boxView();
    if (box != null) {
      if (attributeValue instanceof StyleApplier) {
        // remove style
        box.getTextData().getInlineBoxLayout().removeStyleRange((StyleApplier)attributeValue, start, end);
      }
    }
  }//end removeAttributeRange()

  /**
   * Clears all attributes applied to this range.
   */
  @Override
  public void clearAttributes() {
    Box box = boxView();
    if (box != null) {
      // reset styles
      box.getTextData().getInlineBoxLayout().clearStyles();
    }
  }//end clearAttributes()

  /**
   * Returns this range's text as a String.
   *
   * @see Object#toString()
   */
  @Override
  public final String toString() {
    if (cachedText == null) {
      Box box = boxView();
      // No text while the view is missing or in edit mode.
      if (box != null && !((InlineBoxView)box).isInEditMode()) {
        cachedText = box.getTextData().getTextForDisplay();
      } else cachedText = "";
    }
    return cachedText;
  }

  @Override
  public int offsetOf(BoundaryPoint p) {
    if (p != null) {
      Node pNode = p.getNode();
      BoxView box = (BoxView)boxView();
      if (box != null) {
        TextStyle textData = box.getTextData();
        if (pNode == textData.getCharacterData()) {
          // Maps a DOM offset to a run index and makes it relative to this box; a negative result
          // falls through to the comparison with the box start.
          int index = textData.getRunInfo().indexAt(p.getOffset()) - textData.getOrder();
          if (index >= 0) return index;
        }
        // Points outside the character data clamp to 0 if at or before the box start, to the
        // length if after it, and give -32768 if incomparable.
        switch (p.compareTo(box.getStartBoundaryPoint())) {
          case -1:
          case 0:
            return 0;
          case 1:
            return length();
          default:
            break;
        }
      }
    }
    return -32768;
  }//end offsetOf()


  /**
   * Returns the character at the given index.
   *
   * @param index  An index into the character data
   * @param end
   * @return a single character within this range
   * @see #charAt
   */
  @Override
  char charAtRaw(int index, int end) {
    checkIndex(index, end);
    return toString().charAt(index);
  }

  /**
   * Returns the length of the text.
   */
  @Override
  public int length() {
    return toString().length();
  }

  /**
   * Returns the style applied to this range.
   *
   * @param index  Target index from which to extract style.
   * @param end
   * @return the style at the requested index
   */
  @Override
  CSSStyleDeclaration styleAtRaw(int index, int end) {
    checkIndex(index, end);
    return boxView().getComputedStyle();
  }

  // implementation of abstract methods:
  @Override
  public AbstractViewSequence childAt(int i) {
    return null;
  }

  @Override
  public int childCount() {
    return 0;
  }

  /**
   * Word boundaries are not provided for text node ranges.
   *
   * @param offset  The position to be considered, relative to the start of the range
   * @return always null
   */
  @Override
  public int[] boundaries(int offset) {
    return null;
  }

}//end TextNodeRange
