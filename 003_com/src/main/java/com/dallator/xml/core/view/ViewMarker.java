package com.dallator.xml.core.view;

/**
 * Marker interface for views.
 */
public interface ViewMarker {

}
