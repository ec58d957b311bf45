package com.dallator.xml.core.view.layout.replaced;

import com.dallator.util.FloatTolerance;
import com.dallator.xml.core.view.layout.BoxType;
import com.dallator.xml.core.view.layout.FlowBox;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.inline.LineContext;
import com.dallator.xml.core.view.inline.TextHelper;
import com.dallator.xml.core.view.page.Container2;
import com.dallator.xml.core.view.page.SplitType;
import com.dallator.xml.core.view.adoption.FragmentBreaker;

/**
 * Replaced Elements.
 * Layout of a replaced element box.
 */
public final class ReplacedElementLayout extends FlowBox {


//### CONSTRUCTOR

  public ReplacedElementLayout(LayoutBox host) {
    super(host);
  }

//### SIZING

  @Override
  public BoxType createLayout() {
    return BoxType.REPLACED_ELEMENT;
  }


  /**
   * Lays out the replaced element and splits it when it does not fit into
   * the remaining space of the fragment.
   *
   * @param offset the position of the box
   */
  @Override
  public void setOffset(float offset) {
    // Split state is reset on every call, so a box laid out again after an earlier split starts
    // out unsplit. Any exception is logged rather than passed on.
    try {
      getHost().setHasBeenSplit(false);
      setSplittable(true);
      setFinished(false);
      setSplitMode(SplitType.SPLIT_NONE);

      LayoutBox host = getHost();
      float width = host.getComputedWidth();
      host.getReplacedElementImage().layout(width, offset);

      if (host.getReplacedElementData().getBreakMode() != ReplacedElementStyle.BreakMode.NONE) {
        float contentHeight = host.getContentHeight();

        // subtract the heights of the previous fragments
        LayoutBox twin = host.getPreviousTwin();
        // What is left is the height this fragment still has to show. For example, 500 in total
        // with previous twins of 200 and 100 leaves 200.
        while (twin != null) {
          contentHeight -= twin.getContentHeight();
          twin = twin.getPreviousTwin();
        }

        final float accumulatedLengthPos = offset +
                FragmentBreaker.accumulateLength(getHost(), null, false);
        // Space left before the next break, measured from the box's accumulated position.
        float remainingPageContentHeight = host.getLayoutNode().distanceToNext(accumulatedLengthPos);

        final Container2 container =
                host.getParent().getRegionContainer();

        // A split is only tried inside a region container, with space left on the page, and when
        // the content overflows that space.
        if (container != null &&
                FloatTolerance.isGreaterThan(remainingPageContentHeight, 0) &&
                FloatTolerance.isGreaterThan(contentHeight, remainingPageContentHeight) &&
                (host.getReplacedElementData().getBreakMode() != ReplacedElementStyle.BreakMode.AVOID ||
                        host.hasPrevTwin() ||
                        contentHeight > container.getMinimumWidth())) {

          LineContext context = host.getInlineFormattingData();
          context.updateOrphansWidows();
          float lineHeight = TextHelper.lineHeight(host);
          // This keeps at least widows lines for the next fragment. With widows 2, line height 20,
          // content 300 and 290 remaining, the overflow is 10 and the extra is 30. The remaining
          // space drops to 260, which leaves 40 (two lines) for the next fragment.
          float extraSpaceForOrphanRemaining =
                  context.getWidows() * lineHeight
                  - (contentHeight - remainingPageContentHeight);
          if (extraSpaceForOrphanRemaining > 0) {
            remainingPageContentHeight -= extraSpaceForOrphanRemaining;
          }
          // The split only happens if at least orphans lines still fit here. Otherwise the box
          // keeps its full height.
          if (FloatTolerance.isGreaterThan(remainingPageContentHeight, 0) &&
                  context.getOrphans() * lineHeight <=
                          remainingPageContentHeight) {
            getFragmentBreaker().splitLeaf(host);
            contentHeight = remainingPageContentHeight;
            setSplitMode(SplitType.SPLIT_INSIDE);
          }
        }
        // This is the full remaining height, or the reduced height when the box was split.
        host.setScrollOffsetY(contentHeight);
      }
    }
    catch (Exception e) {
      getHost().getLog().throwable(e, "Unable to layout replaced element");
    }
  }

}
