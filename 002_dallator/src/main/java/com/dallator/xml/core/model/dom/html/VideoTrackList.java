package com.dallator.xml.core.model.dom.html;

import org.w3c.dom.events.EventTarget;

/**
 * Event target with no extra members yet.
 */
public interface VideoTrackList extends EventTarget {

}
