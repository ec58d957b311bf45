package com.dallator.util;

import java.util.ArrayList;
import java.util.List;

import javax.swing.BoundedRangeModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * An implementation of the Swing BoundedRangeModel that combines existing
 * models into a new range model. Value and extent cannot be set directly;
 * they are derived from the controlling models and mapped onto the own
 * minimum and maximum of this model.
 * <br/><br/>
 * There are two models controlling this model:
 * <ul>
 * <li>A <b>primary model</b>. Its value and extent, as fractions of its
 *     range, determine value and extent of this model.
 * <li>A <b>secondary model</b>. Its value and extent, as fractions of its
 *     range, narrow the part given by the primary extent.
 * </ul>
 */
public class CombinedBoundedRangeModel implements BoundedRangeModel {

  /**
   * Internal class used for delegating changes of the models to the overall
   * calculations.
   */
  private class ChangeRelay implements ChangeListener {
    public ChangeRelay() {
    }

    /**
     * {@inheritDoc}
     */
    public void stateChanged(ChangeEvent ce) {
      recalculateAndNotify(ce);
    }

  }

  private BoundedRangeModel primaryModel;
  private BoundedRangeModel secondaryModel;

  private int value = 0;
  private int extent = 1;
  private int minimum = 0;
  private int maximum = 100;

  private boolean valueIsAdjusting = false;
  private boolean dirty = false;
  
  private List listeners = null;

  private ChangeListener relay = new ChangeRelay();
  private transient ChangeEvent changeEvent;

  /**
   * Constructs a new model with default values.
   */
  public CombinedBoundedRangeModel() {
    primaryModel = null;
    secondaryModel = null;
  }

  /**
   * Constructs a new model with the given boundaries.
   * 
   * @param minimum The minimum of the range.
   * @param maximum The maximum of the range.
   */
  public CombinedBoundedRangeModel(int minimum, int maximum) {
    this();
    updateRange(minimum, maximum, false);
  }

  /**
   * Constructs a new model, combined with the given model, using the
   * given boundaries.
   * 
   * @param minimum The minimum of the range.
   * @param maximum The maximum of the range.
   * @param model A primary model to use.
   */
  public CombinedBoundedRangeModel(int minimum, int maximum, BoundedRangeModel model) {
    this(model);
    updateRange(minimum, maximum, false);
  }

  /**
   * Constructs a new model, combined with the given model initially.
   * 
   * @param model the primary model to use.
   */
  public CombinedBoundedRangeModel(BoundedRangeModel model) {
    setPrimaryModel(model);
  }

  /**
   * Returns the primary range model.
   * 
   * @return the primary range model.
   */
  public BoundedRangeModel getPrimaryModel() {
    return primaryModel;
  }

  /**
   * Sets the primary range model.
   * 
   * @param model The primary range model.
   */
  public void setPrimaryModel(BoundedRangeModel model) {
    if (model != this.primaryModel) {
      if (this.primaryModel != null) {
        this.primaryModel.removeChangeListener(relay);
      }
      this.primaryModel = model;
      if (this.primaryModel != null) {
        this.primaryModel.addChangeListener(relay);
      }
      // Passes the shared event field, which can still be null; notifyListeners then creates it on
      // first use.
      this.recalculateAndNotify(changeEvent);
    }
  }

  /**
   * Returns the secondary range model.
   * 
   * @return the secondary range model.
   */
  public BoundedRangeModel getSecondaryModel() {
    return secondaryModel;
  }

  /**
   * Sets the secondary range model.
   * 
   * @param model The secondary range model.
   */
  public void setSecondaryModel(BoundedRangeModel model) {
    if (model != this.secondaryModel) {
      if (this.secondaryModel != null) {
        this.secondaryModel.removeChangeListener(relay);
      }
      this.secondaryModel = model;
      if (this.secondaryModel != null) {
        this.secondaryModel.addChangeListener(relay);
      }
      this.recalculateAndNotify(changeEvent);
    }
  }

  /**
   * {@inheritDoc}
   */
  public int getValue() {
    return value;
  }

  /**
   * {@inheritDoc}
   */
  public int getExtent() {
    return extent;
  }

  /**
   * {@inheritDoc}
   */
  public int getMinimum() {
    return minimum;
  }

  /**
   * {@inheritDoc}
   */
  public int getMaximum() {
    return maximum;
  }

  /**
   * {@inheritDoc}
   */
  public boolean getValueIsAdjusting() {
    return valueIsAdjusting;
  }

  /**
   * {@inheritDoc}
   * It is not allowed to call the method, because the value is derived
   * from the controlling models.
   */
  public void setValue(int n) {
    throw new UnsupportedOperationException("value manipulation operation not supported.");
  }

  /**
   * {@inheritDoc}
   * It is not allowed to call the method, because the extent is derived
   * from the controlling models.
   */
  public void setExtent(int n) {
    throw new UnsupportedOperationException("extend manipulation operation not supported.");
  }

  /**
   * {@inheritDoc}
   * The maximum is raised to the new minimum if needed; value and extent
   * are recalculated.
   */
  public void setMinimum(int n) {
    // The arguments are (min, max). When n exceeds the current maximum, both bounds become n.
    updateRange(n, Math.max(n, this.maximum), this.valueIsAdjusting);
  }

  /**
   * {@inheritDoc}
   * The minimum is lowered to the new maximum if needed; value and extent
   * are recalculated.
   */
  public void setMaximum(int n) {
    // Lowers the minimum to n when n is below it. Note this keeps min(n, minimum), so a raised
    // maximum leaves the minimum untouched.
    updateRange(Math.min(n, this.minimum), n, this.valueIsAdjusting);
  }

  /**
   * {@inheritDoc}
   * Only minimum, maximum and the adjusting flag are taken; value and extent
   * are recalculated from the controlling models.
   */
  public void setRangeProperties(int value, int extent, int min, int max, boolean adjusting) {
    updateRange(min, max, adjusting);
  }

  /**
   * Sets the range of this model and recalculates value and extent.
   * A minimum greater than the maximum is reduced to the maximum.
   * 
   * @param newMinimum The new minimum of the range.
   * @param newMaximum The new maximum of the range.
   * @param adjusting Flag, if an adjustment process of the model has been started. 
   */
  public void updateRange(int newMinimum, int newMaximum, boolean adjusting) {
    if (newMinimum > newMaximum) {
      newMinimum = newMaximum;
    }
    if (newMinimum != this.minimum) {
      this.minimum = newMinimum;
      this.dirty = true;
    }
    if (newMaximum != this.maximum) {
      this.maximum = newMaximum;
      this.dirty = true;
    }
    this.valueIsAdjusting = adjusting;
    recalculateAndNotify(changeEvent);
  }

  /**
   * {@inheritDoc}
   * Pending changes are reported to the listeners once the adjustment ends.
   */
  public void setValueIsAdjusting(boolean b) {
    if (this.valueIsAdjusting != b) {
      this.valueIsAdjusting = b;
      notifyListeners(changeEvent);
    }
  }

  /**
   * Recalculates value and extent of this model. The value and extent of the
   * primary model, as fractions of its range, are narrowed by the value and
   * extent of the secondary model within the primary extent, and the result
   * is mapped onto the minimum and maximum of this model.
   * Without a primary model, the value is reset to the minimum.
   */
  private void recalculate() {
    assert minimum <= maximum;
    if (primaryModel == null) {
      // Without a primary model the value sits at minimum with extent 1, shrunk to 0 when minimum
      // equals maximum.
      if (value != minimum || extent >= 1 || value + extent > maximum) {
        value = minimum;
        extent = 1;
        if (value + extent > maximum) {
          extent = maximum - value;
        }
        dirty = true;
      }
    }
    else {
      
      int min = primaryModel.getMinimum();
      int val = primaryModel.getValue() - min;
      double range = primaryModel.getMaximum() - min;
      
      // Stop, if we are on the top or nothing to scroll for
      if ((val >= range) || (min >= range)) {
        if (value != maximum || this.extent != 0) {
          this.value = maximum;
          this.extent = 0;
          dirty = true;
        }
      }
      else {
        assert range > 0.0;

        // Example: primary 0..100 with value 25 and extent 50 gives start 0.25 and extent 0.5; on
        // 0..200 that maps to value 50 and extent 100.
        double startFraction = val / range;
        double extentFraction = primaryModel.getExtent() / range;
  
        if (secondaryModel != null) {
  
          min = secondaryModel.getMinimum();
          range = secondaryModel.getMaximum() - min;
          // A secondary model with a zero-width range is ignored, which avoids division by zero.
          if (range != 0) {
            assert range > 0.0;
  
            // The secondary position narrows within the primary extent. For instance, a secondary
            // value at half its range adds 0.5 × 0.5 = 0.25 to the start.
            startFraction += (secondaryModel.getValue() - min) / range * extentFraction;
            extentFraction *= secondaryModel.getExtent() / range;
          }
        }
        // floor keeps the value from rounding past the start. A nonzero extent is at least 1 so
        // the thumb stays visible, and extent is clipped so value + extent never exceeds maximum.
        int value = Math.min((int)Math.floor(startFraction * (maximum - minimum)) + minimum, maximum);
        int extent = value < maximum ? Math.max(1, (int)Math.round(extentFraction * (maximum - minimum))) : 0;
        if (value + extent > maximum) {
          extent = maximum - value;
        }
  
        if (this.value != value || this.extent != extent) {
          this.value = value;
          this.extent = extent;
          dirty = true;
        }
      }
    }
    assert minimum <= value;
    assert extent >= 0;
    assert value + extent <= maximum;
  }

  /**
   * Recalculate and notify the listeners.
   * 
   * @param ce The change event to propagate, or null.
   */
  void recalculateAndNotify(ChangeEvent ce) {
    recalculate();
    notifyListeners(ce);
  }

  /**
   * If a modification is detected, i.e. dirty flag has been set and
   * the model not in a within-adjustment state, the registered listeners
   * will be notified.
   * 
   * @param ce The optional ChangeEvent to propagate.
   */
  private void notifyListeners(ChangeEvent ce) {
    // Notification is held back while adjusting; dirty stays set, so setValueIsAdjusting(false)
    // delivers it later.
    if (dirty && !valueIsAdjusting) {
      if (listeners != null) {
        if (!listeners.isEmpty()) {
          // Iterates over a copy, so listeners may add or remove listeners during the callback.
          Object[] l = listeners.toArray();
          if (ce == null) {
            if (changeEvent == null) {
              changeEvent = new ChangeEvent(this);
            }
            ce = changeEvent;
          }
          for (int i = 0; i<l.length; i++) {
            ((ChangeListener)l[i]).stateChanged(ce);
          }
        }
        else {
          // An emptied list is dropped, so later checks can take the null fast path.
          this.listeners = null;
        }
      }
      dirty = false;
    }
  }

  /**
   * {@inheritDoc}
   */
  public void addChangeListener(ChangeListener l) {
    if (l != null) {
      if (listeners == null) {
        listeners = new ArrayList();
      }
      if (!listeners.contains(l)) {
        listeners.add(l);
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  public void removeChangeListener(ChangeListener l) {
    if (l != null && listeners != null) {
      listeners.remove(l);
    }
  }

  /**
   * Creates a debug string.
   * 
   * @return The debug string for this model.
   */
  public String toString() {
    StringBuffer result = new StringBuffer("CombinedBoundedRangeModel[value=").append(getValue());
    result.append(", extend=").append(getExtent());
    result.append(", min=").append(getMinimum());
    result.append(", max=").append(getMaximum());
    result.append(", adj=").append(getValueIsAdjusting()).append(']');
    return result.toString();
  }

}
