package com.dallator.xml.core.view.css.marker;

import com.dallator.xml.core.view.css.annotate.Annotator;

import org.w3c.dom.Node;

/**
 * <p>The MarkerHandler can be used by clients to administrate the marker model.
 */
public interface MarkerHandler {

  /**
   * Returns true if the MarkerHandler holds at least one marker.
   */
  public boolean hasMarkerData();

  /**
   * Returns an array of marker for the specified node.<br>
   * The return value will be null, if there are no markers for the node.
   *
   * @param node the node containing the text which is affected by the return value's marker
   * @return an array of the node's marker, if there are any, null if not.
   */
  public MarkerData[] getMarkerData(Node node);

  /**
   * Returns the marker handler's Annotator.
   */
  public Annotator getAnnotator();

  /**
   * Adds a MarkerChangeListener (if not already added)
   *
   * @param listener the listener to be added
   */
  public void addMarkerChangeListener(MarkerChangeListener listener);

  /**
   * Removes a MarkerChangeListener (if not already removed)
   *
   * @param listener the listener to be removed
   */
  public void removeMarkerChangeListener(MarkerChangeListener listener);
}
