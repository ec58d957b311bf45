/*
 * Splits a layout box in two. apply inserts a new box derived from the source right after it and
 * lays that box out. A BoxLayoutDispatcher then re-flows the parent from the new box on, using the
 * NEXT flow owner. setSource must be called before apply, and getSplit returns the inserted box
 * afterwards.
 */
package com.dallator.xml.core.view.adoption;

import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.page.FlowType;

final class BoxSplitStep extends BreakAction
{
  private LayoutBox source;

  private LayoutBox split;

  public BoxSplitStep(ViewRoot layout)
  {
    super(layout);
  }

  public void setSource(LayoutBox source)
  {
    this.source = source;
  }

  public LayoutBox getSource()
  {
    return this.source;
  }

  public LayoutBox getSplit()
  {
    return this.split;
  }

  @Override
  public void apply()
  {
    split = getFragmentBreaker().insertBoxOf(source, false);
    source.getParent().insertAfter(split, source);

    split.layout();

    BoxLayoutDispatcher helper = new BoxLayoutDispatcher(getRenderContext());
    helper.setBox(source.getParent());
    helper.setNextBox(split);
    helper.setOwner(FlowType.NEXT);
    helper.layout();
  }
}
