/*
 * Represents one page of the laid-out document and computes the rectangles that describe it: the
 * media, crop, size, content, bleed and art boxes, plus printer marks and color bars drawn outside
 * the page area. updateBoxStyle drives a layout pass: it resolves the page name, rebuilds the
 * margin boxes, reloads the page style, builds the marks from the -ro-marks properties and sizes
 * and centers the boxes inside the media box. computeUsedValues then takes the page's own size
 * from the media box, and computeAbsolutePositionBox places the boxes and lays out the marks,
 * which paintMarks and paintDebugBoxes later draw. The content box is positioned relative to the
 * size box and the bleed box relative to the content box, so the size box must be placed before
 * them.
 */
package com.dallator.xml.core.view.css;

import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.dom.util.CSSStyleDeclarationImplStatics;
import com.dallator.util.awt.AwtUtils;
import com.dallator.xml.core.util.ColorPalette;
import com.dallator.xml.core.util.ColorBar;
import com.dallator.xml.core.util.ColorConverter;
import com.dallator.xml.core.util.ContentPainter;
import com.dallator.xml.core.util.LineSegment;
import com.dallator.xml.core.util.ListMarker;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.util.List;

import org.w3c.dom.Node;

/**
 * <p><strong>Title: </strong>PageBox</p>
 * <p><strong>Description: </strong>
 * A box representing a single page. Besides its content, a page manages its
 * media, crop, size, content, bleed and art boxes as well as its printer marks
 * and color bars.
 * </p>
 */
public class PageBox extends ContainerBox {

  /**
   * Default page name, used when no content box supplies a name other than this one; name
   * comparisons against it ignore case.
   */
  public static final String AUTO_PAGE_NAME ="auto";

  /**
   * Stroke width, before getCorePixel conversion, of the debug outlines drawn by paintDebugBoxes.
   */
  private static final int DEFAULT_LINE_WIDTH = 1;
  private static final int OPAQUE_ALPHA = 0xFF;

  private static final Color BLACK_COLOR = new Color(0, 0, 0, OPAQUE_ALPHA);
  private static final Color BLUE_COLOR = new Color(0, 0, 0xFF, OPAQUE_ALPHA);
  private static final Color CYAN_COLOR = new Color(0, 0xFF, 0xFF, OPAQUE_ALPHA);
  private static final Color GREEN_COLOR = new Color(0, 0xFF, 0, OPAQUE_ALPHA);
  private static final Color ORANGE_COLOR = new Color(0xFF, 0x80, 0, OPAQUE_ALPHA);
  private static final Color RED_COLOR = new Color(0xFF, 0, 0, OPAQUE_ALPHA);

  /**
   * Name used to look up this page's style in createComputedStyle; resolvePageName sets it at the
   * start of updateBoxStyle.
   */
  private String pageName2 = AUTO_PAGE_NAME;

  /**
   * Media box height minus the surrounding area height, set by updateStyleAndHeight and read by
   * computeUsedValues, computeHeight and getLastChildIndex.
   */
  private int computedHeight;

  /**
   * Cached result of getHorizontalBorderWidth; -1 means it has not been computed yet.
   */
  private int cachedHorizontalBorder = -1;

  private BoxEdges mediaBox = new BoxEdges();
  private BoxEdges cropBox = new BoxEdges();
  private BoxEdges sizeBox = new BoxEdges();
  /**
   * The content box is positioned at the size box's location by positionBox.
   */
  private BoxEdges contentBox = new BoxEdges(sizeBox);
  /**
   * The bleed box is positioned at the content box's location by positionBox and then shifted
   * outward by its own left and top widths.
   */
  private BoxEdges bleedBox = new BoxEdges(contentBox);
  private BoxEdges artBox = new BoxEdges();

  /**
   * Parsed -ro-marks-width, kept together with markStroke; both are null when that property is
   * missing or is not a length or percentage.
   */
  private CssLength markWidthValue = null;
  private BasicStroke markStroke = null;
  private Color markColor = null;

  /**
   * Four segments each, created by applyMarkValue and filled in by layoutCornerMark; null when
   * those marks are not requested.
   */
  private LineSegment[] cornerMarks = null;
  private LineSegment[] crossMarks = null;
  private ListMarker centerMarks = null;
  /**
   * Coordinates where the four center marks are painted, computed in layoutCenterMarks from the
   * bleed box.
   */
  private float centerLeft, centerRight, centerX;
  private float centerTop, centerBottom, centerY;

  /**
   * One slot per color bar position; a slot stays null when its property yields no colors.
   */
  private ColorBar[] colorBars = null;

  /**
   * Created on first use by getFootnoteBox and getSidenoteBox; removeMarginBoxes resets both.
   */
  private FootnoteManager footnoteBox;
  private FootnoteManager sidenoteBox;

  /**
   * Subtracted from the heights returned by getFirstChildIndex and getLastChildIndex.
   */
  private int offset;

  /**
   * Creates a new <code>PageBox</code>.
   *
   * @param root The view root.
   */
  public PageBox(ViewRoot root) {
    // A page is not generated by a DOM node, so no node is passed to the container.
    super((Node)null, root, null);
  }

  /**
   * Returns the first child margin box whose margin type equals type, scanning children in order,
   * or null when none matches.
   */
  public final MarginTypeBox findMarginBox(short type) {
    for (Box box = getFirstChild(); box != null; box = box.getNextSibling()) {
      if (box.isPageMarginBox()) {
        MarginTypeBox margin = (MarginTypeBox)box;
        if (margin.getMarginType() == type) {
          return margin;
        }
      }
    }
    return null;
  }

  /**
   * Lazily creates the footnote manager, so callers never receive null.
   */
  public final FootnoteManager getFootnoteBox() {
    if (footnoteBox == null) {
      footnoteBox = new FootnoteManager(this, "footnote");
    }
    return footnoteBox;
  }

  /**
   * Lazily creates the sidenote manager in the same way as getFootnoteBox.
   */
  public final FootnoteManager getSidenoteBox() {
    if (sidenoteBox == null) {
      sidenoteBox = new FootnoteManager(this, "sidenote");
    }
    return sidenoteBox;
  }

  @Override
  public short getBoxViewType() {
    return 7;
  }

  @Override
  public boolean isNormalFlow() {
    return false;
  }

  @Override
  public boolean isAnonymous() {
    return false;
  }

  @Override
  protected List getMarginBoxList(short type) {
    return null;
  }

  /**
   * Return the 1-based page number of this page in the entire document.
   *
   * @return The page number.
   */
  public int getPageNumber() {
    // getIndex is zero-based among the pages, so the first page reports 1.
    return getIndex() + 1;
  }

  /**
   * Returns true, if this page is a left page.
   *
   * @return boolean
   */
  public boolean isLeftPage() {
    // Left or right is decided by the styled document from the page number alone.
    return context.getCSSStyledDocument().isLeftPage(getPageNumber());
  }

  /**
   * Returns true, if this page is a right page.
   *
   * @return boolean
   */
  public boolean isRightPage() {
    return !isLeftPage();
  }

  /**
   * Returns true, if this page matches the given page side.
   *
   * @param side short
   * @return boolean
   */
  public boolean matchesSide(short side) {
    // 160 matches right pages and 162 matches left pages; any other side value matches neither.
    switch (side) {
      case 160:
        return isRightPage();
      case 162:
        return isLeftPage();
      default:
        return false;
    }
  }

  public boolean allowsNoteBoxes() {
    return true;
  }

  public final String getPageName2() {
    return pageName2;
  }

  /**
   * Detaches every page margin box, clears both note managers and asks the view factory to create
   * fresh margin boxes for this page.
   */
  private final void removeMarginBoxes() {
    for (Box childBox = getFirstChild(); childBox != null;) {
      // The next sibling is read before detach so the walk does not rely on the links of a box
      // that has just been detached.
      Box nextSibling = childBox.getNextSibling();
      if (childBox.isPageMarginBox()) {
        childBox.detach();
      }
      childBox = nextSibling;
    }
    getFootnoteBox().reset();
    getSidenoteBox().reset();
    getViewRoot().getViewFactory().createPageMarginBoxes(this);
  }

  /**
   * Creates a new computed <code>CSSStyleDeclaration</code> for this
   * <code>PageBox</code>.
   *
   * @return CSSStyleDeclaration The computed <code>CSSStyleDeclaration</code>.
   */
  @Override
  protected ComputedCSSStyleDeclaration createComputedStyle() {
    // The page style depends on both the page number and pageName2, so pageName2 must be current
    // before this runs.
    return context.getCSSStyledDocument().getPageStyle(getPageNumber(), getPageName2());
  }

  /**
   * Returns the page's content rectangle.
   *
   * @return Rectangle
   */
  public final Rectangle getContentRect() {
    return getContent();
  }

  private Dimension getDeviceSize() {
    // Device default page size at the output resolution; used when the style gives no size.
    return context.getCSSStyledDocument().getDefaultPageSize(context.getOutputDeviceResolution());
  }

  //******************************************************************************
  // BOX POSITION METHODS
  //******************************************************************************

  /**
   * Returns the page's media box.
   *
   * @return Rectangle
   */
  public Rectangle getMediaBox() {
    return mediaBox.getBounds();
  }

  /**
   * Returns the page's clip box. Depending on the relation of the crop box,
   * this is the crop box itself, the size box, the bleed box, the art box,
   * the media box or <code>null</code>.
   *
   * @return Rectangle
   */
  public Rectangle getClipBox() {
    // Chooses the clip rectangle from the crop box relation; the values 440 and 442 mean no clip,
    // and unknown values fall back to the media box.
    switch (cropBox.getRelation()) {
      case 0:
        return cropBox.getBounds();
      case 437:
        return getSizeBox();
      case 438:
        return getBleedBox();
      case 440:
      case 442:
        return null;
      case 441:
        // When the art box relation is 440 the art box is skipped and the media box is used
        // instead.
        if (artBox.getRelation() != 440) {
          return getArtBox();
        }
        break;
      default:
        break;
    }
    return getMediaBox();
  }

  /**
   * Returns the page's bleed box.
   *
   * @return Rectangle
   */
  public Rectangle getBleedBox() {
    return bleedBox.getBounds();
  }

  /**
   * Returns the page's size box.
   *
   * @return Rectangle
   */
  public Rectangle getSizeBox() {
    return sizeBox.getBounds();
  }

  /**
   * Returns the page's art box. Depending on the relation of the art box,
   * this is the art box itself, the size box, the bleed box, the media box,
   * <code>null</code> or a box derived from the crop box.
   *
   * @return Rectangle
   */
  public Rectangle getArtBox() {
    // Relations 441 and 442 mean no art box; any relation not listed falls through to the crop-box
    // based result below.
    switch (artBox.getRelation()) {
      case 0:
        return artBox.getBounds();
      case 437:
        return getSizeBox();
      case 438:
        return getBleedBox();
      case 439:
        return getMediaBox();
      case 441:
      case 442:
        return null;
    }
    // With crop relation 441, getClipBox would call back into getArtBox, so returning the media
    // box here keeps the two methods from calling each other endlessly.
    if (cropBox.getRelation() == 441) {
      return getMediaBox();
    } else {
      return getClipBox();
    }
  }

  //******************************************************************************
  // BOX SIZE VALUES
  //******************************************************************************

  public CssLength getMediaHeightValue() {
    return mediaBox.getHeightValue();
  }

  public CssLength getMediaWidthValue() {
    return mediaBox.getWidthValue();
  }

  public int getMediaWidth() {
    return mediaBox.getWidth();
  }

  public int getBorderWidth() {
    return contentBox.getWidth();
  }

  /**
   * Returns the width of the margin box of type 452 including its left and
   * right border widths, or 0 if there is no such box. The value is cached.
   *
   * @return int
   */
  private int getHorizontalBorderWidth() {
    // The cached value is computed from the margin box of type 452; without that box the width is
    // 0 and the cache is left untouched.
    if (!hasMarginBoxes()) {
      return 0;
    } else if (cachedHorizontalBorder < 0) {
      MarginTypeBox body = findMarginBox((short) 452);
      // Sum of the margin box's computed width and its left and right border widths, each
      // converted to device pixels; for example 100 + 2 + 3 gives 105, which then stays cached.
      cachedHorizontalBorder = new CssLength(findMarginBox((short) 452).getComputedStyle(), "width",
          context.getCssPixelResolution(), context.getPixelConversionFactor()).intValue() +
          new CssLength(new CSSValueImpl(body.getComputedStyle().getBorderLeftWidth()),
          context.getCssPixelResolution(), context.getPixelConversionFactor()).intValue() +
          new CssLength(new CSSValueImpl(body.getComputedStyle().getBorderRightWidth()),
          context.getCssPixelResolution(), context.getPixelConversionFactor()).intValue();
    }
    return cachedHorizontalBorder;
  }

  public int getMediaHeight() {
    return mediaBox.getHeight();
  }

  public int getSizeWidth() {
    return sizeBox.getWidth();
  }

  public int getSizeHeight() {
    return sizeBox.getHeight();
  }

  @Override
  public Rectangle getMarginBounds() {
    // The margin bounds of a page are its size box, not the media box.
    return getSizeBox();
  }

  /**
   * Returns this box's container type. For <code>PageBox</code>
   * this is always 2.
   *
   * @return short Always 2.
   */
  @Override
  public short getContainerType() {
    return 2;
  }

  /**
   * Updates this PageBox's page name, margin boxes and style and recomputes
   * its marks and page boxes.
   *
   */
  @Override
  void updateBoxStyle() {
    // The name is resolved before the style reload because createComputedStyle looks up the page
    // style by pageName2.
    pageName2 = resolvePageName();
    // Margin boxes are rebuilt before super.updateBoxStyle reloads the style.
    removeMarginBoxes();
    super.updateBoxStyle();
    // Multiplier applied to mark and box dimensions; the margin edge is scaled by the same factor.
    float balloonSize = context.getPageSizeMultiplier();
    applyMarks(context.getCssPixelResolution(), context.getPixelConversionFactor() * balloonSize);
    layoutBoxes(balloonSize);
    // The page's own width and height are reset to auto; computeUsedValues later sets them from
    // the media box.
    widthComputedValue.parse(CSSStyleDeclarationImplStatics.VALUE_AUTO,
        context.getCssPixelResolution(), context.getPixelConversionFactor());
    heightComputedValue.parse(CSSStyleDeclarationImplStatics.VALUE_AUTO,
        context.getCssPixelResolution(), context.getPixelConversionFactor());
    marginEdge.applyStyle(getComputedStyle(), context.getCssPixelResolution(),
        context.getPixelConversionFactor() * balloonSize);
  }

  //******************************************************************************
  // BOX SIZE COMPUTATION
  //******************************************************************************

  /**
   * Compute the box's sizes and positions.
   *
   * @param balloonSize float A multiplier floating point number for the
   *        multiplication of the generated position and size values.
   */
  private void layoutBoxes(float balloonSize) {
    // Each applyValue call reports whether its property was given; the flags choose which layout
    // routine derives the missing boxes.
    boolean hasMedia = mediaBox.applyValue(getCSSValue("-ro-media-size"), context, balloonSize);
    boolean hasSize = sizeBox.applyValue(getCSSValue("size"), context, balloonSize);
    // Without a size property the device default size is used, scaled and rounded; for example a
    // 595 wide default with factor 1.5 gives 892.5, rounded to 893.
    if (!hasSize) {
      Dimension ds = getDeviceSize();
      sizeBox.getWidthValue().setValue(Math.round(ds.width * balloonSize));
      sizeBox.getHeightValue().setValue(Math.round(ds.height * balloonSize));
      // hasSize is true from here on, so the branch below that runs without media goes through
      // layoutFromContent.
      hasSize = true;
    }
    boolean hasBleed = bleedBox.applyValue(getCSSValue("-ro-bleed-width"), context, balloonSize);
    boolean hasCrop = cropBox.applyValue(getCSSValue("-ro-crop-size"), context, balloonSize);
    // The content box's right value must hold the margin border width before the layout routines
    // below read sizes from it.
    if (hasMarginBoxes()) {
      setContentBorderWidth();
    }
    if (hasMedia) {
      layoutSizeAndBleed(hasCrop, hasSize, hasBleed);
    } else if (hasSize) {
      // The content box is reset before layoutFromContent reads its width and height.
      contentBox.reset();
      layoutFromContent(hasCrop, hasBleed);
    } else if (hasCrop) {
      layoutFromCrop(hasBleed);
    }
    // Without -ro-art-size the art box takes the size box's dimensions.
    if (!artBox.applyValue(getCSSValue("-ro-art-size"), context, balloonSize)) {
      artBox.getWidthValue().setValue(sizeBox.getWidth());
      artBox.getHeightValue().setValue(sizeBox.getHeight());
    }
    // center the boxes within the media box
    sizeBox.setX((mediaBox.getWidth() - sizeBox.getWidth() - getHorizontalBorderWidth()) / 2);
    // Centering uses integer division: a media height of 1000 and a size height of 800 give y =
    // 100, and an odd difference such as 101 gives 50.
    sizeBox.setY((mediaBox.getHeight() - sizeBox.getHeight()) / 2);
    cropBox.setX((mediaBox.getWidth() - cropBox.getWidth()) / 2);
    cropBox.setY((mediaBox.getHeight() - cropBox.getHeight()) / 2);
    artBox.setX((mediaBox.getWidth() - artBox.getWidth()) / 2);
    artBox.setY((mediaBox.getHeight() - artBox.getHeight()) / 2);

    // the bleed box extends outward by its left and top widths
    bleedBox.setX(-bleedBox.getLeft());
    // Placing the bleed box at minus its left and top widths moves its origin outward, so those
    // widths fall outside the content box.
    bleedBox.setY(-bleedBox.getTop());

    // Positions all six boxes now that their sizes are known.
    layoutAllBoxes();
  }

  /**
   * Updates the page's content border-width in case there are margin boxes
   * specified.
   */
  private void setContentBorderWidth() {
    // Only the right edge receives the margin border width; getSurroundingAreaRight adds it back
    // as extra inset.
    contentBox.getRightValue().setValue(getHorizontalBorderWidth());
  }

  /**
   * Returns whether this box has margin boxes or not.
   *
   * @return boolean
   */
  private boolean hasMarginBoxes() {
    return findMarginBox((short) 452) != null;
  }

  /**
   * Computes the media, crop, size and bleed boxes when a media size is given.
   *
   * @param hasCrop boolean Whether a crop size is given.
   * @param hasSize boolean Whether a page size is given.
   * @param hasBleed boolean Whether a bleed width is given.
   */
  private void layoutSizeAndBleed(boolean hasCrop, boolean hasSize, boolean hasBleed) {
    // The media width is widened by the margin border width, and every horizontal limit below is
    // checked against this widened width.
    int mediaWidth = mediaBox.getWidth() + getHorizontalBorderWidth();
    mediaBox.getWidthValue().setValue(mediaWidth);
    contentBox.getRightValue().setValue(getHorizontalBorderWidth());
    int width;
    int height;
    if (hasCrop) {
      width = cropBox.getWidth();
      // A crop box larger than the media box is clamped to it, in each direction separately.
      if (width > mediaWidth) {
        cropBox.getWidthValue().setValue(mediaWidth);
        width = cropBox.getWidth();
      }
      height = cropBox.getHeight();
      if (height > mediaBox.getHeight()) {
        cropBox.getHeightValue().setValue(mediaBox.getHeight());
        height = cropBox.getHeight();
      }
    } else {
      // Without a crop size the crop box covers the whole media box.
      cropBox.getWidthValue().setValue(mediaWidth);
      cropBox.getHeightValue().setValue(mediaBox.getHeight());
      width = cropBox.getWidth();
      height = cropBox.getHeight();
    }
    if (hasSize) {
      int maxwidth = mediaWidth;
      // A size box wider than the media removes horizontal bleed and makes the content span the
      // full width with no left or right inset.
      if (sizeBox.getWidth() > maxwidth) {
        sizeBox.getWidthValue().setValue(maxwidth);
        bleedBox.getLeftValue().setValue(0f);
        bleedBox.getRightValue().setValue(0f);
        contentBox.getLeftValue().setValue(0f);
        contentBox.getRightValue().setValue(0f);
        contentBox.getWidthValue().setValue(maxwidth);
      }
      int maxheight = mediaBox.getHeight();
      // A size box taller than the media removes vertical bleed.
      if (sizeBox.getHeight() > maxheight) {
        sizeBox.getHeightValue().setValue(maxheight);
        bleedBox.getTopValue().setValue(0f);
        bleedBox.getBottomValue().setValue(0f);
      }
      if (hasBleed) {
        int left = bleedBox.getLeftValue().intValue();
        int right = bleedBox.getRightValue().intValue();
        // Total horizontal extent including bleed and margin border; for example with maxwidth
        // 1000, size 900 and bleeds 80 and 80, the total 1060 exceeds it by 60.
        int bleedWidth = left + right + sizeBox.getWidth() + getHorizontalBorderWidth();
        if (bleedWidth > maxwidth) {
          // The excess is taken half from each side: in the example overhead is 30, leaving bleeds
          // of 50 and 50.
          int overhead = (bleedWidth - maxwidth) / 2;
          left -= overhead;
          right -= overhead;
          // If one side goes negative, the shortfall moves to the other side; for example left -20
          // and right 70 become left 0 and right 50.
          if (left < 0) {
            right += left;
            left = 0;
          }
          if (right < 0) {
            // If the left side can absorb the negative right bleed it does, otherwise both bleeds
            // become 0.
            if (left >= -right) {
              left += right;
              right = 0;
            } else {
              left = 0;
              right = 0;
            }
          }
          bleedBox.getLeftValue().setValue(left);
          bleedBox.getRightValue().setValue(right);
        } else {
          bleedBox.getRightValue().setValue(right);
        }
        int top = bleedBox.getTopValue().intValue();
        int bottom = bleedBox.getBottomValue().intValue();
        // Vertical extent, computed without the margin border width; the excess is trimmed the
        // same way as horizontally.
        int bleedHeight = top + bottom + sizeBox.getHeight();
        if (bleedHeight > maxheight) {
          int overhead = (bleedHeight - maxheight) / 2;
          top -= overhead;
          bottom -= overhead;
          if (top < 0) {
            bottom += top;
            top = 0;
          }
          if (bottom < 0) {
            if (top >= -bottom) {
              top += bottom;
              bottom = 0;
            } else {
              top = 0;
              bottom = 0;
            }
          }
          bleedBox.getTopValue().setValue(top);
          bleedBox.getBottomValue().setValue(bottom);
        }
      } else {
        // Without a bleed width all four bleed edges are set to 0.
        bleedBox.getLeftValue().setValue(0f);
        bleedBox.getRightValue().setValue(0f);
        bleedBox.getTopValue().setValue(0f);
        bleedBox.getBottomValue().setValue(0f);
      }
    } else {
      // Without a size the size box takes the crop dimensions and has no bleed.
      sizeBox.getWidthValue().setValue(width);
      sizeBox.getHeightValue().setValue(height);
      bleedBox.getLeftValue().setValue(0f);
      bleedBox.getRightValue().setValue(0f);
      bleedBox.getTopValue().setValue(0f);
      bleedBox.getBottomValue().setValue(0f);
    }
  }

  /**
   * Derives the media box from the content size plus bleed, and uses the larger of that and the
   * crop size in each direction; without a crop size the crop box takes the same dimensions as the
   * media box.
   */
  private void layoutFromContent(boolean hasCrop, boolean hasBleed) {
    int width = contentBox.getWidth();
    int height = contentBox.getHeight();
    if (hasBleed) {
      width += bleedBox.getLeft() + bleedBox.getRight();
      height += bleedBox.getTop() + bleedBox.getBottom();
    }
    if (hasCrop) {
      int cropWidth = cropBox.getWidth();
      if (cropWidth > width) {
        mediaBox.getWidthValue().setValue(cropWidth);
      } else {
        mediaBox.getWidthValue().setValue(width);
      }
      int cropHeight = cropBox.getHeightValue().intValue();
      if (cropHeight > height) {
        mediaBox.getHeightValue().setValue(cropHeight);
      } else {
        mediaBox.getHeightValue().setValue(height);
      }
    } else {
      mediaBox.getWidthValue().setValue(width);
      mediaBox.getHeightValue().setValue(height);
      cropBox.getWidthValue().setValue(width);
      cropBox.getHeightValue().setValue(height);
    }
  }

  /**
   * Derives the size box from the crop box and the media box from the crop size plus bleed, adding
   * the margin border width horizontally only when bleed is given.
   */
  private void layoutFromCrop(boolean hasBleed) {
    sizeBox.getWidthValue().setValue(cropBox.getWidth());
    sizeBox.getHeightValue().setValue(cropBox.getHeight());
    int width;
    int height;
    if (hasBleed) {
      width = cropBox.getWidth();
      width += bleedBox.getLeft();
      width += bleedBox.getRight();
      width += getHorizontalBorderWidth();
      height = cropBox.getHeight();
      height += bleedBox.getTop();
      height += bleedBox.getBottom();
    } else {
      width = cropBox.getWidth();
      height = cropBox.getHeight();
    }
    mediaBox.getWidthValue().setValue(width);
    mediaBox.getHeightValue().setValue(height);
  }

//******************************************************************************
// APPLY MARKS PROPERTIES
//******************************************************************************

  /**
   * Applies the printer marks and color bar properties of this page. They are
   * disabled when the color converter is enabled for a color space other than
   * the default one.
   *
   * @param resolution the CSS pixel resolution
   * @param bpiFactor the pixel conversion factor
   */
  private final void applyMarks(int resolution, float bpiFactor) {
    ColorConverter converter = context.getColorConverter();
    // Marks and color bars are built only when the color converter is off or uses the default
    // color space; otherwise the marks and the mark stroke and color are cleared.
    if (!converter.isEnabled() || converter.getColorSpace() == ColorConverter.DEFAULT_COLOR_SPACE) {
      CSSValueImpl marks = getCSSValue("-ro-marks");
      if (marks != null) {
        // -ro-marks can be a list of keywords or a single keyword, and each one is handled by
        // applyMarkValue.
        if (marks.isValueList()) {
          int length = marks.getLength();
          for (int i = 0; i < length; i++) {
            applyMarkValue((CSSValueImpl)marks.item(i), resolution, bpiFactor);
          }
        } else if (marks.isString()) {
          applyMarkValue(marks, resolution, bpiFactor);
        }
      } else {
        cornerMarks = null;
        crossMarks = null;
        centerMarks = null;
      }
      CSSValueImpl markSize = getCSSValue("-ro-marks-width");
      if (markSize != null && markSize.isLengthOrPercentage()) {
        if (markWidthValue == null) {
          markWidthValue = new CssLength();
        }
        markWidthValue.parse(markSize, resolution, bpiFactor);
        // The stroke width is the parsed mark width, already multiplied by bpiFactor.
        markStroke = new BasicStroke(markWidthValue.value);
      } else {
        markWidthValue = null;
        markStroke = null;
      }
      markColor = parseColor("-ro-marks-color");
      // COLORBAR_IDS is read by index for all eight slots, so it must hold at least eight names.
      colorBars = new ColorBar[8];
      String[] colorBarNames = ColorBar.COLORBAR_IDS;
      for (int i = 0; i < colorBars.length; i++) {
        colorBars[i] = createColorBar(colorBarNames[i], resolution, bpiFactor);
      }
    } else {
      cornerMarks = null;
      crossMarks = null;
      centerMarks = null;
      markWidthValue = null;
      markStroke = null;
      markColor = null;
    }
  }

  /**
   * 437 creates four corner segments, 438 creates four cross segments, and 442 creates the center
   * marker once and reuses it afterwards; other values and null are ignored.
   */
  private void applyMarkValue(CSSValueImpl markValue, int resolution, float bpiFactor) {
    if (markValue != null) {
      switch (markValue.getNumericalStringValue()) {
        case 437:
          cornerMarks = new LineSegment[4];
          for (int i = 0; i < cornerMarks.length; i++) {
            cornerMarks[i] = new LineSegment();
          }
          break;
        case 438:
          crossMarks = new LineSegment[4];
          for (int i = 0; i < crossMarks.length; i++) {
            crossMarks[i] = new LineSegment();
          }
          break;
        case 442:
          if (centerMarks == null) {
            centerMarks = new ListMarker();
          }
          centerMarks.setStyleProperty(resolution, bpiFactor);
          break;
      }
    }
  }

  /**
   * Builds a color bar from the colors of the property named colorBarName and maps that name,
   * ignoring case, to positions 0 to 7; returns null when no colors are given.
   */
  private final ColorBar createColorBar(String colorBarName, int resolution, float bpiFactor) {
    Color[] colors = parseColorValue(getCSSValue(colorBarName));
    if (colors != null && colors.length > 0) {
      ColorBar colorBar = new ColorBar(context.getColorBarPainterData());
      colorBar.setColors(colors);
      if (colorBarName.equalsIgnoreCase("-ro-colorbar-top-left")) {
        colorBar.setPosition((short) 0);
      } else if (colorBarName.equalsIgnoreCase("-ro-colorbar-top-right")) {
        colorBar.setPosition((short) 1);
      } else if (colorBarName.equalsIgnoreCase("-ro-colorbar-bottom-left")) {
        colorBar.setPosition((short) 2);
      } else if (colorBarName.equalsIgnoreCase("-ro-colorbar-bottom-right")) {
        colorBar.setPosition((short) 3);
      } else if (colorBarName.equalsIgnoreCase("-ro-colorbar-left-top")) {
        colorBar.setPosition((short) 4);
      } else if (colorBarName.equalsIgnoreCase("-ro-colorbar-left-bottom")) {
        colorBar.setPosition((short) 5);
      } else if (colorBarName.equalsIgnoreCase("-ro-colorbar-right-top")) {
        colorBar.setPosition((short) 6);
      } else if (colorBarName.equalsIgnoreCase("-ro-colorbar-right-bottom")) {
        colorBar.setPosition((short) 7);
      }
      colorBar.setResolution(resolution, bpiFactor);
      colorBar.updateLayout();
      return colorBar;
    } else {
      return null;
    }
  }

  /**
   * A list gives one entry per item, a single color gives a one-element array, and the keywords
   * 443 and 444 select the palette's grayscale or palette colors when the palette has colors;
   * anything else gives null.
   */
  private final Color[] parseColorValue(CSSValueImpl colorValue) {
    if (colorValue != null) {
      if (colorValue.isValueList()) {
        int length = colorValue.getLength();
        Color[] colors = new Color[length];
        for (int i = 0; i < length; i++) {
          colors[i] = parseColor((CSSValueImpl)colorValue.item(i));
        }
        return colors;
      } else if (colorValue.isColor()) {
        Color color = parseColor(colorValue);
        if (color != null) {
          return new Color[] {color};
        }
      } else if (colorValue.isString()) {
        ColorPalette palette = context.getColorBarPainterData();
        if (palette != null && palette.hasColors()) {
          switch (colorValue.getNumericalStringValue()) {
            case 443:
              return palette.getGrayscaleColors();
            case 444:
              return palette.getPaletteColors();
          }
        }
      }
    }
    return null;
  }

  @Override
  public void computeUsedValues() {
    // The page's box size is taken from the media box before the container computes its used
    // values.
    boxSize.width = mediaBox.getWidth();
    boxSize.height = mediaBox.getHeight();
    super.computeUsedValues();
    updateStyleAndHeight();
    int borderSize = mediaBox.getWidthValue().value;
    // The computed width is the media width minus the surrounding area, which includes the size
    // box insets and the margin border width on the right.
    widthComputedValue.setValue(borderSize - getSurroundingAreaWidth());
    heightComputedValue.setValue(computedHeight);
    Rectangle content = getContentBounds();
    // The content bounds are widened to the full media dimensions.
    content.width = mediaBox.getWidth();
    content.height = mediaBox.getHeight();
    // All six edge boxes are reset after their values have been used.
    resetMediaBox();
    resetSizeBox();
    resetContentBox();
    resetCropBox();
    resetBleedBox();
    resetArtBox();
  }

  private void updateStyleAndHeight() {
    updateStyle();
    // Height left for content once the surrounding area is subtracted, which includes the size
    // box's vertical inset at the top and the bottom.
    computedHeight = mediaBox.getHeightValue().value - getSurroundingAreaHeight();
  }

  private void resetMediaBox() {
    mediaBox.reset();
  }

  private void resetCropBox() {
    cropBox.reset();
  }

  private void resetBleedBox() {
    bleedBox.reset();
  }

  private void resetSizeBox() {
    sizeBox.reset();
  }

  private void resetContentBox() {
    contentBox.reset();
  }

  private void resetArtBox() {
    artBox.reset();
  }

  /**
   * Corner marks are laid out only when the media box is strictly larger than the size box in both
   * directions; cross marks, center marks and color bars require it to be strictly larger than the
   * bleed box.
   */
  private void layoutMarks() {
    Rectangle size = getSizeBox();
    Rectangle bleed = getBleedBox();
    Rectangle media = getMediaBox();
    if (media.width > size.width && media.height > size.height) {
      layoutCornerMarks(size, bleed, media);
    }
    if (media.width > bleed.width && media.height > bleed.height) {
      layoutCrossMarks(bleed, media);
      if (markStroke != null) {
        // Center marks also need a mark stroke, because its line width sets their stroke width.
        layoutCenterMarks(bleed, markStroke.getLineWidth());
      }
      layoutColorBars(size, bleed);
    }
  }

  private void layoutCornerMarks(Rectangle size, Rectangle bleed, Rectangle media) {
    if (cornerMarks != null) {
      // Corner segments are offset by 0.66 of the gap between the bleed edge and the size edge;
      // for example bleed.x 90 and size.x 100 give a left offset of -6.6.
      float segmentMultiple = 0.66f;
      float leftcorner = (bleed.x - size.x) * segmentMultiple;
      float rightcorner = bleed.x + bleed.width - size.x - size.width;
      rightcorner *= segmentMultiple;
      float topcorner = (bleed.y - size.y) * segmentMultiple;
      float bottomcorner = bleed.y + bleed.height - size.y - size.height;
      bottomcorner *= segmentMultiple;
      // Array order is top-left 0, top-right 1, bottom-right 2 and bottom-left 3.
      layoutCornerMark(cornerMarks[0], size.x, size.y, media.x, media.y,
          leftcorner, topcorner);
      layoutCornerMark(cornerMarks[1], size.x + size.width, size.y,
          media.x + media.width, media.y, rightcorner, topcorner);
      layoutCornerMark(cornerMarks[3], size.x, size.y + size.height,
          media.x, media.y + media.height, leftcorner, bottomcorner);
      layoutCornerMark(cornerMarks[2], size.x + size.width,
          size.y + size.height, media.x + media.width, media.y + media.height,
          rightcorner, bottomcorner);
    }
  }

  private void layoutCrossMarks(Rectangle bleed, Rectangle media) {
    if (crossMarks != null) {
      // Cross marks sit at the bleed box corners and have no offset.
      layoutCornerMark(crossMarks[0], bleed.x, bleed.y,
          media.x, media.y, 0, 0);
      layoutCornerMark(crossMarks[1], bleed.x + bleed.width, bleed.y,
          media.x + media.width, media.y, 0, 0);
      layoutCornerMark(crossMarks[3], bleed.x, bleed.y + bleed.height,
          media.x, media.y + media.height, 0, 0);
      layoutCornerMark(crossMarks[2], bleed.x + bleed.width, bleed.y + bleed.height,
          media.x + media.width, media.y + media.height, 0, 0);
    }
  }

  /**
   * Connects a page point to the matching media corner and applies the shared mark color and
   * stroke.
   */
  private void layoutCornerMark(LineSegment mark, int bleedTx, int bleedTy,
      int mediaTx, int mediaTy, float offsetX, float offsetY) {
    mark.setBounds(bleedTx, bleedTy, mediaTx, mediaTy);
    mark.setOffsetX(offsetX);
    mark.setOffsetY(offsetY);
    mark.setColor(markColor);
    mark.setStroke(markStroke);
  }

  //******************************************************************************
  // LAYOUT CENTER MARKS
  //******************************************************************************

  private void layoutCenterMarks(Rectangle bleed, float strokeWidth) {
    if (centerMarks != null) {
      float markWidth = centerMarks.getStyleValue();
      // For example bleed x 0, width 1000 and mark width 20 give centerLeft -20, centerRight 1000
      // and centerX 490; bleed.width / 2 is integer division, so a width of 1001 also halves to
      // 500.
      centerLeft = bleed.x - markWidth;
      centerRight = bleed.x + bleed.width;
      centerX = bleed.x + (bleed.width / 2) - (markWidth / 2);
      centerTop = bleed.y - markWidth;
      centerBottom = bleed.y + bleed.height;
      centerY = bleed.y + (bleed.height / 2) - (markWidth / 2);
      centerMarks.setDimensions(markWidth, strokeWidth);
      centerMarks.setColor(markColor);
      centerMarks.buildShape();
    }
  }

  //******************************************************************************
  // LAYOUT COLOR BARS
  //******************************************************************************

  private void layoutColorBars(Rectangle size, Rectangle bleed) {
    // Color bars are placed from the size and bleed rectangles; empty slots are skipped.
    if (colorBars != null) {
      for (int i = 0; i < colorBars.length; i++) {
        if (colorBars[i] != null) {
          colorBars[i].computePosition(size, bleed);
        }
      }
    }
  }

//******************************************************************************
// CONTAINS SUPPORT
//******************************************************************************

  @Override
  public boolean contains(int x, int y) {
    // Hit testing uses the content box bounds, not the media box.
    return AwtUtils.rectangleContainsPoint(contentBox.getBounds(), x, y);
  }

  @Override
  public final int getLastChildIndex() {
    // Computed content height minus the page offset.
    return computedHeight - offset;
  }

  /**
   * Returns the computed height of this page.
   *
   * @return int
   */
  public int computeHeight() {
    // Reloads the style so that the height reflects the current page style.
    updateStyleAndHeight();
    return computedHeight;
  }

  /**
   * Returns the height available on the following page. If this page is not
   * the last one, the computed height of the next page is taken. Otherwise,
   * the height is computed from the style of the next page number, minus its
   * padding, border and margin values.
   *
   * @return int
   */
  @Override
  public int getChildCount2() {
    // A following page reports its own computed height; for the last page the height comes from
    // the style of the next page number.
    if (!isLastChild()) {
      return ((PageBox)nextSiblingBox).computeHeight();
    } else {
      CSSStyleDeclarationImpl style = context.getCSSStyledDocument().getPageStyle(getPageNumber() + 1, getPageName2());
      CSSValueImpl sizeValue = (CSSValueImpl)style.getPropertyCSSValueSimple("size");
      int res = context.getCssPixelResolution();
      float factor = context.getPixelConversionFactor();
      CssLength paddingTop = new CssLength(style, "padding-top", res, factor);
      CssLength paddingBottom = new CssLength(style, "padding-bottom", res, factor);
      CssLength borderTop = new CssLength(style, "border-top-width", res, factor);
      CssLength borderBottom = new CssLength(style, "border-bottom-width", res, factor);
      CssLength marginTop = new CssLength(style, "margin-top", res, factor);
      CssLength marginBottom = new CssLength(style, "margin-bottom", res, factor);
      int height;
      // a value list holds width and height
      if (sizeValue.getCssValueType() == 2) {
        height = new CssLength((CSSValueImpl)sizeValue.item(1), res, factor).value;
      } else {
        height = getDeviceSize().height;
      }
      // Percentages are resolved against the page height; for example with height 1000 and 5%
      // padding on top and bottom, 100 is subtracted before borders and margins.
      paddingTop.resolve(height);
      paddingBottom.resolve(height);
      borderTop.resolve(height);
      marginBottom.resolve(height);
      borderBottom.resolve(height);
      marginTop.resolve(height);
      height = height - paddingTop.value - paddingBottom.value - borderTop.value - borderBottom.value
          - marginTop.value - marginBottom.value;
      return height;
    }
  }

  public void reportProgress() {
    // Progress is reported only when a monitor is present and the context is not yet initialized.
    if (context.getProgressMonitor() != null && !context.isInitialized()) {
      int pageNumber = getPageNumber();
      int last;
      if (isLastChild()) {
        last = pageNumber;
      } else {
        // estimate the total page count from the share of boxes laid out so far
        long nodes = countNodes(getParent().getFirstChild(), getNextSibling());
        // Estimates the total page count from the ratio of pages to boxes so far; for example page
        // 3 after 600 boxes with 400 still to go gives round(3 / 600 × 1000) = 5, and the result
        // is never lower than the context's total page count.
        double progress = ((double)pageNumber) / ((double)nodes);
        last = (int)Math.round(progress * (double)(nodes + countNodes(getNextSibling(), null)));
        last = Math.max(last, context.getTotalPages());
      }
      context.getProgressMonitor().setProgress(pageNumber, last);
    }
  }

  /**
   * Adds up the descendants of each sibling from startNode up to, but not including, endNode; a
   * null endNode continues to the last sibling.
   */
  private long countNodes(Box startNode, Box endNode) {
    long count = 0;
    while (startNode != null && startNode != endNode) {
      count += countDescendants(startNode);
      startNode = startNode.getNextSibling();
    }
    return count;
  }

  /**
   * Counts all descendants below root, not root itself.
   */
  private long countDescendants(Box root) {
    long count = root.getChildCount();
    for (Box child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
      count += countDescendants(child);
    }
    return count;
  }

  @Override
  public int getFirstChildIndex() {
    // Media box height minus the page offset.
    return mediaBox.getHeight() - offset;
  }

  public void setOffset(int offset) {
    this.offset = offset;
  }

  public int getOffset() {
    return offset;
  }

  /**
   * Searches for the last child that is no page note box or page margin box.
   *
   * @return Box
   */
  public Box getLastContentChild() {
    Box last = getLastChild();
    // Margin and note boxes are skipped from the end, so the result is the last box of real
    // content, or null.
    while (last != null && (last.isPageMarginBox() || last.isPageNoteBox())) {
      last = last.getPreviousSibling();
    }
    return last;
  }

  /**
   * Returns the last content child of this page or, if it has none, of the
   * nearest previous page that has one.
   *
   * @return Box
   */
  public Box findLastContentChild() {
    Box last = null;
    // Walks back through earlier pages until one has content; returns null when none does.
    for (PageBox page = this; page != null; ) {
      last = page.getLastContentChild();
      if (last == null) {
        page = (PageBox)page.getPreviousSibling();
      } else {
        page = null;
      }
    }
    return last;
  }

  public NamedMarginBox findNoteBox(String name) {
    // Searches from the last child backward and compares names ignoring case.
    for (Box child = getLastChild(); child != null; child = child.getPreviousSibling()) {
      if (child.isPageNoteBox()) {
        NamedMarginBox namedBox = (NamedMarginBox)child;
        if (namedBox.getMarginName().equalsIgnoreCase(name)) {
          return namedBox;
        }
      }
    }
    return null;
  }

  public final BoxView getPageNameBox() {
    // A box with a specific page name wins over the first box that gives a page name of "auto" or
    // none.
    PageNameMatch match = findPageNameBoxes(getLastContentChild(), null);
    if (match != null) {
      if (match.namedBox != null) {
        return match.namedBox;
      } else {
        return match.defaultBox;
      }
    }
    return null;
  }

  /**
   * Follows the chain of first children starting at start, stopping at the first box with a
   * specific name; a table row is searched cell by cell and ends the descent.
   */
  private PageNameMatch findPageNameBoxes(Box start, PageNameMatch match) {
    while (start != null) {
      BoxView boxView = (BoxView)start;
      if (boxView.isPageNameGiving()) {
        if (match == null) {
          match = new PageNameMatch();
        }
        String name = boxView.getPageName();
        // A null name or "auto", in any case, counts as a default candidate, and only the first
        // such box is kept.
        if (name != null && !name.equalsIgnoreCase(AUTO_PAGE_NAME)) {
          match.namedBox = boxView;
          break;
        } else if (match.defaultBox == null) {
          match.defaultBox = boxView;
        }
      }
      if (boxView.isTableRow()) {
        Box cell = boxView.getFirstChild();
        while (cell != null) {
          match = findPageNameBoxes(cell, match);
          if (match != null && match.namedBox != null) {
            break;
          }
          cell = cell.getNextSibling();
        }
        // After a table row has been searched, its first child is not followed further.
        break;
      }
      start = start.getFirstChild();
    }
    return match;
  }

  private final String resolvePageName() {
    BoxView namer = getPageNameBox();
    if (namer != null) {
      return namer.getPageName();
    } else if (hasPageBreakAcross()) {
      Box next = getNextSibling();
      if (next != null) {
        return ((PageBox)next).resolvePageName();
      }
    }
    return AUTO_PAGE_NAME;
  }

  @Override
  public Box cloneBoxViewNode() {
    // The clone gets its own formatter; none of this page's boxes or marks are copied.
    PageBox clone = new PageBox(context);
    clone.createFormatter();
    return clone;
  }

  @Override
  public String toString() {
    StringBuffer str = new StringBuffer();
    str.append("PageBox ");
    // For example a page named cover prints as "PageBox (cover) [id: 12]".
    if (pageName2 != null && !pageName2.equals(AUTO_PAGE_NAME)) {
      str.append("(");
      str.append(pageName2);
      str.append(") ");
    }
    str.append("[id: ");
    str.append(getId());
    str.append(']');
    return str.toString();
  }

  @Override
  public int getSurroundingAreaTop() {
    return super.getSurroundingAreaTop() + sizeBox.getVerticalInset();
  }

  @Override
  public int getSurroundingAreaBottom() {
    return super.getSurroundingAreaBottom() + sizeBox.getVerticalInset();
  }

  @Override
  public int getSurroundingAreaLeft() {
    return super.getSurroundingAreaLeft() + sizeBox.getHorizontalInset();
  }

  @Override
  public int getSurroundingAreaRight() {
    // The right side also includes the content box's right value, which holds the margin border
    // width.
    return super.getSurroundingAreaRight() + sizeBox.getHorizontalInset() + contentBox.getRight();
  }

  @Override
  public ContainerBox getLastChildBox() {
    // Returns the following page, cast to a container.
    return (ContainerBox)getNextSibling();
  }

  @Override
  public ContainerBox getFirstChildBox() {
    // Returns the preceding page, cast to a container.
    return (ContainerBox)getPreviousSibling();
  }

  public void paintDebugBoxes(Graphics2D g2, ContentPainter painter) {
    // Debug outlines are drawn only when the context asks for PDF page boxes to be shown.
    if (context != null && context.getShowPDFPageBoxes()) {
      if (painter != null) {
        painter.drawPlainText("Page", this, g2);
      }
      Color oldColor = g2.getColor();
      Stroke oldStroke = g2.getStroke();
      int strokeWidth = Math.round(context.getCorePixel(DEFAULT_LINE_WIDTH));
      g2.setStroke(new BasicStroke(strokeWidth));
      g2.setColor(BLACK_COLOR);
      // The media outline is inset by half the stroke so it stays inside the media area; a stroke
      // of 3 gives an inset of 1 and a size reduction of 3.
      int strokeMargin = strokeWidth / 2;
      int strokeSize = strokeWidth;

      Rectangle media = getMediaBox();
      g2.drawRect(media.x + strokeMargin, media.y + strokeMargin,
          media.width - strokeSize, media.height - strokeSize);

      Rectangle bleed = getBleedBox();
      g2.setColor(BLUE_COLOR);
      g2.drawRect(bleed.x, bleed.y, bleed.width, bleed.height);

      Rectangle content = contentBox.getBounds();
      g2.setColor(ORANGE_COLOR);
      g2.drawRect(content.x, content.y, content.width, content.height);

      Rectangle size = getSizeBox();
      g2.setColor(GREEN_COLOR);
      g2.drawRect(size.x, size.y, size.width, size.height);

      Rectangle art = getArtBox();
      if (art != null) {
        g2.setColor(RED_COLOR);
        g2.drawRect(art.x, art.y, art.width, art.height);
      }
      Rectangle clip = getClipBox();
      if (clip != null) {
        // The clip outline is dashed, with dash and gap lengths converted by getCorePixel.
        final int dash = Math.round(context.getCorePixel(20));
        final int gap = Math.round(context.getCorePixel(10));
        final float[] array = {(float)dash};
        g2.setStroke(new BasicStroke(strokeWidth, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER,
            1.0f, array, gap));
        g2.setColor(CYAN_COLOR);
        g2.drawRect(clip.x, clip.y, clip.width, clip.height);
      }
      // Stroke and color are restored so that later painting is unaffected.
      g2.setStroke(oldStroke);
      g2.setColor(oldColor);
      if (painter != null) {
        painter.drawFrame(g2);
      }
    }
  }

  /**
   * Draws corner marks, cross marks, center marks and color bars in that order; each group is
   * wrapped in the painter's text and frame calls when a painter is given.
   */
  public void paintMarks(Graphics2D g2, ContentPainter painter) {
    paintCornerMarks(g2, painter, cornerMarks);
    paintCornerMarks(g2, painter, crossMarks);
    paintCenterMarks(g2, painter);
    if (colorBars != null) {
      for (int i = 0; i < colorBars.length; i++) {
        paintColorBar(g2, colorBars[i], painter);
      }
    }
  }

  private void paintCornerMarks(Graphics2D g2, ContentPainter painter, LineSegment[] marks) {
    if (marks != null) {
      if (painter != null) {
        painter.drawPlainText("Page", this, g2);
      }
      for (int i = 0; i < marks.length; i++) {
        marks[i].paint(g2);
      }
      if (painter != null) {
        painter.drawFrame(g2);
      }
    }
  }

  private void paintCenterMarks(Graphics2D g2, ContentPainter painter) {
    if (centerMarks != null) {
      if (painter != null) {
        painter.drawPlainText("Page", this, g2);
      }
      // One marker is drawn centered on each side of the bleed box: top, bottom, left and right.
      centerMarks.paint(g2, centerX, centerTop);
      centerMarks.paint(g2, centerX, centerBottom);
      centerMarks.paint(g2, centerLeft, centerY);
      centerMarks.paint(g2, centerRight, centerY);
      if (painter != null) {
        painter.drawFrame(g2);
      }
    }
  }

  private void paintColorBar(Graphics2D g2, ColorBar colorBar,
      ContentPainter painter) {
    if (colorBar != null) {
      if (painter != null) {
        painter.drawPlainText("Page", this, g2);
      }
      colorBar.paint(g2);
      if (painter != null) {
        painter.drawFrame(g2);
      }
    }
  }

  @Override
  void computeAbsolutePositionBox() {
    // Boxes are placed before the margin edge and the marks, which read the size and bleed
    // rectangles.
    layoutAllBoxes();
    marginEdge.layout(getSizeBox(), marginMode);
    layoutMarks();
  }

  private void layoutAllBoxes() {
    positionBox(mediaBox);
    positionBox(sizeBox);
    positionBox(contentBox);
    positionBox(cropBox);
    positionBox(bleedBox);
    positionBox(artBox);
  }

  /**
   * A box with no reference goes to the page's box origin; a referenced box takes its reference's
   * current location, so the reference must already be placed.
   */
  private void positionBox(BoxEdges box) {
    BoxEdges ref = box.getReference();
    if (ref == null) {
      box.setLocation(boxSize.x, boxSize.y);
    } else {
      Rectangle clip = ref.getBounds();
      box.setLocation(clip.x, clip.y);
    }
  }

  /**
   * Checks whether the first content of the next page or the last content of
   * the previous page has a page break value matching the side of this page.
   *
   * @return boolean
   */
  public final boolean hasPageBreakAcross() {
    // Returns false when there is no following page; otherwise a left page looks for break value
    // 160 and a right page for 162.
    PageBox previousPage = (PageBox)getPreviousSibling();
    PageBox nextPage = (PageBox)getNextSibling();
    if (nextPage != null) {
      boolean leftPage = isLeftPage();
      Box nextBox = nextPage.getFirstNormalFlowChild();
      Box previousBox = previousPage == null ? null : previousPage.getLastNormalFlowChild();
      if (leftPage) {
        return nextBox != null && hasBreakValue(nextBox.getFirstDescendant(), (short) 160, true)
            || previousBox != null && hasBreakValue(previousBox.getLastDescendant(), (short) 160, false);
      } else {
        return nextBox != null && hasBreakValue(nextBox.getFirstDescendant(), (short) 162, true)
            || previousBox != null && hasBreakValue(previousBox.getLastDescendant(), (short) 162, false);
      }
    }
    return false;
  }

  /**
   * Walks from box up through its ancestors until a page box, checking the before or after break
   * value of each block; box must be non-null.
   */
  private final static boolean hasBreakValue(Box box, short side, boolean before) {
    boolean result = false;
    while (!box.isPageBox() && !result) {
      if (box.isBlock()) {
        short breakerValue;
        if (before) {
          breakerValue = ((ComponentHost)box).getPageBreakBefore();
        } else {
          breakerValue = ((ComponentHost)box).getPageBreakAfter();
        }
        result = breakerValue == side;
      }
      box = box.getParent();
    }
    return result;
  }

  @Override
  public Box remove(boolean force) {
    // Note boxes release their notes before the page itself is removed.
    for (Box child = getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child.isPageNoteBox()) {
        child.releaseNotes();
      }
    }
    return super.remove(force);
  }

  /**
   * Holds the results of findPageNameBoxes: the first default name giver and the first box with a
   * specific name.
   */
  static final class PageNameMatch {
    public BoxView defaultBox;
    public BoxView namedBox;
  }

}
