package com.dallator.xml.core.view.css.scope;

import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.PageBox;
import com.dallator.xml.core.view.css.events.PhasedListener;

public abstract class ScopeValue<O> implements Comparable<ScopeValue<O>>, PhasedListener {

	/**
	 * The ValueRangeList, this ValueRange is registered with.
	 */
	protected ValueRangeList rangeList = null;

	/**
	 * The BlockBox, which starts this Range.
	 */
	private BlockBox box = null;
	private PageBox pageBox = null;

	private AbstractScope<ScopeValue<O>, O> scope = null;

	private boolean attached = false;

	protected O initial;

	protected O value;

	/** The value before the last change of {@link #value}. */
	protected O previousValue;

	/** The value computed for this point of the chain, and the one computed before it. */
	protected O result;
	protected O previousResult;

	/** The value that ends the range of this value; null at the end of the list. */
	private ScopeValue<O> next = null;
	private boolean rangeChanged = false;

	private RangeEventHandler eventHandler;

	/**
	 * box must be non-null. Its page box is captured here, and isInPageBox compares it with the
	 * box's current page box.
	 */
	protected ScopeValue(BlockBox box, O initial) {
		this.box = box;
		this.initial = initial;
		this.value = initial;
		this.previousValue = initial;
		this.pageBox = box.getPageBox();
		this.eventHandler = new RangeEventHandler();
	}

	protected ScopeValue(BlockBox box) {
		this(box, null);
	}

	void registerWithIndex() {
		// Requires the range list to be set. Otherwise findScope returns null and this throws. A
		// scope gets its manager after its constructor has added the start value.
		ScopeManager manager = this.findScope().getManager();
		ScopeTracker tracker = manager != null ? manager.getScopeTracker() : null;
		if (tracker != null) {
			tracker.addRange(this);
		}
	}

	void unregisterFromIndex() {
		ScopeManager manager = this.findScope().getManager();
		ScopeTracker tracker = manager != null ? manager.getScopeTracker() : null;
		if (tracker != null) {
			tracker.removeRange(this);
		}
	}

	/**
	 * Answers whether this range is an active end of scope.
	 * 
	 * @return <code>true</code> if this range is an active end of scope, othwerwise <code>false</code>
	 */
	public abstract boolean isActive();

	/* **********************************************************************************
	 *
	 * states and states changing
	 *
	 */

	public boolean isSimple() {
		return false;
	}

	public boolean isComposite() {
		return false;
	}

	public boolean isInPageBox() {
		return this.isOnPageBox(this.box.getPageBox());
	}

	protected boolean isOnPageBox(PageBox index) {
		return this.pageBox == index;
	}

	protected void setPageBox(PageBox index, boolean verify) {
		this.pageBox = index;
		if (verify && this.rangeList != null) {
			this.rangeList.notifyChange(this, true);
		}
	}

	@Override
	public void onEvent(int eventType, BlockBox target) {
		// Types 0 to 2 match the tracker's add, change and remove. Types 3 and 4 arrive only
		// through this listener path.
		switch (eventType) {
			case 0: {
				this.onAdded(target);
				break;
			}
			case 1: {
				this.onChanged(target);
				break;
			}
			case 2: {
				this.onRemoved(target);
				break;
			}
			case 3: {
				this.onStructureChanged();
				break;
			}
			case 4: {
				this.onReset();
				break;
			}
			default: {
				break;
			}
		}
	}

	// EVENT HANDLER

	protected void onAdded(BlockBox added) {}

	protected abstract void onChanged(BlockBox changed);

	protected void onRemoved(BlockBox removed) {
		// Only removal of the range's own start box detaches it. That removal also unregisters it
		// from the tracker.
		if (removed == this.box && this.rangeList != null) {
			this.rangeList.remove(this);
		}
	}

	protected void onReset() {}

	protected void onStructureChanged() {}

	<V extends ScopeValue<O>> void setRangeList(ValueRangeList<V, O> list) {
		this.rangeList = list;
	}

	protected void fireChange(ScopeValue other, boolean update) {
		// Unmodified values never queue a change. update is passed on as the notify flag.
		if (this.rangeList != null && this.isModified()) {
			this.rangeList.notifyChange(this, other, update);
		}
	}

	public abstract void refresh();

	/**
	 * Links this value to the value that ends its range. With <code>inherit</code> the next value
	 * is recomputed from this one.
	 */
	public void setNext(ScopeValue next, boolean inherit) {
		this.rangeChanged = next != this.next;
		this.next = next;
		if (inherit && next != null) {
			next.refresh();
		}
	}

	/**
	 * The value computed at this point of the chain; its own value while nothing was computed.
	 */
	public O getResult() {
		return this.result != null ? this.result : this.value;
	}

	public boolean isValueChanged() {
		return !java.util.Objects.equals(this.previousValue, this.value) || !java.util.Objects.equals(this.previousResult, getResult());
	}

	public boolean isRangeChanged() {
		return this.rangeChanged;
	}

	public boolean isCalculated() {
		return false;
	}

	public boolean isSpecified() {
		return false;
	}

	public boolean isPersistent() {
		return false;
	}

	public boolean hasNoUsers() {
		return false;
	}

	/**
	 * Returns if this {@link ScopeValue} has a changed value.
	 * 
	 * @return <b>true</b> if this {@link ScopeValue} is modified/has a changed value.
	 */
	public final boolean isModified() {
		// value must be non-null.
		return (!this.value.equals(this.initial));
	}

	/**
	 * The Box, where this value range starts. 
	 * @return BlockBox
	 */
	public BlockBox getBox() {
		return this.box;
	}

	/**
	 * Returns the value of this {@link ScopeValue}. 
	 * 
	 * @return O 
	 */
	public O getValue() {
		O value;
		AbstractScope scope = this.getScope();
		// The owning scope's current value takes precedence over this range's own value. Without a
		// scope, this range's own value is returned.
		if (scope != null) {
			value = (O)scope.getValue();
		} else {
			value = this.value;
		}
		return value;
	}
	
	/**
	 * Returns the owning {@link AbstractScope} for this {@link ScopeValue}.
	 * This might return <b>null</b>.
	 * 
	 * @return {@link AbstractScope}
	 */
	public AbstractScope<ScopeValue<O>, O> getScope() {
		return this.scope;
	}

	public AbstractScope<ScopeValue<O>, O> findScope() {
		AbstractScope<ScopeValue<O>,O> scope = null;
		if (this.rangeList == null) {
			scope = null;
		} else {
			scope = this.rangeList.getScope();
		}
		return scope;
	}

	public RangeEventHandler getEventHandler() {
		return this.eventHandler;
	}

	// ATTACHED STATE

	boolean isAttached() {
		return attached;
	}

	void setAttached(boolean value) {
		attached = value;
	}

	/* **********************************************************************************
	 *
	 * classic methods
	 *
	 */

	public boolean equals(Object obj) {
		boolean result = false;
		// Values are equal only for the same concrete class, an equal start box and equal values.
		if (obj.getClass() == this.getClass()) {
			ScopeValue test = (ScopeValue)obj;
			result = this.box.equals(test.getBox());
			if (result) {
				result = this.getValue().equals(test.getValue());
			}
		}
		return result;
	}

	public int compareTo(ScopeValue<O> other) {
		// Orders by start box alone, so two values on one box compare as 0 even when equals is
		// false.
		return ValueRangeList.compareBoxes(this.box, other.box);
	}

	public String toString() {
		StringBuffer result = new StringBuffer();
		result.append("ValueRange [");
		result.append(this.getClass().getName().replaceFirst(this.getClass().getPackage().getName() + ".", ""));
		result.append(" - ");
		result.append(this.hashCode());
		result.append("]: ");
		result.append("range start[");
		result.append(this.isUnderViewRoot());
		result.append("]: ");
		result.append(this.box);
		return result.toString();
	}

	protected boolean isUnderViewRoot() {
		boolean result = true;
		BlockBox item = null;
		BlockBox parent = this.box;
		if (parent == null) {
			return false;
		}
		// Walks up to the topmost ancestor. The result is true only if that ancestor is the view
		// root.
		do {
			item = parent;
			parent = item.getParent();
		}
		while (parent != null);
		result = item.isViewRoot();
		return result;
	}

	class RangeEventHandler implements ScopeTracker.RangeEventListener {

		public void onEvent(ScopeTracker.RangeEvent event) {
			BlockBox box = event.getBox();
			switch (event.getType()) {
				case ScopeTracker.RangeEvent.ADD: {
					ScopeValue.this.onAdded(box);
					break;
				}
				case ScopeTracker.RangeEvent.REMOVE: {
					ScopeValue.this.onRemoved(box);
					break;
				}
				case ScopeTracker.RangeEvent.CHANGE: {
					ScopeValue.this.onChanged(box);
					break;
				}
				default: {
					break;
				}
			}
		}
	}

}
