/*
 * A read-only BoundedRangeModel over a total range split into consecutive segments of given sizes,
 * with a movable cursor on one segment at a time. setSizes stores the sizes and their running sums
 * and sets the combined bounds to 0..total. activateSegment then moves the cursor forward only,
 * setting baseModel's value to the segment's start offset and its extent to the segment size, and
 * attaching a per-segment model to the delegate. The delegate's change events go through
 * ValueTracker, which records the highest value seen and forwards the events to this model's
 * listeners. All external setters throw, and getValue reports that highest value.
 */
package com.dallator.util;

import java.util.ArrayList;
import java.util.List;

import javax.swing.BoundedRangeModel;
import javax.swing.DefaultBoundedRangeModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SegmentedRangeModel implements BoundedRangeModel {
    CombinedBoundedRangeModel delegate;
    /**
     * -1 during setSizes, the index of the active segment, or segmentCount once the range has been
     * reset.
     */
    private int currentIndex;
    private int segmentCount;
    private boolean active;
    private int[] segmentSizes;
    private int[] cumulativeSizes;
    private int totalSize;
    /**
     * Highest delegate value seen since the last setSizes, or -1 before any change.
     */
    int highWater;
    private List listeners;

    public SegmentedRangeModel() {
        segmentCount = 0;
        totalSize = 0;
        // baseModel is declared at the bottom of the class, but field initializers run before the
        // constructor body, so it is already set here.
        delegate = new CombinedBoundedRangeModel(baseModel);
        segmentSizes = null;
        cumulativeSizes = null;
        currentIndex = 0;
        active = false;
        listeners = null;
        delegate.addChangeListener(new ValueTracker());
    }

    /**
     * Running totals: [3,5,2] gives [3,8,10]. An empty array gives null.
     */
    private static final int[] computePrefixSums(int[] values) {
        int start = 0;
        int end = values.length;

        if (start >= end) {
            return null;
        }
        int count = end - start;
        int[] sums = new int[count];
        int running = 0;

        for (int i = 0; i < count; i++) {
            running += values[start + i];
            sums[0 + i] = running;
        }
        return sums;
    }

    /**
     * sizes must hold at least one entry, because the total is read from the last running sum.
     * currentIndex is set to -1 so that moveTo(0) passes the forward-only check in
     * activateSegment. With [3,5,2] the total is 10, and segment 0 starts at 0 with extent 3.
     */
    public void setSizes(int[] sizes) {
        if (active) {
            deactivate();
        }
        currentIndex = -1; 
        highWater = -1;

        segmentCount = sizes.length;
        segmentSizes = sizes.clone();
        cumulativeSizes = computePrefixSums(sizes);

        totalSize = cumulativeSizes[segmentCount - 1];
        delegate.setBounds(0, totalSize, true);

        active = true;
        moveTo(0);
    }

    /**
     * resetRange returns early when inactive, so active is cleared only after the reset.
     */
    public void deactivate() {
        resetRange();
        active = false;
    }

    public int[] getSizes() {
        return segmentSizes.clone();
    }

    public BoundedRangeModel getCurrentModel() {
        return delegate.getExtentModel();
    }

    public void setCurrentModel(BoundedRangeModel model) {
        delegate.setExtentModel(model);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Puts the base value at totalSize with extent 0, marking the whole range as consumed, and
     * detaches the segment model.
     */
    private void resetRange() {
        if (!active) {
            return;
        }
        currentIndex = segmentCount;

        delegate.setValueIsAdjusting(true);
        delegate.setExtentModel((BoundedRangeModel)null);
        baseModel.setRangeProperties(totalSize, 0, 0, totalSize, false);
        delegate.setValueIsAdjusting(false);
    }

    /**
     * Calls with an index at or before the current one are ignored; an index past the last segment
     * deactivates the model. The start offset is the running sum of earlier segments: with
     * [3,5,2], segment 2 starts at 8 with extent 2. The adjusting flag wraps both updates.
     */
    public void activateSegment(int segmentIndex, BoundedRangeModel model) {
        if (!active) {
            return;
        }
        if (segmentIndex <= currentIndex) {
            return;
        }
        if (segmentIndex >= segmentCount) {
            deactivate();
            return;
        }
        currentIndex = segmentIndex;
        delegate.setValueIsAdjusting(true);
        delegate.setExtentModel(model);

        baseModel.setRangeProperties(
            currentIndex > 0 ? cumulativeSizes[currentIndex - 1] : 0,
            segmentSizes[currentIndex], 0, totalSize,
            false);
        delegate.setValueIsAdjusting(false);
    }

    /**
     * The new segment model starts at value 0 with extent 1 and runs from 0 to maximum.
     */
    public void appendSegment(int segmentIndex, int maximum) {
        activateSegment(segmentIndex, new DefaultBoundedRangeModel(0, 1, 0,
                maximum));
    }

    public void moveTo(int segmentIndex) {
        activateSegment(segmentIndex, (BoundedRangeModel)null);
    }

    /**
     * appendModel, appendSize and clearSegment all move to the segment after the current one.
     */
    public void appendModel(BoundedRangeModel model) {
        activateSegment(currentIndex + 1, model);
    }

    public void appendSize(int size) {
        appendSegment(currentIndex + 1, size);
    }

    public void clearSegment() {
        appendModel((BoundedRangeModel)null);
    }

    /**
     * Reads 0 when no segment model is attached.
     */
    public int getCurrentValue() {
        BoundedRangeModel model = delegate.getExtentModel();
        return model != null ? model.getValue() : 0;
    }

    public void advance() {
        jumpTo(getCurrentValue() + 1);
    }

    public void jumpTo(int value) {
        BoundedRangeModel currentModel = delegate.getExtentModel();
        // When no segment model exists, the maximum defaults to value + 10.
        int maximum = currentModel != null ? currentModel.getMaximum() : value + 10;
        setSegmentBounds(value, maximum);
    }

    /**
     * Creates a segment model with extent 1 if none is attached; otherwise it keeps the existing
     * extent.
     */
    public void setSegmentRange(int value, int minimum, int maximum) {
        BoundedRangeModel currentModel = delegate.getExtentModel();
        if (currentModel == null) {
            BoundedRangeModel segmentModel = new DefaultBoundedRangeModel();
            segmentModel.setRangeProperties(value, 1, -minimum, maximum, false);
            setCurrentModel(segmentModel);
        } else {
            currentModel.setRangeProperties(value, currentModel.getExtent(), 
                    -minimum, maximum, false);
        }
    }

    /**
     * Like setSegmentRange, but an existing model keeps its own minimum and a new one uses 0.
     */
    public void setSegmentBounds(int value, int maximum) {
        BoundedRangeModel currentModel = delegate.getExtentModel();
        if (currentModel == null) {
            BoundedRangeModel segmentModel = new DefaultBoundedRangeModel();
            segmentModel.setRangeProperties(value, 1, 0, maximum, false);
            setCurrentModel(segmentModel);
        } else {
            currentModel.setRangeProperties(value, currentModel.getExtent(), 
                    currentModel.getMinimum(), maximum, false);
        }
    }

    /**
     * With a model attached, sets its value to its maximum; without one, creates a model at value
     * 1 with maximum 1.
     */
    public void refreshBounds() {
        BoundedRangeModel model = delegate.getExtentModel();
        if (model != null) {
            setSegmentRange(model.getMaximum(), model.getMinimum(),
                    model.getMaximum());
        } else {
            setSegmentBounds(1, 1);
        }
    }

    public int getValue() {
        return highWater;
    }

    public int getExtent() {
        return delegate.getExtent();
    }

    public int getMinimum() {
        return delegate.getMinimum();
    }

    public int getMaximum() {
        return delegate.getMaximum();
    }

    /**
     * Always reports false; with assertions enabled, it checks that the delegate is not in the
     * middle of an adjustment.
     */
    public boolean getValueIsAdjusting() {
        assert !delegate.getValueIsAdjusting();
        return false;
    }

    /**
     * This setter and the five below reject changes, because the range is driven only by the
     * segment methods.
     */
    public void setValue(int value) {
        throw new UnsupportedOperationException(
            "value manipulation operation not supported.");
    }

    public void setExtent(int extent) {
        throw new UnsupportedOperationException(
            "extend manipulation operation not supported.");
    }

    public void setMinimum(int minimum) {
        throw new UnsupportedOperationException(
            "minimum manipulation operation not supported.");
    }

    public void setMaximum(int maximum) {
        throw new UnsupportedOperationException(
            "maximum manipulation operation not supported.");
    }

    public void setRangeProperties(int v, int e, int mn, int mx, boolean a) {
        throw new UnsupportedOperationException(
            "range manipulation operation not supported.");
    }

    public void setValueIsAdjusting(boolean isAdjusting) {
        throw new UnsupportedOperationException(
            "isAdjusting manipulation operation not supported.");
    }

    /**
     * Iterates a copy, so listeners may add or remove listeners during notification; an emptied
     * list is released to null.
     */
    void fireStateChanged(ChangeEvent e) {
        if (listeners == null) {
            return;
        }
        if (!listeners.isEmpty()) {
            Object[] l = listeners.toArray();
            for (int i = 0; i < l.length; i++) {
                ((ChangeListener)l[i]).stateChanged(e);
            }
        } else {
            listeners = null;
        }
    }

    /**
     * Listeners are compared with equals, so a repeated add has no effect.
     */
    public void addChangeListener(ChangeListener listener) {
        if (listener != null) {
            if (listeners == null) {
                listeners = new ArrayList();
            }
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void removeChangeListener(ChangeListener listener) {
        if (listener != null && listeners != null) {
            listeners.remove(listener);
        }
    }

    // Remembers the largest value reached so far and forwards the event.
    private class ValueTracker implements ChangeListener {
        /**
         * Registered on the delegate in the constructor, so highWater grows monotonically until
         * setSizes resets it to -1.
         */
        public void stateChanged(ChangeEvent evt) {
            int value = delegate.getValue();
            if (highWater < value) {
                highWater = value;
            }
            fireStateChanged(evt);
        }
    }

    private BoundedRangeModel baseModel = new DefaultBoundedRangeModel();
}
