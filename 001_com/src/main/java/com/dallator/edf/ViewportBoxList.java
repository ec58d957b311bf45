package com.dallator.edf;

import com.dallator.util.ListenerList;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.events.BoxModifiedListener;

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
 * This class provides a list for all the boxes that are currently visible
 * in the component's viewport.
 * To use this, the list should be enabled.
 *
 */
public class ViewportBoxList {

    /** Component this list is associated to. */
    EditorComponent component;

    /** <code>true</code> if list is enabled. */
    private boolean enabled;

    /** Listener on box modifications of the view root. */
    private ModifiedListener modifiedListener;

    /** Viewport listener. */
    ViewportListener viewportListener;

    /** Component listener. */
    ComponentComponentListener componentListener;

    /** Set of boxes currently viewed. */
    Set visibleBoxes = new HashSet();

    /** Set of temporarily found boxes within a viewport. */
    Set foundBoxes = new HashSet();

    /** Set of boxes that could not yet be found, but probably are currently viewed. */
    Set addedBoxes = new HashSet();
    /** Set of boxes that could not yet be found and probably have changed, but probably previously were viewed. */
    Set changedBoxes = new HashSet();
    /** Set of boxes that are to be removed from viewport. */
    Set removedBoxes = new HashSet();

    /** Current viewport. */
    Rectangle viewportRectangle = new Rectangle();

    /** Listeners informed about box additions, changes and removals. */
    private ListenerList listeners = new ListenerList();

    /**
     * Constructor.
     * Initializes the list for the given component.
     * @param component component to list its visible boxes.
     */
    public ViewportBoxList(EditorComponent component) {
        // The resize listener is registered up front. ViewportChangedListener drops it whenever
        // the viewport property changes and restores it only if the new viewport is null.
        this.component = component;
        // keep track of viewport changes
        this.component.addPropertyChangeListener("viewport", new ViewportChangedListener());
        // keep track of own size changes
        componentListener = new ComponentComponentListener();
        this.component.addComponentListener(componentListener);
    }

    /**
     * Enables or disables this list.
     * @param enabled <code>true</code> to enable this list.
     */
    public void setEnabled(boolean enabled) {
        // Repeated calls with the same value do nothing. The flag is stored even when the body
        // throws, so a failed enable still reads as enabled.
        if (enabled != this.enabled) {
            if (enabled) {
                try {
                    // start listening on admin changes
                    if (modifiedListener == null) {
                        // The listener is created once and kept until disable, so enabling cannot
                        // register a second listener on the view root.
                        modifiedListener = new ModifiedListener();
                        BoxModifiedListener.addTo(getViewRoot(), modifiedListener);
                    }
                    // find boxes in current viewport
                    updateVisibleBoxes();
                } catch (Throwable th) {
                    // don't crash
                    th.printStackTrace();
                }
            }
            else {
                try {
                    // stop listening on admin changes
                    if (modifiedListener != null) {
                        // Nulled after removal so that a later enable registers a fresh listener.
                        BoxModifiedListener.removeFrom(getViewRoot(), modifiedListener);
                        modifiedListener = null;
                    }
                    // remove all visible boxes from event list
                    clearVisibleBoxes();
                } catch (Throwable th) {
                    // don't crash
                    th.printStackTrace();
                }
            }
            // safe flag
            this.enabled = enabled;
        }
    }

    /**
     * Returns <code>true</code> if this list is enabled.
     * @return <code>true</code> if this list is enabled.
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Refreshes all visible boxes: first removes all visible boxes from
     * list, and then re-adds all boxes visible in current viewport.
     */
    void reset() {
        // This fires a removal for every visible box and then an addition for each box still in
        // view, so listeners see every box announced again even if nothing moved.
        if (isEnabled()) {
            // remove all currently visible boxes
            clearVisibleBoxes();
            // find boxes in current viewport
            updateVisibleBoxes();
        }
    }

    /**
     * Returns the component this list is associated to.
     * @return the component this list is associated to.
     */
    public EditorComponent getComponent() {
        return component;
    }

    /**
     * Returns the view root of this list's component.
     * @return the view root of this list's component.
     */
    private ViewRoot getViewRoot() {
        if (component != null) {
            return component.getViewRoot();
        }
        return null;
    }

    /**
     * Adds the specified box cardinality listener to this list.
     * @param listener the listener to add.
     */
    public void addListener(ViewportBoxListener listener) {
        listeners.add(listener);
    }

    /**
     * Removes the specified box cardinality listener from this list.
     * @param listener the listener to remove.
     * @see #addListener
     */
    public void removeListener(ViewportBoxListener listener) {
        listeners.remove(listener);
    }

    /**
     * Inform cardinality listeners about event.
     * @param box box being added.
     */
    void fireBoxAdded(BlockBox box) {
        // The count is read once, before the loop. Each listener is called in its own try, so one
        // failing listener does not keep the rest from being told.
        int countListeners = listeners.size();
        for(int cntListener = 0; cntListener < countListeners; cntListener++) {
            try {
                // get listener
                ViewportBoxListener listener = (ViewportBoxListener)listeners.get(cntListener);
                // inform listener about event
                listener.boxAdded(box);
            } catch (Throwable th) {
                // don't crash - but show why we did crash
                th.printStackTrace();
            }
        }
    }

    /**
     * Inform cardinality listeners about event.
     * @param box box being modified
     */
    void fireBoxChanged(BlockBox box) {
        int countListeners = listeners.size();
        for(int cntListener = 0; cntListener < countListeners; cntListener++) {
            try {
                // get listener
                ViewportBoxListener listener = (ViewportBoxListener)listeners.get(cntListener);
                // inform listener about event
                listener.boxChanged(box);
            } catch (Throwable th) {
                // don't crash - but show why we did crash
                th.printStackTrace();
            }
        }
    }

    /**
     * Inform cardinality listeners about event.
     * @param box box being removed.
     */
    void fireBoxRemoved(BlockBox box) {
        int countListeners = listeners.size();
        for(int cntListener = 0; cntListener < countListeners; cntListener++) {
            try {
                // get listener
                ViewportBoxListener listener = (ViewportBoxListener)listeners.get(cntListener);
                // inform listener about event
                listener.boxRemoved(box);
            } catch (Throwable th) {
                // don't crash - but show why we did crash
                th.printStackTrace();
            }
        }
    }

    /**
     * Polls all boxes within the current viewport, and fires appropriate events.
     */
    void updateVisibleBoxes() {
        // calc virtual position starting location
        viewportRectangle = getComponent().normalize(getComponent().getViewPortRectangle());
        // find all visible boxes
        getViewRoot().findBoxViews(viewportRectangle.x, viewportRectangle.y, viewportRectangle.width, viewportRectangle.height, foundBoxes);
        // detect all boxes that were added
        Iterator iBoxes = foundBoxes.iterator();
        // The new result is compared with the previous set. A found box still in visibleBoxes is
        // taken out of it and stays silent; any other box is new. Example: visible {A, B}, found
        // {B, C} fires added C and leaves {A} behind. viewportRectangle is kept for the
        // intersection test in modificationEnd.
        while (iBoxes.hasNext()) {
            BlockBox box = (BlockBox)iBoxes.next();
            if (!visibleBoxes.remove(box)) {
                // new box -> fire event
                fireBoxAdded(box);
            }
        }
        // notify that all other boxes were removed
        clearVisibleBoxes();
        // swap visible and found boxes
        Set swap = visibleBoxes;
        // What was left in visibleBoxes (A in the example) has just been reported removed. The
        // sets are swapped rather than copied: visibleBoxes becomes {B, C}, and foundBoxes
        // receives the cleared set, so it is empty when findBoxViewNodes fills it next time.
        visibleBoxes = foundBoxes;
        foundBoxes = swap;
    }

    /**
     * Removes all boxes from visible cardinality list.
     */
    private void clearVisibleBoxes() {
        // remove all boxes
        Iterator iBoxes = visibleBoxes.iterator();
        while (iBoxes.hasNext()) {
            BlockBox box = (BlockBox)iBoxes.next();
            fireBoxRemoved(box);
        }
        // Leaves visibleBoxes empty, which updateVisibleBoxes relies on before swapping it into
        // foundBoxes.
        visibleBoxes.clear();
    }

    /**
     * If enabled, listens on size changes of the component.
     */
    final class ComponentComponentListener extends ComponentAdapter {

		/**
		 * This is the same full query as a scroll change. Exceptions are printed and swallowed so
		 * the event dispatch carries on.
		 */
		public void componentResized(ComponentEvent e) {
            try {
                // remember new dimension
                if (isEnabled()) updateVisibleBoxes();
            } catch (Throwable th) {
                // don't crash
                th.printStackTrace();
            }
		}

    }
    
    /**
	 * If enabled, listens on viewport changes.
	 */
	final class ViewportListener implements ChangeListener {


		/**
		 * A scroll change queries the whole viewport again rather than tracking only the boxes
		 * that moved.
		 */
		public void stateChanged(ChangeEvent e) {
            try {
                // scroll position has changed -> update current list
                if (isEnabled()) updateVisibleBoxes();
            } catch (Throwable th) {
                // don't crash
                th.printStackTrace();
            }
		}

	}

	/**
	 * If enables, gathers all changes in admin structure
	 * to update visible parts at the end.
	 * Stores all boxes and their type (added, changed, removed) in sets.
	 */
	class ModifiedListener implements BoxModifiedListener {

		/**
		 * Nothing to prepare, because the sets are cleared at the end of each batch instead.
		 */
		public void modificationStart() {
		}

		/**
		 * Geometry is only tested against viewportRectangle in modificationEnd; here the box is
		 * just queued.
		 */
		public void boxAdded(BlockBox box) {
			// we don't know if the box will be in viewport...
			// -> ask later
			addedBoxes.add(box);
		}

		/**
		 * Boxes outside visibleBoxes are ignored: they were never reported as added, so a change
		 * to them concerns no listener.
		 */
		public void boxChanged(BlockBox box) {
			if (visibleBoxes.contains(box)) {
				// box that is visible has changed -> remember for later analysis
				// box is visible...
				if (!addedBoxes.contains(box)) {
					// ... and not added in current batch -> must be viewed
					changedBoxes.add(box);
				}
			}
		}

		/**
		 * A visible box leaves visibleBoxes at once, but its removal event waits for
		 * modificationEnd. A box that was never visible only has to be dropped from the pending
		 * sets so it is not reported later.
		 */
		public void boxRemoved(BlockBox box) {
			// if box is in visible list, it needs to be removed
			if (visibleBoxes.remove(box)) {
				// remove from list + remember for notification
				removedBoxes.add(box);
			}
			else {
				// in any cases remove box from definitely added...
				addedBoxes.remove(box);
				// ... and changed boxes
				changedBoxes.remove(box);
			}
		}

		public void modificationEnd() {
			// The do-while calls next() before hasNext(), so each loop needs this non-empty check
			// to avoid NoSuchElementException.
			if (!addedBoxes.isEmpty()) {
				// check if any of the added boxes are in viewport
				Iterator iBoxes = addedBoxes.iterator();
				do {
					BlockBox box = (BlockBox)iBoxes.next();
					assert !visibleBoxes.contains(box);
					// Tested against the rectangle saved by the last updateVisibleBoxes, not a
					// freshly computed one.
					if (box.intersects(viewportRectangle.x, viewportRectangle.y, viewportRectangle.width, viewportRectangle.height)) {
						// box visible -> add to list of visible boxes
						if (visibleBoxes.add(box)) {
							// only if real addition, inform about it
							fireBoxAdded(box);
						}
					}
				}while(iBoxes.hasNext());
				// Cleared after firing so the next batch starts from empty sets.
				addedBoxes.clear();
			}
			// Changes are reported after additions and before removals. Within each group the
			// order follows HashSet iteration and is unspecified.
			if (!changedBoxes.isEmpty()) {
				// notify about changed boxes
				Iterator iBoxes = changedBoxes.iterator();
				do {
					BlockBox box = (BlockBox)iBoxes.next();
					assert visibleBoxes.contains(box);
					fireBoxChanged(box);
				}while(iBoxes.hasNext());
				changedBoxes.clear();
			}
			if (!removedBoxes.isEmpty()) {
				// notify about removed boxes
				Iterator iBoxes = removedBoxes.iterator();
				do {
					BlockBox box = (BlockBox)iBoxes.next();
					assert !visibleBoxes.contains(box);
					fireBoxRemoved(box);
				}while(iBoxes.hasNext());
				removedBoxes.clear();
			}
		}

	}

	/**
	 * If enabled, listens on viewport changed.
	 */
	class ViewportChangedListener implements PropertyChangeListener {

		/**
		 * Afterwards the list follows the new viewport's scroll changes or, when there is no
		 * viewport, the component's size.
		 */
		public void propertyChange(PropertyChangeEvent evt) {
			// get old viewport
			JViewport viewOld = (JViewport)evt.getOldValue();
			JViewport viewNew = (JViewport)evt.getNewValue();
			// remove any listeners
			if (viewOld != null) {
				// on old viewport
				viewOld.removeChangeListener(viewportListener);
				viewportListener = null;
			}
			// The resize listener is dropped on every viewport change, including the one
			// registered by the constructor.
			if (componentListener != null) {
				// on component
				component.removeComponentListener(componentListener);
				componentListener = null;
			}
			// (re)-enable listening
			if (viewNew != null) {
				// on new viewport
				viewportListener = new ViewportListener();
				viewNew.addChangeListener(viewportListener);
			}
			else {
				// or on own size changes
				componentListener = new ComponentComponentListener();
				component.addComponentListener(componentListener);
			}
		}

	}

}
