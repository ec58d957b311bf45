package com.dallator.css.dom.event;

import java.util.EventListener;

/**
 * A style change listener listens to any changes in style, e.g. a property.
 */
public interface StyleChangeListener extends EventListener {

  /**
   * Is called when the style changes.
   *
   * @param event The event data.
   */
  void styleChanged(StyleChangeEvent event);

}
