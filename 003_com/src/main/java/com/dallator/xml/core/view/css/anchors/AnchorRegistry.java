/*
 * Tracks named anchor groups and the page boxes that use them, keyed by name in insertion order,
 * and forwards every change to registered listeners as an AnchorEvent. Elements enter and leave a
 * group through addElement and removeElement, and page boxes through addUser, removeUsers and
 * removeUserFrom. A group leaves the map only when it reports itself unused after a removal. The
 * helpers built in the constructor all share this registry; attach first calls detach and then
 * hooks them into the owner's context, while detach unhooks them and unlinks every anchor still
 * known.
 */
package com.dallator.xml.core.view.css.anchors;

import com.dallator.util.CollectionUtils;
import com.dallator.util.SystemUtils;
import com.dallator.xml.core.view.css.BlockBox;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * Keeps the known anchors by name, watches for tree changes and links the
 * anchored elements to the boxes that use them.
 */
class AnchorRegistry {
	
	// ============================================================
	// [instance variables]
	// ============================================================

	private RunningManager owner;

	/** Map with all known anchors by name */
	private Map<String, RunningGroup> anchorsByName;

	/** Boxes and the anchored elements attached to them */
	private ElementAnchorMap usageMap;
	/**
	 * Added to the context's tree-structure manager in attach and removed in detach; the registry
	 * also calls it directly after each addElement.
	 */
	private ElementAnchorListener treeListener;
	private DomNodeListener elementTracker;
	private StyleChangeListener2 contentTracker;
	/**
	 * Registered as a group with the context's box list manager during attach; matchesBox
	 * delegates to it.
	 */
	private MarginBoxListener boxChecker;

	/**
	 * Created on the first addListener call; while it is null, no AnchorEvent objects are built.
	 */
	private List<AnchorListener> listeners = null;

	// ============================================================
	// [construction]
	// ============================================================

	/**
	 * Create the AnchorRegistry and its helper objects.
	 * 
	 * @param owner
	 *            Owning manager
	 */
	public AnchorRegistry(final RunningManager owner) {
		this.owner = owner;
		// The helpers only receive this registry here; none of them is hooked into the context
		// until attach runs.
		this.usageMap = new ElementAnchorMap(this);
		this.elementTracker = new DomNodeListener(this);
		this.contentTracker = new StyleChangeListener2(this);
		this.treeListener = new ElementAnchorListener(this);
		this.boxChecker = new MarginBoxListener(this);
	}

	// ============================================================
	// [public interface]
	// ============================================================

	public void attach() {
		// Detaching first means each attach begins by undoing whatever an earlier attach
		// registered and by unlinking the anchors already known.
		this.detach();
		this.getOwner().getContext().getBoxListManager().addGroup(boxChecker);
		this.usageMap.attach();
		this.elementTracker.attach();
		this.contentTracker.attach();
		this.treeListener.register();
	}

	public void detach() {
		this.getOwner().getContext().getBoxListManager().removeGroup(boxChecker);
		this.treeListener.unregister();
		this.contentTracker.detach();
		this.elementTracker.detach();
		this.usageMap.detach();
		// The map exists only after the first addElement or addUser call, so there is nothing to
		// unlink before then.
		if (this.anchorsByName != null) {
			unlinkAll();
		}
	}

	/**
	 * Unlinks all anchors from context
	 */
	private void unlinkAll() {
		if (hasAnchors()) {
			// Names are copied first because removeElement and removeUserFrom can delete a group
			// from anchorsByName while this loop runs, which would break iteration over the live
			// key set.
			Set<String> names = new LinkedHashSet<String>(this.anchorsByName
					.keySet());
			if (names != null) {
				for (String name : names) {
					RunningGroup anchor = this.anchorsByName.get(name);
					if (anchor.getEntries() != null) {
						// The entries are copied as well, since removeElement removes each entry
						// from the very group being walked.
						Iterator i = new ArrayList(anchor.getEntries())
								.iterator();
						while (i.hasNext()) {
							removeElement(((RunningEntry) i.next())
									.getElement(), name);
						}
					}
					// The local group reference stays usable here even if removing its entries
					// already dropped it from the map; each page box removal fires an UNUSED
					// event.
					if (anchor.getPageBoxes() != null) {
						Iterator<BlockBox> i = new ArrayList<BlockBox>(anchor
								.getPageBoxes()).iterator();
						while (i.hasNext()) {
							removeUserFrom(i.next(), name);
						}
					}
				}
			}
		}
	}

	public boolean hasAnchors() {
		return (anchorsByName != null) && (!anchorsByName.isEmpty());
	}

	private RunningGroup getAnchor(String anchor) {
		return anchorsByName != null ? anchorsByName.get(anchor) : null;
	}

	/**
	 * The map is created on first use, and the lookup is skipped for a new map because it cannot
	 * hold the name yet. Example: addUser for "header" with no map creates the map and an empty
	 * "header" group that holds only the page box.
	 */
	@SuppressWarnings("boxing")
	private RunningGroup getOrCreateAnchor(String name) {
		RunningGroup result = null;
		if (anchorsByName == null) {
			anchorsByName = new LinkedHashMap<String, RunningGroup>();
		} else {
			result = anchorsByName.get(name);
		}
		if (result == null) {
			result = new RunningGroup(name);
			anchorsByName.put(name, result);
		}
		return result;
	}

	/**
	 * Called after every entry or user removal; the group stays registered as long as it does not
	 * report itself unused.
	 */
	@SuppressWarnings("boxing")
	private void removeIfEmpty(RunningGroup anchor) {
		if (anchor.isUnused()) {
			anchorsByName.remove(anchor.getName());
		}
	}

	/**
	 * An element that already has an entry is removed first, without a REMOVED event or usage-map
	 * cleanup, so this path leaves one entry per element in a group. The neighbors are refreshed
	 * even when no entry was made; ADDED fires, and true is returned, only when the group returned
	 * a new entry.
	 */
	boolean addElement(Element element, String name) {
		RunningGroup anchor = getOrCreateAnchor(name);
		if (anchor.getEntry(element) != null) {
			anchor.removeEntry(element);
		}
		RunningEntry newEntry = anchor.addEntry(element);
		treeListener.refreshNeighbors(element);
		if (newEntry != null) {
			notifyLinkEvent(AnchorEvent.ADDED, newEntry);
		}
		return newEntry != null;
	}

	/**
	 * Returns false for an unknown name or an element with no entry. On success it fires REMOVED,
	 * drops the element from the usage list of the page box the entry was linked to, and discards
	 * the group if that left it unused.
	 */
	boolean removeElement(Element element, String name) {
		RunningGroup anchor = anchorsByName.get(name);
		if (anchor != null) {
			RunningEntry oldEntry = anchor.removeEntry(element);
			if (oldEntry != null) {
				notifyLinkEvent(AnchorEvent.REMOVED, oldEntry);
				if (oldEntry.getPageBox() != null) {
					this.usageMap
							.removeElement(oldEntry.getPageBox(), oldEntry);
				}
				removeIfEmpty(anchor);
			}
			return oldEntry != null;
		}
		return false;
	}

	/**
	 * @param pageBox
	 *            PageBox that uses a named anchor of the running element
	 * @param element
	 *            The anchor name at index 0 and the argument passed to
	 *            {@link RunningGroup#selectEntry} at index 1
	 * @return RunningEntry Running entry for the PageBox or <code>null</code> if
	 *         none suitable is found
	 */
	RunningEntry getLink(BlockBox pageBox, String[] element) {
		// Unknown names give null without consulting any group; choosing among several entries is
		// left to RunningGroup.selectEntry.
		RunningGroup anchor = getAnchor(element[0]);
		if (anchor != null) {
			return anchor.selectEntry(pageBox, element[1]);
		}
		return null;
	}

	/**
	 * Lets the usage map turn a stored anchor name and element back into the registry's entry;
	 * null when either one is unknown.
	 */
	RunningEntry findLink(String name, Element element) {
		RunningGroup anchor = getAnchor(name);
		return (anchor != null) ? anchor.getEntry(element) : null;
	}

	/**
	 * The group is created if the name is unknown, so a page box can register interest before any
	 * element carries that name; only element[0] is read, and USED fires on each call.
	 */
	void addUser(BlockBox pageBox, String[] element) {
		RunningGroup anchor = getOrCreateAnchor(element[0]);
		anchor.addPageBox(pageBox);
		notifyUserEvent(AnchorEvent.USED, pageBox);
	}

	/**
	 * A null array detaches the box from every known group. The names are copied into an array
	 * because removeUserFrom may delete groups while the loop runs.
	 */
	void removeUsers(BlockBox pageBox, String[] element) {
		if (element != null) {
			removeUserFrom(pageBox, element[0]);
		} else {
			if (this.anchorsByName != null) {
				String[] names = this.anchorsByName.keySet().toArray(
						new String[this.anchorsByName.size()]);
				for (String name : names) {
					removeUserFrom(pageBox, name);
				}
			}
		}
	}

	/**
	 * UNUSED fires whenever the group exists, whether or not the box was actually registered with
	 * it.
	 */
	void removeUserFrom(BlockBox pageBox, String element) {
		RunningGroup anchor = getAnchor(element);
		if (anchor != null) {
			anchor.removePageBox(pageBox);
			notifyUserEvent(AnchorEvent.UNUSED, pageBox);
			removeIfEmpty(anchor);
		}
	}

	boolean matchesBox(BlockBox box) {
		return boxChecker.matches(box);
	}

	/**
	 * Duplicates are not checked, so a listener added twice receives each event twice.
	 */
	public boolean addListener(AnchorListener lst) {
		if (listeners == null) {
			listeners = new ArrayList<AnchorListener>();
		}
		return listeners.add(lst);
	}

	public boolean removeListener(AnchorListener lst) {
		if (listeners != null) {
			return listeners.remove(lst);
		}
		return false;
	}

	/**
	 * The event is built only after a listener list has been created, so the case with no
	 * listeners allocates nothing.
	 */
	private void notifyLinkEvent(short type, RunningEntry entry) {
		if (listeners != null) {
			dispatchEvent(new AnchorEvent(type, entry));
		}
	}

	private void notifyUserEvent(short type, BlockBox box) {
		if (listeners != null) {
			dispatchEvent(new AnchorEvent(type, box));
		}
	}

	/**
	 * The index loop reads size on every pass, so a listener added during dispatch is still
	 * reached in the same pass.
	 */
	private void dispatchEvent(AnchorEvent event) {
		if (listeners != null) {
			for (int i = 0; i < listeners.size(); i++) {
				AnchorListener lst = listeners.get(i);
				lst.onEvent(event);
			}
		}
	}

	public RunningManager getOwner() {
		return this.owner;
	}

	/**
	 * @return the usageMap
	 */
	public ElementAnchorMap getUsageMap() {
		return usageMap;
	}

	@Override
	@SuppressWarnings("unchecked")
	public String toString() {
		// Debug dump with one block per group: its entries (element, element hash code, linked
		// page box) followed by its user page boxes.
		StringBuffer buf = new StringBuffer();
		buf.append(getClass().getSimpleName());
		buf.append("{\n");
		if (hasAnchors()) {
			for (RunningGroup anchor : anchorsByName.values()) {
				buf.append("\t");
				buf.append(anchor.getClass().getSimpleName());
				buf.append(" \"");
				buf.append(anchor.getName());
				buf.append("\" {\n");
				Collection entries = anchor.getEntries();
				if (entries != null) {
					for (RunningEntry entry : (Collection<RunningEntry>) entries) {
						buf.append("\t\t");
						buf.append(entry.getClass().getSimpleName());
						buf.append("(element: ");
						buf.append(entry.getElement());
						buf.append("[");
						buf.append(entry.getElement().hashCode());
						buf.append("], anchor: ");
						buf.append(entry.getPageBox());
						buf.append(")\n");
					}
				}
				Collection pageBoxes = anchor.getPageBoxes();
				if (pageBoxes != null) {
					for (BlockBox pageBox : (Collection<BlockBox>) pageBoxes) {
						buf.append("\t\tUser (");
						buf.append(pageBox);
						buf.append(")\n");
					}
				}
				buf.append("\t}\n");
			}
		}
		buf.append("}\n");
		return buf.toString();
	}

	public interface AnchorListener {
		/**
		 * Change happened to the anchors
		 */
		void onEvent(AnchorEvent event);
	}

	/**
	 * Carries either an entry (ADDED, REMOVED) or a user page box (USED, UNUSED), depending on the
	 * constructor used, and the other field stays null; getName and getElement read the entry.
	 */
	public class AnchorEvent {

		public static final short ADDED = 0;

		public static final short REMOVED = 1;

		public static final short UPDATED = 2;

		public static final short USED = 3;

		public static final short UNUSED = 4;

		private short type;

		private RunningEntry link = null;

		private BlockBox user = null;

		public AnchorEvent(short type, RunningEntry link) {
			this.type = type;
			this.link = link;
		}

		public AnchorEvent(short type, BlockBox pageBox) {
			this.type = type;
			this.user = pageBox;
		}

		/**
		 * Returns the type.
		 * @return the type
		 */
		public short getType() {
			return type;
		}

		/**
		 * Returns the name.
		 * @return the name
		 */
		public String getName() {
			return this.link.getName();
		}

		public Element getElement() {
			return this.link.getElement();
		}

		public RunningEntry getLink() {
			return this.link;
		}

		public BlockBox getUser() {
			return this.user;
		}

		@Override
		public String toString() {
			StringBuffer buf = new StringBuffer();
			buf.append(SystemUtils.getClassSimpleName(getClass()));
			buf.append("[");
			buf.append(hashCode());
			buf.append("] type: ");
			switch (this.type) {
			case ADDED:
				buf.append("added");
				break;
			case REMOVED:
				buf.append("removed");
				break;
			case UPDATED:
				buf.append("updated");
				break;
			case USED:
				buf.append("used");
				break;
			case UNUSED:
				buf.append("unused");
				break;
			}
			buf.append(" name: ");
			buf.append(getName());
			buf.append(" node: ");
			buf.append(getElement());
			buf.append("[");
			buf.append(getElement().hashCode());
			buf.append(" ]");
			return buf.toString();
		}
	}

	/**
	 * Returns the map's live values view, so later registry changes show through it, or null when
	 * CollectionUtils.isEmpty judges the map empty.
	 */
	Collection<RunningGroup> getAnchors() {
		return CollectionUtils.isEmpty(anchorsByName) ? null : anchorsByName
				.values();
	}

}
