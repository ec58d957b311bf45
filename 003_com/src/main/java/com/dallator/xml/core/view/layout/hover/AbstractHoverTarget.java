/*
 * Keeps the set of boxes that are currently hovering a target and tells registered listeners on
 * each enter and each leave. The box set and the listener list are both created only when first
 * needed. Subclasses supply matches, and reset does nothing here.
 */
package com.dallator.xml.core.view.layout.hover;

import com.dallator.util.ClassNames;
import com.dallator.xml.core.view.layout.LayoutBox;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;

public abstract class AbstractHoverTarget implements HoverTarget {

	public static interface TargetListener {
		void onEnter(LayoutBox box);

		void onLeave(LayoutBox box);
	}

	/**
	 * This stays null until the first enter or leave, and every reader treats null as an empty
	 * set.
	 */
	private Collection<LayoutBox> boxes;
	protected Collection<TargetListener> listeners;
	
	/**
	 * This is the override point for the set type. The default LinkedHashSet keeps entry order and
	 * ignores a duplicate box, but listeners are still told of that duplicate.
	 */
	public Collection<LayoutBox> newBoxSet() {
		return new LinkedHashSet<>();
	}
	
	protected final void ensureBoxes() {
		if (boxes == null) {
			boxes = newBoxSet();
		}
	}
	
	public Collection<LayoutBox> getBoxes() {
		// Returns the live set, so callers see later changes. Before the first enter it returns a
		// shared immutable empty set.
		return boxes == null ? Collections.emptySet() : boxes;
	}
	
	public boolean isEmpty() {
		return boxes == null || boxes.isEmpty();
	}
	
	public int boxCount() {
		return boxes == null ? 0 : boxes.size();
	}
	
	@Override
	public void enter(LayoutBox box) {
		ensureBoxes();
		boxes.add(box);
		notifyListeners(box, true);
	}

	@Override
	public void leave(LayoutBox box) {
		ensureBoxes();
		if (boxes != null) {
			boxes.remove(box);
			// Listeners hear of a leave even when the box was not in the set.
			notifyListeners(box, false);
		}
	}

	@Override
	public void reset() {
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(ClassNames.shortName(this.getClass()));
		sb.append("[");
		sb.append(hashCode());
		sb.append("] - size: ");
		sb.append(boxCount());
		sb.append("\n");
		if (boxes != null && !boxes.isEmpty()) {
			for (LayoutBox box : boxes) {
				sb.append(box);
				sb.append("\n");
			}
		}
		return sb.toString();
	}

	/**
	 * The list is created on the first add. The same listener may be added twice and is then
	 * called twice.
	 */
	public boolean addListener(TargetListener l) {
		if (listeners == null) {
			listeners = new ArrayList<>();
		}
		return listeners.add(l);
	}
	
	public boolean removeListener(TargetListener l) {
		return listeners != null ? listeners.remove(l) : false;
	}
	
	/**
	 * Listeners are called in the order they were added.
	 */
	public void notifyListeners(LayoutBox box, boolean enter) {
		if (listeners != null) {
			for (TargetListener hl : listeners) {
				if (enter) {
					hl.onEnter(box);
				} else {
					hl.onLeave(box);
				}
			}
		}
	}

}
