package com.dallator.css.rule.event;

import java.util.EventListener;

/**
 * This listener is notified when changes occur to a style sheet rule.
 *
 */
public interface StyleChangeListener extends EventListener{

  
  /**
   * A change occurred to the observed rule. The event object must be checked
   * for further analysis and processing.
   * 
   * @param event the change event
   */
  public void onStyleChange(StyleChangeEvent event);
  
  
  
}
