package com.dallator.xml.core.view.css.targets;

import com.dallator.xml.core.view.css.Box;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Wraps the hash map needed to register all targets for one source. This
 * provides also access to methods to invalidate target boxes.
 */
public class TargetMap {
	/**
	 * Source are keys, targets are values.
	 */
	protected Map<Box, Set<Box>> map = null;

	/**
	 * Deletes all registered targets.
	 */
	public void clear() {
		if (map != null) {
			map.clear();
		}
	}

	/**
	 * Indicates whether there are no mapped boxes yet.
	 */
	public boolean isEmpty() {
		return map == null ? true : map.isEmpty();
	}

	/**
	 * Returns the mapping itself.
	 */
	public Map<Box, Set<Box>> getMap() {
		return map;
	}

	/**
	 * Adds a new target per source.
	 */
	public void addTarget(Box source, Box target) {
		// get or create set
		Set<Box> set = null;
		if (map == null) {
			map = new HashMap<Box, Set<Box>>();
		} else {
			if (!map.isEmpty()) {
				// The empty check avoids a lookup on a fresh map.
				set = (Set<Box>) map.get(source);
			}
		}
		// not target set?
		if (set == null) {
			set = new HashSet<Box>();
			map.put(source, set);
		}
		// add target to set
		set.add(target);
		// Every registration invalidates the target, even when the pair was already stored.
		TargetUtils.invalidateTarget(target);
	}

	/**
	 * Removes references towards a source.
	 */
	public void removeSources(Box source) {
		if (map != null && !map.isEmpty() && map.containsKey(source)) {
			// The source is removed before its targets are invalidated, so the invalidation cannot
			// see the old entry.
			for (Box target : map.remove(source)) {
				TargetUtils.invalidateTarget(target);
			}
		}
	}

	/**
	 * Removes references towards a target per source.
	 */
	public void removeTarget(Box source, Box target) {
		if (map != null) {
			Set<Box> targets = map.get(source);
			if (targets != null) {
				targets.remove(target);
				TargetUtils.invalidateTarget(target);
				// Empty sets are dropped so that isEmpty and refreshSources see no stale sources.
				if (targets.isEmpty()) {
					map.remove(source);
				}
			}
		}
	}

	/**
	 * Invalidates all referenced targets.
	 */
	public void refreshAll() {
		if (map != null && !map.isEmpty()) {
			for (Set<Box> targetSet : map.values()) {
				if (targetSet != null && !targetSet.isEmpty()) {
					for (Box target : targetSet) {
						if (target != null) {
							TargetUtils.invalidateTarget(target);
						}
					}
				}
			}
		}
	}

	/**
	 * Invalidates all targets referenced by the given source.
	 */
	public void refreshSources(Box targetSource) {
		if (map != null && !map.isEmpty()) {
			Set<Box> targetSet = map.get(targetSource);
			if (targetSet != null) {
				for (Box target : targetSet) {
					if (target != null) {
						TargetUtils.invalidateTarget(target);
					}
				}
			}
		}
	}
}
