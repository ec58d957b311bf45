package com.dallator.xml.core.view.css.marker;

import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.dom.RangeIterator;
import com.dallator.util.dom.RangeToolkit;
import com.dallator.xml.core.view.css.BlockBoxView;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.annotate.Annotator;
import com.dallator.xml.core.view.css.text.BoxViewCharSequence;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * <p>A BoxMarkerManager is responsible for managing the markers in a BlockBoxView.<br>
 */
public class BoxMarkerManager {

  // the view this markermanager applies to
  private BlockBoxView view;
  //the view change listener
  private BoxMarkerChangeListener changeListener;
  //true after registerEvents() has been called
  private boolean registered = false;

  /**
   * Creates a new marker manager for the specified view.
   */
  public BoxMarkerManager(BlockBoxView view) {
    this.view = view;
  }

  /**
   * Starts the listening for marker change events.
   */
  public void registerEvents() {
    if (!registered) {
      changeListener = new BoxMarkerChangeListener(view);
      registered = true;
    }
  }

  /**
   * Stops the listening for marker change events.
   */
  public void unregisterEvents() {
    if (registered) {
      changeListener.unregister();
      changeListener = null;
      registered = false;
    }
  }

  /**
   * Adds a marker attribute to the specified location.<br>
   */
  void addMarkerAttribute(Node node, MarkerTransferData data, Annotator annotator) {
    // Invalid data (empty or negative range) is skipped for adding, but removal only checks for
    // null.
    if (data != null && data.isValid()) {
      data.sequence.addAttribute(null, annotator, data.startIndex, data.endIndex);
    }
  }

  /**
   * Removes a marker attribute from the specified location.<br>
   */
  void removeMarkerAttribute(Node node, MarkerTransferData data, Annotator annotator) {
    if (data != null) {
      data.sequence.removeAttribute(null, annotator, data.startIndex, data.endIndex);
    }
  }

  /**
   * Updates all attributes due to a change of the view.
   */
  public void updateMarker() {

    // check views CharSequence and remove all marker from former layout
    BoxViewCharSequence charSequence = (BoxViewCharSequence)view.getViewCharSequence();
    ViewRoot viewRoot = view.getViewRoot();
    if (charSequence != null) {
      // All old attributes are dropped first, so every marker is reapplied from scratch below.
      charSequence.clearAttributes();
    }

    // for each marker handler...
    List markerHandlerList = viewRoot.getMarkerListener().getMarkerHandler();
    int size = markerHandlerList.size();
    if (size > 0) {
      for (int i = 0 ; i < size ; i++) {

        MarkerHandler handler = (MarkerHandler)markerHandlerList.get(i);
        if (handler.hasMarkerData()) {
          Annotator annotator = handler.getAnnotator();

          // determine start and end boundary points for partial layout
          BoundaryPoint endPoint = view.getEndBoundaryPoint();
          BoundaryPoint startPoint = null;
          if (view.isAnonymous()) {
            BoxViewNode anonBox = view;
            // step up while the box is an anonymous first child
            while (!anonBox.getParent().isViewRoot() && anonBox.isAnonymous() && anonBox.isFirstChild()) {
              anonBox = anonBox.getParent();
            }
            // start at the end of the preceding sibling or at the box's own start
            if (!anonBox.isFirstChild() && anonBox.isAnonymous()) {
              // An anonymous box that is not a first child starts where its previous sibling ends.
              startPoint = ((BoxView)anonBox.getPreviousSibling()).getEndBoundaryPoint();
            } else {
              startPoint = ((BoxView)anonBox).getStartBoundaryPoint();
            }
          } else {
            // get start point of view
            startPoint = view.getStartBoundaryPoint();
            // if view has no start point, use its end point instead
            if (startPoint == null) {
              startPoint = view.getEndBoundaryPoint();
            }
          }

          RangeIterator iterator = new RangeIterator(new BoundaryContainer(startPoint, endPoint));

          Node node = null;
          // A text container is used directly, because the iterator would otherwise start after
          // it.
          if (DOMToolkit.isTextNode(startPoint.getContainer())) {
            node = startPoint.getContainer();
          } else {
            node = (Node)iterator.next();
          }

          // get all markers inside the boundary points
          while (node != null) {
            MarkerData[] markerDataArray = handler.getMarkerData(node);
            if (markerDataArray != null && markerDataArray.length > 0) {
              for (int j = 0 ; j < markerDataArray.length ; j++) {
                MarkerData data = markerDataArray[j];
                // Only the part falling into this view is applied; parts in following twins are
                // handled by their own update.
                Map<BlockBoxView,MarkerTransferData> collectedTransferData = collectTransferData(view, node, data);
                MarkerTransferData transferData = collectedTransferData.get(view);
                addMarkerAttribute(node, transferData, annotator);
              }
            }

            if (node != null) {
              node = (Node)iterator.next();
            }
          }
          // update markerfield data in all views
          annotateViews(view);

        }
      }
    }
  }

  /**
   * Notifies the text marker managers of all text boxes below the view that the markers changed.
   */
  public void annotateViews(BlockBoxView view) {
    BoxView child = (BoxView)view.getFirstChild();
    if (child != null) {
      annotateSubtree(child);
    }
  }

  /**
   * Recurses into children only for non-text boxes, then walks siblings; deep sibling chains
   * deepen the stack.
   */
  private void annotateSubtree(BoxView subtree) {
    if (subtree.isTextBoxSemantic()) {
      subtree.getTextData().getTextMarkerManager().annotateViewAfterChange();
    } else if (subtree.hasChildren()) {
      annotateSubtree((BoxView)subtree.getFirstChild());
    }
    if (subtree.getNextSibling() != null) {
      annotateSubtree((BoxView)subtree.getNextSibling());
    }
  }

  /**
   * Collects the transfer data of a marker for the view and its following twins.
   */
  Map<BlockBoxView, MarkerTransferData> collectTransferData(BlockBoxView startView, Node node, MarkerData markerData) {
    return collectTransferData(startView, node, markerData.getStartOffset(), markerData.getLength());
  }

  /**
   * Collects the transfer data of a marker for the view and its following twins.
   */
  Map<BlockBoxView, MarkerTransferData> collectTransferData(BlockBoxView startView, Node node, int offset, int length) {
    Map<BlockBoxView,MarkerTransferData> transferData = new HashMap<BlockBoxView,MarkerTransferData>();
    BlockBoxView view = startView;
    BoxViewCharSequence charSequence;
    int totalStart = 0;
    int totalEnd = 0;
    int viewLength;
    int viewStart;
    int startIdx;
    int endIdx;
    // The marker start as a DOM position, looked up in each twin's character sequence.
    BoundaryPoint searchedBP = new BoundaryPoint(node, offset);
    while (view != null) {
      charSequence = (BoxViewCharSequence)view.getViewCharSequence();
      viewLength = 0;
      if (charSequence != null) {
        viewLength = charSequence.length();
        // totalStart and totalEnd are offsets across the concatenated twins; a view without a
        // sequence contributes 0.
        totalEnd = totalStart + viewLength;
        if (RangeToolkit.contains(charSequence.getBoundaryContainer(0, viewLength), searchedBP)) {
          viewStart = charSequence.getFirstIndexForBoundaryPoint(searchedBP);
          if (viewStart < viewLength) {
            startIdx = viewStart;
            endIdx = viewStart + length;
            // Example: viewStart 3, length 4, viewLength 10 gives endIdx 7, entirely inside this
            // view.
            if (endIdx < viewLength) {
              // we finished
              transferData.put(view, new MarkerTransferData(totalStart, totalEnd, startIdx, endIdx, charSequence));
              return transferData;
            } else {
              // marker extends into next view
              transferData.put(view, new MarkerTransferData(totalStart, totalEnd, startIdx, totalEnd, charSequence));
              length -= (viewLength - viewStart);
            }
          }
        }
      } else {
        totalEnd = 0;
      }
      view = (BlockBoxView)view.getNextTwin();
      // Advances the running offset by totalEnd, which already includes totalStart.
      totalStart += totalEnd;
    }
    return transferData;
  }

}
