/*
 * A FontRegistry whose listener feeds font-face events back into itself: each added face is
 * registered, a reset clears the registry, and load start is ignored.
 */
package com.dallator.xml.core.util;

import com.dallator.xml.core.util.FontFaceRegistry.FontFaceListener;

import java.net.URLStreamHandler;
import java.util.logging.Logger;

public class ListeningLoader extends FontRegistry {
  
  private FontFaceListener listener;

  public ListeningLoader(URLStreamHandler streamHandler, String baseUrl,
      Logger logger) {
    super(streamHandler, baseUrl, logger);
    this.listener = new ForwardingListener();
  }

  public FontFaceListener getListener() {
    return listener;
  }

  /**
   * As an inner class, it calls addFontFace and clear on the enclosing registry.
   */
  private class ForwardingListener implements FontFaceListener {

    @Override
    public void onFaceAdded(FontFace2 fontFace) {
      addFontFace(fontFace);
    }

    @Override
    public void onLoadStart() {
    }

    @Override
    public void onReset() {
      clear();
    }

  }

}
