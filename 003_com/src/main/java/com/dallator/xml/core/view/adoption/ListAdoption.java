/*
 * Merge step whose anchor becomes the current box. After merging, it splits the stored children
 * into the target with a ListBreakSplitter, and skips that when the children are null or empty.
 */
package com.dallator.xml.core.view.adoption;

import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;

import java.util.List;

final class ListAdoption extends MergeStep {

    private List<LayoutBox> children;

    public ListAdoption(ViewRoot context) {
        super(context);
    }

    public void setAnchor(LayoutBox anchor) {
        this.current = anchor;
    }

    public void setChildren(List<LayoutBox> children) {
        this.children = children;
    }

    @Override
    protected void onMerged(LayoutBox split, LayoutBox target) {
        if (children != null && !children.isEmpty()) {
            new ListBreakSplitter(target, children).apply();
        }
	}
}
