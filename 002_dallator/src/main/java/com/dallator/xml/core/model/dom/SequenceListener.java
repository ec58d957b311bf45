package com.dallator.xml.core.model.dom;

/**
 * This interface defines the listener for event sequences.
 */

public interface SequenceListener { 

    /** 
     * The start of the sequence 
     */
    public abstract void sequenceStart();

    /** 
     * The end, or completion, of the sequence 
     */
    public abstract void sequenceEnd();

};
