/*
 * Models a media element in which only the attribute-backed properties hold state. Strings such as
 * src, preload and mediaGroup are stored as attributes, flags as present or absent attributes, and
 * numbers such as volume and playbackRate as double attributes that are parsed back on each read.
 * Every other property returns a fixed value: null for error, time ranges, tracks and controller;
 * NETWORK_EMPTY and HAVE_NOTHING for the two states; false for seeking, paused and ended; and 0
 * for initial time and duration. load, play, pause and setController change nothing.
 */
package com.dallator.xml.core.model.dom.html;

import com.dallator.xml.core.javascript.html.HTMLMediaElement;

public class HTMLMediaElementImpl extends HTMLElementImpl implements HTMLMediaElement {

	public HTMLMediaElementImpl(HTMLDocumentImpl ownerDocument,
			String namespaceURI, String qualifiedName) {
		super(ownerDocument, namespaceURI, qualifiedName);
	}
	
	// error state
	public MediaError getError() {
		return null;
	}

	// network state
	public void setSrc(String src) {
		setAttribute("src", src);
	}
	
	public String getSrc() {
		return getAttribute("src");
	}
	
	public String getCurrentSrc() {
		// Returns the raw src attribute, not resolved against any base URI.
		return this.getSrc();
	}
	
	public void setCrossOrigin(String crossOrigin) {
		setAttribute("crossOrigin", crossOrigin);
	}
	
	public String getCrossOrigin() {
		return getAttribute("crossOrigin");
	}
	    
	
	/**
	 * The four network state codes run from 0 to 3, and getNetworkState only ever returns
	 * NETWORK_EMPTY.
	 */
	public final static short NETWORK_EMPTY = 0;
	public final static short NETWORK_IDLE = 1;
	public final static short NETWORK_LOADING = 2;
	public final static short NETWORK_NO_SOURCE = 3;
	
	public short getNetworkState() {
		return NETWORK_EMPTY;
	}
	
	public void setPreload(String preload) {
		setAttribute("preload", preload);
	}
	
	public String getPreload() {
		return getAttribute("preload");
	}

	
	public TimeRanges getBuffered() {
		return null;
	}
	
	public void load() {
		
	}
	
	public String canPlayType(String type) {
		return null;
	}
	

	// ready state
	
	public final static short HAVE_NOTHING = 0;
	public final static short HAVE_METADATA = 1;
	public final static short HAVE_CURRENT_DATA = 2;
	public final static short HAVE_FUTURE_DATA = 3;
	public final static short HAVE_ENOUGH_DATA = 4;
	
	/**
	 * Returns HAVE_NOTHING, the lowest of the five ready-state codes 0 to 4, whatever attributes
	 * the element holds.
	 */
	public short getReadyState() {
		return HAVE_NOTHING;
	}
	
	public boolean getSeeking() {
		return false;
	}

	// playback state
	public void setCurrentTime(double currentTime) {
		setDoubleAttribute("currentTime", currentTime);
	}
	
	public double getCurrentTime() {
		// Every double getter in this class makes the same Utils.parseDoubleAttribute call with
		// NaN, NaN, 0 and true, so currentTime, defaultPlaybackRate, playbackRate and volume are
		// all parsed by one rule.
		return Utils.parseDoubleAttribute(getAttribute("currentTime"), Double.NaN, Double.NaN, 0, true);
	}
	
	public double getInitialTime() {
		return 0;
	}

	public double getDuration() {
		return 0;
	}
	
	public Object getStartOffsetTime() {
		return null;
	}
	
	public boolean getPaused() {
		return false;
	}

	public void setDefaultPlaybackRate(double defaultPlaybackRate) {
		setDoubleAttribute("defaultPlaybackRate", defaultPlaybackRate);
	}
	
	public double getDefaultPlaybackRate() {
		return Utils.parseDoubleAttribute(getAttribute("defaultPlaybackRate"), Double.NaN, Double.NaN, 0, true);
	}
	
	public void setPlaybackRate(double playbackRate) {
		setDoubleAttribute("playbackRate", playbackRate);
	}
	
	public double getPlaybackRate() {
		return Utils.parseDoubleAttribute(getAttribute("playbackRate"), Double.NaN, Double.NaN, 0, true);
	}
	
	public TimeRanges getPlayed() {
		return null;
	}
	    
	public TimeRanges getSeekable() {
		return null;
	}
	
	public boolean getEnded() {
		return false;
	}

	public void setAutoPlay(boolean autoplay) {
		// Each boolean setter here is paired with a hasNamedAttribute getter on the same name, so
		// a flag reads true exactly when its attribute is present, whatever its value.
		setBooleanAttribute("autoPlay", autoplay);
	}
	
	public boolean getAutoPlay() {
		return hasNamedAttribute("autoPlay");
	}
	    
	public void setLoop(boolean loop) {
		setBooleanAttribute("loop", loop);
	}
	    
	public boolean getLoop() {
		return hasNamedAttribute("loop");
	}

	public void play() {}
	public void pause() {}

	public void setMediaGroup(String mediaGroup) {
		setAttribute("mediaGroup", mediaGroup);
	}
	    
	public String getMediaGroup() {
		return getAttribute("mediaGroup");
	}

	public void setController(MediaController controller) {}
	public MediaController getController() {
		return null;
	}
	
	public void setControls(boolean controls) {
		setBooleanAttribute("controls", controls);
	}
	
	public boolean getControls() {
		return hasNamedAttribute("controls");
	}
	
	public void setVolume(double volume) {
		setDoubleAttribute("volume", volume);
	}
	
	public double getVolume() {
		return Utils.parseDoubleAttribute(getAttribute("volume"), Double.NaN, Double.NaN, 0, true);
	}
	
	public void setMuted(boolean muted) {
		setBooleanAttribute("muted", muted);
	}
	
	public boolean getMuted() {
		return hasNamedAttribute("muted");
	}
	
	public void setDefaultMuted(boolean defaultMuted) {
		setBooleanAttribute("defaultMuted", defaultMuted);
	}
	
	public boolean getDefaultMuted() {
		return hasNamedAttribute("defaultMuted");
	}
	
	public AudioTrackList getAudioTracks() {
		return null;
	}
	
	public VideoTrackList getVideoTracks() {
		return null;
	}
	
	public TextTrackList getTextTracks() {
		return null;
	}

	public TextTrack addTextTrack (String kind) {
		// Both shorter overloads pass null for the missing label and language and end in the
		// three-argument form, which returns null.
		return addTextTrack(kind, null);
	}
	
	public TextTrack addTextTrack (String kind, String label) {
		return addTextTrack(kind, label, null);
	}
	
	public TextTrack addTextTrack (String kind, String label, String language) {
		return null;
	}

}
