/*
 * Reports for each visited inline fragment whether the format the inline toolkit computes for it,
 * in its block and under the set's format descriptor, is one contained in the given format set.
 */
package com.dallator.edf.inline;

import com.dallator.edf.block.Block;
import com.dallator.edf.format.FormatSet;
import com.dallator.util.dom.BoundaryContainer;

public class FormatSetInlineFragmentHandler implements
		InlineFragmentHandler {

	private InlineToolkit inlineToolkit;
	private FormatSet formatSet;

	public FormatSetInlineFragmentHandler(InlineToolkit inlineToolkit,
			FormatSet formatSet) {
		this.inlineToolkit = inlineToolkit;
		this.formatSet = formatSet;
	}

	public boolean handleInlineFragment(Block block, BoundaryContainer fragment) {
		return formatSet.contains(inlineToolkit.getFormatForBlockFragment(
				fragment, block, formatSet.getFormatDescriptor()));
	}
}
