/*
 * Mutable progress snapshot handed to progress listeners. The package-private setProgress fills
 * the value, end value and stage description, and the getters return them until the next fill.
 */
package com.dallator.pdfreactor.render;

import com.dallator.pdfreactor.events.ProgressEvent;

/**
 * Holder class for ProgressEvent data.
 */
public final class ProgressEventData implements ProgressEvent {

    private int progressValue;
    private int progressEndValue;
    private String description;

    /**
     * Constructor.
     */
    ProgressEventData() {
    }

    /**
     * Fills up the event data.
     * 
     * @param value
     * @param maximum
     * @param aDescription
     */
    void setProgress(int value, int maximum, String aDescription) {
        // One instance is refilled on each call, so earlier values are overwritten and not kept.
        progressValue = value;
        progressEndValue = maximum;
        description = aDescription;
    }

    @Override
    public int getProgressValue() {
        return progressValue;
    }

    @Override
    public int getProgressEndValue() {
        return progressEndValue;
    }

    @Override
    public String getDescription() {
        return description;
    }
}
