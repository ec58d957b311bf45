/*
 * Holds a snapshot of an element's layout geometry and page placement, taken from a page
 * container, for scripts to read. The constructor copies the page index, left-page flag, page name
 * and sorted page groups from the container's page, keeps eight rectangles treated as pixels, and
 * builds a full and a shallow DOM range over the container. The getters return the stored
 * rectangles as they are or, given a unit name, converted to another absolute CSS unit. Static
 * helpers let subclasses turn layout boxes and line boxes into pixel rectangles relative to a
 * viewport box, with RectangleType choosing which box edge each side uses.
 */
package com.dallator.xml.core.javascript.objects.ro;

import com.dallator.css.dom.support.UnitConverter;
import com.dallator.css.CssUnit;
import com.dallator.css.CssUnits;
import com.dallator.util.dom.DomPosition;
import com.dallator.xml.core.bom.script.annotations.KeepMethodInJs;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.model.dom.html.HTMLElementImpl.ClientRect;
import com.dallator.xml.core.model.dom.html.HTMLElementImpl.DOMRect;
import com.dallator.xml.core.util.FloatRect;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.page.Container2;
import com.dallator.xml.core.view.page.PageBox;
import com.dallator.xml.core.view.events.SelectionResolver;
import com.dallator.xml.core.view.inline.LineBox;
import com.dallator.xml.core.view.layout.ViewRoot;

import java.util.Arrays;
import java.util.Set;

import org.w3c.dom.DOMException;
import org.w3c.dom.ranges.Range;

/**
 * Base class which provides access to the geometry values of an element.
 */
public class AbstractDescription {

  /**
   * Position of the container among its siblings, read once in the constructor.
   */
  private final int pageIndex;
  private final boolean pageLeft;
  private final String pageName;
  private final String[] pageGroups;
  /**
   * Either range is null when SelectionResolver cannot resolve a start or an end position for the
   * container.
   */
  private final Range range;
  private final Range rangeShallow;

  /**
   * Rectangles in pixels, which scaleRect relies on; only these four have no-argument getters kept
   * for scripts.
   */
  private final DOMRect marginRect;
  private final DOMRect borderRect;
  private final DOMRect paddingRect;
  private final DOMRect contentRect;
  /**
   * The Float variants are reachable only through the unit-taking getters and toString.
   */
  private final DOMRect marginRectFloat;
  private final DOMRect borderRectFloat;
  private final DOMRect paddingRectFloat;
  private final DOMRect contentRectFloat;

  /**
   * All values are read from the container here, so later layout changes to it are not reflected
   * in this object.
   */
  public AbstractDescription(Container2 container, DOMRect marginRect, DOMRect borderRect, DOMRect paddingRect, DOMRect contentRect,
      DOMRect marginRectFloat, DOMRect borderRectFloat, DOMRect paddingRectFloat, DOMRect contentRectFloat) {

    this.pageIndex = container.getSiblingIndex();
    this.pageLeft = readPageLeft(container);
    this.pageName = readPageName(container);
    this.pageGroups = readPageGroups(container);
    this.marginRect = marginRect;
    this.borderRect = borderRect;
    this.paddingRect = paddingRect;
    this.contentRect = contentRect;
    this.marginRectFloat = marginRectFloat;
    this.borderRectFloat = borderRectFloat;
    this.paddingRectFloat = paddingRectFloat;
    this.contentRectFloat = contentRectFloat;

    range = buildRange(container);
    rangeShallow = buildShallowRange(container);
  }

  /**
   * @return the marginRect (px)
   */
  @KeepMethodInJs
  public DOMRect getMarginRect() {
    return marginRect;
  }

  public DOMRect getMarginRect(String lengthUnit) {
    // A null unit yields the stored rectangle itself; a unit that is not an absolute length throws
    // a DOMException.
    return scaleRect(parseLengthUnit(lengthUnit), marginRect);
  }

  /**
   * @return the borderRect (px)
   */
  @KeepMethodInJs
  public DOMRect getBorderRect() {
    return borderRect;
  }

  public DOMRect getBorderRect(String lengthUnit) {
    return scaleRect(parseLengthUnit(lengthUnit), borderRect);
  }

  /**
   * @return the paddingRect (px)
   */
  @KeepMethodInJs
  public DOMRect getPaddingRect() {
    return paddingRect;
  }

  public DOMRect getPaddingRect(String lengthUnit) {
    return scaleRect(parseLengthUnit(lengthUnit), paddingRect);
  }

  /**
   * @return the contentRect (px)
   */
  @KeepMethodInJs
  public DOMRect getContentRect() {
    return contentRect;
  }

  public DOMRect getContentRect(String lengthUnit) {
    return scaleRect(parseLengthUnit(lengthUnit), contentRect);
  }

  public DOMRect getMarginRectFloat(String lengthUnit) {
    return scaleRect(parseLengthUnit(lengthUnit), marginRectFloat);
  }

  public DOMRect getBorderRectFloat(String lengthUnit) {
    return scaleRect(parseLengthUnit(lengthUnit), borderRectFloat);
  }

  public DOMRect getPaddingRectFloat(String lengthUnit) {
    return scaleRect(parseLengthUnit(lengthUnit), paddingRectFloat);
  }

  public DOMRect getContentRectFloat(String lengthUnit) {
    return scaleRect(parseLengthUnit(lengthUnit), contentRectFloat);
  }

  public int getPageIndex() {
    return pageIndex;
  }

  public boolean isPageLeft() {
    return pageLeft;
  }

  public String getPageName() {
    return pageName;
  }

  public String[] getPageGroups() {
    return pageGroups;
  }

  public Range getRange() {
    return range;
  }

  public Range getRangeShallow() {
    return rangeShallow;
  }

  private Range buildRange(Container2 container) {
    return buildRangeBounds(container, false);
  }

  private Range buildShallowRange(Container2 container) {
    return buildRangeBounds(container, true);
  }

  private Range buildRangeBounds(Container2 container, boolean shallowRange) {
    // The same shallow flag is passed for both ends, so the start and end come from one resolution
    // mode.
    final DomPosition start = SelectionResolver.resolvePosition(container, shallowRange, true);
    final DomPosition end = SelectionResolver.resolvePosition(container, shallowRange, false);

    // If either end cannot be resolved, no range is built and the caller gets null.
    if (start != null && end != null) {
      // The owner document is cast to PSVIDocumentImplExt because that type supplies createRange
      // here.
      final PSVIDocumentImplExt documentRange = (PSVIDocumentImplExt) start.getContainer().getOwnerDocument();
      Range range = documentRange.createRange();
      range.setStart(start.getContainer(), start.getOffset());
      range.setEnd(end.getContainer(), end.getOffset());
      return range;
    }
    return null;
  }

  @Override
  public String toString() {
    // Passing null selects pixels, so the margin rectangle is printed unconverted.
    return getClass().getSimpleName() + "[pageIndex: " + getPageIndex() + ", marginRect: " + getMarginRectFloat(null) + "]";
  }

  // /////////////////////////////////////////////
  // protected methods
  protected static CssUnit parseLengthUnit(String unitName) {
    if (unitName == null) {
      return CssUnit.PX;
    }
    // Only absolute length units are accepted, because relative units such as em have no fixed
    // ratio to pixels.
    CssUnit unit = CssUnits.unitByName(unitName, false);
    if (CssUnits.isAbsoluteLength(unit)) {
      return unit;
    }
    throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Invalid lenght unit: \"" + unitName + "\"");
  }

  protected static DOMRect scaleRect(CssUnit targetUnit, DOMRect rectPx) {
    // For pixels or a null rectangle, the argument instance itself is returned rather than a copy.
    if (targetUnit == CssUnit.PX || rectPx == null) {
      return rectPx;
    }
    // Each of left, top, width and height is converted from px on its own, so the origin and the
    // size scale alike.
    return new DOMRect(UnitConverter.convertUnits(rectPx.getLeft(), CssUnit.PX, targetUnit), UnitConverter
        .convertUnits(rectPx.getTop(), CssUnit.PX, targetUnit), UnitConverter.convertUnits(rectPx.getWidth(), CssUnit.PX, targetUnit),
        UnitConverter.convertUnits(rectPx.getHeight(), CssUnit.PX, targetUnit));
  }

  protected static ClientRect relativeClientRect(LayoutBox referenceBox, RectangleType referenceType, LayoutBox viewPort, RectangleType viewPortType) {
    // ClientRect values are rounded to whole pixels, while relativeDomRect keeps fractional
    // pixels.
    FloatRect referenceRect = referenceType.getRectangle(referenceBox);
    return toClientRect(referenceRect, viewPort, viewPortType);
  }

  protected static ClientRect toClientRect(FloatRect referenceRect, LayoutBox viewPort, RectangleType rectType) {
    FloatRect viewPortRect = rectType.getRectangle(viewPort);
    ViewRoot viewRoot = viewPort.getLayoutContext();
    // Only the origin is shifted by the viewport's corner; width and height are converted
    // unchanged. Rounding uses Math.round, so 13.5 becomes 14 and -13.5 becomes -13.
    return new ClientRect(roundedPixels(referenceRect.x - viewPortRect.x, viewRoot), roundedPixels(referenceRect.y - viewPortRect.y, viewRoot),
        roundedPixels(referenceRect.width, viewRoot), roundedPixels(referenceRect.height, viewRoot));
  }

  /**
   * Returns the rectangle of the given type of the reference box in pixels, relative to the rectangle of the given type of the
   * viewPort.
   */
  protected static DOMRect relativeDomRect(LayoutBox referenceBox, RectangleType referenceType, LayoutBox viewPort, RectangleType viewPortType) {
    FloatRect referenceRect = referenceType.getRectangle(referenceBox);
    return toDomRect(referenceRect, viewPort, viewPortType);
  }

  protected static DOMRect toDomRect(FloatRect referenceRect, LayoutBox viewPort, RectangleType rectType) {
    // A null reference rectangle gives null, unlike toClientRect, which reads its fields directly.
    if (referenceRect == null) {
      return null;
    }
    FloatRect viewPortRect = rectType.getRectangle(viewPort);
    ViewRoot viewRoot = viewPort.getLayoutContext();
    return new DOMRect(toPixels(referenceRect.x - viewPortRect.x, viewRoot), toPixels(referenceRect.y - viewPortRect.y, viewRoot),
        toPixels(referenceRect.width, viewRoot), toPixels(referenceRect.height, viewRoot));
  }

  protected static DOMRect fromLayoutBox(LineBox layoutBox) {
    ViewRoot viewRoot = layoutBox.getBlock().getLayoutContext();
    float x = 0;
    float y = layoutBox.getYPos();
    float width = 0;
    float height = layoutBox.getHeight();
    // A line with no first box has width 0, and its x depends on text alignment alone: with a
    // content width of 4000, RIGHT gives 4000, CENTER gives 2000 and any other value gives 0, all
    // before pixel conversion.
    if (layoutBox.getFirstBox() == null) {
      switch (layoutBox.getTextAlign()) {
      case RIGHT: {
        float containerRight = layoutBox.getBlock().getContentRectangle().width;
        x = containerRight;
        break;
      }
      case CENTER: {
        x = layoutBox.getBlock().getContentRectangle().width / 2f;
        break;
      }
      default: {
        break;
      }
      }
    } else {
      // The width spans from the left box's offset to the right edge of the right box: a left
      // offset of 100 and a right box at 500 with width 200 give x 100 and width 600.
      x = layoutBox.getLeftBox().getHorizontalOffset();
      width = layoutBox.getRightBox().getHorizontalOffset() + layoutBox.getRightBox().getWidth() - x;
    }
    return new DOMRect(toPixels(x, viewRoot), toPixels(y, viewRoot), toPixels(width, viewRoot), toPixels(height, viewRoot));
  }

  // /////////////////////////////////////////////
  // helper methods
  private static int roundedPixels(float twipsValue, ViewRoot viewRoot) {
    // Same conversion as toPixels, then rounded to the nearest integer.
    return Math.round(viewRoot.toPixels(twipsValue));
  }

  protected static float toPixels(float twipsValue, ViewRoot viewRoot) {
    return viewRoot.toPixels(twipsValue);
  }

  private static boolean readPageLeft(final Container2 container) {
    PageBox pageBox = container.getPage();
    // A container without a page counts as not left.
    return pageBox != null ? pageBox.isLeftPage() : false;
  }

  private static String readPageName(final Container2 container) {
    PageBox pageBox = container.getPage();
    String pageName = pageBox.getPageName();
    // auto pages get an empty string as name
    return pageName.equals(PageBox.autoName) ? "" : pageName;
  }

  private static String[] readPageGroups(final Container2 container) {
    PageBox pageBox = container.getPage();
    Set<String> groupSet = pageBox.getPageNames();
    if (groupSet != null) {
      // The groups are sorted so their order does not depend on the set's iteration order; a null
      // set gives an empty array.
      String[] groups = groupSet.toArray(new String[groupSet.size()]);
      Arrays.sort(groups);
      return groups;
    } else {
      return new String[0];
    }
  }

  // /////////////////////////////////////////////
  // enums

  protected enum RectangleType {
    /**
     * Selects which rectangle of a layout box is used as a reference or viewport edge when
     * relative rectangles are computed.
     */
    MARGIN {
      @Override
      public FloatRect getRectangle(LayoutBox layoutBox) {
        // special page handling
        return layoutBox.isPage() ? ((PageBox) layoutBox).getMarginArea() : layoutBox.getRectangle();
      }
    },
    BORDER {
      @Override
      public FloatRect getRectangle(LayoutBox layoutBox) {
        // This reads the box's getMarginRectangle.
        return layoutBox.getMarginRectangle();
      }
    },
    PADDING {
      @Override
      public FloatRect getRectangle(LayoutBox layoutBox) {
        return layoutBox.getPaddingRectangle();
      }
    },
    CONTENT {
      @Override
      public FloatRect getRectangle(LayoutBox layoutBox) {
        return layoutBox.getContentRectangle();
      }
    };

    public abstract FloatRect getRectangle(LayoutBox layoutBox);
  }

}
