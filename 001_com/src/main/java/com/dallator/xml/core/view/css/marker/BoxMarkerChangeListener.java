/*
 * Applies marker events to a block box view. Each marker's node, offset and length become
 * attribute changes on the character sequences of that view and its following twins, and then the
 * text boxes below the view are annotated again. A single marker and an event carrying several
 * markers both go through applyMarkerChange, with the same annotator and change type.
 */
package com.dallator.xml.core.view.css.marker;

import com.dallator.xml.core.view.css.BlockBoxView;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.annotate.Annotator;
import com.dallator.xml.core.view.css.dom.BoxDOMUIEventListener;

import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.events.Event;

/**
 * <p>A BoxMarkerChangeListener is responsible for notifying the BoxMarkerManager
 * of a text marker change. It is triggered by a MarkerEventImpl.
 */
class BoxMarkerChangeListener
  extends BoxDOMUIEventListener {

  public BoxMarkerChangeListener(BlockBoxView owner) {
    super(owner,MarkerEventImpl.MARKER_EVENT);
  }

  @Override
  public void processBoxEvent(BoxView box, Node node, Event event) {
    // This is an exact class check, so events of a subclass of MarkerEventImpl are ignored.
    if (event.getClass() == MarkerEventImpl.class) {
      MarkerEventImpl markerEvent = (MarkerEventImpl)event;
      BlockBoxView boxView = (BlockBoxView)box;
      Annotator annotator = markerEvent.getAnnotator();
      short changeType = markerEvent.getChangeType();
      if (!markerEvent.hasMultipleMarker()) {
        applyMarkerChange(node, boxView, annotator, changeType, markerEvent.getData());
      } else {
        List<? extends MarkerData> markerDataArray = markerEvent.getDataArray();
        for (MarkerData data : markerDataArray) {
          applyMarkerChange(node, boxView, annotator, changeType, data);
        }
      }
      // Annotation runs once, after every span of the event has been applied, so text boxes
      // refresh once per event and not once per marker.
      boxView.getMarkerManager().annotateViews(boxView);
    }
  }

  private void applyMarkerChange(Node node, BlockBoxView boxView, Annotator annotator, short changeType, MarkerData markerData) {
    // Any other change type falls through and changes nothing.
    if (changeType == MarkerEventImpl.MARKER_SHORT_ADDED) {
      addMarkers(boxView, node, markerData.getStartOffset(), markerData.getLength(), annotator);
    } else if (changeType == MarkerEventImpl.MARKER_SHORT_REMOVED) {
      removeMarkers(boxView, node, markerData.getStartOffset(), markerData.getLength(), annotator);
    } else if (changeType == MarkerEventImpl.MARKER_SHORT_CHANGED) {
      changeMarkers(boxView, node, markerData, annotator);
    }
  }

  private void addMarkers(BlockBoxView boxView, Node node, int offset, int length, Annotator annotator) {
    BoxMarkerManager markerManager = boxView.getMarkerManager();
    // The map has one entry per twin that the span reaches. For example, length 10 from index 6 in
    // a first twin of length 8 gives that twin 6..8 and carries the remaining 8 characters on to
    // the next twin.
    Map<BlockBoxView,MarkerTransferData> markerTransferDataCollection = markerManager.collectTransferData(boxView, node, offset, length);
    for (Map.Entry<BlockBoxView, MarkerTransferData> entry : markerTransferDataCollection.entrySet()) {
      MarkerTransferData transferData = entry.getValue();
      markerManager.addMarkerAttribute(node, transferData, annotator);
    }
  }

  private void removeMarkers(BlockBoxView boxView, Node node, int offset, int length, Annotator annotator) {
    BoxMarkerManager markerManager = boxView.getMarkerManager();
    Map<BlockBoxView,MarkerTransferData> markerTransferDataCollection = markerManager.collectTransferData(boxView, node, offset, length);
    for (Map.Entry<BlockBoxView, MarkerTransferData> entry : markerTransferDataCollection.entrySet()) {
      MarkerTransferData transferData = entry.getValue();
      // Unlike adding, removal only skips null entries, not ranges that fail isValid.
      markerManager.removeMarkerAttribute(node, transferData, annotator);
    }
  }

  private void changeMarkers(BlockBoxView boxView, Node node, MarkerData markerData, Annotator annotator) {
    // Removing before adding matters when the old and new spans overlap: in the reverse order, the
    // removal would clear the fresh attribute in the overlap.
    removeMarkers(boxView, node, markerData.getFormerStartOffset(), markerData.getFormerLength(), annotator);
    addMarkers(boxView, node, markerData.getStartOffset(), markerData.getLength(), annotator);
  }
}
