/*
 * Extends MarkerHandler with checking whether a boundary point is marked and with marking or
 * unmarking a range.
 */
package com.dallator.edf.marker;

import com.dallator.util.dom.BoundaryPoint;
import com.dallator.xml.core.view.css.marker.MarkerHandler;

public interface MarkerHandlerExt extends MarkerHandler {

    boolean isMarked(BoundaryPoint point);

    void addMarker(BoundaryPoint boundaryPoint, int length);

    void removeMarker(BoundaryPoint boundaryPoint, int length);

}
