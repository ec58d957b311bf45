/*
 * Turns a BorderDescriptor into a Border made of filled shapes. create copies the bounds, per-side
 * styles, widths and corner radii into fields, then normalises and scales down the radii. It
 * derives insets, miter extensions and dash counts from them and, when a transform is set, snaps
 * the results to device pixels. It then runs the four edge builders and the four corner builders,
 * which add BorderElement shapes to one shared list: edges become trapezoids or dash and dot
 * rectangles made by ShapeFactory, and rounded corners become arc regions filled with a colour or
 * a two-colour gradient. The corner builders also keep open arc paths, which createOuterShape and
 * createInnerShape stitch into the outline of the border box and of the area inside it. All of
 * this state lives in fields that each create call overwrites, so an instance serves one call at a
 * time.
 */
package com.dallator.xml.core.view.css.border;

import com.dallator.util.SystemToolkit;
import com.dallator.util.awt.AWTToolkit;
import com.dallator.util.awt.Painter;
import com.dallator.xml.core.view.css.Edge;
import com.dallator.xml.core.view.css.LengthProperty;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.ArrayList;

/**
 * Factory class for border rendering elements.
 *
 *
 */
public final class BorderFactory {

  // ============================================================================================
  // Instance Members
  // ============================================================================================

  private float boxLeft;
  /**
   * Together with boxLeft these are the outer edges of the border box in user space, taken from
   * the descriptor bounds and snapped to device pixels when a transform is set; every edge, corner
   * and outline is placed relative to them.
   */
  private float boxTop;
  private float boxRight;
  private float boxBottom;

  /**
   * Per-side style codes from the descriptor; the draw methods switch on them, and values they do
   * not list draw nothing for that side.
   */
  private short topStyle;
  private short rightStyle;
  private short bottomStyle;
  private short leftStyle;

  /**
   * Per-side border widths in pixels; style 1 forces a width to 0 before any inset or miter is
   * derived from it.
   */
  private float topWidth;
  private float rightWidth;
  private float bottomWidth;
  private float leftWidth;

  /**
   * Half and third widths, taken from the widths after they are snapped and snapped again on their
   * own; the split styles use them to place their strips.
   */
  private float topHalfWidth;
  private float topThirdWidth;
  private float rightHalfWidth;
  private float rightThirdWidth;
  private float bottomHalfWidth;
  private float bottomThirdWidth;
  private float leftHalfWidth;
  private float leftThirdWidth;

  /**
   * Corner radii per axis, after zeroing and proportional scaling in create; a corner's X and Y
   * are either both positive or both 0.
   */
  private float topRightRadiusX;
  private float topRightRadiusY;
  private float bottomRightRadiusX;
  private float bottomRightRadiusY;
  private float bottomLeftRadiusX;
  private float bottomLeftRadiusY;
  private float topLeftRadiusX;
  private float topLeftRadiusY;

  /**
   * Distance from each box corner to where the straight part of an edge starts; it is 0 for a
   * square corner, so the edge then runs to the box corner.
   */
  private float topLeftInset;
  private float topRightInset;
  private float rightUpperInset;
  private float rightLowerInset;
  private float bottomLeftInset;
  private float bottomRightInset;
  private float leftUpperInset;
  private float leftLowerInset;

  /**
   * How far the inner side of an edge trapezoid is pulled back from its outer side at each end; it
   * is non-zero only at square corners and is what makes two neighbouring edges meet on a
   * diagonal.
   */
  private float topLeftMiter;
  private float topRightMiter;
  private float rightUpperMiter;
  private float rightLowerMiter;
  private float bottomLeftMiter;
  private float bottomRightMiter;
  private float leftUpperMiter;
  private float leftLowerMiter;

  /**
   * Dash or dot counts and relative dash sizes per edge; both are computed from unsnapped lengths
   * and passed unchanged to ShapeFactory.
   */
  private int topDashCount;
  private int rightDashCount;
  private int bottomDashCount;
  private int leftDashCount;

  private float topDashSize;
  private float rightDashSize;
  private float bottomDashSize;
  private float leftDashSize;

  /**
   * Open arc paths kept by the corner builders for the outline shapes; they are reset to null at
   * each create, and a null path means that corner is square.
   */
  private GeneralPath topLeftOuterPath;
  private GeneralPath topRightOuterPath;
  private GeneralPath bottomRightOuterPath;
  private GeneralPath bottomLeftOuterPath;
  private GeneralPath topLeftInnerPath;
  private GeneralPath topRightInnerPath;
  private GeneralPath bottomRightInnerPath;
  private GeneralPath bottomLeftInnerPath;

  /**
   * Shared by every add method; it is cleared in create just before drawing and is the list handed
   * to the Border constructor.
   */
  private final ArrayList borderElements = new ArrayList();
  /**
   * Built once with a reference to this factory and reused by every create call.
   */
  private final ShapeFactory shapeFactory = new ShapeFactory(this);

  /**
   * Null means no device-pixel snapping and a scale of 1.
   */
  AffineTransform transform;

  /**
   * Refreshed at every create from the transform's scale components; createCornerPaint uses
   * 1/scale as one device pixel in user space.
   */
  double scaleX;
  double scaleY;

  /**
   * Needed for the brighter and darker shades; shadeForStyle and oppositeShadeForStyle dereference
   * it for styles 171 to 174.
   */
  Painter painter;

  /**
   * Sets the painter.
   *
   * @param painter a painter instance.
   */
  public void setPainter( Painter painter ) {
    // Must be set before create is run on a descriptor that uses styles 171 to 174, because the
    // shading methods call it with no null check.
    this.painter = painter;
  }

  /**
   * Return the painter.
   *
   * @return the painter.
   */
  public Painter getPainter() {
    return this.painter;
  }

  /**
   * Set the transform of the current factory.
   *
   * @param affineTransform the actual transform.
   */
  public void setTransform( final AffineTransform affineTransform ) {
    // Takes effect at the next create; passing null turns snapping off and sets both scales to 1.
    transform = affineTransform;
  }

  /**
   * Return the current factory's transform.
   *
   * @return the transform or null if no transform has been set.
   */
  public AffineTransform getTransform() {
    return transform;
  }

  /**
   * Returns the shape factory of this border factory.
   *
   * @return the shape factory.
   */
  public ShapeFactory getShapeFactory() {
    return shapeFactory;
  }

  /**
   * Create a new border based on the given descriptor.
   *
   * @param descriptor the border descriptor.
   * @return the border, or null if nothing is to be drawn.
   */
  public Border create( BorderDescriptor descriptor ) {
    // Returns before any field is touched, so an empty descriptor leaves all state from the
    // previous call in place.
    if ( ( descriptor == null ) || ( descriptor.isEmpty() ) ) {
      return null;
    }

    Rectangle bounds = descriptor.getBounds();
    float x = bounds.x;
    float y = bounds.y;
    float totalWidth = bounds.width;
    float totalHeight = bounds.height;

    // Only the scale entries of the transform are read; for example, a transform that scales by 2
    // gives scaleX 2, so one device pixel is 0.5 user units.
    if ( transform != null ) {
      scaleX = transform.getScaleX();
      scaleY = transform.getScaleY();
    }
    else {
      scaleX = scaleY = 1;
    }

    // Read by every edge and corner builder through the getters for each side, so it must be
    // non-null whenever anything is drawn.
    colors = descriptor.getColors();

    boxLeft = x;
    boxTop = y;
    boxRight = x + totalWidth;
    boxBottom = y + totalHeight;

    Styles styles = descriptor.getStyles();
    topStyle = styles.getTopStyle();
    rightStyle = styles.getRightStyle();
    bottomStyle = styles.getBottomStyle();
    leftStyle = styles.getLeftStyle();

    Edge edge = descriptor.getEdge();
    topWidth = edge.top.getPixel();
    rightWidth = edge.right.getPixel();
    bottomWidth = edge.bottom.getPixel();
    leftWidth = edge.left.getPixel();

    // Cleared so that corners left square by this call do not reuse arcs from an earlier call; the
    // outline builders test these fields for null.
    topLeftOuterPath = null;
    topRightOuterPath = null;
    bottomRightOuterPath = null;
    bottomLeftOuterPath = null;
    topLeftInnerPath = null;
    topRightInnerPath = null;
    bottomRightInnerPath = null;
    bottomLeftInnerPath = null;

    // style 1 gives the edge no width
    if ( topStyle == 1 ) topWidth = 0f;
    if ( rightStyle == 1 ) rightWidth = 0f;
    if ( bottomStyle == 1 ) bottomWidth = 0f;
    if ( leftStyle == 1 ) leftWidth = 0f;

    // Without radii all corners are square.
    Radii radii = descriptor.getRadii();
    if ( radii != null ) {
      topRightRadiusX = radii.topRightX.getPixel();
      topRightRadiusY = radii.topRightY.getPixel();
      bottomRightRadiusX = radii.bottomRightX.getPixel();
      bottomRightRadiusY = radii.bottomRightY.getPixel();
      bottomLeftRadiusX = radii.bottomLeftX.getPixel();
      bottomLeftRadiusY = radii.bottomLeftY.getPixel();
      topLeftRadiusX = radii.topLeftX.getPixel();
      topLeftRadiusY = radii.topLeftY.getPixel();
    }
    else {
      topRightRadiusX = 0f;
      topRightRadiusY = 0f;
      bottomRightRadiusX = 0f;
      bottomRightRadiusY = 0f;
      bottomLeftRadiusX = 0f;
      bottomLeftRadiusY = 0f;
      topLeftRadiusX = 0f;
      topLeftRadiusY = 0f;
    }

    // A corner is rounded only when both of its axes are positive; zeroing both here lets the
    // corner builders test the X radius alone.
    if ( ( topRightRadiusX <= 0f ) || ( topRightRadiusY <= 0f ) ) {
      topRightRadiusX = 0f;
      topRightRadiusY = 0f;
    }
    if ( ( bottomRightRadiusX <= 0f ) || ( bottomRightRadiusY <= 0f ) ) {
      bottomRightRadiusX = 0f;
      bottomRightRadiusY = 0f;
    }
    if ( ( bottomLeftRadiusX <= 0f ) || ( bottomLeftRadiusY <= 0f ) ) {
      bottomLeftRadiusX = 0f;
      bottomLeftRadiusY = 0f;
    }
    if ( ( topLeftRadiusX <= 0f ) || ( topLeftRadiusY <= 0f ) ) {
      topLeftRadiusX = 0f;
      topLeftRadiusY = 0f;
    }

    // scale all radii down when adjacent radii do not fit into the box
    float limitX = totalWidth;
    float limitY = totalHeight;
    // For example, a box 100 wide with a top-left X radius of 80 and a top-right X radius of 60
    // gives 100/140 ≈ 0.714; if that is the smallest ratio, every radius is multiplied by it, so
    // the two top arcs exactly fill the width. safeRatio returns 1 for a side with no radii, so
    // such a side never limits.
    float fraction = Math.min( safeRatio( limitX, topLeftRadiusX + topRightRadiusX ),
        Math.min(
            safeRatio( limitY, topRightRadiusY + bottomRightRadiusY ),
            Math.min(
                safeRatio( limitX, bottomLeftRadiusX + bottomRightRadiusX ),
                safeRatio( limitY, topLeftRadiusY + bottomLeftRadiusY ) ) ) );

    // A fraction of 1 or more leaves the radii as they are, so radii are only ever shrunk, never
    // enlarged.
    if ( fraction < 1f ) {
      topRightRadiusX *= fraction;
      topRightRadiusY *= fraction;
      bottomRightRadiusX *= fraction;
      bottomRightRadiusY *= fraction;
      bottomLeftRadiusX *= fraction;
      bottomLeftRadiusY *= fraction;
      topLeftRadiusX *= fraction;
      topLeftRadiusY *= fraction;
    }

    // A rounded corner moves the edge start to the larger of the radius and the neighbouring
    // width: a top-left X radius of 10 with a left width of 4 gives 10, and a radius of 2 gives 4,
    // so the straight edge never starts inside the neighbouring border.
    topLeftInset = clampedInset( topLeftRadiusX, leftWidth, topStyle );
    topRightInset = clampedInset( topRightRadiusX, rightWidth, topStyle );
    rightUpperInset = clampedInset( topRightRadiusY, topWidth, rightStyle );
    rightLowerInset = clampedInset( bottomRightRadiusY, bottomWidth, rightStyle );
    bottomLeftInset = clampedInset( bottomLeftRadiusX, leftWidth, bottomStyle );
    bottomRightInset = clampedInset( bottomRightRadiusX, rightWidth, bottomStyle );
    leftUpperInset = clampedInset( topLeftRadiusY, topWidth, leftStyle );
    leftLowerInset = clampedInset( bottomLeftRadiusY, bottomWidth, leftStyle );

    // At a square corner the miter equals the neighbouring width, so the top edge's inner side is
    // shortened by the left width and the two trapezoids meet on the diagonal; rounded corners and
    // styles 167 and 168 get 0 and end square.
    topLeftMiter = joinExtension( topLeftRadiusX, leftWidth, topStyle );
    topRightMiter = joinExtension( topRightRadiusX, rightWidth, topStyle );
    rightUpperMiter = joinExtension( topRightRadiusY, topWidth, rightStyle );
    rightLowerMiter = joinExtension( bottomRightRadiusY, bottomWidth, rightStyle );
    bottomLeftMiter = joinExtension( bottomLeftRadiusX, leftWidth, bottomStyle );
    bottomRightMiter = joinExtension( bottomRightRadiusX, rightWidth, bottomStyle );
    leftUpperMiter = joinExtension( topLeftRadiusY, topWidth, leftStyle );
    leftLowerMiter = joinExtension( bottomLeftRadiusY, bottomWidth, leftStyle );

    // A length cuts the top edge short and overrides the inset found above. Left to right, a total
    // width of 200 and a length of 50 give a topRightInset of 150, so the top edge ends 50 from
    // the box's left edge. Right to left, the cut is made from the left end instead. The miter on
    // the cut end is zeroed so that end is square.
    LengthProperty length = descriptor.getLength();
    if ( length != null ) {
      if ( descriptor.isRTL() ) {
        topLeftInset = totalWidth - length.getPixel();
        topLeftMiter = 0f;
      }
      else {
        topRightInset = totalWidth - length.getPixel();
        topRightMiter = 0f;
      }
    }

    // The available length is the straight part between the two insets; these run before snapping,
    // so counts come from unsnapped lengths.
    topDashCount = dashCount( totalWidth - topLeftInset - topRightInset, topWidth, topStyle );
    rightDashCount = dashCount( totalHeight - rightUpperInset - rightLowerInset, rightWidth, rightStyle );
    bottomDashCount = dashCount( totalWidth - bottomLeftInset - bottomRightInset, bottomWidth, bottomStyle );
    leftDashCount = dashCount( totalHeight - leftUpperInset - leftLowerInset, leftWidth, leftStyle );

    // The edge width as a share of that straight part, e.g. a width of 3 over 100 gives 0.03; it
    // is 0 when the straight part is shorter than the width.
    topDashSize = fractionOf( topWidth, totalWidth - topLeftInset - topRightInset );
    rightDashSize = fractionOf( rightWidth, totalHeight - rightUpperInset - rightLowerInset );
    bottomDashSize = fractionOf( bottomWidth, totalWidth - bottomLeftInset - bottomRightInset );
    leftDashSize = fractionOf( leftWidth, totalHeight - leftUpperInset - leftLowerInset );

    // Box edges are rounded plainly, while every length uses avoidZero so that a non-zero width,
    // radius, inset or miter never collapses to no device pixels.
    if ( transform != null ) {
      boxLeft = roundToDevicePixels( boxLeft, scaleX, false );
      boxTop = roundToDevicePixels( boxTop, scaleY, false );
      boxRight = roundToDevicePixels( boxRight, scaleX, false );
      boxBottom = roundToDevicePixels( boxBottom, scaleY, false );

      topWidth = roundToDevicePixels( topWidth, scaleY, true );
      rightWidth = roundToDevicePixels( rightWidth, scaleX, true );
      bottomWidth = roundToDevicePixels( bottomWidth, scaleY, true );
      leftWidth = roundToDevicePixels( leftWidth, scaleX, true );

      topRightRadiusX = roundToDevicePixels( topRightRadiusX, scaleX, true );
      topRightRadiusY = roundToDevicePixels( topRightRadiusY, scaleY, true );
      bottomRightRadiusX = roundToDevicePixels( bottomRightRadiusX, scaleX, true );
      bottomRightRadiusY = roundToDevicePixels( bottomRightRadiusY, scaleY, true );
      bottomLeftRadiusX = roundToDevicePixels( bottomLeftRadiusX, scaleX, true );
      bottomLeftRadiusY = roundToDevicePixels( bottomLeftRadiusY, scaleY, true );
      topLeftRadiusX = roundToDevicePixels( topLeftRadiusX, scaleX, true );
      topLeftRadiusY = roundToDevicePixels( topLeftRadiusY, scaleY, true );

      topLeftInset = roundToDevicePixels( topLeftInset, scaleX, true );
      topRightInset = roundToDevicePixels( topRightInset, scaleX, true );
      rightUpperInset = roundToDevicePixels( rightUpperInset, scaleY, true );
      rightLowerInset = roundToDevicePixels( rightLowerInset, scaleY, true );
      bottomLeftInset = roundToDevicePixels( bottomLeftInset, scaleX, true );
      bottomRightInset = roundToDevicePixels( bottomRightInset, scaleX, true );
      leftUpperInset = roundToDevicePixels( leftUpperInset, scaleY, true );
      leftLowerInset = roundToDevicePixels( leftLowerInset, scaleY, true );

      topLeftMiter = roundToDevicePixels( topLeftMiter, scaleX, true );
      topRightMiter = roundToDevicePixels( topRightMiter, scaleX, true );
      rightUpperMiter = roundToDevicePixels( rightUpperMiter, scaleY, true );
      rightLowerMiter = roundToDevicePixels( rightLowerMiter, scaleY, true );
      bottomLeftMiter = roundToDevicePixels( bottomLeftMiter, scaleX, true );
      bottomRightMiter = roundToDevicePixels( bottomRightMiter, scaleX, true );
      leftUpperMiter = roundToDevicePixels( leftUpperMiter, scaleY, true );
      leftLowerMiter = roundToDevicePixels( leftLowerMiter, scaleY, true );
    }

    // Derived from the snapped widths; at scale 1, for example, a width of 3 gives a snapped half
    // of 2 and a third of 1.
    topHalfWidth = topWidth / 2f;
    topThirdWidth = topWidth / 3f;
    rightHalfWidth = rightWidth / 2f;
    rightThirdWidth = rightWidth / 3f;
    bottomHalfWidth = bottomWidth / 2f;
    bottomThirdWidth = bottomWidth / 3f;
    leftHalfWidth = leftWidth / 2f;
    leftThirdWidth = leftWidth / 3f;

    if ( transform != null ) {
      topHalfWidth = roundToDevicePixels( topHalfWidth, scaleY, true );
      topThirdWidth = roundToDevicePixels( topThirdWidth, scaleY, true );
      rightHalfWidth = roundToDevicePixels( rightHalfWidth, scaleX, true );
      rightThirdWidth = roundToDevicePixels( rightThirdWidth, scaleX, true );
      bottomHalfWidth = roundToDevicePixels( bottomHalfWidth, scaleY, true );
      bottomThirdWidth = roundToDevicePixels( bottomThirdWidth, scaleY, true );
      leftHalfWidth = roundToDevicePixels( leftHalfWidth, scaleX, true );
      leftThirdWidth = roundToDevicePixels( leftThirdWidth, scaleX, true );
    }

    // Cleared here, after every early return; edges are drawn before corners, so edge elements
    // come first in the list.
    borderElements.clear();
    // Each edge rectangle runs between the two insets along its side and spans its own width
    // across it, measured inward from the box edge.
    drawTopEdge( boxLeft + topLeftInset, boxTop, boxRight - topRightInset, boxTop + topWidth );
    drawBottomEdge( boxLeft + bottomLeftInset, boxBottom - bottomWidth, boxRight - bottomRightInset, boxBottom );
    drawLeftEdge( boxLeft, boxTop + leftUpperInset, boxLeft + leftWidth, boxBottom - leftLowerInset );
    drawRightEdge( boxRight - rightWidth, boxTop + rightUpperInset, boxRight, boxBottom - rightLowerInset );

    // Each corner rectangle is the overlap of the two neighbouring widths; the corner builders
    // only add something when that corner is rounded.
    drawTopLeftCorner( boxLeft, boxTop, boxLeft + leftWidth, boxTop + topWidth );
    drawTopRightCorner( boxRight - rightWidth, boxTop, boxRight, boxTop + topWidth );
    drawBottomLeftCorner( boxLeft, boxBottom - bottomWidth, boxLeft + leftWidth, boxBottom );
    drawBottomRightCorner( boxRight - rightWidth, boxBottom - bottomWidth, boxRight, boxBottom );

    // Null when nothing was added, for example when every side has a style the switches do not
    // list.
    return ( borderElements.size() > 0 ) ? new Border( borderElements, createOuterShape(), createInnerShape() ) : null;
  }

  Colors colors;

  /**
   * The guard skips zero or negative widths and edges whose insets meet or cross. Only the styles
   * listed below add elements.
   */
  private void drawTopEdge( float left, float top, float right, float bottom ) {
    if ( left >= right || top >= bottom ) {
      return;
    }

    switch ( topStyle ) {
      // 167 uses the dot builder and 168 the dash builder, both with the count and relative size
      // computed in create.
      case 167:
        addHorizontalDots( left, top, right, bottom, topDashCount, topDashSize, colors.getTopColor() );
        break;
      case 168:
        addHorizontalDashes( left, top, right, bottom, topDashCount, topDashSize, colors.getTopColor() );
        break;
      // A single trapezoid whose outer (top) side spans the full edge and whose inner side is
      // shortened by the miters; 173 and 174 are shaded by side, while 169 keeps the plain colour.
      case 169:
      case 173:
      case 174:
        addHorizontalTrapezoid( left, right, left + topLeftMiter, right - topRightMiter, top, bottom,
            shadeForStyle( colors.getTopColor(), topStyle, false ), true );
        break;
      // Two strips, each a third of the width, lie against the outer and the inner side, and the
      // middle third is left empty. The offsets move each strip's ends onto the corner diagonal
      // using the neighbour's style and widths. They are 0 when this end has no miter, which also
      // keeps the width ratios unused at rounded corners.
      case 170: {
        float outerLeftOffset = topLeftMiter > 0f
            ? outsideCornerLength( leftThirdWidth, leftStyle, topThirdWidth, leftHalfWidth / topHalfWidth, leftWidth / topWidth ) : 0f;
        float innerLeftOffset = topLeftMiter > 0f
            ? outsideCornerLength( leftThirdWidth, leftStyle, topThirdWidth, ( leftWidth - leftHalfWidth ) / ( topWidth - topHalfWidth ), leftWidth / topWidth ) : 0f;
        float outerRightOffset = topRightMiter > 0f
            ? outsideCornerLength( rightThirdWidth, rightStyle, topThirdWidth, rightHalfWidth / topHalfWidth, rightWidth / topWidth ) : 0f;
        float innerRightOffset = topRightMiter > 0f
            ? outsideCornerLength( rightThirdWidth, rightStyle, topThirdWidth, ( rightWidth - rightHalfWidth ) / ( topWidth - topHalfWidth ), rightWidth / topWidth ) : 0f;
        // The inner strip: its lower side runs between the miter points and its upper side extends
        // back by the inner offsets. It is drawn with the opposite shade and is never marked
        // opaque.
        addHorizontalTrapezoid( left + topLeftMiter - innerLeftOffset, right - topRightMiter + innerRightOffset,
            left + topLeftMiter, right - topRightMiter, bottom - topThirdWidth, bottom,
            oppositeShadeForStyle( colors.getTopColor(), topStyle, false ), false );
        // The outer strip: its top side spans the full edge and its lower side is narrowed by the
        // outer offsets.
        addHorizontalTrapezoid( left, right, left + outerLeftOffset, right - outerRightOffset, top, top + topThirdWidth,
            shadeForStyle( colors.getTopColor(), topStyle, false ), false );
        break;
      }
      // Two half-width trapezoids, with the outer half in shadeForStyle and the inner half in the
      // opposite shade. The split is where the line between the halves crosses the corner. For
      // example, a top width of 6 with a left width of 4 and a left style of 169 gives 3 · 4/6 =
      // 2.
      case 171:
      case 172: {
        float leftSplit = topLeftMiter > 0f
            ? insideCornerLength( leftHalfWidth, leftStyle, topHalfWidth, leftWidth / topWidth ) : 0f;
        float rightSplit = topRightMiter > 0f
            ? insideCornerLength( rightHalfWidth, rightStyle, topHalfWidth, rightWidth / topWidth ) : 0f;
        addHorizontalTrapezoid( left + leftSplit, right - rightSplit, left + topLeftMiter, right - topRightMiter,
            top + topHalfWidth, bottom, oppositeShadeForStyle( colors.getTopColor(), topStyle, false ), true );
        addHorizontalTrapezoid( left, right, left + leftSplit, right - rightSplit, top, top + topHalfWidth,
            shadeForStyle( colors.getTopColor(), topStyle, false ), true );
        break;
      }
      default:
        break;
    }
  }

  /**
   * Mirrors drawTopEdge turned to the right side. The upper and lower ends use the right miters,
   * and passing true as isRightOrBottom swaps which half gets the brighter shade compared with the
   * top and left edges.
   */
  private void drawRightEdge( float left, float top, float right, float bottom ) {
    if ( left >= right || top >= bottom ) {
      return;
    }

    switch ( rightStyle ) {
      case 167:
        addVerticalDots( left, top, right, bottom, rightDashCount, rightDashSize, colors.getRightColor() );
        break;
      case 168:
        addVerticalDashes( left, top, right, bottom, rightDashCount, rightDashSize, colors.getRightColor() );
        break;
      case 169:
      case 173:
      case 174:
        // The outer (right) side runs the full height from top to bottom, and the inner side is
        // shortened by the miters.
        addVerticalTrapezoid( left, right, top + rightUpperMiter, top,
            bottom - rightLowerMiter, bottom, shadeForStyle( colors.getRightColor(), rightStyle, true ) );
        break;
      case 170: {
        float outerUpperOffset = rightUpperMiter > 0f
            ? outsideCornerLength( topThirdWidth, topStyle, rightThirdWidth, topHalfWidth / rightHalfWidth, topWidth / rightWidth ) : 0f;
        float innerUpperOffset = rightUpperMiter > 0f
            ? outsideCornerLength( topThirdWidth, topStyle, rightThirdWidth, ( topWidth - topHalfWidth ) / ( rightWidth - rightHalfWidth ), topWidth / rightWidth ) : 0f;
        float outerLowerOffset = rightLowerMiter > 0f
            ? outsideCornerLength( bottomThirdWidth, bottomStyle, rightThirdWidth, bottomHalfWidth / rightHalfWidth, bottomWidth / rightWidth ) : 0f;
        float innerLowerOffset = rightLowerMiter > 0f
            ? outsideCornerLength( bottomThirdWidth, bottomStyle, rightThirdWidth, ( bottomWidth - bottomHalfWidth ) / ( rightWidth - rightHalfWidth ), bottomWidth / rightWidth ) : 0f;
        // The inner strip lies against the left of this edge rect, and its outer ends reach back
        // by the inner offsets.
        addVerticalTrapezoid( left, left + rightThirdWidth, top + rightUpperMiter, top + rightUpperMiter - innerUpperOffset,
            bottom - rightLowerMiter, bottom - rightLowerMiter + innerLowerOffset,
            oppositeShadeForStyle( colors.getRightColor(), rightStyle, true ) );
        addVerticalTrapezoid( right - rightThirdWidth, right, top + outerUpperOffset, top,
            bottom - outerLowerOffset, bottom, shadeForStyle( colors.getRightColor(), rightStyle, true ) );
        break;
      }
      case 171:
      case 172: {
        float upperSplit = rightUpperMiter > 0f
            ? insideCornerLength( topHalfWidth, topStyle, rightHalfWidth, topWidth / rightWidth ) : 0f;
        float lowerSplit = rightLowerMiter > 0f
            ? insideCornerLength( bottomHalfWidth, bottomStyle, rightHalfWidth, bottomWidth / rightWidth ) : 0f;
        // The inner half lies between left and right minus half the width, and the split points
        // join the two halves at the corners.
        addVerticalTrapezoid( left, right - rightHalfWidth, top + rightUpperMiter, top + upperSplit,
            bottom - rightLowerMiter, bottom - lowerSplit, oppositeShadeForStyle( colors.getRightColor(), rightStyle, true ) );
        addVerticalTrapezoid( right - rightHalfWidth, right, top + upperSplit, top, bottom - lowerSplit, bottom,
            shadeForStyle( colors.getRightColor(), rightStyle, true ) );
        break;
      }
      default:
        break;
    }
  }

  /**
   * Returns only for a reversed rectangle; a zero-height one carries on, and the trapezoid, dash
   * and dot builders then add nothing because each requires top < bottom.
   */
  private void drawBottomEdge( float left, float top, float right, float bottom ) {
    if ( left > right || top > bottom ) {
      return;
    }

    switch ( bottomStyle ) {
      case 167:
        addHorizontalDots( left, top, right, bottom, bottomDashCount, bottomDashSize, colors.getBottomColor() );
        break;
      case 168:
        addHorizontalDashes( left, top, right, bottom, bottomDashCount, bottomDashSize, colors.getBottomColor() );
        break;
      case 169:
      case 173:
      case 174:
        // For the bottom edge the inner side is the top one, so the mitered x span comes first and
        // the full span second.
        addHorizontalTrapezoid( left + bottomLeftMiter, right - bottomRightMiter, left, right, top, bottom,
            shadeForStyle( colors.getBottomColor(), bottomStyle, true ), true );
        break;
      case 170: {
        float outerLeftOffset = bottomLeftMiter > 0f
            ? outsideCornerLength( leftThirdWidth, leftStyle, bottomThirdWidth, leftHalfWidth / bottomHalfWidth, leftWidth / bottomWidth ) : 0f;
        float innerLeftOffset = bottomLeftMiter > 0f
            ? outsideCornerLength( leftThirdWidth, leftStyle, bottomThirdWidth, ( leftWidth - leftHalfWidth ) / ( bottomWidth - bottomHalfWidth ), leftWidth / bottomWidth ) : 0f;
        float outerRightOffset = bottomRightMiter > 0f
            ? outsideCornerLength( rightThirdWidth, rightStyle, bottomThirdWidth, rightHalfWidth / bottomHalfWidth, rightWidth / bottomWidth ) : 0f;
        float innerRightOffset = bottomRightMiter > 0f
            ? outsideCornerLength( rightThirdWidth, rightStyle, bottomThirdWidth, ( rightWidth - rightHalfWidth ) / ( bottomWidth - bottomHalfWidth ), rightWidth / bottomWidth ) : 0f;
        // The inner strip sits at the top of this rect, with its upper side between the miter
        // points and its lower side widened by the inner offsets.
        addHorizontalTrapezoid( left + bottomLeftMiter, right - bottomRightMiter,
            left + bottomLeftMiter - innerLeftOffset, right - bottomRightMiter + innerRightOffset, top,
            top + bottomThirdWidth, oppositeShadeForStyle( colors.getBottomColor(), bottomStyle, true ), false );
        addHorizontalTrapezoid( left + outerLeftOffset, right - outerRightOffset, left, right, bottom - bottomThirdWidth,
            bottom, shadeForStyle( colors.getBottomColor(), bottomStyle, true ), false );
        break;
      }
      case 171:
      case 172: {
        float leftSplit = bottomLeftMiter > 0f
            ? insideCornerLength( leftHalfWidth, leftStyle, bottomHalfWidth, leftWidth / bottomWidth ) : 0f;
        float rightSplit = bottomRightMiter > 0f
            ? insideCornerLength( rightHalfWidth, rightStyle, bottomHalfWidth, rightWidth / bottomWidth ) : 0f;
        // The inner half covers the top of the rect down to bottom minus half the width, and the
        // outer half covers the rest down to the box edge.
        addHorizontalTrapezoid( left + bottomLeftMiter, right - bottomRightMiter, left + leftSplit, right - rightSplit,
            top, bottom - bottomHalfWidth, oppositeShadeForStyle( colors.getBottomColor(), bottomStyle, true ), true );
        addHorizontalTrapezoid( left + leftSplit, right - rightSplit, left, right,
            bottom - bottomHalfWidth, bottom, shadeForStyle( colors.getBottomColor(), bottomStyle, true ), true );
        break;
      }
      default:
        break;
    }
  }

  /**
   * Mirrors drawRightEdge on the left side; false for isRightOrBottom gives the top and left
   * shading.
   */
  private void drawLeftEdge( float left, float top, float right, float bottom ) {
    if ( left >= right || top >= bottom ) {
      return;
    }

    switch ( leftStyle ) {
      case 167:
        addVerticalDots( left, top, right, bottom, leftDashCount, leftDashSize, colors.getLeftColor() );
        break;
      case 168:
        addVerticalDashes( left, top, right, bottom, leftDashCount, leftDashSize, colors.getLeftColor() );
        break;
      case 169:
      case 173:
      case 174:
        // The outer (left) side runs the full height, and the inner (right) side is shortened by
        // the upper and lower miters.
        addVerticalTrapezoid( left, right, top, top + leftUpperMiter, bottom,
            bottom - leftLowerMiter, shadeForStyle( colors.getLeftColor(), leftStyle, false ) );
        break;
      case 170: {
        float outerUpperOffset = leftUpperMiter > 0f
            ? outsideCornerLength( topThirdWidth, topStyle, leftThirdWidth, topHalfWidth / leftHalfWidth, topWidth / leftWidth ) : 0f;
        float innerUpperOffset = leftUpperMiter > 0f
            ? outsideCornerLength( topThirdWidth, topStyle, leftThirdWidth, ( topWidth - topHalfWidth ) / ( leftWidth - leftHalfWidth ), topWidth / leftWidth ) : 0f;
        float outerLowerOffset = leftLowerMiter > 0f
            ? outsideCornerLength( bottomThirdWidth, bottomStyle, leftThirdWidth, bottomHalfWidth / leftHalfWidth, bottomWidth / leftWidth ) : 0f;
        float innerLowerOffset = leftLowerMiter > 0f
            ? outsideCornerLength( bottomThirdWidth, bottomStyle, leftThirdWidth, ( bottomWidth - bottomHalfWidth ) / ( leftWidth - leftHalfWidth ), bottomWidth / leftWidth ) : 0f;
        // The inner strip lies against the right of this rect, and its ends reach back toward the
        // corners by the inner offsets.
        addVerticalTrapezoid( right - leftThirdWidth, right, top + leftUpperMiter - innerUpperOffset, top + leftUpperMiter,
            bottom - leftLowerMiter + innerLowerOffset, bottom - leftLowerMiter,
            oppositeShadeForStyle( colors.getLeftColor(), leftStyle, false ) );
        addVerticalTrapezoid( left, left + leftThirdWidth, top, top + outerUpperOffset, bottom, bottom - outerLowerOffset,
            shadeForStyle( colors.getLeftColor(), leftStyle, false ) );
        break;
      }
      case 171:
      case 172: {
        float upperSplit = leftUpperMiter > 0f
            ? insideCornerLength( topHalfWidth, topStyle, leftHalfWidth, topWidth / leftWidth ) : 0f;
        float lowerSplit = leftLowerMiter > 0f
            ? insideCornerLength( bottomHalfWidth, bottomStyle, leftHalfWidth, bottomWidth / leftWidth ) : 0f;
        // The inner half starts half the width in from the left, and the outer half ends there.
        addVerticalTrapezoid( left + leftHalfWidth, right, top + upperSplit, top + leftUpperMiter,
            bottom - lowerSplit, bottom - leftLowerMiter, oppositeShadeForStyle( colors.getLeftColor(), leftStyle, false ) );
        addVerticalTrapezoid( left, left + leftHalfWidth, top, top + upperSplit, bottom, bottom - lowerSplit,
            shadeForStyle( colors.getLeftColor(), leftStyle, false ) );
        break;
      }
      default:
        break;
    }
  }

  /**
   * The arc end is capped at the inner side of the opposite border, so a large radius never runs
   * past it. The element is filled from the left colour toward the top colour.
   */
  private void drawTopLeftCorner( float left, float top, float right, float bottom ) {
    if ( topLeftRadiusX > 0f ) {
      float arcX = Math.min( left + topLeftRadiusX, boxRight - rightWidth );
      float arcY = Math.min( top + topLeftRadiusY, boxBottom - bottomWidth );
      topLeftOuterPath = buildCornerArcPath( left, top, right, bottom, arcX, arcY, false );
      topLeftInnerPath = buildInnerCornerPath( left, top, right, bottom, arcX, arcY, false );
      Shape arcShape = buildOuterCornerPath( left, top, right, bottom, arcX, arcY );
      addCornerElement( left, top, right, bottom, arcX, arcY, false, false,
          shadeForStyle( colors.getLeftColor(), leftStyle, false ),
          shadeForStyle( colors.getTopColor(), topStyle, false ), arcShape );
    }
  }

  /**
   * Passes right before left and so mirrors the corner, letting the shared builders always treat
   * their first x as the outer side. clockwise true makes the stored arcs follow the outline
   * order. The annotation silences the inspection on the swapped argument names.
   */
  @SuppressWarnings("SuspiciousNameCombination")
  private void drawTopRightCorner( float left, float top, float right, float bottom ) {
    if ( topRightRadiusX > 0f ) {
      float arcX = Math.max( right - topRightRadiusX, boxLeft + leftWidth );
      float arcY = Math.min( top + topRightRadiusY, boxBottom - bottomWidth );
      topRightOuterPath = buildCornerArcPath( right, top, left, bottom, arcX, arcY, true );
      topRightInnerPath = buildInnerCornerPath( right, top, left, bottom, arcX, arcY, true );
      Shape arcShape = buildOuterCornerPath( right, top, left, bottom, arcX, arcY );
      addCornerElement( right, top, left, bottom, arcX, arcY, true, false,
          shadeForStyle( colors.getRightColor(), rightStyle, true ),
          shadeForStyle( colors.getTopColor(), topStyle, false ), arcShape );
    }
  }

  /**
   * Mirrored on both axes: the outer point is bottom-right, and the arc end is kept above the
   * inner side of the top border and right of the left border.
   */
  @SuppressWarnings("SuspiciousNameCombination")
  private void drawBottomRightCorner( float left, float top, float right, float bottom ) {
    if ( bottomRightRadiusX > 0f ) {
      float arcX = Math.max( right - bottomRightRadiusX, boxLeft + leftWidth );
      float arcY = Math.max( bottom - bottomRightRadiusY, boxTop + topWidth );
      bottomRightOuterPath = buildCornerArcPath( right, bottom, left, top, arcX, arcY, false );
      bottomRightInnerPath = buildInnerCornerPath( right, bottom, left, top, arcX, arcY, false );
      Shape arcShape = buildOuterCornerPath( right, bottom, left, top, arcX, arcY );
      addCornerElement( right, bottom, left, top, arcX, arcY, true, true,
          shadeForStyle( colors.getRightColor(), rightStyle, true ),
          shadeForStyle( colors.getBottomColor(), bottomStyle, true ), arcShape );
    }
  }

  /**
   * Mirrored on the y axis only, with the outer point at bottom-left.
   */
  @SuppressWarnings("SuspiciousNameCombination")
  private void drawBottomLeftCorner( float left, float top, float right, float bottom ) {
    if ( bottomLeftRadiusX > 0f ) {
      float arcX = Math.min( left + bottomLeftRadiusX, boxRight - rightWidth );
      float arcY = Math.max( bottom - bottomLeftRadiusY, boxTop + topWidth );
      bottomLeftOuterPath = buildCornerArcPath( left, bottom, right, top, arcX, arcY, true );
      bottomLeftInnerPath = buildInnerCornerPath( left, bottom, right, top, arcX, arcY, true );
      Shape arcShape = buildOuterCornerPath( left, bottom, right, top, arcX, arcY );
      addCornerElement( left, bottom, right, top, arcX, arcY, false, true,
          shadeForStyle( colors.getLeftColor(), leftStyle, false ),
          shadeForStyle( colors.getBottomColor(), bottomStyle, true ), arcShape );
    }
  }

  /**
   * The first x pair is the span at top and the second the span at bottom. One span may have zero
   * length, giving a triangle, but neither may be reversed and the height must be positive;
   * otherwise nothing is added. The element is marked opaque only when checkOpaque is set and the
   * colour has full alpha.
   */
  private void addHorizontalTrapezoid( float left, float right, float innerLeft, float innerRight, float top,
                                       float bottom, Color color, boolean checkOpaque ) {
    // at least one of the parallel sides must have a length, neither may be reversed
    if ( ( top < bottom ) &&
        ( ( ( left < right ) && ( innerLeft < innerRight ) ) ||
            ( ( left == right ) && ( innerLeft < innerRight ) ) ||
            ( ( left < right ) && ( innerLeft == innerRight ) ) ) ) {
      BorderElement element = new BorderElement(
          shapeFactory.createHorizontalTrapezoid( left, right, innerLeft, innerRight, top, bottom ),
          color, ( checkOpaque && isOpaque( color ) ) );
      borderElements.add( element );
    }
  }

  /**
   * Vertical counterpart: the third and fourth arguments are the upper-end y at the left and right
   * x, and the fifth and sixth the lower-end y there. Opacity is always checked, unlike the
   * horizontal form.
   */
  private void addVerticalTrapezoid( float left, float right, float upperTop, float upperBottom, float lowerTop,
                                     float lowerBottom, Color color ) {
    // at least one of the parallel sides must have a length, neither may be reversed
    if ( ( left < right ) &&
        ( ( ( upperTop < lowerTop ) && ( upperBottom < lowerBottom ) ) ||
            ( ( upperTop == lowerTop ) && ( upperBottom < lowerBottom ) ) ||
            ( ( upperTop < lowerTop ) && ( upperBottom == lowerBottom ) ) ) ) {
      BorderElement element = new BorderElement(
          shapeFactory.createVerticalTrapezoid( left, right, upperTop, upperBottom, lowerTop, lowerBottom ),
          color, isOpaque( color ) );
      borderElements.add( element );
    }
  }

  /**
   * Dash elements are never marked opaque, whatever their colour; how count and dashLength are
   * laid out is left to ShapeFactory.
   */
  private void addHorizontalDashes( float left, float top, float right, float bottom, int count, float dashLength,
                                    Color color ) {
    if ( ( left >= right ) || ( top >= bottom ) ) {
      return;
    }

    BorderElement element = new BorderElement(
        shapeFactory.createHorizontalDashRectangle( left, top, right, bottom, count, dashLength ), color, false );
    borderElements.add( element );
  }

  /**
   * Same as the horizontal form, with the dashes running down the rect.
   */
  private void addVerticalDashes( float left, float top, float right, float bottom, int count, float dashLength,
                                  Color color ) {
    if ( ( left >= right ) || ( top >= bottom ) ) {
      return;
    }

    BorderElement element = new BorderElement(
        shapeFactory.createVerticalDashRectangle( left, top, right, bottom, count, dashLength ), color, false );
    borderElements.add( element );
  }

  /**
   * Dot elements are never marked opaque.
   */
  private void addHorizontalDots( float left, float top, float right, float bottom, int count, float dotLength,
                                  Color color ) {
    if ( ( left >= right ) || ( top >= bottom ) ) {
      return;
    }

    BorderElement element = new BorderElement(
        shapeFactory.createHorizontalDotRectangle( left, top, right, bottom, count, dotLength ), color, false );
    borderElements.add( element );
  }

  /**
   * Same as the horizontal form, with the dots running down the rect.
   */
  private void addVerticalDots( float left, float top, float right, float bottom, int count, float dotLength,
                                Color color ) {
    if ( ( left >= right ) || ( top >= bottom ) ) {
      return;
    }

    BorderElement element = new BorderElement(
        shapeFactory.createVerticalDotRectangle( left, top, right, bottom, count, dotLength ), color, false );
    borderElements.add( element );
  }

  /**
   * The paint is a plain colour or a gradient, and the element is opaque only when both colours
   * have full alpha; a null colour counts as not opaque.
   */
  private void addCornerElement( float left, float top, float right, float bottom, float arcX, float arcY,
                                 boolean flipX, boolean flipY, Color startColor, Color endColor, Shape arcShape ) {
    Paint paint = createCornerPaint( left, top, right, bottom, arcX, arcY, flipX, flipY, startColor, endColor );
    BorderElement element = new BorderElement( arcShape, paint, isOpaque( startColor ) && isOpaque( endColor ) );
    borderElements.add( element );
  }

  /**
   * Builds the closed region of the corner square covered by the border. (left, top) is the outer
   * corner, (right, bottom) the inner corner of the width overlap, and arcX and arcY the points
   * where the arc meets the outer sides. arcOnLeft means the horizontal radius fits within the
   * side border's width, and arcOnTop means the vertical radius fits within the top border's
   * width.
   */
  private GeneralPath buildOuterCornerPath( float left, float top, float right, float bottom, float arcX, float arcY ) {
    GeneralPath arcShape = new GeneralPath();
    boolean arcOnLeft = Math.abs( arcX - left ) <= Math.abs( right - left );
    boolean arcOnTop = Math.abs( arcY - top ) <= Math.abs( bottom - top );

    // Both radii fit, so the region is bounded by the outer arc and the square's straight inner
    // sides.
    if ( arcOnLeft && arcOnTop ) {
      arcShape.moveTo( right, top );
      arcShape.lineTo( arcX, top );
      AWTToolkit.circleArcTo( arcX, top, left, arcY, false, arcShape );
      arcShape.lineTo( left, bottom );
      arcShape.lineTo( right, bottom );
      arcShape.closePath();
    }
    else if ( arcOnTop ) {
      arcShape.moveTo( left, bottom );
      arcShape.lineTo( left, arcY );
      AWTToolkit.circleArcTo( left, arcY, arcX, top, true, arcShape );
      arcShape.lineTo( arcX, bottom );
      arcShape.lineTo( right, bottom );
      arcShape.closePath();
    }
    else if ( arcOnLeft ) {
      arcShape.moveTo( left, arcY );
      AWTToolkit.circleArcTo( left, arcY, arcX, top, true, arcShape );
      arcShape.lineTo( right, top );
      arcShape.lineTo( right, bottom );
      arcShape.lineTo( right, arcY );
      arcShape.closePath();
    }
    else {
      arcShape.moveTo( left, arcY );
      AWTToolkit.circleArcTo( left, arcY, arcX, top, true, arcShape );
      arcShape.lineTo( arcX, bottom );
      AWTToolkit.circleArcTo( arcX, bottom, right, arcY, false, arcShape );
      arcShape.closePath();
    }

    return arcShape;
  }

  /**
   * Traces only the outer side of the same corner as an open path, for use in createOuterShape.
   * clockwise sets the direction so that each piece runs in the order that method walks the box;
   * for example, top-left with false runs from (left, bottom) up through the arc to (right, top).
   */
  private GeneralPath buildCornerArcPath( float left, float top, float right, float bottom, float arcX, float arcY,
                                          boolean clockwise ) {
    GeneralPath arcShape = new GeneralPath();
    boolean arcOnLeft = Math.abs( arcX - left ) <= Math.abs( right - left );
    boolean arcOnTop = Math.abs( arcY - top ) <= Math.abs( bottom - top );

    if ( arcOnLeft && arcOnTop ) {
      if ( clockwise ) {
        arcShape.moveTo( right, top );
        arcShape.lineTo( arcX, top );
        AWTToolkit.circleArcTo( arcX, top, left, arcY, false, arcShape );
        arcShape.lineTo( left, bottom );
      }
      else {
        arcShape.moveTo( left, bottom );
        arcShape.lineTo( left, arcY );
        AWTToolkit.circleArcTo( left, arcY, arcX, top, true, arcShape );
        arcShape.lineTo( right, top );
      }
    }
    else if ( arcOnTop ) {
      if ( clockwise ) {
        arcShape.moveTo( arcX, top );
        AWTToolkit.circleArcTo( arcX, top, left, arcY, false, arcShape );
        arcShape.lineTo( left, bottom );
      }
      else {
        arcShape.moveTo( left, bottom );
        arcShape.lineTo( left, arcY );
        AWTToolkit.circleArcTo( left, arcY, arcX, top, true, arcShape );
      }
    }
    else if ( arcOnLeft ) {
      if ( clockwise ) {
        arcShape.moveTo( right, top );
        arcShape.lineTo( arcX, top );
        AWTToolkit.circleArcTo( arcX, top, left, arcY, false, arcShape );
      }
      else {
        arcShape.moveTo( left, arcY );
        AWTToolkit.circleArcTo( left, arcY, arcX, top, true, arcShape );
        arcShape.lineTo( right, top );
      }
    }
    else {
      if ( clockwise ) {
        arcShape.moveTo( arcX, top );
        AWTToolkit.circleArcTo( arcX, top, left, arcY, false, arcShape );
      }
      else {
        arcShape.moveTo( left, arcY );
        AWTToolkit.circleArcTo( left, arcY, arcX, top, true, arcShape );
      }
    }

    return arcShape;
  }

  /**
   * Returns a path only when both radii exceed the neighbouring widths, which is when the inner
   * side of the corner is curved. Otherwise it returns null, and createInnerShape uses a square
   * inner corner.
   */
  private GeneralPath buildInnerCornerPath( float left, float top, float right, float bottom, float arcX, float arcY,
                                            boolean clockwise ) {
    boolean arcOnLeft = Math.abs( arcX - left ) <= Math.abs( right - left );
    boolean arcOnTop = Math.abs( arcY - top ) <= Math.abs( bottom - top );

    if ( !arcOnLeft && !arcOnTop ) {
      GeneralPath shape = new GeneralPath();
      if ( clockwise ) {
        shape.moveTo( arcX, bottom );
        AWTToolkit.circleArcTo( arcX, bottom, right, arcY, false, shape );
      }
      else {
        shape.moveTo( right, arcY );
        AWTToolkit.circleArcTo( right, arcY, arcX, bottom, true, shape );
      }
      return shape;
    }

    return null;
  }

  /**
   * addCornerElement passes the corner square's outer point, its inner point and then the arc
   * ends. So in this method arcX and arcY hold the inner point, boundaryX and boundaryY hold the
   * arc ends, and outerLeft and outerTop hold the outer point. Equal colours skip the gradient and
   * return the plain colour.
   */
  private Paint createCornerPaint( float outerLeft, float outerTop, float arcX, float arcY, float boundaryX,
                                   float boundaryY, boolean flipX, boolean flipY, Color startColor, Color endColor ) {
    if ( SystemToolkit.objectEquals( startColor, endColor ) ) {
      return startColor;
    }

    // Each axis runs from the inner point to the arc end when the arc end lies further toward the
    // box centre, and otherwise ends at the inner point; flipX and flipY give the mirrored
    // direction.
    float startX;
    float endX;
    if ( flipX ) {
      startX = arcX;
      endX = ( boundaryX < arcX ) ? boundaryX : arcX;
    }
    else {
      startX = arcX;
      endX = ( boundaryX > arcX ) ? boundaryX : arcX;
    }

    float startY;
    float endY;
    if ( flipY ) {
      startY = arcY;
      endY = ( boundaryY < arcY ) ? boundaryY : arcY;
    }
    else {
      startY = arcY;
      endY = ( boundaryY > arcY ) ? boundaryY : arcY;
    }

    // The gradient axis turns by a quarter turn, π/2, times the side width's share of both widths.
    // For example, a side width of 2 and a top width of 6 give π/2 · 2/8 ≈ 0.39 radians.
    float widthSpan = Math.abs( arcX - outerLeft );
    float heightSpan = Math.abs( arcY - outerTop );
    float angle = 1.5707964F * ( widthSpan / ( widthSpan + heightSpan ) );
    float minimum = 0.1f;
    // Half the smaller span, but at least 0.1 so that the two gradient points never coincide.
    float radius = Math.max( Math.min( Math.abs( endX - startX ) / 2, Math.abs( startY - endY ) / 2 ), minimum );
    float midX = ( startX + endX ) / 2;
    float midY = ( endY + startY ) / 2;
    float offsetX = (float) Math.cos( angle ) * radius;
    float offsetY = (float) Math.sin( angle ) * radius;
    float startXPaint;
    float startYPaint;
    float endXPaint;
    float endYPaint;

    // On each flipped axis both gradient points move back by one device pixel, 1/scale in user
    // units.
    if ( flipX && flipY ) {
      startXPaint = midX + offsetX - 1 / (float) scaleX;
      startYPaint = midY - offsetY - 1 / (float) scaleY;
      endXPaint = midX - offsetX - 1 / (float) scaleX;
      endYPaint = midY + offsetY - 1 / (float) scaleY;
    }
    else if ( flipX ) {
      startXPaint = midX + offsetX;
      startYPaint = midY + offsetY - 1 / (float) scaleY;
      endXPaint = midX - offsetX;
      endYPaint = midY - offsetY - 1 / (float) scaleY;
    }
    else if ( flipY ) {
      startXPaint = midX - offsetX - 1 / (float) scaleX;
      startYPaint = midY - offsetY;
      endXPaint = midX + offsetX - 1 / (float) scaleX;
      endYPaint = midY + offsetY;
    }
    else {
      startXPaint = midX - offsetX;
      startYPaint = midY + offsetY;
      endXPaint = midX + offsetX;
      endYPaint = midY - offsetY;
    }

    return new GradientPaint( startXPaint, startYPaint, startColor, endXPaint, endYPaint, endColor );
  }

  /**
   * Walks from the top-right inset point through the top-right arc, down the right side, through
   * the bottom-right arc, along the bottom, through the bottom-left arc and up the left side into
   * the top-left arc; closePath supplies the straight top. With no rounded corner it is just the
   * box rectangle.
   */
  private Shape createOuterShape() {
    if ( topLeftOuterPath != null || topRightOuterPath != null || bottomRightOuterPath != null || bottomLeftOuterPath != null ) {
      GeneralPath shape = new GeneralPath();
      shape.moveTo( boxRight - topRightInset, boxTop );

      if ( topRightOuterPath != null ) {
        // connect true turns each arc's initial moveTo into a line, so the outline stays one
        // subpath.
        shape.append( topRightOuterPath, true );
      }

      shape.lineTo( boxRight, boxBottom - rightLowerInset );

      if ( bottomRightOuterPath != null ) {
        shape.append( bottomRightOuterPath, true );
      }

      shape.lineTo( boxLeft + bottomLeftInset, boxBottom );

      if ( bottomLeftOuterPath != null ) {
        shape.append( bottomLeftOuterPath, true );
      }

      shape.lineTo( boxLeft, boxTop + leftUpperInset );

      if ( topLeftOuterPath != null ) {
        shape.append( topLeftOuterPath, true );
      }

      shape.closePath();
      return shape;
    }
    else {
      return shapeFactory.createRectangle( boxLeft, boxTop, boxRight, boxBottom );
    }
  }

  /**
   * Outline of the area inside the border. At a corner with a curved inner side, it goes to the
   * inset point and follows the inner arc; elsewhere it takes the square corner at the inner sides
   * of the two widths.
   */
  private Shape createInnerShape() {
    if ( topLeftInnerPath != null || topRightInnerPath != null || bottomRightInnerPath != null || bottomLeftInnerPath != null ) {
      GeneralPath shape = new GeneralPath();
      if ( topRightInnerPath != null ) {
        shape.moveTo( boxRight - topRightInset, boxTop + topWidth );
        shape.append( topRightInnerPath, true );
      }
      else {
        shape.moveTo( boxRight - rightWidth, boxTop + topWidth );
      }
      if ( bottomRightInnerPath != null ) {
        shape.lineTo( boxRight - rightWidth, boxBottom - rightLowerInset );
        shape.append( bottomRightInnerPath, true );
      }
      else {
        shape.lineTo( boxRight - rightWidth, boxBottom - bottomWidth );
      }
      if ( bottomLeftInnerPath != null ) {
        shape.lineTo( boxLeft + bottomLeftInset, boxBottom - bottomWidth );
        shape.append( bottomLeftInnerPath, true );
      }
      else {
        shape.lineTo( boxLeft + leftWidth, boxBottom - bottomWidth );
      }
      if ( topLeftInnerPath != null ) {
        shape.lineTo( boxLeft + leftWidth, boxTop + leftUpperInset );
        shape.append( topLeftInnerPath, true );
      }
      else {
        shape.lineTo( boxLeft + leftWidth, boxTop + topWidth );
      }
      shape.closePath();
      return shape;
    }
    else {
      // With no curved inner corner the area is the box shrunk by the four widths.
      return shapeFactory.createRectangle( boxLeft + leftWidth, boxTop + topWidth, boxRight - rightWidth, boxBottom - bottomWidth );
    }
  }

  /**
   * A denominator of 0 or less gives 1, so an axis with no radii never shrinks the others.
   */
  private float safeRatio( float numerator, float denominator ) {
    return ( denominator > 0f ) ? ( numerator / denominator ) : 1f;
  }

  /**
   * Returns the larger of the radius and the width for a rounded corner and 0 for a square one;
   * the style argument is not read.
   */
  private float clampedInset( float radius, float width, short style ) {
    if ( radius > 0f ) {
      return ( radius > width ) ? radius : width;
    }
    else {
      return 0f;
    }
  }

  /**
   * Styles 167 and 168, and any rounded corner, get 0; any other style at a square corner gets the
   * neighbouring width.
   */
  private float joinExtension( float radius, float width, short style ) {
    switch ( style ) {
      case 167:
      case 168:
        return 0f;
      default:
        if ( radius > 0f ) {
          return 0f;
        }
        else {
          return width;
        }
    }
  }

  /**
   * For style 168 the count is rounded up to a multiple of 8: an available length of 100 with a
   * width of 3 gives ceil(100/3/8) = 5, so 40. Other styles give ceil(33.3) = 34. A zero width or
   * a length shorter than the width returns the multiple itself.
   */
  private int dashCount( float available, float segment, short style ) {
    int multiple = ( style == 168 ) ? 8 : 1;
    if ( ( segment > 0f ) && ( available >= segment ) ) {
      return (int) Math.ceil( available / segment / multiple ) * multiple;
    }
    else {
      return multiple;
    }
  }

  /**
   * Returns the part's share of the total; zero or negative parts, and parts larger than the
   * total, give 0.
   */
  private float fractionOf( float part, float total ) {
    return ( ( part > 0f ) && ( total >= part ) ) ? ( part / total ) : 0f;
  }

  /**
   * Snaps a length to the device pixel grid; with avoidZero a non-zero length keeps at least one device pixel.
   */
  float roundToDevicePixels( float value, double scale, boolean avoidZero ) {
    // At scale 2, a value of 0.2 rounds to 0 device pixels, so avoidZero returns 0.5, one device
    // pixel; a value of 1.3 at scale 1.5 rounds to 2 and gives ≈ 1.333. Negative values are kept
    // at least one pixel below 0 the same way.
    double pixels = Math.round( value * scale );
    if ( avoidZero && ( value != 0f ) ) {
      if ( value > 0f ) {
        if ( pixels < 1f ) {
          return (float) ( 1 / scale );
        }
      }
      else if ( pixels > -1f ) {
        return (float) ( -1 / scale );
      }
    }
    return (float) ( pixels / scale );
  }

  /**
   * Where the line between the two halves of an edge meets its corner. A neighbour with style 170,
   * 171 or 172 uses its own half width; any other neighbour gets this edge's half width times the
   * width ratio. A ratio of 0 or less returns 0.
   */
  private float insideCornerLength( float full, short style, float shortLeg, float ratio ) {
    if ( ratio > 0f ) {
      switch ( style ) {
        case 170:
        case 171:
        case 172:
          return full;
        default:
          return shortLeg * ratio;
      }
    }
    else {
      return 0f;
    }
  }

  /**
   * The strip-end offset used by style 170. A neighbour with style 170 uses its own third width;
   * 171 and 172 use the short leg times shortRatio; anything else uses longRatio. A longRatio of 0
   * or less returns 0.
   */
  private float outsideCornerLength( float full, short style, float shortLeg, float shortRatio, float longRatio ) {
    if ( longRatio > 0f ) {
      switch ( style ) {
        case 170:
          return full;
        case 171:
        case 172:
          return shortLeg * shortRatio;
        default:
          return shortLeg * longRatio;
      }
    }
    else {
      return 0f;
    }
  }

  /**
   * 171 and 173 darken the top and left sides and brighten the right and bottom; 172 and 174 do
   * the reverse. Every other style keeps the colour without calling the painter.
   */
  private Color shadeForStyle( Color color, short style, boolean isRightOrBottom ) {
    switch ( style ) {
      case 171:
      case 173:
        return isRightOrBottom ? painter.getBrighterColor( color ) : painter.getDarkerColor( color );
      case 172:
      case 174:
        return isRightOrBottom ? painter.getDarkerColor( color ) : painter.getBrighterColor( color );
      default:
        return color;
    }
  }

  /**
   * For 171 and 172 this gives the inverse of shadeForStyle, so the two halves or strips of an
   * edge contrast; style 170 keeps the plain colour.
   */
  private Color oppositeShadeForStyle( Color color, short style, boolean isRightOrBottom ) {
    switch ( style ) {
      case 171:
      case 174:
        return isRightOrBottom ? painter.getDarkerColor( color ) : painter.getBrighterColor( color );
      case 172:
      case 173:
        return isRightOrBottom ? painter.getBrighterColor( color ) : painter.getDarkerColor( color );
      default:
        return color;
    }
  }

  /**
   * A null colour counts as not opaque, so it never marks an element opaque.
   */
  private boolean isOpaque( Color color ) {
    return ( color != null ) && ( color.getAlpha() == 255 );
  }
}
