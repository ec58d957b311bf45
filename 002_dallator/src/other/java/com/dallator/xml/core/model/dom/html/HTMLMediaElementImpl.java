/*
 * Models an HTML media element whose attribute-backed properties are stored and read back through
 * DOM attributes. These are src, crossOrigin, preload, mediaGroup, the playback rates, current
 * time, volume and the boolean flags. The playback-state queries return fixed values, and load,
 * play, pause and setController do nothing. Double properties are written with setDoubleAttribute
 * and parsed with Utils.parseDoubleAttribute; booleans are presence flags. No field holds state,
 * so the attribute map is the only thing these methods share.
 */
package com.dallator.xml.core.model.dom.html;

public class HTMLMediaElementImpl extends HTMLElementImpl {

  /**
   * Two numbered groups with overlapping values: the NETWORK_ codes run 0 to 3 for getNetworkState
   * and the HAVE_ codes 0 to 4 for ready state. A 0 therefore means NETWORK_EMPTY or HAVE_NOTHING
   * depending on which method produced it.
   */
  public static final short NETWORK_EMPTY = 0;
  public static final short NETWORK_IDLE = 1;
  public static final short NETWORK_LOADING = 2;
  public static final short NETWORK_NO_SOURCE = 3;
  public static final short HAVE_NOTHING = 0;
  public static final short HAVE_METADATA = 1;
  public static final short HAVE_CURRENT_DATA = 2;
  public static final short HAVE_FUTURE_DATA = 3;
  public static final short HAVE_ENOUGH_DATA = 4;
  
  /**
   * Creates the element.
   * 
   * @param document
   *          The document this element belongs to.
   * @param namespaceURI
   *          The element's NS URI.
   * @param qualifiedName
   *          The element's tag name.
   */
  public HTMLMediaElementImpl(HTMLDocumentImpl document, String namespaceURI, String qualifiedName) {
    super(document, namespaceURI, qualifiedName);
  }

  // -----------------------------------------------------
  // Methods
  // -----------------------------------------------------

  public MediaError getError() {
    return null;
  }

  public void setSrc(String src) {
    setAttribute("src", src);
  }

  public String getSrc() {
    return getAttribute("src");
  }

  /**
   * Derived from the src attribute alone, so it equals whatever setSrc last stored.
   */
  public String getCurrentSrc() {
    return getSrc();
  }

  public void setCrossOrigin(String crossOrigin) {
    setAttribute("crossOrigin", crossOrigin);
  }

  public String getCrossOrigin() {
    return getAttribute("crossOrigin");
  }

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

  /**
   * The literal 0 equals HAVE_NOTHING.
   */
  public short getReadyState() {
    return 0;
  }

  public boolean getSeeking() {
    return false;
  }

  /**
   * The attribute name is "currentTime" in mixed case, as are autoPlay, crossOrigin, mediaGroup,
   * defaultPlaybackRate, playbackRate and defaultMuted; each getter uses the same spelling as its
   * setter.
   */
  public void setCurrentTime(double currentTime) {
    setDoubleAttribute("currentTime", currentTime);
  }

  public double getCurrentTime() {
    // Parsed from the stored text with NaN, NaN, 0.0 and true as the further arguments, the same
    // call shape used for the two rates and the volume.
    return (Utils.parseDoubleAttribute(getAttribute("currentTime"), Double.NaN, Double.NaN, 0.0,
        true));
  }

  public double getInitialTime() {
    return 0.0d;
  }

  public double getDuration() {
    return 0.0d;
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
    return (Utils.parseDoubleAttribute(getAttribute("defaultPlaybackRate"), Double.NaN,
        Double.NaN, 0.0, true));
  }

  public void setPlaybackRate(double playbackRate) {
    setDoubleAttribute("playbackRate", playbackRate);
  }

  public double getPlaybackRate() {
    return (Utils.parseDoubleAttribute(getAttribute("playbackRate"), Double.NaN, Double.NaN, 0.0,
        true));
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

  public void setAutoPlay(boolean autoPlay) {
    setBooleanAttribute("autoPlay", autoPlay);
  }

  public boolean getAutoPlay() {
    // Reports whether the attribute node exists, not its text; the same presence test backs loop,
    // controls, muted and defaultMuted.
    return hasAttributeNode("autoPlay");
  }

  public void setLoop(boolean loop) {
    setBooleanAttribute("loop", loop);
  }

  public boolean getLoop() {
    return hasAttributeNode("loop");
  }

  public void play() {

  }

  public void pause() {
  }

  public void setMediaGroup(String mediaGroup) {
    setAttribute("mediaGroup", mediaGroup);
  }

  public String getMediaGroup() {
    return getAttribute("mediaGroup");
  }

  public void setController(MediaController controller) {
  }

  public MediaController getController() {
    return null;
  }

  public void setControls(boolean controls) {
    setBooleanAttribute("controls", controls);
  }

  public boolean getControls() {
    return hasAttributeNode("controls");
  }

  public void setVolume(double volume) {
    setDoubleAttribute("volume", volume);
  }

  public double getVolume() {
    return (Utils.parseDoubleAttribute(getAttribute("volume"), Double.NaN, Double.NaN, 0.0, true));
  }

  public void setMuted(boolean muted) {
    setBooleanAttribute("muted", muted);
  }

  public boolean getMuted() {
    return hasAttributeNode("muted");
  }

  public void setDefaultMuted(boolean defaultMuted) {
    setBooleanAttribute("defaultMuted", defaultMuted);
  }

  public boolean getDefaultMuted() {
    return hasAttributeNode("defaultMuted");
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

  /**
   * The overloads chain: the one-argument form passes a null label, the two-argument form passes a
   * null language, and the three-argument form returns null.
   */
  public TextTrack addTextTrack(String kind) {
    return addTextTrack(kind, null);
  }

  public TextTrack addTextTrack(String kind, String label) {
    return addTextTrack(kind, label, null);
  }

  public TextTrack addTextTrack(String kind, String label, String language) {
    return null;
  }

}
