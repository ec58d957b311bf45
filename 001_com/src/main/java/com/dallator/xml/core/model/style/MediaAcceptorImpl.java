/*
 * Accepts or rejects a CSS media type by checking it against a comma separated media list held in
 * a MediaListImpl. Two shared acceptors preset the lists for screen and print output, and equality
 * compares the held media lists.
 */
package com.dallator.xml.core.model.style;

import com.dallator.css.MediaAcceptor;
import com.dallator.css.dom.MediaListImpl;

public class MediaAcceptorImpl implements MediaAcceptor {

  public static MediaAcceptor SCREEN_MEDIA_ACCEPTOR = new MediaAcceptorImpl("screen, continuous, visual, audio, bitmap, interactive, static");

  public static MediaAcceptor PRINT_MEDIA_ACCEPTOR = new MediaAcceptorImpl("print, paged, visual, bitmap, static");

  private MediaListImpl mediaList;

  public MediaAcceptorImpl() {
    mediaList = new MediaListImpl();
  }

  public MediaAcceptorImpl(String mediaList) {
    // Runs the no-argument constructor first so that mediaList exists before setMediaListString
    // writes the parsed text into it.
    this();
    setMediaListString(mediaList);
  }

  /**
   * Sets the accepted media from a comma separated media list.
   */
  public void setMediaListString(String mediaText) {
    mediaList.setMediaText(mediaText);
  }

  /**
   * {@inheritDoc #acceptMediaType}
   */
  public boolean acceptMediaType(String mediaType) {
    return mediaList.isCoveredMediaType(mediaType, null);
  }

  public boolean equals(Object other) {
    return other instanceof MediaAcceptorImpl && mediaList.equals(((MediaAcceptorImpl) other).mediaList);
  }

}
