/*
 * Ties a listener to the editor kit's word-finished trigger and narrows generic auto-correct
 * events to WordFinishedEvent for subclasses. The held trigger reference doubles as the
 * registration state.
 */
package com.dallator.edf.autocorrect.listener;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.autocorrect.word.AutoCorrectEvent;
import com.dallator.edf.autocorrect.word.WordFinishedEvent;
import com.dallator.edf.autocorrect.word.WordFinishedTrigger;

public abstract class WordFinishedTriggerListener extends AbstractTriggerListener {

  private WordFinishedTrigger wordFinishedTrigger = null;

  public WordFinishedTriggerListener(XMLEditorKit editorKit) {
    super(editorKit);
  }

  public void setRegistered(boolean registered) {
    if (registered) {
      // Leaves any earlier trigger first, so repeated registration does not leave this listener on
      // two triggers, then picks up the kit's current trigger.
      if (wordFinishedTrigger != null) {
        wordFinishedTrigger.unregister(this);
      }
      wordFinishedTrigger = getEditorKit().getWordFinishedTrigger();
      wordFinishedTrigger.register(this);
    } else {
      if (wordFinishedTrigger != null) {
        wordFinishedTrigger.unregister(this);
        // Cleared so that isRegistered reports false; unregistering when not registered does
        // nothing.
        wordFinishedTrigger = null;
      }
    }
  }

  public boolean isRegistered() {
    return (wordFinishedTrigger != null);
  }

  public void handleEvent(AutoCorrectEvent event) {
    // Requires an exact class match, so events of a subclass of WordFinishedEvent are ignored
    // rather than forwarded.
    if (event.getClass() == WordFinishedEvent.class) {
      handleEvent((WordFinishedEvent)event);
    }
  }

  public abstract void handleEvent(WordFinishedEvent event);

}
