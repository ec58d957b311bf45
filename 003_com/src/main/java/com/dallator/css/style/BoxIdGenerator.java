/*
 * Produces a string id for a layout position at block, line or inline-fragment depth, from a block
 * id and optional zero-based line and fragment indices where -1 means absent. The indices are
 * either passed in, or found for a BoxLayoutInfo by walking each line box of the containing
 * block's inline formatting data and counting fragments until the target is met. The id is
 * formatted once per constructor, so getId returns the value fixed at construction.
 */
package com.dallator.css.style;

import com.dallator.util.Log;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.BoxLayoutInfo;
import com.dallator.xml.core.view.css.InlineDelegateFragment;
import com.dallator.xml.core.view.css.LineBox;
import com.dallator.xml.core.view.css.layout.InlineFormattingData;

import java.util.logging.Logger;

public class BoxIdGenerator {

	private int blockId = -1;
	private int lineIndex = -1;
	private int fragmentIndex = -1;
	
	private String id;

	private final Log log = new Log();

	public BoxIdGenerator(int blockId, int lineIndex, int fragmentIndex, Logger logger) {
		this.blockId = blockId;
		this.lineIndex = lineIndex;
		this.fragmentIndex = fragmentIndex;
		log.setLogger(logger);
		id = formatId();
	}

	public BoxIdGenerator(BlockBox containingBlock, Logger logger) {
		this(containingBlock.getId(), -1, -1, logger);
	}

	public BoxIdGenerator(BoxLayoutInfo layoutInfo) {
		computeIndices(layoutInfo);
		id = formatId();
	}

	/**
	 * Both indices start at 0, so the id always takes the fragment form. If no fragment matches,
	 * lineIndex ends at the number of lines and fragmentIndex at the count on the last line.
	 */
	private void computeIndices(BoxLayoutInfo layoutInfo) {
		BlockBox containingBlock = layoutInfo.getInlineInfo().getContainingBlockBox();
		InlineFormattingData inlineData = containingBlock.getInlineFormattingData();
		
		blockId = containingBlock.getId();
		
		lineIndex = 0;
		fragmentIndex = 0;
		BoxLayoutInfo info = unwrap(layoutInfo);
		try {
			LineBox line = inlineData.getFirstLine();
			while( line != null ) {
				BoxLayoutInfo lineFragmentInfo = line.getFirstChild();
				lineFragmentInfo = unwrap(lineFragmentInfo);
				fragmentIndex=0;
				while (lineFragmentInfo != null) {
					try {
						// A fragment matches when it is the unwrapped target itself or when its
						// inline info is that target.
						if ((lineFragmentInfo == info) || (lineFragmentInfo.getInlineInfo() == info)) {
							return;
						}
						fragmentIndex++;
						// Advances to the info returned by getParentInfo, unwrapped again.
						lineFragmentInfo = unwrap(lineFragmentInfo.getParentInfo());
					} catch (Exception e) {
						// After an exception the rest of this line is skipped, because
						// lineFragmentInfo cannot advance.
						log.throwable(e, "ID-Gen: Iterating line fragments failed", true);
						break;
					}
				}
				lineIndex++;
				line = line.getNextLine();
			}
		} catch( Exception e ) {
			log.throwable( e, "ID-Gen: Iterating line boxes failed", true);
		}
	}

	/**
	 * Picks the deepest level that is set: blockId 7, lineIndex 2 and fragmentIndex -1 give
	 * "l_7_2"; all three at -1 give null.
	 */
	private String formatId() {
		String result = null;
		if (fragmentIndex > -1) {
			result = "f_"+blockId+"_"+lineIndex+"_"+fragmentIndex;
		} else if (lineIndex > -1) {
			result = "l_"+blockId+"_"+lineIndex;
		} else if (blockId > -1) {
			result = "b_"+blockId;
		}
		return result;
	}
		
	public int getBlockId() {
		return blockId;
	}

	public int getLineIndex() {
		return lineIndex;
	}

	public int getFragmentIndex() {
		return fragmentIndex;
	}
	
	public String getId() {
		return id;
	}

	/**
	 * Follows delegate fragments down to the first non-delegate one; null passes through.
	 */
	private BoxLayoutInfo unwrap(BoxLayoutInfo fragmentRoot) {
		while (fragmentRoot instanceof InlineDelegateFragment) {
			fragmentRoot = ((InlineDelegateFragment)fragmentRoot).getSubFragment();
		}
		return fragmentRoot;
	}

}
