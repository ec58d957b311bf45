package com.dallator.xml.core.view.css;

import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.RangeToolkit;
import com.dallator.xml.core.view.css.text.AbstractViewCharSequence;

import java.awt.Point;
import java.awt.Rectangle;

import org.w3c.dom.Node;

/**
 * BoxViewBoundary is a BoundaryPoint that is associated with a {@link BoxView}.
 * A BoxViewBoundary also stores a pixel position which can be
 * helpful for building a caret navigation mechanism.
 */
@SuppressWarnings("unused")
public class BoxViewBoundary extends BoundaryPoint {

  private ViewRoot viewRoot = null;

  /**
   * The box view that contains this BoxViewBoundary.
   */
  private BoxView view = null;

  /**
   * The pixel position of this BoxViewBoundary. May be null when no
   * position could be resolved.
   */
  private Point position = null;

  /**
   * A position used by nagivation mechanisms to help preserving the horizontal
   * position during a vertical move of the cursor.
   */
  private Point magicPosition = null;

  /**
   * Constructs a BoxViewBoundary.
   *
   * @param view      The box view that contains this BoxViewBoundary.
   * @param container The container that contains this BoxViewBoundary.
   * @param offset    The point offset in this BoxViewBoundary.
   * @param position  The pixel position of this BoxViewBoundary.
   */
  public BoxViewBoundary(
      BoxView view, Node container, int offset, Point position) {
    this(view, container, offset, false, position);
  }

  /**
   * Constructs a BoxViewBoundary.
   *
   * @param view      The box view that contains this BoxViewBoundary.
   * @param container The container that contains this BoxViewBoundary.
   * @param offset    The point offset in this BoxViewBoundary.
   * @param forwards  The direction flag passed to the boundary point.
   * @param position  The pixel position of this BoxViewBoundary.
   */
  public BoxViewBoundary(
      BoxView view, Node container, int offset, boolean forwards, Point position) {
    super(container, offset, forwards);
    this.view = view;
    // view must not be null here even though other methods test it for null, because getViewRoot
    // is called on it directly.
    this.viewRoot = view.getViewRoot();
    this.position = position;
    this.resolvePosition();
    // resolvePosition may leave position null when no view yields one, and new Point(null) then
    // throws, so a boundary can only be built where a position can be found.
    this.magicPosition = new Point(this.position);
  }

  /**
   * Construct a BoxViewBoundary.
   *
   * @param boundary The BoxViewBoundary to be cloned.
   */
  public BoxViewBoundary(BoxViewBoundary boundary) {
    this(
        boundary.view, boundary.getContainer(), boundary.getOffset(),
        boundary.isForwards(), boundary.getPosition());
  }

  /**
   * Gets the ViewRoot of the BoxViewBoundary.
   *
   * @return The root view.
   */
  public final ViewRoot getViewRoot() {
    return this.viewRoot;
  }

  /**
   * Gets the BoxView of the BoundaryPoint.
   *
   * @return the BoxView of the boundary point.
   */
  public final BoxView getView() {
    return this.view;
  }

  /**
   * Gets the pixel position of the BoxViewBoundary.
   *
   * @return The pixel position.
   */
  public final Point getPosition() {
    // A copy is returned so callers cannot move this boundary by changing the returned Point; the
    // magic position getter and setter copy in the same way.
    return new Point(this.position);
  }

  /**
   * Gets the magical pixel position of the BoxViewBoundary. The magical pixel
   * position is an x-position used during up/down caret navigation.
   * This value is being preserved when the cursor is moved vertically across
   * several lines of different length. When the cursor then is moved to a
   * line which has at least the length, then this x-position is used rather
   * than the actual text caret position.
   *
   * @return The magical pixel position.
   */
  public final Point getMagicPosition() {
    return new Point(this.magicPosition);
  }

  /**
   * Sets the magical pixel position.
   *
   * @param magicPosition The magical pixel position to set.
   */
  public final void setMagicPosition(Point magicPosition) {
    this.magicPosition = new Point(magicPosition);
  }

  /**
   * Gets the ascent of (the font of) this BoxViewBoundary.
   *
   * @return The ascent.
   */
  public final int getAscent() {
    return view != null ? view.getFormatter().getFontAscent() : 0;
  }

  /**
   * Gets the descent of (the font of) this BoxViewBoundary.
   *
   * @return The descent.
   */
  public final int getDescent() {
    return view != null ? view.getFormatter().getFontDescent() : 0;
  }

  /**
   * Resolves the pixel position when none is known yet, asking the views up
   * the tree and falling back to the end caret position of the view.
   */
  private void resolvePosition() {

    BoxViewNode startview = this.getView();

    // Try to find the visual position of this boundary
    for(BoxViewNode view = startview;
        this.position == null && view != null && !view.isViewRoot();
        view = view.getParent()) {
      this.position = ((BoxView) view).findInlineFormatterView(this);
    }

    // Fall back to the end caret position of the view
    if (this.position == null) {
      if (this.view != null)
        this.position = this.view.getEndCaretPosition();
    }

  }

  /**
   * Determines whether this BoxViewBoundary lies in a left-to-right direction
   * context. In most cases this just need to check the direction of the
   * containing block. However, when the immediate container is an inline,
   * it might lie within a 'dir' attribute with a switched direction, which
   * we must check.
   *
   * @return  True, if this BoxViewBoundary lies in LTR direction context,
   *          false otherwise.
   */
  public boolean isLeftToRightDirectionContext() {

    // Throws a NullPointerException when view is null, unlike getAscent and getDescent.
    BoxViewNode context = this.view;

    // Find the surrounding container block box
    if (context.isInline()) {
      try {
        context = context.getContainingBlockBox();
      }
      catch (Exception e) {
        // No containing block box; keep the inline view as context.
      }
    }

    // A missing context or the view root counts as left-to-right.
    return context == null || context.isViewRoot() ||
        ((BoxView) context).isLeftToRightDirection();

  }

  /**
   * Finds the LineBox containing this BoxViewBoundary.
   *
   * @return  The containing LineBox, if the BoxView of this
   *          BoxViewBoundary is inline. null otherwise.
   */
  public final LineBox getLineBox() {
    // Throws a ClassCastException if a view that reports inline is not an InlineBoxView.
    return this.getView().isInline() ? findLineBox((InlineBoxView) this.getView()) : null;
  }

  private LineBox findLineBox(InlineBoxView view) {
    if(view.isLineSplitted()) {
      LineBox result = null;
      LineBox first = null;

      Point position = this.getPosition();
      // Check all line fragments contained in the inline box for the one that
      // contains this box view boundary. ATTENTION: There might be multiple
      // line frgaments from different line boxes that contain the inline box
      // that contains this view boundary.
      for(InlineBoxViewFragment fragment = view.getFirstInlineBoxViewFragment(); fragment!=null; fragment=fragment.getNextInlineBoxViewFragment()) {
        LineBox lineBox = fragment.getLineBox();

        // Consecutive fragments on the same line box are skipped, so each line box is tested only
        // when it changes.
        if(result == lineBox)
          continue;

        if(result == null) {
          result = lineBox;
        } else {
          LineBox containing = findContainingLineBox(lineBox);
          if(containing != null)
            result = containing;
        }
      }

      return result;
    } else
      return view.getLineBox();
  }

  private LineBox findContainingLineBox(LineBox lineBox) {
    assert (lineBox.getFirstLineFragment() != null);

    BoundaryPoint startPoint = lineBox.getFirstLineFragment().getStartBoundaryPoint();
    BoundaryPoint endPoint;
    
    LineFragment last = lineBox.getLastLineFragment();
    // The end point is the position after the last character of the fragment text, or the end
    // caret when the fragment has no text.
    if(last.getFragmentText() != null)
      endPoint = lineBox.getLastLineFragment().getBoundaryPointFromFragmentText(last.getFragmentText().length());
    else
      endPoint = lineBox.getLastLineFragment().getEndCaret();
    
    if (RangeToolkit.contains(new BoundaryContainer(startPoint, endPoint), this)) {
      //Die Boundary ist auf dieser Zeile.
      if (startPoint.equals(this)) {
        //Mögliches Problem, wenn dies die Boundary zwischen zwei Zeilen ist
        Point p = lineBox.getFirstLineFragment().getStartCaret().getPosition();
        // Uses the resolved position field, which the constructor already required to be non-null.
        if (position.x > p.x) {
          return lineBox.getPrevLine();
        }
      }
      return lineBox;
    }
    else {
      //Boundary ist nicht auf dieser Zeile.
      return null;
    }
  }

  public BoxViewBoundary movePrevious() {

    AbstractViewCharSequence root = (AbstractViewCharSequence) getViewRoot().getViewCharSequence();
    // One is subtracted here and again by the pre-decrement below, so the first index queried is
    // two before this boundary's index.
    int index = getIndexInViewCharSequence() - 1;

    // While there is no BoundaryPoint at the current index of the
    // ViewCharSequence, skip to previous index.
    BoxViewBoundary bvb = null;
    do {
      bvb = root.getBoxViewBoundaryAfter(--index);
    } while (index >= 0 && bvb.compareTo(this)>=0);

    return bvb;
  }

  public BoxViewBoundary moveNext() {

    AbstractViewCharSequence root = (AbstractViewCharSequence) getViewRoot().getViewCharSequence();
    int length = root.length();
    // The pre-increment below makes the first index queried equal to this boundary's own index.
    int index = this.getIndexInViewCharSequence() - 1;

    // While there is no BoundaryPoint at the current index of the
    // ViewCharSequence, skip to next index.
    BoxViewBoundary bvb = null;
    BoxViewBoundary old = null;
    do {
      old = bvb;
      bvb = root.getBoxViewBoundaryAfter(++index);
    } while (index < length && compareTo(bvb)>=0);

    // before jumping over a block
    do {
      old = bvb;
      bvb = root.getBoxViewBoundaryAfter(++index);
    } while (index < length && old.compareTo(bvb)>=0);

    return old;
  }

  public BoxViewBoundary moveLeft() {
    return this.isLeftToRightDirectionContext() ? this.movePrevious() : this.moveNext();
  }

  public BoxViewBoundary moveRight() {
    return this.isLeftToRightDirectionContext() ? this.moveNext() : this.movePrevious();
  }

  public final BoxViewBoundary moveUp() {

    // The new boundary takes over this boundary's magic position, so repeated up or down moves
    // keep the original x coordinate even across shorter lines; with no target line the caret
    // stays put.
    BoxViewBoundary newboundary = moveVertically(true);
    if(newboundary != null) {
      newboundary.setMagicPosition(this.magicPosition);
      return newboundary;
    } else
      return this;
  }

  public final BoxViewBoundary moveDown() {
    BoxViewBoundary newboundary;

    newboundary = moveVertically(false);
    if(newboundary != null) {
      newboundary.setMagicPosition(this.magicPosition);
      return newboundary;
    } else
      return this;
  }

  private BoxViewBoundary moveLineSide(boolean left) {
    BoxView boxView = getView();
    // For a block view, the first inline box from the requested side is used, or null if there is
    // none.
    InlineBoxView view = boxView.isInline()? (InlineBoxView) boxView : getInlineBox(getView(), left);

    if(view != null) {
      LineBox lineBox = findLineBox(view);
      if(lineBox != null) {

        LineFragment fragment = left? lineBox.getLeftVisualLineFragment() : lineBox.getRightVisualLineFragment();
        // Fragments of non-editable inline views are skipped, moving inward from the requested
        // edge until an editable one is found.
        while (fragment != null && !fragment.getInlineBoxView().isEditable())
          fragment = left? fragment.getNextVisualLineFragment() : lineBox.getPreviousVisualLineFragment(fragment);

        if(fragment != null)
          return left || fragment.getForcesNewLine()? fragment.getLeftCaret() : fragment.getRightCaret();

      }
    }
    else if(boxView.isInlineFormattedBlock()) {
      // An inline formatted block without any inline box still offers its own edge carets.
      return left? boxView.getLeftCaret() : boxView.getRightCaret();
    }

    return null;
  }

  public BoxViewBoundary moveLeftLineSide() {
    return moveLineSide(true);
  }

  public BoxViewBoundary moveRightLineSide() {
    return moveLineSide(false);
  }

  public BoxViewBoundary moveLineStart() {
    return this.isLeftToRightDirectionContext() ? moveLeftLineSide() : moveRightLineSide();
  }

  public BoxViewBoundary moveLineEnd() {
    return this.isLeftToRightDirectionContext() ? moveRightLineSide() : moveLeftLineSide();
  }

  public final int getIndexInViewCharSequence() {
    return this.getViewRoot().getViewCharSequence().getFirstIndexForBoundaryPoint(this);
  }

  private BoxView findInlineFormatterView() {
    BoxViewNode view = getView();
    // Climbs out of inline views to the nearest non-inline ancestor; that ancestor counts only if
    // its formatter lays out inline content and it is not the view root.
    while (view != null && view.isInline()) {
      view = view.getParent();
    }

    if (view!=null && !view.isViewRoot() && view.getFormatter().isInlineFormatter())
      return (BoxView) view;
    else
      return null;
  }

  private BoxViewBoundary moveVertically(boolean up) {

    LineBox lineBox = getLineBox();
    BoxView inlineFormatterView = findInlineFormatterView();

    if(lineBox != null) {
      lineBox = up ? lineBox.getPrevLine() : lineBox.getNextLine();
    }

    if(inlineFormatterView == null)
      inlineFormatterView = this.getView();

    // Alternates between scanning line boxes in the current formatter and jumping to the adjacent
    // formatter view until a boundary is found or no view is left.
    do {
      // search line
      while (lineBox!=null) {
        // Lines are hit-tested with the magic position, not the current position, so the column
        // survives vertical movement.
        BoxViewBoundary boundary = lineBox.getBoxViewBoundary(magicPosition.x, magicPosition.y);
        if(boundary != null) {
          return boundary;
        } else {
          lineBox = up ? lineBox.getPrevLine() : lineBox.getNextLine();
        }
      }

      // search inline block views
      do {
        inlineFormatterView = inlineFormatterView.getAdjacentView(up, magicPosition.x);
        if(inlineFormatterView != null) {
          if(inlineFormatterView.isInlineFormattedBlock()) {
            // Hack for inline formatted text area:
            // go to first or last position

            AbstractViewCharSequence viewCharSequence = (AbstractViewCharSequence) inlineFormatterView.getViewCharSequence();

            // For an inline formatted block, the caret goes to its first or last boundary,
            // whichever is closer to the magic position.
            BoxViewBoundary bvb = viewCharSequence.getBoxViewBoundaryBefore(0);
            if(bvb != null) {

              BoxViewBoundary boundary = viewCharSequence.getBoxViewBoundaryBefore(viewCharSequence.length());
              if(boundary != null) {
                bvb = chooseCloser(bvb, boundary, magicPosition.x, magicPosition.y);
              }

              return bvb;
            }

          }

          if(inlineFormatterView.getFormatter().isInlineFormatter()) {
            InlineFormatter formatter = (InlineFormatter) inlineFormatterView.getFormatter();
            lineBox = up? formatter.getLastLineBox() : formatter.getFirstLineBox();
          }
        }
      } while (inlineFormatterView != null && lineBox==null);
    } while (lineBox != null);

    return null;
  }

  private final double distanceTo(int x, int y) {
    // A boundary without a position is treated as infinitely far so that any positioned boundary
    // wins.
    return position!=null? squaredDistance(position.x, position.y, x, y) : Double.MAX_VALUE;
  }

  BoxViewBoundary closerTo(BoxViewBoundary boundary, int x, int y) {
    if(boundary == null)
      return this;

    double d_this = distanceTo(x, y);
    double d_other = boundary.distanceTo(x, y);
    // Squared distances are compared, which gives the same order as true distances without the
    // square root.
    if(d_this < d_other)
      return this;
    else if(d_this > d_other)
      return boundary;
    else {
      // if equal, take view with lower depth in view tree (i.e., nearer
      // to the root view).
      return getView().getNodeDepth() <=
             boundary.getView().getNodeDepth()? this : boundary;
    }
  }

  final static BoxViewBoundary chooseCloser(
      BoxViewBoundary boundary1, BoxViewBoundary boundary2, int x, int y) {

    if(boundary1 != null)
      return boundary1.closerTo(boundary2, x, y);
    else
      return boundary2;
  }
  
  public static final InlineBoxView getInlineBox(BoxViewNode root, boolean forward) {
    BoxViewNode boxViewNode;
    if(root != null) {
      boxViewNode = root.getBoundaryChild(forward);
      // Depth-first walk from one side of the tree: descend into the boundary child, else go to a
      // sibling, else climb to an ancestor's sibling; it ends on reaching root again or running
      // out of nodes.
      while (boxViewNode != null && boxViewNode != root) {
        // Generated content is skipped only when searching forward.
        if(boxViewNode.isInline() && !(forward && boxViewNode.isGeneratedContent()))
          return (InlineBoxView) boxViewNode;

        BoxViewNode nextNode = boxViewNode.getBoundaryChild(forward);
        if(nextNode != null) {
          // Try to descend
          boxViewNode = nextNode;
          continue;
        }

        nextNode = boxViewNode.getAdjacentSibling(!forward);
        if(nextNode != null) {
          // Try to get next sibling
          boxViewNode = nextNode;
          continue;
        }

        // Try next ancestor sibling
        for(boxViewNode = boxViewNode.getParent(); boxViewNode != null && boxViewNode != root; boxViewNode = boxViewNode.getParent()) {
          nextNode = boxViewNode.getAdjacentSibling(!forward);
          if(nextNode != null) {
            // Try to get next sibling
            boxViewNode = nextNode;
            break;
          }
        }
      }
    }
    return null;
  }

  public static final InlineBoxView getFirstInlineBox(BoxViewNode root) {
    return getInlineBox(root, true);
  }

  public static final InlineBoxView getLastInlineBox(BoxViewNode root) {
    return getInlineBox(root, false);
  }

  public String toString() {
    String clazzName = getClass().getName();
    clazzName = clazzName.substring(clazzName.lastIndexOf(".") + 1);
    StringBuffer result = new StringBuffer();
    result.append(clazzName);
    result.append("[");
    result.append("offset=");
    result.append(getOffset());
    result.append(",");
    result.append("container=");
    result.append(getContainer());
    result.append(",");
    result.append("view=");
    result.append(view);
    result.append("]");
    return result.toString();
  }
  
  static final double square(double x) {
    return x*x;
  }
  
  static final double squaredDistance(int x1, int y1, int x2, int y2) {
    return square(x1-x2)+square(y1-y2);
  }
  
  static final double squaredDistanceToRectangle(int x, int y, Rectangle rect) {
    int minX = rect.x;
    int minY = rect.y;
    // Rectangle edges are inclusive on both sides, so a point on the right or bottom edge lies
    // inside.
    int maxX = minX+rect.width;
    int maxY = minY+rect.height;
    
    return squaredDistanceToBox(x, y, minX, maxX, minY, maxY);
  }
  
  /**
   * Returns the squared distance from a point to an axis-aligned box: 0 inside, the squared gap to
   * the nearer edge when within one span, else the squared distance to the nearest corner.
   * Example: point (0,0) and box x 3..5, y 4..6 give 3*3+4*4 = 25.
   */
  static final double squaredDistanceToBox(int x, int y, int minX, int maxX, int minY, int maxY) {
    // - Inside X
    if(x >= minX && x <= maxX) {
      // - Inside Y
      if(y >= minY && y<=maxY)
        return 0;
      // Outside Y
      else
        return square(Math.min(Math.abs(y-minY), Math.abs(y-maxY)));
    }
    else {
      // - Inside Y
      if(y >= minY && y<=maxY)
        return square(Math.min(Math.abs(x-minX), Math.abs(x-maxX)));
      // - Outside X, outside Y
      else if(x < minX) {
        if(y < minY) {
          // Upper left quadrant
          return squaredDistance(x, y, minX, minY);
        }
        // Lower left quadrant
        else
          return squaredDistance(x, y, minX, maxY);
      }
      else {
        if(y < minY)
          // Upper right quadrant
          return squaredDistance(x, y, maxX, minY);
        // Lower right quadrant
        else
          return squaredDistance(x, y, maxX, maxY);
      }
    }
  }
  
}
