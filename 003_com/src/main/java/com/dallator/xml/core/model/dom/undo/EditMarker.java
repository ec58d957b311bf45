package com.dallator.xml.core.model.dom.undo;

/**
 * Empty marker interface.
 */
public interface EditMarker {

}
