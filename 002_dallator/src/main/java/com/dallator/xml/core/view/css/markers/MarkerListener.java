/*
 * Receives MarkerInfo change notifications; MarkerManager implements it.
 */
package com.dallator.xml.core.view.css.markers;

public interface MarkerListener
{
    void onMarkerChanged(MarkerInfo info);
}
