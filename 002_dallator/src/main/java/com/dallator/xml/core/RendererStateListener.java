package com.dallator.xml.core;

/**
 *  The listener interface for receiving renderer state events.
 */

public interface RendererStateListener {

  /**
   * Initialization of renderer requested.
   */
  void onRendererInit();

  /**
   * Release of renderer requested.
   */
  void onRendererRelease();
}
