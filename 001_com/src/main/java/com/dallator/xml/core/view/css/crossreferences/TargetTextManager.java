/*
 * Keeps the links between anchor boxes and the target-text boxes that refer to them up to date,
 * and reacts when a box's character content changes. A TextReferencesMatcher pairs the view root's
 * anchor and target-text box groups and writes the pairs into a TargetReferencesContainer. A
 * BoxCharacterContentChangeBridge reports content changes, and each changed box view is passed to
 * the container's notifyTargetUser. init must run before any matching or change events happen, and
 * release undoes init in reverse order.
 */
package com.dallator.xml.core.view.css.crossreferences;

import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.lists.AnchorBoxGroup;

public class TargetTextManager {
	
	private ViewRoot viewRoot;
	private TextReferencesMatcher referencesMatcher;
	private TargetReferencesContainer referencesContainer;
	private BoxCharacterContentChangeBridge contentChangeBridge;
	private TargetTextChangeListener changeListener;
	
	public TargetTextManager(ViewRoot viewRoot) {
		// The matcher gets this manager so its callbacks can reach the shared container through
		// getReferencesContainer.
		this.referencesMatcher = new TextReferencesMatcher(this);
		this.referencesContainer = new TargetReferencesContainer();
		this.viewRoot = viewRoot;
		this.contentChangeBridge = new BoxCharacterContentChangeBridge(viewRoot);
		this.changeListener = new TargetTextChangeListener();
	}
	
	public void init() {
		// The groups are looked up by identifier and cast, so a group of another type under either
		// identifier throws ClassCastException.
		this.referencesMatcher.init((AnchorBoxGroup)this.viewRoot.getBoxGroup(AnchorBoxGroup.ANCHOR_BOXGROUP_IDENTIFIER),
									(TargetTextBoxGroup)this.viewRoot.getBoxGroup(TargetTextBoxGroup.TARGET_TEXT_BOXGROUP_IDENTIFIER));								 
		contentChangeBridge.addListener(changeListener);
		contentChangeBridge.init();
	}
	
	public void release() {
		// The bridge is stopped before its listener is removed and the container is cleared.
		contentChangeBridge.release();
		contentChangeBridge.removeListener(changeListener);
		this.referencesContainer.clear();
		referencesMatcher.release();
	}

	TargetReferencesContainer getReferencesContainer() {
		return this.referencesContainer;
	}
	
	private class TargetTextChangeListener implements BoxCharacterContentChangeBridge.BoxCharacterContentChangedListener {
	
		public void handleChange(BoxCharacterContentChangeBridge.BoxCharacterContentChangedEvent event) {
			BoxView boxView = event.getBoxView();
			referencesContainer.notifyTargetUser(boxView);
		}
	
	}

}
