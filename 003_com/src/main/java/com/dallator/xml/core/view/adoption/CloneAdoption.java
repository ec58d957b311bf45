package com.dallator.xml.core.view.adoption;

import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.page.PageBox;

final class CloneAdoption extends BreakAction {

    private PageBox source;

    public CloneAdoption(ViewRoot context) {
        super(context);
    }

    public void setSource(PageBox source) {
        this.source = source;
    }

	@Override
	public void apply() {
        // The clone is registered and laid out before the first child box is merged into it; the
        // counter scopes on the source (a root element's resets) go with that box. The pages are
        // linked last.
        PageBox clone = getRenderContext().getContextBoxTreeBuilder().createClone(source);
        getRenderContext().insertPageAfter(source, clone);
        clone.layout();
		SplitAfterBreaker.mergeInto(clone, source.getFirstChildBox());
        getRenderContext().getContextPageCounterManager().moveScopes(source, clone);
        getRenderContext().getContextFootnoteLayout().moveAreaTo(source, clone);
	}
}
