package com.dallator.xml.core.view.css.marker;

import com.dallator.xml.core.view.css.annotate.Annotator;

import java.util.List;

import org.w3c.dom.Node;

/**
 * <p>The MarkerHandler can be used by clients to administrate the marker model.
 */
public interface MarkerHandler extends MarkerSource {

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

  // The root's marker source under the handler's names: a handler is active while it holds
  // markers, its marker data are the spans, its annotator is the text style, and its change
  // events reach the root's listeners as requests (the reason codes are the request kinds).

  @Override
  default boolean isActive() {
    return hasMarkerData();
  }

  @Override
  default MarkerSpan[] getRangesFor(Node node) {
    return getMarkerData(node);
  }

  @Override
  default com.dallator.xml.core.view.css.textstyle.TextStyle getStyle() {
    return getAnnotator();
  }

  @Override
  default void addListener(MarkerListener listener) {
    addMarkerChangeListener(new ListenerBridge(listener));
  }

  @Override
  default void removeListener(MarkerListener listener) {
    removeMarkerChangeListener(new ListenerBridge(listener));
  }

  /**
   * Hands the handler's change events to a listener of the root; equal for the same listener, so
   * that removal finds the bridge that was added.
   */
  final class ListenerBridge implements MarkerChangeListener {

    private final MarkerListener listener;

    ListenerBridge(MarkerListener listener) {
      this.listener = listener;
    }

    @SuppressWarnings("unchecked")
    public void handleMarkerChange(MarkerChangeEvent event) {
      MarkerRequest request;
      if (event.getMarkerData() != null) {
        request = new MarkerRequest(event.getNode(), event.getMarkerData(), event.getSource(), event.getReason());
      } else {
        request = new MarkerRequest(event.getNode(), (List<? extends MarkerSpan>) event.getMarkerDataList(),
            event.getSource(), event.getReason());
      }
      listener.dispatch(request);
    }

    public boolean equals(Object other) {
      return other instanceof ListenerBridge && ((ListenerBridge) other).listener == listener;
    }

    public int hashCode() {
      return System.identityHashCode(listener);
    }
  }
}
