/*
 * Exposes a read-only BoundedRangeModel whose value and extent are derived from a source value
 * model, optionally narrowed by an extent model, and scaled onto this model's own
 * minimum..maximum. Source changes reach onModelChanged through one shared relay listener, which
 * recomputes and then notifies this model's listeners. The changed flag holds movement since the
 * last notification, so changes held back while valueIsAdjusting is true go out once it is reset.
 * setValue and setExtent throw, so only the bounds and the adjusting flag can be set directly.
 */
package com.dallator.util;

import java.util.ArrayList;
import java.util.List;

import javax.swing.BoundedRangeModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class CombinedBoundedRangeModel implements BoundedRangeModel {
    // INSTANCE FIELDS
    private BoundedRangeModel valueModel;
    /**
     * Optional; when set, its relative position and extent select a part of the value model's
     * extent window.
     */
    private BoundedRangeModel extentModel;
    private int value = 0;
    private int extent = 1;
    private int minimum = 0;
    private int maximum = 100;
    private boolean valueIsAdjusting = false;
    /**
     * Cleared only when fireStateChanged gets past its early return, including when no listener is
     * registered.
     */
    private boolean changed = false;
    private List listeners = null;
    private ChangeListener relay = new ModelChangeRelay();
    private transient ChangeEvent changeEvent;

    public CombinedBoundedRangeModel() {
        this.valueModel = null;
        this.extentModel = null;
    }

    public CombinedBoundedRangeModel(int minimum, int maximum) {
        this();
        setBounds(minimum, maximum, false);
    }

    public CombinedBoundedRangeModel(int minimum, int maximum, BoundedRangeModel valueModel) {
        this(valueModel);
        setBounds(minimum, maximum, false);
    }

    public CombinedBoundedRangeModel(BoundedRangeModel valueModel) {
        setValueModel(valueModel);
    }

    // PROPERTY ACCESS

    public BoundedRangeModel getValueModel() {
        return valueModel;
    }

    public void setValueModel(BoundedRangeModel valueModel) {
        if (valueModel!=this.valueModel) {
            if (this.valueModel!=null) this.valueModel.removeChangeListener(relay);
            this.valueModel = valueModel;
            if (this.valueModel!=null) this.valueModel.addChangeListener(relay);
            onModelChanged(changeEvent);
        }
    }

    public BoundedRangeModel getExtentModel() {
        return extentModel;
    }

    public void setExtentModel(BoundedRangeModel extentModel) {
        if (extentModel!=this.extentModel) {
            if (this.extentModel!=null) this.extentModel.removeChangeListener(relay);
            this.extentModel = extentModel;
            if (this.extentModel!=null) this.extentModel.addChangeListener(relay);
            onModelChanged(changeEvent);
        }
    }

    @Override
    public int getValue() {
        return value;
    }

    @Override
    public int getExtent() {
        return extent;
    }

    @Override
    public int getMinimum() {
        return minimum;
    }

    @Override
    public int getMaximum() {
        return maximum;
    }

    @Override
    public boolean getValueIsAdjusting() {
        return valueIsAdjusting;
    }

    @Override
    public void setValue(int n) {
        throw new UnsupportedOperationException("value manipulation operation not supported.");
    }

    @Override
    public void setExtent(int n) {
        throw new UnsupportedOperationException("extend manipulation operation not supported.");
    }

    @Override
    public void setMinimum(int n) {
        // Raises the maximum along with the minimum when needed: with min 0 and max 100,
        // setMinimum(150) gives bounds 150..150.
        setBounds(n, Math.max(n, maximum), valueIsAdjusting);
    }

    @Override
    public void setMaximum(int n) {
        setBounds(Math.min(n, minimum), n, valueIsAdjusting);
    }

    @Override
    public void setRangeProperties(int n, int n1, int n2, int n3, boolean b) {
        // Value and extent arguments are ignored because both are derived; only the bounds and the
        // adjusting flag apply.
        setBounds(n2, n3, b);
    }

    public void setBounds(int n, int n1, boolean b) {
        // An inverted pair collapses onto the maximum: setBounds(50, 20, false) leaves min and max
        // both at 20.
        if (n > n1) n = n1;
        if (n != minimum) {
            minimum = n;
            changed = true;
        }
        if (n1 != maximum) {
            maximum = n1;
            changed = true;
        }
        valueIsAdjusting = b;
        onModelChanged(changeEvent);
    }

    @Override
    public void setValueIsAdjusting(boolean b) {
        if (valueIsAdjusting!=b) {
            valueIsAdjusting = b;
            fireStateChanged(changeEvent);
        }
    }
    // IMPLEMENTATION

    // maps the relative position of the value model (refined by the extent model) onto this model's range
    private void recompute() {
        // Without a source the value rests at the minimum with extent 1, trimmed when the range is
        // narrower, e.g. min = max = 5 gives extent 0.
        if (valueModel == null) {
            if (this.value!=this.minimum || this.extent>=1 || this.value+this.extent>this.maximum) {
                this.value = minimum;
                this.extent = 1;
                if (this.value+this.extent>this.maximum) this.extent=this.maximum-this.value;
                changed = true;
            }
        } else {
            int min = valueModel.getMinimum();
            int d = valueModel.getValue()-min;
            double l = valueModel.getMaximum()-min;
            // A source value at or past its maximum, or an empty or inverted source range, pins
            // this model at its maximum with zero extent.
            if (d>=l || l<=0) {
                if (this.value!=this.maximum || this.extent!=0) {
                    this.value = this.maximum;
                    this.extent = 0;
                    changed = true;
                }
            } else {
                double p = d/l;
                double e = valueModel.getExtent()/l;
                if (extentModel != null) {
                    min = extentModel.getMinimum();
                    l = extentModel.getMaximum()-min;
                    if (l!=0) {
                        // The extent model shifts the position within the value model's extent
                        // window and shrinks the extent by its own fraction; the zero-span check
                        // avoids dividing by zero.
                        p += ((extentModel.getValue()-min)/l)*e;
                        e *= (extentModel.getExtent()/l);
                    }
                }
                // Example: source 0..200 with value 50 and extent 20 gives p 0.25 and e 0.1, so
                // this range 0..100 gets value 25 and extent 10; an extent model 0..10 with value
                // 0 and extent 5 keeps value 25 and halves the extent to 5.
                int pixelVal = Math.min((int)Math.floor(p*(this.maximum-this.minimum))+this.minimum, this.maximum);
                // Extent is at least 1 unless the value sits on the maximum, where it is 0; the
                // next line trims it so value plus extent never passes the maximum.
                int pixelExt = pixelVal<this.maximum ? Math.max(1, (int)Math.round(e*(this.maximum-this.minimum))) : 0;
                if (pixelVal+pixelExt > this.maximum) pixelExt=this.maximum-pixelVal;
                if (this.value!=pixelVal || this.extent!=pixelExt) {
                    this.value = pixelVal;
                    this.extent = pixelExt;
                    changed = true;
                }
            }
        }
    }

    /**
     * Receives the source model's own event from the relay, so listeners may get an event whose
     * source is the inner model rather than this one.
     */
    void onModelChanged(ChangeEvent e) {
        recompute();
        fireStateChanged(e);
    }
    // HELPER

    private void fireStateChanged(ChangeEvent e) {
        if (!changed || valueIsAdjusting) return;

        if (listeners!=null) {
            if (listeners.isEmpty()) {
                listeners = null;
            } else {
                // Snapshot so listeners can add or remove listeners during notification without
                // disturbing the loop.
                Object[] lc = listeners.toArray();
                if (e==null) {
                    if (changeEvent==null) changeEvent = new ChangeEvent(this);
                    e = changeEvent;
                }
                for (int i=0;i<lc.length;i++) ((ChangeListener)lc[i]).stateChanged(e);
            }
        }
        changed = false;
    }

    @Override
    public void addChangeListener(ChangeListener l) {
        if (l==null) return;
        if (listeners==null) listeners = new ArrayList();
        if (!listeners.contains(l)) listeners.add(l);
    }

    @Override
    public void removeChangeListener(ChangeListener l) {
        if (l==null || listeners==null) return;
        listeners.remove(l);
    }

    @Override
    public String toString() {
        StringBuffer b = new StringBuffer("CombinedBoundedRangeModel[value=").append(getValue());
        b.append(", extend=").append(getExtent());
        b.append(", min=").append(getMinimum());
        b.append(", max=").append(getMaximum());
        b.append(", adj=").append(getValueIsAdjusting()).append(']');
        return b.toString();
    }

    // INNER CLASSES

    private class ModelChangeRelay implements ChangeListener {
        public ModelChangeRelay() {
        }

        /**
         * Registered on both source models; a change in either re-derives value and extent.
         */
        @Override
        public void stateChanged(ChangeEvent e) {
            onModelChanged(e);
        }
    }
}
