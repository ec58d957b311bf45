/*
 * Marker type for an audio track, with no members of its own.
 */
package com.dallator.xml.core.model.dom.html;

public interface AudioTrack {
}
