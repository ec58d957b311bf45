package com.dallator.xml.core.view.css.targets;

import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.groups.AnchorGroup;

/**
 * Manages all target related actions.
 */
public class TargetManager {

	private ViewRoot container;

	private TextTargetHandler textHandler;

	private BoxModificationNotifier boxNotifier;
	private BoxModifiedHandler listener;

	// targets - for text targets only
	private TargetMap targetMap;

	/**
	 * Initializes a new target manager for the given container.
	 */
	public TargetManager(ViewRoot containerBoxView) {
		container = containerBoxView;
		targetMap = new TargetMap();
		boxNotifier = new BoxModificationNotifier(container);
		textHandler = new TextTargetHandler(this);
		listener = new BoxModifiedHandler();
	}

	/**
	 * Registers all the listeners at all sources.
	 */
	public void attach() {
		// Only target-text is wired here; counter handlers are attached elsewhere with their own
		// CounterManager.
		textHandler.attach((AnchorGroup) container.getBoxGroup(AnchorGroup.NAME),
				(TargetTextFunction) container.getBoxGroup(TargetTextFunction.CLASS_NAME));
		// register as listener for modified boxes
		boxNotifier.addListener(listener);
		boxNotifier.attachListener();
	}

	/**
	 * Deregisters the listeners added by attach and clears maps if any
	 * references were stored.
	 */
	public void detach() {
		// The notifier is stopped before the map is cleared so that no refresh runs against
		// half-cleared state.
		boxNotifier.detachListener();
		boxNotifier.removeListener(listener);
		// clear things up
		targetMap.clear();
		textHandler.detach();
	}

	/**
	 * Provides access for text handler.
	 */
	TargetMap getTargetMap() {
		return targetMap;
	}

	/**
	 * Handles box modification events.
	 */
	private class BoxModifiedHandler implements
			BoxModificationNotifier.BoxModifiedListener {

		/**
		 * Updates all text target objects.
		 */
		@Override
		public void onBoxModified(BoxModificationNotifier.BoxModifiedEvent event) {
			// refresh the targets registered for the modified box
			BoxView box = event.getBox();
			// Any change to an anchor box re-invalidates every target-text box that shows its
			// text.
			targetMap.refreshSources(box);
		}

	}

}
