package com.dallator.xml.core.view.css.floating;

import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.ContainerBox;
import com.dallator.xml.core.view.css.CssLength;

import java.awt.Rectangle;

/**
 * Formatter that supports the flowing of page content into page regions.
 *
 */
public class RegionFormatter extends BoxLayouter2 {

  /**
   * Used height of the region.
   */
  private int usedHeight = 0;

  /**
   * Constructs a new RegionFormatter for the given region.
   *
   * @param regionBox the region box that shall be laid out
   */
  public RegionFormatter(BoxView regionBox) {
    // Lays out a region in up to two passes, first measuring the flowed content and then laying it
    // out again below content that followed it.
    super(regionBox);
  }

  /**
   * Layouts this region with the passed width and height.
   *
   * @param width  the region's width
   * @param height the region's height
   */
  @Override
  public void layoutWithHeight(int width, int height) {

    // Reset layout data:
    this.setLayouting(true);
    this.setBreakType((short) 0);

    // Determine height:
    this.usedHeight = clampHeight(getAvailableHeight(height));

    BoxView owner = this.getBox();

    Rectangle rectangle = owner.getBoxData().getBounds();

    ContainerStack rowLevels = getContainerStack();

    int layoutY = 0;

    // pass 1: layout before children
    int yRelativeToRegion = layoutBeforeRegions(rowLevels, 0, width, layoutY);

    int bottomLastRow = yRelativeToRegion;

    // pass 1: layout flowed children
    yRelativeToRegion = layoutRegionChildren(rowLevels, yRelativeToRegion, width, layoutY, false);

    int bottomFlowed = yRelativeToRegion;

    // Break type 1 stops layout before the trailing children, so the region keeps its previous
    // bounds height.
    if (getBreakType() == 1) {
      return;
    }

    // pass 1: layout following children
    yRelativeToRegion = layoutTrailingChildren(rowLevels, yRelativeToRegion, width, layoutY, false);

    // set height to computed height
    rectangle.height = yRelativeToRegion;

    // processed enough
    if (this.usedHeight >= rectangle.height || bottomFlowed >= yRelativeToRegion)
      return;

    // pass 2: relayout shifted children
    yRelativeToRegion = layoutRegionChildren(rowLevels, bottomLastRow, width,
        layoutY + (yRelativeToRegion - bottomFlowed), true);

    if (getBreakType() == 1) {
      return;
    }

    // pass 2: layout following children
    yRelativeToRegion = layoutTrailingChildren(rowLevels, yRelativeToRegion, width, layoutY, true);

    // After the second pass usedHeight holds the overflow of the first pass, not the clamped
    // height.
    this.usedHeight = rectangle.height - this.usedHeight;

    rectangle.height = yRelativeToRegion;

  }

  /**
   * Layout children before the regions flow content box.
   */
  private int layoutBeforeRegions(ContainerStack cs, int y, int postLevelWidth, int layoutY) {
    BoxView owner = this.getBox();

    BoxView bx = (BoxView) owner.getFirstChild();

    while (bx != null) {
      if (bx.isRegionFlowContentBox())
        break;

      cs.layoutBounds(bx, 0, y, postLevelWidth, layoutY + y);
      y = bx.getBottom();
      bx = (BoxView) bx.getNextSibling();
    }

    return y;
  }

  /**
   * Layout children that reside in the regions flow content box.
   */
  private int layoutRegionChildren(ContainerStack cs, int y, int postLevelWidth, int layoutY,
      boolean forceRelayout) {
    BoxView owner = this.getBox();
    BoxView bx = (BoxView) owner.getFirstChild();
    // skip up to flow content box:
    while (bx != null) {
      if (bx.isRegionFlowContentBox())
        break;
      bx = (BoxView) bx.getNextSibling();
    }

    if (bx == null)
      return y;

    boolean breakLoop = false;

    while (!breakLoop && bx != null && bx.isRegionFlowContentBox()) {
      // laid-out flow boxes are reevaluated:
      if (forceRelayout)
        bx.setLayoutStateInSubtree((short) 1);

      cs.layoutBounds(bx, 0, y, postLevelWidth, layoutY + y);
      y = bx.getBottom();
      breakLoop = handleRegionBreak(bx.getFormatter().getBreakType(), bx, owner);
      bx = (BoxView) bx.getNextSibling();
    }

    return y;
  }

  /**
   * Layouts block children following the flow content box.
   */
  private int layoutTrailingChildren(ContainerStack cs, int y, int postLevelWidth, int layoutY,
      boolean forceRelayout) {
    BoxView owner = this.getBox();
    BoxView bx = (BoxView) owner.getFirstChild();
    // skip up to flow content box:
    while (bx != null) {
      if (bx.isRegionFlowContentBox())
        break;
      bx = (BoxView) bx.getNextSibling();
    }

    // bx is a regionFlowContent box:
    while (bx != null) {
      if (!bx.isRegionFlowContentBox())
        break;
      bx = (BoxView) bx.getNextSibling();
    }

    if (bx == null)
      return y;

    for (; bx != null; bx = (BoxView) bx.getNextSibling()) {
      // layout-relevant update:
      if (forceRelayout)
        bx.setLayoutState((short) 1);

      cs.layoutBounds(bx, 0, y, postLevelWidth, layoutY + y);
      y = bx.getBottom();
    }

    return y;
  }

  /**
   * Returns the used height of this region.
   *
   * @return the used height
   */
  public int getUsedHeight() {
    return this.usedHeight;
  }

  /**
   * Clamps the height against the max-height or height property.
   * @param ah the height to clamp
   */
  private int clampHeight(int ah) {
    BoxView owner = this.getBox();

    // clamp against max-height, otherwise against height:
    CssLength maxHeight = owner.getMaxHeightValue();

    int clampedHeight;

    if (maxHeight == null || maxHeight.isAuto()) {
      if (owner.getHeightComputedValue().isAuto())
        return ah;
      else
        clampedHeight = owner.getHeightComputedValue().intValue();
    } else {
      clampedHeight = maxHeight.intValue();
    }

    return ah > clampedHeight ? clampedHeight : ah;
  }

  /**
   * Returns the new formatter for given region.
   *
   * @param bx the region box
   * @return a region formatter for <code>bx</code>
   */
  @Override
  public BoxLayouter2 createFormatter(BoxView bx) {
    return new RegionFormatter(bx);
  }

  /**
   * Defines break points for regions.
   */
  private boolean handleRegionBreak(short br, BoxView y, BoxView owner) {
    // Break 1 stops the region when the flow box is a direct child or its undividable container
    // cannot break. Otherwise it falls through to break type 2, like 2 and 3.
    switch (br) {
      case 1:
        if (y.getParent() == owner) {
          this.setBreakType((short) 1);
          return true;
        }

        // test whether ancestor breaks:
        ContainerBox u = owner.getUndividableContainer((short) 0);
        if (!owner.getViewRoot().getCSSLayouter().isBreakable(u)) {
          this.setBreakType((short) 1);
          return true;
        }
        // goto next
      case 2: // goto next
      case 3:
        this.setBreakType((short) 2);
        return true;
      default:
        this.setBreakType((short) 0);
        return false;

    }
  }

}
