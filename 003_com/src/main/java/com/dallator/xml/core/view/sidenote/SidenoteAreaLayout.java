package com.dallator.xml.core.view.sidenote;

import com.dallator.xml.core.view.layout.BoxType;
import com.dallator.xml.core.view.layout.FlowBox;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.page.SplitType;
import com.dallator.xml.core.view.page.TypedContainer;

/**
 * Layout of the content container of a side-note area: the side-note blocks one below the
 * other at the width of the area; the content is not split (the area belongs to one page).
 */
public final class SidenoteAreaLayout extends FlowBox {

	public SidenoteAreaLayout(TypedContainer host) {
		super(host);
	}

	@Override
	public BoxType createLayout() {
		return BoxType.SIDENOTE;
	}

	@Override
	public void setOffset(float offset) {
		setSplitMode(SplitType.SPLIT_NONE);
		setFinished(false);
		LayoutBox host = getHost();
		float width = host.getComputedWidth();
		float top = 0;
		for (LayoutBox child = host.getFirstChild(); child != null; child = child.getNextSibling()) {
			child.setVerticalOffset(top);
			getLayoutEngine().layoutBox(child, width, 0);
			top = child.getVerticalOffset() + child.getOuterHeight();
		}
		host.setScrollOffsetY(top);
		setSplittable(true);
	}
}
