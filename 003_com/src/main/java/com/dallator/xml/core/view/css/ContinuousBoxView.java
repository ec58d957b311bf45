package com.dallator.xml.core.view.css;

/**
 * Continuous box view.
 */
public class ContinuousBoxView extends PageContainerBox {

  public ContinuousBoxView(ViewRoot rootView) {

    super(null, rootView, null);
  }

  @Override
  public BlockBox.BoxType getBoxViewType() {

    return BlockBox.BoxType.CONTINUOUS;
  }

  @Override
  public BreakType getBreakType() {
    return PageContainerBox.BreakType.CONTINUOUS;
  }

	@Override
	public float getAvailableHeight() {
		// The available heights are the largest float so that no page-style edge is ever reached
		// in continuous layout.
		return Float.MAX_VALUE;
	}

	@Override
	public float getFootnoteFreeHeight() {
		return Float.MAX_VALUE;
	}

	@Override
	public float getPageAreaHeight() {
		return 0;
	}

	@Override
	public PageContainerBox getPreviousPage() {
		// A continuous view is a single unbounded container, so it has no neighbouring pages in
		// either direction.
		return null;
	}

	@Override
	public PageContainerBox getNextPage() {
		return null;
	}
}
