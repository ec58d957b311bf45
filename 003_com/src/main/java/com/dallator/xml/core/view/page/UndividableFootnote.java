/*
 * A flow box that lays out its host Container2 as an undividable footnote container. setOffset
 * runs a fixed sequence on the host: it clears splitting, sets starting scroll offsets, prepares
 * the footnote layout, places the content, lays out the footnote block and adjusts its height.
 * After that it redraws a continuous host and marks the box as splittable. placeContent stores the
 * sizes it derives in the host's scroll offsets.
 */
package com.dallator.xml.core.view.page;

import com.dallator.xml.core.view.layout.BoxType;
import com.dallator.xml.core.view.layout.FlowBox;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.pagefloat.PageFloatArea;

public class UndividableFootnote extends FlowBox {

	public UndividableFootnote(Container2 host) {
		super(host);
	}

	@Override
	public BoxType createLayout() {
		return BoxType.UNDIVIDABLE_CONTAINER;
	}

	@Override
	public void setOffset(float offset) {
		Container2 host = (Container2)getHost();
		// The split mode and scroll offsets are set before prepareFootnoteLayout and placeContent,
		// which overwrites both offsets.
		setSplitMode(SplitType.SPLIT_NONE);
		host.setScrollOffsetX(host.getComputedWidth());
		host.setScrollOffsetY(0);
		getFootnoteLayout().prepareFootnoteLayout(host);
		placeContent(offset);

		getFootnoteLayout().layoutFootnoteBlock(host, offset);
		getFootnoteLayout().adjustFootnoteHeight(host);
		if (getHost().isContinuous()) {
			// The cast happens only after isContinuous is true.
			getBubbleRenderer().drawNode((ContinuousContainer)getHost());
		}

		setSplittable(true);
	}

	public void placeContent(float offset) {
		getFloatLayouter().layoutArea((Container2) getHost());
		Container2 host = (Container2) getHost();
		LayoutBox sibling = host.getFirstChildBox();
		if (sibling != null) {
			getLayoutEngine().layoutBox(sibling, host.getComputedWidth(), offset);
		}
		// X becomes the largest of the computed width, float area outer width, footnote top space
		// and the content's outer width. Y is the summed vertical space.
		host.setScrollOffsetX(computeMinHeight());
		host.setScrollOffsetY(computeVerticalSpace());
	}

	/**
	 * Takes the largest value that is present. For example, a computed width of 100, a float area
	 * of 120, a top space of 90 and a first child of 110 give 120.
	 */
	private float computeMinHeight() {
		Container2 host = (Container2) getHost();
		float height = host.getComputedWidth();
		PageFloatArea floatArea = host.getPageFloatArea();
		if (floatArea != null) {
			height = Math.max(height, floatArea.getOuterWidth2());
		}
		if (host.hasFootnoteArea()) {
			height = Math.max(height, host.getFootnoteTopSpace());
		}
		LayoutBox horizontalDivider = host.getFirstChildBox();
		if (horizontalDivider != null) {
			height = Math.max(height, horizontalDivider.getOuterWidth2());
		}
		return height;
	}

	private float computeVerticalSpace() {
		Container2 host = (Container2)getHost();
		// Adds the top offset, footnote bottom space and footnote float height.
		return host.getTopOffset() + host.getFootnoteBottomSpace() + host.getFootnoteFloatHeight();
	}

}
