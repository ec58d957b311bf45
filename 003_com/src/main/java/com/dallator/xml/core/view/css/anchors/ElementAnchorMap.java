/*
 * Stores, per block box and in insertion order, the list of anchored elements that belong to it,
 * and keeps the page box of each matching registry entry in step with that list. setAnchors
 * replaces a box's list, clearing the old entries before pointing the new ones at the box.
 * removeBox clears them and, for a box with a previous twin, hands its list on to that twin.
 * Changes are reported as MapChange events to listeners, and the map itself is created on first
 * use, so most readers treat a null map as empty.
 */
package com.dallator.xml.core.view.css.anchors;

import com.dallator.util.SystemUtils;
import com.dallator.xml.core.view.css.BlockBox;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Utility class which holds Running Element's, that are attached to a page box.
 */
class ElementAnchorMap {
	
	// ============================================================
	// [instance variables]
	// ============================================================
	private AnchorRegistry registry;

	/** HashMap of PageBox/Anchors */
	private Map<BlockBox, List<ElementAnchorListener.AnchoredElement>> anchorsByBox;

	/**
	 * Created on the first addListener call; notifyChange builds no event while it is null.
	 */
	private List<MapListener> listeners = null;

	// ============================================================
	// [construction]
	// ============================================================
	public ElementAnchorMap(AnchorRegistry registry) {
		this.registry = registry;
	}

	// ============================================================
	// [public interface]
	// ============================================================

	public void attach() {
		// Attaching only clears earlier contents; the map needs no registration of its own.
		detach();
	}

	public void detach() {
		// Guarded because clearAll calls clear on the map, which exists only after the first
		// setAnchors call.
		if (anchorsByBox != null) {
			clearAll();
		}
	}

	/**
	 * Adds new RunningElements to a Pagebox. If an old list of Running Elements
	 * exists new list replaces it.
	 */
	@SuppressWarnings("boxing")
	void setAnchors(BlockBox box, List<ElementAnchorListener.AnchoredElement> newAnchors) {
		if (anchorsByBox == null) {
			anchorsByBox = new LinkedHashMap<BlockBox, List<ElementAnchorListener.AnchoredElement>>();
		}
		List<ElementAnchorListener.AnchoredElement> oldAnchors = anchorsByBox.put(box, newAnchors);
		// The event fires before any entry is relinked, so listeners see both lists while the
		// registry entries still reflect the previous state.
		notifyChange(MapChange.ADDED, box, newAnchors, oldAnchors);
		// Old links are cleared before new ones are set, so an element present in both lists ends
		// up pointing at this box rather than at null.
		if (oldAnchors != null) {
			// Clear the page box of the previous links
			for (ElementAnchorListener.AnchoredElement e : oldAnchors) {
				RunningEntry link = registry.findLink(e.getAnchorName(), e.getElement());
				if (link != null) {
					link.setPageBox(null);
				}
			}
		}
		// Elements with no registry entry under their name are skipped here; a later
		// AnchorRegistry.addElement refreshes the neighboring boxes, which calls setAnchors again.
		if (newAnchors != null) {
			// Link the new entries to the box
			for (int i = 0; i < newAnchors.size(); i++) {
				ElementAnchorListener.AnchoredElement e = newAnchors.get(i);
				RunningEntry link = registry.findLink(e.getAnchorName(), e.getElement());
				if (link != null) {
					link.setPageBox(box);
				}
			}
		}
	}

	/**
	 * Removes a Running Element from PageBox
	 */
	public void removeElement(BlockBox box, RunningEntry entry) {
		// Matches by element identity, removes only the first match and edits the stored list in
		// place without sending a MapChange event.
		List<ElementAnchorListener.AnchoredElement> anchors = anchorsByBox.get(box);
		if (anchors != null) {
			for (int i = 0; i < anchors.size(); i++) {
				if (anchors.get(i).getElement() == entry.getElement()) {
					anchors.remove(i);
					return;
				}
			}
		}
	}

	/**
	 * Removes all Running Elements from a PageBox
	 */
	@SuppressWarnings("boxing")
	void removeBox(BlockBox box) {
		if (anchorsByBox == null) {
			return;
		}

		List<ElementAnchorListener.AnchoredElement> anchors = anchorsByBox.get(box);
		if (anchors != null) {
			// REMOVED is sent before the box is dropped and before its entries are unlinked.
			notifyChange(MapChange.REMOVED, box, null, anchors);
			anchorsByBox.remove(box);

			for (ElementAnchorListener.AnchoredElement e : anchors) {
				RunningEntry link = registry.findLink(e.getAnchorName(), e.getElement());
				if (link != null) {
					link.setPageBox(null); // clear used flag
				}
			}
			// A box with a previous twin passes its anchors to that twin. Example: twin A holds
			// [h1] and the removed box B held [h2]; A is set to [h1, h2], and setAnchors clears h1
			// and then links both entries to A.
			if (box.hasPreviousTwin()) {// associate anchors to previous
				List<ElementAnchorListener.AnchoredElement> merged = new ArrayList<ElementAnchorListener.AnchoredElement>();
				List<ElementAnchorListener.AnchoredElement> previous = anchorsByBox.get(box.getPreviousTwin());
				if (previous != null) {
					merged.addAll(previous);
				}
				merged.addAll(anchors);
				setAnchors(box.getPreviousTwin(), merged);
			}
		}
	}

	@SuppressWarnings("unchecked")
	void clearAll() {
		Set<BlockBox> boxes = getBoxes();
		if (boxes != null) {
			Iterator<BlockBox> i = boxes.iterator();
			while (i.hasNext()) {
				BlockBox box = i.next();
				List<ElementAnchorListener.AnchoredElement> anchors = anchorsByBox.get(box);
				if (anchors != null) {
					notifyChange(MapChange.REMOVED, box, null, anchors);
				}
			}
		}
		anchorsByBox.clear();
	}

	public boolean addListener(MapListener listener) {
		if (listeners == null) {
			listeners = new ArrayList<MapListener>();
		}
		return listeners.add(listener);
	}

	public boolean removeListener(MapListener listener) {
		if (listeners != null) {
			return listeners.remove(listener);
		}
		return false;
	}

	public boolean hasBoxes() {
		return anchorsByBox != null && !anchorsByBox.isEmpty();
	}

	boolean containsBox(BlockBox box) {
		return anchorsByBox != null && anchorsByBox.containsKey(box);
	}

	public boolean hasBox(BlockBox box) {
		return anchorsByBox != null ? anchorsByBox.keySet().contains(box) : false;
	}

	/**
	 * @param box non-null {@link BlockBox} to get the list of running elements for
	 * @return List of running elements
	 */
	public List<ElementAnchorListener.AnchoredElement> getAnchors(BlockBox box) {
		// Returns the stored list itself, the same list that removeElement edits.
		return anchorsByBox != null ? anchorsByBox.get(box) : null;
	}

	/**
	 * @return A non-empty set of pageboxes with running elements
	 */
	Set<BlockBox> getBoxes() {
		// Returns the map's live key set, or null instead of an empty set.
		return (anchorsByBox != null && !anchorsByBox.isEmpty()) ? anchorsByBox.keySet() : null;
	}

	/**
	 * Returns the registry's owning manager, not the AnchorRegistry.
	 */
	public RunningManager getRegistry() {
		return this.registry.getOwner();
	}

	@SuppressWarnings("boxing")
	private void notifyChange(short type, BlockBox box, List anchors, List oldAnchors) {
		if (listeners != null) {
			dispatch(new MapChange(type, box, anchors, oldAnchors));
		}
	}

	@SuppressWarnings("boxing")
	private void dispatch(MapChange change) {
		if (listeners != null) {
			for (int i = 0; i < listeners.size(); i++) {
				MapListener lst = listeners.get(i);
				lst.onChange(change);
			}
		}
	}

	public interface MapListener {
		/**
		 * Change happened to the anchors
		 */
		void onChange(MapChange event);
	}

	@SuppressWarnings("unchecked")
	public class MapChange {

		public static final short ADDED = 0;

		public static final short REMOVED = 1;

		public static final short UPDATED = 2;

		private short type;

		private BlockBox box;

		private List<ElementAnchorListener.AnchoredElement> elements;

		private List<ElementAnchorListener.AnchoredElement> oldElements;

		public MapChange(short type, BlockBox box, List<ElementAnchorListener.AnchoredElement> elements,
				List<ElementAnchorListener.AnchoredElement> oldElements) {
			this.type = type;
			this.box = box;
			this.elements = elements;
			this.oldElements = oldElements;
		}

		/**
		 * Returns the type.
		 * @return the type
		 */
		public short getType() {
			return this.type;
		}

		/**
		 * Returns the box.
		 * @return the box
		 */
		public BlockBox getBox() {
			return this.box;
		}

		/**
		 * Returns the elements.
		 * @return the elements
		 */
		public List<ElementAnchorListener.AnchoredElement> getElements() {
			return this.elements;
		}

		/**
		 * Returns the oldElements.
		 * @return the oldElements
		 */
		public List<ElementAnchorListener.AnchoredElement> getOldElements() {
			return this.oldElements;
		}

		@Override
		public String toString() {
			StringBuffer buf = new StringBuffer();
			buf.append(SystemUtils.getClassSimpleName(getClass()));
			buf.append("[");
			buf.append(hashCode());
			buf.append("] type: ");
			switch (type) {
			case ADDED:
				buf.append("added");
				break;
			case REMOVED:
				buf.append("removed");
				break;
			case UPDATED:
				buf.append("updated");
				break;
			}
			buf.append(" Anchor: ");
			buf.append(getBox());
			buf.append(" old Elements: ");
			buf.append(getOldElements());
			buf.append(" Elements: ");
			buf.append(getElements());
			return buf.toString();
		}
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append(getClass().getSimpleName());
		buf.append("{\n");
		if (anchorsByBox != null) {
			for (BlockBox b : anchorsByBox.keySet()) {
				buf.append("\t");
				buf.append(b.getClass().getSimpleName());
				buf.append("[");
				buf.append(b.getId());
				buf.append("]{\n");
				for (ElementAnchorListener.AnchoredElement e : anchorsByBox.get(b)) {
					buf.append("\t\t");
					buf.append(e.getAnchorName());
					buf.append("(");
					buf.append(e.getElement());
					buf.append("[");
					buf.append(e.getElement().hashCode());
					buf.append("])\n");
				}
				buf.append("\t}\n");
			}
		}
		buf.append("}\n");
		return buf.toString();
	}

}
