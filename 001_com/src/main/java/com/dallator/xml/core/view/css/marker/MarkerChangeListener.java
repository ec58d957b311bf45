package com.dallator.xml.core.view.css.marker;

/**
 * <p>A MarkerChangeListener listens for MarkerChangeEvents at an MarkerHandler. The rest of the application can listen for
 * changes in the markermodel by registering a MarkerChangeListener at a MarkerHandler.
 */
public interface MarkerChangeListener {
  
  /**
   * Handles a marker change event.
   */
  void handleMarkerChange(MarkerChangeEvent event);
}
