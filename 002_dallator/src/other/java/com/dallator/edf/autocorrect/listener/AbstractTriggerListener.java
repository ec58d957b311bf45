/*
 * Holds the editor kit and an enabled flag shared by auto-correction listeners. Subclasses supply
 * event handling, registration at a trigger and consumption behaviour. Enabling and registration
 * are separate states: setEnabled changes only the flag.
 */
package com.dallator.edf.autocorrect.listener;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.autocorrect.word.AutoCorrectEvent;
import com.dallator.util.beans.BeanObject;

/**
 * Base class for auto-correction listeners that can be enabled and registered at a trigger of
 * an editor kit.
 */
public abstract class AbstractTriggerListener extends BeanObject {

  public static final String ENABLED_PROPERTY_NAME = "triggerListenerEnabled";

  public static final boolean DEFAULT_ENABLED = false;

  private XMLEditorKit editorKit;

  /**
   * Starts disabled, because DEFAULT_ENABLED is false, until setEnabled(true) is called.
   */
  private boolean enabled = DEFAULT_ENABLED;

  public AbstractTriggerListener(XMLEditorKit editorKit) {
    this.editorKit = editorKit;
  }

  public abstract void handleEvent(AutoCorrectEvent event);

  public void setEnabled(boolean enabled) {
    boolean oldEnabled = this.enabled;
    this.enabled = enabled;
    // Reports the change under ENABLED_PROPERTY_NAME with the old and new values.
    firePropertyChange(ENABLED_PROPERTY_NAME, oldEnabled, this.enabled);
  }

  public abstract void setRegistered(boolean filtered);

  public boolean isEnabled() {
    return enabled;
  }

  public abstract boolean isRegistered();

  public XMLEditorKit getEditorKit() {
    return editorKit;
  }

  public abstract boolean isConsuming();

}
