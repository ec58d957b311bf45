package com.dallator.xml.core.view.css.targets;

import com.dallator.util.GeneralUtils;
import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.dispatch.CssNodeListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides the ability to attach any classes as listeners waiting for updates.
 */
public class BoxModificationNotifier {

	// box root to observe changes
	private ViewRoot box;
	private BoxModificationListener notifierListener;

	/**
	 * Stores the box root for later access to listeners and use in notifier.
	 */
	public BoxModificationNotifier(ViewRoot box) {
		this.box = box;
		this.notifierListener = new BoxModificationListener();
	}

	/**
	 * Registers the notifier.
	 */
	public void attachListener() {
		this.box.addBoxModifiedListener(this.notifierListener);
	}

	/**
	 * Removes the notifier.
	 */
	public void detachListener() {
		this.box.removeBoxModifiedListener(this.notifierListener);
	}

	/**
	 * Registered listeners receive event of all changed boxes.
	 */
	private List<BoxModifiedListener> listeners = new ArrayList<BoxModifiedListener>();

	/**
	 * Adds a new listener that will receive events.
	 */
	public void addListener(BoxModifiedListener listener) {
		// The list holds each listener only once, so a repeated add has no effect.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	/**
	 * Removes a listener.
	 */
	public void removeListener(BoxModifiedListener listener) {
		if (listeners.contains(listener)) {
			listeners.remove(listener);
		}
	}

	/**
	 * Encapsulates the details of a box modification event.
	 */
	public static class BoxModifiedEvent {

		private BoxView box;
		private String before;
		private String after;

		/**
		 * Holds information about the concerned box and changed content
		 * property value.
		 */
		public BoxModifiedEvent(BoxView box, String valueBefore,
                String valueAfter) {
			super();
			this.box = box;
			this.before = valueBefore;
			this.after = valueAfter;
		}

		/**
		 * Returns box that was changed.
		 */
		public BoxView getBox() {
			return box;
		}

		/**
		 * Returns the old value.
		 */
		public String getBefore() {
			return before;
		}

		/**
		 * Returns the new value.
		 */
		public String getAfter() {
			return after;
		}

		@Override
		public String toString() {
			return GeneralUtils.getClassSimpleName(BoxModifiedEvent.class)
					+ "[" + hashCode() + "] before: " + before + " - after: "
					+ after;
		}
	}

	/**
	 * Defines the expected listener for box modifications.
	 */
	interface BoxModifiedListener {
		public void onBoxModified(BoxModifiedEvent event);
	}

	/**
	 * Receives all update and register actions on the box tree and fires
	 * modified events for every changed, inserted or removed box view.
	 */
	private class BoxModificationListener implements CssNodeListener {

		@Override
		public void onChange(Box box) {
			// Events are fired only for box views, and only while there are listeners to receive
			// them.
			if (!listeners.isEmpty() && box.isBoxView()) {
				// fire event
				notifyModified((BoxView) box, "", "");
			}
		}

		@Override
		public void onBegin() {
			// nop
		}

		@Override
		public void onEnd() {
			// nop
		}

		@Override
		public void onInsert(Box box) {
			if (!listeners.isEmpty() && box.isBoxView()) {
				// fire event
				notifyModified((BoxView) box, "", "");
			}
		}

		@Override
		public void onRemove(Box box) {
			if (!listeners.isEmpty() && box.isBoxView()) {
				// fire event
				notifyModified((BoxView) box, "", "");
			}
		}
	}

	/**
	 * Fires the event and notifies all listeners.
	 */
	private void notifyModified(BoxView box, String before, String after) {
		if (box != null) {
			BoxModifiedEvent event = new BoxModifiedEvent(box, before, after);
			// An index loop is used, so a listener added during dispatch also receives this event.
			for (int i = 0; i < listeners.size(); i++) {
				listeners.get(i).onBoxModified(event);
			}
		}
	}

}
