/*
 * Base event with a consumed flag; once a listener calls consume, later consuming listeners are
 * skipped during dispatch.
 */
package com.dallator.edf.autocorrect.word;

import com.dallator.editor.XMLEditorKit;

public class TriggerEvent {

  private XMLEditorKit kit;
  private boolean consumed;

  public TriggerEvent(XMLEditorKit kit) {
    this.kit = kit;
    this.consumed = false;
  }

  public XMLEditorKit getKit() {
    return kit;
  }

  public boolean isConsumed() {
    return consumed;
  }

  public void consume() {
    consumed = true;
  }

}
