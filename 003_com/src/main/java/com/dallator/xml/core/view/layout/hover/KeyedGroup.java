/*
 * Hover target that groups boxes under string keys supplied by a subclass, keeping for each key
 * the boxes currently inside it. A box is stored as its twin head, and leaving a stored box falls
 * back to its next twin so the key stays mapped. Listeners get a GroupEvent after each enter or
 * leave that finds keys. firstBoxFor returns the smallest box for a key by natural order, and
 * turns a large set into a tree set on demand.
 */
package com.dallator.xml.core.view.layout.hover;

import com.dallator.util.CollectionUtils;
import com.dallator.xml.core.view.layout.LayoutBox;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public abstract class KeyedGroup implements HoverTarget {

	// above this size a key's box set is turned into a sorted tree
	private static final int TREE_THRESHOLD = 8;
	
	public interface GroupListener {

		public void onEvent(GroupEvent event);

	}

	/**
	 * Describes one enter or leave: the group, the box as stored, the keys computed for it, and
	 * the direction.
	 */
	public static class GroupEvent {

		private KeyedGroup source;
		private LayoutBox boxView;
		private String[] keys;
		private boolean adding;

		public GroupEvent(KeyedGroup source, LayoutBox boxView, String[] keys, boolean adding) {
			this.source = source;
			this.boxView = boxView;
			this.keys = keys;
			this.adding = adding;
		}

		public KeyedGroup getSource() {
			return source;
		}

		public LayoutBox getBoxView() {
			return boxView;
		}

		public String[] getKeys() {
			return keys;
		}

		public boolean isAdding() {
			return adding;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("MapBoxGroupEvent: \n");
			sb.append("source: ");
			sb.append(source);
			sb.append("\n");
			sb.append("boxView: ");
			sb.append(getBoxView());
			sb.append("\n");
			sb.append("keys: ");
			for (int i = 0; i < keys.length; i++) {
				sb.append(keys[i]);
				sb.append(", ");
			}
			sb.append("\n");
			sb.append("add?: ");
			sb.append(isAdding());
			sb.append("\n");
			return sb.toString();
		}

	}

	private final HoverManager manager;
	/**
	 * This is null until the first keyed enter, and keys keep their first-entry order. Each value
	 * is a hash set, or a tree set once firstBoxFor has converted it.
	 */
	protected Map<String, Set<LayoutBox>> boxesByKey = null;
	protected ArrayList<GroupListener> listeners = new ArrayList<>();

	public KeyedGroup(HoverManager manager) {
		this.manager = manager;
	}

	@Override
	public void enter(LayoutBox box) {
		// All twins are stored under their head, so hovering any twin records a single entry.
		box = box.getTwinHead();
		final String[] keys = keysOf(box);
		if (keys != null && keys.length > 0) {
			
			if (boxesByKey == null) {
				boxesByKey = new LinkedHashMap<>();
			}

			// enter into maps
			for (int i = 0; i < keys.length; i++) {
				final String key = keys[i];

				// Null keys are skipped here, but they still reach listeners in the event.
				if (key != null) {
					Set<LayoutBox> boxes = boxesFor(key);
					if (boxes == null) {
						boxes = new HashSet<>();
						boxesByKey.put(key, boxes);
					}
					// Pruning runs only when the head was newly added to a set that already holds
					// other boxes. For example, a set {t2} whose member t2 has head h becomes {h}
					// after h enters.
					if (boxes.add(box) && boxes.size() > 1) {
						// prune off next twins whose head is this box
						Iterator<LayoutBox> it2 = boxes.iterator();
						while (it2.hasNext()) {
							final LayoutBox ego = it2.next();
							if (ego != box && ego.getTwinHead() == box) {
								it2.remove();
							}
						}
					}
				}
			}
			
			fireEvent(true, box, keys);
		}
	}

	@Override
	public void leave(LayoutBox box) {
		// Unlike enter, the box is used as given, so it is removed only if that exact box is
		// stored.
		final String[] keys = keysOf(box);
		if (keys != null) {

			// leave from maps
			for (int i = 0; i < keys.length; i++) {
				final String key = keys[i];

				final Set<LayoutBox> boxes = boxesFor(key);
				if (boxes != null) {

					// here we slip on to the next twin
					if (boxes.remove(box)) {
						// Falling back to the next twin keeps the key mapped while a later
						// twin is still present.
						LayoutBox nt = box.getNextTwin();
						// The next twin is added even if it never entered itself. For example,
						// removing head h with next twin t leaves {t} under the key.
						if (nt != null) {
							boxes.add(nt);
						}
					}

					// prune the hashmap when it is empty
					if (boxes.isEmpty()) {
						boxesByKey.remove(key);

					}
				}
			}
			
			fireEvent(false, box, keys);
		}
	}

	@Override
	public void reset() {
	}
	
	/**
	 * Membership is read from the box's pending set, not from boxesByKey.
	 */
	public boolean isMember(LayoutBox box) {
		return HoverManager.isHovered(box, this);
	}

	public final LayoutBox firstBoxFor(String key) {
		if (boxesByKey != null && !boxesByKey.isEmpty()) {
			final Set<LayoutBox> boxes = boxesByKey.get(key);

			if (!CollectionUtils.isNullOrEmpty(boxes)) {

				// A tree set is already sorted, so its first element is the smallest.
				if (boxes instanceof TreeSet) {

					final TreeSet<LayoutBox> tree = (TreeSet<LayoutBox>) boxes;
					return tree.first();

				} else if (boxes.size() > TREE_THRESHOLD) {

					// too large, make a tree
					TreeSet<LayoutBox> tree = new TreeSet<>(boxes);
					// The tree replaces the hash set in the map, so later calls for this key take
					// the first branch. The tree is ordered by LayoutBox's compareTo.
					boxesByKey.put(key, tree);

					return tree.first();

				} else {

					// linear scan
					LayoutBox first = null;
					// For up to eight boxes, a scan finds the smallest by compareTo without
					// building a tree.
					for (LayoutBox box : boxes) {
						if (first == null || box.compareTo(first) < 0) {
							first = box;
						}
					}

					return first;
				}
			}
		}

		// nothing
		return null;
	}

	public void removeAll() {
		if (boxesByKey != null && !boxesByKey.isEmpty()) {
			// Boxes are copied first because deactivateTarget calls leave, which changes these
			// sets and may remove keys during iteration.
			ArrayList<LayoutBox> list = new ArrayList<>();
			boxesByKey.values().forEach((v) -> list.addAll(v));
			list.forEach((b) -> manager.deactivateTarget(b, this));
			// Drops whatever leave left behind, such as next twins added back.
			boxesByKey.clear();
		}
	}

	public final Set<LayoutBox> boxesFor(String key) {
		return boxesByKey != null ? boxesByKey.get(key) : null;
	}

	public abstract String[] keysOf(LayoutBox box);

	/**
	 * Merges the sets for all keys into one set ordered by compareTo, so a box under several keys
	 * appears once. Returns null rather than an empty collection when nothing matches.
	 */
	public Collection<LayoutBox> boxesForKeys(String[] keys) {
		Set<LayoutBox> boxes = new TreeSet<>();
		for (int i = 0; i < keys.length; i++) {
			Collection<LayoutBox> box_match = boxesFor(keys[i]);
			if (box_match != null && !box_match.isEmpty()) {
				boxes.addAll(box_match);
			}
		}
		return boxes.isEmpty() ? null : boxes;
	}

	public void addGroupListener(GroupListener l) {
		listeners.add(l);
	}

	public void removeGroupListener(GroupListener l) {
		listeners.remove(l);
	}

	protected void fireEvent(boolean add, LayoutBox box, String[] keys) {
		GroupEvent event = new GroupEvent(this, box, keys, add);
		// Listeners are called in the order they were added, and all of them receive the same
		// event object.
		for (int i = 0; i < listeners.size(); i++) {
			GroupListener l = listeners.get(i);
			l.onEvent(event);
		}
	}

}
