package com.dallator.xml.core.view.css.text;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DomUtil;
import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.CaretNavigator;
import com.dallator.xml.core.view.css.CaretPosition;
import com.dallator.xml.core.view.css.InlineBoxView;

import java.awt.Point;
import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.css.CSSPrimitiveValue;
import org.w3c.dom.css.CSSStyleDeclaration;

/**
 * Text range for a box whose text is produced by CSS rather than taken from the DOM; its text is
 * at most one character and is fixed when the range is built.
 */
public final class GeneratedTextRange extends WeakViewSequence {

  public static final String TEXTLAYER_CONTENT_NAME = "-ro-textlayer-content";
  public static final String PROPERTY_FUNCTION_NAME = "property";
  public static final String DEFAULT_CONTENT_PROPERTY = "content";
  public static final String SPACE = " ";
  private String cachedText = null;

  public GeneratedTextRange(Box view) {
    super(view);
    // Computed once here; toString, length and charAtRaw all read this cached value, so later
    // style changes are not seen by this instance.
    cachedText = computeText();
  }

  private String computeText() {
    String result = null;
    BoxView view = (BoxView)boxView();
    CSSValueImpl value = view.getCSSValue(TEXTLAYER_CONTENT_NAME);
    // An inline generated-content box in edit mode contributes no text, so the range has length 0.
    if (view.isDOMROGeneratedContent()
        && view instanceof InlineBoxView
        && ((InlineBoxView)view).isInEditMode()) {
      result = "";
    } else if (value != null) {
      switch (value.getPrimitiveType()) {
        case CSSPrimitiveValue.CSS_STRING:
        case CSSPrimitiveValue.CSS_IDENT:
          result = value.getStringValue();
          break;

        // property(<name>) reference
        case 32767:
          if (value.getStringValue().equalsIgnoreCase(PROPERTY_FUNCTION_NAME)) {
            String property = value.getParameterString(0);
            if (property == null) {
              // property() without an argument reads the "content" property.
              property = DEFAULT_CONTENT_PROPERTY;
            }
            // get the value of the property
            CSSValueImpl value2 = view.getCSSValue(property);
            if (value2 != null) {
              result = value2.getStringValue();
            }
          }
          break;

      }//end switch
    }//end if
    // Any case that produced no text (no value, other types, an unknown function, a missing
    // property) becomes a single space, so the range never has a null text.
    if (result == null) {
      result = SPACE;
    }
    // select just the first character
    if (result.length() > 1) {
      result = result.substring(0, 1);
    }
    return result;
  }//end computeText()

  /**
   * Returns this range's text as a String.
   *
   * @see java.lang.Object#toString()
   */
  @Override
  public final String toString() {
    return cachedText;
  }

  /**
   * Appends this range's text into an existing StringBuffer.
   *
   * @param target  The buffer into which the text should be appended. Must not be Null.
   */
  @Override
  public void appendTo(StringBuffer target, ArrayList pEmbeddingSpots) {
    Box view = boxView();
    // Appends the cached text, so the appended length matches length();
    // replaced elements and other boxes append one space.
    if (!view.isReplacedElement() && (view.isContentGeneratedText())) {
      target.append(toString());
    } else {
      target.append(' ');
    }
  }//end appendTo()

  /**
   * Adds the attribute to the given range. Does nothing for generated text.
   *
   * @param attributeKey  The key to the attribute
   * @param attributeValue  The value of the attribute
   * @param start  Begin index of range
   * @param end  End index (exclusive)
   */
  @Override
  public void addAttributeRange(AttributeKey attributeKey, Object attributeValue, int start, int end) {}

  /**
   * Removes the attribute from the given range. Does nothing for generated text.
   *
   * @param attributeKey  The key to the attribute
   * @param attributeValue  The value of the attribute
   * @param start  Begin index of range
   * @param end  End index (exclusive)
   */
  @Override
  public void removeAttributeRange(AttributeKey attributeKey, Object attributeValue, int start, int end) {}

  /**
   * Clears all attributes applied to this range. Does nothing for generated text.
   */
  @Override
  public void clearAttributes() {}

  /**
   * Returns the boundary point at the specified index within this range.
   *
   * @param index  Index of the start point.
   * @param before  Passed on to the caret lookup for the first half of the range.
   * @return the requested start point.
   */
  @Override
  BoundaryPoint startPoint(int index, boolean before) {
    BoxView view = (BoxView)boxView();
    // Indexes past the end are clamped to the length; with length 1, index 0 maps to the start
    // caret and index 1 to the end.
    int lgth = length();
    if (index > lgth) {
      index = lgth;
    }

    // The first half of the range, including index 0, maps to the caret at the start of the box.
    if (index <= (lgth / 2)) {
      return caretFor(true, before);
    }

    boolean outOfFlow = hasOutOfFlowChild(view);
    // Once layout is complete and no out-of-flow sibling interferes, the view's end boundary point
    // is used directly.
    if (!outOfFlow && view.getViewRoot().getCSSLayouter().isLayoutComplete()) {
      return view.getEndBoundaryPoint();
    }
    CaretNavigator navigator = view.getViewRoot().getCaretToolkit();
    Point originalPoint = navigator.getStartPoint(view);
    CaretPosition caret = navigator.getLastBoxCaret(view);
    // With an out-of-flow sibling the last caret of the box is not usable as an end, so the search
    // starts from the caret after it.
    if (outOfFlow) {
      caret = nextCaretPosition(view, caret);
    }
    // Skip all carets that lie on the view's start point.
    CaretPosition next = caret;
    // Carets at the same screen point as the box start would not advance the caret visually, so
    // they are skipped; if the walk runs out, the last found caret is returned.
    while (next != null && originalPoint.equals(next.getOriginalPoint())) {
      next = nextCaretPosition(next.getView(), next);
    }
    return (next != null) ? next : caret;
  }//end startPoint()

  /**
   * Checks whether the parent of a generated view has a non-generated child
   * outside the normal flow.
   */
  private boolean hasOutOfFlowChild(BoxView pGenView) {
    boolean ret = false;
    if (pGenView.isGeneratedContent()) {
      Box boxview = pGenView.getParent();
      Box child = boxview.getFirstChild();

      // With several children whose first and last agree on being generated, false is returned
      // without scanning the children.
      if ((boxview.getChildCount() > 1) && (child.isGeneratedContent() == boxview.getLastChild().isGeneratedContent())) {
        return false;
      }

      for (; child != null; child = child.getNextSibling()) {
        if (!child.isGeneratedContent() && !child.isNormalFlow()) {
          ret = true;
          break;
        }
      }
    }
    return ret;
  }//end hasOutOfFlowChild()

  /**
   * Returns the boundary point at the specified index within this range.
   *
   * @param index  Index of the end point.
   * @param before  Passed on to startPoint.
   * @return the requested end point.
   */
  @Override
  BoundaryPoint endPoint(int index, boolean before) {
    // The end of character i is the start of character i + 1.
    return startPoint(index + 1, before);
  }

  /**
   * Returns the next caret position after a given caret with respect to the given view.
   */
  private CaretPosition nextCaretPosition(BoxView view, CaretPosition caret) {
    if (view.isInlineBoxView()) {
      Node node = caret.getNode();
      int offset = caret.getOffset();
      if (DomUtil.isTextNode(node)
          && view.hasEditableContent()) {
        // Inside an editable text node the caret advances by one character, but not past the
        // node's text length.
        if (offset < node.getNodeValue().length()) {
          offset = offset + 1;
          return new CaretPosition(view, node, offset, null);
        }
      } else if (view.isContentText() && (view.hasEditableContent())) {
        BoundaryPoint startPoint = view.getStartBoundaryPoint();
        //	First offset is the start boundary point of the view
        if (startPoint.equals(caret)) {
          CaretPosition candidate = new CaretPosition(view, view.getTextData().getCharacterData(), 0, null);
          // The offset-0 candidate in the view's character data is used only if it lies strictly
          // after the start point.
          if (startPoint.compareTo(candidate) < 0) {
            return candidate;
          }
        }
      }
    }

    BoundaryPoint startPoint = view.getStartBoundaryPoint();
    // A caret at the start of a view with children moves into the first child.
    if (startPoint.equals(caret) && view.hasChildren()) {
      // returns the next caret after the start point of this view, i.e. the first caret of the first child
      return boxView().getViewRoot().getCaretToolkit().getFirstCaret((BoxView)
          view.getFirstChild());
    } else {
      BoundaryPoint endPoint = view.getEndBoundaryPoint();
      // A caret not yet at the end of the view moves to the view's last caret before leaving it.
      if (!endPoint.equals(caret)) {
        //	The caret can not exceed the end point. Get the last caret in this view
        return view.getViewRoot().getCaretToolkit().getLastBoxCaret(view);
      } else {
        // Iterate to the next view in viewtree skipping all children of parameter view
        Box nextBox = view.iterateNextBoxViewNodeSkipSubtree();

        // Only leaf boxes with content can hold the next caret; a null result means no caret
        // follows in the view tree.
        while (nextBox != null) {
          // Skip boxes that have children or no content.
          if (nextBox.hasChildren() || nextBox.isContentEmpty()) {
            nextBox = nextBox.iterateNextBoxViewNode();
          } else {
            break;
          }
        }
        return (nextBox != null)
            ? boxView().getViewRoot().getCaretToolkit().getFirstCaret((BoxView) nextBox)
            : null;
      }
    }
  }//end nextCaretPosition()

  /**
   * Returns the offset at which the given boundary point falls within
   * this range, or -32768 if there is none.
   *
   * @param boundaryPoint  The BoundaryPoint to find offset for.
   * @return the offset at which the given boundary point falls within this range
   */
  @Override
  public int offsetOf(BoundaryPoint boundaryPoint) {
    if (boundaryPoint == null) {
      return -32768;
    }
    BoxView view = (BoxView)boxView();
    // A page break counts as one position: points before or at its start give 0, later points give
    // 1, incomparable points give -32768.
    if (view.isInline() && ((InlineBoxView)view).isPageBreak()) {
      switch (boundaryPoint.compareTo(startPoint(0, false))) {
        case -32768:
          return -32768;
        case -1:
        case 0:
          return 0;
        default:
          return 1;
      }
    }

    // An empty range maps every point to offset 0.
    return (length() == 0)
        ? 0
        : BoundarySequence.offsetIn(this, boundaryPoint);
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
  final char charAtRaw(int index, int end) {
    checkIndex(index, end);
    return toString().charAt(index);
  }

  @Override
  public final int length() {
    return toString().length();
  }

  @Override
  public int visibleLength() {
    // Generated text never counts toward the visible length, even when length() is 1.
    return 0;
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
   * Word boundaries are not provided for generated text.
   *
   * @param offset  The position to be considered, relative to the start of the range
   * @return always null
   */
  @Override
  public int[] boundaries(int offset) {
    return null;
  }

}//end GeneratedTextRange
