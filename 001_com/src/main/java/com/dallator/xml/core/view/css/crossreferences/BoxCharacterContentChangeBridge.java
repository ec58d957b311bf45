/*
 * Relays box added, changed and removed notifications from a ViewRoot to its own listeners as
 * character content change events. init registers with the view root and release removes that
 * registration, so events flow only between those calls. Each relayed event carries the box and
 * empty strings for both the before and after values.
 */
package com.dallator.xml.core.view.css.crossreferences;

import com.dallator.util.SystemToolkit;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.events.BoxModifiedListener;

import java.util.ArrayList;

public class BoxCharacterContentChangeBridge {
	private ViewRoot viewRoot;
	private ViewTreeChangeListener viewTreeListener;
	/**
	 * Holds listeners in registration order with no duplicates, since addListener and
	 * removeListener check contains first.
	 */
	private ArrayList listeners = new ArrayList();


	public BoxCharacterContentChangeBridge(ViewRoot root) {
		this.viewRoot = root;
		this.viewTreeListener = new ViewTreeChangeListener();
	}


	public void init() {
		this.viewRoot.addBoxModifiedListener(this.viewTreeListener);
	}


	public void release() {
		this.viewRoot.removeBoxModifiedListener(this.viewTreeListener);
	}


	public void addListener(BoxCharacterContentChangedListener listener) {
		if (!this.listeners.contains(listener)) {
			this.listeners.add(listener);
		}
	}


	public void removeListener(BoxCharacterContentChangedListener listener) {
		if (this.listeners.contains(listener)) {
			this.listeners.remove(listener);
		}
	}


	/**
	 * Builds one event object and shares it across all listeners; a null box fires nothing.
	 */
	private void fireChange(BoxView box, String beforeValue, String afterValue) {
		if (box != null) {
			BoxCharacterContentChangedEvent event = new BoxCharacterContentChangedEvent(box, beforeValue, afterValue);
			for (int i=0; i<this.listeners.size(); i++) {
				((BoxCharacterContentChangedListener)this.listeners.get(i)).handleChange(event);
			}
		}
	}


	private class ViewTreeChangeListener implements BoxModifiedListener {

		public void boxAdded(BoxViewNode box) {
			// Skips building an event when no one listens, and ignores nodes that are not BoxView,
			// since fireChange takes a BoxView.
			if (!listeners.isEmpty() && box.isBoxView()) {
				fireChange((BoxView)box, "", "");
			}
		}

		public void boxChanged(BoxViewNode box) {
			if (!listeners.isEmpty() && box.isBoxView()) {
				fireChange((BoxView)box, "", "");
			}
		}

		public void boxRemoved(BoxViewNode box) {
			if (!listeners.isEmpty() && box.isBoxView()) {
				fireChange((BoxView)box, "", "");
			}
		}


		/**
		 * The start and end of a modification batch are not relayed.
		 */
		public void modificationEnd() {
		}

		public void modificationStart() {
		}
	}


	interface BoxCharacterContentChangedListener {
		public void handleChange(BoxCharacterContentChangedEvent event);
	}


	/**
	 * Holds the box and the before and after text of one change; the fields are set only in the
	 * constructor.
	 */
	public static class BoxCharacterContentChangedEvent {

		private BoxView boxView;
		private String beforeValue;
		private String afterValue;

		public BoxCharacterContentChangedEvent(BoxView boxView, String beforeValue, String afterValue) {
			this.boxView = boxView;
			this.beforeValue = beforeValue;
			this.afterValue = afterValue;
		}


		public BoxView getBoxView() {
			return this.boxView;
		}


		public String getBeforeValue() {
			return this.beforeValue;
		}


		public String getAfterValue() {
			return this.afterValue;
		}


		/**
		 * Formats as the simple class name, the hash code in brackets, then the before and after
		 * values.
		 */
		public String toString() {
			StringBuffer result = new StringBuffer();
			result.append(SystemToolkit.getSimpleClassName(BoxCharacterContentChangedEvent.class));
			result.append("[").append(hashCode()).append("] before: ").append(this.beforeValue);
			result.append(" - after: ").append(this.afterValue);
			return result.toString();
		}
	}

}
