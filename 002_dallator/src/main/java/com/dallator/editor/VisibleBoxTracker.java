/*
 * Maintains the set of view boxes that intersect the editor's viewport and reports boxes entering,
 * changing in and leaving that set to BoxListeners. setTracking(true) subscribes to box
 * modifications and takes a first snapshot; scrolls or resizes then recompute the set by diffing a
 * fresh query against the old one. Box edits are buffered between onBegin and onEnd and fired at
 * onEnd as added, then changed, then removed. Listener failures are printed and skipped.
 */
package com.dallator.editor;

import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.dispatch.CssNodeListener;
import com.dallator.util.ObserverList;

import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.JViewport;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Tracks the boxes visible in the editor's viewport and notifies {@link BoxListener}s when
 * visible boxes are added, changed or removed.
 */
public class VisibleBoxTracker {

	ComponentHost editor;
	private boolean tracking;
	private BoxModifiedListener boxListener;
	ViewportScrollListener viewportListener;
	ResizeListener resizeListener;
	/**
	 * Boxes currently visible in the viewport.
	 */
	Set<BoxView> visibleBoxes = new HashSet<BoxView>();
	/**
	 * Scratch set filled by each refresh and then swapped with visibleBoxes, so the two sets trade
	 * roles instead of being reallocated.
	 */
	Set<BoxView> nextVisibleBoxes = new HashSet<BoxView>();
	/**
	 * The added, changed and removed sets collect events during one modification batch and are
	 * cleared at onEnd after firing.
	 */
	Set<BoxView> addedBoxes = new HashSet<BoxView>();
	Set<BoxView> changedBoxes = new HashSet<BoxView>();
	Set<BoxView> removedBoxes = new HashSet<BoxView>();
	/**
	 * Normalized viewport rectangle from the last refresh; inserted boxes are tested against it at
	 * onEnd, and only refreshVisibleBoxes updates it.
	 */
	Rectangle visibleRect = new Rectangle();
	private ObserverList pendingListeners = new ObserverList();

	class BoxModifiedListener implements CssNodeListener {

		@Override
		public void onBegin() {
		}

		@Override
		public void onInsert(Box box) {
			addedBoxes.add((BoxView) box);
		}

		@Override
		public void onRemove(Box box) {
			// A visible box leaves the set and is queued as removed; otherwise any pending add or
			// change for it is dropped, so a box inserted and removed in one batch produces no
			// event.
			if (visibleBoxes.remove(box)) {
				removedBoxes.add((BoxView) box);
			} else {
				addedBoxes.remove(box);
				changedBoxes.remove(box);
			}
		}

		@Override
		public void onChange(Box box) {
			// Only boxes already visible and not queued as added in this batch are queued as
			// changed.
			if (visibleBoxes.contains(box) && !addedBoxes.contains(box)) {
				changedBoxes.add((BoxView) box);
			}
		}

		@Override
		public void onEnd() {
			if (!addedBoxes.isEmpty()) {
				for (Iterator iterator = addedBoxes.iterator(); iterator.hasNext();) {
					BoxView box = (BoxView) iterator.next();
					// Inserted boxes count only if they meet the last visibleRect; add returning
					// false keeps an already tracked box from getting a second added event.
					if (box.intersects(visibleRect.x, visibleRect.y, visibleRect.width, visibleRect.height)) {
						if (visibleBoxes.add(box)) {
							fireBoxAdded(box);
						}
					}
				}
				addedBoxes.clear();
			}
			if (!changedBoxes.isEmpty()) {
				for (Iterator iterator = changedBoxes.iterator(); iterator.hasNext();) {
					Box box = (Box) iterator.next();
					fireBoxChanged(box);
				}
				changedBoxes.clear();
			}
			if (!removedBoxes.isEmpty()) {
				for (Iterator iterator = removedBoxes.iterator(); iterator.hasNext();) {
					Box box = (Box) iterator.next();
					fireBoxRemoved(box);
				}
				removedBoxes.clear();
			}
		}
	}

	public VisibleBoxTracker(ComponentHost editor) {
		super();
		this.editor = editor;
		this.editor.addPropertyChangeListener("viewport", new ViewportPropertyListener());
		resizeListener = new ResizeListener();
		this.editor.addComponentListener(resizeListener);
	}

	public void setTracking(boolean trackingActive) {
		// Repeated calls with the same value do nothing. The flag is assigned after the try
		// blocks, so it changes even if subscribing or refreshing throws.
		if (trackingActive != tracking) {
			if (trackingActive) {
				try {
					if (boxListener == null) {
						boxListener = new BoxModifiedListener();
						getViewRoot().addBoxModifiedListener(boxListener);
					}
					refreshVisibleBoxes();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			} else {
				try {
					if (boxListener != null) {
						getViewRoot().removeBoxModifiedListener(boxListener);
						boxListener = null;
					}
					clearVisibleBoxes();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
			tracking = trackingActive;
		}
	}
	
	public boolean isTracking() {
		return this.tracking;
	}

	void refresh() {
		if (isTracking()) {
			// Full refresh: every tracked box is reported removed, then every box now in the
			// viewport is reported added.
			clearVisibleBoxes();
			refreshVisibleBoxes();
		}
	}

	public ComponentHost getEditor() {
		return this.editor;
	}

	private ViewRoot getViewRoot() {
		ViewRoot viewRoot;
		if (editor != null) {
			viewRoot = editor.getViewRoot();
		} else {
			viewRoot = null;
		}
		return viewRoot;
	}

	public void addListener(BoxListener listener) {
		pendingListeners.add(listener);
	}

	public void removeListener(BoxListener listener) {
		pendingListeners.remove(listener);
	}

	void fireBoxAdded(Box box) {
		// The listener count is read once before the loop, so listeners added during dispatch are
		// not called for this event.
		int size = pendingListeners.size();
		for (int i = 0; i < size; i++) {
			try {
				((BoxListener) pendingListeners.get(i)).onBoxAdded(box);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	void fireBoxChanged(Box box) {
		int size = pendingListeners.size();
		for (int i = 0; i < size; i++) {
			try {
				((BoxListener) pendingListeners.get(i)).onBoxUpdated(box);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	void fireBoxRemoved(Box box) {
		int size = pendingListeners.size();
		for (int i = 0; i < size; i++) {
			try {
				((BoxListener) pendingListeners.get(i)).onBoxRemoved(box);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	void refreshVisibleBoxes() {
		Rectangle rectangle = getEditor().normalize(getEditor().getViewPortRectangle());
		visibleRect = rectangle;
		ViewRoot viewRoot = getViewRoot();
		viewRoot.findBoxViewNodes(rectangle.x, rectangle.y, rectangle.width, rectangle.height, nextVisibleBoxes);
		for (Iterator iterator = nextVisibleBoxes.iterator(); iterator.hasNext();) {
			BoxView box = (BoxView) iterator.next();
			// Removing each found box from the old set does two jobs: a box missing from the old
			// set is new and is reported added, and whatever remains in the old set afterward has
			// left the viewport.
			if (!visibleBoxes.remove(box)) {
				fireBoxAdded(box);
			}
		}
		// Reports the leftovers as removed and empties the old set so it becomes the next scratch
		// set after the swap. Example: old {A,B}, found {B,C} fires added C, removed A, and leaves
		// visible {B,C}.
		clearVisibleBoxes();
		Set tmp = visibleBoxes;
		visibleBoxes = nextVisibleBoxes;
		nextVisibleBoxes = tmp;
	}
	private void clearVisibleBoxes() {
		for (Iterator iterator = visibleBoxes.iterator(); iterator.hasNext();) {
			Box box = (Box) iterator.next();
			fireBoxRemoved(box);
		}
		visibleBoxes.clear();
	}

	class ViewportScrollListener implements ChangeListener {

		@Override
		public void stateChanged(ChangeEvent e) {
			try {
				if (isTracking()) {
					refreshVisibleBoxes();
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}
	class ResizeListener extends ComponentAdapter {

		/* (non-Javadoc)
		 * @see java.awt.event.ComponentListener#componentResized(java.awt.event.ComponentEvent)
		 */
		@Override
		public void componentResized(ComponentEvent e) {
			try {
				if (isTracking()) {
					refreshVisibleBoxes();
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}
	class ViewportPropertyListener implements PropertyChangeListener {

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
		 */
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			JViewport oldViewport = (JViewport) evt.getOldValue();
			JViewport newViewport = (JViewport) evt.getNewValue();
			if (oldViewport != null) {
				oldViewport.removeChangeListener(viewportListener);
				viewportListener = null;
			}
			// Every viewport change drops the resize listener, and one is reinstalled only when
			// the viewport goes away; while a viewport exists, its change events drive the
			// refreshes instead.
			if (resizeListener != null) {
				editor.removeComponentListener(resizeListener);
				resizeListener = null;
			}
			if (newViewport != null) {
				viewportListener = new ViewportScrollListener();
				newViewport.addChangeListener(viewportListener);
			} else {
				resizeListener = new ResizeListener();
				editor.addComponentListener(resizeListener);
			}
		}
	}
}
