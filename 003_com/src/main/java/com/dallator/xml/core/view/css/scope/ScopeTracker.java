/*
 * Routes view events for single boxes to the value ranges that registered for them. Each range
 * registers its event handler in three maps keyed by box, one per event kind. registerListeners
 * subscribes one view handler to event types 0, 1 and 2 on the manager's view root; that handler
 * wraps each event in a RangeEvent and passes it to the handlers listed under the event's box and
 * under the null key. Ranges enter and leave the maps through addRange and removeRange, and follow
 * a box change through moveRange.
 */
package com.dallator.xml.core.view.css.scope;

import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.events.PhasedListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * Keeps track of additions, removals, and content changes of ranges.
 */
class ScopeTracker<S extends AbstractScope> {

	private ScopeManager<S> manager;
	/**
	 * One handler instance serves all three event types, so the same object must be passed when
	 * unregistering.
	 */
	private ViewEventHandler listener;
	// key: box, entry: handlers notified when this box is added
	private Map<BlockBox, List<ScopeValue.RangeEventHandler>> addIndex;
	// key: box, entry: handlers notified when this box is removed
	private Map<BlockBox, List<ScopeValue.RangeEventHandler>> removeIndex;
	// key: box, entry: handlers notified when this box changes
	private Map<BlockBox, List<ScopeValue.RangeEventHandler>> changeIndex;

	public ScopeTracker(ScopeManager<S> manager) {
		super();
		this.manager = manager;
		this.listener = new ViewEventHandler();
		this.addIndex = new HashMap<BlockBox, List<ScopeValue.RangeEventHandler>>();
		this.removeIndex = new HashMap<BlockBox, List<ScopeValue.RangeEventHandler>>();
		this.changeIndex = new HashMap<BlockBox, List<ScopeValue.RangeEventHandler>>();
	}

	/**
	 * Does nothing while the manager has no view root; types 0, 1 and 2 are the add, change and
	 * remove events that ViewEventHandler tells apart.
	 */
	void registerListeners() {
		ViewRoot source = this.manager.getViewRoot();
		if (source != null) {
			source.addViewEventListener(0, this.listener, true);
			source.addViewEventListener(1, this.listener, true);
			source.addViewEventListener(2, this.listener, true);
		}
	}

	void unregisterListeners() {
		ViewRoot source = this.manager.getViewRoot();
		if (source != null) {
			source.removeViewEventListener(0, this.listener, true);
			source.removeViewEventListener(1, this.listener, true);
			source.removeViewEventListener(2, this.listener, true);
		}
		// The maps are cleared as well, so after a later registerListeners every range must be
		// added again.
		this.addIndex.clear();
		this.removeIndex.clear();
		this.changeIndex.clear();
	}

	public void addRange(ScopeValue scope) {
		BlockBox box = scope.getBox();
		if (box != null) {
			// A simple range only needs to hear that its own box was removed.
			if (scope.isSimple()) {
				putRange(scope, box, this.removeIndex);
			} else if (scope.isComposite()) {
				putRange(scope, box, this.removeIndex);
				putRange(scope, box, this.changeIndex);
				// Composite ranges also react to changes of their own box and to every change
				// event reported for the view root, which is why they are indexed under the root
				// too.
				putRange(scope, box.getViewRoot(), this.changeIndex);
			}
		}
	}

	public void removeRange(ScopeValue scope) {
		BlockBox box = scope.getBox();
		if (box != null) {
			if (scope.isSimple()) {
				// Removing a range that was never added finds no list or no handler and changes
				// nothing.
				takeRange(scope, box, this.removeIndex);
			} else if (scope.isComposite()) {
				takeRange(scope, box, this.removeIndex);
				takeRange(scope, box, this.changeIndex);
				takeRange(scope, box.getViewRoot(), this.changeIndex);
			}
		}
	}

	// RANGE MOVEMENT

	void moveRange(ScopeValue range, BlockBox oldBox, BlockBox newBox) {
		// The removal entry, and for composite ranges also the change entry, follows the range to
		// its new box. Nothing happens if either box is null.
		if (oldBox != null && newBox != null) {
			// Only the entries under the box move; a composite range's change entry under the view
			// root stays there.
			if (range.isSimple()) {
				relocateRange(range, oldBox, newBox, this.removeIndex);
			} else if (range.isComposite()) {
				relocateRange(range, oldBox, newBox, this.removeIndex);
				relocateRange(range, oldBox, newBox, this.changeIndex);
			}
		}
	}

	// NOTIFY

	private void notifyListeners(List<?> listenList, RangeEvent event) {
		if (listenList != null && !listenList.isEmpty()) {
			for (int i = 0; i < listenList.size(); i++) {
				// Each entry is a range's RangeEventHandler, so the cast holds for lists filled by
				// putRange.
				RangeEventListener listener = (RangeEventListener)listenList.get(i);
				listener.onEvent(event);
			}
		}
	}

	// EVENT LISTENER

	interface RangeEventListener {
		public void onEvent(RangeEvent event);
	}
	
	static class RangeEvent {
		public static final short NONE = 0;
		public static final short ADD = 1;
		public static final short REMOVE = 2;
		public static final short CHANGE = 3;
		private BlockBox box;
		private short type;

		public RangeEvent(short type, BlockBox box) {
			this.type = type;
			this.box = box;
		}

		public short getType() {
			return this.type;
		}

		public BlockBox getBox() {
			return box;
		}

		public String toString() {
			StringBuffer result = new StringBuffer();
			switch (type) {
				case ADD: {
					result.append("add: ");
					break;
				}
				case REMOVE: {
					result.append("rem: ");
					break;
				}
				case CHANGE: {
					result.append("cha: ");
					break;
				}
				default: {
					result.append("???: ");
					break;
				}
			}
			result.append(box);
			return result.toString();
		}
	}

	private class ViewEventHandler implements PhasedListener {
		
		@Override
		public void onEvent(int eventType, BlockBox element) {
			switch (eventType) {
				case 0: {
					RangeEvent event = new RangeEvent(RangeEvent.ADD, element);
					ScopeTracker.this.notifyListeners(addIndex.get(element), event);
					// Handlers stored under the null key receive every event of this type,
					// whichever box it concerns.
					ScopeTracker.this.notifyListeners(addIndex.get(null), event);
					break;
				}
				case 1: {
					RangeEvent event = new RangeEvent(RangeEvent.CHANGE, element);
					ScopeTracker.this.notifyListeners(changeIndex.get(element), event);
					ScopeTracker.this.notifyListeners(changeIndex.get(null), event);
					break;
				}
				case 2: {
					RangeEvent event = new RangeEvent(RangeEvent.REMOVE, element);
					ScopeTracker.this.notifyListeners(removeIndex.get(element), event);
					ScopeTracker.this.notifyListeners(removeIndex.get(null), event);
					break;
				}
				default: {
					break;
				}
			}
		}
	}

	// INTERNALS

	private boolean putRange(ScopeValue range, BlockBox box, Map<BlockBox, List<ScopeValue.RangeEventHandler>> index) {
		List<ScopeValue.RangeEventHandler> rangeList = index.get(box);
		if (rangeList == null) {
			rangeList = new ArrayList<ScopeValue.RangeEventHandler>();
			index.put(box, rangeList);
		}
		// Duplicates are allowed: adding the same range twice stores its handler twice, and two
		// removals are needed to take it out.
		return rangeList.add(range.getEventHandler());
	}

	private boolean takeRange(ScopeValue range, BlockBox box, Map<BlockBox, List<ScopeValue.RangeEventHandler>> index) {
		boolean result = false;
		List<ScopeValue.RangeEventHandler> rangeList = index.get(box);
		if (rangeList == null) {
			return result;
		}
		// Removes one occurrence, matched through the handler's equals; an emptied list is dropped
		// so the maps keep no empty entries.
		result = rangeList.remove(range.getEventHandler());
		if (rangeList.isEmpty()) {
			index.remove(box);
		}
		return result;
	}

	private boolean relocateRange(ScopeValue range, BlockBox oldBox, BlockBox newBox, Map<BlockBox, List<ScopeValue.RangeEventHandler>> index) {
		boolean result = false;
		// The handler is put under the new box only if it was found under the old one; otherwise
		// the map is left unchanged and false is returned.
		if (takeRange(range, oldBox, index)) {
			result = putRange(range, newBox, index);
		}
		return result;
	}
}
