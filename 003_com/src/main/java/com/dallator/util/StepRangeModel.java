package com.dallator.util;

import javax.swing.BoundedRangeModel;

/**
 * The conversion's progress model: a {@link StagedRangeModel} whose stages are the conversion
 * phases, under the names the converter uses.
 */
public class StepRangeModel extends StagedRangeModel {

    /** Lays out the phases with the given relative sizes and starts the first one. */
    public void setPhaseWeights(final int[] weights) {
        setStages(weights);
    }

    /** Moves forward to the given phase. */
    public void startPhase(final int phase) {
        jumpToStage(phase);
    }

    /** Sets the value and maximum of the current phase, with the minimum at -offset. */
    public void startPhase(final int value, final int offset, final int max) {
        setRangeWithOffset(value, offset, max);
    }

    public void gotoStep(final int step) {
        jumpToStage(step);
    }

    public void setStep(final int step, final BoundedRangeModel model) {
        moveToStage(step, model);
    }

    public int getCurrentStep() {
        return getStage();
    }

    public void setRange(final int value, final int max) {
        setRangeBounds(value, max);
    }

    public void setRange(final int value, final int offset, final int max) {
        setRangeWithOffset(value, offset, max);
    }

    public void setProgress(final int value) {
        setValueTo(value);
    }

    /** Records that the page with the given zero-based index is done. */
    public void pageDone(final int pageIndex) {
        setValueTo(pageIndex + 1);
    }

    /** Fills the whole range and ends the current sequence of phases. */
    public void reset() {
        stop();
    }
}
