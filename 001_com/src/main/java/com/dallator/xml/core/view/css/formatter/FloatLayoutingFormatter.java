package com.dallator.xml.core.view.css.formatter;

import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.ListItemMarker;
import com.dallator.xml.core.view.css.bubbles.BubbleData;

/**
 * Abstract super class for all Formatters that support floats.
 */
public abstract class FloatLayoutingFormatter extends Formatter
{
  public FloatLayoutingFormatter(final BoxView view)
  {
    super(view);
  }

  /**
   * Lays out the list item marker, the floats, the content and the undividable children of this box.
   *
   * @param availableWidth the width available for layouting
   * @param contentHeight the height available for the content
   */
  @Override
  public void layout(final int availableWidth,final int contentHeight)
  {
    // Floats are laid out and marked for positioning before the content. The flags are reset
    // before content and children, so those steps can override them.
    final BoxView box = getView();

		final ListItemMarker marker = box.getListItemMarker();
		if (marker!=null) marker.layout();

    final FloatFormatter floatFormatter = box.getFloatFormatter();
    if (floatFormatter != null)
		{
    	floatFormatter.layoutFloats(box, availableWidth, contentHeight);
		}
   
    setLayoutComplete(true);
    setSplitLayout(false);

    layoutContent(availableWidth, contentHeight);
    layoutChildren(getView(),availableWidth,contentHeight);
  }

  // Implementations of FloatLayoutingFormatters should implement their content layout here (not in layout)
  abstract void layoutContent(int availableWidth, int contentHeightHint);

  /**
   * Lays out leading children while each is inside a laid-out undividable container, stopping at
   * the first that is not. Results 2 and 3, and result 1 from a non-direct child, set this
   * formatter's result to 2 and continue. Result 1 from a direct child ends the walk with 1 only
   * when this view is outside such a container.
   */
  private void layoutChildren(final BoxView box,final int availableWidth, final int availableHeight)
  {
  	boolean stopLayouting=false;
    BoxView childView = (BoxView)box.getFirstChild();
    // layout only undividable children
    while(childView != null && childView.isInsideLayoutedUndividableContainer((short) 0))
    {
      layoutChild(childView,availableWidth, availableHeight);
      switch (childView.getFormatter().getLayoutResult())
      {
        case 1:
          if (childView.getParent()==getView())
          {
            if (!getView().isInsideLayoutedUndividableContainer((short) 0))
            {
              setLayoutResult((short) 1);
              stopLayouting=true;
            }
            break;
          }
          // not a direct child: handled like the cases below
        case 2:
        case 3:
          setLayoutResult((short) 2);
          stopLayouting=false;
          break;
      }
      if (stopLayouting) break;
      childView = (BoxView)childView.getNextSibling();
    }
  }

  /**
   * Only absolutely positioned and inline children are laid out here; inline ones are descended
   * into.
   */
  private void layoutChild(final BoxView child,final int availableWidth, final int availableHeight)
  {
    if (child.isAbsolutePositioned())
    {
      if(getView().getViewRoot().isPagedMedia())
      {
        final BoxView clipRectBox = child.getContainingBlockBox();
        child.computeUsedValues();
        // In paged media the height starts from the containing block's surrounding area, then adds
        // top and/or bottom and any bubble delta. Example: 10, top 30 and bubble 5 give 45.
        int containingBlockTop = clipRectBox.getSurroundingAreaHeight();
        final boolean topIsAuto = child.getPositionValues().top.isAuto();
        final boolean bottomIsAuto  = child.getPositionValues().bottom.isAuto();

        if(!topIsAuto)
        {
          containingBlockTop +=  child.getPositionValues().top.pixel;
        }
        if(!bottomIsAuto)
        {
          containingBlockTop +=  child.getPositionValues().bottom.pixel;
        }
        if(bottomIsAuto &&  topIsAuto)
        {
          // if top and bottom are both auto, top is added
          containingBlockTop +=  child.getPositionValues().top.pixel;
        }

        final BubbleData bubbleData = child.getBubbleData();

        if(bubbleData != null)
        {
          containingBlockTop += bubbleData.getBubbleDeltaY();
        }

        getLayouter().layout(child,availableWidth, containingBlockTop);
      }
      else
      {
        getLayouter().layout(child,availableWidth, availableHeight);
      }
    }
    else if(child.isInline())
    {
      layoutChildren(child,availableWidth,availableHeight);
    }
  }
}
