/*
 * Turns a node range into the text describing a tracked change. The change type is looked up in
 * the change config reached through the host's style range. Insertion and deletion ranges give the
 * range's plain text. Formatting ranges give null unless a subclass overrides the hook.
 */
package com.dallator.xml.core.view.changes;

import com.dallator.util.dom.LazyRange;
import com.dallator.util.dom.NodeRange;
import com.dallator.util.dom.TextExtractor;

public class ChangeTextProvider {

	private ChangeHandler host;

	protected TextExtractor textExtractor = new TextExtractor();


	public ChangeTextProvider(ChangeHandler h) {
		host = h;
	}


	/**
	 * Final, so the dispatch on type strings is fixed. Subclasses can only override the three
	 * protected hooks. A null range, a missing config, a null type or an unknown type all give
	 * null.
	 */
	public final String getChangeText(NodeRange rangeArg) {
		if (rangeArg != null) {
			ChangeConfig config = getChangeConfig2();
			if (config != null) {
				String type = config.getType(rangeArg);
				if (type != null) {
					if (type.equals("ro-edf-insertion")) {
						return getInsertionText(rangeArg);
					} else if (type.equals("ro-edf-deletion")) {
						return getDeletionText(rangeArg);
					} else if (type.equals("ro-edf-inline-formatting") ||
							   type.equals("ro-edf-block-formatting")) {
						return getFormattingText(rangeArg);
					}
				}
			}
		}
		return null;
	}

	/**
	 * Walks host to style range to change list to config, returning null as soon as any link is
	 * null.
	 */
	private ChangeConfig getChangeConfig2() {
		return (host.getStyleRange() != null &&
				host.getStyleRange().getChangeList() != null ?
				host.getStyleRange().getChangeList().getChangeConfig() : null);
	}


	protected String getInsertionText(NodeRange range) {
		return getRangeText(range);
	}

	protected String getDeletionText(NodeRange range) {
		return getRangeText(range);
	}

	private String getRangeText(NodeRange range) {
		if (range != null) {
			// The range is rebuilt from the start and end nodes of the given range, each at offset
			// 0.
			LazyRange r2 = new LazyRange(range.getStart(), 0,
										 range.getEnd(), 0);
			return textExtractor.rangeToText(r2);
		}
		return null;
	}


	protected String getFormattingText(NodeRange range) {
		return null;
	}

}
