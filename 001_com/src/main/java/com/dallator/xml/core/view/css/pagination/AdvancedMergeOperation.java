/*
 * Fixes the merge order for subclasses: handleChildren on box, then mergeBox on box, then
 * doPostProcessing, whose return value becomes the result reported by getResult.
 */
package com.dallator.xml.core.view.css.pagination;

import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.ViewRoot;

abstract class AdvancedMergeOperation extends MergeOperation {

	public AdvancedMergeOperation(ViewRoot viewRoot) {
		super(viewRoot);
	}

	public final void performInternal() {
		handleChildren(box);
		mergeBox(box);

		result = doPostProcessing();
	}

	protected abstract void handleChildren(BoxViewNode box);

	protected abstract void mergeBox(BoxViewNode box);

	protected abstract BoxViewNode doPostProcessing();

	public BoxViewNode getResult() {
		return this.result;
	}

}
