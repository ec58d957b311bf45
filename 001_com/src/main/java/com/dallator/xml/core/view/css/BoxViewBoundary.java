package com.dallator.xml.core.view.css;

import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DomPosition;
import com.dallator.util.font.TextFont;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;

import org.w3c.dom.Node;

/**
 * BoxViewBoundary is a BoundaryPoint that is associated with a {@link BlockBox}.
 * A BoxViewBoundary also stores a pixel position which can be
 * helpful for building a caret navigation mechanism. It is the editor's form of the root's
 * {@link CaretPosition}: positions, moves and line edges are found by the root's
 * {@link CaretNavigator} and handed back as BoxViewBoundary.
 */
@SuppressWarnings("unused")
public class BoxViewBoundary extends BoundaryPoint {

  private ViewRoot viewRoot = null;

  /**
   * The box view that contains this BoxViewBoundary.
   */
  private BlockBox view = null;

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
      BlockBox view, Node container, int offset, Point position) {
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
      BlockBox view, Node container, int offset, boolean forwards, Point position) {
    super(container, offset, forwards);
    this.view = view;
    // view must not be null here even though other methods test it for null, because getViewRoot
    // is called on it directly.
    this.viewRoot = view.getViewRoot();
    this.position = position;
    this.resolvePosition();
    // resolvePosition may leave position null when no view yields one; the magic position then
    // stays null as well.
    this.magicPosition = this.position != null ? new Point(this.position) : null;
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
   * Gets the box of the BoundaryPoint.
   *
   * @return the box of the boundary point.
   */
  public final BlockBox getView() {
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
    return this.position != null ? new Point(this.position) : null;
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
    return this.magicPosition != null ? new Point(this.magicPosition) : null;
  }

  /**
   * Sets the magical pixel position.
   *
   * @param magicPosition The magical pixel position to set.
   */
  public final void setMagicPosition(Point magicPosition) {
    this.magicPosition = magicPosition != null ? new Point(magicPosition) : null;
  }

  /**
   * Constructs the BoxViewBoundary of a caret position of the root.
   *
   * @param position The caret position.
   */
  public BoxViewBoundary(CaretPosition position) {
    this(position.getBox(), position.getContainer(), position.getOffset(), position.isPreferEnd(),
        toPoint(position.getCaretPoint()));
    if (position.getPreferredPoint() != null) {
      this.magicPosition = toPoint(position.getPreferredPoint());
    }
  }

  /**
   * Returns the BoxViewBoundary of a caret position, or null for null.
   */
  public static BoxViewBoundary fromCaret(CaretPosition position) {
    return position != null ? new BoxViewBoundary(position) : null;
  }

  /**
   * Returns this boundary as a caret position of the root, with the magic position as the point
   * that line-wise moves aim for.
   */
  public final CaretPosition toCaretPosition() {
    CaretPosition result = new CaretPosition(view, getContainer(), getOffset(), isForwards(),
        position != null ? new Point2D.Float(position.x, position.y) : null);
    if (magicPosition != null) {
      result.setPreferredPoint(new Point2D.Float(magicPosition.x, magicPosition.y));
    }
    return result;
  }

  /**
   * Returns a boundary point as a position of the root's text: a BoxViewBoundary as its caret
   * position, any other point as the DOM position at the same container and offset.
   */
  public static DomPosition toDomPosition(BoundaryPoint point) {
    if (point == null) {
      return null;
    }
    if (point instanceof BoxViewBoundary) {
      return ((BoxViewBoundary) point).toCaretPosition();
    }
    return new DomPosition(point.getContainer(), point.getOffset(), point.isForwards());
  }

  private static Point toPoint(Point2D.Float point) {
    return point != null ? new Point(Math.round(point.x), Math.round(point.y)) : null;
  }

  private CaretNavigator getNavigator() {
    return viewRoot.getCaretToolkit();
  }

  /**
   * Gets the ascent of (the font of) this BoxViewBoundary.
   *
   * @return The ascent.
   */
  public final int getAscent() {
    TextFont font = view != null ? view.getFont() : null;
    return font != null ? Math.round(font.getLineMetrics("", viewRoot.getFontRenderContext()).getAscent()) : 0;
  }

  /**
   * Gets the descent of (the font of) this BoxViewBoundary.
   *
   * @return The descent.
   */
  public final int getDescent() {
    TextFont font = view != null ? view.getFont() : null;
    return font != null ? Math.round(font.getLineMetrics("", viewRoot.getFontRenderContext()).getDescent()) : 0;
  }

  /**
   * Resolves the pixel position of this boundary when none was given: the point of the
   * boundary in its box, else in the nearest ancestor that holds it, else the box's end.
   */
  private void resolvePosition() {
    DomPosition boundary = new DomPosition(getContainer(), getOffset(), isForwards());
    // Try to find the visual position of this boundary
    for(BlockBox box = this.view;
        this.position == null && box != null && !box.isViewRoot();
        box = box.getParent()) {
      this.position = toPoint(getNavigator().getPointForBoundary(box, boundary));
    }
    // Fall back to the end caret position of the view
    if (this.position == null && this.view != null) {
      CaretPosition end = getNavigator().getEndPosition(this.view);
      if (end != null) {
        this.position = toPoint(end.getCaretPoint());
      }
    }
  }

  /**
   * Determines whether the surrounding container block of this boundary runs left to right.
   *
   * @return true for a left-to-right context.
   */
  public boolean isLeftToRightDirectionContext() {
    // Throws a NullPointerException when view is null, unlike getAscent and getDescent.
    BlockBox context = this.view;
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
    return context == null || context.isViewRoot() || context.isLeftToRightDirection();
  }

  /**
   * Gets the line box that holds this boundary, or null for a boundary in a block.
   *
   * @return The line box.
   */
  public final LineBox getLineBox() {
    return this.getView().isInline() ? ((InlineBox) this.getView()).getFloatInfo() : null;
  }

  /**
   * Moves to the previous caret position.
   *
   * @return The previous boundary, or null if there is none.
   */
  public BoxViewBoundary movePrevious() {
    return fromCaret(getNavigator().getPreviousVisualPosition(toCaretPosition()));
  }

  /**
   * Moves to the next caret position.
   *
   * @return The next boundary, or null if there is none.
   */
  public BoxViewBoundary moveNext() {
    return fromCaret(getNavigator().getNextVisualPosition(toCaretPosition()));
  }

  public BoxViewBoundary moveLeft() {
    return this.isLeftToRightDirectionContext() ? this.movePrevious() : this.moveNext();
  }

  public BoxViewBoundary moveRight() {
    return this.isLeftToRightDirectionContext() ? this.moveNext() : this.movePrevious();
  }

  /**
   * Moves one line up; the magic position is kept, and with no line above the boundary stays.
   */
  public final BoxViewBoundary moveUp() {
    BoxViewBoundary newboundary = moveVertically(true);
    if(newboundary != null) {
      newboundary.setMagicPosition(this.magicPosition);
      return newboundary;
    } else
      return this;
  }

  public final BoxViewBoundary moveDown() {
    BoxViewBoundary newboundary = moveVertically(false);
    if(newboundary != null) {
      newboundary.setMagicPosition(this.magicPosition);
      return newboundary;
    } else
      return this;
  }

  private BoxViewBoundary moveVertically(boolean up) {
    return fromCaret(getNavigator().getNextLinePosition(toCaretPosition(), !up));
  }

  public BoxViewBoundary moveLeftLineSide() {
    return fromCaret(getNavigator().getLineEdgePosition(toCaretPosition(), true));
  }

  public BoxViewBoundary moveRightLineSide() {
    return fromCaret(getNavigator().getLineEdgePosition(toCaretPosition(), false));
  }

  public BoxViewBoundary moveLineStart() {
    return this.isLeftToRightDirectionContext() ? moveLeftLineSide() : moveRightLineSide();
  }

  public BoxViewBoundary moveLineEnd() {
    return this.isLeftToRightDirectionContext() ? moveRightLineSide() : moveLeftLineSide();
  }

  /**
   * Gets the index of this boundary in the text of the view root.
   *
   * @return The index, negative if the root's text doesn't hold it.
   */
  public final int getIndexInViewCharSequence() {
    return this.getViewRoot().getViewCharSequence().indexOfPoint(
        new DomPosition(getContainer(), getOffset(), isForwards()));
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

  /**
   * Finds the first (forward) or last inline box below root, generated content left out.
   */
  public static final InlineBox getInlineBox(BlockBox root, boolean forward) {
    return root != null ? root.getViewRoot().getCaretToolkit().findInlineBox(root, !forward) : null;
  }

  public static final InlineBox getFirstInlineBox(BlockBox root) {
    return getInlineBox(root, true);
  }

  public static final InlineBox getLastInlineBox(BlockBox root) {
    return getInlineBox(root, false);
  }

  /**
   * Gets the boundary at the start (or end) of a box.
   */
  public static final BoxViewBoundary getEdgeBoundary(BlockBox box, boolean start) {
    if (box == null) {
      return null;
    }
    CaretNavigator navigator = box.getViewRoot().getCaretToolkit();
    return fromCaret(start ? navigator.getStartPosition(box) : navigator.getEndPosition(box));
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
