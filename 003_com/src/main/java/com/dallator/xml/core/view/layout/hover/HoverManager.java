/*
 * Drives hover state for a view root. For a given box it asks each registered target whether the
 * box matches, records the matches in the box's own pending set, and calls enter or leave only
 * when that membership changes. Each target carries a flag meaning a change happened since the
 * last flush. flushResets later calls reset once on each flagged target and clears its flag.
 */
package com.dallator.xml.core.view.layout.hover;

import com.dallator.xml.core.view.layout.BoxContextHolder;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class HoverManager extends BoxContextHolder {
	
	/**
	 * Maps each target to its changed flag. The linked map keeps registration order for both
	 * updates and flushes.
	 */
	private final LinkedHashMap<HoverTarget, Boolean> targets;

	public HoverManager(ViewRoot viewRoot) {
		super(viewRoot);
		targets = new LinkedHashMap<>();
	}
	
	public void addTarget(HoverTarget target) {
		// Adding a target that is already present keeps its position but clears its flag.
		targets.put(target, Boolean.FALSE);
	}
	
	public void removeTarget(HoverTarget target) {
		targets.remove(target);
	}
	
	/**
	 * Returns whether the box entered or left any target.
	 */
	public boolean updateHover(LayoutBox box) {
		boolean changed = false;
		if (!targets.isEmpty()) {
			for (Map.Entry<HoverTarget, Boolean> entry : targets.entrySet()) {
				if (updateTarget(box, entry.getKey())) {

					// a state change occurred,
					// and needs to be flushed
					entry.setValue(Boolean.TRUE);
					changed = true;
				}
			}
		}
		return changed;
	}
	
	/**
	 * Returns true only on a change. A matching box that is not yet pending enters, and a
	 * non-matching box that was pending leaves. Repeating a call with the same state does nothing.
	 */
	public boolean updateTarget(LayoutBox box, HoverTarget target) {
		boolean changed = false;

		Set<HoverTarget> pending = box.getPendingSet();
		if (target.matches(box)) {
			if (pending == null) {
				// The box's pending set is created only when the box first matches a target.
				box.setPendingSet(pending = new LinkedHashSet<>(5));
			}
			if (pending.add(target)) {
				target.enter(box);
				changed = true;
			}
		} else {
			if (pending != null) {
				if (pending.remove(target)) {
					target.leave(box);
					changed = true;
				}
			}
		}

		return changed;
	}

	public void clearHover(LayoutBox box) {
		// This local set is the box's own pending set, not the manager's target map.
		Set<HoverTarget> targets = box.getPendingSet();
		if (targets != null && !targets.isEmpty()) {
			// The set is copied first because deactivateTarget removes from this same set during
			// the loop.
			new ArrayList<>(targets).forEach(t -> deactivateTarget(box, t));
			box.setPendingSet(null);
		}
	}
	
	/**
	 * Calls leave without checking membership and marks the target as changed, even if the box was
	 * not pending.
	 */
	public void deactivateTarget(LayoutBox box, HoverTarget target) {
		target.leave(box);
		final Set<HoverTarget> box_pending = box.getPendingSet();
		if (box_pending != null) {
			box_pending.remove(target);
		}
		targets.put(target, Boolean.TRUE);
	}

	final static boolean isHovered(LayoutBox box, HoverTarget target) {
		final Set<HoverTarget> pending = box.getPendingSet();
		return pending != null ? pending.contains(target) : false;
	}

	public void flushResets() {
		if (!targets.isEmpty()) {
			for (Map.Entry<HoverTarget, Boolean> entry : targets.entrySet()) {
				if (entry.getValue().booleanValue()) {
					entry.setValue(Boolean.FALSE);
					final HoverTarget target = entry.getKey();
					target.reset();
				}
			}
		}
	}
	
}
