package com.dallator.xml.core.view.css.text;

import com.dallator.util.StringUtils;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DomUtil;
import com.dallator.xml.core.view.css.BoxView;

import org.w3c.dom.Node;
import org.w3c.dom.css.CSSStyleDeclaration;

/**
 * A one-character sequence holding the newline between two sequences,
 * or after the last child sequence of a box.
 */
public final class BoundarySequence extends AbstractViewSequence
{
  /**
   * The sequence before the boundary.
   */
  private final AbstractViewSequence before;  
  /**
   * The sequence after the boundary, if any.
   */
  private final AbstractViewSequence after;
  
  /**
   * The box that ends with this boundary, if there is no following sequence.
   */
  private final BoxView boundaryBox;
  
  /**
   * A boundary between two sibling sequences; it has no boundary box.
   */
  public BoundarySequence(AbstractViewSequence before, AbstractViewSequence after)
  {
    this.before = before;
    this.after = after;
    this.boundaryBox = null;
  }
  
  /**
   * A boundary after the last child; its end point comes from the enclosing box.
   */
  public BoundarySequence(AbstractViewSequence before, BoxView boundaryBox)
  {
    this.before = before;
    this.after = null;
    this.boundaryBox = boundaryBox;
  }

  @Override
  public void addAttributeRange(AttributeKey key, Object value, int ix, int ixLen)
  {
    // Intentionally empty.
  }

  @Override
  public void removeAttributeRange(AttributeKey key, Object value, int ix, int ixLen)
  {
    // Intentionally empty.
  }
  
  @Override
  public void clearAttributes()
  {
    // Intentionally empty.
  }

  /**
   * Index 0 maps to the end of the preceding sequence, any later index to
   * the start of the following sequence or to the point given by the boundary box.
   * 
   * @see com.dallator.xml.core.view.css.text.AbstractViewSequence#startPoint(int, boolean)
   */
  @Override
  BoundaryPoint startPoint(int ix, boolean caret)
  {
    // Index 0 and any negative index give the end of the preceding sequence.
    if (ix <= 0)
      return before != null ? before.startPoint(before.length(), caret) : null;
    if (after != null) return after.startPoint(0, caret);
    else
      return (boundaryBox != null)
        ? (boundaryBox.getViewRoot().getCaretToolkit().pointAfter(boundaryBox))
        : null;
  }
  
  @Override
  BoundaryPoint endPoint(int ix, boolean caret)
  {
    // The end of character ix is the start of character ix + 1; for the single boundary character,
    // endPoint(0) is startPoint(1).
    return startPoint(ix + 1, caret);
  }
  
  @Override
  public int offsetOf(BoundaryPoint bp)
  {
    return offsetIn(this, bp);
  }
  
  /**
   * Returns 0 if the point lies before the boundary, 1 if it lies at or
   * after it, or -32768 if it cannot be compared.
   * 
   * @param csq a one-character boundary sequence
   * @param bp the point to locate
   */
  static int offsetIn(AbstractViewSequence csq, BoundaryPoint bp)
  {
    if (bp == null) return -32768;

    BoundaryPoint end = csq.endPoint(0, false);
    switch (bp.compareTo(end))
      {
        // -32768 is the result when the two points cannot be compared.
        case -32768:
          return -32768;
        case 0:
        case 1:
          // at or after the end
          return 1;
        default:
          break;
      }
    BoundaryPoint begin = csq.startPoint(0, false);
    switch (bp.compareTo(begin))
      {
        case -32768:
          return -32768;
        case -1:
        case 0:
          // at or before the beginning
          return 0;
        default:
          break;
      }

    // When the boundary lies strictly inside both ends, the comparison point is taken just after
    // the branch that holds the beginning.
    Node parent = DomUtil.commonAncestor(begin.getContainer(), end.getContainer());
    // The end container encloses the beginning, so a point between the two is treated as before
    // the boundary.
    if (parent == end.getContainer())
      return 0;
    if (parent == begin.getContainer())
      return 1;

    BoundaryPoint aprouxEnd = boundaryPoint(begin, end, parent);
    switch (bp.compareTo(aprouxEnd))
      {
        case -1:
          return 0;
        case 0:
        case 1:
          return 1;
        default:
          return -32768;
      }
  }

  /**
   * Returns the point just after the child of domParent that contains
   * the start point.
   */
  private static BoundaryPoint boundaryPoint(BoundaryPoint start, BoundaryPoint end, Node domParent)
  {
    int absIx = DomUtil.depth(domParent);
    // This is the child of domParent on the path to the start container; the returned point is one
    // past its index.
    Node nextChild = DomUtil.ancestorAtDepth(start.getContainer(), absIx + 1);
    BoundaryPoint nextEnd = new BoundaryPoint(domParent, DomUtil.indexInParent(nextChild) + 1);
    return nextEnd;
  }

  @Override
  char charAtRaw(int ix, int ixLen)
  {
    checkIndex(ix, ixLen);
    // checkIndex allows only index 0.
    return '\n';
  }

  @Override
  public final int length()
  {
    return 1;
  }
  
  @Override
  CSSStyleDeclaration styleAtRaw(int ix, int ixLen)
  {
    checkIndex(ix, ixLen);
    return null;
  }
  
  @Override
  public void appendTo(StringBuffer sb)
  {
    sb.append('\n');
  }

  @Override
  public final String toString()
  {
    return StringUtils.NEWLINE;
  }
 
  @Override
  public AbstractViewSequence childAt(int i)
  {
    return null;
  }
  
  @Override
  public int childCount()
  {
    return 0;
  }

  AbstractViewSequence getBefore()
  {
    return before;
  }

  AbstractViewSequence getAfter()
  {
    return after;
  }

  @Override
  public int[] boundaries(int ix)
  {
    return null;
  }
}
