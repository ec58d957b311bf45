package com.dallator.xml.core.view.adoption;

import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;

final class WrapAdoption extends MergeStep {

    private LayoutBox wrapper;

    public WrapAdoption(ViewRoot context) {
        super(context);
    }

	public void setAnchor(LayoutBox anchor) {
		this.current = anchor;
	}

	public LayoutBox getAnchor() {
		return current;
	}

	public void setWrapper(LayoutBox wrapper) {
		this.wrapper = wrapper;
	}

	public LayoutBox identity(LayoutBox box) {
		return box;
	}

    @Override
    protected LayoutBox resolveTarget(LayoutBox anchor) {
    	// Does parent box already exist on next page ?
    	LayoutBox parent = anchor.getParent();
    	// The parent's next twin is reused only when sameDocument holds for it. Otherwise a
    	// fresh copy of the parent is built.
    	if (parent.hasNextTwin() && sameDocument(anchor, parent.getNextTwin())) {
    		// Merge into existing twin
			return parent.getNextTwin();
    	}
    	// Create new parent box
    	CopyAdoption copyAdoption = new CopyAdoption(getRenderContext());
    	copyAdoption.setAnchor(parent);
    	// A null copy target makes the copy's onMerged skip its copy-target repair.
    	copyAdoption.setCopyTarget(null);
    	copyAdoption.setPosition(getPosition());
    	copyAdoption.setParentContext(getParentContext());
    	// Only the float is split: the parent's ancestors are adopted as for an out-of-flow box
    	// (layout), not copied with the boxes after the parent, which stay on this page beside the
    	// float unless the parent's own content runs over too.
    	LayoutBox twin = copyAdoption.mergeInto(parent, null, true);
    	copyAdoption.onMerged(parent, twin);
    	return twin;
	}

    @Override
    protected LayoutBox mergeInto(LayoutBox anchor, LayoutBox target, boolean isRoot) {
		return mergeInto(anchor, target, isRoot, true);
	}

	@Override
	protected void onMerged(LayoutBox split, LayoutBox target) {
        if (target != null && wrapper != null) {
			// The repair runs from the wrapper to its parent's last child, so the wrapper must
			// still have a parent here.
			new BreakSplitter(target, wrapper, wrapper.getParent().getLastChild()).apply();
        }
	}
}
