/*
 * Records, once at construction, where a laid-out container sits in the paginated view: its
 * sibling index, whether its page is a left page, its page name, its sorted page groups, eight
 * rectangles passed in by the subclass, and two DOM ranges resolved from the container's start and
 * end positions. All fields are final and are set only in the constructor. Getters either return a
 * stored pixel rectangle directly or pass it through toLengthUnit and scaleRect to convert it to
 * another absolute CSS length unit. The static helpers let subclasses build rectangles by choosing
 * an edge of a box with RectangleType, subtracting the parent rectangle's origin, and converting
 * layout units to pixels through the box's ViewRoot.
 */
package com.dallator.xml.core.bom.publicjsapi;

import com.dallator.css.CssUnit;
import com.dallator.css.CssUnits;
import com.dallator.css.dom.support.UnitConverter;
import com.dallator.util.dom.DomPosition;
import com.dallator.xml.core.bom.script.annotations.KeepMethodInJs;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.model.dom.html.HTMLElementImpl.ClientRect;
import com.dallator.xml.core.model.dom.html.HTMLElementImpl.DOMRect;
import com.dallator.xml.core.util.FloatRect;
import com.dallator.xml.core.view.events.SelectionResolver;
import com.dallator.xml.core.view.inline.LineBox;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.page.Container2;
import com.dallator.xml.core.view.page.PageBox;

import java.util.Arrays;
import java.util.Set;

import org.w3c.dom.DOMException;
import org.w3c.dom.ranges.Range;

public class AbstractDescription {

   /**
    * Chooses which rectangle of a LayoutBox a relative-position computation uses, both for the
    * child being described and for the parent it is measured against.
    */
   protected enum RectangleType {

      MARGIN {
         public FloatRect getRectangle(LayoutBox box) {
            // Page boxes expose their margin area through a separate accessor, so they are handled
            // apart from every other box, which uses getRectangle.
            return box.isPageBox() ? ((PageBox) box).getMarginArea() : box.getRectangle();
         }
      }, BORDER {
         public FloatRect getRectangle(LayoutBox box) {
            return box.getMarginRectangle();
         }
      }, PADDING {
         public FloatRect getRectangle(LayoutBox box) {
            return box.getPaddingRectangle();
         }
      }, CONTENT {
         public FloatRect getRectangle(LayoutBox box) {
            return box.getContentRectangle();
         }
      };

      public abstract FloatRect getRectangle(LayoutBox box);
   }

   private final int pageIndex;
   private final boolean pageLeft;
   private final String pageName;
   private final String[] pageGroups;
   /**
    * Rectangles in pixels, exactly as supplied by the subclass constructor; the Float set is
    * exposed only through the getters that take a unit argument.
    */
   private final DOMRect marginRect;
   private final DOMRect borderRect;
   private final DOMRect paddingRect;
   private final DOMRect contentRect;
   private final DOMRect marginRectFloat;
   private final DOMRect borderRectFloat;
   private final DOMRect paddingRectFloat;
   private final DOMRect contentRectFloat;
   /**
    * Computed once in the constructor; null when either bound of the container cannot be resolved
    * to a DOM position.
    */
   private final Range range;
   private final Range rangeShallow;

   /**
    * The container is cast to LayoutBox for the page reads, so it must be one; readPageName and
    * readPageGroups call getPage() directly, so the container must lie on a page.
    */
   public AbstractDescription(Container2 container,
         DOMRect _marginRect, DOMRect _borderRect, DOMRect _paddingRect, DOMRect _contentRect,
         DOMRect _marginRectFloat, DOMRect _borderRectFloat, DOMRect _paddingRectFloat, DOMRect _contentRectFloat) {
      pageIndex = container.getSiblingIndex();
      pageLeft = readPageLeft((LayoutBox) container);
      pageName = readPageName((LayoutBox) container);
      pageGroups = readPageGroups((LayoutBox) container);

      this.marginRect = _marginRect;
      this.borderRect = _borderRect;
      this.paddingRect = _paddingRect;
      this.contentRect = _contentRect;
      this.marginRectFloat = _marginRectFloat;
      this.borderRectFloat = _borderRectFloat;
      this.paddingRectFloat = _paddingRectFloat;
      this.contentRectFloat = _contentRectFloat;

      this.range = computeRange(container);
      this.rangeShallow = computeRangeShallow(container);
   }

   @KeepMethodInJs
   public DOMRect getMarginRect() {
      return marginRect;
   }

   /**
    * A null pixelFormat returns the stored pixel rectangle unchanged; a unit that is not an
    * absolute length raises NOT_SUPPORTED_ERR.
    */
   public DOMRect getMarginRect(String pixelFormat) {
      return scaleRect(toLengthUnit(pixelFormat), marginRect);
   }

   @KeepMethodInJs
   public DOMRect getBorderRect() {
      return borderRect;
   }

   public DOMRect getBorderRect(String pixelFormat) {
      return scaleRect(toLengthUnit(pixelFormat), borderRect);
   }

   @KeepMethodInJs
   public DOMRect getPaddingRect() {
      return paddingRect;
   }

   public DOMRect getPaddingRect(String pixelFormat) {
      return scaleRect(toLengthUnit(pixelFormat), paddingRect);
   }

   @KeepMethodInJs
   public DOMRect getContentRect() {
      return contentRect;
   }

   public DOMRect getContentRect(String pixelFormat) {
      return scaleRect(toLengthUnit(pixelFormat), contentRect);
   }

   public DOMRect getMarginRectFloat(String pixelFormat) {
      return scaleRect(toLengthUnit(pixelFormat), marginRectFloat);
   }

   public DOMRect getBorderRectFloat(String pixelFormat) {
      return scaleRect(toLengthUnit(pixelFormat), borderRectFloat);
   }

   public DOMRect getPaddingRectFloat(String pixelFormat) {
      return scaleRect(toLengthUnit(pixelFormat), paddingRectFloat);
   }

   public DOMRect getContentRectFloat(String pixelFormat) {
      return scaleRect(toLengthUnit(pixelFormat), contentRectFloat);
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

   /**
    * @return The DOM range covered by the described box, or null if its
    * start or end position cannot be resolved.
    */
   public Range getRange() {
      return range;
   }

   /**
    * @return Like {@link #getRange()}, but resolved shallowly; null if the
    * start or end position cannot be resolved.
    */
   public Range getRangeShallow() {
      return rangeShallow;
   }

   private Range computeRange(Container2 container) {
       return computeRangeBounds(container, false);
   }

   private Range computeRangeShallow(Container2 container) {
       return computeRangeBounds(container, true);
   }

   /**
    * Asks SelectionResolver for the start position (true) and the end position (false), with the
    * same shallow flag for both; the range is created by the start container's owner document,
    * which must be a PSVIDocumentImplExt.
    */
   private Range computeRangeBounds(Container2 container, boolean shallow) {
       DomPosition startBound = SelectionResolver.resolvePosition(container, shallow, true);
       DomPosition endBound = SelectionResolver.resolvePosition(container, shallow, false);
       if (startBound != null && endBound != null) {
           Range range = ((PSVIDocumentImplExt) startBound.getContainer().getOwnerDocument()).createRange();
           range.setStart(startBound.getContainer(), startBound.getOffset());
           range.setEnd(endBound.getContainer(), endBound.getOffset());
           return range;
       }
       return null;
   }

   @Override
    public String toString() {
        // Passing null to getMarginRectFloat keeps the value in pixels.
        return getClass().getSimpleName() + "[" +
                "pageIndex: " + getPageIndex() + ", " +
                "marginRect: " + getMarginRectFloat(null) + "]";
    }

   /**
    * Maps a unit name to a CssUnit that callers can pass to scaleRect; only units accepted by
    * isAbsoluteLength are allowed, because relative units have no fixed ratio to pixels.
    */
   protected static CssUnit toLengthUnit(String pixelFormat) {
      if (pixelFormat == null) {
         return CssUnit.PX;
      } else {
         CssUnit unit = CssUnits.unitByName(pixelFormat, false);
         if (CssUnits.isAbsoluteLength(unit)) {
            return unit;
         } else {
            throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Invalid lenght unit: \"" + pixelFormat + "\"");
         }
      }
   }

   /**
    * Returns the same instance when the target is PX or the input is null; otherwise builds a new
    * DOMRect with each of left, top, width and height converted from pixels, so a width of 192px
    * becomes 2 when the target is inches, using the CSS ratio of 96px to 1in.
    */
   protected static DOMRect scaleRect(CssUnit toUnit, DOMRect unscaled) {
      if (toUnit != CssUnit.PX && unscaled != null) {
         return new DOMRect(
            UnitConverter.convertUnits(unscaled.getLeft(), CssUnit.PX, toUnit),
            UnitConverter.convertUnits(unscaled.getTop(), CssUnit.PX, toUnit),
            UnitConverter.convertUnits(unscaled.getWidth(), CssUnit.PX, toUnit),
            UnitConverter.convertUnits(unscaled.getHeight(), CssUnit.PX, toUnit)
         );
      } else {
         return unscaled;
      }
   }

   /**
    * Same as domRectRelativeTo, but the result is a ClientRect whose four values are rounded to
    * whole pixels.
    */
   protected static ClientRect clientRectRelativeTo(
         LayoutBox childBox, RectangleType childRectType,
         LayoutBox parentBox, RectangleType parentRectType) {

      return toClientRelative(childRectType.getRectangle(childBox), parentBox, parentRectType);
   }

   /**
    * Offsets are the child origin minus the parent rectangle's origin; sizes are kept. For
    * example, child x 150 and parent x 100 give 50 layout units before conversion. The child
    * rectangle must not be null.
    */
   protected static ClientRect toClientRelative(
         FloatRect child, LayoutBox parentBox, RectangleType parentRectType) {
      FloatRect parentRectangle = parentRectType.getRectangle(parentBox);
      ViewRoot context = parentBox.getLayoutContext();
      return new ClientRect(
         roundToPixels(child.x - parentRectangle.x, context),
         roundToPixels(child.y - parentRectangle.y, context),
         roundToPixels(child.width, context),
         roundToPixels(child.height, context));
   }

   protected static DOMRect domRectRelativeTo(
         LayoutBox childBox, RectangleType childRectType,
         LayoutBox parentBox, RectangleType parentRectType) {

      return toDomRelative(childRectType.getRectangle(childBox), parentBox, parentRectType);
   }

   /**
    * A null child rectangle yields null, so a rectangle the caller does not have is passed on as
    * absent instead of failing; the values are not rounded.
    */
   protected static DOMRect toDomRelative(
         FloatRect child, LayoutBox parentBox, RectangleType parentRectType) {
      if (child == null) {
         return null;
      }
      FloatRect parentRectangle = parentRectType.getRectangle(parentBox);
      ViewRoot context = parentBox.getLayoutContext();
      return new DOMRect(
         toPixels(child.x - parentRectangle.x, context),
         toPixels(child.y - parentRectangle.y, context),
         toPixels(child.width, context),
         toPixels(child.height, context));
   }

   /**
    * Builds a line's rectangle relative to its block's content area. The top is the line's Y
    * position and the height is the line's height; the horizontal extent comes from the line's
    * boxes.
    */
   protected static DOMRect lineBoxRect(LineBox line) {
      ViewRoot context = line.getBlock().getLayoutContext();

      float left = 0;
      float top = line.getYPos();
      float height = line.getHeight();
      float width = 0;
      // A line with no boxes gets zero width, placed at the block's right edge for right
      // alignment, at half the block's width for centering, and at 0 otherwise.
      if (line.getFirstBox() == null) {
         switch (line.getTextAlign()) {
            case RIGHT: {
               float blockWidth = line.getBlock().getContentRectangle().width;
               left = blockWidth;
               break;
            }
            case CENTER:
               left = line.getBlock().getContentRectangle().width / 2;
               break;
            default:
               break;
         }
      } else {
         // The width runs from the left box's offset to the right edge of the right box; with the
         // left box at 10 and the right box at 80 with width 20, the width is 80 + 20 - 10 = 90.
         left = line.getLeftBox().getHorizontalOffset();
         width = line.getRightBox().getHorizontalOffset() + line.getRightBox().getWidth() - left;
      }

      return new DOMRect(
         toPixels(left, context),
         toPixels(top, context),
         toPixels(width, context),
         toPixels(height, context));
   }

   /**
    * Math.round rounds halves up, so 12.5 pixels becomes 13.
    */
   private static int roundToPixels(float points, ViewRoot context) {
      return Math.round(context.toPixels(points));
   }

   protected static float toPixels(float points, ViewRoot context) {
      return context.toPixels(points);
   }

   /**
    * A box without a page counts as not being on a left page.
    */
   private static boolean readPageLeft(LayoutBox box) {
      PageBox pageBox = box.getPage();
      if (pageBox != null) {
         return pageBox.isLeftPage();
      } else {
         return false;
      }
   }

   private static String readPageName(LayoutBox box) {
      String pageName = box.getPage().getPageName();
      // The automatic page name is reported as an empty string.
      return pageName.equals(PageBox.autoName) ? "" : pageName;
   }

   /**
    * The names are sorted so that the order does not depend on how the set iterates; a null set
    * gives an empty array.
    */
   private static String[] readPageGroups(LayoutBox box) {
      Set<String> pageGroups = box.getPage().getPageNames();
      if (pageGroups != null) {
         String[] result = pageGroups.toArray(new String[pageGroups.size()]);
         Arrays.sort(result);
         return result;
      } else {
         return new String[0];
      }
   }

}
