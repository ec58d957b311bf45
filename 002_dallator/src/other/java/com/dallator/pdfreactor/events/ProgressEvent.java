package com.dallator.pdfreactor.events;

/**
 * Progress of a conversion as a current value against an end value, with a text describing the
 * current step.
 */
public interface ProgressEvent {
    /**
     * <p>getProgressValue.</p>
     *
     * @return a int.
     */
    int getProgressValue();

    /**
     * <p>getProgressEndValue.</p>
     *
     * @return a int.
     */
    int getProgressEndValue();

    /**
     * <p>getDescription.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    String getDescription();
}
