package com.dallator.util;

import java.util.ArrayList;
import java.util.List;

import javax.swing.BoundedRangeModel;
import javax.swing.DefaultBoundedRangeModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A read-only BoundedRangeModel over a fixed series of stages. Progress is driven only through the
 * stage and value methods, because the standard setters throw.
 */
public class StagedRangeModel implements BoundedRangeModel
{
    /**
     * The underlying BoundedRangeModel that tracks range bounds and position
     */
    private BoundedRangeModel rangeModel = new DefaultBoundedRangeModel();
    
    /**
     * The model proxy. Swapping the <i>extentModel</i> out of the proxy changes the
     * state of the visible range model.
     */
    CombinedBoundedRangeModel proxy = new CombinedBoundedRangeModel(rangeModel);
    
    /**
     * Tracks the number of elements in this range model. Set from the array of
     * stage divisions passed in by <code>setStages</code>.
     */
    private int stageCount = 0;
    
    /**
     * Duplicates the total extent, the maximum of the rangeModel. Set from the
     * sum of <i>stageSizes</i>.
     */
    private int totalExtent = 0;
    
    /**
     * On a call to <code>setStages()</code>, the passed value is cloned and
     * stored here for future reference and use.
     */
    private int[] stageSizes = null;
    
    /**
     * An array of cumulative offsets for each stage, calculated from the input
     * array of stage sizes.
     */
    private int[] stageOffsets = null;
    
    /**
     * Tracks the current stage. The active range of the range model tracks
     * based on this value.
     */
    private int currentStage = 0;
    
    /**
     * Tracks the highest value yet attained by the proxy.
     */
    int highWater;

    /**
     * Set to <code>false</code> when this range stops functioning (after the final
     * stage has been exceeded), and to <code>true</code> when the stages are
     * set.
     */
    private boolean active = false;
    
    /**
     * List of the listeners registered with this model.
     */
    private List listeners = null;

    /**
     * Creates a new staged range model.
     */
    public StagedRangeModel()
    {
        super();
        // Without this tracker, highWater would never rise and no listener of this model would be
        // notified.
        this.proxy.addChangeListener(new ChangeTracker());
    }
    
    /**
     * Returns null for an empty array. For example {3,5,2} gives {3,8,10}, and the last element is
     * the total extent.
     */
    private static final int[] cumulativeSums(
        final int[] before)
    {
        final int start = 0;
        final int end = before.length;
        if (start >= end) return null;
        final int count = end - start;
        final int[] after = new int[count];
        int sum = 0;
        for (int i = 0; i < count; ++i)
        {
            sum += before[start + i];
            after[0 + i] = sum;
        }
        return after;
    }
    
    /**
     * Establishes a fixed range across a series of stages.
     *
     * <p>
     * Takes an array, and lays out bounding ranges for each element. The range
     * moves ahead as stages are advanced. The positions of stages are fixed in
     * the range, and do not change unless the range is reinitialized.
     * <p>
     * Each element in <code>stages</code> is the size of the corresponding
     * stage within the total range.
     * <p>
     * After this call is completed stage 0 is the current stage.
     * @param stages    the range divisions.
     */
    public void setStages(
        final int[] stages)
    {
        // A running sequence is first filled to its end before the new stages replace it.
        if (this.active) this.stop();
        // Set to -1 so that jumpToStage(0) below passes the forward-only check in moveToStage.
        this.currentStage = -1;
        // Set to -1 so that the first value reported after setup always counts as a new high.
        this.highWater = -1;
        this.stageCount = stages.length;
        this.stageSizes = stages.clone();
        this.stageOffsets = cumulativeSums(stages);
        // An empty stages array makes stageOffsets null, so this line throws NullPointerException.
        this.totalExtent = this.stageOffsets[stageCount - 1];
        this.proxy.setBounds(0, this.totalExtent, true);
        // Must be true before jumpToStage, because moveToStage ignores every call while inactive.
        this.active = true;
        this.jumpToStage(0);
    }
    
    /**
     * Moves past the last stage and deactivates this range model.
     */
    public void stop()
    {
        this.resetStages();
        this.active = false;
    }

    /**
     * Returns the current list of stage divisions.
     * @return  the stages. 
     */
    public int[] getStages()
    {
        return this.stageSizes.clone();
    }
    
    /**
     * Returns the current stage model of the proxy.
     * @return  the model. 
     */
    public BoundedRangeModel getModel()
    {
        return this.proxy.getExtentModel();
    }
    
    /**
     * Sets the stage model of the proxy.
     * @param model     the model. 
     */
    public void setModel(final BoundedRangeModel model)
    {
        this.proxy.setExtentModel(model);
    }
    
    /**
     * Returns the number of the currently active stage, counted from zero.
     * The range of the nth stage is:
     * <pre>{stageOffsets[n - 1] -> stageOffsets[n]}</pre>
     * (starting at 0 for the zeroth stage).
     */
    public int getStage()
    {
        return currentStage;
    }
    
    /**
     *  Moves past the last stage, removes the stage model from the proxy and
     *  fills the whole range.
     */
    private void resetStages()
    {
        // Does nothing when inactive, so calling stop() twice is harmless.
        if (!active) return;
        this.currentStage = this.stageCount;
        this.proxy.setValueIsAdjusting(true);
        this.proxy.setExtentModel(null);
        // Sets value and maximum to the total with zero extent, so the whole range reads as done.
        this.rangeModel.setRangeProperties(this.totalExtent, 0, 0, this.totalExtent, false);
        this.proxy.setValueIsAdjusting(false);
    }

    /**
     * Moves the range to the bounds of the specified stage. The beginning of
     * the range is set to the cumulative sum of the sizes of the previous
     * stages (or 0 for stage 0) and its extent to the size of this stage.
     * Moving beyond the last stage stops this model.
     * @param stage     the stage; only forward movement is done.
     * @param model     the stage model; may be <code>null</code>.
     */
    public void moveToStage(
        final int stage,
        final BoundedRangeModel model)
    {
        if (!active) return;
        
        // Requests for the current or an earlier stage are ignored.
        if (stage <= currentStage) return; // Forward movement only.
        if (stage >= this.stageCount) { this.stop(); return; }
        this.currentStage = stage;
        this.proxy.setValueIsAdjusting(true);
        this.proxy.setExtentModel(model);
        // For example, sizes {3,5,2} give offsets {3,8,10}. Stage 1 then has value 3, extent 5 and
        // maximum 10.
        this.rangeModel.setRangeProperties(
                this.currentStage > 0? this.stageOffsets[this.currentStage - 1] : 0,
                this.stageSizes[this.currentStage], 0, this.totalExtent, false
        );
        this.proxy.setValueIsAdjusting(false);
    }
    
    /**
     * Moves the range to this stage's bounds with a new stage model ranging
     * from 0 to the specified maximum.
     * @param stage     the stage.
     * @param max       the maximum of the stage model.
     */
    public void moveToStageWithMax(
        final int stage,
        final int max)
    {
        // DefaultBoundedRangeModel requires value + extent <= max, so a max below 1 throws
        // IllegalArgumentException here.
        this.moveToStage(stage, new DefaultBoundedRangeModel(0, 1, 0, max));
    }
    
    /**
     * Moves to the specified stage without a stage model.
     * @param stage     the stage to jump to. 
     */
    public void jumpToStage(final int stage)
    {
        this.moveToStage(stage, null);
    }
    
    /**
     * Advances to the next stage.
     * @param model     the stage model of the next stage. 
     */
    public void advanceStage(final BoundedRangeModel model)
    {
        this.moveToStage(this.currentStage + 1, model);
    }
    
    /**
     * Advances to the next stage with the specified new range value.
     * @param max     the new range value for the next stage.
     */
    public void advanceStageWithMax(final int max)
    {
        this.moveToStageWithMax(this.currentStage + 1, max);
    }
    
    /**
     * Advances to the next stage without a stage model.
     */
    public void advanceStage()
    {
        this.advanceStage((BoundedRangeModel) null);
    }
    
    /**
     * Returns the current value of the range model index in the current stage.
     */
    public int getModelValue()
    {
        final BoundedRangeModel model = this.proxy.getExtentModel();
        // Without a stage model the value reads as 0.
        return model != null? model.getValue() : 0;
    }
    
    /**
     * Increments the value of the current stage's range model.
     */
    public void advanceValue()
    {
        this.setValueTo(this.getModelValue() + 1);
    }
    
    /**
     * Sets the value of the current stage's model, keeping its maximum
     * (or using the value plus 10 if there is no model).
     */
    public void setValueTo(final int value)
    {
        final BoundedRangeModel model = this.proxy.getExtentModel();
        this.setRangeBounds(value, model != null? model.getMaximum() : value + 10);
    }
    
    /**
     * Sets the value and maximum of the current stage's model, with the
     * minimum set to the negated offset. Creates a model if there is none.
     * @param min           the value.
     * @param offset        the offset; the minimum becomes <code>-offset</code>.
     * @param max           the maximum.
     */
    public void setRangeWithOffset(final int min, final int offset, final int max)
    {
        final BoundedRangeModel model = this.proxy.getExtentModel();
        if (model == null)
        {
            final BoundedRangeModel proxytop = new DefaultBoundedRangeModel();
            // A new model starts with extent 1 and minimum -offset.
            proxytop.setRangeProperties(min, 1, -offset, max, false);
            this.setModel(proxytop);
        }
        else
        {
            model.setRangeProperties(min, model.getExtent(), -offset, max, false);
        }
    }
    
    /**
     * Sets the value and maximum of the current stage's model. Creates a
     * model with minimum 0 if there is none.
     */
    public void setRangeBounds(final int min, final int max)
    {
        final BoundedRangeModel model = this.proxy.getExtentModel();
        if (model == null)
        {
            final BoundedRangeModel proxytop = new DefaultBoundedRangeModel();
            proxytop.setRangeProperties(min, 1, 0, max, false);
            this.setModel(proxytop);
        }
        else
        {
            model.setRangeProperties(min, model.getExtent(), model.getMinimum(), max, false);
        }
    }
    
    /**
     * Moves the current stage's model to its maximum.
     */
    public void resetRange()
    {
        final BoundedRangeModel model = this.proxy.getExtentModel();
        if (model != null)
        {
            this.setRangeWithOffset(model.getMaximum(), model.getMinimum(), model.getMaximum());
        }
        else
        {
            // Without a model, this creates one with value 1, minimum 0 and maximum 1.
            this.setRangeBounds(1, 1);
        }
    }

    /**
     * Illegal for this implementation. Do not use; throws
     * <code>UnsupportedOperationException</code>.
     * @see javax.swing.BoundedRangeModel#setValue
     */
    public void setValue(final int newValue)
    {
        throw new UnsupportedOperationException(
                "value manipulation operation not supported."
        );
    }
    
    /**
     * Illegal for this implementation. Do not use; throws
     * <code>UnsupportedOperationException</code>.
     * @see javax.swing.BoundedRangeModel#setExtent
     */
    public void setExtent(final int newExtent)
    {
        throw new UnsupportedOperationException(
                "extend manipulation operation not supported."
        );
    }
    
    /**
     * Illegal for this implementation. Do not use; throws
     * <code>UnsupportedOperationException</code>.
     * @see javax.swing.BoundedRangeModel#setMinimum
     */
    public void setMinimum(final int newMinimum)
    {
        throw new UnsupportedOperationException(
                "minimum manipulation operation not supported."
        );
    }
    
    /**
     * Illegal for this implementation. Do not use; throws
     * <code>UnsupportedOperationException</code>.
     * @see javax.swing.BoundedRangeModel#setMaximum
     */
    public void setMaximum(final int newMaximum)
    {
        throw new UnsupportedOperationException(
                "maximum manipulation operation not supported."
        );
    }
    
    /**
     * Illegal for this implementation. Do not use; throws
     * <code>UnsupportedOperationException</code>.
     * @see javax.swing.BoundedRangeModel#setRangeProperties
     */
    public void setRangeProperties(
        final int newValue,
        final int newExtent,
        final int newMin,
        final int newMax,
        final boolean adjusting)
    {
        throw new UnsupportedOperationException(
                "range manipulation operation not supported."
        );
    }
    
    /**
     * Illegal for this implementation. Do not use; throws
     * <code>UnsupportedOperationException</code>.
     * @see javax.swing.BoundedRangeModel#setValueIsAdjusting
     */
    public void setValueIsAdjusting(final boolean isAdjusting)
    {
        throw new UnsupportedOperationException(
                "isAdjusting manipulation operation not supported."
        );
    }
    
    /**
     * Returns the highest value the proxy has reached.
     * @return   the highest value.
     */
    public int getValue()
    {
        // Reports the highest value seen rather than the proxy's current value, so readers never
        // see progress go backwards. It is -1 after setStages until the first change.
        return this.highWater;
    }
    
    /**
     * Returns the extent of the proxy.
     * @return   the range extent.
     */
    public int getExtent()
    {
        return this.proxy.getExtent();
    }
    
    /**
     * Returns the minimum of the current range model's range.
     * @return   the range minimum.
     */
    public int getMinimum()
    {
        return this.proxy.getMinimum();
    }
    
    /**
     * Gets the current maximum range of all stages.
     * @return   the range maximum.
     */
    public int getMaximum()
    {
        return this.proxy.getMaximum();
    }
    
    /**
     * Not implemented.
     * @return   <code>false</code>.
     */
    public boolean getValueIsAdjusting()
    {
        return false;
    }

    /**
     * Tracks the highest value of the proxy and forwards its change events
     * to the listeners of this model.
     */
    private class ChangeTracker implements ChangeListener
    {
        public void stateChanged(final ChangeEvent event)
        {
            final int value = StagedRangeModel.this.proxy.getValue();
            // Only raises highWater. The event is forwarded even when the value fell.
            if (StagedRangeModel.this.highWater < value)
            {
                StagedRangeModel.this.highWater = value;
            }
            StagedRangeModel.this.fireStateChanged(event);
        }
    }

    /**
     * Fires all listeners.
     * @see javax.swing.event.ChangeListener
     * @see javax.swing.event.ChangeEvent
     */
    void fireStateChanged(final ChangeEvent event)
    {
        if (this.listeners != null)
        {
            if (this.listeners.isEmpty())
            {
                // An emptied list is dropped, so later events skip the copy entirely.
                this.listeners = null;
            }
            else
            {
                //  Copy, so listeners may modify the list while being notified.
                final Object[] defensiveCopy = this.listeners.toArray();
                for (int i = 0; i < defensiveCopy.length; ++i)
                {
                    ((ChangeListener) defensiveCopy[i]).stateChanged(event);
                }
            }
        }
    }
    
    /**
     * @see javax.swing.BoundedRangeModel#addChangeListener(javax.swing.event.ChangeListener)
     */
    public void addChangeListener(final ChangeListener listener)
    {
        if (listener != null)
        {
            if (this.listeners == null)
            {
                this.listeners = new ArrayList();
            }
            // Adding a listener twice keeps a single entry, so it is notified once.
            if (!this.listeners.contains(listener))
            {
                this.listeners.add(listener);
            }
        }
    }
    
    /**
     * @see javax.swing.BoundedRangeModel#removeChangeListener(javax.swing.event.ChangeListener)
     */
    public void removeChangeListener(final ChangeListener listener)
    {
        if (listener != null)
        {
            if (this.listeners != null)
            {
                this.listeners.remove(listener);
            }
        }
    }
}
