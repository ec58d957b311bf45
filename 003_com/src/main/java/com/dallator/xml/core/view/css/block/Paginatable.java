/*
 * Declares what a paginated formatter offers: breaking at an offset into a BoxLayoutInfo, leading
 * and trailing space for a marker height, text data, split checks and a reset.
 */
package com.dallator.xml.core.view.css.block;

import com.dallator.xml.core.view.css.BaseFragment;
import com.dallator.xml.core.view.css.BoxLayoutInfo;

public interface Paginatable {
	BoxLayoutInfo breakAt(float offset, boolean reveal, int options, byte alignment);
	float getLeadingSpace(float markerHeight);
	float getTrailingSpace(float markerHeight);
	BaseFragment getTextData();
	boolean canSplitAfter();
	boolean canSplitBefore();
	void reset();
}
