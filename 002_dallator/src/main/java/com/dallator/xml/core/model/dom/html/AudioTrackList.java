/*
 * Event target type for a list of audio tracks, declaring no members.
 */
package com.dallator.xml.core.model.dom.html;

import org.w3c.dom.events.EventTarget;

public interface AudioTrackList extends EventTarget {
}
