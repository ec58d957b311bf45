package com.dallator.xml.core.view.css.events;

import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.ViewRoot;

/**
 * Receives box changes as a batch: modificationStart, then added, changed and removed boxes, then
 * modificationEnd. The root reports them as phased events (see {@link PhasedListener}): it fires
 * priority 3 when a batch starts, then the added, changed and removed boxes, then priority 4.
 */
public interface BoxModifiedListener extends PhasedListener {

	public void modificationStart();

	public void boxAdded(final BlockBox viewNode);

	public void boxChanged(final BlockBox viewNode);

	public void boxRemoved(final BlockBox viewNode);

	public void modificationEnd();

	@Override
	default void onEvent(int priority, BlockBox layoutBox) {
		switch (priority) {
		case PRIORITY_ADDED:
			boxAdded(layoutBox);
			break;
		case PRIORITY_CHANGED:
			boxChanged(layoutBox);
			break;
		case PRIORITY_REMOVED:
			boxRemoved(layoutBox);
			break;
		case PRIORITY_AFTER_LAYOUT:
			modificationStart();
			break;
		case PRIORITY_BEFORE_LAYOUT:
			modificationEnd();
			break;
		default:
			break;
		}
	}

	/**
	 * Registers the listener on the root for every event kind of a batch.
	 */
	public static void addTo(ViewRoot viewRoot, BoxModifiedListener listener) {
		for (int priority = PRIORITY_ADDED; priority <= PRIORITY_BEFORE_LAYOUT; priority++) {
			viewRoot.addViewEventListener(priority, listener);
		}
	}

	public static void removeFrom(ViewRoot viewRoot, BoxModifiedListener listener) {
		for (int priority = PRIORITY_ADDED; priority <= PRIORITY_BEFORE_LAYOUT; priority++) {
			viewRoot.removeViewEventListener(priority, listener);
		}
	}

}
