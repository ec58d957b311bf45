/*
 * Adds to a marker source a check whether a boundary point can be edited, plus insertion and
 * removal there.
 */
package com.dallator.edf.text2;

import com.dallator.util.dom.BoundaryPoint;
import com.dallator.xml.core.view.css.markers.MarkerSource;

public interface Marker extends MarkerSource
{
  public boolean canEdit(BoundaryPoint boundaryPoint);
  public void insertAt(BoundaryPoint boundaryPoint, int length);
  public void removeAt(BoundaryPoint boundaryPoint, int offset);
}
