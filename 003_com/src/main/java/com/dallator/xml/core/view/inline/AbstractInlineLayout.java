/*
 * Lays out the inline content of a host box and then reconciles splits and absolutely positioned
 * descendants. setOffset prepares generated content and the float formatter, resets the split and
 * finish state, and hands the width and offset to the subclass's placeLine. If the host is still
 * attached, setOffset then finishes the flow layout and walks the children through handleSplits.
 * handleSplits and computePosition call each other to descend through inline children that are not
 * inline flow blocks.
 */
package com.dallator.xml.core.view.inline;

import com.dallator.css.CssKeyword;
import com.dallator.xml.core.view.layout.FlowBox;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ValuePair;
import com.dallator.xml.core.view.bubble.BubbleLine;
import com.dallator.xml.core.view.b.column.ColumnBox;
import com.dallator.xml.core.view.floating.FloatFormatter;
import com.dallator.xml.core.view.page.PageBox;
import com.dallator.xml.core.view.page.SplitType;

/**
 * Lays out the inline content of a host box.
 *
 */
public abstract class AbstractInlineLayout extends FlowBox {

  /**
   * Creates a new instance.
   * 
   * @param host the layout box that is owner of the in-line content
   */
  public AbstractInlineLayout(LayoutBox host) {
    super(host);    
  }

  /**
   * Lays out the in-line content.
   * 
   * @param width the available width
   * @param height the current height of the in-line content
   */
  abstract void placeLine(float width, float height);

  @Override
  public void setOffset(float offset) {
    LayoutBox host = getHost();
    float width = host.getComputedWidth();
    // Generated content is attached only for the first twin of an inline host.
    if (host.isInline2() && host.isFirstTwin()) {
      getGeneratedContent().attachGeneratedContent(host);
    }
    FloatFormatter floatFormatter = host.getOrCreateFloatFormatter();
    if (floatFormatter != null) {
      floatFormatter.beginLayout(host, width);
    }
    // Reset before placeLine so that it starts from a splittable, unfinished state.
    setSplittable(true);
    setFinished(false);
    placeLine(width, offset);
    // A detached host skips float updates, flow finishing and split handling.
    if (!host.isDetached()) {
      // Floats are updated only by the box that is the formatter's root.
      if (floatFormatter != null && floatFormatter.getRoot() == host) {
        floatFormatter.updateFloats();
        // The scroll offset only grows: it becomes the float bottom when that is lower.
        host.setScrollOffsetY(Math.max(host.getScrollOffsetY(), floatFormatter.getFloatBottom()));
      }
      getFlowLayout().finishLayout(host);
      handleSplits(host, width, offset);
    }
  }

  /**
   * Checks the children of the given box for splits and restores the layout state of the box
   * if it changed.
   * 
   * @param child the inline box
   * @param width the available width
   * @param height the current height of the in-line content
   */
  private void handleSplits(LayoutBox child, float width, float height) {
    // The child's layout and style flags are recorded first, so they can be compared with the
    // flags after the descendants are positioned.
    boolean wasValid = child.isLayouted();
    boolean wasDirty = !child.isLayouted() && !child.isStyleDirty();
    boolean isDirty = child.isStyleDirty();
    LayoutBox linkBox = child.getFirstChild();
    boolean finished = false;
    // The walk stops at the first child that has no container flow.
    while (linkBox != null && linkBox.hasContainerFlow()) {      
      computePosition(linkBox, width, height);
      switch (linkBox.getLayoutNode().getSplitMode()) {
      case SPLIT_BEFORE:
        // A split before a direct child of the host ends the walk only when the host has no
        // container flow. Otherwise it is ignored. A split before a deeper child falls through and
        // is treated as a split inside.
        if (linkBox.getParent() == getHost()) {
          if (!getHost().hasContainerFlow()) {
            setSplitMode(SplitType.SPLIT_BEFORE);
            finished = true;
          }
          break;
        }
      case SPLIT_INSIDE:
      case SPLIT_AFTER:
        setSplitMode(SplitType.SPLIT_INSIDE);
        finished = false;
        break;
      }
      if (finished) {
        break;
      }
      linkBox = linkBox.getNextSibling();
    }
    // Flags are reset only for a non-absolute descendant other than the host, and only when the
    // walk did not end early. The first true case wins: style dirty, then layout dirty, then
    // valid.
    if (!(child.isAbsolutelyPositioned()) && child != getHost() && !finished) {
      boolean stillValid = child.isLayouted();
      boolean stillDirty = !child.isLayouted() && !child.isStyleDirty();
      boolean stillRemoved = child.isStyleDirty();
      if (stillValid != wasValid || stillDirty != wasDirty || stillRemoved != isDirty) {
        if (isDirty) {
          child.invalidateStyle();
        }
        else if (wasDirty) {
          child.invalidateLayout();
        }
        else if (wasValid) {
          child.markLayouted();
        }
      }
    }
  }

  private void computePosition(LayoutBox linkBox, float width, float height) {
    // Only absolutely positioned boxes are laid out here. In a paged context the height passed to
    // the layout engine is recomputed from the position origin and insets.
    if (linkBox.isAbsolutelyPositioned()) {
      if (getFormatContext().isPaged()) {
        LayoutBox cont = linkBox.getParentBox();
        getFlowLayout().layoutBox(linkBox);
        ValuePair origin = linkBox.getPositionOrigin();
        if (origin != null) {
          height = 0;
          if (origin.getFirst() == CssKeyword.COLUMN) {
            ColumnBox column = linkBox.getColumnAncestor();
            if (column != null) {
              height += column.getOuterHeight2();
            }
            else {
              origin = null;
            }
          }
          else if (origin.getFirst() == CssKeyword.PAGE) {
            PageBox page = linkBox.getPageArea();
            // The cases fall through, so each inner box adds every outer gap. For example,
            // PADDING_BOX adds the start and end margins, the top and bottom margins, the
            // page-to-box gaps and the bleed gaps.
            switch (origin.getSecond()) {
            case CONTENT_BOX:
              height += page.getPaddingTop() + page.getPaddingBottom();
            case PADDING_BOX:
              height += page.getStartMargin() + page.getEndMargin();
            case BORDER_BOX:
              height += page.getMarginTopValue() + page.getMarginBottomValue();
            case RO_PAGE_BOX:
              height += page.getPageToBoxGap(false, true) + page.getPageToBoxGap(false, false);
            case RO_BLEED_BOX:
              height += page.getBleedToPageGap(false, true) + page.getBleedToPageGap(false, false);
            }
          }
          else {
            origin = null;
          }
        }
        if (origin == null) {
          // With no usable origin, the height starts from the container's height without padding.
          // Each non-generated ancestor's outer end height is then subtracted, until an absolutely
          // positioned ancestor replaces the height with its own extra height.
          height = cont.getExtraHeight() + cont.getOuterHeight2() - cont.getPaddingTop() - cont.getPaddingBottom();
          LayoutBox split = cont;
          while (split != null && !split.isGenerated()) {
            if (split.isAbsolutelyPositioned()) {
              height = split.getExtraHeight();
              break;
            }
            height -= split.getOuterHeightEnd();
            split = split.getParent();
          }
        }        
        boolean topAuto = linkBox.getTopLength().isAuto();
        boolean bottomAuto = linkBox.getBottomLength().isAuto();
        if (!topAuto) {
          height += linkBox.getTop();
        }
        if (!bottomAuto) {
          height += linkBox.getBottom();
        }
        // When both top and bottom are auto, the top value is still added.
        if (bottomAuto && topAuto) {
          height += linkBox.getTop();
        }
        BubbleLine lineBox = linkBox.getLineBox();
        if (lineBox != null) {
          height += lineBox.getOffset();
        }
      }
      getLayoutEngine().layoutBox(linkBox, width, height);
    }
    else if (linkBox.isInline() && !linkBox.isInlineFlowBlock()) {
      handleSplits(linkBox, width, height);
    }
  }
}
