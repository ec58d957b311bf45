package com.dallator.xml.core.model.dom.html;

/**
 * HTMLElement implementation for media elements; the playback state is not computed.
 */
public class HTMLMediaElementImpl
        extends HTMLElementImpl {

    // ----------------------------------------------------------------------
    // Constants

    /*
     * current network activity for the element, from the following list:
     */
    /** the element has not been initialized yet */
    public static final short NETWORK_EMPTY = 0;
    /** a resource has been selected, but the network is not in use */
    public static final short NETWORK_IDLE = 1;
    /** data is being downloaded */
    public static final short NETWORK_LOADING = 2;
    /** no resource was found */
    public static final short NETWORK_NO_SOURCE = 3;

    /*
     * readyState
     * the element defines a current playback position in the media resource.
     */
    /**
     * the element has no data yet, not even metadata
     */
    public static final short HAVE_NOTHING = 0;
    /**
     * the element's duration, dimensions, and audio track configuration are known
     */
    public static final short HAVE_METADATA = 1;
    /**
     * there is data for the current playback position, but not for anywhere beyond that (e.g., at
     * the end of file or because of a network interruption)
     */
    public static final short HAVE_CURRENT_DATA = 2;
    /**
     * with more than one frame, there is data for the current playback position plus one frame, or
     * the end of the resource has been reached.
     */
    public static final short HAVE_FUTURE_DATA = 3;
    /**
     * there is data for the current position and at least several more seconds of data ahead or the
     * end of the resource has been reached.
     */
    public static final short HAVE_ENOUGH_DATA = 4;

    // #end constants -----------------------------------------------------------

    // ----------------------------------------------------------------------
    // Constructor

    public HTMLMediaElementImpl(
            HTMLDocumentImpl doc,
            String namespaceURI,
            String qualifiedName) {
        // The network and ready-state constants above are what the stub getters below return.
        super(doc, namespaceURI, qualifiedName);
    }

    // ----------------------------------------------------------------------

    public MediaError getError() {
        // No error is ever reported; always null.
        return null;
    }

    public void setSrc(String src) {
        setAttribute("src", src);
    }

    public String getSrc() {
        return getAttribute("src");
    }

    /**
     * Returns the src attribute as is, not a resolved source chosen from child source elements.
     */
    public String getCurrentSrc() {
        //TODO: calculate from playback state
        return getSrc();
    }

    public void setCrossOrigin(String crossOrigin) {
        // The attribute name is crossOrigin in mixed case, not the lowercase HTML spelling.
        setAttribute("crossOrigin", crossOrigin);
    }

    public String getCrossOrigin() {
        return getAttribute("crossOrigin");
    }

    /**
     * Always NETWORK_EMPTY, whatever attributes are set.
     */
    public short getNetworkState() {
        //TODO: Calculate from playback state
        return HTMLMediaElementImpl.NETWORK_EMPTY;
    }

    public void setPreload(String preload) {
        setAttribute("preload", preload);
    }

    public String getPreload() {
        return getAttribute("preload");
    }

    public TimeRanges getBuffered() {
        //TODO: Calculate from playback state
        return null;
    }

    public void load() {
        //TODO: implement
    }

    public String canPlayType(String type) {
        //TODO: implement
        return null;
    }

    /**
     * Always HAVE_NOTHING, so callers must not wait for readiness to change.
     */
    public short getReadyState() {
        //TODO: Calculate from playback state
        return HTMLMediaElementImpl.HAVE_NOTHING;
    }

    public boolean getSeeking() {
        //TODO: Calculate from playback state
        return false;
    }

    public void setCurrentTime(double currentTime) {
        // Setting the current time only writes an attribute; nothing seeks.
        setDoubleAttribute("currentTime", currentTime);
    }

    public double getCurrentTime() {
        //TODO: Calculate from playback state
        return Utils.parseDoubleValue(getAttribute("currentTime"),
                       Double.NaN, Double.NaN, 0.0, true);
    }

    /**
     * Constant zero regardless of attributes.
     */
    public double getInitialTime() {
        // 0.0 for all Elements actually
        return 0.0;
    }

    /**
     * Duration is always reported as 0.0, not NaN.
     */
    public double getDuration() {
        // TODO: calculate
        return 0.0;
    }

    public Object getStartOffsetTime() {
        //TODO: Calculate from playback state
        return null;
    }

    public boolean getPaused() {
        //TODO: Calculate from playback state
        return false;
    }

    public void setDefaultPlaybackRate(double defaultPlaybackRate) {
        setDoubleAttribute("defaultPlaybackRate", defaultPlaybackRate);
    }

    public double getDefaultPlaybackRate() {
        //TODO: Calculate from playback state
        return Utils.parseDoubleValue(getAttribute("defaultPlaybackRate"),
                       Double.NaN, Double.NaN, 0.0, true);
    }

    public void setPlaybackRate(double playbackRate) {
        setDoubleAttribute("playbackRate", playbackRate);
    }

    public double getPlaybackRate() {
        //TODO: Calculate from playback state
        return Utils.parseDoubleValue(getAttribute("playbackRate"),
                       Double.NaN, Double.NaN, 0.0, true);
    }

    public TimeRanges getPlayed() {
        //TODO: Calculate from playback state
        return null;
    }

    public TimeRanges getSeekable() {
        //TODO: Calculate from playback state
        return null;
    }

    public boolean getEnded() {
        //TODO: Calculate from playback state
        return false;
    }

    public void setAutoPlay(boolean autoPlay) {
        // Stored as autoPlay in mixed case, so a lowercase autoplay attribute in markup may not be
        // matched.
        setBooleanAttribute("autoPlay", autoPlay);
    }

    public boolean getAutoPlay() {
        return getBooleanAttribute("autoPlay");
    }

    public void setLoop(boolean loop) {
        setBooleanAttribute("loop", loop);
    }

    public boolean getLoop() {
        return getBooleanAttribute("loop");
    }

    /**
     * Does nothing; getPaused stays false either way.
     */
    public void play() {
        //TODO: implement
    }

    public void pause() {
        //TODO: implement
    }

    public void setMediaGroup(String mediaGroup) {
        // Stored under the mixed-case name mediaGroup.
        setAttribute("mediaGroup", mediaGroup);
    }

    public String getMediaGroup() {
        return getAttribute("mediaGroup");
    }

    /**
     * The controller argument is ignored and getController always returns null.
     */
    public void setController(MediaController controller) {
        //TODO: implement
    }

    public MediaController getController() {
        //TODO: Calculate from playback state
        return null;
    }

    public void setControls(boolean controls) {
        setBooleanAttribute("controls", controls);
    }

    public boolean getControls() {
        return getBooleanAttribute("controls");
    }

    public void setVolume(double volume) {
        setDoubleAttribute("volume", volume);
    }

    public double getVolume() {
        // Volume is not clamped to any range; whatever setVolume stored is parsed back.
        return Utils.parseDoubleValue(getAttribute("volume"),
                       Double.NaN, Double.NaN, 0.0, true);
    }

    public void setMuted(boolean muted) {
        setBooleanAttribute("muted", muted);
    }

    public boolean getMuted() {
        return getBooleanAttribute("muted");
    }

    public void setDefaultMuted(boolean defaultMuted) {
        setBooleanAttribute("defaultMuted", defaultMuted);
    }

    public boolean getDefaultMuted() {
        return getBooleanAttribute("defaultMuted");
    }

    public AudioTrackList getAudioTracks() {
        //TODO: Calculate from playback state
        return null;
    }

    public VideoTrackList getVideoTracks() {
        //TODO: Calculate from playback state
        return null;
    }

    public TextTrackList getTextTracks() {
        //TODO: Calculate from playback state
        return null;
    }

    public TextTrack addTextTrack(String kind) {
        // Both shorter overloads pass null for the omitted label and language and end in the
        // three-argument form, which returns null.
        return addTextTrack(kind, null);
    }

    public TextTrack addTextTrack(String kind, String label) {
        return addTextTrack(kind, label, null);
    }

    public TextTrack addTextTrack(String kind, String label, String language) {
        //TODO: implement
        return null;
    }

}
