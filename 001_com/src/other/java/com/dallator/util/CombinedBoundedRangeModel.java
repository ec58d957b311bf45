/*
 * Maps the progress of a super model onto this model's own minimum..maximum range, with an
 * optional sub model refining the position inside the super model's current extent. A change in
 * either child reaches CombinedChangeListener, which calls update. update first runs recalculate
 * to derive value and extent, then fireStateChanged notifies listeners, but only if something
 * changed and no adjustment is in progress. Value and extent are always derived; only the bounds
 * can be set.
 */
package com.dallator.util;

import java.util.ArrayList;
import java.util.List;

import javax.swing.BoundedRangeModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A combined bounded range model. This model aggregates two bounded range models, called super range and sub range.
 */
public class CombinedBoundedRangeModel
	implements BoundedRangeModel {

	/** super range */
	private BoundedRangeModel superModel;
	/** sub range */
	private BoundedRangeModel subModel;

	private int value = 0;
	private int extent = 1;
	private int minimum = 0;
	private int maximum = 100;
	private boolean valueIsAdjusting = false;
	/**
	 * Set whenever the bounds, value or extent change and cleared after notifying, so a
	 * recalculation that changes nothing stays silent.
	 */
	private boolean rangeChanged = false;

	private List listeners = null;
	private ChangeListener childListener = new CombinedChangeListener();

	/**
	 * Created on the first notification and reused afterwards; until then it is null, which makes
	 * fireStateChanged create it.
	 */
	private transient ChangeEvent changeEvent;

	public CombinedBoundedRangeModel() {
		this.superModel = null;
		this.subModel = null;
	}

	public CombinedBoundedRangeModel(
		int minimum,
		int maximum) {
		this();
		setRangeProperties(minimum, maximum, false);
	}

	public CombinedBoundedRangeModel(
		int minimum,
		int maximum,
		BoundedRangeModel superModel) {
		this(superModel);
		setRangeProperties(minimum, maximum, false);
	}

	public CombinedBoundedRangeModel(BoundedRangeModel superModel) {
		setSuperBoundedRangeModel(superModel);
	}

	public BoundedRangeModel getSuperBoundedRangeModel() {
		return this.superModel;
	}

	public void setSuperBoundedRangeModel(BoundedRangeModel superRange) {
		// Moves the shared child listener from the old model to the new one, so only the current
		// model drives updates.
		if (superRange != this.superModel) {
			if (this.superModel != null) {
				this.superModel.removeChangeListener(this.childListener);
			}
			this.superModel = superRange;
			if (this.superModel != null) {
				this.superModel.addChangeListener(this.childListener);
			}
			update(this.changeEvent);
		}
	}

	public BoundedRangeModel getSubBoundedRangeModel() {
		return this.subModel;
	}

	public void setSubBoundedRangeModel(BoundedRangeModel subRange) {
		if (subRange != this.subModel) {
			if (this.subModel != null) {
				this.subModel.removeChangeListener(this.childListener);
			}
			this.subModel = subRange;
			if (this.subModel != null) {
				this.subModel.addChangeListener(this.childListener);
			}
			update(this.changeEvent);
		}
	}

	public int getValue() {
		return this.value;
	}

	public int getExtent() {
		return this.extent;
	}

	public int getMinimum() {
		return this.minimum;
	}

	public int getMaximum() {
		return this.maximum;
	}

	public boolean getValueIsAdjusting() {
		return this.valueIsAdjusting;
	}

	public void setValue(int value) {
		throw new UnsupportedOperationException(
			"value manipulation operation not supported.");
	}

	public void setExtent(int extent) {
		throw new UnsupportedOperationException(
			"extend manipulation operation not supported.");
	}

	public void setMinimum(int minimum) {
		// Raises the maximum to the new minimum if needed, so the range never inverts.
		setRangeProperties(minimum, Math.max(minimum, this.maximum), this.valueIsAdjusting);
	}

	public void setMaximum(int maximum) {
		setRangeProperties(Math.min(maximum, this.minimum), maximum, this.valueIsAdjusting);
	}

	public void setRangeProperties(int value, int extent, int min, int max, boolean adjusting) {
		// value and extent are ignored because they are derived.
		setRangeProperties(min, max, adjusting);
	}

	public void setRangeProperties(int minimum, int maximum, boolean adjusting) {
		// A minimum above the maximum is lowered to the maximum.
		if (minimum > maximum) {
			minimum = maximum;
		}
		if (minimum != this.minimum) {
			this.minimum = minimum;
			this.rangeChanged = true;
		}
		if (maximum != this.maximum) {
			this.maximum = maximum;
			this.rangeChanged = true;
		}
		// Set before update, so while it is true the notification is held back.
		this.valueIsAdjusting = adjusting;
		update(this.changeEvent);
	}

	public void setValueIsAdjusting(boolean b) {
		if (this.valueIsAdjusting != b) {
			this.valueIsAdjusting = b;
			// Clearing the flag fires any change that was held back in the meantime.
			fireStateChanged(this.changeEvent);
		}
	}

	private void recalculate(){
		assert this.minimum <= this.maximum;
		if (this.superModel == null) {
			// With no super model, the value resets to the minimum with extent 1, shrunk to fit
			// when the range is narrower than that.
			if ((this.value != this.minimum) || (this.extent >= 1) || (this.value + this.extent > this.maximum)) {
				this.value = this.minimum;
				this.extent = 1;
				if (this.value + this.extent > this.maximum) {
					this.extent = this.maximum - this.value;
				}
				this.rangeChanged = true;
			}
		}
		else {
			int superMin = this.superModel.getMinimum();
			int relValue = this.superModel.getValue() - superMin;
			double relMax = this.superModel.getMaximum() - superMin;
			// A super model at or past its end, or with an empty range, maps to full: value at the
			// maximum and extent 0.
			if (relValue >= relMax || relMax <= 0) {
				if (this.value != this.maximum || this.extent != 0) {
					this.value = this.maximum;
					this.extent = 0;
					this.rangeChanged = true;
				}
				return;
			}
			assert relMax > 0;
			// Turns the super model's value and extent into fractions of its range.
			double relativeValue = relValue / relMax;
			double relativeExtent = this.superModel.getExtent() / relMax;
			if (this.subModel != null) {
				int subMin = this.subModel.getMinimum();
				double max = this.subModel.getMaximum() - subMin;
				if (max != 0) {
					assert max > 0;
					// The sub model places the value inside the super extent. Super value 2 of
					// 0..10 with extent 3 gives 0.2 and 0.3; sub value 5 of 0..10 then adds
					// 0.5*0.3, giving 0.35.
					relativeValue =
						relativeValue
							+ (this.subModel.getValue() - subMin) / max * relativeExtent;
					// The sub model's extent scales the extent in the same way.
					relativeExtent *= this.subModel.getExtent() / max;
				}
			}
			// With the fraction 0.35 and range 0..100, the value is 35; floor keeps progress from
			// rounding up early.
			int newValue = Math.min((int)Math.floor(relativeValue * (this.maximum - this.minimum)) + this.minimum,
				this.maximum);
			// The extent is at least 1 until the value is full and 0 at the maximum; it is then
			// trimmed so value plus extent stays within the maximum.
			int newExtent = (newValue < this.maximum) ? Math.max(1,
				(int)Math.round(relativeExtent * (this.maximum - this.minimum))) : 0;
			if ((newValue + newExtent > this.maximum)) {
				newExtent = this.maximum - newValue;
			}
			if (this.value != newValue || this.extent != newExtent) {
				this.value = newValue;
				this.extent = newExtent;
				this.rangeChanged = true;
			}
		}
		assert this.minimum <= this.value;
		assert this.extent >= 0;
		assert this.value + this.extent <= this.maximum;
	}

	void update(ChangeEvent e) {
		recalculate();
		fireStateChanged(e);
	}

	private void fireStateChanged(ChangeEvent e) {
		// Returning early while adjusting leaves rangeChanged set, so the pending change fires
		// later.
		if (!this.rangeChanged || this.valueIsAdjusting)
			return;
		if (this.listeners != null) {
			if (!this.listeners.isEmpty()) {
				// A snapshot lets listeners register or remove themselves during the loop.
				Object[] contents = this.listeners.toArray();
				if (e == null) {
					if (this.changeEvent == null) {
						this.changeEvent = new ChangeEvent(this);
					}
					e = this.changeEvent;
				}
				for (int i = 0; i < contents.length; i++) {
					((ChangeListener)contents[i]).stateChanged(e);
				}
			}
			else {
				// An emptied listener list is dropped back to null.
				this.listeners = null;
			}
		}
		this.rangeChanged = false;
	}

	public void addChangeListener(ChangeListener l) {
		if (l != null) {
			if (this.listeners == null) {
				this.listeners = new ArrayList();
			}
			if (!this.listeners.contains(l)) {
				this.listeners.add(l);
			}
		}
	}

	public void removeChangeListener(ChangeListener l) {
		if (l != null && this.listeners != null) {
			this.listeners.remove(l);
		}
	}

	public String toString() {
		StringBuffer sb = new StringBuffer("CombinedBoundedRangeModel[value=").append(getValue());
		sb.append(", extend=").append(getExtent());
		sb.append(", min=").append(getMinimum());
		sb.append(", max=").append(getMaximum());
		sb.append(", adj=").append(getValueIsAdjusting()).append(']');
		return sb.toString();
	}

	private class CombinedChangeListener
		implements ChangeListener{

		public void stateChanged(ChangeEvent e) {
			// A change in either child triggers a recalculation, and the child's event is passed
			// on to this model's listeners.
			update(e);
		}
	}

}
