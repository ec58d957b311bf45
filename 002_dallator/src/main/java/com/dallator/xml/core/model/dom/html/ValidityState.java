package com.dallator.xml.core.model.dom.html;

/**
 * Marker type with no members yet.
 */
public interface ValidityState {

}
