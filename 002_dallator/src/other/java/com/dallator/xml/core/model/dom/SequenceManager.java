package com.dallator.xml.core.model.dom;

import com.dallator.util.ObserverList;

/**
 * The sequence manager creates and manages sequences 
 * for the document.
 */
public class SequenceManager { 

    /**
     * The manager's document
     */
    private PSVIDocumentImplExt document = null;
    private ObserverList listeners = new ObserverList();
    private Object currentSequenceId = null;
    
    /** 
     * The manager constructor.
     */
    public SequenceManager(PSVIDocumentImplExt docexp) {
      document = docexp;
    }    
  
    /** 
     * Return the document used by this manager.
     */
    public PSVIDocumentImplExt getDocument() {
        return document;
    }

    /**
     * Add a listener for an event sequence
     */
    public void addSequenceListener(SequenceListener sl) {
        listeners.add(sl);
    }
    
    /** 
     * Remove a listener for an event sequence
     */
    public void removeSequenceListener(SequenceListener sl) {
        listeners.remove(sl);
    }
   
    
    /**
     * Start the sequence, unless another one is running
     */
  public void startSequence(Object sequenceId) {
    // A null id is ignored. While a sequence is running, any new start is dropped rather than
    // nested or queued.
    if (sequenceId != null && currentSequenceId == null) {
      currentSequenceId = sequenceId;
      notifySequenceStart();
    }
  }

  /**
     * End the sequence, if it is the current one
     */
  public void endSequence(Object sequenceId) {
    // Ids are compared by identity, so only the same object passed to startSequence can end the
    // sequence.
    if (sequenceId != null && currentSequenceId == sequenceId) {
        currentSequenceId = null;
        notifySequenceEnd();
    }
  }

  public Object getCurrentSequenceId() {
    return currentSequenceId;
  }

  private void notifySequenceStart() {
      // The listener count is read once before the loop.
      int numListeners = listeners.size();
        for (int i = 0; i < numListeners; i++) {
          // Each listener's exceptions are swallowed, so one failing listener does not stop the
          // rest from being notified.
          try {
            ((SequenceListener)listeners.get(i)).sequenceStart();
          }
          catch (Throwable th) { }
        }
    }
    
    private void notifySequenceEnd() {
        // The listener count is read once before the loop.
        int numListeners = listeners.size();
        for (int i = 0; i < numListeners; i++) {
          // Each listener's exceptions are swallowed, so one failing listener does not stop the
          // rest from being notified.
          try {
            ((SequenceListener)listeners.get(i)).sequenceEnd();
          }
          catch (Throwable th) { }
        }
    }

};
